/*
 * Bridges login commands, each carrying its arguments in a JSONObject, to LoginMgr, the local
 * SQLite tables and shared preferences. Most public methods copy their inputs into static Constant
 * fields, start a worker thread and return an empty returnObj at once. The real answer reaches the
 * app as a broadcast with action "nortavio.ExeApp.survey.receiver", a "cmd" extra and a "message"
 * JSON string. On success the message is the server's JSON with "C" and "result" added; on failure
 * it is the "{'C':%d,'result':%d}" template filled with a fixed per-command code, such as 10000
 * for Login, and the failing rtnInt. Calls share state through Constant: Login records
 * LATESTVERSION for updateVersion, and CheckUser can fill CHECK, which resetPwd reads.
 */
package nortavio.ExeApp.module;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.common.Base64;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MD5Utils;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;
import nortavio.ExeApp.utils.SpUtils;

public class Mod_Login {
	/**
	 * Shared database helper singleton; only the two local lookups below use it.
	 */
	private DBHelper dbHelper = DBHelper.getInstance();
	/**
	 * Used for shared preferences and package info. The no-arg constructor leaves it null, so
	 * GetConfig, SetConfig, the server probe, Login, AutoLogin and getVersion rely on the activity
	 * constructor having been used.
	 */
	private MainActivity m_MainActivity ;
	public Mod_Login(MainActivity mainActivity) {
		m_MainActivity = mainActivity;
	}
	
	public Mod_Login() {
	}

	/**
	 * Returns true when any userLog row for this user whose logId is today's date (yyyyMMdd) has
	 * isNetSvr "1". No matching rows gives false.
	 */
	public boolean IsContectServer(String userName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String logId = Util.GetNowDate("yyyyMMdd");
		Cursor rs = db.rawQuery("select isNetSvr from userLog where logId=? and username=? ", new String[] {logId,userName});
		boolean ret = false;
		while (rs.moveToNext()) {
			String isNetSvr = rs.getString(rs.getColumnIndex("isNetSvr"));
			if(isNetSvr.equals("1"))
				ret = true;
		}
		rs.close();
		return ret;
	}

