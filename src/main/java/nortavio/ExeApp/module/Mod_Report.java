/*
 * Serves report-screen requests that arrive as JSON objects and answers with JSON text tagged by a
 * command code C and a result code. GetInfo answers at once. GetReportList and GetOptList first
 * try to build a reply from the DataCacheMgr cache, which they use only when type is not "1" and
 * the cache entry has content. Otherwise each request starts a worker thread that calls ReportMgr,
 * adds fields to its JSON and delivers it as a broadcast Intent on action
 * nortavio.ExeApp.survey.receiver, with extras cmd and message. Successful fetches rewrite the
 * REPORTLIST, SAMPLESANDEXTERDS and OPTLIST cache entries, and later cached calls read those
 * entries back.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.ReportMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_Report {
	private MainActivity m_MainActivity;
	private DBHelper dbHelper = DBHelper.getInstance();
	public Mod_Report()
	{
		
	}
	public Mod_Report(MainActivity m_MainActivity)
	{
		this.m_MainActivity = m_MainActivity;
	}
	/**
	 * A cache hit returns the finished reply directly and starts no thread. On the fetch path the
	 * caller gets back the rtn created on entry, with nothing set on it here, and the real reply
	 * arrives later through the broadcast.
	 */
	public returnObj GetReportList(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		// getString throws JSONException when "type" is absent, before any cache or thread work
		// happens. Any value other than "1" lets the cached copy be used.
		final String type = json.getString("type");
		if(!type.equals("1")){
			DataCacheMgr cacheMgr = new DataCacheMgr();
			String data = cacheMgr.GetContent("REPORTLIST");
			if (!data.equals("")) {
				Log4j_android.getInstance().info("REPORTLIST,Cache:" + data);
				rtn.rtnBool=true;
				// The cached text is the raw ReportMgr payload stored by the fetch path below. C,
				// result, the unread counts and projectName are therefore added again on every
				// read, using the current Constant values rather than the values at fetch time.
				JSONObject r = new JSONObject(data);
				r.put("C", MsgCMD.mod_reportManager_getReportList);
				r.put("result", MsgCMD.OptSuc);
				r.put("TASKUNREAD", Constant.TASKUNREAD);
				r.put("NOTICEUNREAD", Constant.NOTICEUNREAD);
				// projectName is PROJECTREMARK, or PROJECTNAME when PROJECTREMARK is empty.
				String s = Constant.PROJECTREMARK;
				if(s.equals("")) s = Constant.PROJECTNAME;
				r.put("projectName", s);
				rtn.rtnStr = r.toString();
				return  rtn;
			}
		}
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				// This is the fallback reply. Its two %d slots are filled only when rtnBool ends
				// false: C gets this method's literal 17000 and result gets rtnInt.
				String msg = "{'C':%d,'result':%d}";
				try {
					ReportMgr reportMgr = new ReportMgr();
					rtn = reportMgr.GetReportList(type);
					JSONObject r = null;
					if(rtn.rtnBool) {
						// r is a separate JSONObject parsed from rtnStr. The fields added to it
						// never reach rtn.rtnStr, which is the text cached below.
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_reportManager_getReportList);
						r.put("result", rtn.rtnInt);
						r.put("TASKUNREAD", Constant.TASKUNREAD);
						r.put("NOTICEUNREAD", Constant.NOTICEUNREAD);
						String s = Constant.PROJECTREMARK;
						if(s.equals("")) s = Constant.PROJECTNAME;
						r.put("projectName", s);
						msg = r.toString();
					}
					LoginMgr.UpdateParam();
					// Caching depends only on rtnInt equalling OptSuc, while rtnBool decides the
					// reply. If parsing rtnStr above throws, this step is skipped and the cache
					// keeps its previous content.
					if(rtn.rtnInt == MsgCMD.OptSuc)
					{
						DataCacheMgr cacheMgr = new DataCacheMgr();
						cacheMgr.update("REPORTLIST", rtn.rtnStr);
					}
				} catch (Exception e) {
					// Any exception here, including a JSON parse failure, turns the reply into the
					// sysException fallback, so the listener still receives a message.
					Log4j_android.getInstance().error("GetReportList", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				if (!rtn.rtnBool)
					msg = String.format(msg, 17000,rtn.rtnInt);
				// The thread reaches this broadcast on both the success and the failure paths, so
				// each fetch produces exactly one message.
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_reportManager_getReportList);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
	/**
	 * This method never reads the cache and ignores json; it always fetches on a worker thread. A
	 * successful fetch stores the raw payload under SAMPLESANDEXTERDS, and the failure reply uses
	 * 17001.
	 */
	public returnObj GetSamplesAndExterds(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					ReportMgr reportMgr = new ReportMgr();
					rtn = reportMgr.GetSamplesAndExterds();
					JSONObject r = null;
					if(rtn.rtnBool) {
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_reportManager_getSamplesAndExterds);
						r.put("result", rtn.rtnInt);
						msg = r.toString();
					}
					LoginMgr.UpdateParam();
					if(rtn.rtnInt == MsgCMD.OptSuc)
					{
						DataCacheMgr cacheMgr = new DataCacheMgr();
						cacheMgr.update("SAMPLESANDEXTERDS", rtn.rtnStr);
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetSamplesAndExterds", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				if (!rtn.rtnBool)
					msg = String.format(msg, 17001,rtn.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_reportManager_getSamplesAndExterds);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
	/**
	 * Replies synchronously with IsShowOpt taken from Constant. No thread or broadcast is
	 * involved.
	 */
	public returnObj GetInfo(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		Log4j_android.getInstance().info(Constant.ISSHOWOPT);
		rtn.rtnBool = true;
		JSONObject r = new JSONObject();
		r.put("C", MsgCMD.mod_reportManager_getInfo);
		r.put("result", MsgCMD.OptSuc);
		r.put("IsShowOpt", Constant.ISSHOWOPT);
		rtn.rtnStr = r.toString();
		return rtn;
	}
	/**
	 * Follows the same cache-or-fetch rule as GetReportList under the OPTLIST key, with
	 * projectName but without the unread counts.
	 */
	public returnObj GetOptList(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		final String type = json.getString("type");
		if(!type.equals("1")){
			DataCacheMgr cacheMgr = new DataCacheMgr();
			String data = cacheMgr.GetContent("OPTLIST");
			if (!data.equals("")) {
				Log4j_android.getInstance().info("OPTLIST,Cache:" + data);
				rtn.rtnBool=true;
				JSONObject r = new JSONObject(data);
				r.put("C", MsgCMD.mod_reportManager_getOptList);
				r.put("result", MsgCMD.OptSuc);
				String s = Constant.PROJECTREMARK;
				if(s.equals("")) s = Constant.PROJECTNAME;
				r.put("projectName", s);
				rtn.rtnStr = r.toString();
				return  rtn;
			}
		}
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					ReportMgr reportMgr = new ReportMgr();
					rtn = reportMgr.GetOptList();
					// The cache is written here, before the reply is parsed. A payload with rtnInt
					// equal to OptSuc is therefore cached even if building r from it throws below.
					if(rtn.rtnInt == MsgCMD.OptSuc)
					{
						DataCacheMgr cacheMgr = new DataCacheMgr();
						cacheMgr.update("OPTLIST", rtn.rtnStr);
					}
					JSONObject r = null;
					if(rtn.rtnBool) {
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_reportManager_getOptList);
						r.put("result", rtn.rtnInt);
						String s = Constant.PROJECTREMARK;
						if(s.equals("")) s = Constant.PROJECTNAME;
						r.put("projectName", s);
						msg = r.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetOptList", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				if (!rtn.rtnBool)
					msg = String.format(msg, 17003,rtn.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_reportManager_getOptList);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
	/**
	 * OperatId is read on the calling thread, so a missing key throws JSONException to the caller.
	 * The detail is always fetched, never cached, and the failure reply uses 17004.
	 */
	public returnObj GetOptDetail(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		final String OperatId = json.getString("OperatId");
		Log4j_android.getInstance().info("操作指引编号:" + OperatId);
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					ReportMgr reportMgr = new ReportMgr();
					rtn = reportMgr.GetOptDetail(OperatId);
					Log4j_android.getInstance().info("数据:" + rtn);
					LoginMgr.UpdateParam();
					JSONObject r = null;
					if(rtn.rtnBool) {
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_reportManager_getOptDetail);
						r.put("result", rtn.rtnInt);
						// head is the base path for this project's Operat resources, and auth is a
						// query string meant to follow a resource path under it.
						r.put("head", Constant.WebServer + "/resource/" + Constant.PROJECTID + "/Operat");
						// The text to hash joins CHECK, USER, TOKEN + 1 and PASSWORD in that
						// order. The same TOKEN + 1 is sent as TOKEN in the query so the two
						// agree. If TOKEN is numeric, the parentheses make the addition happen
						// before concatenation: a token of 41 yields "42", not "411".
						String temp = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1)
								+ Constant.PASSWORD;
						String md5 = Util.MD5(temp,32).toUpperCase();
						r.put("auth", String.format("?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
								Constant.USER, Constant.TOKEN + 1, Constant.CHECK, md5));
						msg = r.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetOptDetail", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				if (!rtn.rtnBool)
					msg = String.format(msg, 17004,rtn.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_reportManager_getOptDetail);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
}
