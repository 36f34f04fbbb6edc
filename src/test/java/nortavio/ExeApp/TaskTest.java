/*
 * Robolectric tests that drive the app through its command bridge. Each test first calls enter to
 * log in, pick project P001 and set a role. It then sends JSON commands keyed by C, either with
 * ask, which sends and waits for the reply, or with call and then await, so a dialog or a
 * multi-part reply can be handled in between. Replies are checked by result code (9000 where the
 * tests expect success, 9001 or 998 on the failures they provoke) and by walking task groups with
 * find. Static Constant fields that a test changes are restored in finally blocks. The dialog and
 * thread helpers poll because the app answers from background threads.
 */
package nortavio.ExeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.survey.GPSAmap;

/** Task lists, task actions, task detail, location and page capture. */
public class TaskTest extends ServerTestBase {

    /** Logs in as test, chooses P001 with the project fields the page hands on (plus extra), and a role. */
    private void enter(String extra, String role) throws Exception {
        // Login must answer 9000 before the project and role commands. The project command 11001
        // is sent without checking its reply, while the role command 25001 must answer 9000.
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        // extra is spliced in just before the closing brace, so it must begin with a comma, as in
        // ",SmartRetail_PS:'1'". An empty string adds nothing.
        app.ask("{C:11001,projectid:'P001',projectname:'门店巡检',projectRemark:'门店巡检2024',showAppealRole:'R02',"
                + "ManagerRole:'R01',ShowVersion:'2'" + extra + "}");
        assertEquals(9000, app.ask("{C:25001,role:'" + role + "',roleclass:'1',roleremark:'" + role + "'}").getInt("result"));
    }

