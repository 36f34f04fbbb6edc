/*
 * Consumer half of the audio recorder: drains the PCM queue that RecordingThread fills, encodes it
 * with RecordingThread's sample rate and OUT_BITRATE, and writes the MP3 file. When it finishes it
 * posts MSG_DRAW_ENDING to the handler, or MSG_FILE_EXCEPTION on failure. Stop the recorder before
 * calling stopMp3Encode: once isEncoding is false, the loop quits as soon as the queue is empty,
 * and PCM queued after that is not encoded.
 */
package nortavio.ExeApp.record;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import nortavio.ExeApp.common.MsgCMD;

/*
 * 编码线程: 从队列取PCM, 经LAME编码写入mp3文件
 */
public class Mp3EncodeThread extends Thread {
	private static final int OUT_BITRATE = 32;
	private Handler handler = null;
	private BlockingQueue<short[]> recordQueue = null;
	private String mp3Filepath = null;
	private volatile boolean isEncoding = true;

	public Mp3EncodeThread(Handler handler, BlockingQueue<short[]> recordQueue, String mp3Filepath) {
		this.handler = handler;
		this.recordQueue = recordQueue;
		this.mp3Filepath = mp3Filepath;
	}

	@Override
	public void run() {
		//LAME编码器只有一个, 前一次编码结束后才能开始
		synchronized (JNIMp3Encode.class) {
			JNIMp3Encode encoder = new JNIMp3Encode();
			FileOutputStream out = null;
			try {
				File parent = new File(mp3Filepath).getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				out = new FileOutputStream(mp3Filepath);
				encoder.init(RecordingThread.SAMPLE_RATE, 1, OUT_BITRATE);
				//停止后把队列里剩下的也编完
				while (isEncoding || !recordQueue.isEmpty()) {
					// The 100 ms timeout lets the loop recheck isEncoding while no PCM arrives.
					short[] pcm = recordQueue.poll(100, TimeUnit.MILLISECONDS);
					if (pcm != null && pcm.length > 0) {
						out.write(encoder.encode(pcm, pcm.length));
					}
				}
				out.write(encoder.encode(new short[0], 0));//0个样本: 输出LAME缓存的最后几帧
				out.close();
				// Cleared so the finally block does not close the stream a second time.
				out = null;
				handler.sendEmptyMessage(MsgCMD.MSG_DRAW_ENDING);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MsgCMD.MSG_FILE_EXCEPTION);
			} finally {
				encoder.destroy();
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						//ignore
					}
				}
			}
		}
	}

	//停止编码, 等到文件写完
	public void stopMp3Encode() {
		isEncoding = false;
		try {
			// Waits at most 5 s for the file to be finished, so this can return while the thread
			// is still encoding.
			join(5000);
		} catch (InterruptedException e) {
			//ignore
		}
	}
}
