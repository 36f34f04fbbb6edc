/*
 * Records one camera video with sound while previewing on the surface view. The button toggles:
 * with no MediaRecorder it starts one that writes to the videoPath extra, capped at resDuration
 * seconds; otherwise it stops the recording. Stopping by the button, or by reaching the cap
 * through onInfo, returns RESULT_OK. The result copies SAMPLEID, WORKID and QUESTIONITEM from the
 * starting intent and gives the whole seconds recorded as LastVideoDuration.
 */
package nortavio.ExeApp.survey;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import nortavio.ExeApp.common.Log4j_android;

/*
 * 录像界面：用MediaRecorder录制到videoPath，最长resDuration秒，返回录像时长
 */
public class RecorderVideoActivity extends Activity implements MediaRecorder.OnInfoListener {

    /**
     * Null while idle; the button checks it to choose between start and stop.
     */
    private MediaRecorder mediaRecorder;
    private SurfaceView surfaceView;
    private Button recordButton;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_video);
        surfaceView = findViewById(R.id.surfaceView);
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaRecorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }
        });
    }

    private void startRecord() {
        Intent in = getIntent();
        try {
            // MediaRecorder needs this order: sources, then the output format, then encoders and
            // output file, then prepare, then start.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(in.getStringExtra("videoPath"));
            // resDuration is text in seconds, so "30" gives 30000 ms; a missing or non-numeric
            // value throws, and the catch releases the recorder and leaves the activity idle.
            mediaRecorder.setMaxDuration(Integer.parseInt(in.getStringExtra("resDuration")) * 1000);
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Taken only after start succeeds, so LastVideoDuration counts recording time alone.
            startTime = SystemClock.elapsedRealtime();
            recordButton.setText(R.string.stop);
        } catch (Exception e) {
            Log4j_android.getInstance().error("startRecord", e);
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void stopRecord() {
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        // 不足一秒按一秒计
        int duration = (int) ((SystemClock.elapsedRealtime() - startTime + 999) / 1000);
        Intent in = getIntent();
        Intent data = new Intent();
        data.putExtra("SAMPLEID", in.getStringExtra("SAMPLEID"));
        data.putExtra("WORKID", in.getStringExtra("WORKID"));
        data.putExtra("QUESTIONITEM", in.getStringExtra("QUESTIONITEM"));
        data.putExtra("LastVideoDuration", duration);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the setMaxDuration limit stops the recording and returns the result, just as
        // the button would.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecord();
        }
    }
}
