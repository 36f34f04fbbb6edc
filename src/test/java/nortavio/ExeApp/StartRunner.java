package nortavio.ExeApp;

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
 * -Drunner.input=FILE holds one JSON line per call of Survey.WebCallJava; {{NAME}} in a line is
 * replaced by the field NAME of the latest callback that carried it. Every URL the WebView is asked
 * to load is printed.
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
                app.call(sb.toString());
                int cmd = new JSONObject(sb.toString()).getInt("C");
                try {
                    app.await(cmd, 10000);
                } catch (AssertionError noAnswer) {
                    System.out.println("(no callback for " + cmd + ")");
                }
                print(app, fields);
            }
        }
        app.stop();
    }

    private static int printed;

    private static void print(AppHarness app, Map<String, String> fields) throws Exception {
        AppHarness.idle();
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
