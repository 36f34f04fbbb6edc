package nortavio.ExeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nortavio.ExeApp.bus.DataCacheMgr;


/** Notices, notice replies and sent notices, against the stand-in server. */
public class NoticeTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        // Each test starts as the sending account on project P001. Tests that need the receiving
        // account call enter again, which replaces this login.
        app.enter("test", "admin", "P001", "R01");
    }

    /**
     * Picks one group's NOTICELIST out of a 20000 list answer. As markingReadEmptiesTheUnreadList
     * shows, index 2 holds the unread notices and index 1 the read ones.
     */
    private static JSONArray group(JSONObject list, int i) throws Exception {
        return list.getJSONArray("NOTICETYPELIST").getJSONObject(i).getJSONArray("NOTICELIST");
    }

    /**
     * Scans the array in order and returns the first notice with that NOTICEID, or null. A caller
     * that reads a field of a missing notice fails with an exception rather than an assertion
     * message.
     */
    private static JSONObject find(JSONArray notices, String id) throws Exception {
        for (int i = 0; i < notices.length(); i++) {
            if (notices.getJSONObject(i).getString("NOTICEID").equals(id)) {
                return notices.getJSONObject(i);
            }
        }
        return null;
    }

    /** The last answer of a command that first reports upload progress (902) once per file. */
    private JSONObject done(int cmd, int files) throws Exception {
        JSONObject o;
        int progress = 0;
        // Each answer with result 902 counts as one progress step. The first answer with any other
        // result ends the loop and is returned.
        while ((o = app.await(cmd)).getInt("result") == 902) {
            progress++;
        }
        // A reply with a photo and a video must report two steps. A refused upload must report
        // none, so the refusal comes before any file is sent.
        assertEquals(files, progress);
        return o;
    }

    /** A capture command: the harness plays the camera; the page gets the file it wrote. */
    private JSONObject camera(String json) throws Exception {
        JSONObject o = app.ask(json);
        assertEquals(9000, o.getInt("result"));
        // A capture answer must name a file that is really on disk, not just a path.
        assertTrue(new File(o.getString("localurl")).isFile());
        return o;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 32x24 bitmap compressed to JPEG gives real image bytes to write into files that the
        // app will read or delete.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] fetch(JSONObject answer) throws Exception {
        assertEquals(9000, answer.getInt("result"));
        // The weburl must be the server URL, then the answer's relative url, then a USER query.
        // Only then is it fetched through the String overload.
        assertTrue(answer.getString("weburl").startsWith(server.url + answer.getString("url") + "?USER="));
        return fetch(answer.getString("weburl"));
    }

    @Test
    public void noticesAreListedCachedAndDetailed() throws Exception {
        JSONObject fresh = app.ask("{C:20000,TYPE:'1'}");
        assertEquals(9000, fresh.getInt("result"));
        assertTrue(fresh.getJSONArray("NOTICETYPELIST").length() >= 3);
        assertNotNull(find(group(fresh, 0), "N001"));
        assertNotNull(find(group(fresh, 2), "N003"));
        assertEquals("1", fresh.getString("NOTICEUNREAD"));
        assertEquals("1", fresh.getString("ISSENDSHOW"));
        assertEquals("P001", fresh.getString("projectName"));

        // 20001 answers from the list cached by the 20000 call above, so the two NOTICETYPELIST
        // texts must match exactly.
        JSONObject cached = app.ask("{C:20001}");
        assertEquals(9000, cached.getInt("result"));
        assertEquals(fresh.getJSONArray("NOTICETYPELIST").toString(), cached.getJSONArray("NOTICETYPELIST").toString());
        assertEquals("1", app.ask("{C:20000,TYPE:'0'}").getString("ISSENDSHOW"));

        // N003 is in the cached unread group, so the detail is built from the list. head is the
        // server's resource URL for the project.
        JSONObject fromList = app.ask("{C:21000,TYPE:'2',NOTICEID:'N003'}");
        assertEquals(9000, fromList.getInt("result"));
        assertEquals("陆家嘴店已整改", fromList.getString("TITLE"));
        assertEquals(server.url + "/resource/P001", fromList.getString("head"));
        // N004 is in the read group, so the unread group of the cached list lacks it: the server answers
        JSONObject fromServer = app.ask("{C:21000,TYPE:'2',NOTICEID:'N004'}");
        assertEquals(9000, fromServer.getInt("result"));
        assertEquals("奖励通知", fromServer.getString("TITLE"));
        assertEquals(server.url + "/resource/P001", fromServer.getString("head"));
    }

    @Test
    public void markingReadEmptiesTheUnreadList() throws Exception {
        // zhang has N002 unread, which the first assertion below checks before anything is marked.
        app.enter("zhang", "zhang123", "P001", "R02");
        JSONArray unread = group(app.ask("{C:20000,TYPE:'1'}"), 2);
        assertNotNull(find(unread, "N002"));
        for (int i = 0; i < unread.length(); i++) {
            String id = unread.getJSONObject(i).getString("NOTICEID");
            assertEquals(9000, app.ask("{C:21002,noticeId:'" + id + "'}").getInt("result"));
        }
        JSONObject after = app.ask("{C:20000,TYPE:'1'}");
        // After every unread notice is marked with 21002, the unread group is empty, N002 has
        // moved to the read group with READSTATUS "1", and NOTICEUNREAD drops to "0".
        assertEquals(0, group(after, 2).length());
        assertEquals("1", find(group(after, 1), "N002").getString("READSTATUS"));
        assertEquals("0", after.getString("NOTICEUNREAD"));
    }

    @Test
    public void replyCarriesPhotoAndVideoToTheServer() throws Exception {
        JSONObject photo = camera("{C:22001,NOTICEID:'N003'}");
        String photoPath = photo.getString("localurl");
        assertTrue(photoPath.contains("/NortaVio/resource/P001/notify/N003/"));
        // After a photo capture the notice folder holds a single file, so the raw camera file must
        // not be left beside the compressed copy.
        assertEquals("the camera's file is replaced by the compressed copy", 1, new File(photoPath).getParentFile().list().length);

        String videoPath = camera("{C:22002,NOTICEID:'N003'}").getString("localurl");

        File scrap = new File(new File(photoPath).getParentFile(), "scrap.jpg");
        Files.write(scrap.toPath(), jpeg());
        // 22005 deletes a file inside the notice's resource folder and echoes its path.
        assertEquals(scrap.getPath(), app.ask("{C:22005,localurl:'" + scrap.getPath() + "'}").getString("localurl"));
        assertFalse(scrap.exists());

        byte[] photoBytes = Files.readAllBytes(new File(photoPath).toPath());
        // 22000 reports progress before its final answer, so it is sent with call and drained with
        // done instead of ask.
        app.call("{C:22000,NOTICEID:'N003',CONTENT:'已复核',RESOURCE:['" + photoPath + "','" + videoPath + "']}");
        JSONObject last = done(22000, 2);
        assertEquals(9000, last.getInt("result"));
        // After a successful send, the whole notice folder is gone, not just the two files.
        assertFalse("the sent files are cleared", new File(photoPath).getParentFile().exists());

        // The new reply is expected last in REPLYLIST. Its REPLYID must equal the one the send
        // returned.
        JSONArray replies = app.ask("{C:22006,noticeid:'N003'}").getJSONArray("REPLYLIST");
        JSONObject mine = replies.getJSONObject(replies.length() - 1);
        assertEquals(last.getString("REPLYID"), mine.getString("REPLYID"));
        assertEquals("已复核", mine.getString("CONTENT"));
        JSONArray res = mine.getJSONArray("RESOURCE");
        assertEquals(2, res.length());
        // The photo comes back byte for byte as it was on disk before sending, and the video
        // matches AppHarness.VIDEO.
        assertArrayEquals(photoBytes, fetch(app.ask("{C:22007,url:'" + res.getString(0) + "'}")));
        assertArrayEquals(AppHarness.VIDEO, fetch(app.ask("{C:23000,url:'" + res.getString(1) + "'}")));
    }

    @Test
    public void roleBroadcastStaysInTheAppAndEmptyContactsHideSending() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        int roles = 0;
        // setUp's login has already sent its broadcasts. Exactly one of them carries cmd 25001,
        // and it must be addressed to this app's own package.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (sent.getIntExtra("cmd", 0) == 25001) {
                assertEquals("the contacts go to this app alone", context.getPackageName(), sent.getPackage());
                roles++;
            }
        }
        assertEquals(1, roles);
        // Emptying the cached NOTICECONTACTS string makes both list types report ISSENDSHOW "0".
        new DataCacheMgr().update("NOTICECONTACTS", "");
        assertEquals("0", app.ask("{C:20000,TYPE:'1'}").getString("ISSENDSHOW"));
        assertEquals("0", app.ask("{C:20000,TYPE:'0'}").getString("ISSENDSHOW"));
    }

    @Test
    public void sentNoticesReachTheirRecipient() throws Exception {
        JSONArray contacts = app.ask("{C:24006}").getJSONArray("NOTICECONTACTS");
        assertEquals(1, contacts.length());
        String to = contacts.getJSONObject(0).getString("USER");
        assertEquals("zhang", to);

        // Captures for a new notice go to notify/send rather than to a notice id folder.
        String photo = camera("{C:24000}").getString("localurl");
        assertTrue(photo.contains("/NortaVio/resource/P001/notify/send/"));
        String video = camera("{C:24003}").getString("localurl");
        // 24004 deletes the captured video, so only the photo is sent below.
        assertEquals(9000, app.ask("{C:24004,localurl:'" + video + "'}").getInt("result"));
        assertFalse(new File(video).exists());

        byte[] photoBytes = Files.readAllBytes(new File(photo).toPath());
        app.call("{C:24005,TITLE:'周报提醒',CONTENT:'请周五前提交',RECEIVERS:['" + to + "'],RESOURCEID:['" + photo + "']}");
        JSONObject sent = done(24005, 1);
        assertEquals(9000, sent.getInt("result"));
        // 24007 carries no files, so ask gets its final answer directly.
        JSONObject cus = app.ask("{C:24007,TITLE:'处罚通知',CONTENT:'迟到扣款',CUSTYPE:'2',AMOUNT:'50',RECEIVERS:['" + to + "']}");
        assertEquals(9000, cus.getInt("result"));

        app.enter("zhang", "zhang123", "P001", "R02");
        JSONObject list = app.ask("{C:20000,TYPE:'1'}");
        assertEquals("1", list.getString("NOTICEUNREAD"));
        // Both notices appear in zhang's unread group under the ids the sender's answers returned,
        // with the sender recorded as "test".
        JSONObject got = find(group(list, 2), sent.getString("NOTICEID"));
        assertEquals("周报提醒", got.getString("TITLE"));
        assertEquals("test", got.getString("SENDER"));
        JSONArray res = got.getJSONArray("RESOURCE");
        assertEquals(1, res.length());
        assertArrayEquals(photoBytes, fetch(app.ask("{C:21001,url:'" + res.getString(0) + "'}")));
        JSONObject reward = find(group(list, 2), cus.getString("NOTICEID"));
        assertEquals("处罚通知", reward.getString("TITLE"));
        assertEquals("50", reward.getString("AMOUNT"));
    }

    @Test
    public void refusalsReachThePageAndDeletesStayInTheResourceFolder() throws Exception {
        // setUp has not listed notices yet, so there is nothing cached and 20001 is refused with
        // 9001.
        assertEquals("no cached list yet", 9001, app.ask("{C:20001}").getInt("result"));
        assertEquals(9001, app.ask("{C:21000,TYPE:'0',NOTICEID:'N999'}").getInt("result"));
        assertEquals(9001, app.ask("{C:21002,noticeId:'N999'}").getInt("result"));

        // The folder for an unknown notice is made by hand so that the upload has a real file to
        // offer.
        File dir = new File(Environment.getExternalStorageDirectory(), "NortaVio/resource/P001/notify/N999");
        assertTrue(dir.mkdirs());
        File kept = new File(dir, "a.jpg");
        Files.write(kept.toPath(), jpeg());
        app.call("{C:22000,NOTICEID:'N999',CONTENT:'x',RESOURCE:['" + kept.getPath() + "']}");
        // The refusal arrives with no progress answers, and the offered file is left in place.
        assertEquals("an upload for an unknown notice is refused", 9001, done(22000, 0).getInt("result"));
        assertTrue(kept.exists());

        assertEquals(9001, app.ask("{C:24005,TITLE:'t',CONTENT:'c',RECEIVERS:['nobody'],RESOURCEID:[]}").getInt("result"));
        assertEquals(9001, app.ask("{C:24007,TITLE:'t',CONTENT:'c',RECEIVERS:[]}").getInt("result"));

        File outside = new File(Environment.getExternalStorageDirectory(), "outside.jpg");
        Files.write(outside.toPath(), jpeg());
        app.ask("{C:22005,localurl:'" + outside.getPath() + "'}");
        // Both deletes name files outside the resource folder: the first directly, the second
        // through a path that starts at NortaVio/resource and climbs out with "..". Neither may
        // remove outside.jpg.
        app.ask("{C:22005,localurl:'" + dir.getParentFile().getParentFile().getParentFile().getPath() + "/../outside.jpg'}");
        assertTrue("a file outside the resource folder is kept", outside.exists());
    }
}