    /** The task in a list group (UNSOLVED, SOLVED, ...) of a task-list reply, or null. */
    private static JSONObject find(JSONObject reply, String group, String workId, String item) throws Exception {
        // getJSONArray throws if the group is missing, so a missing group fails the test instead
        // of yielding null.
        JSONArray groups = reply.getJSONArray(group);
        for (int i = 0; i < groups.length(); i++) {
            JSONArray list = groups.getJSONObject(i).getJSONArray("LIST");
            for (int j = 0; j < list.length(); j++) {
                JSONObject t = list.getJSONObject(j);
                // Both ids must match, because one work id can carry several items; W001 appears
                // with Q1 and with Q2.
                if (t.getString("WORKID").equals(workId) && t.getString("QUESTIONITEM").equals(item)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Whether a thread of the app is inside a method of that name. */
    private static boolean running(String method) {
        // Takes a snapshot of every live thread's stack, so the answer can change right after it
        // is returned.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Only frames in the nortavio.ExeApp.module package count, so a method of the same
                // name in the test or a library never matches.
                if (frame.getMethodName().equals(method) && frame.getClassName().startsWith("nortavio.ExeApp.module")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the dialog that the app shows. */
    private static AlertDialog dialog() throws Exception {
        AlertDialog shown = null;
        // Up to 250 rounds of about 20 ms each, roughly five seconds. Null comes back if no dialog
        // appears, and callers pass that on.
        for (int i = 0; shown == null && i < 250; i++) {
            // Runs pending main-looper work, so a dialog posted from a background thread actually
            // gets shown.
            AppHarness.idle();
            shown = AppHarness.dialog();
            Thread.sleep(20);
        }
        return shown;
    }

    @Test
    public void unsolvedListThenCachedCopyMarksTheOpenedTaskRead() throws Exception {
        enter("", "R02");
        // type '1' fetches the unsolved list fresh; every task starts unread (READSTATUS 0).
        JSONObject fresh = app.ask("{C:12000,type:'1'}");
        assertEquals(9000, fresh.getInt("result"));
        assertEquals("门店巡检2024", fresh.getString("projectName"));
        assertEquals("0", find(fresh, "UNSOLVED", "W001", "Q1").getString("READSTATUS"));
        // W005 is absent from the list that role R02 receives.
        assertNull(find(fresh, "UNSOLVED", "W005", "Q1"));
        // type '0' with ids opens one task and answers with the list, that task now marked read.
        JSONObject task = app.ask("{C:12000,type:'0',sampleid:'S001',workid:'W001',questionitem:'Q1'}");
        assertEquals(9000, task.getInt("result"));
        assertEquals("1", find(task, "UNSOLVED", "W001", "Q1").getString("READSTATUS"));
        assertEquals("0", find(task, "UNSOLVED_NOTICE", "W003", "Q3").getString("READSTATUS"));
        JSONObject notice = app.ask("{C:12000,type:'0',sampleid:'S003',workid:'W003',questionitem:'Q3'}");
        assertEquals("1", find(notice, "UNSOLVED_NOTICE", "W003", "Q3").getString("READSTATUS"));
        // A task marked read earlier stays read when another task is opened.
        assertEquals("1", find(notice, "UNSOLVED", "W001", "Q1").getString("READSTATUS"));
    }

    @Test
    public void longListReachesThePageInTwoParts() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/survey-server/data.json").toPath()),
                StandardCharsets.UTF_8));
        JSONArray tasks = data.getJSONObject("projects").getJSONObject("P001").getJSONArray("TASKS");
        JSONObject model = tasks.getJSONObject(0);
        // 1200 copies of the first task, with WORKIDs B0 to B1199, push the reply past 350000
        // characters so that the app splits it.
        for (int i = 0; i < 1200; i++) {
            tasks.put(new JSONObject(model.toString()).put("WORKID", "B" + i));
        }
        File file = File.createTempFile("big-data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer big = new StandInServer(file.getPath());
        try {
            // The app is stopped before the device is pointed at the enlarged server, so start
            // picks up the new url.
            app.stop();
            AppHarness.prepareDevice(big.url);
            app.start();
            enter("", "R02");
            app.call("{C:12000,type:'1'}");
            // Each part arrives as its own 12000 reply, carrying part, total and a slice of the
            // JSON text.
            JSONObject one = app.await(12000);
            JSONObject two = app.await(12000);
            assertEquals(1, one.getInt("part"));
            assertEquals(2, two.getInt("part"));
            assertEquals(2, one.getInt("total"));
            // Joined in order, the two slices parse as one reply; either slice alone would not.
            JSONObject whole = new JSONObject(one.getString("data") + two.getString("data"));
            assertTrue(whole.toString().length() > 350000);
            assertEquals(9000, whole.getInt("result"));
            assertEquals("B1199", find(whole, "UNSOLVED", "B1199", "Q1").getString("WORKID"));
        } finally {
            big.stop();
            file.delete();
        }
    }

    @Test
    public void solvedListFreshAndFromTheCache() throws Exception {
        enter("", "R02");
        // status '2' returns the solved groups along with the project's ManagerRole.
        JSONObject solved = app.ask("{C:12001,status:'2'}");
        assertEquals(9000, solved.getInt("result"));
        assertEquals("1", find(solved, "SOLVED", "W002", "Q1").getString("STATUS"));
        assertEquals("R01", solved.getString("ManagerRole"));
        // The second request, with status '1', must still hold W002 from the earlier reply.
        JSONObject cached = app.ask("{C:12001,status:'1'}");
        assertEquals(9000, cached.getInt("result"));
        assertEquals("W002", find(cached, "SOLVED", "W002", "Q1").getString("WORKID"));
    }

    @Test
    public void visitListShowsTheTipOnceADay() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // TimeSlot lies in the future and role R02 is in the StoreManagerRole list, so the start
        // tip is expected.
        enter(",StoreManagerRole:'R09,R02',TimeSlot:'2030-12-31',StartTips:'活动进行中',EndTips:'活动已结束',NowDate:'"
                + today + "'", "R02");
        // call rather than ask, because the reply waits until the tip is confirmed.
        app.call("{C:12002,state:'1',type:'1'}");
        AlertDialog tip = dialog();
        assertEquals("活动进行中", shadowOf(tip).getMessage().toString());
        app.ok();
        JSONObject list = app.await(12002);
        assertEquals(9000, list.getInt("result"));
        assertEquals("1", list.getString("State"));
        assertEquals("R02", list.getString("ShowAppealRole"));
        assertTrue(find(list, "UNSOLVED", "W001", "Q2") != null);
        // Waits up to about two seconds for the thread that showed the tip to leave GetSampleList.
        for (int i = 0; running("GetSampleList") && i < 100; i++) {
            Thread.sleep(20);
        }
        assertFalse("the tip's thread ends once the user has pressed OK", running("GetSampleList"));
        // Clears the dialog record so the next check sees only new dialogs; on the same day the
        // tip must not appear again.
        ShadowAlertDialog.reset();
        assertEquals("1", app.ask("{C:12002,state:'1',type:'1'}").getString("State"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void roleDecidesTheTipAndTheSendButton() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // TimeSlot lies in the past and the current role R01 is not in StoreManagerRole, so no tip
        // is shown and W001/Q1 is not listed.
        enter(",StoreManagerRole:'R02',TimeSlot:'2020-01-01',StartTips:'活动进行中',EndTips:'活动已结束',NowDate:'"
                + today + "'", "R01");
        JSONObject list = app.ask("{C:12002,state:'0',type:'1'}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(find(list, "UNSOLVED", "W001", "Q1"));
        // For role R01 the send button flag ISSENDSHOW is '1'.
        assertEquals("1", app.ask("{C:13000,sampleid:'S004',workid:'W005',questionitem:'Q1'}").getString("ISSENDSHOW"));
        // Switching the role to R02 without logging in again is enough to bring back the tip, now
        // the end text, and the W001/Q1 task.
        app.ask("{C:25001,role:'R02',roleclass:'1',roleremark:'R02'}");
        app.call("{C:12002,state:'0',type:'1'}");
        AlertDialog tip = dialog();
        assertEquals("活动已结束", shadowOf(tip).getMessage().toString());
        app.ok();
        assertTrue(find(app.await(12002), "UNSOLVED", "W001", "Q1") != null);
    }

    @Test
    public void savedSearchComesBackWithTheVisitList() throws Exception {
        enter("", "R02");
        app.ask("{C:12002,state:'0',type:'1'}");
        // 12004 stores the search text and echoes it back.
        assertEquals("陆家嘴", app.ask("{C:12004,Search:'陆家嘴'}").getString("Search"));
        // A cached list (type '0') carries the saved search, while a fresh fetch (type '1')
        // returns it empty.
        JSONObject cached = app.ask("{C:12002,state:'0',type:'0'}");
        assertEquals("陆家嘴", cached.getString("Search"));
        assertEquals("", app.ask("{C:12002,state:'0',type:'1'}").getString("Search"));
    }

    @Test
    public void appealFlagsCallAndReset() throws Exception {
        enter(",SmartRetail_PS:'1'", "R02");
        JSONObject flags = app.ask("{C:12003}");
        assertEquals("R02", flags.getString("ShowAppealRole"));
        assertEquals("R02", flags.getString("Role"));
        assertEquals("R01", flags.getString("ManagerRole"));
        assertEquals("1", flags.getString("SmartRetail_PS"));
        // With the permission granted, the first 12005 starts a call intent to the given number at
        // once.
        app.call("{C:12005,phone:'02100000002'}");
        Intent call = app.startedActivity(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02100000002", call.getDataString());
        // After the permission is denied, 12005 requests it instead of dialing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        app.call("{C:12005,phone:'02100000003'}");
        assertEquals(Manifest.permission.CALL_PHONE, app.requestedPermission());
        // Skips the first intent, the call allowed above, and checks that none after it dials.
        for (Intent next : app.started.subList(1, app.started.size())) {
            assertFalse("no call before the user allows it", Intent.ACTION_CALL.equals(next.getAction()));
        }
        assertTrue(find(app.ask("{C:12001,status:'2'}"), "SOLVED_NOTICE", "W004", "Q3") != null);
        // The SAMPLEID does not match task W004/Q3, so the reset is refused with 9001; with S002
        // it succeeds.
        assertEquals(9001, app.ask("{C:12006,SAMPLEID:'S001',WORKID:'W004',QUESTIONITEM:'Q3'}").getInt("result"));
        assertEquals(9000, app.ask("{C:12006,SAMPLEID:'S002',WORKID:'W004',QUESTIONITEM:'Q3'}").getInt("result"));
        JSONObject after = app.ask("{C:12001,status:'2'}");
        assertNull(find(after, "SOLVED_NOTICE", "W004", "Q3"));
        // The reset moves the task from SOLVED_NOTICE back to UNSOLVED_NOTICE with STATUS '0'.
        assertEquals("0", find(after, "UNSOLVED_NOTICE", "W004", "Q3").getString("STATUS"));
    }

    @Test
    public void taskDetailWithDraftResourceQuestionAndImage() throws Exception {
        enter("", "R02");
        // A draft written straight into the local cache shows up in the detail reply as TaskCon.
        new DataCacheMgr().InsertTaskCon(new JSONObject("{Id:'1',ProjectId:'P001',WorkId:'W001',SampleId:'S001',"
                + "QuestionItem:'Q2',OperatRemark:'',ItemCount:'2',Title:'卫生检查',Phase:'1',State:'0',Method:'',ChargeMan:'',"
                + "StartDate:'',EndDate:'',ResourceId:'/a/1.jpg',GPS:'31.2,121.4',Status:'0',AddUser:'test',AddTime:'',"
                + "Remark:'地面已清洁',SubjectId:''}"));
        JSONObject detail = app.ask("{C:13000,sampleid:'S001',workid:'W001',questionitem:'Q2'}");
        assertEquals(9000, detail.getInt("result"));
        assertEquals("卫生检查", detail.getString("TITLE"));
        assertEquals("上海市黄浦区1号", detail.getString("ADDRESS"));
        assertEquals(server.url + "/resource/P001", detail.getString("head"));
        assertEquals("地面已清洁", detail.getJSONObject("TaskCon").getString("Remark"));
        assertEquals("/a/1.jpg", detail.getJSONObject("TaskCon").getString("ResourceId"));
        assertEquals("0", detail.getString("ISSENDSHOW"));
        // An unknown work id W009 answers 9001.
        assertEquals(9001, app.ask("{C:13000,sampleid:'S001',workid:'W009',questionitem:'Q2'}").getInt("result"));

        // Writes a three-byte file where the server serves resources, so the weburl fetch can be
        // checked by its length.
        File stored = new File(server.files, "P001/task/W001/r1.jpg");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[] {1, 2, 3});
        // A task-relative url is mapped under /resource/P001.
        JSONObject res = app.ask("{C:13001,url:'/task/W001/r1.jpg'}");
        assertEquals("/resource/P001/task/W001/r1.jpg", res.getString("url"));
        assertEquals(3, fetch(res.getString("weburl")).length);

        JSONObject question = app.ask("{C:13002,sampleid:'S001',questionitem:'Q2'}");
        assertEquals(9000, question.getInt("result"));
        assertTrue(question.getString("HTML").contains("地面、货架是否清洁"));
        assertEquals(9001, app.ask("{C:13002,sampleid:'S001',questionitem:'Q9'}").getInt("result"));

        // Opening the image view sets ImgStatus '1'. The back press that follows is routed to the
        // page as a CloseImg call instead of leaving.
        assertEquals("1", app.ask("{C:13004,ImgStatus:'1'}").getString("ImgStatus"));
        app.back();
        assertEquals("javascript:QuestionDetail.CloseImg({'result':9000})", shadowOf(app.web()).getLastLoadedUrl());
        assertEquals("0", app.ask("{C:13004,ImgStatus:'0'}").getString("ImgStatus"));
    }

    @Test
    public void positionAndPageCaptureReachThePage() throws Exception {
        enter("", "R02");
        // Sets the device fix before asking; 16021 opens the GPSAmap activity and replies with the
        // coordinates.
        app.position(31.2304, 121.4737);
        JSONObject pos = app.ask("{C:16021,WORKID:'W001'}");
        assertEquals(GPSAmap.class.getName(), app.started.get(0).getComponent().getClassName());
        assertEquals("W001", pos.getString("WORKID"));
        // Longitude and latitude come back in separate fields; this checks that they are not
        // swapped.
        assertEquals(121.4737, pos.getDouble("longitude"), 1e-9);
        assertEquals(31.2304, pos.getDouble("latitude"), 1e-9);

        app.call("{C:13005,WORKID:'W001'}");
        String path = app.await(13005).getString("localurl");
        // The capture is stored under the project and work id with a numeric file name.
        assertTrue(path, path.matches(".*/NortaVio/resource/P001/task/W001/\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // The first two bytes, 0xFF 0xD8, are the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }

    @Test
    public void replyThatIsNoJsonAnswers998() throws Exception {
        enter("", "R02");
        // Port 0 lets the system pick a free port.
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", x -> {
            // The header reports 9000, so only parsing the body can fail; the declared length 8
            // matches the eight bytes of "not json".
            x.getResponseHeaders().add("RETCODE", "9000");
            x.sendResponseHeaders(200, 8);
            x.getResponseBody().write("not json".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        junk.start();
        String real = Constant.WebServer;
        // Redirects the app's static server address; restored in finally so later tests reach the
        // real server.
        Constant.WebServer = "http://127.0.0.1:" + junk.getAddress().getPort();
        try {
            assertEquals(998, app.ask("{C:13000,sampleid:'S001',workid:'W001',questionitem:'Q1'}").getInt("result"));
            assertEquals(998, app.ask("{C:13002,sampleid:'S001',questionitem:'Q1'}").getInt("result"));
        } finally {
            Constant.WebServer = real;
            junk.stop(0);
        }
    }

    @Test
    public void refusalsAndGpsOff() throws Exception {
        enter("", "R02");
        // With a stale password the server refuses the list requests, and the app answers 998.
        Constant.PASSWORD = "stale";
        try {
            assertEquals(998, app.ask("{C:12000,type:'1'}").getInt("result"));
            assertEquals(998, app.ask("{C:12002,state:'0',type:'1'}").getInt("result"));
        } finally {
            Constant.PASSWORD = "admin";
        }
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, 16021 shows a dialog whose OK opens the location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.call("{C:16021,WORKID:'W001'}");
        dialog();
        app.ok();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.startedActivity(0).getAction());
    }
}
