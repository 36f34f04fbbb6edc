/*
 * Wraps the server's notice endpoints: the notice list, notice detail, replies, reply history,
 * sending, custom sending, marking as read, and attaching files to a reply or a send. Every method
 * follows the same sequence. It returns a network-error result when Http.CheckNework fails.
 * Otherwise it builds a one-off auth hash from the Constant credentials, formats a query URL with
 * the project and role values, and logs it. It then makes one GET, POST or file upload through
 * Http, logs the result code and text, and returns the Http result unchanged. The class holds no
 * fields; all shared values are read from Constant.
 */
package nortavio.ExeApp.bus;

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

public class NoticeMgr {
	
	/**
	 * 获取站内消息列表
	 * @return
	 */
	public returnObj GETNOTICELIST(){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			// On a failed network check only rtnInt is set, and the method returns before any URL
			// is built or logged.
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		// The increment is local, so Constant.TOKEN is only read, never written. If TOKEN is 7,
		// the request carries TOKEN=8 and the hash input contains "8".
		int newToken = Constant.TOKEN + 1;
        // The hash input is CHECK, USER, the incremented token and PASSWORD joined in that order
        // with no separators. Changing the order or the token value changes AUTH, so it must match
        // what the server recomputes from the same query fields.
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// STATUS is always sent as the fixed value 2. The other values, including the int token
		// through %s, are inserted into the query as they are, without URL encoding.
		String url = String.format(
				"%s/EXEAPP_GETNOTICELIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&STATUS=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,
				Constant.PROJECTID, "2", Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("GETNOTICELIST,url:" + url);
		// 请求接口
		rtnObj = Http.Get(url);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		// Unlike the report and sample managers, an empty or null rtnStr is passed back as it is,
		// not replaced with "{}".
		return rtnObj;
	}
	
	/**
	 * 获取站内消息详情
	 * @return
	 */
	public returnObj GETNOTICEDETAIL(String NOTICEID){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// NOTICEID goes into the query unencoded, so the caller must pass a value that is already
		// valid in a URL.
		String url = String.format(
				"%s/EXEAPP_GETNOTICEDETAIL?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NOTICEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,
				NOTICEID, Constant.PROJECTID, Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("GETNOTICEDETAI,url:" + url);
		// 请求接口
		rtnObj = Http.Get(url);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 回复站内消息
	 * @param NOTICEID：消息ID
	 * @param BODY：回复内容
	 * @return
	 */
	public returnObj NoticeReply(String NOTICEID,String BODY){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Only NOTICEID travels in the query string; the reply text is carried separately as the
		// POST body.
		String url = String.format(
				"%s/EXEAPP_NOTICEREPLY?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NOTICEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, 
				NOTICEID, Constant.PROJECTID, Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("NoticeReply,url:" + url);
		// 请求接口
		rtnObj = Http.Post(url, BODY);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 回复站内消息的资源文件
	 * @param NOTICEID：消息ID
	 * @param resourceId：文件ID
	 * @param filePath：文件路径
	 * @return
	 */
	public returnObj PostFile(String NOTICEID,String resourceId,String filePath){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// The upload goes to the shared resource endpoint with Type=1 and the resourceId as
		// RESOURCEID. The same resourceId is also the key of the file part below, so both name the
		// same resource.
		String url = String.format(
				"%s/EXEAPP_ADDRESOURCE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NOTICEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&RESOURCEID=%s&Type=1",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,NOTICEID,Constant.PROJECTID,
				Constant.Role, Constant.RoleClass,resourceId);
		// 记录日志
		Log4j_android.getInstance().info("NoticeReply_PostFile,url:" + url);
		
		// The map always holds exactly one entry. new File only wraps the path and does not check
		// that the file exists, but a null filePath throws NullPointerException here before any
		// request is made.
		Map<String, File> fileMap = new HashMap<String, File>();
		fileMap.put(resourceId, new File(filePath));
		// 请求接口
		rtnObj = Http.PostFile(url, null, fileMap);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 获取回复消息列表
	 * @return
	 */
	public returnObj GetReplyMsg(String NOTICEID){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Reads the reply history for one notice over GET; the response text is returned without a
		// "{}" fallback.
		String url = String.format(
				"%s/EXEAPP_GETREPLYMSG?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NOTICEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,NOTICEID,Constant.PROJECTID,
				Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("GetReplyMsg,url:" + url);
		// 请求接口
		rtnObj = Http.Get(url);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 发送站内消息
	 * @return
	 */
	public returnObj NoticeSend(String NOTICEID,String BODY){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Same endpoint shape as the reply call, but with PROJECTID placed before NOTICEID. The
		// server reads parameters by name, so only the endpoint name and the BODY post differ in
		// effect.
		String url = String.format(
				"%s/EXEAPP_SENDNOTICE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&NOTICEID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				NOTICEID, Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("NoticeSend,url:" + url);
		// 请求接口
		rtnObj = Http.Post(url, BODY);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 发送站内消息（文本）
	 * @param BODY
	 * @return
	 */
	public returnObj CusNoticeSend(String BODY){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// The only query parameters are the common auth, project and role ones, with no NOTICEID;
		// all message content travels in BODY.
		String url = String.format(
				"%s/EXEAPP_SENDCUSNOTICE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("NoticeSend,url:" + url);
		// 请求接口
		rtnObj = Http.Post(url, BODY);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 发送站内消息资源文件
	 * @param NOTICEID：消息ID
	 * @param resourceId：文件ID
	 * @param filePath：文件路径
	 * @return
	 */
	public returnObj PostFile_Send(String NOTICEID,String resourceId,String filePath){
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Identical to the reply upload URL except for the trailing SENDSIGN=1, which is the only
		// field here that tells this upload apart from a reply attachment.
		String url = String.format(
				"%s/EXEAPP_ADDRESOURCE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NOTICEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&RESOURCEID=%s&Type=1&SENDSIGN=1",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,NOTICEID,Constant.PROJECTID,
				Constant.Role, Constant.RoleClass,resourceId);
		// 记录日志
		Log4j_android.getInstance().info("NoticeSend_PostFile,url:" + url);
		
		// Same single-entry file map as the reply upload; a null filePath fails here with
		// NullPointerException.
		Map<String, File> fileMap = new HashMap<String, File>();
		fileMap.put(resourceId, new File(filePath));
		// 请求接口
		rtnObj = Http.PostFile(url, null, fileMap);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}
	
	/**
	 * 设置消息查看状态（未读变已读）
	 * @return
	 */
	public returnObj SetReadStatus(String NOTICEID){
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Marking as read is sent as a GET with the notice id in the query; no body is posted.
		String url = String.format(
				"%s/EXEAPP_NOTICESETREADSTATUS?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&NOTICEID=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,NOTICEID,
				Constant.PROJECTID, Constant.Role, Constant.RoleClass);
		// 记录日志
		Log4j_android.getInstance().info("GETNOTICEDETAI,url:" + url);
		// 请求接口
		rtnObj = Http.Get(url);
		//记录日志
		Log4j_android.getInstance().info(String.format("result:%d,desc:%s",rtnObj.rtnInt, rtnObj.rtnStr));
		return rtnObj;
	}

}