	/**
	 * count(*) always yields one row, so the answer comes from the count: true when at least one
	 * user row matches both username and password exactly, false when the count is 0.
	 */
	public boolean CheckLocalAccount(String username, String Password) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor rs = db.rawQuery("select count(*) from user where username=? and password=? ", new String[] {username,Password});
		if (rs.moveToNext()) {
			long cnt = rs.getLong(0);
			rs.close();
			if(cnt > 0)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Reports the saved server address, falling back to Constant.WebServer when preference
	 * "sp_service" is absent. Result 9000 means an address is set and 9001 means it is empty; for
	 * example, jo {"C":5} with server "" gives "{'C':5,'result':9001,'webserver':''}".
	 */
	public String GetConfig(JSONObject jo) throws Exception {
		String server = SpUtils.getStringSp(m_MainActivity, "sp_service",Constant.WebServer);
		String rtnStr ;
		if(!server.equals(""))
			rtnStr = String.format("{'C':%d,'result':%d,'webserver':'%s'}",jo.getInt("C"),9000,server);
		else
			rtnStr = String.format("{'C':%d,'result':%d,'webserver':'%s'}",jo.getInt("C"),9001,server);
		return rtnStr ;
	}

	/**
	 * Writes both the in-memory Constant.WebServer and the "sp_service" preference, so the address
	 * survives a restart and is the first candidate in the server probe. It always answers 9000.
	 */
	public String SetConfig(JSONObject jo) throws Exception {
		Constant.WebServer = jo.getString("webserver");
		SpUtils.setStringSp(m_MainActivity, "sp_service",Constant.WebServer);
		return String.format("{'C':%d,'result':%d}",jo.getInt("C"),9000);
	}
	/**
	 * 记录到持久化，下次直接请求，不用每次都进行地址遍历
	 * */
	private void setServerUrl(){
		//读取上次成功请求服务器url
		String cur_url = SpUtils.getStringSp(m_MainActivity, "sp_service");
		Log4j_android.getInstance().info("cur_url："+cur_url);
		// Candidate order is the saved URL first, then each default not already listed. An empty
		// saved value is skipped and a default equal to it is not probed twice.
		List<String> urlDataList=new ArrayList<String>();
		if(cur_url!=null&&!cur_url.equals(""))
			urlDataList.add(cur_url);
		for(String url:Constant.defaultUrl){
			if(!urlDataList.contains(url))
				urlDataList.add(url);
		}
		for(String url:urlDataList){
			try {
				int responseCode ;
				// The probe sends fixed placeholder query values; only the HTTP status is
				// examined, not the body.
				String urlString = url+"/SETSAMPLE?USER=USER&TOKEN=123456&CHECK=ABCD&AUTH="+ MD5Utils.getAUTH("ABCD","USER",123456,"pwd")+"&PROJECTID=PROJECTID&SAMPLEID=SAMPLEID";
				responseCode = Util.doGet(urlString);
				Log4j_android.getInstance().info("ResponseCode："+responseCode);
				// Any status other than 200 moves on to the next candidate. An exception from
				// doGet is printed and also falls through to the next one.
				if (responseCode != 200){
					Log4j_android.getInstance().info("url("+urlString+") request failed,rtnMsg:"+responseCode);
					continue ;
				}else{
					Log4j_android.getInstance().info("url("+urlString+") request succes,rtnMsg:"+responseCode);
					// The first URL that answers 200 becomes both the saved preference and
					// Constant.WebServer. If no URL answers, both stay unchanged.
					SpUtils.setStringSp(m_MainActivity, "sp_service",url);
					Constant.WebServer = url ;
					return ;
				}
			} catch (Exception e) {// 请求服务器失败，需要遍历服务器
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Stores the credentials in Constant before the thread starts. In the background it probes for
	 * a server and then calls LoginMgr.GetCheck. The returned obj is empty; the outcome arrives by
	 * broadcast under mod_login_getCheck.
	 */
	public returnObj GetCheck(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		Constant.USER = jo.getString("username");
		Constant.PASSWORD = jo.getString("password");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
					LoginMgr lgMgr = new LoginMgr();
					// The probe runs first, so the check request goes out after Constant.WebServer
					// has been settled.
					setServerUrl();//设置服务器地址
					rtnObj = lgMgr.GetCheck();
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_getCheck);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("GetCheck", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				// The template keeps its %d placeholders until here and is only filled when the
				// call failed or threw. For example, an exception gives C 10003 with result
				// sysException.
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10003, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_getCheck);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}


	/**
	 * Same flow as GetCheck but without the server probe; it also saves the check value, and
	 * failures are reported with C 10004.
	 */
	public returnObj GetToken(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		Constant.USER = jo.getString("username");
		Constant.PASSWORD = jo.getString("password");
		Constant.CHECK = jo.getString("check");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.GetToken();
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_getToken);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("GetToken", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10004, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_getToken);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}

	/**
	 * Runs the login in the background. On OptSuc it caches the project list and records the
	 * auto-login choice: "autolog" equal to "1" turns it on, and any other value turns it off.
	 */
	public returnObj Login(final JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		Constant.USER = jo.getString("username");
		Constant.PASSWORD = jo.getString("password");
		Constant.CHECK = jo.getString("check");
		final String isAuto = jo.getString("autolog");
		// The version is read on the caller thread before the worker starts; the APPVERSION field
		// added to the reply uses it.
		Constant.VERSION = getVersion();

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.Login();
					if (rtnObj.rtnInt == MsgCMD.OptSuc) {
						DataCacheMgr dcMgr = new DataCacheMgr();
						dcMgr.update("PROJECTLIST", rtnObj.rtnStr);
						if(isAuto.equals("1")){
							SpUtils.setBooleanSp(m_MainActivity, "autoLogin",true);
						}else{
							SpUtils.setBooleanSp(m_MainActivity, "autoLogin",false);
						}
					}else{
						// A non-OptSuc reply may still carry the newest app version. LATESTVERSION
						// is what updateVersion later needs to build its download URL.
						String jo_Str = rtnObj.rtnStr;
						if(!"".equals(jo_Str)){
							JSONObject jo = new JSONObject(jo_Str);
							if (jo.has("VERSION")) {
								String VERSION = jo.get("VERSION").toString();
								Constant.LATESTVERSION=VERSION;
								Log4j_android.getInstance().info("最新版本号:"+VERSION);
							}
						}
					}
					// This branch keys on rtnBool, not rtnInt, so a parsed reply that was not
					// OptSuc is still forwarded in full with its result code.
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_log);
						jo.put("result", rtnObj.rtnInt);
						jo.put("APPVERSION", "v" + Constant.VERSION);
						rtnStr = jo.toString();
						
						if (jo.has("LASTVISITTIME")) {
							Constant.LASTVISTTIME = jo.getString("LASTVISITTIME");
						}
						// CURRENTLOGTIME and LASTVISTTIME are later reported by UserInfo.
						Constant.CURRENTLOGTIME = Util.GetNowDate("yyyy-MM-dd HH:mm:ss");
						LoginMgr.UpdateParam();		//更新本地数据库用户参数记录
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("GetToken", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
					// Resets the template because rtnStr may already hold the reply JSON when a
					// later step such as UpdateParam throws; the format below needs the
					// placeholders. Failures use C 10000.
					rtnStr = "{'C':%d,'result':%d}";
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10000, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_log);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}

	/**
	 * Uses the stored "autoLogin" preference instead of credentials. Unlike Login, it does not
	 * update local user parameters or capture a newer version, and failures report C 10005.
	 */
	public returnObj AutoLogin(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		Constant.VERSION = getVersion();

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
					boolean isAuto = SpUtils.getBooleanSp(m_MainActivity, "autoLogin");
					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.AutoLogin(isAuto);
					if (rtnObj.rtnInt == MsgCMD.OptSuc) {
						DataCacheMgr dcMgr = new DataCacheMgr();
						dcMgr.update("PROJECTLIST", rtnObj.rtnStr);
					}
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_isAutoLog);
						jo.put("result", rtnObj.rtnInt);
						jo.put("APPVERSION", "v" + Constant.VERSION);
						rtnStr = jo.toString();

						if (jo.has("LASTVISITTIME")) {
							Constant.LASTVISTTIME = jo.getString("LASTVISITTIME");
						}
						Constant.CURRENTLOGTIME = Util.GetNowDate("yyyy-MM-dd HH:mm:ss");
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("AutoLogin", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10005, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_isAutoLog);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}

