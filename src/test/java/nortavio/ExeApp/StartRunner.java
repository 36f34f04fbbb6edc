package nortavio.ExeApp;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and plays the page by hand (see README):
 * -Drunner.server=URL is written where the app reads its server address (sp_service);
 * -Drunner.input=FILE holds one JSON line per call of Survey.WebCallJava, or per act of the user or
 * the device ({"device":"back"|"ok"|"recording"|"position",...}); {{NAME}} in a line is replaced by
 * the field NAME of the latest callback that carried it. Every URL the WebView is asked to load and
 * every activity that the app starts is printed; the harness answers the camera, the recorder and GPSAmap.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final Pattern FIELD = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    @Test
    public void run() throws Exception {
        AppHarness app = new AppHarness();
        AppHarness.prepareDevice(System.getProperty("runner.server"));
        app.start();
        Map<String, String> fields = new HashMap<>();
        int pending = -1;
        print(app, fields);
        String input = System.getProperty("runner.input");
        if (input != null) {
            for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Matcher m = FIELD.matcher(line);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(fields.get(m.group(1)))));
                }
                m.appendTail(sb);
                System.out.println("> " + sb);
                JSONObject in = new JSONObject(sb.toString());
                if (in.has("C")) {
                    app.call(sb.toString());
                    pending = in.getInt("C");
                } else {
                    device(app, in);
                }
                if (pending != -1 && answered(app, pending)) {
                    pending = -1;
                }
                print(app, fields);
            }
        }
        app.stop();
    }

    /** A line without C is the user's or the device's part (see README). */
    private static void device(AppHarness app, JSONObject in) throws Exception {
        switch (in.getString("device")) {
            case "back": app.back(); break;
            case "ok": app.ok(); break;
            case "recording": app.recordingMs = Math.round(in.getDouble("seconds") * 1000); break;
            case "position": app.position(in.getDouble("latitude"), in.getDouble("longitude")); break;
            default: throw new IllegalArgumentException("unknown device line: " + in);
        }
    }

    /** Waits up to 10 s for the (last) callback of cmd, playing the device; false when none came or a dialog waits for the user. */
    private static boolean answered(AppHarness app, int cmd) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                JSONObject o = app.await(cmd, 200);
                if (o.optInt("result") != 902 && o.optInt("part") == o.optInt("total")) {   // not a progress step or a first part
                    return true;
                }
            } catch (AssertionError notYet) {
                if (AppHarness.dialog() != null) {
                    System.out.println("dialog: " + shadowOf(AppHarness.dialog()).getMessage());
                    break;
                }
            }
        }
        System.out.println("(no callback for " + cmd + " yet)");
        return false;
    }

    private static int printed;
    private static int shown;

    private static void print(AppHarness app, Map<String, String> fields) throws Exception {
        app.device();
        for (; shown < app.started.size(); shown++) {
            System.out.println("started: " + app.started.get(shown));
        }
        List<String> all = app.loaded();
        for (; printed < all.size(); printed++) {
            String url = all.get(printed);
            System.out.println(url);
            if (url.startsWith(AppHarness.CB)) {
                JSONObject o = AppHarness.parse(url);
                for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, o.get(key).toString());
                }
            }
        }
    }
}
