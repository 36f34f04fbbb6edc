/*
 * Sends task-check actions for the current project and role to the web server: creating a task
 * with a posted body, uploading a file as a resource of a work item, and querying a task's status.
 * Each method returns NetworkError without any request when the network check fails, otherwise the
 * returnObj produced by Http. Credentials, project and role come from static fields in Constant,
 * so they must be set before these calls.
 */
package nortavio.ExeApp.bus;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class TaskCheckMgr {
	/**
	 * Posts body to EXEAPP_CREATETASK; only questionItem is percent-encoded, so the other
	 * arguments go into the query string as given.
	 */
	public returnObj CREATETASK(String sampleid,String workid,String phase,String state,String body,String questionItem)
	{
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} 
		else 
		{
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();
			
			String url = String.format("%s/EXEAPP_CREATETASK?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&SAMPLEID=%s&WORKID=%s&PHASE=%s&STATE=%s&ROLE=%s&ROLECLASS=%s&QUESTIONITEM=%s", Constant.WebServer,
					Constant.USER,Constant.TOKEN+1,Constant.CHECK,strauth,Constant.PROJECTID,sampleid,workid,phase,state,Constant.Role,Constant.RoleClass,Uri.encode(questionItem));
			
			Log4j_android.getInstance().info("EXEAPP_CREATETASK,url:"+url);
			
			rtn = Http.Post(url,body);
		}
		
		return rtn;
		
	}
	
	/**
	 * Uploads the file at fPth through Http.PostFile in a map keyed by the resource id, with
	 * WORKID and Type=0 in the URL.
	 */
	public returnObj PostFile(String workid, String reourceid, String fPth) {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} 
		else 
		{
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();
			
			String url = String.format("%s/EXEAPP_ADDRESOURCE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&WORKID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&RESOURCEID=%s&Type=0", Constant.WebServer,
					Constant.USER,Constant.TOKEN+1,Constant.CHECK,strauth,workid,Constant.PROJECTID,Constant.Role,Constant.RoleClass,reourceid);
			
			Log4j_android.getInstance().info("TaskCheck_PostFile,url:"+url);
	
			Map<String, File> param = new HashMap<String, File>();
			File file = new File(fPth);
			// The map holds a single entry, so the resource id is both the RESOURCEID parameter
			// and the key the file is filed under.
			param.put(reourceid, file);
			rtn = Http.PostFile(url, null, param);
			Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtn.rtnInt,rtn.rtnStr));
		}
		
		return rtn;

	}
	
	/**
	 * The work id is sent under the ACTIONID parameter, and the result code and text are logged
	 * after the GET.
	 */
	public returnObj GETTASKSTATUS(String workid,String questionItem)
	{
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} 
		else 
		{
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();
			
			String url = String.format("%s/EXEAPP_GETTASKSTATUS?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ACTIONID=%s&QUESTIONITEM=%s", Constant.WebServer,
					Constant.USER,Constant.TOKEN+1,Constant.CHECK,strauth,Constant.PROJECTID,workid,Uri.encode(questionItem));
			
			Log4j_android.getInstance().info("GETTASKSTATUS,url:"+url);
			
			rtn = Http.Get(url);
			
			Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtn.rtnInt,rtn.rtnStr));
		}
		
		return rtn;
		
	}
	
	
}
