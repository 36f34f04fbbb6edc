/*
 * Turns JSON command packets from the survey screen into task, appeal and question-detail work,
 * and hands results back through broadcasts with action nortavio.ExeApp.survey.receiver. List
 * requests whose type is not "1" answer from the DataCacheMgr cache when it holds content.
 * Otherwise a background thread calls TaskMgr or QuestionDetailMgr, caches successful payloads,
 * adds display fields from Constant and broadcasts. Some replies travel in the intent's message
 * extra; others are left in Constant.MSG, and only the GETMSG marker is broadcast. Capture methods
 * store their target path in the shared Constant.RecordPath, which EndRecord later reads back.
 */
package nortavio.ExeApp.module;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.QuestionDetailMgr;
import nortavio.ExeApp.bus.TaskMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.FileUtils;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

/**
 * Keeps no per-request state of its own: every reply is built fresh, and anything shared between
 * calls lives in static Constant fields or in the DataCacheMgr cache.
 */
public class Mod_Task {
	/**
	 * Activity used for package lookups, dialogs, permission requests and starting the camera and
	 * call activities; broadcasts go through DBHelper.Get_Context() instead.
	 */
	private MainActivity m_MainActivity;
	private DBHelper dbHelper;
	
	public Mod_Task(MainActivity context){
		m_MainActivity = context;
	}
	
