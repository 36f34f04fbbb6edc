/*
 * Wraps the app's login, token and password HTTP calls, all of which share credentials held in
 * static `Constant` fields. Most requests are signed the same way: `AUTH` is the upper-cased
 * `Util.MD5` result of `CHECK`, `USER`, a token value and `PASSWORD` joined together, and the
 * token sent is `Constant.TOKEN + 1`. `GetToken` sets `Constant.TOKEN` from the server, and
 * `UpdateParam` advances it and saves the credentials under the `"USER"` cache key. `AutoLogin`
 * later reads that cache entry back to restore the fields and log in again. Empty response bodies
 * are mostly normalized to `"{}"` so that callers can parse JSON.
 */
package nortavio.ExeApp.bus;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.DESUtil2;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.common.Base64;
import nortavio.ExeApp.common.MsgCMD;

public class LoginMgr {

	public LoginMgr() {
	}

	/**
	 * Advances `Constant.TOKEN` by one and caches a JSON record signed with the new value; for
	 * example, `TOKEN` 5 becomes 6 and `AUTH` covers `CHECK+USER+"6"+PASSWORD`. The same 6 is
	 * stored as `TOKEN`, matching the `TOKEN + 1` that `Login` signed with when `TOKEN` was 5.
	 */
	public static void UpdateParam() {
		Constant.TOKEN += 1;
		DataCacheMgr cacheMgr = new DataCacheMgr();

		String authStr = Constant.CHECK + Constant.USER + Constant.TOKEN
				+ Constant.PASSWORD;
		// `ITEM` holds the password as returned by `DESUtil2.CBCEncrypt`; `AutoLogin` passes it
		// through `CBCDecrypt` to restore `Constant.PASSWORD`.
		String item = DESUtil2.CBCEncrypt(Constant.PASSWORD);
		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"USER\":\"%s\",");
		sb.append("\"CHECK\":\"%s\",");
		sb.append("\"TOKEN\":\"%s\",");
		sb.append("\"AUTH\":\"%s\",");
		sb.append("\"ITEM\":\"%s\"");
		sb.append("}");
		// Each value is inserted by `%s` exactly as it stands, and the field names must match the
		// keys `AutoLogin` reads.
		String value = String.format(sb.toString(), Constant.USER,
				Constant.CHECK, Constant.TOKEN, AUTH, item);

