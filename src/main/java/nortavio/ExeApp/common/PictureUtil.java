/*
 * Shrinks a photo by power-of-two sampling until its longer side is at most MAX_SIDE pixels. It
 * re-encodes the result as JPEG at quality 60 next to the original and returns the new path.
 */
package nortavio.ExeApp.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class PictureUtil {
	private static final int MAX_SIDE = 1280;

	/**
	 * 压缩图片：把path处的照片缩小、压缩后存为同目录下的newName，返回新路径
	 */
	public static String bitmapToString(String path, String newName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The bounds-only decode fills outWidth and outHeight without loading pixels. For
		// 2600x1400 the checks give 2600 and then 1300, both over 1280, so sample ends at 4 and
		// the bitmap decodes near 650x350.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		String newPath = new File(new File(path).getParentFile(), newName).getPath();
		try {
			FileOutputStream out = new FileOutputStream(newPath);
			bm.compress(Bitmap.CompressFormat.JPEG, 60, out);
			out.close();
		} catch (Exception e) {
			// A failed write is only logged; the new path is still returned.
			Log4j_android.getInstance().error("bitmapToString", e);
		}
		bm.recycle();
		return newPath;
	}
}
