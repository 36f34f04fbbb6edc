/*
 * Producer half of the audio recorder: reads 16-bit mono PCM at SAMPLE_RATE from the microphone
 * and puts a copy of each chunk onto the queue that the encoder thread drains. Progress and
 * failures go to the handler as MSG_RECORDING_* messages. MSG_RECORDING_RELEASE comes last
 * whenever a recorder was created. stopRecording clears the flag and waits for the loop to end.
 */
package nortavio.ExeApp.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import nortavio.ExeApp.common.MsgCMD;

/*
 * 录音线程: 从AudioRecord读PCM(16位单声道)放入队列
 */
public class RecordingThread extends Thread {
	public static final int SAMPLE_RATE = 44100;
	private Handler handler = null;
	private BlockingQueue<short[]> recordQueue = null;
	private volatile boolean isRecording = true;

	public RecordingThread(Handler handler, BlockingQueue<short[]> recordQueue) {
		this.handler = handler;
		this.recordQueue = recordQueue;
	}

	@Override
	public void run() {
		AudioRecord audioRecord = null;
		try {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// A non-positive minimum size or an uninitialized recorder is reported as a state
			// error; the finally block still releases the recorder.
			if (bufferSize <= 0 || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_STATE_ERROR);
				return;
			}
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_STATE_ERROR);
				return;
			}
			handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_START);
			// bufferSize counts bytes, two per 16-bit sample, so the short buffer has half as many
			// entries.
			short[] buffer = new short[bufferSize / 2];
			long startTime = System.currentTimeMillis();
			long samples = 0;
			while (isRecording) {
				int readSize = audioRecord.read(buffer, 0, buffer.length);
				if (readSize < 0) {
					handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_STATE_ERROR);
					break;
				}
				if (readSize > 0) {
					// The buffer is reused by the next read, so the queue gets a copy trimmed to
					// readSize; put waits while the queue is full.
					recordQueue.put(Arrays.copyOf(buffer, readSize));
				}
				//不比实时快: 真机的read本就等声音; 不等的read(如模拟)在此按时长等待
				samples += readSize;
				// ahead is the audio time read minus the wall time. For example, 8820 samples are
				// 200 ms of sound, and if 150 ms have passed the thread sleeps 50 ms; the sleep
				// never exceeds one buffer's duration.
				long ahead = samples * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - startTime);
				if (ahead > 0) {
					Thread.sleep(Math.min(ahead, buffer.length * 1000L / SAMPLE_RATE));
				}
			}
			audioRecord.stop();
			handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_STOP);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_EXCEPTION);
		} finally {
			if (audioRecord != null) {
				audioRecord.release();
				handler.sendEmptyMessage(MsgCMD.MSG_RECORDING_RELEASE);
			}
		}
	}

	//停止录音, 等到最后一段PCM已入队
	public void stopRecording() {
		isRecording = false;
		try {
			join(2000);
		} catch (InterruptedException e) {
			//ignore
		}
	}
}
