package nortavio.ExeApp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import nortavio.ExeApp.survey.MainActivity;
import nortavio.ExeApp.survey.R;

/**
 * Plays the device and the page around MainActivity: grants the permissions, makes Wi-Fi the
 * active network, points the app at a server through its own setting (sp_service), starts
 * MainActivity, feeds the Survey bridge and collects the page callbacks the WebView is asked to load.
 */
public class AppHarness {
    public static final String CB = "javascript:global.WebCall_CB(";

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private int seen;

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
    }

    public MainActivity start() {
        synchronized (RecordingWebView.LOADED) {
            RecordingWebView.LOADED.clear();
        }
        seen = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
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
            idle();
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
