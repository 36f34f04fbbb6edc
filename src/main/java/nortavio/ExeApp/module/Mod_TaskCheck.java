/*
 * Carries out the field-survey task commands for the host activity: photo, video and audio capture
 * paths, GPS capture, media deletion, task status lookup, task submission and saving a downloaded
 * video into the gallery. Results go back to the web layer by broadcasting an Intent with action
 * "nortavio.ExeApp.survey.receiver", which carries a "cmd" code and a JSON-like "message" string.
 * Submission and status lookup do their network work on a new thread, so their returned returnObj
 * is always empty. The capture commands first store the target file path in Constant.RecordPath
 * and the pending task row in Constant.ConJsonObj (through SaveContent), and only then start the
 * capture activity. Task media lives under external storage at
 * NortaVio/resource/<PROJECTID>/task/<WORKID>.
 */
package nortavio.ExeApp.module;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.TaskCheckMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.FileUtils;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.GPSAmap;
import nortavio.ExeApp.survey.MainActivity;
import nortavio.ExeApp.survey.R;
import nortavio.ExeApp.survey.RecorderVideoActivity;

public class Mod_TaskCheck
{
	/**
	 * Host activity, used for permission checks and requests, starting activities for results, the
	 * content resolver, broadcasts and dialogs.
	 */
	private MainActivity m_MainActivity = null;

	public Mod_TaskCheck(MainActivity mainActivity)
	{
		m_MainActivity = mainActivity;
	}

