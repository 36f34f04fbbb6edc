/*
 * Drives the task and appeal screens against the web server: listing unsolved and solved tasks and
 * appeals, submitting an appeal with a body and attached files, reading an appeal's detail and
 * resetting a task. GetUnsolve, GetAppeal and the status "2" branch of GetSolve first reload role,
 * role class, project id and the user's CHECK, USER and TOKEN from the data cache into the static
 * fields of Constant. The other methods only read those fields, so they rely on something having
 * set them before. Every method returns NetworkError without a request when the network check
 * fails.
 */
package nortavio.ExeApp.bus;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class TaskMgr {
	/**
	 * Throws JSONException when the cached "USER" text is not a JSON object with CHECK, USER and
	 * TOKEN keys, since getString fails on a missing key.
	 */
	public returnObj GetUnsolve() throws JSONException {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {

			DataCacheMgr cache = new DataCacheMgr();

			String str = cache.GetContent("ROLE");
			// A null or empty cache entry leaves the current Constant value untouched, so a
			// missing key never clears a value set earlier.
			if (str != null && !str.equals("")) {
				Constant.Role = str;
			}
			str = cache.GetContent("ROLECLASS");
			if (str != null && !str.equals("")) {
				Constant.RoleClass = str;
			}

			str = cache.GetContent("PROJECTID");

			if (str != null && !str.equals("")) {
				Constant.PROJECTID = str;
			}

			str = cache.GetContent("USER");

			if (str != null && !str.equals("")) {

				JSONObject JSON = new JSONObject(str);

				Constant.CHECK = JSON.getString("CHECK");
				Constant.USER = JSON.getString("USER");
				// TOKEN is stored in the JSON as a string; Integer.parseInt throws
				// NumberFormatException if it is not a plain integer, while "12" gives 12 and the
				// URL then carries TOKEN=13.
				Constant.TOKEN = Integer.parseInt(JSON.getString("TOKEN"));

			}

			// Built only after the reload, so the signature uses the freshly read CHECK, USER and
			// TOKEN.
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			// Unsolved tasks are asked for with the fixed STATUS=2 and the app's VERSION.
			String url = String.format(
					"%s/EXEAPP_GETTASKLIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&STATUS=%s&VERSION=%s",
					Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, Constant.PROJECTID,Constant.Role,Constant.RoleClass, "2",
					Constant.VERSION);

			Log4j_android.getInstance().info("GetUnsolveTask,url:" + url);

			rtn = Http.Get(url);
			if (rtn.rtnStr == null || rtn.rtnStr.equals("")) {
				rtn.rtnStr = "{}";
			}

		}
		return rtn;
	}

	/**
	 * strTaskstatus must not be null; "2" fetches the same list as GetUnsolve from the server, and
	 * any other value returns the cached "UNSOLVETASK" text marked as success.
	 */
	public returnObj GetSolve(String strTaskstatus) throws JSONException {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {
			String str;

			if (strTaskstatus.equals("2")) {
				DataCacheMgr cache = new DataCacheMgr();

				str = cache.GetContent("ROLE");
				if (str != null && !str.equals("")) {
					Constant.Role = str;
				}
				str = cache.GetContent("ROLECLASS");
				if (str != null && !str.equals("")) {
					Constant.RoleClass = str;
				}

				str = cache.GetContent("PROJECTID");

				if (str != null && !str.equals("")) {
					Constant.PROJECTID = str;
				}

				str = cache.GetContent("USER");

				if (str != null && !str.equals("")) {

					JSONObject JSON = new JSONObject(str);

					Constant.CHECK = JSON.getString("CHECK");
					Constant.USER = JSON.getString("USER");
					Constant.TOKEN = Integer.parseInt(JSON.getString("TOKEN"));

				}

				// This branch repeats GetUnsolve's reload and request; only the log tag differs.
				String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

				String strauth = Util.MD5(md5key, 32).toUpperCase();

				String url = String.format(
						"%s/EXEAPP_GETTASKLIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&STATUS=%s&VERSION=%s",
						Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, Constant.PROJECTID,Constant.Role,Constant.RoleClass,
						"2", Constant.VERSION);

				Log4j_android.getInstance().info("GetSolve,url:" + url);

				rtn = Http.Get(url);
			} else {
				rtn.rtnInt = MsgCMD.OptSuc;
				rtn.rtnBool = true;

				DataCacheMgr cache = new DataCacheMgr();
				str = cache.GetContent("UNSOLVETASK");
				rtn.rtnStr = str;

			}

			// Shared by both branches, so a missing cache entry and an empty reply both become
			// "{}".
			if (rtn.rtnStr == null || rtn.rtnStr.equals("")) {
				rtn.rtnStr = "{}";
			}

		}
		return rtn;
	}

	/**
	 * strAppealstatus is passed as APPEALSTATUS without encoding; the cache reload matches
	 * GetUnsolve.
	 */
	public returnObj GetAppeal(String strAppealstatus) throws JSONException {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {
			DataCacheMgr cache = new DataCacheMgr();

			String str = cache.GetContent("ROLE");
			if (str != null && !str.equals("")) {
				Constant.Role = str;
			}
			str = cache.GetContent("ROLECLASS");
			if (str != null && !str.equals("")) {
				Constant.RoleClass = str;
			}

			str = cache.GetContent("PROJECTID");

			if (str != null && !str.equals("")) {
				Constant.PROJECTID = str;
			}

			str = cache.GetContent("USER");

			if (str != null && !str.equals("")) {

				JSONObject JSON = new JSONObject(str);

				Constant.CHECK = JSON.getString("CHECK");
				Constant.USER = JSON.getString("USER");
				Constant.TOKEN = Integer.parseInt(JSON.getString("TOKEN"));

			}

			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			String url = String.format(
					"%s/EXEAPP_GETAPPEALLIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&APPEALSTATUS=%s",
					Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, Constant.PROJECTID,Constant.Role,Constant.RoleClass,
					strAppealstatus);

			Log4j_android.getInstance().info("GetAppeal,url:" + url);

			rtn = Http.Get(url);
			if (rtn.rtnStr == null || rtn.rtnStr.equals("")) {
				rtn.rtnStr = "{}";
			}
		}
		return rtn;
	}

	/**
	 * Posts body for one sample to EXEAPP_APPEALSUBMIT without reloading the cache, so the
	 * signature uses whatever Constant holds; the result code and text are logged.
	 */
	public returnObj AppeaSubmit(String sampleid, String body) {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			String url = String.format(
					"%s/EXEAPP_APPEALSUBMIT?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&SAMPLEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
					Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, sampleid, Constant.PROJECTID,Constant.Role,Constant.RoleClass);

			Log4j_android.getInstance().info("AppeaSubmit,url:" + url);

			rtn = Http.Post(url, body);

			Log4j_android.getInstance().info(String.format("result:%d,desc:%s", rtn.rtnInt, rtn.rtnStr));
		}

		return rtn;

	}

	/**
	 * Same upload as TaskCheckMgr.PostFile but tied to a sample: SAMPLEID replaces WORKID and
	 * Type=2 replaces Type=0.
	 */
	public returnObj PostFile(String sampleid, String reourceid, String fPth) {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {

			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			String url = String
					.format(
							"%s/EXEAPP_ADDRESOURCE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&SAMPLEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&RESOURCEID=%s&Type=2",
							Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, sampleid, Constant.PROJECTID,Constant.Role,Constant.RoleClass, reourceid);

			Log4j_android.getInstance().info("AppeaSubmit_PostFile,url:" + url);

			Map<String, File> param = new HashMap<String, File>();
			File file = new File(fPth);
			param.put(reourceid, file);
			rtn = Http.PostFile(url, null, param);
			Log4j_android.getInstance().info(String.format("result:%d,desc:%s", rtn.rtnInt, rtn.rtnStr));
		}

		return rtn;

	}

	/**
	 * Returns the raw reply, with no "{}" substitute for an empty body, unlike the list methods.
	 */
	public returnObj GetAppealDetail(String sampleid) {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			String url = String
					.format(
							"%s/EXEAPP_GETAPPEALDETAIL?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&SAMPLEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
							Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, sampleid, Constant.PROJECTID,Constant.Role,Constant.RoleClass);

			Log4j_android.getInstance().info("GetReplyMsg,url:" + url);

			rtn = Http.Get(url);
			Log4j_android.getInstance().info(String.format("result:%d,desc:%s", rtn.rtnInt, rtn.rtnStr));
		}

		return rtn;

	}
	
	/**
	 * Only questionItem is encoded with Uri.encode; the sample and work ids go into the query
	 * string unchanged.
	 */
	public returnObj ResetTask(String sampleid, String workid, String questionItem) {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			String url = String
					.format(
							"%s/EXEAPP_RESETTASK?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&SAMPLEID=%s&WORKID=%s&QUESTIONITEM=%s",
							Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, Constant.PROJECTID,Constant.Role,Constant.RoleClass, sampleid, workid ,Uri.encode(questionItem));

			Log4j_android.getInstance().info("ResetTask,url:" + url);

			rtn = Http.Get(url);
			Log4j_android.getInstance().info(String.format("result:%d,desc:%s", rtn.rtnInt, rtn.rtnStr));
		}

		return rtn;

	}

}
