package nortavio.ExeApp.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具类
 */
public class FileUtils {
	/**
	 * Root prefix for every relative name in this class. It must end with a separator because
	 * names are appended by plain concatenation.
	 */
	private String SDPATH = null;

	public FileUtils() {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public void setSDPATH(String sdPath) {
		SDPATH = sdPath;
	}

	/**
	 * Creates an empty file at SDPATH + fileName. An existing file is kept as it is, and a missing
	 * parent directory makes createNewFile throw IOException.
	 */
	public File createFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		Log.e("NortaVio-Surveys", "createFile:" + SDPATH + fileName);

		return file;
	}

	/**
	 * mkdirs turns the whole path into directories, so "dowload1/test" becomes a folder, not a
	 * file.
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		if (!file.exists()) {
			file.mkdirs();
		}
		Log.d("NortaVio-Surveys", "createSDFile:" + SDPATH + fileName);
		return file;
	}

	public boolean isExsistFile(String path) {
		return new File(SDPATH + path).exists();
	}

	public boolean Delete(String path) {
		return new File(SDPATH + path).delete();
	}

	/**
	 * The directory is made before the file so that createFile finds its parent. Returns null when
	 * creation or the copy fails. The input stream is left open for the caller.
	 */
	public File writer2SDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDFile(path);
			file = createFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int temp;
			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			Log.e("NortaVio-Surveys", "writer2SDFromInput", e);
			file = null;
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
				Log.e("NortaVio-Surveys", "writer2SDFromInput:", e);
			}
		}
		return file;
	}

	public File writer2SDFromByteArray(String path, String fileName,
			byte[] input) {
		File file = null;
		OutputStream output = null;
		try {
			// Replaces the root on this instance, so later calls on the same object resolve
			// against path. path needs a trailing separator.
			setSDPATH(path);
			createSDFile("");
			file = createFile(fileName);
			output = new FileOutputStream(file);
			output.write(input, 0, input.length);
			output.flush();
		} catch (Exception e) {
			Log.e("NortaVio-Surveys", "writer2SDFromByteArray", e);
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
				Log.e("NortaVio-Surveys", "writer2SDFromByteArray:", e);
			}
		}
		return file;
	}

	public static void Test(Context context) {
		ContextWrapper wrapper = new ContextWrapper(context);
		Log.i("NortaVio-Surveys", "getFilesDir = " + wrapper.getFilesDir());
		Log.i("NortaVio-Surveys", "getExternalFilesDir = "
				+ wrapper.getExternalFilesDir("exter_test").getAbsolutePath());
		Log.i("NortaVio-Surveys", "getDownloadCacheDirectory = "
				+ Environment.getDownloadCacheDirectory().getAbsolutePath());
		Log.i("NortaVio-Surveys", "getDataDirectory = "
				+ Environment.getDataDirectory().getAbsolutePath());
		Log.i("NortaVio-Surveys", "getExternalStorageDirectory = "
				+ Environment.getExternalStorageDirectory().getAbsolutePath());
		Log.i("NortaVio-Surveys", "getExternalStoragePublicDirectory = "
				+ Environment.getExternalStoragePublicDirectory("Download/test"));
		FileUtils fileUtils = new FileUtils();
		try {
			fileUtils.createSDFile("dowload122");
		} catch (IOException e) {
			Log.e("NortaVio-Surveys", e.toString());
		}
		try {
			fileUtils.createSDFile("dowload1/test");
		} catch (IOException e) {
			Log.e("NortaVio-Surveys", e.toString());
		}
	}
	
	/**
	 * 清除某个文件夹下的文件或文件夹
	 * @param folder
	 *            目录
	 * @param expires_time
	 *            生存时间
	 * @return 删除的文件数
	 */
	public int clearCacheFolder(File folder, long expires_time) {
		int deleteCount = 0;// 删除计数
		if (folder != null && folder.isDirectory()) {
			try {
				File[] files = folder.listFiles();
				for (File child : files) {
					Log.i("info", "child==========" + child.getName());
					// Children are emptied first because File.delete fails on a non-empty
					// directory. Files last modified before expires_time go, and directories once
					// emptied. The count covers both at every depth, and folder itself is kept. If
					// listing throws, it is logged and the count so far is returned.
					if (child.isDirectory()) {
						deleteCount += clearCacheFolder(child, expires_time);
					}
					if ((child.isDirectory() || child.lastModified() < expires_time) && child.delete()) {
						deleteCount++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NortaVio-Surveys", e.toString());
			}
		}
		return deleteCount;
	}
}
