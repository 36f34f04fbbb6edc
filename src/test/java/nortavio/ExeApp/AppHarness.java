package nortavio.ExeApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import nortavio.ExeApp.survey.GPSAmap;
import nortavio.ExeApp.survey.MainActivity;
import nortavio.ExeApp.survey.R;
import nortavio.ExeApp.survey.RecorderVideoActivity;

/**
 * Plays the device and the page around MainActivity: grants the permissions, makes Wi-Fi the
 * active network, installs the media store stand-in, points the app at a server through its own
 * setting (sp_service), starts MainActivity, feeds the Survey bridge and collects the page callbacks
 * the WebView is asked to load. While it waits for a callback it answers what the app started, as
 * the device would: the camera, RecorderVideoActivity and GPSAmap.
 */
public class AppHarness {
    public static final String CB = "javascript:global.WebCall_CB(";
    /** What the camera writes for a video. */
    public static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    public static MediaStoreStandIn media;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private int seen;
    /** How long the user records in RecorderVideoActivity, in milliseconds. */
    public long recordingMs = 5000;
    /** Every activity that the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** The file that the camera wrote last. */
    public File shot;
    private final Map<Intent, Activity> opened = new LinkedHashMap<>();

    public static void prepareDevice(String server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (server != null) {
            app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("sp_service", server).commit();
        }
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    public MainActivity start() {
        synchronized (RecordingWebView.LOADED) {
            RecordingWebView.LOADED.clear();
        }
        seen = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web().setRight(480); // Robolectric's WebView takes no frame from layout(): the size a window gives it
        web().setBottom(800);
        idle();
        return activity;
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    public WebView web() {
        return (WebView) activity.findViewById(R.id.WebView01);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the page's JSON to Survey.WebCallJava, as the page's script does. */
    public void call(String json) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("Survey");
        Method m = bridge.getClass().getMethod("WebCallJava", String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
    }

    public List<String> loaded() {
        synchronized (RecordingWebView.LOADED) {
            return new ArrayList<>(RecordingWebView.LOADED);
        }
    }

    /** The callbacks that reached the page since the last call of this method. */
    public List<String> fresh() {
        List<String> all = loaded();
        List<String> out = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return out;
    }

    public static JSONObject parse(String url) throws Exception {
        return new JSONObject(url.substring(CB.length(), url.length() - 1));
    }

    /** Waits, running the main looper, until a callback with C == cmd reaches the page; returns it. */
    public JSONObject await(int cmd) throws Exception {
        return await(cmd, 20000);
    }

    public JSONObject await(int cmd, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        int from = seen;
        while (System.currentTimeMillis() < end) {
            device();
            List<String> all = loaded();
            for (int i = from; i < all.size(); i++) {
                String url = all.get(i);
                if (url.startsWith(CB)) {
                    JSONObject o = parse(url);
                    if (o.optInt("C", -1) == cmd) {
                        seen = i + 1;
                        return o;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no callback for C=" + cmd + " in " + loaded().subList(from, loaded().size()));
    }

    private static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Plays the device for each activity that the app started: the camera writes a JPEG or a video at
     * EXTRA_OUTPUT and answers RESULT_OK; RecorderVideoActivity and GPSAmap are opened from their intent,
     * the recorder's button is pressed, recordingMs pass, it is pressed again and the camera's file is
     * written; an activity that has finished hands its result back to MainActivity.
     */
    public void device() throws Exception {
        idle();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next);
            String action = String.valueOf(next.getAction());
            String target = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
                elapse(2000); // the user takes the shot; the app names its files by the time
                Uri out = next.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                // Android turns the app's file:// URI into the media store's content URI as the request passes
                shot = "content".equals(out.getScheme()) ? media.file(out) : new File(out.getPath());
                try (FileOutputStream file = new FileOutputStream(shot)) {
                    if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        Bitmap photo = Bitmap.createBitmap(2600, 1400, Bitmap.Config.ARGB_8888);
                        photo.eraseColor(0xFF3366CC);
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, file);
                    } else {
                        file.write(VIDEO);
                    }
                }
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent());
            } else if (target.equals(RecorderVideoActivity.class.getName())) {
                Activity recorder = Robolectric.buildActivity(RecorderVideoActivity.class, next).setup().get();
                recorder.findViewById(R.id.recordButton).performClick();
                elapse(recordingMs);
                recorder.findViewById(R.id.recordButton).performClick();
                try (FileOutputStream file = new FileOutputStream(next.getStringExtra("videoPath"))) {
                    file.write(VIDEO);
                }
                opened.put(next, recorder);
            } else if (target.equals(GPSAmap.class.getName())) {
                opened.put(next, Robolectric.buildActivity(GPSAmap.class, next).setup().get());
            }
        }
        for (Iterator<Map.Entry<Intent, Activity>> it = opened.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Intent, Activity> open = it.next();
            if (open.getValue().isFinishing()) {
                shadowOf(activity).receiveResult(open.getKey(), shadowOf(open.getValue()).getResultCode(),
                        shadowOf(open.getValue()).getResultIntent());
                it.remove();
            }
        }
        idle();
    }

    /** Waits, playing the device, until the app has started more than i activities; returns the i-th. */
    public Intent startedActivity(int i) throws Exception {
        for (int n = 0; started.size() <= i && n < 250; n++) {
            device();
            Thread.sleep(20);
        }
        return started.get(i);
    }

    /** Waits until the app asks the user for a permission, gives it time to go on, plays the device; returns the permission. */
    public String requestedPermission() throws Exception {
        for (int i = 0; shadowOf(activity).getLastRequestedPermission() == null && i < 250; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        device();
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    /** The device's location provider reports a position. */
    public void position(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /** The user presses the back key. */
    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The dialog that the app shows and that waits for the user, or null. */
    public static AlertDialog dialog() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown != null && shown.isShowing() ? shown : null;
    }

    /** The user presses OK on the dialog that the app shows. */
    public void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Logs in as the page does: check code (10003), token (10004), login (10000); returns the login reply. */
    public JSONObject login(String user, String password, String autolog) throws Exception {
        String who = "username:'" + user + "',password:'" + password + "'";
        JSONObject check = ask("{C:10003," + who + "}");
        ask("{C:10004," + who + ",check:'" + check.optString("CHECK") + "'}");
        return ask("{C:10000," + who + ",check:'" + check.optString("CHECK") + "',autolog:'" + autolog + "'}");
    }

    /** Logs in, then chooses the project (11001) and the role (25001). */
    public void enter(String user, String password, String project, String role) throws Exception {
        JSONObject login = login(user, password, "0");
        if (login.getInt("result") != 9000) {
            throw new AssertionError("login refused: " + login);
        }
        ask("{C:11001,projectid:'" + project + "',projectname:'" + project + "'}");
        ask("{C:25001,role:'" + role + "',roleclass:'1',roleremark:'" + role + "'}");
    }

    /** call then await the answer with the same C. */
    public JSONObject ask(String json) throws Exception {
        call(json);
        return await(new JSONObject(json).getInt("C"));
    }
}