	/**
	 * TYPE 0 sends an app-exit broadcast (C 1000, result 9000) once the server logout returns or
	 * throws. Any other TYPE sends nothing.
	 */
	public returnObj Logout(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		final int type = jo.getInt("TYPE");
		new Thread() {
			public void run() {
				try {
					new LoginMgr().Logout();
				} catch (Exception exception) {
					Log4j_android.getInstance().error("Logout", exception);
				}

				if(type==0){
					String rtnStr = String.format("{'C':%d,'result':%d}",1000,9000);
					Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
					intent.putExtra("cmd", MsgCMD.AppExit);
					intent.putExtra("message", rtnStr);
					DBHelper.Get_Context().sendBroadcast(intent);
				}
			}
		}.start();
		
		// These cache deletions run on the caller thread, so they can finish before the background
		// logout does.
		DataCacheMgr  dcMgr = new DataCacheMgr();
		dcMgr.Delete("ROLE");
		dcMgr.Delete("ROLECLASS");
		dcMgr.Delete("PROJECTID");
		dcMgr.Delete("USER");
		dcMgr.Delete("ISAUTO");
		dcMgr.Delete("PROJECT");

		return obj;
	}

	/**
	 * Synchronous: the reply is built from Constant fields filled by earlier login calls and
	 * returned directly in rtnStr with C 10006 and result 9000. A field never set is printed by %s
	 * as "null".
	 */
	public returnObj UserInfo(JSONObject jo) throws JSONException {
		returnObj obj = new returnObj();
		obj.rtnBool = true;

		Log4j_android.getInstance().info("USER:" + Constant.USER + "PROJECTNAME:" + Constant.PROJECTNAME + "ROLEREMARK:" + Constant.ROLEREMARK
					+ "LASTVISTTIME:" + Constant.LASTVISTTIME + "VERSION:" + getVersion() + "ISSHOWOPT:" + Constant.ISSHOWOPT);

		obj.rtnStr = String.format("{'C':%d,'result':%d,'USER':'%s','PROJECTNAME':'%s','ROLEREMARK':'%s','LASTVISTTIME':'%s'," +
						"'CURRENTLOGTIME':'%s','VERSION':'%s','TASKUNREAD':'%s','NOTICEUNREAD':'%s','telephone':'%s','ISSHOWOPT':'%s','ShowVersion':'%s'}", 
				10006, 9000, Constant.USER, Constant.PROJECTNAME, Constant.ROLEREMARK,
				Constant.LASTVISTTIME,Constant.CURRENTLOGTIME, getVersion(), Constant.TASKUNREAD, Constant.NOTICEUNREAD,
				Constant.TELEPHONE, Constant.ISSHOWOPT,Constant.SHOWVERSION);

		return obj;
	}

