/*
 * Mirrors the project module for roles. GetRoleList fetches the role list through SetRoleMgr on a
 * worker thread. SetRole stores the chosen role in static Constant fields, applies it through
 * SetRoleMgr, refreshes login parameters and, on success, caches the role and its notice contacts
 * via DataCacheMgr. Both methods return at once and deliver their JSON result as a broadcast
 * limited to the app's own package.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.SetRoleMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_SetRole {
	private DBHelper dbHelper = DBHelper.getInstance();
	private MainActivity m_MainActivity = null;

	public Mod_SetRole() {
	}

	public Mod_SetRole(MainActivity m) {
		this.m_MainActivity = m;
	}

	/***************************************************************
	 * 
	 * @param jo
	 * @return 获取角色列表
	 * @throws JSONException
	 */
	public returnObj GetRoleList(JSONObject jo) throws JSONException {
		// Returned immediately as a default object; the real outcome arrives only in the
		// broadcast.
		returnObj ret = new returnObj();
		new Thread() {
			public void run() {
				returnObj ret = new returnObj();
				// Used only on failure: C gets the literal 25000 and result gets rtnInt, so rtnInt
				// 3 gives {'C':25000,'result':3}.
				String msg = "{'C':%d,'result':%d}";
				try {
					ret = new SetRoleMgr().GetRoleList();
					if (ret.rtnBool) {
						JSONObject jo = new JSONObject(ret.rtnStr);
						jo.put("C", MsgCMD.mod_setRole_getRoleList);
						jo.put("result", ret.rtnInt);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetRoleList", e);
					ret.rtnInt = MsgCMD.sysException;
					ret.rtnBool = false;
				}
				if (!ret.rtnBool) {
					msg = String.format(msg, 25000, ret.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_setRole_getRoleList);
				intent.putExtra("message", msg);
				// setPackage restricts delivery to receivers inside this app's package.
				intent.setPackage(DBHelper.Get_Context().getPackageName());
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return ret;
	}

	/***************************************************************
	 * 
	 * @param jo
	 * @return 设置角色
	 * @throws JSONException
	 */
	public returnObj SetRole(JSONObject jo) throws JSONException {
		returnObj ret = new returnObj();
		// All three keys are required. A missing one throws JSONException to the caller with no
		// thread started, leaving any earlier keys already assigned.
		Constant.Role = jo.getString("role");// 角色ID
		Constant.RoleClass = jo.getString("roleclass");// 分类
		Constant.ROLEREMARK = jo.getString("roleremark");// 角色名
		new Thread() {
			@Override
			public void run() {
				returnObj ret = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try {
					ret = new SetRoleMgr().SetRole();
					// Login parameters are refreshed regardless of the SetRole outcome.
					LoginMgr.UpdateParam();
					if (ret.rtnInt == MsgCMD.OptSuc) {
						DataCacheMgr m = new DataCacheMgr();
						m.update("ROLE", Constant.Role);
						m.update("ROLECLASS", Constant.RoleClass);
						m.update("ROLEREMARK", Constant.ROLEREMARK);
						// 联系人
						Log4j_android.getInstance().info("NOTICECONTACTS:"+ret.rtnStr);
						// The rtnStr cached as NOTICECONTACTS is also parsed as JSON below, so it
						// must be object text for the broadcast to carry it.
						m.update("NOTICECONTACTS", ret.rtnStr);
					}
					if (ret.rtnBool) {
						JSONObject jo = new JSONObject(ret.rtnStr);
						jo.put("C", MsgCMD.mod_setRole_sureClick);
						jo.put("result", ret.rtnInt);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("SetRole", e);
					ret.rtnInt = MsgCMD.sysException;
					ret.rtnBool = false;
				}
				if (!ret.rtnBool) {
					// A failure or exception reports C as the literal 25001 with rtnInt as result.
					msg = String.format(msg, 25001, ret.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_setRole_sureClick);
				intent.putExtra("message", msg);
				intent.setPackage(DBHelper.Get_Context().getPackageName());
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return ret;
	}
}
