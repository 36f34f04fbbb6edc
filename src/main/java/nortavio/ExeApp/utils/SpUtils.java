/*
 * Reads and writes string and boolean settings in the private preferences file "config", writing
 * each change synchronously with commit. A missing string reads as "" unless a default is given,
 * and a missing boolean reads as false.
 */
package nortavio.ExeApp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写
 */
public class SpUtils {
	private static final String SP_NAME = "config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringSp(Context context, String key) {
		return getStringSp(context, key, "");
	}

	public static String getStringSp(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	public static void setStringSp(Context context, String key, String value) {
		// commit finishes writing before it returns; its success flag is dropped.
		getSp(context).edit().putString(key, value).commit();
	}

	public static boolean getBooleanSp(Context context, String key) {
		return getSp(context).getBoolean(key, false);
	}

	public static void setBooleanSp(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}
}
