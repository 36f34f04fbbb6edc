/*
 * Handles project choice: the list comes from the data cache, and the chosen Constant.PROJECTID is
 * sent to the web server in a signed GET.
 */
package nortavio.ExeApp.bus;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class SetProjectMgr {
	
	/**
	 * Reports success with the cached "PROJECTLIST" text and makes no request, yet a failed
	 * network check still returns NetworkError.
	 */
	public returnObj GetProjectList(){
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
			rtn.rtnStr =cache.GetContent("PROJECTLIST");
		}
		return rtn;
	}
	
	public returnObj SetProject(){
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} 
		else 
		{
			// TOKEN + 1 is bracketed so it adds as a number first: with TOKEN 5 the key holds "6",
			// not "51", matching TOKEN=6 in the URL.
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();
			
			String url = String.format("%s/EXEAPP_SETPROJECT?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s", Constant.WebServer, Constant.USER,Constant.TOKEN+1,
					Constant.CHECK,strauth,Constant.PROJECTID);
			
			Log4j_android.getInstance().info("SetProject,url:"+url);
			
			rtn = Http.Get(url);
		}
		
		Log4j_android.getInstance().info("---"+rtn);
		return rtn;
	}

}
