/*
 * Handles role choice the same way projects are handled: the role list is read from the data
 * cache, and the current Constant.Role and Constant.RoleClass are sent with the project id to the
 * web server.
 */
package nortavio.ExeApp.bus;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class SetRoleMgr {
	
	public returnObj GetRoleList(){
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} 
		else
		{
			rtn.rtnInt = MsgCMD.OptSuc;
			rtn.rtnBool = true;
			DataCacheMgr cache =new DataCacheMgr();
			rtn.rtnStr =cache.GetContent("ROLELIST");
		
		}
		return rtn;
	}
	
	public returnObj SetRole(){
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} 
		else 
		{
			// AUTH is the upper-case 32-character MD5 of CHECK, USER, TOKEN+1 and PASSWORD joined
			// in that order, the same recipe as in SetProject.
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();
			
			String url = String.format("%s/EXEAPP_SETROLE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s", Constant.WebServer, Constant.USER,Constant.TOKEN+1,
					Constant.CHECK,strauth,Constant.PROJECTID,Constant.Role,Constant.RoleClass);
			
			Log4j_android.getInstance().info("SetRole,url:"+url);
			
			rtn = Http.Get(url);
			// An empty reply body is swapped for "{}" so callers can still parse it as an empty
			// JSON object.
			if(rtn.rtnStr.equals(""))
			{
				rtn.rtnStr = "{}";
			}
		}
		return rtn;
	}

}
