/*
 * Exercises the evidence commands for a task. These capture a photo or video into a local draft,
 * delete draft files, submit a draft by uploading its files and then its content, save a server
 * video to the album, and list, send and show appeals. Each test starts logged in with project
 * P001 and SaveVideo '1' chosen, and with role R02. The harness plays the camera and the recorder,
 * so capture commands answer straight away. DataCacheMgr reads the stored draft by the fields key
 * builds, which shows what a command left behind. Uploads land in server.files, so the tests check
 * them on disk.
 */
package nortavio.ExeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import nortavio.ExeApp.bus.DataCacheMgr;

/** Task evidence, task submit, saving a video to the album, and appeals. */
public class TaskEvidenceTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        // the project page hands on the chosen project's fields from the login's PROJECTLIST
        app.ask("{C:11001,projectid:'P001',projectname:'门店巡检',projectRemark:'门店巡检2024',ShowVersion:'2',SaveVideo:'1'}");
        // Role class '2', where ReportTest uses '1'.
        app.ask("{C:25001,role:'R02',roleclass:'2',roleremark:'店长'}");
    }

    /** The page's fields for a task's evidence command; draft: the ResourceId the page holds. */
    private static String task(int cmd, String work, String sample, String item) {
        // A first capture has no draft yet, so ResourceId is empty.
        return task(cmd, work, sample, item, "");
    }

    private static String task(int cmd, String work, String sample, String item, String draft) {
        // ResourceId carries the draft's local paths joined by ';', as the tests build them from
        // earlier captures.
        return "{C:" + cmd + ",WORKID:'" + work + "',SAMPLEID:'" + sample + "',QUESTIONITEM:'" + item + "',OperatRemark:'',"
                + "ItemCount:'1',Title:'t',Phase:'1',State:'0',Method:'',ChargeMan:'',StartDate:'',EndDate:'',GPS:'',"
                + "ResourceId:'" + draft + "',Remark:'ok',SubjectId:''}";
    }

    private static JSONObject key(String work, String sample, String item) throws Exception {
        // Identifies the stored draft of one work, sample and item for user test, in the form
        // GetTaskCon and GetTaskResArray take.
        return new JSONObject().put("ProjectId", "P001").put("WorkId", work).put("SampleId", sample)
                .put("QuestionItem", item).put("AddUser", "test").put("Status", "0");
    }

    /** A capture command: the harness plays the camera (or the recorder for 16003), the page gets the file. */
    private JSONObject camera(String json) throws Exception {
        // ask waits for the answer. Every capture must answer 9000 and give the new file as
        // localurl.
        JSONObject r = app.ask(json);
        assertEquals(9000, r.getInt("result"));
        return r;
    }

    /** 16003: the user records ms milliseconds in RecorderVideoActivity; returns the file the page gets. */
    private String video(String work, String sample, String item, String draft, long ms) throws Exception {
        // Set before the call, so the played recording lasts ms milliseconds.
        app.recordingMs = ms;
        return camera(task(16003, work, sample, item, draft)).getString("localurl");
    }

    private static String duration(JSONArray res, String path) throws Exception {
        // Searches by ResourceId and returns null when the path has no row, as after a delete.
        for (int i = 0; i < res.length(); i++) {
            if (res.getJSONObject(i).getString("ResourceId").equals(path)) {
                return res.getJSONObject(i).getString("Duration");
            }
        }
        return null;
    }

    @Test
    public void photoVideoAndDeleteKeepTheDraft() throws Exception {
        DataCacheMgr db = new DataCacheMgr();
        JSONObject k = key("W001", "S001", "Q1");
        String photo = camera(task(16002, "W001", "S001", "Q1")).getString("localurl");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.started.get(0).getAction());
        for (String url : app.loaded()) {
            // The check is on the quoted form that the callback URLs carry.
            assertFalse("no error answer on a capture request: " + url, url.contains("'C':998"));
        }
        String shot = app.shot.getPath();
        // The app writes a new file in the camera file's folder and removes the camera's own file.
        assertFalse("the camera's file is replaced", new File(shot).exists());
        byte[] head = Files.readAllBytes(new File(photo).toPath());
        assertEquals(new File(shot).getParent(), new File(photo).getParent());
        // Every JPEG starts with FF D8.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds, not the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, size);
        assertEquals("scaled to at most 1280 a side", 650, size.outWidth);
        assertEquals(350, size.outHeight);
        // After the first capture, ResourceId is just the photo path, and Remark comes from the
        // fields.
        assertEquals(photo, db.GetTaskCon(k).getString("ResourceId"));
        assertEquals("ok", db.GetTaskCon(k).getString("Remark"));

        // 120500 ms of recording appends the clip after ';' and stores its Duration as "120".
        String clip = video("W001", "S001", "Q1", photo, 120500);
        assertEquals(photo + ";" + clip, db.GetTaskCon(k).getString("ResourceId"));
        assertEquals("120", duration(db.GetTaskResArray(k), clip));
        // 7400 ms is stored as "7".
        String part = video("W001", "S001", "Q1", photo + ";" + clip, 7400);
        assertEquals("7", duration(db.GetTaskResArray(k), part));

        String ids = "SAMPLEID:'S001',WORKID:'W001',QUESTIONITEM:'Q1'";
        // Deleting the middle clip removes its file, its path from ResourceId (photo;clip;part
        // becomes photo;part) and its Duration row.
        JSONObject del = app.ask("{C:16006," + ids + ",localurl:'" + clip + "'}");
        assertEquals(clip, del.getString("localurl"));
        assertFalse(new File(clip).exists());
        assertEquals(photo + ";" + part, db.GetTaskCon(k).getString("ResourceId"));
        assertNull(duration(db.GetTaskResArray(k), clip));
        // The ".." leads out of NortaVio/resource to NortaVio/keep.jpg, which the delete must
        // leave in place.
        File outside = new File(Environment.getExternalStorageDirectory(), "NortaVio/resource/../keep.jpg");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), AppHarness.VIDEO);
        app.ask("{C:16006," + ids + ",localurl:'" + outside.getPath() + "'}");
        assertTrue("a file outside the resource folder stays", outside.exists());
    }

    @Test
    public void photoWaitsForTheCameraPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // call does not wait for an answer, since the capture waits on the permission.
        app.call(task(16002, "W001", "S001", "Q1"));
        assertEquals(Manifest.permission.CAMERA, app.requestedPermission());
        for (Intent next : app.started) {
            assertFalse("no capture before the user allows the camera", MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()));
        }
    }

    @Test
    public void submitUploadsFilesThenContentAndKeepsTheVideoRule() throws Exception {
        String ids = "SAMPLEID:'S001',WORKID:'W001',QUESTIONITEM:'Q2'";
        // Before any capture, the task's status is "0".
        JSONObject status = app.ask("{C:16000,ACTIONID:'W001',QUESTIONITEM:'Q2'}");
        assertEquals(9000, status.getInt("result"));
        assertEquals("0", status.getString("STATUS"));
        String photo = camera(task(16002, "W001", "S001", "Q2")).getString("localurl");
        // 299900 ms is just under 300 s.
        String clip = video("W001", "S001", "Q2", photo, 299900);
        String submit = "{C:16001," + ids + ",PHASE:'1',STATE:'2',GETVIDEO:'1',Remark:'done',RESOURCE:['%s']}";
        // With GETVIDEO '1', 299.9 s of video is refused with result 1 before anything is
        // uploaded.
        JSONObject refused = app.ask(String.format(submit, photo + "','" + clip));
        assertEquals("less than 300 seconds of video", 1, refused.getInt("result"));
        assertFalse("nothing uploaded", new File(server.files, "P001/task/W001").exists());
        assertEquals("the draft stays", 1, new DataCacheMgr().GetTaskResArray(key("W001", "S001", "Q2")).length());

        // Another 1500 ms makes 301.4 s of video in all.
        String more = video("W001", "S001", "Q2", photo + ";" + clip, 1500);
        // The photo is read now, because a successful submit deletes the local file.
        byte[] bytes = Files.readAllBytes(new File(photo).toPath());
        app.call(String.format(submit, photo + "','" + clip + "','" + more));
        // Each file gives one 902 step, with fileIndex counting 1 to 3 out of fileTotal 3, before
        // the final answer.
        for (int i = 1; i <= 3; i++) {
            JSONObject step = app.await(16001);
            assertEquals(902, step.getInt("result"));
            assertEquals(i, step.getInt("fileIndex"));
            assertEquals(3, step.getInt("fileTotal"));
        }
        JSONObject done = app.await(16001);
        assertEquals(9000, done.getInt("result"));
        assertEquals("1", done.getString("STATUS"));
        // The server copy keeps the local file name and bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.files, "P001/task/W001/" + new File(photo).getName()).toPath()));
        assertTrue(new File(server.files, "P001/task/W001/" + new File(more).getName()).exists());
        JSONObject k = key("W001", "S001", "Q2");
        // Success clears the draft and its resource rows and deletes the local files.
        assertNull(new DataCacheMgr().GetTaskCon(k));
        assertEquals(0, new DataCacheMgr().GetTaskResArray(k).length());
        assertFalse(new File(photo).exists());
        JSONObject after = app.ask("{C:16000,ACTIONID:'W001',QUESTIONITEM:'Q2'}");
        assertEquals("1", after.getString("STATUS"));
        assertEquals("2", after.getString("STATE"));
    }

    @Test
    public void failuresReachThePageAndChangeNothing() throws Exception {
        String ids = "SAMPLEID:'S003',WORKID:'W003',QUESTIONITEM:'Q3'";
        String photo = camera(task(16002, "W003", "S003", "Q3")).getString("localurl");
        // The missing first file makes the upload fail with -1000.
        JSONObject lost = app.ask("{C:16001," + ids + ",PHASE:'2',STATE:'1',GETVIDEO:'0',RESOURCE:['/nowhere/x.jpg','" + photo + "']}");
        assertEquals(-1000, lost.getInt("result"));
        // The draft and the status are left as they were.
        assertEquals(photo, new DataCacheMgr().GetTaskCon(key("W003", "S003", "Q3")).getString("ResourceId"));
        assertEquals("0", app.ask("{C:16000,ACTIONID:'W003',QUESTIONITEM:'Q3'}").getString("STATUS"));
        // An unknown work answers 9001 at once, with no progress step.
        JSONObject unknown = app.ask("{C:16001,SAMPLEID:'S003',WORKID:'W999',QUESTIONITEM:'Q3',PHASE:'1',STATE:'1',GETVIDEO:'0',RESOURCE:['" + photo + "']}");
        assertEquals(9001, unknown.getInt("result"));
        // With an unknown item, the photo still uploads (one 902 step) before the content is
        // refused with 9001.
        app.call("{C:16001,SAMPLEID:'S003',WORKID:'W003',QUESTIONITEM:'Q9',PHASE:'2',STATE:'1',GETVIDEO:'0',RESOURCE:['" + photo + "']}");
        assertEquals(902, app.await(16001).getInt("result"));
        assertEquals(9001, app.await(16001).getInt("result"));
        assertTrue("a refused submit keeps the draft's files", new File(photo).exists());
        assertEquals(9001, app.ask("{C:16000,ACTIONID:'W999',QUESTIONITEM:'Q1'}").getInt("result"));
        assertEquals(9001, app.ask("{C:16009,SAMPLEID:'S999',CONTENT:'x',RESOURCE:[]}").getInt("result"));
        assertEquals(9001, app.ask("{C:16008,SAMPLEID:'S003'}").getInt("result"));
        assertEquals(9001, app.ask("{C:16018,sampleid:'S999',funcode:'1'}").getInt("result"));
    }

    @Test
    public void videoFromTheServerLandsInTheAlbum() throws Exception {
        // A 50000-byte repeating pattern, so a cut or altered copy fails the byte comparison.
        byte[] clip = new byte[50000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 7);
        }
        File onServer = new File(server.files, "P001/task/W002/clip.mp4");
        onServer.getParentFile().mkdirs();
        Files.write(onServer.toPath(), clip);
        // The full server URL is given as localurl.
        JSONObject saved = app.ask("{C:15999,localurl:'" + server.url + "/resource/P001/task/W002/clip.mp4'}");
        assertEquals(9000, saved.getInt("result"));
        File[] album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, album.length);
        assertTrue(album[0].getName().endsWith(".mp4"));
        assertArrayEquals(clip, Files.readAllBytes(album[0].toPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0);
        // The copy is added to MediaStore's video table with its path and size.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(album[0].getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertEquals(Long.valueOf(clip.length), insert.getContentValues().getAsLong(MediaStore.Video.Media.SIZE));
        boolean scanned = false;
        // A media-scanner broadcast must name the same file.
        for (Intent i : shadowOf(app.activity.getApplication()).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(album[0]).equals(i.getData());
        }
        assertTrue(scanned);
    }

    @Test
    public void appealsAreListedSubmittedWithFilesAndShown() throws Exception {
        // type '1' fetches the list, and type '0' must give the same list from the cache.
        JSONObject list = app.ask("{C:16007,appealStatus:'1',type:'1'}");
        assertEquals(9000, list.getInt("result"));
        assertEquals("门店巡检2024", list.getString("projectName"));
        assertEquals(1, list.getJSONArray("APPEALLIST").length());
        assertEquals("A001", list.getJSONArray("APPEALLIST").getJSONObject(0).getString("APPEALID"));
        assertEquals(list.getJSONArray("APPEALLIST").toString(), app.ask("{C:16007,appealStatus:'1',type:'0'}").getJSONArray("APPEALLIST").toString());
        JSONObject old = app.ask("{C:16008,SAMPLEID:'S002'}");
        assertEquals("已核实，撤销扣分", old.getString("REPLY"));
        assertEquals(server.url + "/resource/P001", old.getString("head"));

        // 16010 captures a photo and 16011 a video, both into the appeal folder of S001.
        String photo = camera("{C:16010,SAMPLEID:'S001'}").getString("localurl");
        String clip = camera("{C:16011,SAMPLEID:'S001'}").getString("localurl");
        assertTrue(photo.contains("/NortaVio/resource/P001/appeal/S001/"));
        File extra = new File(new File(photo).getParent(), "extra.mp3");
        Files.write(extra.toPath(), new byte[] {1});
        // 16014 deletes a file inside the appeal folder.
        assertEquals(9000, app.ask("{C:16014,localurl:'" + extra.getPath() + "'}").getInt("result"));
        assertFalse(extra.exists());
        File outside = new File(Environment.getExternalStorageDirectory(), "NortaVio/resource/P001/task/x.mp3");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[] {1});
        // A file in a task folder is left in place.
        app.ask("{C:16014,localurl:'" + outside.getPath() + "'}");
        assertTrue("only the appeal folder's files are deleted", outside.exists());

        byte[] bytes = Files.readAllBytes(new File(photo).toPath());
        // The second path does not exist, so the first file's 902 step comes, then -1000, and the
        // photo is kept.
        app.call("{C:16009,SAMPLEID:'S001',CONTENT:'扣分有误',RESOURCE:['" + photo + "','" + clip + ".gone']}");
        assertEquals(902, app.await(16009).getInt("result"));
        JSONObject failed = app.await(16009);
        assertEquals("a failed upload is reported as such", -1000, failed.getInt("result"));
        assertTrue(new File(photo).exists());
        app.call("{C:16009,SAMPLEID:'S001',CONTENT:'扣分有误',RESOURCE:['" + photo + "','" + clip + "']}");
        assertEquals(902, app.await(16009).getInt("result"));
        // The second await is the step for the second file.
        assertEquals(2, app.await(16009).getInt("fileIndex"));
        JSONObject sent = app.await(16009);
        assertEquals(9000, sent.getInt("result"));
        assertFalse(new File(photo).exists());

        JSONObject detail = app.ask("{C:16008,SAMPLEID:'S001'}");
        assertEquals(sent.getString("APPEALID"), detail.getString("APPEALID"));
        assertEquals("扣分有误", detail.getString("CONTENT"));
        // The detail lists paths relative to the project, e.g. "/appeal/S001/" plus the file name.
        String url = detail.getJSONArray("RESOURCE").getString(0);
        assertEquals("/appeal/S001/" + new File(photo).getName(), url);
        // 16016 puts /resource/P001 in front, while 16020 takes the full path. Both weburls return
        // the uploaded bytes.
        JSONObject res = app.ask("{C:16016,url:'" + url + "'}");
        assertEquals("/resource/P001" + url, res.getString("url"));
        assertArrayEquals(bytes, fetch(res.getString("weburl")));
        JSONObject page = app.ask("{C:16020,url:'/resource/P001" + url + "'}");
        assertArrayEquals(bytes, fetch(page.getString("weburl")));
        assertTrue(new File(server.files, "P001/appeal/S001/" + new File(clip).getName()).exists());
        // Status '0' now lists the new appeal first.
        JSONObject open = app.ask("{C:16007,appealStatus:'0',type:'1'}");
        assertEquals(sent.getString("APPEALID"), open.getJSONArray("APPEALLIST").getJSONObject(0).getString("APPEALID"));
        File note = new File(Environment.getExternalStorageDirectory(), "NortaVio/note.mp3");
        Files.write(note.toPath(), new byte[] {1});
        // A file directly in NortaVio, outside the appeal folder, is uploaded after one step, but
        // it is not deleted.
        app.call("{C:16009,SAMPLEID:'S001',CONTENT:'补充',RESOURCE:['" + note.getPath() + "']}");
        app.await(16009);
        assertEquals(9000, app.await(16009).getInt("result"));
        assertTrue("a file outside the appeal folder stays, with its folder", note.exists());

        // ShowVersion echoes the project's '2'.
        assertEquals("2", app.ask("{C:16017}").getString("ShowVersion"));
        JSONObject html = app.ask("{C:16018,sampleid:'S001',funcode:'1'}");
        assertTrue(html.getString("HTML").contains("appeal"));
        assertEquals("/resource/P001", html.getString("head"));
        JSONObject show = app.ask("{C:16019,sampleid:'S001'}");
        assertEquals("人民广场店", show.getString("SAMPLENAME"));
        assertEquals("2", show.getString("ShowVersion"));
    }
}
