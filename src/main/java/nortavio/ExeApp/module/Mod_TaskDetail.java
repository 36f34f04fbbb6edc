/*
 * Handles task-detail requests from the survey screen, each taking a JSONObject of parameters and
 * returning a returnObj. GetTaskDetail and GetQuestionDetail run their lookup on a new thread and
 * deliver the JSON reply as a broadcast on the nortavio.ExeApp.survey.receiver action, so the
 * returnObj they hand back carries no result. GetResourceUrl, SaveFormdata and SetImgStatus answer
 * synchronously in rtnStr, and the last two also store values in static Constant fields. GPSDepose
 * only broadcasts a notice.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.QuestionDetailMgr;
import nortavio.ExeApp.bus.TaskDeatilMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

/**
 * Mod_TaskDetail 任务处理类
 * */
public class Mod_TaskDetail {

  	private DBHelper dbHelper = DBHelper.getInstance();
	/**
	 * Set only by the one-argument constructor; the no-argument one leaves it null.
	 */
	private MainActivity m_MainActivity;

	public Mod_TaskDetail() {
		
	}
	
	public Mod_TaskDetail(MainActivity activity){
		m_MainActivity = activity;
	}
	
	/**
	 * 拉取任务信息，结果通过广播返回
	 * @throws JSONException 
	 * */
	public returnObj GetTaskDetail(JSONObject param) throws JSONException {
		// Returned before the worker thread finishes, so callers must wait for the broadcast with
		// cmd mod_taskDetail_showDetail.
		returnObj result = new returnObj();
		
		//参数验证。
		final String sampleid = param.getString("sampleid");
		final String workId = param.getString("workid");
		final String questionItem = param.getString("questionitem");
		
		// A missing sampleid, workid or questionitem makes getString throw before any thread
		// starts.
		new Thread(){
			@Override
			public void run() {
				returnObj retobj = new returnObj();
				// Error template, filled as {'C':13000,'result':<rtnInt>} when the lookup fails or
				// anything throws; on success it is replaced by the whole JSON object.
				String rs="{'C':%d,'result':%d}";
				try{
					TaskDeatilMgr mgr = new TaskDeatilMgr();
					retobj = mgr.GetTaskDetail(workId, questionItem);
					LoginMgr.UpdateParam();
					if(retobj.rtnBool){
						JSONObject resObj = new JSONObject(retobj.rtnStr);
						resObj.put("C", MsgCMD.mod_taskDetail_showDetail);
						resObj.put("result", retobj.rtnInt);
						
						resObj.put("head", Constant.WebServer+"/resource/"+Constant.PROJECTID);
						resObj.put("RoleClass", Constant.RoleClass);  
						resObj.put("ShowVersion",Constant.SHOWVERSION);  
						resObj.put("SaveVideo", Constant.SaveVideo);
						resObj.put("Role", Constant.Role);
						resObj.put("StoreManagerRole", Constant.StoreManagerRole);
						resObj.put("TimeSlot", Constant.TimeSlot);
						resObj.put("StartTips", Constant.StartTips);
						resObj.put("NowDate", Constant.NowDate);
						
						// ISSENDSHOW becomes "1" only when RoleClass is "1" and the cached
						// NOTICECONTACTS text holds a non-empty NOTICECONTACTS array; malformed
						// cached text throws and the error template is sent.
						String ISSENDSHOW="0";
						DataCacheMgr dacMgr = new DataCacheMgr();
						if(Constant.RoleClass.equals("1")){
							String NOTICECONTACTS = dacMgr.GetContent("NOTICECONTACTS");
							if(NOTICECONTACTS!=null && !NOTICECONTACTS.trim().isEmpty() && new JSONObject(NOTICECONTACTS).getJSONArray("NOTICECONTACTS").length()>0){
								ISSENDSHOW="1";
							}			
						}
						resObj.put("ISSENDSHOW", ISSENDSHOW);
						
						JSONObject Tkparam = new JSONObject();
				    	Tkparam.put("ProjectId", Constant.PROJECTID);  //项目编号
				    	Tkparam.put("SampleId", sampleid);  //样本编号
				    	Tkparam.put("WorkId", workId);  //任务编号
				    	Tkparam.put("QuestionItem", questionItem);  //题目编号
				    	Tkparam.put("AddUser", Constant.USER);  //提交用户
				    	Tkparam.put("Status", "0");
				    	resObj.put("TaskCon", dacMgr.GetTaskCon(Tkparam));
						rs = resObj.toString();
					}
				}catch(Exception e){
					Log4j_android.getInstance().error("GetTaskDetail", e);
		 			retobj.rtnInt = MsgCMD.sysException;
		 			retobj.rtnBool = false;
				}
				// The catch clears rtnBool so no half-built success reply is sent; rs still holds
				// the template because it is replaced only as the last step of the try.
				if(!retobj.rtnBool)
					rs = String.format(rs, 13000, retobj.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_taskDetail_showDetail);
				intent.putExtra("message", rs);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();	

		return result;
	}
	
	/**
	 * 拉取任务资源地址
	 * @throws JSONException 
	 * */
	public returnObj GetResourceUrl(JSONObject param) throws JSONException {
		returnObj result = new returnObj();
		result.rtnBool = true;
		// The same TOKEN+1 expression feeds both AUTH and the TOKEN query value so they match;
		// both use values read before LoginMgr.UpdateParam runs below.
		String AUTH = Util.MD5(Constant.CHECK+Constant.USER+(Constant.TOKEN+1)+Constant.PASSWORD, 32).toUpperCase();
		// For url "/a.png" and PROJECTID "P" this gives "/resource/P/a.png"; the log line leaves
		// out the query, so USER, TOKEN and AUTH are not logged.
		String url = "/resource/"+Constant.PROJECTID+param.getString("url");
		String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s",Constant.WebServer,url,Constant.USER,(Constant.TOKEN+1),Constant.CHECK,AUTH);
		Log4j_android.getInstance().info("weburl:"+Constant.WebServer+url);
		String rs = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}",13001,9000,url,weburl);
		result.rtnStr=rs;
		
		LoginMgr.UpdateParam();
		return result;
	}
	
	/**
	 * 拉取任务问题明细，结果通过广播返回
	 * @throws JSONException 
	 * */
	public returnObj GetQuestionDetail(JSONObject param) throws JSONException {
		returnObj result = new returnObj();
		
		//参数验证。
		final String sampleId = param.getString("sampleid");
		final String questionItem = param.getString("questionitem");
		
		new Thread(){
			@Override
			public void run() {
				returnObj retobj = new returnObj();
				// Same flow as GetTaskDetail, but failures report C 13002 and head is a
				// server-relative path rather than a full URL.
				String rs="{'C':%d,'result':%d}";
				try{
					QuestionDetailMgr mgr = new QuestionDetailMgr();
					retobj = mgr.GetQuestionDetail(sampleId, questionItem);
					LoginMgr.UpdateParam();
					if(retobj.rtnBool){
						JSONObject resObj = new JSONObject(retobj.rtnStr);
						resObj.put("C", MsgCMD.mod_taskDetail_gethtml);
						resObj.put("result", retobj.rtnInt);
						resObj.put("head", "/resource/"+Constant.PROJECTID);
						rs = resObj.toString();
					}
				}catch(Exception e){
					Log4j_android.getInstance().error("GetQuestionDetail", e);
		 			retobj.rtnInt = MsgCMD.sysException;
		 			retobj.rtnBool = false;
				}
				if(!retobj.rtnBool)
					rs = String.format(rs, 13002, retobj.rtnInt);
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_taskDetail_gethtml);
				intent.putExtra("message", rs);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();	

		return result;
	}
	
	/**
	 * 保存查询条件
	 * @throws JSONException 
	 * */
	public returnObj SaveFormdata(JSONObject param) throws JSONException {
		returnObj result = new returnObj();
		//参数验证。
		Constant.SEARCH = param.getString("Search");
		// Constant.SEARCH is static, so the saved criteria stay for later readers until
		// overwritten; the reply echoes the stored value.
		result.rtnBool = true;
		JSONObject retobj = new JSONObject();
		retobj.put("C", MsgCMD.mod_task_saveSearch);
		retobj.put("result", MsgCMD.OptSuc);
		retobj.put("Search", Constant.SEARCH);
		result.rtnStr = retobj.toString();
		
		return result;
	}
	
	/**
	 * 设置IMG显示状态
	 * @throws JSONException 
	 * */
	public returnObj SetImgStatus(JSONObject param) throws JSONException {
		returnObj result = new returnObj();
		//参数验证。
		Constant.ImgStatus = param.getString("ImgStatus");
		Log4j_android.getInstance().info("图片状态:"+Constant.ImgStatus);
		// As in SaveFormdata, the value lives in a static field and the synchronous reply echoes
		// it.
		result.rtnBool = true;
		JSONObject retobj = new JSONObject();
		retobj.put("C", MsgCMD.mod_taskDetail_SetImgStatus);
		retobj.put("result", MsgCMD.OptSuc);
		retobj.put("ImgStatus", Constant.ImgStatus);
		result.rtnStr = retobj.toString();
		return result;
	}
	
	/**
	 * 广播GPS处理通知
	 * @return returnObj
	 * @throws Exception 
	 * */
	public returnObj GPSDepose(JSONObject param) throws Exception {
		returnObj result = new returnObj();
		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		// A missing WORKID throws before anything is broadcast; unlike the other replies, this
		// intent carries no message extra.
		intent.putExtra("WORKID", param.getString("WORKID"));
		intent.putExtra("cmd", MsgCMD.mod_taskDetail_GPSDepose);
		DBHelper.Get_Context().sendBroadcast(intent);
		return result;
	}

}
