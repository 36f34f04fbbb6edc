/*
 * Robolectric tests of login and session handling through the Survey bridge, while the app talks
 * to the server that ServerTestBase provides. Each test sends page commands with app.ask and
 * checks the reply: result 9000 where the server accepted, 9001 where it refused. They also check
 * what the app keeps in DataCacheMgr and in its settings. The server's console lines record the
 * requests it received and the SMS codes it sent, and printed polls them. restart rebuilds
 * MainActivity with the Constant session fields cleared, so anything that still works afterwards
 * came from the cache.
 */
package nortavio.ExeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.utils.SpUtils;

/** Log in, auto login, log out, passwords, phone binding, app update, project and role, against the stand-in server. */
public class LoginTest extends ServerTestBase {

    /**
     * Returns whatever DataCacheMgr holds for item; the tests treat "" as nothing cached.
     */
    private static String cache(String item) {
        return new DataCacheMgr().GetContent(item);
    }

    /**
     * Joins the value of key from each entry with commas, so two projects give "P001,P002" and an
     * empty list gives "".
     */
    private static String ids(JSONArray list, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            sb.append(i > 0 ? "," : "").append(list.getJSONObject(i).getString(key));
        }
        return sb.toString();
    }

    /** Waits until the server printed a line matching regex at least count times; returns the last match. */
    private static Matcher printed(StandInServer s, String regex, int count) throws Exception {
        Pattern p = Pattern.compile(regex);
        // Rescans the whole console every 20 ms for up to 10 s. count is a running total, so
        // waiting for a new line means passing the earlier count plus one.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Matcher last = null;
            int n = 0;
            for (String line : s.console()) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    n++;
                    last = m;
                }
            }
            if (n >= count) {
                // The last matching line's matcher has already run find, so the caller can read
                // its groups directly.
                return last;
            }
        }
        throw new AssertionError("server never printed " + regex + ": " + s.console());
    }

    /**
     * Counts matches once, without waiting; the tests use it as a baseline before calling printed.
     */
    private static int printedCount(String regex) {
        Pattern p = Pattern.compile(regex);
        return (int) server.console().stream().filter(l -> p.matcher(l).find()).count();
    }

    /** The SMS code the server sent to phone (its console stands in for the SMS gateway). */
    private static String smsCode(String phone) throws Exception {
        // With count 1 this returns the latest code sent to that phone, because printed keeps the
        // last match.
        return printed(server, "^SMS " + phone + " (\\d+)$", 1).group(1);
    }

    /** Logs in with auto-login on, chooses project P001 and role R02. */
    private void enterRemembered() throws Exception {
        // Autolog '1' asks the app to remember the session so that 10005 can resume it after a
        // restart.
        assertEquals(9000, app.login("test", "admin", "1").getInt("result"));
        assertEquals(9000, app.ask("{C:11001,projectid:'P001',projectname:'门店巡检'}").getInt("result"));
        assertEquals(9000, app.ask("{C:25001,role:'R02',roleclass:'2',roleremark:'店长'}").getInt("result"));
    }

    /** MainActivity started again as a new process would see it: the session lives only in the cache. */
    private void restart() {
        app.stop();
        // Cleared between stop and start so the new activity cannot reuse the previous login.
        Constant.USER = Constant.PASSWORD = Constant.CHECK = Constant.Role = Constant.PROJECTID = "";
        Constant.TOKEN = 0;
        app.start();
    }

    @Test
    public void logsInAndAWrongPasswordIsRefused() throws Exception {
        // The check-code step alone already refuses a wrong password and hands out no CHECK.
        JSONObject check = app.ask("{C:10003,username:'test',password:'wrong'}");
        assertEquals(9001, check.getInt("result"));
        assertFalse(check.has("CHECK"));
        JSONObject refused = app.login("test", "wrong", "1");
        assertEquals(9001, refused.getInt("result"));
        assertFalse(refused.has("PROJECTLIST"));
        // A refused login caches no project list and leaves auto-login off, even though autolog
        // was '1'.
        assertEquals("", cache("PROJECTLIST"));
        assertFalse(SpUtils.getBooleanSp(app.activity, "autoLogin"));

        // on mobile data, whose network carries no extra info
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Swapped after start, so the next login runs on TYPE_MOBILE rather than on the Wi-Fi
        // network that prepareDevice set.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject login = app.login("test", "admin", "0");
        assertEquals(9000, login.getInt("result"));
        assertEquals("v1.0", login.getString("APPVERSION"));
        assertEquals("P001,P002", ids(login.getJSONArray("PROJECTLIST"), "PROJECTID"));
        // On success the full project list is cached, including P002.
        assertTrue(cache("PROJECTLIST").contains("\"P002\""));
    }

    @Test
    public void autoLoginResumesFromTheCacheOnlyWhenAsked() throws Exception {
        enterRemembered();
        restart();
        // After the restart the statics are empty, so this session can come only from what the
        // remembered login cached.
        JSONObject auto = app.ask("{C:10005}");
        assertEquals(9000, auto.getInt("result"));
        assertEquals("P001,P002", ids(auto.getJSONArray("PROJECTLIST"), "PROJECTID"));
        JSONObject info = app.ask("{C:10006}");
        assertEquals("test", info.getString("USER"));
        assertEquals("门店巡检", info.getString("PROJECTNAME"));
        assertEquals("店长", info.getString("ROLEREMARK"));
        // the session taken from the cache is good for the server
        assertEquals(9000, app.ask("{C:25001,role:'R02',roleclass:'2',roleremark:'店长'}").getInt("result"));

        // A later login with autolog '0' turns auto-login off, so after the next restart 10005 is
        // refused.
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        restart();
        assertEquals(9001, app.ask("{C:10005}").getInt("result"));
    }

    @Test
    public void logoutEndsTheSessionAndTypeZeroEndsTheApp() throws Exception {
        enterRemembered();
        // Baseline count, so the wait below sees this test's logout request and not an earlier
        // one.
        int logouts = printedCount("GET /EXEAPP_LOGOUT");
        // Uses call, not ask, because the test waits for the server's logout request instead of a
        // page callback.
        app.call("{C:1000,TYPE:1}");
        printed(server, "GET /EXEAPP_LOGOUT", logouts + 1);
        assertEquals(9001, app.ask("{C:10005}").getInt("result"));
        // Logout clears the cached project, and choosing a project is refused until the next
        // login.
        assertEquals("", cache("PROJECTID"));
        assertEquals(9001, app.ask("{C:11001,projectid:'P001',projectname:'门店巡检'}").getInt("result"));

        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        AtomicInteger exit = new AtomicInteger(-1);
        // Allows every permission but turns System.exit into an exception after recording its
        // status, so the JVM running the tests keeps going.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit.set(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.call("{C:1000,TYPE:0}");
            // Idles the main looper every 20 ms, for up to 20 s, until an exit status has been
            // recorded.
            for (long end = System.currentTimeMillis() + 20000; exit.get() < 0 && System.currentTimeMillis() < end; ) {
                AppHarness.idle();
                Thread.sleep(20);
            }
        } finally {
            // Removed in finally so later tests run without it even if the wait throws.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit.get());
        // TYPE 0 also kills the app's process and sends a second logout request.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        printed(server, "GET /EXEAPP_LOGOUT", logouts + 2);
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        assertEquals(9000, app.login("zhang", "zhang123", "0").getInt("result"));
        // A wrong old password is answered with rtnCode "0" and the password stays unchanged.
        assertEquals("0", app.ask("{C:10007,oldpwd:'nope',newpwd:'zhang456'}").getString("rtnCode"));
        JSONObject changed = app.ask("{C:10007,oldpwd:'zhang123',newpwd:'zhang456'}");
        assertEquals(9000, changed.getInt("result"));
        assertEquals("1", changed.getString("rtnCode"));
        // After the change, only the new password logs in.
        assertEquals(9001, app.login("zhang", "zhang123", "0").getInt("result"));
        assertEquals(9000, app.login("zhang", "zhang456", "0").getInt("result"));
        // Changes the password back so the account ends as it began.
        assertEquals("1", app.ask("{C:10007,oldpwd:'zhang456',newpwd:'zhang123'}").getString("rtnCode"));
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        // 10008 looks up the user: an unknown name is refused, and ISBINDING shows whether a phone
        // is bound.
        assertEquals(9001, app.ask("{C:10008,user:'nobody'}").getInt("result"));
        assertEquals("0", app.ask("{C:10008,user:'zhang'}").getString("ISBINDING"));
        JSONObject user = app.ask("{C:10008,user:'test'}");
        assertEquals(9000, user.getInt("result"));
        assertEquals("1", user.getString("ISBINDING"));
        String phone = "13800138008";
        // 10010 has the server send a code to the phone; 10009 then checks that code, and 10011
        // sets the new password.
        assertEquals(9000, app.ask("{C:10010,phone:'" + phone + "'}").getInt("result"));
        assertEquals(9000, app.ask("{C:10009,phone:'" + phone + "',code:'" + smsCode(phone) + "'}").getInt("result"));
        assertEquals(9000, app.ask("{C:10011,phone:'" + phone + "',pwd:'admin8'}").getInt("result"));
        // The reset replaces the password: admin is now refused and admin8 accepted.
        assertEquals(9001, app.login("test", "admin", "0").getInt("result"));
        assertEquals(9000, app.login("test", "admin8", "0").getInt("result"));
        // Restores admin through 10007 so the account ends as it began.
        assertEquals("1", app.ask("{C:10007,oldpwd:'admin8',newpwd:'admin'}").getString("rtnCode"));
    }

    @Test
    public void bindsAPhoneBySmsCode() throws Exception {
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        String phone = "13900139009";
        // 10013 has the server send a code; 10014 checks it and binds the phone.
        assertEquals(9000, app.ask("{C:10013,phone:'" + phone + "'}").getInt("result"));
        String code = smsCode(phone);
        // Appending a digit makes a wrong code; it is refused and does not use up the right one.
        assertEquals(9001, app.ask("{C:10014,phone:'" + phone + "',code:'" + code + "9'}").getInt("result"));
        JSONObject bound = app.ask("{C:10014,phone:'" + phone + "',code:'" + code + "'}");
        assertEquals(9000, bound.getInt("result"));
        assertEquals(phone, bound.getString("TELEPHONE"));
        // a code is good once
        assertEquals(9001, app.ask("{C:10014,phone:'" + phone + "',code:'" + code + "'}").getInt("result"));
    }

    @Test
    public void updateDownloadsTheNewerApkAndStartsTheInstaller() throws Exception {
        // Copies the server's data with VERSION raised to 1.1 and serves it from a second server,
        // so the app sees a newer release.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/survey-server/data.json").toPath()),
                StandardCharsets.UTF_8));
        data.put("VERSION", "1.1");
        File dataFile = File.createTempFile("data", ".json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer newer = new StandInServer(dataFile.getPath());
        try {
            // 10002 points the app at the newer server.
            assertEquals(9000, app.ask("{C:10002,webserver:'" + newer.url + "'}").getInt("result"));
            JSONObject login = app.login("test", "admin", "0");
            // While a newer version exists, login is refused and the reply carries that VERSION.
            assertEquals(9001, login.getInt("result"));
            assertEquals("1.1", login.getString("VERSION"));

            // no APK on the server yet: refused, no installer
            assertEquals(9001, app.ask("{C:10015}").getInt("result"));
            // device plays every activity the app started; an empty started list means no
            // installer was opened.
            app.device();
            assertTrue(app.started.isEmpty());
            // the file the app asked for
            String name = printed(newer, "GET /APK/(\\S+) HTTP\\S* 404", 1).group(1);
            assertTrue(name, name.endsWith("_v1.1.apk"));
            // a download that the network cuts short: refused, no installer
            try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try (Socket s = cut.accept()) {
                        s.getInputStream().read(new byte[4096]);
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\nPK\3\4 a new\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException ignored) {
                    }
                }).start();
                // Constant.WebServer is switched to the cutting socket for one 10015 request and
                // set back to the newer server right after it.
                Constant.WebServer = "http://127.0.0.1:" + cut.getLocalPort();
                assertEquals(9001, app.ask("{C:10015}").getInt("result"));
                Constant.WebServer = newer.url;
            }
            app.device();
            assertTrue(app.started.isEmpty());
            byte[] apk = "PK\3\4 a newer app".getBytes(StandardCharsets.UTF_8);
            // Only now does the server hold a file under the exact name the app asked for.
            Files.write(new File(newer.files, "APK/" + name).toPath(), apk);

            assertEquals(9000, app.ask("{C:10015}").getInt("result"));
            // The APK lands under NortaVio/apk in external storage, and its bytes must match
            // exactly.
            File landed = new File(Environment.getExternalStorageDirectory(), "NortaVio/apk/" + name);
            assertArrayEquals(apk, Files.readAllBytes(landed.toPath()));
            // The first started activity has the form FileOpenIntent.getApkFileIntent builds:
            // ACTION_VIEW, the APK MIME type and the saved file.
            Intent installer = app.startedActivity(0);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals(landed.getPath(), installer.getData().getPath());
        } finally {
            // Stopped in finally so the second server does not outlive the test.
            newer.stop();
        }
    }

    @Test
    public void choosesAProjectOfTheLogin() throws Exception {
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        // 11000 lists the projects that the login returned.
        JSONObject list = app.ask("{C:11000}");
        assertEquals(9000, list.getInt("result"));
        assertEquals("P001,P002", ids(list.getJSONArray("PROJECTLIST"), "PROJECTID"));
        JSONObject chosen = app.ask("{C:11001,projectid:'P002',projectname:'新品推广'}");
        assertEquals(9000, chosen.getInt("result"));
        // Choosing P002 answers with its roles, here only R11, and caches P002 as the chosen
        // project.
        assertEquals("R11", ids(chosen.getJSONArray("ROLELIST"), "ROLE"));
        assertEquals("P002", cache("PROJECTID"));
        // a project without a role of this user is refused and leaves the choice as it was
        assertEquals(9001, app.ask("{C:11001,projectid:'P404',projectname:'x'}").getInt("result"));
        assertEquals("P002", cache("PROJECTID"));
    }

    @Test
    public void choosesARoleAndCachesItsContacts() throws Exception {
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        assertEquals(9000, app.ask("{C:11001,projectid:'P001',projectname:'门店巡检'}").getInt("result"));
        JSONObject roles = app.ask("{C:25000}");
        assertEquals(9000, roles.getInt("result"));
        // 25000 lists the roles of the chosen project P001.
        assertEquals("R01,R02", ids(roles.getJSONArray("ROLELIST"), "ROLE"));
        JSONObject chosen = app.ask("{C:25001,role:'R01',roleclass:'1',roleremark:'督导'}");
        assertEquals(9000, chosen.getInt("result"));
        // Choosing a role answers with its notice contacts and caches them as an object holding a
        // NOTICECONTACTS array.
        assertEquals("zhang", ids(chosen.getJSONArray("NOTICECONTACTS"), "USER"));
        assertEquals("zhang", ids(new JSONObject(cache("NOTICECONTACTS")).getJSONArray("NOTICECONTACTS"), "USER"));
        // The chosen role is cached as well.
        assertEquals("R01", cache("ROLE"));
        // a role of another project is refused and leaves the choice as it was
        assertEquals(9001, app.ask("{C:25001,role:'R11',roleclass:'1',roleremark:'x'}").getInt("result"));
        assertEquals("R01", cache("ROLE"));
    }
}