	/**
	 * 提交调查任务 16001
	 * 
	 * @param jsonParam
	 * @return
	 * @throws Exception
	 */
	public returnObj Tasksubmit(final JSONObject jsonParam) throws Exception
	{
		// The JSON fields are read here on the caller's thread, so a missing key throws to the
		// caller before any thread starts; the real outcome arrives later as a taskcheck_submit
		// broadcast.
		returnObj resultObj = new returnObj();

		final String SAMPLEID = jsonParam.getString("SAMPLEID");
		final String WORKID = jsonParam.getString("WORKID");
		// The URL-encoded copy is only sent to CREATETASK; the raw copy on the next lines is used
		// as the cache key, so local lookups match the stored, unencoded value.
		final String QUESTIONITEM = URLEncoder.encode(jsonParam.getString("QUESTIONITEM"), "UTF-8");
		final String PHASE = jsonParam.getString("PHASE");
		final String STATE = jsonParam.getString("STATE");
		final String GETVIDEO= jsonParam.getString("GETVIDEO");

		// The whole parameter object is serialized once; the thread parses it again to read
		// RESOURCE and also sends it unchanged as the task content.
		final String content = jsonParam.toString();
		final String questionitem = jsonParam.getString("QUESTIONITEM");


		new Thread()
		{
			@Override
			public void run()
			{
				returnObj rto = new returnObj();
				// Template used for the short result messages; it is filled in with String.format
				// only on the gate path or a failure path.
				String message = "{'C':%d,'result':%d}";

				try
				{
					//判断时长是否满足
					if(GETVIDEO.equals("1") && Constant.SHOWVERSION.equals("2")){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ProjectId", Constant.PROJECTID);
						jsonObject.put("SampleId", SAMPLEID);
						jsonObject.put("WorkId", WORKID);
						jsonObject.put("QuestionItem", questionitem);
						jsonObject.put("AddUser", Constant.USER);
						jsonObject.put("Status", "0");

						DataCacheMgr dataCacheMgr = new DataCacheMgr();
						Log4j_android.getInstance().info("开始打印:"+jsonObject.toString());
						JSONArray arrayRes = dataCacheMgr.GetTaskResArray(jsonObject);

						int duration = 0;

						if (arrayRes != null && arrayRes.length() > 0)
						{
							for(int i=0;i<arrayRes.length();i++){
								JSONObject chRes = arrayRes.getJSONObject(i);
								duration += chRes.getInt("Duration");
							}
						}
						Log4j_android.getInstance().info("视频总时长:"+ duration);
						if(duration < 300){
							message = String.format(message, 16001, 1);
							Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
							intent.putExtra("cmd", MsgCMD.taskcheck_submit);
							intent.putExtra("message", message);
							DBHelper.Get_Context().sendBroadcast(intent);
							// Returning here skips the final broadcast at the end of run(), so
							// only one message is sent for a rejected submit.
							return;
						}
					}

					boolean bPost = true;
					JSONArray files = new JSONObject(content).getJSONArray("RESOURCE");

					TaskCheckMgr tcMgr = new TaskCheckMgr();

					// Each RESOURCE path is uploaded in order. After each success a progress
					// message with result 902 and a 1-based index is broadcast; the second of
					// three files gives fileIndex 2 and fileTotal 3. The first failure ends the
					// loop, and its rtnInt becomes the final result.
					for (int i = 0; i < files.length(); i++)
					{
						String fullpath = files.get(i).toString();
						// The upload name is the text after the last '/', or the whole string when
						// there is no slash.
						String filename = fullpath.substring(fullpath.lastIndexOf('/') + 1);

						rto = tcMgr.PostFile(WORKID, filename, fullpath);

						if (rto.rtnInt == MsgCMD.OptSuc)
						{
							String progress = String.format("{'C':%d,'result':%d,'fileIndex':%d,'fileTotal':%d}", 16001, 902, i + 1,
									files.length());

							Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
							intent.putExtra("cmd", MsgCMD.taskcheck_submit);
							intent.putExtra("message", progress);
							DBHelper.Get_Context().sendBroadcast(intent);
						}
						else
						{
							bPost = false;
							rto.rtnBool = false;
							break;
						}
					}

					// With an empty RESOURCE array the loop never runs and bPost stays true, so
					// the task is still created with no uploads.
					if (bPost)
					{
						rto = tcMgr.CREATETASK(SAMPLEID, WORKID, PHASE, STATE, content, QUESTIONITEM);


						// The login parameters are refreshed after CREATETASK whatever its
						// outcome.
						LoginMgr.UpdateParam();

						if (rto.rtnBool)
						{
							// rtnStr must be JSON object text; if it is not, the parse throws and
							// the catch block turns the result into sysException.
							JSONObject obj = new JSONObject(rto.rtnStr);
							obj.put("C", MsgCMD.taskcheck_submit);
							obj.put("result", rto.rtnInt);
							message = obj.toString();

							// Only a fully successful creation clears the cached content and
							// resource rows for this task, so a failed submit keeps the local data
							// for a retry.
							if (rto.rtnInt == MsgCMD.OptSuc)
							{
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("ProjectId", Constant.PROJECTID);
								jsonObject.put("SampleId", SAMPLEID);
								jsonObject.put("WorkId", WORKID);
								jsonObject.put("QuestionItem", questionitem);
								jsonObject.put("AddUser", Constant.USER);
								DataCacheMgr dataCacheMgr = new DataCacheMgr();
								dataCacheMgr.DeleteCon(jsonObject);
								dataCacheMgr.DeleteRes(jsonObject);
							}

							// Cleanup happens only when the first file's canonical path is inside
							// the resource folder. The directory cleared is the parent of the
							// first file only; clearCacheFolder empties it, then File.delete
							// removes the folder, which succeeds only if it is now empty.
							if (rto.rtnInt == MsgCMD.OptSuc && files.length() > 0 && isInResourceFolder(new File(files.get(0).toString())))
							{

								FileUtils fileUtils = new FileUtils();
								File f = new File(files.get(0).toString().substring(0, files.get(0).toString().lastIndexOf('/')));
								fileUtils.clearCacheFolder(f, System.currentTimeMillis());
								f.delete();
							}
						}
					}

				}
				catch (Exception e)
				{
					Log4j_android.getInstance().error("Tasksubmit", e);
					rto.rtnInt = MsgCMD.sysException;
					rto.rtnBool = false;
				}

				// Every failure (an upload failure, rtnBool false from CREATETASK, or an
				// exception) replaces the message with the short form carrying rtnInt. A created
				// task whose rtnInt is not OptSuc still sends the server object with that result.
				if (!rto.rtnBool)
				{
					message = String.format("{'C':%d,'result':%d}", 16001, rto.rtnInt);
				}

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.taskcheck_submit);
				intent.putExtra("message", message);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return resultObj;
	}

	/**
	 * 外业图片采集 16002
	 * 
	 * @param jsonParam
	 * @return
	 * @throws Exception
	 */
	public returnObj GetImg(JSONObject jsonParam) throws Exception
	{
		// Camera permission is checked only on Android 6.0 and later. When it is missing, the
		// permission is requested with code 10000 and the method returns without launching
		// anything, so the command has to be sent again after the grant.
		returnObj resultObj = new returnObj();

		// 适配android 6.0权限管理机制
		int permCheckCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				ContextCompat.checkSelfPermission(m_MainActivity, android.Manifest.permission.CAMERA)
				: PackageManager.PERMISSION_GRANTED;

		if (permCheckCamera != PackageManager.PERMISSION_GRANTED)
		{
			//若没权限 则申请下相应权限
			ActivityCompat.requestPermissions(m_MainActivity,new String[]{android.Manifest.permission.CAMERA}, 10000);
			return resultObj;
		}

		String dir = Environment.getExternalStorageDirectory() + "/NortaVio/resource/" + Constant.PROJECTID + "/task/"
				+ jsonParam.getString("WORKID");

		File file = new File(dir);

		if (!file.exists())
	    {
			// The result of mkdirs is ignored; if the folder cannot be created, the failure shows
			// up only in the camera app's output.
			file.mkdirs();
	    }

		Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The millisecond timestamp makes each capture's file name unique within the task folder.
		String strImgPath = System.currentTimeMillis() + ".jpg";

		Uri uri = Uri.fromFile(new File(file, strImgPath));

		getImageByCamera.putExtra("orientation", 0);

		// 此处这句intent的值设置关系到后面的onActivityResult中会进入那个分支，即关系到data是否为null，如果此处指定，则后来的data为null
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		// The path is stored before launch because the camera result (with EXTRA_OUTPUT set)
		// carries no data that identifies the file.
		Constant.RecordPath = dir + "/" + strImgPath;
		
		// 把保存task表内容放入Constant.ConJsonObj对象中
		SaveContent(jsonParam);

		// The result comes back to MainActivity with request code taskcheck_image.
		m_MainActivity.startActivityForResult(getImageByCamera, MsgCMD.taskcheck_image);

		return resultObj;
	}

	/**
	 * 外业视频采集 16003
	 * 
	 * @param jsonParam
	 * @return
	 * @throws Exception
	 */
	public returnObj GetVideo(JSONObject jsonParam) throws Exception
	{
		// The ids are read before the permission checks, so missing keys throw even when
		// permission is lacking.
		String WORKID = jsonParam.getString("WORKID");
		String SAMPLEID= jsonParam.getString("SAMPLEID");
		String QUESTIONITEM= jsonParam.getString("QUESTIONITEM");

		returnObj resultObj = new returnObj();

		// 适配android 6.0权限管理机制
		int permCheckCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				ContextCompat.checkSelfPermission(m_MainActivity, android.Manifest.permission.CAMERA)
				: PackageManager.PERMISSION_GRANTED;

		// Camera and microphone permissions are requested one at a time, each followed by a
		// return. When both are missing, the command must be issued three times before recording
		// opens.
		if (permCheckCamera != PackageManager.PERMISSION_GRANTED)
		{
			//若没权限 则申请下相应权限
			ActivityCompat.requestPermissions(m_MainActivity,new String[]{android.Manifest.permission.CAMERA}, 10000);
			return resultObj;
		}

		int permCheckAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				ContextCompat.checkSelfPermission(m_MainActivity, android.Manifest.permission.RECORD_AUDIO)
				: PackageManager.PERMISSION_GRANTED;

		if (permCheckAudio != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(m_MainActivity,new String[]{android.Manifest.permission.RECORD_AUDIO}, 10002);
			return resultObj;
		}

		String dir = Environment.getExternalStorageDirectory() + "/NortaVio/resource/" + Constant.PROJECTID + "/task/"
				+ WORKID;

		File file = new File(dir);

		if (!file.exists())
	    {
			file.mkdirs();
	    }

		// 使用应用自带的录像界面
		String strVideoPath = dir + "/" + System.currentTimeMillis() + ".mp4";
		// The app's own recorder is launched with the output path, Constant.VideoDuration as
		// resDuration, and the task ids.
		Intent getVideoByCamera = new Intent(m_MainActivity,RecorderVideoActivity.class);
		getVideoByCamera.putExtra("videoPath",strVideoPath);
		Constant.RecordPath = strVideoPath;
		getVideoByCamera.putExtra("resDuration",Constant.VideoDuration);
		getVideoByCamera.putExtra("WORKID",WORKID);
		getVideoByCamera.putExtra("SAMPLEID",SAMPLEID);
		getVideoByCamera.putExtra("QUESTIONITEM",QUESTIONITEM);

		// 把保存task表内容放入Constant.ConJsonObj对象中
		SaveContent(jsonParam);

		m_MainActivity.startActivityForResult(getVideoByCamera, MsgCMD.taskcheck_vedio);

		return resultObj;
	}

	/**
	 * 外业视频动态录音 16004
	 * 
	 * @param jsonParam
	 * @return
	 * @throws Exception
	 */
	public returnObj StartRecord(JSONObject jsonParam) throws Exception
	{
		// No recording is started here. The method only checks the microphone permission, chooses
		// a timestamped .mp3 path in the task folder, stores it with the task row, and broadcasts
		// it.
		returnObj resultObj = new returnObj();

		// 适配android 6.0权限管理机制
		int permCheckAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				ContextCompat.checkSelfPermission(m_MainActivity, android.Manifest.permission.RECORD_AUDIO)
				: PackageManager.PERMISSION_GRANTED;

		if (permCheckAudio != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(m_MainActivity,new String[]{android.Manifest.permission.RECORD_AUDIO}, 10002);
			return resultObj;
		}

		String dir = Environment.getExternalStorageDirectory() + "/NortaVio/resource/" + Constant.PROJECTID + "/task/"
				+ jsonParam.getString("WORKID");

		File file = new File(dir);
		if (!file.exists())
		{
			file.mkdirs();
		}

		String strAudioPath = dir + "/" + System.currentTimeMillis() + ".mp3";

		String rt = "{'C':%d,'result':%d,'localurl':'%s'}";
		// The message takes the form {'C':16004,'result':9000,'localurl':'<dir>/<millis>.mp3'}.
		rt = String.format(rt, 16004, 9000, strAudioPath);

		Constant.RecordPath = strAudioPath;

		SaveContent(jsonParam);

		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.taskcheck_recordstart);
		intent.putExtra("message", rt);
		DBHelper.Get_Context().sendBroadcast(intent);

		return resultObj;
	}

