/*
 * Runs a recording thread and an MP3 encoding thread that share one blocking queue of short[]
 * buffers. start clears the queue and stops any running pair before launching a new one; stop
 * halts both threads.
 */
package nortavio.ExeApp.record;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Mp3EncodeClient {
	private BlockingQueue<short[]>  recordQueue = new LinkedBlockingQueue<short[]>();
	private RecordingThread recordingThread = null;
	private Mp3EncodeThread mp3EncodeThread = null;
	/**
	 * All messages are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	public void start(String saveMp3Filepath) {
		recordQueue.clear();
		if (recordingThread != null || mp3EncodeThread !=null) {
			stop();
			// Gives the stopped threads a second to wind down before new ones share the queue; an
			// interrupt is ignored.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				//ignore
			}
		} 
		
		recordingThread = new RecordingThread(handler, recordQueue);
		recordingThread.start();
		
		mp3EncodeThread = new Mp3EncodeThread(handler, recordQueue, saveMp3Filepath);
		mp3EncodeThread.start();
		
	}
	
	public void stop() {
		if(recordingThread != null){
			recordingThread.stopRecording();
			// Nulling the references lets a later start see that nothing is running.
			recordingThread = null;
		}
		
		if(mp3EncodeThread != null){
			mp3EncodeThread.stopMp3Encode();
			mp3EncodeThread = null;
		}
	}
}