		cacheMgr.update("USER", value);
	}

	/**
	 * Requests the `CHECK` value, signing with the default check and default token because no
	 * session values exist yet. The response is returned to the caller and not stored here.
	 */
	public returnObj GetCheck() {
		returnObj rt = new returnObj();
		// Without a network the method returns early with only `rtnInt` set; `rtnStr` stays as a
		// new `returnObj` has it.
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rt.rtnInt = MsgCMD.NetworkError;
			return rt;
		}

		String authStr = Constant.DEFAULTCHECK + Constant.USER
				+ Constant.DEFAULTTOKEN + Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format(
				"%s/EXEAPP_GETCHECK?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
				Constant.WebServer, Constant.USER, Constant.DEFAULTTOKEN, Constant.DEFAULTCHECK,
				AUTH);

		Log4j_android.getInstance().info("GetCheck,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}

		return rt;
	}

	/**
	 * Fetches the server token and stores it in `Constant.TOKEN`, which later signed calls read.
	 * It signs with the session `CHECK` but the default token, so `Constant.CHECK` must already be
	 * set.
	 */
	public returnObj GetToken() {
		returnObj rt = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rt.rtnInt = MsgCMD.NetworkError;
			return rt;
		}

		String authStr = Constant.CHECK + Constant.USER + Constant.DEFAULTTOKEN
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format(
				"%s/EXEAPP_GETTOKEN?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
				Constant.WebServer, Constant.USER, Constant.DEFAULTTOKEN, Constant.CHECK, AUTH);

		Log4j_android.getInstance().info("GetToken,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		
		// An empty body becomes `"{}"`, so a missing `TOKEN` key raises a `JSONException` that is
		// caught, leaving `Constant.TOKEN` unchanged. Only `JSONException` is caught here.
		try {
			JSONObject json = new JSONObject(rt.rtnStr);
			String token_str = json.getString("TOKEN");
			Constant.TOKEN = Integer.parseInt(token_str);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return rt;
	}

	/**
	 * Logs in with the current `Constant` credentials. It signs with `TOKEN + 1` but does not
	 * store that value; `UpdateParam` performs the increment.
	 */
	public returnObj Login( ) {
		returnObj rt = new returnObj();

		// requests are signed with the next token value
		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format(
				"%s/EXEAPP_LOGIN?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&DEVICETOKEN=%s&LOGINTYPE=%s&VERSION=%s",
				Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH,
				Constant.device_token, "2", Constant.VERSION);

		System.out.println("Login,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		System.out.println(String.format("result:%d,desc:%s", rt.rtnInt,
				rt.rtnStr));

		return rt;
	}

	/**
	 * Restores the session from cached values and logs in without asking for the password. It
	 * returns `OptFail` with `"{}"` when `isAuto` is false or when any of `USER`, `PROJECTID`,
	 * `ROLE` or `ROLECLASS` is null or empty. It throws `JSONException` if the cached `USER`
	 * record lacks a key.
	 */
	public returnObj AutoLogin(boolean isAuto) throws JSONException {
		returnObj rt = new returnObj();
		DataCacheMgr dataCacheMgr = new DataCacheMgr();

		Log4j_android.getInstance().info("isAuto:" + isAuto);
		if (!isAuto) {
			rt.rtnInt = MsgCMD.OptFail;
			rt.rtnStr = "{}";

			return rt;
		}

		String USER = dataCacheMgr.GetContent("USER");
		if (USER == null || USER.equals("")) {
			rt.rtnInt = MsgCMD.OptFail;
			rt.rtnStr = "{}";

			return rt;
		}

		String PROJECTID = dataCacheMgr.GetContent("PROJECTID");
		if (PROJECTID == null || PROJECTID.equals("")) {
			rt.rtnInt = MsgCMD.OptFail;
			rt.rtnStr = "{}";

			return rt;
		}

		String ROLE = dataCacheMgr.GetContent("ROLE");
		if (ROLE == null || ROLE.equals("")) {
			rt.rtnInt = MsgCMD.OptFail;
			rt.rtnStr = "{}";

			return rt;
		}

		String ROLECLASS = dataCacheMgr.GetContent("ROLECLASS");
		if (ROLECLASS == null || ROLECLASS.equals("")) {
			rt.rtnInt = MsgCMD.OptFail;
			rt.rtnStr = "{}";

			return rt;
		}

		// The cached record is the one `UpdateParam` wrote, so its `AUTH` and `TOKEN` were
		// computed together and are sent unchanged, with no fresh signature.
		JSONObject obj = new JSONObject(USER);
		String AUTH = obj.getString("AUTH");
		Constant.CHECK = obj.getString("CHECK");
		Constant.USER = obj.getString("USER");
		String token = obj.getString("TOKEN");
		// `parseInt` throws `NumberFormatException` if the cached `TOKEN` is not numeric.
		Constant.TOKEN = Integer.parseInt(token);
		Constant.PROJECTID = PROJECTID;
		Constant.Role = ROLE;
		Constant.RoleClass = ROLECLASS;
		// These four entries are not checked, and the `Constant` fields take whatever `GetContent`
		// returns for them.
		Constant.PROJECTNAME = dataCacheMgr.GetContent("PROJECTNAME");
		Constant.ROLEREMARK = dataCacheMgr.GetContent("ROLEREMARK");
		Constant.PASSWORD = DESUtil2.CBCDecrypt(obj.getString("ITEM"));
		Constant.TELEPHONE = dataCacheMgr.GetContent("TELEPHONE");
		Constant.PROJECTREMARK = dataCacheMgr.GetContent("PROJECTREMARK");

		AUTH = AUTH.toUpperCase();

		String url = String.format(
				"%s/EXEAPP_LOGIN?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&DEVICETOKEN=%s&LOGINTYPE=%s&VERSION=%s",
				Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH,
				Constant.device_token, "2", Constant.VERSION);

		System.out.println("AutoLogin,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		System.out.println(String.format("result:%d,desc:%s", rt.rtnInt,
				rt.rtnStr));

		return rt;
	}

	/**
	 * Signs the logout with `TOKEN + 1` and makes no network check. Unlike the other calls, the
	 * body is returned as received, without `"{}"` substitution.
	 */
	public returnObj Logout( ) {
		returnObj rt = new returnObj();

		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format("%s/EXEAPP_LOGOUT?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
				Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH);

		Log4j_android.getInstance().info("Login,url:" + url);
		rt = Http.Get(url);
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rt.rtnInt, rt.rtnStr));
		return rt;
	}
	
	/**
	 * Changes the password by posting it in a JSON body instead of the query string.
	 */
	public returnObj modifyPwd(String pwd) {
		returnObj rt = new returnObj();
		
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rt.rtnInt = MsgCMD.NetworkError;
			return rt;
		}
		
		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;
		
		String AUTH = Util.MD5(authStr, 32).toUpperCase();
		
		// the new password is wrapped twice between the two halves of CHECK and Base64-encoded each time
		String s1 = Constant.CHECK.substring(0, 2);
		String s2 = Constant.CHECK.substring(2);
		
		String base64_1 = Base64.encode(s1+pwd+s2);

		String base64_2 = Base64.encode(s1+base64_1+s2);

		String url = String.format("%s/EXEAPP_IPF_MODIFYUSERPWD?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH, Constant.PROJECTID, Constant.Role, Constant.RoleClass);
		
		Log4j_android.getInstance().info("modifyPwd,url:" + url);
		
		String paramStr = "{\"PASSWORD\":\""+base64_2+"\"}";
		rt = Http.Post(url, paramStr);
		// Unlike the GET calls, this check uses `trim`, so a whitespace-only body also becomes
		// `"{}"`.
		if (rt.rtnStr == null || rt.rtnStr.trim().equals("")) {
			rt.rtnStr = "{}";
		}
		Log4j_android.getInstance().info(String.format("result:%d, desc:%s", rt.rtnInt, rt.rtnStr));
		
		return rt;
	}
	
	/**
	 * Passes `NORMAL` and `TYPE` into the query as given, without URL encoding.
	 */
	public returnObj getAppCheckParameter(String NORMAL, String TYPE) {
		returnObj rt = new returnObj();

		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format("%s/GETAPPCHECKPARAMETER?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NORMAL=%s&TYPE=%s",
						Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH, NORMAL, TYPE);

		Log4j_android.getInstance().info("getAppCheckParameter,url:" + url);
		
		rt = Http.Get(url);
		
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		
		Log4j_android.getInstance().info(String.format("getAppCheckParameter,result:%d,desc:%s", rt.rtnInt, rt.rtnStr));

		return rt;
	}
	
	/**
	 * Asks whether the user has a bound telephone, using the same session signature as `Login`.
	 */
	public returnObj CheckUser1() {

		returnObj rt = new returnObj();

		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format(
				"%s/EXEAPP_ISBINDINGTELEPHONE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
				Constant.WebServer, Constant.USER, token, Constant.CHECK,
				AUTH);
		Log4j_android.getInstance().info("CheckUser,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		
		Log4j_android.getInstance().info(String.format("CheckUser,result:%d,desc:%s", rt.rtnInt,rt.rtnStr));
		
		return rt;
	}
	
	/**
	 * Uses the default check, and a token made by appending `"1"` to `DEFAULTTOKEN` as text,
	 * because adding a `String` concatenates. For example, a default token of 0 is sent and signed
	 * as `"01"`. The same text must appear both in `authStr` and in the URL.
	 */
	public returnObj CheckUser() {
		
		returnObj rt = new returnObj();
		
		String LC_TYPE = "1";
		
		String authStr = Constant.DEFAULTCHECK + Constant.USER
				+ (Constant.DEFAULTTOKEN + LC_TYPE) + Constant.PASSWORD;
		
		String AUTH = Util.MD5(authStr, 32).toUpperCase();
		
		String url = String.format("%s/EXEAPP_GETCHECKUSER?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
				Constant.WebServer, Constant.USER, Constant.DEFAULTTOKEN + LC_TYPE, Constant.DEFAULTCHECK, AUTH);
		
		Log4j_android.getInstance().info("CheckUser,url:" + url);
		
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		
		Log4j_android.getInstance().info(String.format("CheckUser,result:%d,desc:%s", rt.rtnInt,rt.rtnStr));
		
		return rt;
	}

	/**
	 * Requests a message code for `PHONENO` with fixed `TYPE` `"1"` and `SOURCE` 0. The phone
	 * number is inserted unencoded.
	 */
	public returnObj getMessageCode(String PHONENO) {
		final String TYPE = "1";

		returnObj rt = new returnObj();

		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format("%s/EXEAPP_GETMESSAGECODE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PHONENO=%s&TYPE=%s&SOURCE=0", 
				Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH, PHONENO, TYPE);    
		Log4j_android.getInstance().info("getMessageCode,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		Log4j_android.getInstance().info(String.format("getMessageCode,result:%d,desc:%s", rt.rtnInt,rt.rtnStr));

		return rt;
	}

	/**
	 * Sends `PHONENO` and `MESSAGECODE` with the same fixed `TYPE` `"1"` that `getMessageCode`
	 * uses.
	 */
	public returnObj checkMessageCode(String PHONENO, String MESSAGECODE) {
		final String TYPE = "1"; 

		returnObj rt = new returnObj();

		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format("%s/EXEAPP_CHECKMESSAGECODE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PHONENO=%s&MESSAGECODE=%s&TYPE=%s", 
				Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH, PHONENO, MESSAGECODE, TYPE);    
		Log4j_android.getInstance().info("checkMessageCode,url:" + url);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		
		Log4j_android.getInstance().info(String.format("checkMessageCode,result:%d,desc:%s", rt.rtnInt,rt.rtnStr));

		return rt;
	}

	/**
	 * Calls the register endpoint with a telephone and a new password. Only the password is passed
	 * through `Uri.encode`, so characters such as `&` in it do not split the query.
	 */
	public returnObj modifyPwd(String phone, String pwd) {
		returnObj rt = new returnObj();

		long token = Constant.TOKEN + 1;
		String authStr = Constant.CHECK + Constant.USER + token
				+ Constant.PASSWORD;

		String AUTH = Util.MD5(authStr, 32).toUpperCase();

		String url = String.format("%s/EXEAPP_REGISTER?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&TELPHONE=%s&PASSWORD=%s", 
						Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH, phone, Uri.encode(pwd));    
		// the logged URL carries a masked password
		String logUrl = String.format("%s/EXEAPP_REGISTER?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&TELPHONE=%s&PASSWORD=%s", 
						Constant.WebServer, Constant.USER, token, Constant.CHECK, AUTH, phone, "***");    
		Log4j_android.getInstance().info("modifyPwd,url:" + logUrl);
		rt = Http.Get(url);
		if (rt.rtnStr == null || rt.rtnStr.equals("")) {
			rt.rtnStr = "{}";
		}
		Log4j_android.getInstance().info(String.format("modifyPwd,result:%d,desc:%s", rt.rtnInt,rt.rtnStr));

		return rt;
	}
	

}