	/**
	 * Compares the old password with Constant.PASSWORD, taken from the last login, before any
	 * network work.
	 */
	public returnObj modifyPwd(final JSONObject jo) throws JSONException {
		returnObj obj = new returnObj();

		final String oldpwd = jo.getString("oldpwd");
		final String newpwd = jo.getString("newpwd");
		// A mismatch returns at once with rtnCode "0" and sends no broadcast. Only a match starts
		// the background change.
		if (!oldpwd.equals(Constant.PASSWORD)) {
			obj.rtnBool = true;
			obj.rtnStr = String.format("{'C':%d,'result':%d, 'rtnCode':'%s'}", 10007, 9000, "0");
			return obj;
		}

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.modifyPwd(newpwd);
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_modifyPwd);
						jo.put("result", rtnObj.rtnInt);
						// rtnCode "1" marks a completed change, after which the ISAUTO cache entry
						// is dropped.
						jo.put("rtnCode", "1");
						rtnStr = jo.toString();
						
						DataCacheMgr dcMgr = new DataCacheMgr();
						dcMgr.Delete("ISAUTO");
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("modifyPwd", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10007, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_modifyPwd);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}

	/**
	 * Returns the installed versionName, or "" when the lookup throws, including when no activity
	 * was supplied.
	 */
	public String getVersion() {
		String localVersion="";
		try {
			PackageInfo packageInfo = m_MainActivity.getPackageManager().getPackageInfo(m_MainActivity.getPackageName(), 0);
			localVersion = packageInfo.versionName;
		} catch (Exception e) {
			Log4j_android.getInstance().error("BroadcastReceiver", e );
		}
		return localVersion;
	}
	
	/**
	 * Variant of CheckUser that first obtains app check parameters via http_getInit. It looks the
	 * user up only when that step succeeded with OptSuc; otherwise it reports C 10008.
	 */
	public returnObj CheckUser1(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		Constant.USER = jo.getString("user");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
					rtnObj = http_getInit();
					if (rtnObj.rtnBool && rtnObj.rtnInt == MsgCMD.OptSuc) {
						LoginMgr lgMgr = new LoginMgr();
						rtnObj = lgMgr.CheckUser();
						if (rtnObj.rtnBool) {
							JSONObject jo = new JSONObject(rtnObj.rtnStr);
							jo.put("C", MsgCMD.mod_login_fine_user);
							jo.put("result", rtnObj.rtnInt);
							rtnStr = jo.toString();
						}
					} else
						rtnObj.rtnBool = false;
				} catch (Exception exception) {
					Log4j_android.getInstance().error("CheckUser", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10008, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_fine_user);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}

	/**
	 * Seeds Constant with locally generated values, then replaces them with the server-issued
	 * TOKEN, CHECK and PASSWORD when getAppCheckParameter succeeds.
	 */
	private returnObj http_getInit() {
		returnObj obj = new returnObj();
		String check = "";
		SecureRandom rd = new SecureRandom();
		String token ="";
		// Builds eight digits, each 0–7. For example, "00301277" parses to 301277, so TOKEN
		// becomes 10301277; the range is 10000000 to 87777777, which always fits an int.
		for (int i = 0; i < 8; i++) {
			token=token + rd.nextInt(8);
		}

		
		// Four independent digits 0–9, so this CHECK is always four characters long.
		for (int i = 0; i < 4; i++) {
			check = check + rd.nextInt(10);
		}

		Constant.TOKEN = 10000000 + Integer.parseInt(token);
		Constant.CHECK = check;
		Constant.PASSWORD = "";

		try {

			LoginMgr lgMgr = new LoginMgr();
			obj = lgMgr.getAppCheckParameter("2","0");
			if (obj.rtnBool && obj.rtnInt == MsgCMD.OptSuc) {
				JSONObject jo = new JSONObject(obj.rtnStr);

				Constant.TOKEN = jo.getInt("TOKEN");
				Constant.CHECK = jo.getString("CHECK");
				Constant.PASSWORD = jo.getString("PASSWORD");
			}
		} catch (Exception e) {
			Log4j_android.getInstance().error("CheckUser", e);
			obj.rtnInt = MsgCMD.sysException;
		}
		
		return obj;
	}

	/**
	 * Requests a message code for the given phone number. The reply goes out under
	 * mod_login_fine_code, and failures use C 10010.
	 */
	public returnObj getMessageCode(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		final String phoneNo = jo.getString("phone");
		Log4j_android.getInstance().info(phoneNo);
		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
								
					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.getMessageCode(phoneNo); 
					Log4j_android.getInstance().info(phoneNo);
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_fine_code);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
						
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("getMessageCode", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10010, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_fine_code);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	
	/**
	 * Makes the same LoginMgr request as getMessageCode; it differs only in the broadcast command
	 * and in failure code 10013.
	 */
	public returnObj getBindPhoneMessageCode(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		final String phoneNo = jo.getString("phone");
		Log4j_android.getInstance().info(phoneNo);
		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {
								
					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.getMessageCode(phoneNo); 
					Log4j_android.getInstance().info(phoneNo);
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_bindphone_checkcode);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
						
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("getMessageCode", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10013, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_bindphone_checkcode);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	/**
	 * Verifies the phone and code pair. The reply goes out under mod_login_fine_phone, and
	 * failures use C 10009.
	 */
	public returnObj checkMessageCode(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		final String phoneNo = jo.getString("phone");
		final String messageCode = jo.getString("code");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {

					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.checkMessageCode(phoneNo, messageCode);
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_fine_phone);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("checkMessageCode", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10009, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_fine_phone);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	/**
	 * Same verification as checkMessageCode, reported under mod_login_bindphone_sure with failure
	 * code 10014.
	 */
	public returnObj checkBindPhoneMessageCode(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		final String phoneNo = jo.getString("phone");
		final String messageCode = jo.getString("code");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {

					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.checkMessageCode(phoneNo, messageCode);
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_bindphone_sure);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
																
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("checkMessageCode", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10014, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_bindphone_sure);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	/**
	 * Resets the password for a phone number and sends the new one wrapped with the current
	 * Constant.CHECK. Failures report C 10011.
	 */
	public returnObj resetPwd(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		final String phone = jo.getString("phone");
		final String newpassword = jo.getString("pwd");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				// CHECK is read when the thread runs. With a four-character CHECK such as "1234",
				// L is "12" and R is "34"; a CHECK of two characters or fewer leaves both empty.
				String L = Constant.CHECK.length() > 2 ? Constant.CHECK.substring(0, 2) : "";
				String R = Constant.CHECK.length() > 2 ? Constant.CHECK.substring(2) : "";
				// Wraps the password in two layers: Base64 of L+password+R, then Base64 of
				// L+that+R. For example, "abc" with CHECK "1234" becomes Base64("12" +
				// Base64("12abc34") + "34").
				String password = Base64.encode(L + Base64.encode(L + newpassword + R) + R);
				try {

					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.modifyPwd(phone, password);
					if (rtnObj.rtnBool) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						jo.put("C", MsgCMD.mod_login_fine_pwd);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("resetPwd", exception);
					rtnObj.rtnInt = MsgCMD.sysException;
					rtnObj.rtnBool = false;
				}
				if (!rtnObj.rtnBool)
					rtnStr = String.format(rtnStr,10011, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_fine_pwd);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	/**
	 * Looks up a user. When the account is bound (ISBINDING "1"), it loads TOKEN, CHECK and the
	 * unwrapped password into Constant before forwarding the reply.
	 */
	public returnObj CheckUser(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();
		Constant.USER = jo.getString("user");

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				String rtnStr = "{'C':%d,'result':%d}";
				try {

					LoginMgr lgMgr = new LoginMgr();
					rtnObj = lgMgr.CheckUser();
					if (rtnObj.rtnBool && rtnObj.rtnInt == MsgCMD.OptSuc) {
						JSONObject jo = new JSONObject(rtnObj.rtnStr);
						String ISBINDING = jo.getString("ISBINDING");
						if (ISBINDING.equals("1")) {
							Constant.TOKEN = Integer.parseInt(jo.getString("TOKEN"));
							Constant.CHECK = jo.getString("CHECK");
							// the password is wrapped twice: each layer is Base64 with two padding chars on both ends
							String decode = Base64.decodeToString(jo.getString("PASSWORD"));
							String inner = decode.substring(2, decode.length() - 2);
							String password = Base64.decodeToString(inner);
							// Stripping two characters from each end of both layers reverses the
							// wrapping that resetPwd applies.
							Constant.PASSWORD = password.substring(2, password.length() - 2);

						}
						jo.put("C", MsgCMD.mod_login_fine_user);
						jo.put("result", rtnObj.rtnInt);
						rtnStr = jo.toString();
					}
				} catch (Exception exception) {
					Log4j_android.getInstance().error("CheckUser", exception);
					// Only rtnInt is changed here. The check below tests both rtnBool and rtnInt,
					// so any non-OptSuc result is reported through the template with C 10008.
					rtnObj.rtnInt = MsgCMD.sysException;
				}
				if (!rtnObj.rtnBool || rtnObj.rtnInt != MsgCMD.OptSuc)
					rtnStr = String.format(rtnStr,10008, rtnObj.rtnInt);

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_fine_user);
				intent.putExtra("message", rtnStr);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	
	/**
	 * Needs LATESTVERSION from an earlier Login reply. When it is empty, the thread reports
	 * OptFail without downloading.
	 */
	public returnObj updateVersion(JSONObject jo) throws JSONException {
		final returnObj obj = new returnObj();

		new Thread() {
			public void run() {
				returnObj rtnObj = new returnObj();
				if (!Constant.LATESTVERSION.equals("")) {
					// For LATESTVERSION "2.1" the file name ends in "_v2.1.apk" and is fetched
					// from Constant.WebServer + "/APK/".
					String apkName = "SmartRetail_v"+Constant.LATESTVERSION+".apk";
					Log4j_android.getInstance().info("最新版本号:"+apkName);
					String httpUrl = Constant.WebServer +"/APK/"+apkName;
					Log4j_android.getInstance().info("服务器:"+httpUrl);
					String apkDir = Environment.getExternalStorageDirectory()+"/NortaVio/apk/";
					File file = new File(apkDir);
			    	if(!file.exists()){
			    		file.mkdir();
			        }
					try {
						// A download whose rtnBool is false is turned into an exception, so it
						// takes the same OptFail path as a thrown error.
						if (!Http.DownLoad(httpUrl, "NortaVio/apk/", apkName).rtnBool)
							throw new Exception("DownLoad failed:" + httpUrl);
						
						Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
						intent.putExtra("cmd", MsgCMD.mod_login_updateVersion);
						intent.putExtra("message", String.format("{'C':%d,'result':%d}",10015,9000));
						// The success broadcast also carries the local file path in "apkUrl". The
						// return stops the failure broadcast below from also firing.
						intent.putExtra("apkUrl",apkDir + apkName);
						DBHelper.Get_Context().sendBroadcast(intent);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						Log4j_android.getInstance().error("updateVersion",e);
						rtnObj.rtnInt = MsgCMD.OptFail;
					}
					
				}else
					rtnObj.rtnInt = MsgCMD.OptFail;
				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.mod_login_updateVersion);
				intent.putExtra("message", String.format("{'C':%d,'result':%d}",10015,rtnObj.rtnInt));
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return obj;
	}
	
}
