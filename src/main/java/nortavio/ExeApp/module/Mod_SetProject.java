/*
 * Runs the project-selection requests off the UI thread and reports each outcome as a broadcast
 * rather than through the return value. GetProjectList only fetches the list through SetProjectMgr
 * and forwards it. SetProject first copies the chosen project's fields from the incoming JSON into
 * static Constant fields. It then, on a worker thread, asks SetProjectMgr to apply the selection,
 * refreshes login parameters and, on success, saves those same Constant values through
 * DataCacheMgr. Each broadcast uses action "nortavio.ExeApp.survey.receiver", with a cmd extra
 * naming the request and a message extra holding JSON text.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.SetProjectMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_SetProject {
	private DBHelper dbHelper = DBHelper.getInstance();
	private MainActivity m_MainActivity = null;

	public Mod_SetProject() {

	}

	public Mod_SetProject(MainActivity m) {
		this.m_MainActivity = m;
	}

	/***************************************************************
	 * 
	 * @param jo
	 *            传进来的json对象
	 * @return 默认返回对象，结果通过广播发送
	 * @throws JSONException
	 *             获取项目列表
	 */
	public returnObj GetProjectList(JSONObject jo) throws JSONException {
		// A fresh default returnObj is returned at once; the thread fills its own separate local,
		// so callers learn the result only from the broadcast.
		returnObj ret = new returnObj();
		new Thread() {
			@Override
			public void run() {
				returnObj ret = new returnObj();
				// Fallback text with two %d slots, filled only on failure; on success the whole
				// string is replaced by the server JSON.
				String msg = "{'C':%d,'result':%d}";
				try {
					ret = new SetProjectMgr().GetProjectList();
					if (ret.rtnBool) {
						// rtnStr must be JSON object text. A parse error, or a failing put, lands
						// in the catch, which marks failure and keeps the template.
						JSONObject jo = new JSONObject(ret.rtnStr);
						jo.put("C", MsgCMD.mod_setProject_getProjectList);
						jo.put("result", ret.rtnInt);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetProjectList", e);
					ret.rtnInt = MsgCMD.sysException;
					ret.rtnBool = false;
				}
				// Example: a failed call with rtnInt 5 yields {'C':11000,'result':5}. The C slot
				// gets the literal 11000, while the cmd extra still carries
				// MsgCMD.mod_setProject_getProjectList.
				if (!ret.rtnBool) {
					msg = String.format(msg, 11000, ret.rtnInt);
				}
				// The receiver for this action reads the payload from the cmd and message extras.
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_setProject_getProjectList);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}

		}.start();
		return ret;
	}

	/***************************************************************
	 * 
	 * @param jo
	 *            传进来的json对象
	 * @return 默认返回对象，结果通过广播发送
	 * @throws JSONException
	 *             选择项目
	 */
	public returnObj SetProject(JSONObject jo) throws JSONException {
		// As in GetProjectList, this default object is returned before the worker runs.
		returnObj ret = new returnObj();
		// projectid and projectname are required: getString throws JSONException when a key is
		// absent, and that exception reaches the caller before any thread starts. If only
		// projectname is missing, PROJECTID has already been overwritten.
		Constant.PROJECTID = jo.getString("projectid");// 项目ID
		Constant.PROJECTNAME = jo.getString("projectname");// 项目名
		// Each optional key below resets its Constant to "" when absent, so a value from a
		// previously chosen project does not carry over into a new selection.
		if (jo.has("telephone")) {
			Constant.TELEPHONE = jo.getString("telephone");
		} else {
			Constant.TELEPHONE = "";
		}
		if (jo.has("projectRemark")) {
			Constant.PROJECTREMARK = jo.getString("projectRemark");
		} else {
			Constant.PROJECTREMARK = "";
		}

		if (jo.has("isShowOpt")) {
			Constant.ISSHOWOPT = jo.getString("isShowOpt");
		} else {
			Constant.ISSHOWOPT = "";
		}
		if (jo.has("showAppealRole")) {
			Constant.SHOWAPPEALROLE = jo.getString("showAppealRole");
		} else {
			Constant.SHOWAPPEALROLE = "";
		}
		if (jo.has("ShowVersion")) {
			Constant.SHOWVERSION = jo.getString("ShowVersion");
		} else {
			Constant.SHOWVERSION = "";
		}
		if (jo.has("ManagerRole")) {
			Constant.MANAGERROLE = jo.getString("ManagerRole");
		} else {
			Constant.MANAGERROLE = "";
		}
		
		if (jo.has("SmartRetail_PS")) {
			Constant.SmartRetail_PS = jo.getString("SmartRetail_PS");
		} else {
			Constant.SmartRetail_PS = "";
		}
		if (jo.has("SaveVideo")) {
			Constant.SaveVideo = jo.getString("SaveVideo");
		} else {
			Constant.SaveVideo = "";
		}

		if (jo.has("StoreManagerRole")) {
			Constant.StoreManagerRole = jo.getString("StoreManagerRole");
		} else {
			Constant.StoreManagerRole = "";
		}
		
		
		if (jo.has("TimeSlot")) {
			Constant.TimeSlot = jo.getString("TimeSlot");
		} else {
			Constant.TimeSlot = "";
		}
		
		if (jo.has("StartTips")) {
			Constant.StartTips = jo.getString("StartTips");
		} else {
			Constant.StartTips = "";
		}
		if (jo.has("EndTips")) {
			Constant.EndTips = jo.getString("EndTips");
		} else {
			Constant.EndTips = "";
		}
		
		if (jo.has("NowDate")) {
			Constant.NowDate = jo.getString("NowDate");
		} else {
			Constant.NowDate = "";
		}
		
		
		// The worker reads the static Constant fields set above. A second SetProject call made
		// before this thread caches them can change what gets saved.
		new Thread() {
			@Override
			public void run() {
				returnObj ret = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					ret = new SetProjectMgr().SetProject();
					// UpdateParam runs whether or not the selection succeeded, and before any
					// value is cached.
					LoginMgr.UpdateParam();
					// Caching depends on rtnInt equal to OptSuc, while the broadcast body below
					// depends on rtnBool; the two conditions are checked independently.
					if (ret.rtnInt == MsgCMD.OptSuc) {
						DataCacheMgr m = new DataCacheMgr();
						m.update("PROJECTID", Constant.PROJECTID);// 项目编号
						// ROLELIST stores the raw rtnStr, the same text that is parsed as JSON for
						// the broadcast below.
						m.update("ROLELIST", ret.rtnStr);// 项目角色信息
						m.update("PROJECTNAME", Constant.PROJECTNAME);
						m.update("TELEPHONE", Constant.TELEPHONE);
						m.update("PROJECTREMARK", Constant.PROJECTREMARK);
						m.update("ISSHOWOPT", Constant.ISSHOWOPT);
						m.update("SHOWAPPEALROLE", Constant.SHOWAPPEALROLE);
						m.update("SHOWVERSION", Constant.SHOWVERSION);
						m.update("MANAGERROLE", Constant.MANAGERROLE);
						m.update("SmartRetail_PS", Constant.SmartRetail_PS);
						m.update("SaveVideo", Constant.SaveVideo);
						
						m.update("StoreManagerRole", Constant.StoreManagerRole);
						
						m.update("TimeSlot", Constant.TimeSlot);
						
						m.update("StartTips", Constant.StartTips);
						
						m.update("EndTips", Constant.EndTips);
						
						m.update("NowDate", Constant.NowDate);
					}
					if (ret.rtnBool) {
						Log4j_android.getInstance().info("---" + ret.rtnStr);
						JSONObject jo = new JSONObject(ret.rtnStr);
						jo.put("C", MsgCMD.mod_setProject_sureClick);
						jo.put("result", ret.rtnInt);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("SetProject", e);
					ret.rtnInt = MsgCMD.sysException;
					ret.rtnBool = false;
				}
				if (!ret.rtnBool) {
					// Failure example: after an exception rtnInt is sysException, giving
					// {'C':11001,'result':<that code>}.
					msg = String.format(msg, 11001, ret.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_setProject_sureClick);
				intent.putExtra("message", msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return ret;
	}
}
