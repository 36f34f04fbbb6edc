/*
 * Serves sample-list requests. GetSampleList passes the caller's sampleList string to
 * SampleListMgr on a worker thread and broadcasts the JSON reply. GetSampleDetail and
 * GetResourceUrl work like those in Mod_SampleDetail but reply with this screen's codes:
 * mod_sampleList_getDetail with failure code 19001, and C 19002.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.SampleDetailMgr;
import nortavio.ExeApp.bus.SampleListMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_SampleList {
	private MainActivity m_MainActivity;
	private DBHelper dbHelper = DBHelper.getInstance();
	public Mod_SampleList()
	{
		
	}
	public Mod_SampleList(MainActivity m_MainActivity)
	{
		this.m_MainActivity = m_MainActivity;
	}
	/**
	 * sampleList is read on the calling thread, so a missing key throws JSONException before any
	 * thread starts. This method neither reads nor writes any cache.
	 */
	public returnObj GetSampleList(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		final String sampleList = json.getString("sampleList");
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					SampleListMgr sampleListMgr = new SampleListMgr();
					rtn = sampleListMgr.GetSampleList(sampleList);
					JSONObject r = null;
					if(rtn.rtnBool) {
						// If rtnStr fails to parse as JSON, the catch below turns the result into
						// the sysException fallback.
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_sampleList_getSampleList);
						r.put("result", rtn.rtnInt);
						msg = r.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetSampleList", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				// The failure reply carries the literal 19000 as C and rtnInt as result.
				if (!rtn.rtnBool)
					msg = String.format(msg, 19000,rtn.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_sampleList_getSampleList);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
	/**
	 * Uses the same fetch as Mod_SampleDetail.GetSampleDetail, but the broadcast's cmd and C are
	 * mod_sampleList_getDetail, so the listener can tell which screen asked.
	 */
	public returnObj GetSampleDetail(JSONObject json) throws JSONException {
		returnObj rtn = new returnObj();
		final String sampleId = json.getString("sampleid");
		final String questionItem = json.getString("questionitem");
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					SampleDetailMgr sampleDetailMgr = new SampleDetailMgr();
					rtn = sampleDetailMgr.GetSampleDetail(sampleId, questionItem);
					LoginMgr.UpdateParam();
					JSONObject r = null;
					if(rtn.rtnBool) {
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_sampleList_getDetail);
						r.put("result", rtn.rtnInt);
						r.put("head", Constant.WebServer + "/resource/" + Constant.PROJECTID);
						msg = r.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetSampleDetail", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				// The failure reply uses the literal 19001.
				if (!rtn.rtnBool)
					msg = String.format(msg, 19001,rtn.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_sampleList_getDetail);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
	/**
	 * Builds the same path and signed weburl as Mod_SampleDetail.GetResourceUrl and returns them
	 * synchronously, but with C set to 19002.
	 */
	public returnObj GetResourceUrl(JSONObject json)
			throws JSONException {
		returnObj rtn = new returnObj();
		rtn.rtnBool=true;
		// If TOKEN is numeric, the parenthesised TOKEN + 1 is added before concatenation. The same
		// value appears as TOKEN in the query, so the hashed text and the URL agree.
		String temp = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1)
				+ Constant.PASSWORD;
		String md5 =  Util.MD5(temp,32).toUpperCase();
		String str = "/resource/" + Constant.PROJECTID;
		str += json.getString("url");
		String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",
						Constant.WebServer, str, Constant.USER,
						Constant.TOKEN + 1, Constant.CHECK, md5);
		rtn.rtnStr = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}",
				19002,9000,str,weburl);
		LoginMgr.UpdateParam();
		return rtn;
	}
}
