/*
 * Small static helpers: the current time as formatted text or as an ID, a GET request that reports
 * only its status code, hex MD5 digests and random hex IDs.
 */
package nortavio.ExeApp.common;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Util {

	public static String GetNowDate(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 发送GET请求，返回HTTP状态码
	 */
	public static int doGet(String strUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		// getResponseCode sends the request and waits for the status; the body is never read.
		int code = conn.getResponseCode();
		conn.disconnect();
		return code;
	}

	/**
	 * MD5摘要，len为32时返回全部32位十六进制，为16时返回中间16位
	 */
	public static String MD5(String text, int len) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from being sign-extended, so each byte
				// gives exactly two lowercase hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			// The full digest is 32 characters; for len 16, substring(8, 24) keeps characters 8 to
			// 23, the middle 16, and any other len returns all 32.
			return len == 16 ? sb.substring(8, 24) : sb.toString();
		} catch (Exception e) {
			Log4j_android.getInstance().error("MD5", e);
			return "";
		}
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 以当前时间生成ID
	 */
	public static String GreateDateID() {
		// Seventeen digits from year down to milliseconds, so two calls in the same millisecond
		// return the same ID.
		return GetNowDate("yyyyMMddHHmmssSSS");
	}
}
