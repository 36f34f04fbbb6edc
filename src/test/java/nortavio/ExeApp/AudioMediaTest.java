package nortavio.ExeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.common.Constant;

/** Jobs 19 (audio notes through Mp3EncodeClient) and 32 (media module 800 to 803). */
@RunWith(RobolectricTestRunner.class)
public class AudioMediaTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice(null);
        app.start();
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
        String path = started.has("localurl") ? started.getString("localurl") : started.getString("url");
        Thread.sleep(400);
        JSONObject stopped = app.ask(stop);
        assertEquals(path, stopped.has("localurl") ? stopped.getString("localurl") : stopped.getString("url"));
        File mp3 = new File(path);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(mp3)) {
            assertEquals(2, in.read(head));
        }
        assertEquals("MPEG frame sync", 0xFF, head[0] & 0xFF);
        assertEquals(0xE0, head[1] & 0xE0);
        return mp3;
    }

    @Test
    public void everyAudioNoteIsAnMp3() throws Exception {
        String task = "{WORKID:'W1',SAMPLEID:'S1',QUESTIONITEM:'Q1',OperatRemark:'',ItemCount:'1',Title:'t',Phase:'',"
                + "State:'',Method:'',ChargeMan:'',StartDate:'',EndDate:'',GPS:'',ResourceId:'',Remark:'',SubjectId:''";
        File taskNote = record(task + ",C:16004}", "{C:16005}");
        JSONObject key = new JSONObject("{ProjectId:'P001',WorkId:'W1',SampleId:'S1',QuestionItem:'Q1',AddUser:'test',Status:'0'}");
        JSONObject draft = new DataCacheMgr().GetTaskCon(key);
        assertTrue(draft.getString("ResourceId").contains(taskNote.getPath()));
        assertTrue(record("{C:22003,NOTICEID:'N1'}", "{C:22004}").getPath().contains("/notify/N1/"));
        assertTrue(record("{C:24001}", "{C:24002}").getPath().contains("/notify/send/"));
        assertTrue(record("{C:16012,SAMPLEID:'S1'}", "{C:16013}").getPath().contains("/appeal/S1/"));
        record("{C:802}", "{C:803}");
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        app.call("{C:800}");
        ShadowActivity.IntentForResult camera = null;
        for (int i = 0; camera == null && i < 250; i++) {
            AppHarness.idle();
            camera = shadowOf(app.activity).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream photo = new FileOutputStream(out.getPath())) {
            photo.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(out.getPath(), app.await(800).getString("localurl"));
    }

    @Test
    public void videoPathIsAnswered() throws Exception {
        JSONObject video = app.ask("{C:801}");
        assertEquals(9000, video.getInt("result"));
        assertTrue(video.getString("url").endsWith("/NortaVio/test.3gp"));
    }
}
