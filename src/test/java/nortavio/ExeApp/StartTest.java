package nortavio.ExeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.survey.GuideActivity;
import nortavio.ExeApp.survey.R;

/** Start, server address, user info, guide, back key. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice(null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startLoadsPageDatabaseAndBridge() throws Exception {
        app.start();
        // The first URL the WebView loads is the login2.html asset.
        assertEquals("file:///android_asset/login2.html", app.loaded().get(0));
        assertNotNull(shadowOf(app.web()).getJavascriptInterface("Survey"));
        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        assertTrue(new File(db.getPath()).getPath().endsWith("project/survey.db"));
        for (String table : new String[] {"dataCache", "taskConStatic", "taskResStatic"}) {
            // sqlite_master has one row per table name, so a count of 1 means the table exists.
            Cursor c = db.rawQuery("select count(*) from sqlite_master where name=?", new String[] {table});
            c.moveToFirst();
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
    }

    @Test
    public void notificationsOffOffersTheSettings() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        app.start();
        // Runs posted main-looper work for one simulated second, so the popup shown after start
        // has appeared.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        View sure = popup.getContentView().findViewById(R.id.sureButton);
        // The cancel button is hidden, which leaves sure as the only choice.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.cancelButton).getVisibility());
        sure.performClick();
        Intent next = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", next.getAction());
        // The intent opens the notification settings for the app's own package.
        assertEquals("nortavio.ExeApp.survey", next.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void outsideLinkOpensInTheBrowser() throws Exception {
        app.start();
        int pages = app.loaded().size();
        // Calls the WebViewClient directly, as if the page had followed an outside link.
        shadowOf(app.web()).getWebViewClient().shouldOverrideUrlLoading(app.web(), "http://example.org/page");
        AppHarness.idle();
        Intent browser = app.startedActivity(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/page", browser.getDataString());
        // Waits and idles again, so any late load would show up before the pages are counted.
        Thread.sleep(200);
        AppHarness.idle();
        assertEquals("the app's WebView stays on its own page", pages, app.loaded().size());
    }

    @Test
    public void serverAddressIsSavedAndReadBack() throws Exception {
        app.start();
        assertEquals(9000, app.ask("{C:10002,webserver:'http://127.0.0.1:1234'}").getInt("result"));
        JSONObject read = app.ask("{C:10001}");
        assertEquals("http://127.0.0.1:1234", read.getString("webserver"));
        // Saving also updates the static Constant.WebServer.
        assertEquals("http://127.0.0.1:1234", Constant.WebServer);
    }

    @Test
    public void userInfoReportsTheSession() throws Exception {
        app.start();
        // 10006 reports whatever the static USER holds.
        Constant.USER = "someone";
        JSONObject info = app.ask("{C:10006}");
        assertEquals(9000, info.getInt("result"));
        assertEquals("someone", info.getString("USER"));
        assertEquals("1.0", info.getString("VERSION"));
    }

    @Test
    public void guideOpens() throws Exception {
        app.start();
        app.call("{C:10012}");
        Intent next = app.startedActivity(0);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("data"));
    }

    @Test
    public void backKeyWithNoImageOpenGoesHome() throws Exception {
        app.start();
        // With ImgStatus "0", back starts the home screen.
        Constant.ImgStatus = "0";
        app.back();
        Intent home = app.startedActivity(0);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