	/**
	 * 外业视频停止录音 16005
	 * 
	 * @param jsonParam
	 * @return
	 * @throws Exception
	 */
	public returnObj EndRecord(JSONObject jsonParam) throws Exception
	{
		// This relies on Constant.RecordPath still holding the path set by StartRecord; any
		// capture started in between overwrites it, and that path is reported instead.
		returnObj resultObj = new returnObj();
		String strAudioPath = Constant.RecordPath;
		MainActivity.SaveContent(strAudioPath);

		String rt = "{'C':%d,'result':%d,'localurl':'%s'}";
		rt = String.format(rt, 16005, 9000, strAudioPath);

		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.taskcheck_recordend);
		intent.putExtra("message", rt);
		DBHelper.Get_Context().sendBroadcast(intent);
		
		return resultObj;
	}

	/**
	 * 外业图片音频视频删除 16006
	 *
	 * @param jsonParam
	 * @return
	 * @throws Exception
	 */
	public returnObj DeleteMedia(JSONObject jsonParam) throws Exception
	{
		// The file is deleted only if it exists and lies inside the resource folder; otherwise it
		// is left alone, but the cache entries below are still updated. An IOException from
		// isInResourceFolder propagates before any cache change.
		returnObj resultObj = new returnObj();

		File file = new File(jsonParam.getString("localurl"));
		if (file.exists() && isInResourceFolder(file))
		{
			file.delete();
		}
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ProjectId", Constant.PROJECTID);
			jsonObject.put("SampleId", jsonParam.getString("SAMPLEID"));
			jsonObject.put("WorkId", jsonParam.getString("WORKID"));
			jsonObject.put("QuestionItem", jsonParam.getString("QUESTIONITEM"));
			jsonObject.put("AddUser", Constant.USER);
			jsonObject.put("Status", "0");
			DataCacheMgr dataCacheMgr= new DataCacheMgr();
			JSONObject oTaskCon = dataCacheMgr.GetTaskCon(jsonObject);
			if (oTaskCon != null)
			{
				String sResourceId = oTaskCon.getString("ResourceId");
				if (sResourceId != null && sResourceId != "")
				{
					// ResourceId holds a ';'-separated list of paths, and only the first exact
					// match of localurl is removed. For example, "a.jpg;b.mp4;c.mp3" without b.mp4
					// becomes "a.jpg;c.mp3"; if there is no match, the same list is written back.
					String[] resources = sResourceId.split(";");
					List<String> list = Arrays.asList(resources);
					// Arrays.asList returns a fixed-size list whose remove throws, so it is copied
					// into an ArrayList first.
					List<String> resourceList = new ArrayList<String>(list);
					resourceList.remove(jsonParam.getString("localurl"));

					String updateResourceId = TextUtils.join(";",resourceList);

					JSONObject jsonUpdate = new JSONObject();
					jsonUpdate.put("ResourceId", updateResourceId);
					jsonUpdate.put("Id", oTaskCon.get("Id"));
					dataCacheMgr.updateTaskConRes(jsonUpdate);
				}
			}

			// After the content row's list is updated, the resource row keyed by this exact path
			// is deleted.
			jsonObject.put("ResourceId", jsonParam.getString("localurl"));
			dataCacheMgr.DeleteTaskRes(jsonObject);
		}
		catch (Exception e)
		{
			// Cache errors are only printed, and the method still reports result 9000
			// synchronously through rtnStr rather than by a broadcast.
			e.printStackTrace();
		}


		resultObj.rtnBool = true;
		resultObj.rtnStr = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 16006, 9000,
				jsonParam.getString("localurl"));
		return resultObj;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Requiring the base plus a
	 * separator means the base folder itself returns false, and so does a sibling such as
	 * ".../resource2/x".
	 */
	private static boolean isInResourceFolder(File file) throws IOException
	{
		File base = new File(Environment.getExternalStorageDirectory(), "NortaVio" + File.separator + "resource")
				.getCanonicalFile();
		return file.getCanonicalPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * 查询任务状态 16000
	 * 
	 * @param jsonParam
	 * @return
	 * @throws JSONException
	 */
	public returnObj GETTASKSTATUS(JSONObject jsonParam) throws JSONException
	{
		// The work is the same as Tasksubmit's: the lookup runs on a new thread and the outcome is
		// broadcast as taskcheck_showcontent. The caller gets an empty returnObj at once.
		returnObj resultObj = new returnObj();

		final String ACTIONID = jsonParam.getString("ACTIONID");
		final String QUESTIONITEM = jsonParam.getString("QUESTIONITEM");

		new Thread()
		{
			@Override
			public void run()
			{
				returnObj rto = new returnObj();
				String message = "{'C':%d,'result':%d}";

				try
				{
					TaskCheckMgr tcMgr = new TaskCheckMgr();
					rto = tcMgr.GETTASKSTATUS(ACTIONID, QUESTIONITEM);

					LoginMgr.UpdateParam();

					if (rto.rtnBool)
					{
						JSONObject obj = new JSONObject(rto.rtnStr);
						obj.put("C", MsgCMD.taskcheck_showcontent);
						obj.put("result", rto.rtnInt);

						message = obj.toString();
					}
				}
				catch (Exception e)
				{
					Log4j_android.getInstance().error("GETTASKSTATUS", e);
					rto.rtnInt = MsgCMD.sysException;
					rto.rtnBool = false;
				}

				if (!rto.rtnBool)
				{
					// On success the server's JSON, with C and result added, is sent as is; only a
					// failure fills the template with 16000 and rtnInt.
					message = String.format(message, 16000, rto.rtnInt);
				}

				Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
				intent.putExtra("cmd", MsgCMD.taskcheck_showcontent);
				intent.putExtra("message", message);
				DBHelper.Get_Context().sendBroadcast(intent);
			}
		}.start();

		return resultObj;
	}

	/**
	 * 下载视频并保存到相册 15999
	 * 
	 * @param jsonParam
	 * @return
	 * @throws JSONException
	 */
	public returnObj SaveVideo(JSONObject jsonParam) throws JSONException
	{
		// This runs on the caller's thread. localurl is the download source, and the file is named
		// with a unique id so that repeated saves do not collide.
		String strData = jsonParam.getString("localurl");

		returnObj resultObj = new returnObj();

		int code = MsgCMD.OptSuc;
		try
		{
			String name = Util.getUniqueId() + ".mp4";

			// 由网络视频下载路径保存到本地
			Http.DownLoad(strData, Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator, name);

			// 插入视频到相册
			SaveVideo(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM
					+ File.separator + "Camera" + File.separator + name);
		}
		catch (Exception e)
		{
			Log4j_android.getInstance().error("SaveVideo", e);
			code = MsgCMD.OptFail;
		}
		
		String message = "{'C':%d,'result':%d}";
		// The broadcast carries 15999 with OptSuc, or with OptFail if the download or the gallery
		// insert threw.
		message = String.format(message, 15999, code);

		Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
		intent.putExtra("cmd", MsgCMD.taskcheck_savevideo);
		intent.putExtra("message", message);
		DBHelper.Get_Context().sendBroadcast(intent);

		return resultObj;
	}

	/**
	 * 获取ContentValues
	 * 
	 * @param videoFile
	 *            视频文件路径
	 * @param dateTaken
	 *            创建文件时间
	 * @return
	 */
	public ContentValues getVideoContentValues(File videoFile, long dateTaken)
	{
		// All three date columns get the same millisecond value. SIZE comes from File.length,
		// which is 0 for a file that does not exist.
		ContentValues values = new ContentValues();

		values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken);
		values.put(MediaStore.Video.Media.DATE_ADDED, dateTaken);
		values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, videoFile.length());

		return values;
	}

	/**
	 * 把task表内容放入Constant.ConJsonObj对象中
	 * 
	 * @param jsonParam
	 */
	public void SaveContent(JSONObject jsonParam) throws Exception
	{
		try
		{
			// Any missing key throws JSONException, which is only printed; Constant.ConJsonObj
			// then keeps its previous value. The declared throws clause is never used.
			JSONObject jsonObject = new JSONObject();
			// 定义变量，保存从参数中取到的值
			jsonObject.put("ProjectId", Constant.PROJECTID);
			jsonObject.put("SampleId", jsonParam.getString("SAMPLEID"));
			jsonObject.put("WorkId", jsonParam.getString("WORKID"));
			jsonObject.put("QuestionItem", jsonParam.getString("QUESTIONITEM"));
			jsonObject.put("OperatRemark", jsonParam.getString("OperatRemark"));
			jsonObject.put("ItemCount", jsonParam.getString("ItemCount"));
			jsonObject.put("Title", jsonParam.getString("Title"));
			jsonObject.put("Phase", jsonParam.getString("Phase"));
			jsonObject.put("State", jsonParam.getString("State"));
			jsonObject.put("Method", jsonParam.getString("Method"));
			jsonObject.put("ChargeMan", jsonParam.getString("ChargeMan"));
			jsonObject.put("StartDate", jsonParam.getString("StartDate"));
			jsonObject.put("EndDate", jsonParam.getString("EndDate"));
			jsonObject.put("GPS", jsonParam.getString("GPS"));
			jsonObject.put("ResourceId", jsonParam.getString("ResourceId"));
			jsonObject.put("Remark", jsonParam.getString("Remark"));
			jsonObject.put("SubjectId", jsonParam.getString("SubjectId"));

			long time=System.currentTimeMillis();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// AddTime is the device's local time as "yyyy-MM-dd HH:mm:ss".
			jsonObject.put("AddTime", df.format(time));
			jsonObject.put("AddUser", Constant.USER);
			// Status "0" is the value that the Tasksubmit and DeleteMedia lookups filter on, so
			// rows saved here are found by them.
			jsonObject.put("Status", "0");
			Constant.ConJsonObj = jsonObject;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 将视频信息插入到系统视频库表中
	 * 
	 * @param strFilePath
	 *            视频路径
	 */
	public void SaveVideo(String strFilePath)
	{
		File file = new File(strFilePath);

		ContentResolver contentResolver = m_MainActivity.getContentResolver();

		long dateTaken = System.currentTimeMillis();
		ContentValues contentValues = getVideoContentValues(file, dateTaken);
		// The row is inserted into the external video table first; the scan broadcast then asks
		// the media scanner to read the file's real metadata.
		contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

		// 插入数据后手动刷新系统媒体库
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		m_MainActivity.sendBroadcast(intent);
	}

	/**
	 * 外业打开GPS采集 16021
	 * 
	 * @param jsonParam
	 * @return
	 * @throws JSONException
	 */
	public returnObj GetGPS(JSONObject jsonParam) throws JSONException
	{
		// Exceptions are only logged, so the caller always gets an empty returnObj and no
		// broadcast is sent from this method.
		returnObj resultObj = new returnObj();

		try
		{
			LocationManager locationManager = (LocationManager)m_MainActivity
					.getSystemService(Context.LOCATION_SERVICE);

			boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!ok)
			{
				// The dialog is posted with runOnUiThread, so it is built on the UI thread even
				// when this command runs on another thread.
				m_MainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(m_MainActivity);

						builder.setTitle(R.string.note);
						builder.setMessage("获取定位信息,请打开GPS权限！");
						builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// 转到手机设置界面，用户设置GPS
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// Request code 0 is used here, separate from taskcheck_getgps, so
								// returning from settings does not start capture; the command must
								// be issued again.
								m_MainActivity.startActivityForResult(intent, 0); // 设置完成后返回到原来的界面
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});

				return resultObj;
			}

			// With GPS enabled, the map screen is opened for this WORKID, and its result returns
			// with request code taskcheck_getgps.
			Intent intent = new Intent(m_MainActivity, GPSAmap.class);
			intent.putExtra("WORKID", jsonParam.getString("WORKID"));
			m_MainActivity.startActivityForResult(intent, MsgCMD.taskcheck_getgps);
		}
		catch (Exception e)
		{
			Log4j_android.getInstance().error("GetGPS", e);
		}

		return resultObj;
	}
	


}
