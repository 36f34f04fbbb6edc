/*
 * Robolectric tests that drive MainActivity through AppHarness without setting a server address,
 * filling Constant.PROJECTID and USER directly instead of logging in. One test records each kind
 * of audio note with a start command and a stop command. It checks that each file begins with an
 * MPEG frame and lies in its folder. Two other tests check that the camera's photo and video reach
 * the page through commands 800 and 801.
 */
package nortavio.ExeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.common.Constant;

/** Audio notes through Mp3EncodeClient, and the media module (800 to 803). */
@RunWith(RobolectricTestRunner.class)
public class AudioMediaTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice(null);
        app.start();
        // These statics stand in for a login, so the audio commands below have a project and a
        // user.
        Constant.PROJECTID = "P001";
        Constant.USER = "test";
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Starts, waits a little, stops; returns the MP3 file the start announced. */
    private File record(String start, String stop) throws Exception {
        JSONObject started = app.ask(start);
        // Some commands answer the path as localurl and others as url, so both are accepted.
        String path = started.has("localurl") ? started.getString("localurl") : started.getString("url");
        // Gives the recording thread time to capture and queue some PCM before the stop command.
        Thread.sleep(400);
        JSONObject stopped = app.ask(stop);
        // The stop reply must name the same file that the start announced.
        assertEquals(path, stopped.has("localurl") ? stopped.getString("localurl") : stopped.getString("url"));
        File mp3 = new File(path);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(mp3)) {
            assertEquals(2, in.read(head));
        }
        // An MPEG audio frame starts with eleven set bits: all of the first byte and the top three
        // of the second, hence the 0xE0 mask.
        assertEquals("MPEG frame sync", 0xFF, head[0] & 0xFF);
        assertEquals(0xE0, head[1] & 0xE0);
        return mp3;
    }

    @Test
    public void everyAudioNoteIsAnMp3() throws Exception {
        // The shared task fields leave out the closing brace so that each use can append its own C
        // and close the object.
        String task = "{WORKID:'W1',SAMPLEID:'S1',QUESTIONITEM:'Q1',OperatRemark:'',ItemCount:'1',Title:'t',Phase:'',"
                + "State:'',Method:'',ChargeMan:'',StartDate:'',EndDate:'',GPS:'',ResourceId:'',Remark:'',SubjectId:''";
        File taskNote = record(task + ",C:16004}", "{C:16005}");
        JSONObject key = new JSONObject("{ProjectId:'P001',WorkId:'W1',SampleId:'S1',QuestionItem:'Q1',AddUser:'test',Status:'0'}");
        // The draft is looked up by the same project, work, sample and question that the note was
        // recorded for, so its ResourceId must now name the MP3.
        JSONObject draft = new DataCacheMgr().GetTaskCon(key);
        assertTrue(draft.getString("ResourceId").contains(taskNote.getPath()));
        assertTrue(record("{C:22003,NOTICEID:'N1'}", "{C:22004}").getPath().contains("/notify/N1/"));
        assertTrue(record("{C:24001}", "{C:24002}").getPath().contains("/notify/send/"));
        assertTrue(record("{C:16012,SAMPLEID:'S1'}", "{C:16013}").getPath().contains("/appeal/S1/"));
        // 802 and 803 are checked only for a valid MP3 and a matching path.
        record("{C:802}", "{C:803}");
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        JSONObject photo = app.ask("{C:800}");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.started.get(0).getAction());
        // The harness keeps in shot the file it wrote at EXTRA_OUTPUT, so the page must receive
        // that same path.
        assertEquals(app.shot.getPath(), photo.getString("localurl"));
    }

    @Test
    public void cameraVideoReachesThePage() throws Exception {
        JSONObject video = app.ask("{C:801}");
        assertEquals(9000, video.getInt("result"));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, app.started.get(0).getAction());
        // Videos land under NortaVio with a numeric name and .3gp, and must hold exactly the bytes
        // the harness wrote as the camera.
        assertTrue(video.getString("localurl").matches(".*/NortaVio/\\d+\\.3gp"));
        assertArrayEquals(AppHarness.VIDEO, Files.readAllBytes(new File(video.getString("localurl")).toPath()));
    }
}
