/*
 * Builds the report-detail data for one request JSON. When TYPE is not "1" and the GETREPORTDETAIL
 * cache entry has content, that entry is passed through ReportCountMgr.Static together with the
 * cached REPORTLIST and the request's filters, and the result is returned synchronously. Otherwise
 * a worker thread calls ReportCountMgr.GetReportItem and broadcasts the reply on
 * nortavio.ExeApp.survey.receiver with cmd mod_reportCount_getItem. Both paths add RoleClass and
 * an ISSENDSHOW flag taken from the cached NOTICECONTACTS list.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.ReportCountMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_ReportCount {
	private MainActivity m_MainActivity;
	private DBHelper dbHelper = DBHelper.getInstance();
	public Mod_ReportCount()
	{
		
	}
	public Mod_ReportCount(MainActivity m_MainActivity)
	{
		this.m_MainActivity = m_MainActivity;
	}
	/**
	 * All eight fields are read before any branch. A missing key therefore throws JSONException,
	 * and a level that is not an integer throws NumberFormatException, to the caller even when the
	 * cache path would have been used.
	 */
	public returnObj GetReportItem(JSONObject json) throws JSONException {
		final String reportid = json.getString("reportid");
		final String reporttype = json.getString("reporttype");
		final String condition = json.getString("condition");
		final String type = json.getString("TYPE");
		final String graghType = json.getString("graghType");
		final int graghLevel = Integer.parseInt(json.getString("level"));
		final String parent = json.getString("parent");
		final String headExterdId = json.getString("headExterdId");
		returnObj rtn = new returnObj();
		if(!type.equals("1")){
			DataCacheMgr cacheMgr = new DataCacheMgr();
			String data = cacheMgr.GetContent("GETREPORTDETAIL");
			if(!data.equals(""))
			{
				Log4j_android.getInstance().info("GETREPORTDETAIL,Cache:" + data);
				ReportCountMgr report = new ReportCountMgr();
				// Static takes the cached detail and the cached report list and returns a JSON
				// string, which is parsed next; a non-JSON result throws JSONException out of this
				// method.
				data = report.Static(data, cacheMgr.GetContent("REPORTLIST"), reporttype, graghType, condition, type, graghLevel, parent, headExterdId);
				Log4j_android.getInstance().info("Static,rtn:" + data);
				rtn.rtnBool=true;
				JSONObject r = new JSONObject(data);
				r.put("C", MsgCMD.mod_reportCount_getItem);
				r.put("result", MsgCMD.OptSuc);
				r.put("RoleClass", Constant.RoleClass);		
				// ISSENDSHOW is "1" only when RoleClass is "1" and the cached NOTICECONTACTS
				// object holds a non-empty NOTICECONTACTS array. If the cached object lacks that
				// key, getJSONArray throws JSONException out of this method.
				String isSendShow = "0";
				if(Constant.RoleClass.equals("1"))
				{
					data = cacheMgr.GetContent("NOTICECONTACTS");
					if(data != null && !data.trim().equals(""))
					{
						JSONObject jsonObj = new JSONObject(data);
						if (jsonObj.getJSONArray("NOTICECONTACTS").length() > 0)
							isSendShow = "1";
					}
				}
				r.put("ISSENDSHOW", isSendShow);
				rtn.rtnStr = r.toString();
				return rtn;
			}
		}
		// On this path the caller receives the rtn created above, with nothing set on it here, and
		// the reply arrives later by broadcast.
		new Thread() {
			public void run() {
				returnObj rtn = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					ReportCountMgr reportMgr = new ReportCountMgr();
					rtn = reportMgr.GetReportItem(reportid, reporttype, condition, type, graghType);
					LoginMgr.UpdateParam();
					DataCacheMgr cacheMgr = new DataCacheMgr();
					JSONObject r = null;
					if(rtn.rtnBool) {
						r = new JSONObject(rtn.rtnStr);
						r.put("C", MsgCMD.mod_reportCount_getItem);
						r.put("result", rtn.rtnInt);
						r.put("RoleClass", Constant.RoleClass);
						String isSendShow = "0";
						// Applies the same ISSENDSHOW rule as the cache path. Here a missing key
						// is caught below and becomes a sysException failure reply instead of
						// propagating.
						if(Constant.RoleClass.equals("1"))
						{
							String contact = cacheMgr.GetContent("NOTICECONTACTS");
							if(contact != null && !contact.trim().equals(""))
							{
								JSONObject jsonObj = new JSONObject(contact);
								if (jsonObj.getJSONArray("NOTICECONTACTS").length() > 0)
									isSendShow = "1";
							}
						}
						r.put("ISSENDSHOW", isSendShow);
						msg = r.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetReportItem", e);
					rtn.rtnInt = MsgCMD.sysException;
					rtn.rtnBool = false;
				}
				// The failure reply carries the literal 18000 as C and rtnInt as result.
				if (!rtn.rtnBool)
					msg = String.format(msg, 18000,rtn.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_reportCount_getItem);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtn;
	}
}