	//获取未解决任务列表
	public returnObj GetUnsolve(JSONObject obj) throws JSONException{
		// Constant.VERSION is refreshed before the branch, so both reply paths see it. With type
		// other than "1" and a non-empty UNSOLVETASK cache, the reply is built on this thread
		// after the matching entries are marked read. Otherwise a thread fetches a fresh list.
		// Either way the caller gets an empty returnObj, and the payload arrives through
		// Constant.MSG plus the GETMSG broadcast.
		Constant.VERSION = getVersion();
		returnObj rtnObj = new returnObj();
		String type = obj.getString("type");
		if(!type.equals("1")){
			DataCacheMgr dataCacheMgr = new DataCacheMgr();
			String strjson = dataCacheMgr.GetContent("UNSOLVETASK"); 
			if(!strjson.equals("")){
				rtnObj.rtnBool = true;
				JSONObject jsonobj;
				jsonobj = new JSONObject(strjson);
				
				// The three match keys are read only on the cached path, so a type "1" packet need
				// not carry them; a missing key here throws JSONException out of GetUnsolve.
				String SAMPLEID = obj.getString("sampleid");
				String WORKID = obj.getString("workid");
				String QUESTIONITEM = obj.getString("questionitem");
				JSONArray bigUnsolvedArr = jsonobj.getJSONArray("UNSOLVED");
				if(bigUnsolvedArr.length()>0){
					for(int i=0;i<bigUnsolvedArr.length();i++){
						JSONArray unsolvedArr = bigUnsolvedArr.getJSONObject(i).getJSONArray("LIST");
						for(int j=0;j<unsolvedArr.length();j++){
							// Every task entry whose SAMPLEID, WORKID and QUESTIONITEM all equal
							// the request is flagged READSTATUS "1". Several matches are all
							// flagged, and with no match the cache is written back unchanged.
							if(unsolvedArr.getJSONObject(j).getString("SAMPLEID").equals(SAMPLEID) && unsolvedArr.getJSONObject(j).getString("WORKID").equals(WORKID) && unsolvedArr.getJSONObject(j).getString("QUESTIONITEM").equals(QUESTIONITEM)){
								unsolvedArr.getJSONObject(j).put("READSTATUS", "1");
							}
						}
					}
				}
				
				JSONArray smallUnsolvedArr = jsonobj.getJSONArray("UNSOLVED_NOTICE");
				if(smallUnsolvedArr.length()>0){
					for(int i=0;i<smallUnsolvedArr.length();i++){
						JSONArray unsolvedArr = smallUnsolvedArr.getJSONObject(i).getJSONArray("LIST");
						for(int j=0;j<unsolvedArr.length();j++){
							// Notice entries hold the question item as the part of TITLE before
							// the first "$", so "A12$text" yields "A12". A TITLE with no "$"
							// yields "", which can only match an empty QUESTIONITEM.
							int index = unsolvedArr.getJSONObject(j).getString("TITLE").indexOf("$");
							String Title = "";
							if(index >= 0){
								Title = unsolvedArr.getJSONObject(j).getString("TITLE").substring(0, index);
							}else{
								Title = "";
							}
							if(unsolvedArr.getJSONObject(j).getString("SAMPLEID").equals(SAMPLEID) && unsolvedArr.getJSONObject(j).getString("WORKID").equals(WORKID) && Title.equals(QUESTIONITEM)){
								unsolvedArr.getJSONObject(j).put("READSTATUS", "1");
							}
						}
					}
				}
				// The marked JSON is written back before the reply is built, so the READSTATUS
				// flags persist for later cached reads.
				dataCacheMgr.update("UNSOLVETASK", jsonobj.toString());
				
				JSONObject jo;
				// The reply is parsed again from what was just stored. The unread counters are
				// copied as stored, since marking entries here does not change them, and getString
				// throws if either is missing.
				jo = new JSONObject(dataCacheMgr.GetContent("UNSOLVETASK"));
				jo.put("C", MsgCMD.mod_task_unsolve);
				jo.put("result", MsgCMD.OptSuc);
				Constant.TASKUNREAD = jo.getString("TASKUNREAD");
				Constant.NOTICEUNREAD = jo.getString("NOTICEUNREAD");
				// The display name prefers PROJECTREMARK and falls back to PROJECTNAME only when
				// the remark is empty; the same rule repeats in every list reply below.
				String projectName ="";
				if(!Constant.PROJECTREMARK.equals("")){
					projectName += Constant.PROJECTREMARK;
				}else{
					projectName += Constant.PROJECTNAME;
				}
				jo.put("projectName", projectName);
				jo.put("ManagerRole",Constant.MANAGERROLE);
				jo.put("IsShowOpt",Constant.ISSHOWOPT);
				jo.put("ShowVersion",Constant.SHOWVERSION);
				jo.put("Role",Constant.Role);
				
				int len = jo.toString().length();
				Log4j_android.getInstance().info("长度:"+len);
				// The payload goes into the shared Constant.MSG before the broadcast is sent. The
				// intent carries only the command and the GETMSG marker, so each GETMSG reply
				// replaces the previous Constant.MSG.
				Constant.MSG = jo.toString();
				
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_task_unsolve);
				intent.putExtra("message","GETMSG");
				DBHelper.Get_Context().sendBroadcast(intent);
				
				rtnObj = new returnObj();
				return rtnObj;
				
			}
		}
		
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				// Failure template, filled in below with this command's code and rtnInt, for
				// example {'C':12000,'result':<sysException>} after an exception.
				String msg = "{'C':%d,'result':%d}";
				try { 
					TaskMgr taskMgr = new TaskMgr();
					// LoginMgr.UpdateParam runs whatever the fetch returned. The cache is replaced
					// only when rtnInt equals OptSuc, so a failed fetch leaves the previous list
					// for the next cached read.
					rtnObj = taskMgr.GetUnsolve();
					LoginMgr.UpdateParam();
					if(rtnObj.rtnInt==MsgCMD.OptSuc){
						DataCacheMgr DataCache = new DataCacheMgr();
						DataCache.update("UNSOLVETASK", rtnObj.rtnStr);
					}
					
					// rtnBool, not rtnInt, decides whether rtnStr is parsed as the reply; when
					// rtnBool is false the failure template is sent even if rtnStr holds text.
					if(rtnObj.rtnBool){
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						Constant.TASKUNREAD = jo.getString("TASKUNREAD");
						Constant.NOTICEUNREAD = jo.getString("NOTICEUNREAD");
						jo.put("C", MsgCMD.mod_task_unsolve);
						jo.put("result", rtnObj.rtnInt);
						String projectName ="";
						if(!Constant.PROJECTREMARK.equals("")){
							projectName += Constant.PROJECTREMARK;
						}else{
							projectName += Constant.PROJECTNAME;
						}
						jo.put("projectName", projectName);
						jo.put("ManagerRole",Constant.MANAGERROLE);
						jo.put("IsShowOpt",Constant.ISSHOWOPT);
						jo.put("ShowVersion",Constant.SHOWVERSION);
						jo.put("Role",Constant.Role);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetUnsolve", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 12000, rtnObj.rtnInt);
				}
				
				Constant.MSG = msg;
				
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_task_unsolve);
				intent.putExtra("message","GETMSG");
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnObj;
	}
	
	//获取已解决任务列表
	public returnObj GetSolve(JSONObject obj) throws JSONException{
		// Always fetches in the background and has no cached path. Only status "2" with an OptSuc
		// result overwrites UNSOLVETASK, the same cache slot that GetUnsolve and
		// GetSampleList_data read.
		returnObj rtnObj = new returnObj();
		final String status = obj.getString("status");
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					TaskMgr taskMgr = new TaskMgr();
					rtnObj = taskMgr.GetSolve(status);
					if(status.equals("2")&& rtnObj.rtnInt==MsgCMD.OptSuc){
						DataCacheMgr DataCache = new DataCacheMgr();
						DataCache.update("UNSOLVETASK", rtnObj.rtnStr);
					}
					// Unlike GetUnsolve, this reply adds SmartRetail_PS and leaves
					// Constant.TASKUNREAD and NOTICEUNREAD untouched.
					if(rtnObj.rtnBool){
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_task_solve);
						jo.put("result", rtnObj.rtnInt);
						String projectName ="";
						if(!Constant.PROJECTREMARK.equals("")){
							projectName += Constant.PROJECTREMARK;
						}else{
							projectName += Constant.PROJECTNAME;
						}
						jo.put("projectName", projectName);
						jo.put("ManagerRole",Constant.MANAGERROLE);
						jo.put("SmartRetail_PS", Constant.SmartRetail_PS);
						jo.put("IsShowOpt",Constant.ISSHOWOPT);
						jo.put("ShowVersion",Constant.SHOWVERSION);
						jo.put("Role",Constant.Role);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetSolve", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					// Failure replies use command 12001.
					msg = String.format(msg, 12001, rtnObj.rtnInt);
				}
				
				Constant.MSG = msg;
				
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_task_solve);
				intent.putExtra("message","GETMSG");
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnObj;
	}
	
	//获取版本号
	public String getVersion(){
		// Returns the installed package's versionName, or "" when the lookup throws; callers store
		// the result in Constant.VERSION without checking it.
		String version = "";
		try {
			PackageInfo pi=m_MainActivity.getPackageManager().getPackageInfo(m_MainActivity.getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			Log4j_android.getInstance().error("BroadcastReceiver", e);
		}
		return version;
	}
	
	//获取拜访列表数据
	public returnObj GetSampleList_data(JSONObject pak) throws JSONException{
		// Uses the same cache-or-fetch split as GetUnsolve, keyed on type and the UNSOLVETASK
		// cache. It replies under mod_task_getSampleList and adds ShowAppealRole, SmartRetail_PS,
		// the requested state and the saved search. The cached path marks nothing as read.
		Constant.VERSION = getVersion();
		returnObj rtnObj = new returnObj();
		String State = pak.getString("state");
		String type = pak.getString("type");
		if(!type.equals("1")){
			DataCacheMgr dataCacheMgr = new DataCacheMgr();
			String strjson = dataCacheMgr.GetContent("UNSOLVETASK"); 
			if(!strjson.equals("")){
				rtnObj.rtnBool = true;
				JSONObject jsonobj;
				jsonobj = new JSONObject(strjson);
				jsonobj.put("C", MsgCMD.mod_task_getSampleList);
				jsonobj.put("result", MsgCMD.OptSuc);
				Constant.TASKUNREAD = jsonobj.getString("TASKUNREAD");
				Constant.NOTICEUNREAD = jsonobj.getString("NOTICEUNREAD");
				String projectName ="";
				if(!Constant.PROJECTREMARK.equals("")){
					projectName += Constant.PROJECTREMARK;
				}else{
					projectName += Constant.PROJECTNAME;
				}
				String ShowAppealRole = Constant.SHOWAPPEALROLE;
				String Role = Constant.Role;
				jsonobj.put("projectName", projectName);
				jsonobj.put("ShowAppealRole",ShowAppealRole);
				jsonobj.put("SmartRetail_PS", Constant.SmartRetail_PS);
				jsonobj.put("ManagerRole",Constant.MANAGERROLE);
				jsonobj.put("IsShowOpt",Constant.ISSHOWOPT);
				jsonobj.put("ShowVersion",Constant.SHOWVERSION);
				jsonobj.put("Role",Role);
				jsonobj.put("State",State);
				// The cached path echoes Constant.SEARCH as saved by SaveSearch, until a fresh
				// fetch clears it.
				jsonobj.put("Search",Constant.SEARCH);
				
				Constant.MSG = jsonobj.toString();
				
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_task_getSampleList);
				intent.putExtra("message","GETMSG");
				
				// Only the reply length is logged, not its content.
				Log4j_android.getInstance().info(jsonobj.toString().length());
				DBHelper.Get_Context().sendBroadcast(intent);
				
				rtnObj = new returnObj();
				return rtnObj;
				
			}
		}
		
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					TaskMgr taskMgr = new TaskMgr();
					// The fresh path calls TaskMgr.GetUnsolve, so this list and the unsolved view
					// share one server call and one cache slot.
					rtnObj = taskMgr.GetUnsolve();
					LoginMgr.UpdateParam();
					if(rtnObj.rtnInt==MsgCMD.OptSuc){
						DataCacheMgr DataCache = new DataCacheMgr();
						DataCache.update("UNSOLVETASK", rtnObj.rtnStr);
					}
					
					if(rtnObj.rtnBool){
						String strjson = rtnObj.rtnStr;
						JSONObject jsonobj;
						jsonobj = new JSONObject(strjson);
						// A fresh fetch clears the saved search before it is echoed, so Search is
						// always "" in this reply.
						Constant.SEARCH = "";
						Constant.TASKUNREAD = jsonobj.getString("TASKUNREAD");
						Constant.NOTICEUNREAD = jsonobj.getString("NOTICEUNREAD");
						jsonobj.put("C", MsgCMD.mod_task_getSampleList);
						jsonobj.put("result", rtnObj.rtnInt);
						String projectName ="";
						if(!Constant.PROJECTREMARK.equals("")){
							projectName += Constant.PROJECTREMARK;
						}else{
							projectName += Constant.PROJECTNAME;
						}
						String ShowAppealRole = Constant.SHOWAPPEALROLE;
						String Role = Constant.Role;
						jsonobj.put("projectName", projectName);
						jsonobj.put("ShowAppealRole",ShowAppealRole);
						jsonobj.put("SmartRetail_PS", Constant.SmartRetail_PS);
						jsonobj.put("ManagerRole",Constant.MANAGERROLE);
						jsonobj.put("IsShowOpt",Constant.ISSHOWOPT);
						jsonobj.put("ShowVersion",Constant.SHOWVERSION);
						jsonobj.put("Role",Role);
						jsonobj.put("State",State);
						jsonobj.put("Search",Constant.SEARCH);
						msg = jsonobj.toString();
						
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetSampleList", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					// Failure replies use command 12002.
					msg = String.format(msg, 12002, rtnObj.rtnInt);
				}
				Constant.MSG = msg;
				
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_task_getSampleList);
				intent.putExtra("message","GETMSG");
				Log4j_android.getInstance().info(msg.length());
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnObj;
	}
	
	//获取拜访列表
	public returnObj GetSampleList(JSONObject pak) throws JSONException{
		// Shows at most one prompt per calendar day, and only to users whose Role appears in
		// StoreManagerRole, then loads the list. When no prompt is due, it falls straight through
		// to GetSampleList_data.
		try {
			DataCacheMgr dataCacheMgr = new DataCacheMgr();
			// An empty PromptTime means no prompt has been recorded yet.
			String PromptTime = dataCacheMgr.GetContent("PromptTime");       //存上次弹窗时间
			
			String NowDate = Constant.NowDate;                    //当前系统时间
			String TimeSlot = Constant.TimeSlot;                  //活动提示时间（一天只弹一次）
		
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		    // Both dates are parsed before any emptiness check. An empty or malformed NowDate or
		    // TimeSlot raises ParseException, which skips the prompt and just loads the list.
		    Date NowDay=dateFormat.parse(NowDate);          //当前系统日期
		    Date TimeSlotDay=dateFormat.parse(TimeSlot);
		    // A prompt is due when none was recorded or the recorded day differs from today; the
		    // yyyy-MM-dd pattern compares at day precision.
		    if(PromptTime.equals("") || (!PromptTime.equals("") && dateFormat.parse(PromptTime).getTime() != NowDay.getTime())){
			    if(!Constant.StoreManagerRole.equals("") && !Constant.TimeSlot.equals("")){
					// StoreManagerRole is a comma list matched exactly: "3,5" matches Role "5" but
					// not "55" or " 5".
					String[] StoreManagerRoles = Constant.StoreManagerRole.split(",");
					for(int i=0;i<StoreManagerRoles.length;i++){
						if(Constant.Role.equals(StoreManagerRoles[i])){
							String text = "";
							// Up to and including the TimeSlot day the start text is used, and
							// after it the end text; a day equal to TimeSlot picks StartTips. An
							// empty tip for the chosen side leaves text empty, and no dialog is
							// shown.
							if(NowDay.getTime() <= TimeSlotDay.getTime() && !Constant.StartTips.equals("")){   //活动开始时提示语
								text = Constant.StartTips;
							}else if(NowDay.getTime() > TimeSlotDay.getTime() && !Constant.EndTips.equals("")){    //活动结束时提示语
								text = Constant.EndTips;
							}
							
							if(!text.equals("")){
								AlertDialog.Builder builder = new AlertDialog.Builder(m_MainActivity);
								builder.setTitle("提示");
								builder.setMessage(text);
								builder.setPositiveButton("确定",new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface di, int i) 
									{
										di.dismiss();
										try {
											// The list is loaded only after OK is pressed; a
											// JSONException here is printed and the looper still
											// quits.
											GetSampleList_data(pak);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// Quitting the looper ends the Looper.loop call below,
										// which lets GetSampleList return.
										Looper.myLooper().quit();
									}
								});
								// The day is recorded before the dialog appears, so a second call
								// on the same day skips the prompt.
								dataCacheMgr.update("PromptTime", Constant.NowDate);
								// Looper.prepare gives the calling thread a message loop, so the
								// dialog can run while this method blocks in Looper.loop. It
								// throws if the thread already has a looper, so this path needs a
								// calling thread without one.
								Looper.prepare();
								builder.create().show();
								Looper.loop();
								// Returns an empty returnObj; the list reply is sent by
								// GetSampleList_data from the click handler.
								return new returnObj();
							}
						}
					}
			    }
		    }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return GetSampleList_data(pak);
	}
	
	/**
	 * Stores the filter in the shared Constant.SEARCH and answers synchronously in rtnStr instead
	 * of broadcasting; a missing Search key throws JSONException before anything changes.
	 */
	public returnObj SaveSearch(JSONObject pak) throws JSONException{
		returnObj rtnObj = new returnObj();
		Constant.SEARCH = pak.getString("Search");
		rtnObj.rtnBool = true;
		JSONObject jsonobj;
		jsonobj = new JSONObject();
		jsonobj.put("C", MsgCMD.mod_task_saveSearch);
		jsonobj.put("result", MsgCMD.OptSuc);
		jsonobj.put("Search",Constant.SEARCH);
		rtnObj.rtnStr = jsonobj.toString();
		return rtnObj;
	}
	
	//获取拜访列表，保存数据
	public String GetSampleListJson(String s) throws JSONException{
		// Builds a de-duplicated sample list from all task and notice groups and caches it under
		// SAMPLELISTOFTASK. A LinkedHashMap keyed by SAMPLEID keeps the first SAMPLENAME seen.
		// Output order is first appearance: UNSOLVED, then SOLVED, then the two notice arrays.
		String SAMPLELIST = "";
		JSONObject jo;
		jo = new JSONObject(s);

		LinkedHashMap<String, String> samplelist = new LinkedHashMap<String, String>();
		JSONArray bigUnsolvedArr = jo.getJSONArray("UNSOLVED");
		if(bigUnsolvedArr.length()>0){
			for(int i=0;i<bigUnsolvedArr.length();i++){
				JSONArray unsolvedArr = bigUnsolvedArr.getJSONObject(i).getJSONArray("LIST");
				if(unsolvedArr.length()>0){
					for(int j=0;j<unsolvedArr.length();j++){
						if(!samplelist.containsKey(unsolvedArr.getJSONObject(j).getString("SAMPLEID"))){
							samplelist.put(unsolvedArr.getJSONObject(j).getString("SAMPLEID"), unsolvedArr.getJSONObject(j).getString("SAMPLENAME"));
						}
					}
				}
			}
		}
		
		JSONArray bigSolvedArr = jo.getJSONArray("SOLVED");
		if(bigSolvedArr.length()>0){
			for(int i=0;i<bigSolvedArr.length();i++){
				JSONArray solvedArr = bigSolvedArr.getJSONObject(i).getJSONArray("LIST");
				if(solvedArr.length()>0){
					for(int j=0;j<solvedArr.length();j++){
						if(!samplelist.containsKey(solvedArr.getJSONObject(j).getString("SAMPLEID"))){
							samplelist.put(solvedArr.getJSONObject(j).getString("SAMPLEID"), solvedArr.getJSONObject(j).getString("SAMPLENAME"));
						}
					}
				}
			}
		}
				
		// UNSOLVED_NOTICE gates both notice arrays; when it is present, SOLVED_NOTICE must be
		// present too or getJSONArray throws JSONException.
		if(jo.has("UNSOLVED_NOTICE")){
			JSONArray smallUnsolvedArr = jo.getJSONArray("UNSOLVED_NOTICE");
			if(smallUnsolvedArr.length()>0){
				for(int i=0;i<smallUnsolvedArr.length();i++){
					JSONArray unsolvedArr = smallUnsolvedArr.getJSONObject(i).getJSONArray("LIST");
					if(unsolvedArr.length()>0){
						for(int j=0;j<unsolvedArr.length();j++){
							if(!samplelist.containsKey(unsolvedArr.getJSONObject(j).getString("SAMPLEID"))){
								samplelist.put(unsolvedArr.getJSONObject(j).getString("SAMPLEID"), unsolvedArr.getJSONObject(j).getString("SAMPLENAME"));
							}
						}
					}
				}
			}
			
			JSONArray smallSolvedArr = jo.getJSONArray("SOLVED_NOTICE");
			if(smallSolvedArr.length()>0){
				for(int i=0;i<smallSolvedArr.length();i++){
					JSONArray solvedArr = smallSolvedArr.getJSONObject(i).getJSONArray("LIST");
					if(solvedArr.length()>0){
						for(int j=0;j<solvedArr.length();j++){
							if(!samplelist.containsKey(solvedArr.getJSONObject(j).getString("SAMPLEID"))){
								samplelist.put(solvedArr.getJSONObject(j).getString("SAMPLEID"), solvedArr.getJSONObject(j).getString("SAMPLENAME"));
							}
						}
					}
				}
			}
		}
		
		// Each pair goes through JSONObject.quote, so quotes in ids or names are escaped. Two
		// samples give "{…},{…},", and the trailing comma is cut below; with no samples the list
		// is an empty array.
		for(String key:samplelist.keySet()){
			SAMPLELIST +="{\"SAMPLEID\":"+JSONObject.quote(key)+",\"SAMPLENAME\":"+JSONObject.quote(samplelist.get(key))+"},";
		}
		if(!SAMPLELIST.equals("")){
			SAMPLELIST = SAMPLELIST.substring(0, SAMPLELIST.length()-1);
		}
		// The unread counters are copied from the input as string values, and the built text, not
		// a parsed object, is both cached and returned.
		SAMPLELIST = "{\"SAMPLELIST\":["+SAMPLELIST+"],\"TASKUNREAD\":\""+jo.getString("TASKUNREAD")+"\",\"NOTICEUNREAD\":\""+jo.getString("NOTICEUNREAD")+"\"}";
		DataCacheMgr dataCache = new DataCacheMgr();
		dataCache.update("SAMPLELISTOFTASK", SAMPLELIST);
		return SAMPLELIST;
	}
	
	//获取拜访列表，保存数据
	public String GetSampleListJson_backup(String s) throws JSONException{
		// Same output format and cache key as GetSampleListJson, but it reads one flat TASKLIST
		// array instead of the grouped LIST arrays.
		String SAMPLELIST = "";
		JSONObject jo;
		jo = new JSONObject(s);
		JSONArray taskList = jo.getJSONArray("TASKLIST");
		LinkedHashMap<String, String> samplelist = new LinkedHashMap<String, String>();
		if(taskList.length()>0){
			for(int i=0;i<taskList.length();i++){
				if(!samplelist.containsKey(taskList.getJSONObject(i).getString("SAMPLEID"))){
					samplelist.put(taskList.getJSONObject(i).getString("SAMPLEID"), taskList.getJSONObject(i).getString("SAMPLENAME"));
				}
			}
		}
		for(String key:samplelist.keySet()){
			SAMPLELIST +="{\"SAMPLEID\":"+JSONObject.quote(key)+",\"SAMPLENAME\":"+JSONObject.quote(samplelist.get(key))+"},";
		}
		if(!SAMPLELIST.equals("")){
			SAMPLELIST = SAMPLELIST.substring(0, SAMPLELIST.length()-1);
		}
		SAMPLELIST = "{\"SAMPLELIST\":["+SAMPLELIST+"],\"TASKUNREAD\":\""+jo.getString("TASKUNREAD")+"\",\"NOTICEUNREAD\":\""+jo.getString("NOTICEUNREAD")+"\"}";
		DataCacheMgr dataCache = new DataCacheMgr();
		dataCache.update("SAMPLELISTOFTASK", SAMPLELIST);
		return SAMPLELIST;
	}
	
	/**
	 * With type other than "1" and a non-empty GetAppealList cache, it answers synchronously in
	 * rtnStr with command 16007 and sends no broadcast. Otherwise a thread fetches by appealStatus
	 * and broadcasts the reply in the message extra, and the caller gets an empty returnObj.
	 */
	public returnObj GetAppealList(JSONObject obj) throws JSONException{
		Constant.VERSION = getVersion();
		final String appealStatus = obj.getString("appealStatus");
		returnObj rtnobj = new returnObj();
		String type = obj.getString("type");
		Log4j_android.getInstance().info(appealStatus);
		Log4j_android.getInstance().info(obj.getString("type"));
		if(!type.equals("1")){
			DataCacheMgr dataCacheMgr = new DataCacheMgr();
			String strjson = dataCacheMgr.GetContent("GetAppealList"); 
			if(!strjson.equals("")){
				JSONObject jsonobj;
				rtnobj.rtnBool = true;
				jsonobj = new JSONObject(strjson);
		
				jsonobj.put("C", 16007);
				jsonobj.put("result", MsgCMD.OptSuc);
				String projectName ="";
				if(!Constant.PROJECTREMARK.equals("")){
					projectName += Constant.PROJECTREMARK;
				}else{
					projectName += Constant.PROJECTNAME;
				}
				
				jsonobj.put("projectName", projectName);
				rtnobj.rtnStr = jsonobj.toString();
				return rtnobj;
			}
		}
		
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					rtnObj = new TaskMgr().GetAppeal(appealStatus);
					LoginMgr.UpdateParam();
					if(rtnObj.rtnInt==MsgCMD.OptSuc){
						DataCacheMgr DataCache = new DataCacheMgr();
						// Only OptSuc results refresh the cache. The reply adds projectName but
						// none of the role fields the task lists carry.
						DataCache.update("GetAppealList", rtnObj.rtnStr);
					}
					
					if(rtnObj.rtnBool){
						String strjson = rtnObj.rtnStr;
						JSONObject jsonobj;
						jsonobj = new JSONObject(strjson);
						jsonobj.put("C", 16007);
						jsonobj.put("result", rtnObj.rtnInt);
						String projectName ="";
						if(!Constant.PROJECTREMARK.equals("")){
							projectName += Constant.PROJECTREMARK;
						}else{
							projectName += Constant.PROJECTNAME;
						}
						
						jsonobj.put("projectName", projectName);
						
						msg = jsonobj.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetAppealList", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 16007, rtnObj.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", 16007);
				intent.putExtra("message",msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnobj;
	}
	
	/**
	 * Fetches one sample's appeal detail in the background and broadcasts it under 16008, with
	 * head set to the absolute base WebServer/resource/PROJECTID.
	 */
	public returnObj GetAppealDetail(JSONObject obj) throws JSONException{
		returnObj rtnobj = new returnObj();
		final String SAMPLEID = obj.getString("SAMPLEID");
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					rtnObj = new TaskMgr().GetAppealDetail(SAMPLEID);
					LoginMgr.UpdateParam();
					if(rtnObj.rtnInt==MsgCMD.OptSuc){
						DataCacheMgr DataCache = new DataCacheMgr();
						// The cached copy has every single quote doubled, so it's becomes it''s;
						// the reply below is parsed from the unescaped rtnStr.
						DataCache.update("AppealDetail", rtnObj.rtnStr.replace("'", "''"));
					}
					if(rtnObj.rtnBool){
						String strjson = rtnObj.rtnStr;
						JSONObject jsonobj;
						jsonobj = new JSONObject(strjson);
						jsonobj.put("C", 16008);
						jsonobj.put("result", rtnObj.rtnInt);
						jsonobj.put("head", Constant.WebServer+"/resource/"+Constant.PROJECTID);
						msg = jsonobj.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetAppealDetail", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 16008, rtnObj.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", 16008);
				intent.putExtra("message",msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnobj;
	}
	
	/**
	 * On Android 6.0 and later without CAMERA permission, it only requests the permission with
	 * code 10000 and returns, so the capture must be triggered again after the grant.
	 */
	public returnObj GetImg(JSONObject obj) throws JSONException{
		returnObj rtnObj = new returnObj();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {  
            if (ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {  
            	ActivityCompat.requestPermissions(m_MainActivity,new String[]{Manifest.permission.CAMERA},10000);  
                return rtnObj; 
            }
        } 
		String SAMPLEID  =  obj.getString("SAMPLEID");
		// Media for one sample share NortaVio/resource/PROJECTID/appeal/SAMPLEID on external
		// storage; isInAppealFolder and the cleanup in AppeaSubmit depend on this layout.
		String folderPath = Environment.getExternalStorageDirectory()+"/NortaVio/resource/"+Constant.PROJECTID+"/appeal/"+SAMPLEID;
		 //图片路径，如果没有则新建一个
	    File file = new File(folderPath);
	    if(!file.exists()){
	    	file.mkdirs();
	    }
		//照相程序
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//照片名称
		String FileName = System.currentTimeMillis()+".jpg";
		// The photo is named from the current millisecond count, and the camera app is told to
		// write it to this file URI.
		Uri outUri = Uri.fromFile(new File(file,FileName));
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		
		// The expected path is kept in the shared Constant.RecordPath; the capture result returns
		// through startActivityForResult with request code MsgCMD.appeal_image.
		Constant.RecordPath = folderPath+"/"+FileName;
		Log4j_android.getInstance().info(folderPath+"/"+FileName);
		m_MainActivity.startActivityForResult(intent, MsgCMD.appeal_image);
		return rtnObj;
	}
	
	/**
	 * Uses the same permission gate, folder and RecordPath handling as GetImg, but captures a .3gp
	 * video capped at 60 seconds and returns under MsgCMD.appeal_vedio.
	 */
	public returnObj GetVideo(JSONObject obj) throws JSONException{
		returnObj rtnObj = new returnObj();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {  
            if (ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {  
            	ActivityCompat.requestPermissions(m_MainActivity,new String[]{Manifest.permission.CAMERA},10000);  
                return rtnObj; 
            }
        } 
		String SAMPLEID  =  obj.getString("SAMPLEID");
		String folderPath = Environment.getExternalStorageDirectory()+"/NortaVio/resource/"+Constant.PROJECTID+"/appeal/"+SAMPLEID;
		//视频路径，如果没有则新建一个
		File file = new File(folderPath);
	    if(!file.exists()){
	    	file.mkdirs();
	    }
	    //视频程序
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		//视频名称
		String FileName = System.currentTimeMillis()+".3gp";
		Uri outUri = Uri.fromFile(new File(file,FileName));
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);//设置视频存放路径
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,60);//限制60秒
		Constant.RecordPath = folderPath+"/"+FileName;
		m_MainActivity.startActivityForResult(intent, MsgCMD.appeal_vedio);
		return rtnObj;
	}
	
	/**
	 * Gates on RECORD_AUDIO with request code 10002. It then reserves a .mp3 path in the sample's
	 * appeal folder and broadcasts it with command 16012 and result 9000. This method starts no
	 * recording itself.
	 */
	public returnObj StartRecord(JSONObject obj)  throws JSONException{
		returnObj rtnObj = new returnObj();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {  
            if (ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {  
            	ActivityCompat.requestPermissions(m_MainActivity,new String[]{Manifest.permission.RECORD_AUDIO},10002);  
                return rtnObj; 
            }
        } 
		String SAMPLEID  =  obj.getString("SAMPLEID");
		
		String folderPath = Environment.getExternalStorageDirectory()+"/NortaVio/resource/"+Constant.PROJECTID+"/appeal/"+SAMPLEID;
		 //录音文件路径，如果没有则新建一个
	    File file = new File(folderPath);
	    if(!file.exists()){
	    	file.mkdirs();
	    }
		String localurl = folderPath+"/"+System.currentTimeMillis()+".mp3";
		
		String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}",16012,9000,localurl);
		// EndRecord reads this path back, so StartRecord must run first; a later GetImg or
		// GetVideo call replaces it.
		Constant.RecordPath = localurl;
		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.appeal_recordstart);
		intent.putExtra("message",msg);
		DBHelper.Get_Context().sendBroadcast(intent);
		return rtnObj;
	}
	
	/**
	 * Reports whatever path Constant.RecordPath currently holds, under command 16013 with result
	 * 9000.
	 */
	public returnObj EndRecord(JSONObject obj)  throws JSONException{
		returnObj rtnObj = new returnObj();
		String localurl = Constant.RecordPath;
		String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}",16013,9000,localurl);
		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.appeal_recordend);
		intent.putExtra("message",msg);
		DBHelper.Get_Context().sendBroadcast(intent);
		return rtnObj;
	}
	
	/**
	 * Deletes the given file only when it exists and resolves inside the project's appeal folder.
	 * The reply always reports result 9000 with the original localurl, whether or not anything was
	 * deleted.
	 */
	public returnObj DeleteMedia(JSONObject obj)  throws JSONException{
		Log4j_android.getInstance().info("yes");
		returnObj rtnObj = new returnObj();
		String localurl = obj.getString("localurl");
		File file = new File(localurl);
		if(file.exists() && isInAppealFolder(file)){
			file.delete();
		}
		rtnObj.rtnBool = true;
		String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}",16014,9000,obj.getString("localurl"));
		rtnObj.rtnStr = msg;
		return rtnObj;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, so appeal/../x.jpg
	 * resolves outside and fails. The appended separator stops a sibling such as appealX, or the
	 * appeal folder itself, from matching. An IOException counts as outside.
	 */
	private boolean isInAppealFolder(File file){
		try {
			String base = new File(Environment.getExternalStorageDirectory()+"/NortaVio/resource/"+Constant.PROJECTID+"/appeal").getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			Log4j_android.getInstance().error("DeleteMedia", e);
			return false;
		}
	}
	
	/**
	 * Uploads each RESOURCE path in order and broadcasts progress after each success. The whole
	 * packet is submitted only if every upload succeeded, and an empty RESOURCE array goes
	 * straight to the submit.
	 */
	public returnObj AppeaSubmit(JSONObject obj)  throws JSONException{
		returnObj rtnObj = new returnObj();
		final String SAMPLEID  =  obj.getString("SAMPLEID");
		final String postData = obj.toString();
		Log4j_android.getInstance().info(postData);
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					JSONObject jsonobj = new JSONObject(postData);
					JSONArray resArr = jsonobj.getJSONArray("RESOURCE");
					boolean  IsPost = true;
					TaskMgr taskMgr = new TaskMgr();
					for(int i=0;i<resArr.length();i++){
						String localurl = resArr.get(i).toString();
						// The upload name is the text after the last "/": /x/appeal/S1/123.jpg
						// gives 123.jpg, and a path with no slash is used whole.
						String fileName = localurl.substring(localurl.lastIndexOf('/')+1);
						rtnObj = taskMgr.PostFile(SAMPLEID, fileName, localurl);
						Log4j_android.getInstance().info(rtnObj.rtnInt);
						if(rtnObj.rtnInt == MsgCMD.OptSuc){
							// Progress uses a 1-based index, so the second of three files gives
							// fileIndex 2 and fileTotal 3, with result 902.
							String progress = String.format("{'C':%d,'result':%d,'fileIndex':%d,'fileTotal':%d}", 16009, 902, i+1, resArr.length());  
							Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
							intent.putExtra("cmd", MsgCMD.appeal_submit);
							intent.putExtra("message",progress);
							DBHelper.Get_Context().sendBroadcast(intent);
						}else{
							// The first failed upload stops the loop; the final broadcast then
							// fills the failure template with 16009 and that upload's rtnInt.
							rtnObj.rtnBool = false;
							IsPost = false;
							break;
						}
					}
					if(IsPost){
						rtnObj = taskMgr.AppeaSubmit(SAMPLEID, postData);
						LoginMgr.UpdateParam();
						if(rtnObj.rtnBool){
							JSONObject rtnjo = new JSONObject(rtnObj.rtnStr);
							rtnjo.put("C", MsgCMD.appeal_submit);
							rtnjo.put("result", rtnObj.rtnInt);
							msg = rtnjo.toString();
							
							// Local files are removed only after an OptSuc submit, and only when
							// the first resource lies inside the appeal folder. That resource's
							// parent directory is treated as the folder for all of them.
							if(rtnObj.rtnInt == MsgCMD.OptSuc && resArr.length() > 0 && isInAppealFolder(new File(resArr.get(0).toString()))){
								FileUtils fileUtils = new FileUtils();
								// The parent path is everything before the last "/":
								// /x/appeal/S1/123.jpg gives /x/appeal/S1.
								String Path = resArr.get(0).toString().substring(0, resArr.get(0).toString().lastIndexOf('/'));
								File file = new File(Path);
								// 判断是否需要清除数据，并删除路径
								fileUtils.clearCacheFolder(file, System.currentTimeMillis());
								// File.delete removes a directory only when it is empty, so the
								// folder stays if clearCacheFolder left anything in it.
								file.delete();
							}
						}
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("AppeaSubmit", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 16009, rtnObj.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.appeal_submit);
				intent.putExtra("message",msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		// The caller gets an empty returnObj; progress and the final reply arrive only as
		// broadcasts.
		return rtnObj;
	}
	
	/**
	 * Builds a download URL for a path under /resource/PROJECTID. AUTH is the upper-cased Util.MD5
	 * result of CHECK, USER, TOKEN and PASSWORD concatenated, using TOKEN+1, so a stored token of
	 * 41 is hashed and sent as 42. LoginMgr.UpdateParam runs after the URL is built.
	 */
	public returnObj GetResourceUrl(JSONObject obj)  throws JSONException{
		returnObj rtnObj = new returnObj();
		rtnObj.rtnBool = true;
		String WebServer  = Constant.WebServer;
		String USER = Constant.USER;
		int TOKEN = Constant.TOKEN+1; 
		String CHECK    =  Constant.CHECK;
		String PASSWORD =  Constant.PASSWORD;
		String AUTH  =Util.MD5(CHECK+USER+TOKEN+PASSWORD,32).toUpperCase();
		String url = "/resource/"+Constant.PROJECTID+obj.getString("url");
		String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", WebServer, url, USER, TOKEN,CHECK,AUTH);
		Log4j_android.getInstance().info(url);
		// The reply is returned synchronously in rtnStr rather than broadcast.
		String msg = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}",16016,9000,url,weburl);
		rtnObj.rtnStr = msg;
		LoginMgr.UpdateParam();
		return rtnObj;
	}
	
	/**
	 * Broadcasts the current ShowAppealRole, Role, ManagerRole and SmartRetail_PS values under
	 * command 12003 with result 9000; nothing is fetched and the packet is not read.
	 */
	public returnObj GetAppealbtn(JSONObject obj)  throws JSONException{
		returnObj rtnObj = new returnObj();
		String ShowAppealRole = Constant.SHOWAPPEALROLE;
		String ManagerRole = Constant.MANAGERROLE;
		String Role = Constant.Role;
		String SmartRetail_PS = Constant.SmartRetail_PS;
		String msg = String.format("{'C':%d,'result':%d,'ShowAppealRole':'%s','Role':'%s','ManagerRole':'%s','SmartRetail_PS':'%s'}",12003,9000,ShowAppealRole,Role,ManagerRole,SmartRetail_PS);
		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.mod_task_getAppealbtn);
		intent.putExtra("message",msg);
		DBHelper.Get_Context().sendBroadcast(intent);
		return rtnObj;
	}
	
	/**
	 * On Android 6.0 and later without CALL_PHONE, it requests the permission with code 10000, the
	 * same code as the camera requests, and returns without dialing. With permission, ACTION_CALL
	 * places the call directly.
	 */
	public returnObj CallPhone(JSONObject obj)  throws JSONException{
		String Phone = obj.getString("phone");
		Log4j_android.getInstance().info("拨打电话:"+Phone);
		returnObj rtnObj = new returnObj();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {  
            if (ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED) {  
            	ActivityCompat.requestPermissions(m_MainActivity,new String[]{Manifest.permission.CALL_PHONE},10000);  
            	return rtnObj;
            }
        } 
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_CALL);  
		intent.setData(Uri.parse("tel:" + Phone));  
		// start the real phone call activity  
		m_MainActivity.startActivity(intent);
		return rtnObj;
	}
	
	/**
	 * Sends the reset for one SAMPLEID, WORKID and QUESTIONITEM in the background. A success reply
	 * carries only command and result, and a failure uses 12006. Unlike the list fetches, it
	 * neither calls LoginMgr.UpdateParam nor touches the cache.
	 */
	public returnObj ResetTask(JSONObject obj) throws JSONException{
		returnObj rtnObj = new returnObj();
		final String SAMPLEID = obj.getString("SAMPLEID");
		final String WORKID = obj.getString("WORKID");
		final String QUESTIONITEM = obj.getString("QUESTIONITEM");
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					rtnObj = new TaskMgr().ResetTask(SAMPLEID,WORKID,QUESTIONITEM);
					if(rtnObj.rtnBool){
						JSONObject jsonobj;
						jsonobj = new JSONObject();
						jsonobj.put("C", MsgCMD.mod_task_reset);
						jsonobj.put("result", rtnObj.rtnInt);
						
						msg = jsonobj.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("ResetTask", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 12006, rtnObj.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_task_reset);
				intent.putExtra("message",msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnObj;
	}
	/**
	 * Synchronously broadcasts ShowVersion under mod_Appeal_getdata; the packet's contents are not
	 * read.
	 */
	public returnObj GetDateInfo(JSONObject obj) throws JSONException{
		returnObj rtnObj = new returnObj();
		JSONObject jo;
		jo = new JSONObject();
		jo.put("ShowVersion", Constant.SHOWVERSION);
		jo.put("C", MsgCMD.mod_Appeal_getdata);
		jo.put("result", MsgCMD.OptSuc);
		String msg = jo.toString();
		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.mod_Appeal_getdata);
		intent.putExtra("message",msg);
		DBHelper.Get_Context().sendBroadcast(intent);
		
		return rtnObj;
	}
	/**
	 * The funcode value is discarded, but reading it makes a packet without funcode throw
	 * JSONException before the thread starts. The reply's head is the relative
	 * /resource/PROJECTID, unlike the absolute one in GetAppealDetail; failures use 16018.
	 */
	public returnObj GetQuestionHtml(JSONObject obj) throws JSONException{
		returnObj rtnObj = new returnObj();
		final String sampleid = obj.getString("sampleid");
		obj.getString("funcode");
		
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					rtnObj = new QuestionDetailMgr().GetQuestionHtml(sampleid);
					if(rtnObj.rtnBool){
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_Appeal_gethtml);
						jo.put("result", rtnObj.rtnInt);
						jo.put("head", "/resource/"+Constant.PROJECTID);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("GetQuestionHtml", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 16018, rtnObj.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_Appeal_gethtml);
				intent.putExtra("message",msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnObj;
	}
	/**
	 * Runs the same fetch as GetQuestionHtml but broadcasts under mod_QuestionHtml_showhtml, adds
	 * ShowVersion, and uses 16019 on failure.
	 */
	public returnObj ShowQuestionHtml(JSONObject obj) throws JSONException{
		returnObj rtnObj = new returnObj();
		final String sampleid = obj.getString("sampleid");
		new Thread(){
			public void run() {
				returnObj rtnObj = new returnObj();
				String msg = "{'C':%d,'result':%d}";
				try { 
					rtnObj = new QuestionDetailMgr().GetQuestionHtml(sampleid);
					if(rtnObj.rtnBool){
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_QuestionHtml_showhtml);
						jo.put("result", rtnObj.rtnInt);
						jo.put("head", "/resource/"+Constant.PROJECTID);
						jo.put("ShowVersion", Constant.SHOWVERSION);
						msg = jo.toString();
					}
				} catch (Exception e) {
					Log4j_android.getInstance().error("ShowQuestionHtml", e);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if(!rtnObj.rtnBool){
					msg = String.format(msg, 16019, rtnObj.rtnInt);
				}
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_QuestionHtml_showhtml);
				intent.putExtra("message",msg);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();
		return rtnObj;
	}
	
	/**
	 * Builds the same kind of URL as GetResourceUrl, but keeps TOKEN unchanged and adds no
	 * /resource/PROJECTID prefix, so url must already be a full server path. The reply uses
	 * command 16020.
	 */
	public returnObj GetHtmlResourceUrl(JSONObject obj)  throws JSONException{
		returnObj rtnObj = new returnObj();
		rtnObj.rtnBool = true;
		String WebServer  = Constant.WebServer;
		String USER = Constant.USER;
		int TOKEN = Constant.TOKEN; 
		String CHECK    =  Constant.CHECK;
		String PASSWORD =  Constant.PASSWORD;
		String AUTH  =Util.MD5(CHECK+USER+TOKEN+PASSWORD,32).toUpperCase();
		String url = obj.getString("url");
		String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", WebServer, url, USER, TOKEN,CHECK,AUTH);
		String msg = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}",16020,9000,url,weburl);
		rtnObj.rtnStr = msg;
		LoginMgr.UpdateParam();
		return rtnObj;
	}
}
