package nortavio.ExeApp.common;

public class MD5Utils {

	/**
	 * 请求签名：CHECK + USER + TOKEN + PASSWORD 的大写MD5
	 */
	public static String getAUTH(String check, String user, long token, String pwd) {
		return Util.MD5(check + user + token + pwd, 32).toUpperCase();
	}
}
