/*
 * Builds intents for a caller to start: one that brings up the home screen, and one that opens an
 * APK file with the package installer.
 */
package nortavio.ExeApp.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FileOpenIntent {

	/**
	 * 回到桌面
	 */
	public static Intent getAndroidHomeIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 打开APK文件（安装）
	 */
	public static Intent getApkFileIntent(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		return intent;
	}
}
