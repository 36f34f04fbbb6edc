/*
 * Handles notice commands from the UI: it lists and shows notices, posts replies and new notices,
 * and captures photos, video and audio for them. Each public method takes a JSON request and
 * returns a returnObj. Cache reads and URL building answer at once in rtnStr. Server calls run on
 * a new Thread and report through a broadcast with action nortavio.ExeApp.survey.receiver, with
 * the command in cmd and the JSON text in message. Capture methods create folders under external
 * storage NortaVio/resource/<PROJECTID>/notify and store the target file in the shared static
 * Constant.RecordPath, which the End*Record methods later read back. Reply and send upload every
 * listed file first, broadcasting progress for each one, and then submit the text.
 */
package nortavio.ExeApp.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.NoticeMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.FileUtils;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;
import nortavio.ExeApp.survey.RecorderVideoActivity;

/**
 * Every public method has the same shape: a JSONObject request in, a returnObj out. Only the
 * permission-checking and capture methods use the activity. The rest reach the app through
 * DBHelper.Get_Context() and static Constant fields.
 */
public class Mod_Notice {
    /**
     * Serves as the Context for permission checks and as the host that asks for permissions and
     * starts capture activities for a result.
     */
    private MainActivity m_MainActivity;

    public Mod_Notice(MainActivity ac) {
        m_MainActivity = ac;
    }

    //获取未解决列表数据
    public returnObj GetUnsolveNotice(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        // TYPE "1" skips the cache and always goes to the server. Any other value first tries the
        // cached NOTICELIST and answers at once when it is non-empty. A missing TYPE key throws
        // JSONException out of this method.
        if(!jsonObj.getString("TYPE").equals("1")){
            DataCacheMgr tm = new DataCacheMgr();
            String json = tm.GetContent("NOTICELIST");
            // An empty cached string counts as nothing cached, so control falls through to the
            // background fetch.
            if(!json.equals("")){
                final int CAppCommand = MsgCMD.notice_unsolve;
                retObj.rtnBool = true;
                JSONObject re = new JSONObject(json);
                re.put("C",CAppCommand);
                re.put("result",MsgCMD.OptSuc);
                re.put("RoleClass",Constant.RoleClass);
                re.put("TASKUNREAD",Constant.TASKUNREAD);
                // NOTICEUNREAD comes from the static as last set by a server fetch; the cached
                // path does not recompute it.
                re.put("NOTICEUNREAD",Constant.NOTICEUNREAD);
                //是否显示奖罚消息
                String isSendShow = "0";
                // ISSENDSHOW becomes "1" only when RoleClass is "1" and the cached NOTICECONTACTS
                // object holds a non-empty NOTICECONTACTS array. For example, RoleClass "2" always
                // gives "0", and so does an empty contacts cache.
                if(Constant.RoleClass.equals("1")){
                    String str = tm.GetContent("NOTICECONTACTS");
                    if((str != null) && !str.trim().isEmpty()){
                        JSONObject obj = new JSONObject(str);
                        if(obj.getJSONArray("NOTICECONTACTS").length() > 0)
                            isSendShow = "1";
                    }
                }
                re.put("ISSENDSHOW",isSendShow);
                String projectName = Constant.PROJECTREMARK;
                // PROJECTREMARK is shown when non-empty; otherwise PROJECTNAME is shown.
                if(projectName.equals(""))
                    projectName = Constant.PROJECTNAME;
                re.put("projectName",projectName);
                re.put("IsShowOpt",Constant.ISSHOWOPT);
                re.put("ShowVersion",Constant.SHOWVERSION);
                retObj.rtnStr = re.toString();
                return retObj;
            }
        }

        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.notice_unsolve;
                returnObj retObj = new returnObj();
                // Error template, filled by String.format only when rtnBool ends false. For
                // example, rtnInt 9001 gives {'C':<command>,'result':9001}. On success it is
                // replaced by the full response JSON.
                String msg = "{'C':%d,'result':%d}";
                try {
                    retObj = new NoticeMgr().GETNOTICELIST();
                    LoginMgr.UpdateParam();
                    // The cache is refreshed when rtnInt equals OptSuc, while the reply is built
                    // when rtnBool is true. These are separate checks. A successful fetch also
                    // feeds later cached calls here and in GetSolveNotice and GetNoticeDetail.
                    if (retObj.rtnInt == MsgCMD.OptSuc) {
                        DataCacheMgr tm = new DataCacheMgr();
                        tm.update("NOTICELIST", retObj.rtnStr);
                    }

                    if (retObj.rtnBool == true) {
                        JSONObject re = new JSONObject(retObj.rtnStr);
                        JSONArray noticeTypeList = re.getJSONArray("NOTICETYPELIST");
                        // The unread flag depends only on the third group (index 2) of
                        // NOTICETYPELIST: any entry there sets "1". With fewer than three groups,
                        // getJSONObject throws JSONException, which the catch turns into
                        // sysException.
                        JSONObject myNoticeObj = noticeTypeList.getJSONObject(2);
                        JSONArray noticeList = myNoticeObj.getJSONArray("NOTICELIST");
                        if(noticeList.length() > 0)
                            Constant.NOTICEUNREAD = "1";
                        else
                            Constant.NOTICEUNREAD = "0";
                        re.put("C",CAppCommand);
                        re.put("result",retObj.rtnInt);
                        re.put("RoleClass",Constant.RoleClass);
                        re.put("TASKUNREAD",Constant.TASKUNREAD);
                        re.put("NOTICEUNREAD",Constant.NOTICEUNREAD);
                        //是否显示奖罚消息
                        String isSendShow = "0";
                        // Same ISSENDSHOW and projectName rules as the cached branch above, so
                        // both paths produce the same field set.
                        DataCacheMgr dm = new DataCacheMgr();
                        if(Constant.RoleClass.equals("1")){
                            String str = dm.GetContent("NOTICECONTACTS");
                            if((str != null) && !str.trim().isEmpty()){
                                JSONObject obj = new JSONObject(str);
                                if(obj.getJSONArray("NOTICECONTACTS").length() > 0)
                                    isSendShow = "1";
                            }
                        }
                        re.put("ISSENDSHOW",isSendShow);
                        String projectName = Constant.PROJECTREMARK;
                        if(projectName.equals(""))
                            projectName = Constant.PROJECTNAME;
                        re.put("projectName",projectName);
                        re.put("IsShowOpt",Constant.ISSHOWOPT);
                        re.put("ShowVersion",Constant.SHOWVERSION);
                        msg = re.toString();
                    }
                } catch (Exception ex) {
                    // Any failure, including malformed server JSON, is logged and reported as
                    // sysException through the same broadcast.
                    Log4j_android.getInstance().error("GetUnsolveNotice", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                // Reached on a server-side failure (rtnBool false with its rtnInt) or after the
                // catch. Either way the client gets only C and result.
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);

                // Success and failure both end in exactly one broadcast. No result is delivered
                // through the return value.
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        // Returned before the thread finishes. In this path no field of it is set.
        return retObj;
    }
    //获取已解决列表数据
    public returnObj GetSolveNotice(JSONObject jsonObj) throws JSONException {
        // Answers only from the NOTICELIST cache and never calls the server. rtnBool is true on
        // both branches, so callers must read result in rtnStr.
        returnObj retObj = new returnObj();
        retObj.rtnBool = true;

        DataCacheMgr tm = new DataCacheMgr();
        String json = tm.GetContent("NOTICELIST");
        //若存在 则返回数据
        if (!json.equals("")) {
            final int CAppCommand = MsgCMD.notice_solve;
            JSONObject re = new JSONObject(json);
            re.put("C",CAppCommand);
            re.put("result",MsgCMD.OptSuc);
            re.put("RoleClass",Constant.RoleClass);
            re.put("TASKUNREAD",Constant.TASKUNREAD);
            re.put("NOTICEUNREAD",Constant.NOTICEUNREAD);
            //是否显示奖罚消息
            String isSendShow = "0";
            if(Constant.RoleClass.equals("1")){
                String str = tm.GetContent("NOTICECONTACTS");
                if((str != null) && !str.trim().isEmpty()){
                    JSONObject obj = new JSONObject(str);
                    if(obj.getJSONArray("NOTICECONTACTS").length() > 0)
                        isSendShow = "1";
                }
            }
            re.put("ISSENDSHOW",isSendShow);
            String projectName = Constant.PROJECTREMARK;
            if(projectName.equals(""))
                projectName = Constant.PROJECTNAME;
            re.put("projectName",projectName);
            re.put("IsShowOpt",Constant.ISSHOWOPT);
            re.put("ShowVersion",Constant.SHOWVERSION);
            retObj.rtnStr = re.toString();
            return retObj;
        }
        else{
            final int CAppCommand = MsgCMD.notice_solve;
            // Nothing cached: the reply is {'C':<notice_solve>,'result':9001}, with 9001 as a
            // literal.
            retObj.rtnStr = String.format("{'C':%d,'result':%d}", CAppCommand, 9001);
        }
        return retObj;
    }
    ///调用接口GETNOTICEDETAIL获取公告或任务详情数据
    public returnObj GetNoticeDetail(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        //检测本地是否存储
        DataCacheMgr tm = new DataCacheMgr();
        // TYPE is the index of the group in NOTICETYPELIST to search. A non-numeric TYPE throws
        // NumberFormatException out of this method. An index past the end of the list throws
        // JSONException.
        final int noticeType = Integer.parseInt(jsonObj.getString("TYPE"));

        final String noticeId = jsonObj.getString("NOTICEID");
        boolean found = false;
        String json = tm.GetContent("NOTICELIST");
        if (!json.equals("")) {
            JSONObject re = new JSONObject(json);
            JSONObject tempJson = null;
            JSONArray noticeList = re.getJSONArray("NOTICETYPELIST").getJSONObject(noticeType)
                    .getJSONArray("NOTICELIST");
            // Linear search by NOTICEID in that one group only; the first match wins.
            for (int i = 0; i < noticeList.length(); i++) {
                JSONObject tJson = noticeList.getJSONObject(i);
                if (noticeId.equals(tJson.getString("NOTICEID"))) {
                    tempJson = tJson;
                    break;
                }
            }
            if (tempJson != null) {
                found = true;
                retObj.rtnBool = true;
                final int CAppCommand = MsgCMD.noticedetail_shownotice;
                // The cached entry is returned with C, result and head added. head is WebServer +
                // "/resource/" + PROJECTID, the same prefix the server path adds.
                tempJson.put("C", CAppCommand);
                tempJson.put("result", MsgCMD.OptSuc);
                tempJson.put("head", Constant.WebServer + "/resource/" + Constant.PROJECTID);
                retObj.rtnStr = tempJson.toString();
            } else {
                // Not found: rtnStr holds this error text, but execution continues into the server
                // fetch below. The object returned at the end still carries this text.
                retObj.rtnStr = "{\"C\":\"21000\",\"result\":\"9001\"}";
            }

            if (found) {
                return retObj;
            }
        }

        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.noticedetail_shownotice;
                returnObj retObj = new returnObj();
                String msg = "{'C':%d,'result':%d}";
                try {
                    retObj = new NoticeMgr().GETNOTICEDETAIL(noticeId);
                    LoginMgr.UpdateParam();
                    if (retObj.rtnBool == true) {
                        JSONObject re = new JSONObject(retObj.rtnStr);
                        re.put("C", CAppCommand);
                        re.put("result", retObj.rtnInt);
                        re.put("head", Constant.WebServer + "/resource/" + Constant.PROJECTID);
                        msg = re.toString();
                    }
                } catch (Exception ex) {
                    Log4j_android.getInstance().error("GetNoticeDetail", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        return retObj;
    }
    //获取资源路径
    public returnObj GetResourceUrl(JSONObject jsonObj) throws JSONException {
        returnObj ret = new returnObj();
        ret.rtnBool = true;
        // AUTH is the upper-case 32-character MD5 of CHECK + USER + (TOKEN + 1) + PASSWORD. The
        // same TOKEN + 1 expression goes into the TOKEN query parameter, so the hash and the query
        // use one value.
        String t_AUTH = Util.MD5(Constant.CHECK + Constant.USER +
                (Constant.TOKEN + 1) + Constant.PASSWORD, 32).toUpperCase();

        String path = jsonObj.getString("url");
        // For example, url "/a.jpg" with PROJECTID "P" gives "/resource/P/a.jpg". weburl then
        // becomes WebServer + that path + "?USER=...&TOKEN=...&CHECK=...&AUTH=...".
        String resourceurl = "/resource/" + Constant.PROJECTID + path;
        String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", Constant.WebServer,
                resourceurl, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, t_AUTH);
        final int CAppCommand = MsgCMD.noticedetail_getResourceUrl;
        ret.rtnStr = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}", CAppCommand,
                9000, resourceurl, weburl);

        // Runs after the URL is built, so the URL carries the token values read before this call.
        LoginMgr.UpdateParam();

        return ret;
    }
    //回复通知
    public returnObj NoticeReply(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        // Both values are copied into finals before the thread starts, as the anonymous class
        // requires. postData is the whole request and is passed to NoticeMgr.NoticeReply as-is.
        final String noticeId = jsonObj.getString("NOTICEID");
        final String postData = jsonObj.toString();
        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.noticereply_submit;
                returnObj retObj = new returnObj();
                JSONObject obj;
                boolean fileSend = true;
                String msg = "{'C':%d,'result':%d}";
                try {
                    obj = new JSONObject(postData);
                    // RESOURCE lists local file paths, uploaded one at a time and in order before
                    // the reply itself. A missing key throws inside the try and is reported as
                    // sysException.
                    JSONArray array = obj.getJSONArray("RESOURCE");
                    NoticeMgr mgr = new NoticeMgr();
                    int fileIndex = 0;
                    for (int j = 0; j < array.length(); j++) {
                        String filePath = array.get(j).toString();
                        // The name is the text after the last '/'. For example, "/x/N5/123.jpg"
                        // gives "123.jpg". A path without '/' gives lastIndexOf -1 + 1 = 0, so the
                        // whole string is used.
                        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                        retObj = mgr.PostFile(noticeId, fileName, filePath);
                        if (retObj.rtnInt == MsgCMD.OptSuc) {
                            fileIndex += 1;
                            // Progress uses result 902 and counts successful uploads. For example,
                            // with three files the client gets fileIndex 1, 2 and 3, each with
                            // fileTotal 3.
                            String progress = String.format("{'C':%d,'result':%d,'fileIndex':%d,'fileTotal':%d}", CAppCommand, 902, fileIndex, array.length());
                            Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                            intent.putExtra("cmd", CAppCommand);
                            intent.putExtra("message", progress);
                            DBHelper.Get_Context().sendBroadcast(intent);
                        } else {
                            fileSend = false;
                            retObj.rtnBool = false;
                            break;
                        }
                    }
                    // The reply is submitted only when every file uploaded. An empty RESOURCE
                    // array goes straight here.
                    if (fileSend) {
                        retObj = mgr.NoticeReply(noticeId, postData);
                        LoginMgr.UpdateParam();
                        if (retObj.rtnBool == true) {
                            JSONObject re = new JSONObject(retObj.rtnStr);
                            re.put("C", CAppCommand);
                            re.put("result", retObj.rtnInt);
                            msg = re.toString();
                            // On success, local cleanup depends on the first path only. If it lies
                            // under the resource root, its parent folder is emptied.
                            if(retObj.rtnInt == MsgCMD.OptSuc && array.length() > 0 && isInResourceFolder(new File(array.get(0).toString()))){
                                FileUtils fileUtils = new FileUtils();
                                // The folder is the first path cut at its last '/'. For example,
                                // ".../notify/N5/123.jpg" gives ".../notify/N5", where capture
                                // methods store files for notice N5.
                                File f = new File(array.get(0).toString().substring(0, array.get(0).toString().lastIndexOf('/')));
                                fileUtils.clearCacheFolder(f, System.currentTimeMillis());
                                // File.delete removes a directory only when it is empty. Anything
                                // clearCacheFolder leaves behind keeps the folder in place.
                                f.delete();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log4j_android.getInstance().error("NoticeReply", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        return retObj;
    }
    //更新通知为已读状态
    public returnObj SetReadStatus(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        // Reads the key noticeId in camel case, unlike the NOTICEID key that the other methods
        // read.
        final String noticeId = jsonObj.getString("noticeId");
        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.noticedetail_setReadStatus;
                returnObj retObj = new returnObj();
                String msg = "{'C':%d,'result':%d}";
                try {
                    // Marks the notice read on the server. The local NOTICELIST cache is not
                    // changed here.
                    retObj = new NoticeMgr().SetReadStatus(noticeId);
                    LoginMgr.UpdateParam();
                    if (retObj.rtnBool == true) {
                        JSONObject re = new JSONObject(retObj.rtnStr);
                        re.put("C", CAppCommand);
                        re.put("result", retObj.rtnInt);
                        msg = re.toString();
                    }
                } catch (Exception ex) {
                    Log4j_android.getInstance().error("GetSolve", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        return retObj;
    }
    //拍照
    public returnObj GetImg(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        //检查运行时权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int ca = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CAMERA);
            if (ca != PackageManager.PERMISSION_GRANTED) {
                // Request code 10000 is used for CAMERA throughout. The method returns without
                // opening the camera, so the capture has to be requested again after the grant.
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.CAMERA}, 10000);
                return retObj;
            }
        }
        //创建拍照存储的图片文件
        String SDCardRoot = Environment.getExternalStorageDirectory()+"/NortaVio/resource/";
        // Photos for a reply go into a folder per notice:
        // NortaVio/resource/<PROJECTID>/notify/<NOTICEID>. This is the folder the reply cleanup
        // later removes.
        String storeURL = SDCardRoot + Constant.PROJECTID + "/notify/" + jsonObj.getString("NOTICEID");
        File fp = new File(storeURL);
        // mkdirs is tried only when the folder is missing, and its result is not checked.
        if(!fp.exists())
            fp.mkdirs();
        //开启系统相机应用
        Intent tIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp names the file, so captures in the same folder get distinct
        // names unless they start in the same millisecond.
        String fname = System.currentTimeMillis() + ".jpg";
        Uri uriP = Uri.fromFile(new File(fp, fname));
        tIntent.putExtra("orientation",0);
        tIntent.putExtra(MediaStore.EXTRA_OUTPUT,uriP);
        // RecordPath is a shared static, overwritten by every capture and Start*Record call in
        // this class. EndRecord and EndSendRecord report whatever it last held.
        Constant.RecordPath = storeURL + "/" + fname;
        // The camera writes to the EXTRA_OUTPUT file. The outcome comes back to MainActivity under
        // request code noticereply_image, not through this return value.
        m_MainActivity.startActivityForResult(tIntent, MsgCMD.noticereply_image);

        return retObj;
    }
    //拍视频
    public returnObj GetVideo(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        //检查运行时权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int ca = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CAMERA);
            if (ca != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.CAMERA}, 10000);
                return retObj;
            }
            // Permissions are checked one at a time. A missing CAMERA permission returns before
            // RECORD_AUDIO is checked, so a first call may prompt only for the camera.
            int aa = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.RECORD_AUDIO);
            if (aa != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 10002);
                return retObj;
            }
        }
        //创建视频存储的文件夹
        String SDCardRoot = Environment.getExternalStorageDirectory() + "/NortaVio/resource/";
        String storeURL = SDCardRoot + Constant.PROJECTID + "/notify/" + jsonObj.getString("NOTICEID");
        File fp = new File(storeURL);
        if(!fp.exists())
            fp.mkdirs();
        //视频存储的名称和路径(时间戳为名)
        String videoPath = storeURL + "/" + System.currentTimeMillis() + ".mp4";
        // Recording uses the app's own RecorderVideoActivity, given the .mp4 target path and the
        // duration limit from Constant.VideoDuration.
        Intent tIntent = new Intent(m_MainActivity, RecorderVideoActivity.class);
        tIntent.putExtra("videoPath", videoPath);
        Constant.RecordPath = videoPath;
        tIntent.putExtra("resDuration",Constant.VideoDuration);
        m_MainActivity.startActivityForResult(tIntent,MsgCMD.noticereply_vedio);
        return retObj;
    }
    //开始录音
    public returnObj StartRecord(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        //检查运行时权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int aa = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.RECORD_AUDIO);
            if (aa != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 10002);
                return retObj;
            }
        }

        //创建录音存储的文件夹
        String SDCardRoot = Environment.getExternalStorageDirectory() + "/NortaVio/resource/";
        String storeURL = SDCardRoot + Constant.PROJECTID + "/notify/" + jsonObj.getString("NOTICEID");
        File fp = new File(storeURL);
        if(!fp.exists())
            fp.mkdirs();
        //录音存储的路径(时间戳为名)
        String audioPath = storeURL + "/" + System.currentTimeMillis() + ".mp3";
        // Nothing is recorded here; the app is only told the target path. The message C field is
        // the literal 22003, while the intent's cmd is MsgCMD.noticereply_recordstart.
        String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 22003, 9000, audioPath);
        Constant.RecordPath = audioPath;
        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd",MsgCMD.noticereply_recordstart);
        intent.putExtra("message",msg);
        DBHelper.Get_Context().sendBroadcast(intent);

        return retObj;
    }
    //结束录音
    public returnObj EndRecord(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        // Reports whatever RecordPath holds now. It matches the audio file only if StartRecord was
        // the last call to set it.
        String audioPath = Constant.RecordPath;
        String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 22004, 9000, audioPath);
        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd",MsgCMD.noticereply_recordend);
        intent.putExtra("message",msg);
        DBHelper.Get_Context().sendBroadcast(intent);

        return retObj;
    }
    //删除多媒体
    public returnObj DeleteMedia(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        String filePath = jsonObj.getString("localurl");
        File f = new File(filePath);
        // Deletion happens only for an existing file whose canonical path lies under the resource
        // root. For example, ".../NortaVio/resource/../x.jpg" resolves outside that root and is
        // left alone.
        if (isInResourceFolder(f) && f.exists()) {
            f.delete();
        }

        // Reports result 9000 and echoes localurl back, whether or not a file was deleted.
        retObj.rtnBool = true;
        retObj.rtnStr = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 22005, 9000, jsonObj.getString("localurl"));

        return retObj;
    }
    //查询回复本文信息
    public returnObj GetReplyMsg(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        // Reads the key noticeid in lower case, unlike the other methods here.
        final String noticeid = jsonObj.getString("noticeid");
        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.noticereply_getReplyMsg;
                returnObj retObj = new returnObj();

                String msg = "{'C':%d,'result':%d}";
                try {
                    NoticeMgr mgr = new NoticeMgr();
                    retObj = mgr.GetReplyMsg(noticeid);
                    LoginMgr.UpdateParam();
                    if (retObj.rtnBool == true) {
                        JSONObject re = new JSONObject(retObj.rtnStr);
                        re.put("C", CAppCommand);
                        re.put("result", retObj.rtnInt);
                        // head adds the same WebServer/resource/PROJECTID prefix that
                        // GetNoticeDetail uses.
                        re.put("head", Constant.WebServer + "/resource/" + Constant.PROJECTID);
                        msg = re.toString();
                    }
                } catch (Exception ex) {
                    Log4j_android.getInstance().error("GetReplyMsg", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        return retObj;
    }
    //拍照(通知/奖罚)
    public returnObj GetSendImg(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        //检查运行时权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int ca = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CAMERA);
            if (ca != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.CAMERA}, 10000);
                return retObj;
            }
        }
        //创建拍照存储的图片文件
        String SDCardRoot = Environment.getExternalStorageDirectory()+"/NortaVio/resource/";
        // Media for new notices share one send folder instead of a folder per notice. Cleanup
        // after a successful send empties it.
        String storeURL = SDCardRoot + Constant.PROJECTID + "/notify/send";
        File fp = new File(storeURL);
        if(!fp.exists())
            fp.mkdirs();
        //开启系统相机应用
        Intent tIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String fname = System.currentTimeMillis() + ".jpg";
        Uri uriP = Uri.fromFile(new File(fp, fname));
        tIntent.putExtra("orientation",0);
        tIntent.putExtra(MediaStore.EXTRA_OUTPUT,uriP);
        Constant.RecordPath = storeURL + "/" + fname;
        m_MainActivity.startActivityForResult(tIntent, MsgCMD.noticesend_image);

        return retObj;
    }
    //开始录音(通知/奖罚)
    public returnObj StartSendRecord(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        //检查运行时权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int aa = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.RECORD_AUDIO);
            if (aa != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 10002);
                return retObj;
            }
        }

        //创建录音存储的文件夹
        String SDCardRoot = Environment.getExternalStorageDirectory() + "/NortaVio/resource/";
        String storeURL = SDCardRoot + Constant.PROJECTID + "/notify/send";
        File fp = new File(storeURL);
        if(!fp.exists())
            fp.mkdirs();
        //录音存储的路径(时间戳为名)
        String audioPath = storeURL + "/" + System.currentTimeMillis() + ".mp3";
        // Same flow as StartRecord, but into the send folder, with message code 24001 and cmd
        // noticesend_recordstart.
        String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 24001, 9000, audioPath);
        Log4j_android.getInstance().info("StartSendRecord:" + msg);
        Constant.RecordPath = audioPath;
        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd",MsgCMD.noticesend_recordstart);
        intent.putExtra("message",msg);
        DBHelper.Get_Context().sendBroadcast(intent);

        return retObj;
    }
    //结束录音(通知/奖罚)
    public returnObj EndSendRecord(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        // Reads RecordPath as last set, so it depends on StartSendRecord running before it with no
        // other capture in between.
        String audioPath = Constant.RecordPath;
        String msg = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 24002, 9000, audioPath);
        Log4j_android.getInstance().info("EndSendRecord:" + msg);
        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd",MsgCMD.noticesend_recordend);
        intent.putExtra("message",msg);
        DBHelper.Get_Context().sendBroadcast(intent);

        return retObj;
    }
    //拍视频(通知/奖罚)
    public returnObj GetSendVideo(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        //检查运行时权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int ca = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.CAMERA);
            if (ca != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.CAMERA}, 10000);
                return retObj;
            }
        }
        //创建视频存储的文件夹
        String SDCardRoot = Environment.getExternalStorageDirectory() + "/NortaVio/resource/";
        String storeURL = SDCardRoot + Constant.PROJECTID + "/notify/send";
        File fp = new File(storeURL);
        if(!fp.exists())
            fp.mkdirs();
        //开启系统视频录制应用
        Intent tIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String fname = System.currentTimeMillis() + ".3gp";
        Uri uriP = Uri.fromFile(new File(fp, fname));
        tIntent.putExtra("orientation",0);
        tIntent.putExtra(MediaStore.EXTRA_OUTPUT,uriP);
        Constant.RecordPath = storeURL + "/" + fname;
        m_MainActivity.startActivityForResult(tIntent, MsgCMD.noticesend_vedio);

        return retObj;
    }
    //删除多媒体
    public returnObj DeleteSendMedia(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        // Same containment rule as DeleteMedia, replying with code 24004.
        String filePath = jsonObj.getString("localurl");
        File f = new File(filePath);
        if (isInResourceFolder(f) && f.exists()) {
            f.delete();
        }

        retObj.rtnBool = true;
        retObj.rtnStr = String.format("{'C':%d,'result':%d,'localurl':'%s'}", 24004, 9000, jsonObj.getString("localurl"));

        return retObj;
    }
    //判断文件是否位于资源目录下
    private static boolean isInResourceFolder(File f) {
        try {
            // A separator is added so that a sibling such as "NortaVio/resourceX" does not pass
            // the prefix test. Both paths are made canonical, which resolves ".." and links.
            String base = new File(Environment.getExternalStorageDirectory(), "NortaVio/resource").getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so callers skip deleting it.
            return false;
        }
    }
    //发布通知
    public returnObj NoticeSend(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        final String postData = jsonObj.toString();
        // The ID is created before the thread so that every uploaded file and the notice itself
        // share it.
        final String noticeId = "NT" + Util.GreateDateID();
        Log4j_android.getInstance().info("NoticeId:" + noticeId);
        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.noticesend_submit;
                returnObj retObj = new returnObj();
                JSONObject obj;
                boolean fileSend = true;
                String msg = "{'C':%d,'result':%d}";
                try {
                    obj = new JSONObject(postData);
                    // New notices list their files under RESOURCEID, not under RESOURCE as replies
                    // do.
                    JSONArray array = obj.getJSONArray("RESOURCEID");
                    NoticeMgr mgr = new NoticeMgr();
                    if(array.length() > 0){
                        int fileIndex = 0;
                        for (int j = 0; j < array.length(); j++) {
                            String filePath = array.get(j).toString();
                            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                            // Same upload, progress and stop-on-first-failure rules as
                            // NoticeReply, but through PostFile_Send with the generated ID.
                            retObj = mgr.PostFile_Send(noticeId, fileName, filePath);
                            if (retObj.rtnInt == MsgCMD.OptSuc) {
                                fileIndex += 1;
                                String progress = String.format("{'C':%d,'result':%d,'fileIndex':%d,'fileTotal':%d}", CAppCommand, 902, fileIndex, array.length());
                                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                                intent.putExtra("cmd", CAppCommand);
                                intent.putExtra("message", progress);
                                DBHelper.Get_Context().sendBroadcast(intent);
                            } else {
                                fileSend = false;
                                retObj.rtnBool = false;
                                break;
                            }
                        }
                    }
                    // Submitted only after all files uploaded, or at once when RESOURCEID is
                    // empty.
                    if (fileSend) {
                        retObj = mgr.NoticeSend(noticeId, postData);
                        LoginMgr.UpdateParam();
                        if (retObj.rtnBool == true) {
                            JSONObject re = new JSONObject(retObj.rtnStr);
                            re.put("C", CAppCommand);
                            re.put("result", retObj.rtnInt);
                            msg = re.toString();
                            // Cleanup matches NoticeReply: on success the parent folder of the
                            // first file is emptied and removed, if it is under the resource root.
                            if(retObj.rtnInt == MsgCMD.OptSuc && array.length() > 0 && isInResourceFolder(new File(array.get(0).toString()))){
                                FileUtils fileUtils = new FileUtils();
                                File f = new File(array.get(0).toString().substring(0, array.get(0).toString().lastIndexOf('/')));
                                fileUtils.clearCacheFolder(f, System.currentTimeMillis());
                                f.delete();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log4j_android.getInstance().error("NoticeSend", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        return retObj;
    }
    //发奖罚
    public returnObj CusNoticeSend(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();

        final String postData = jsonObj.toString();
        //线程请求结果
        new Thread() {
            @Override
            public void run() {
                final int CAppCommand = MsgCMD.cusnoticesend_submit;
                returnObj retObj = new returnObj();
                String msg = "{'C':%d,'result':%d}";
                try {
                    NoticeMgr mgr = new NoticeMgr();
                    // Sends the request as-is in one call, with no file uploads.
                    retObj = mgr.CusNoticeSend(postData);
                    Log4j_android.getInstance().info("result:" + retObj.rtnInt + ", rtnstr:" + retObj.rtnStr);
                    LoginMgr.UpdateParam();
                    if (retObj.rtnBool == true){
                        // An empty or null server body becomes "{}", so a success still yields a
                        // reply holding just C and result.
                        if((retObj.rtnStr == null) || (retObj.rtnStr.equals("")))
                            retObj.rtnStr = "{}";
                        JSONObject re = new JSONObject(retObj.rtnStr);
                        re.put("C", CAppCommand);
                        re.put("result", retObj.rtnInt);
                        msg = re.toString();
                    }
                } catch (Exception ex) {
                    Log4j_android.getInstance().error("CusNoticeSend", ex);
                    retObj.rtnInt = MsgCMD.sysException;
                    retObj.rtnBool = false;
                }
                if (retObj.rtnBool == false)
                    msg = String.format(msg, CAppCommand, retObj.rtnInt);
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", CAppCommand);
                intent.putExtra("message", msg);
                DBHelper.Get_Context().sendBroadcast(intent);
            }
        }.start();
        return retObj;
    }
    //获取通知/奖罚可发送的项目人员
    public returnObj GetNoticeContacts(JSONObject jsonObj) throws JSONException {
        returnObj retObj = new returnObj();
        retObj.rtnBool = true;

        DataCacheMgr tm = new DataCacheMgr();
        String json = tm.GetContent("NOTICECONTACTS");
        final int CAppCommand = MsgCMD.noticesend_showcontacts;
        // With no cached contacts, an empty list is used. The reply is then NOTICECONTACTS [] plus
        // C and result, and org.json accepts the single-quoted literal.
        JSONObject re = new JSONObject(json.equals("") ? "{'NOTICECONTACTS':[]}" : json);
        re.put("C", CAppCommand);
        re.put("result", MsgCMD.OptSuc);
        retObj.rtnStr = re.toString();

        return retObj;
    }
    //获取资源路径
    public returnObj GetReplyResourceUrl(JSONObject jsonObj) throws JSONException {
        returnObj ret = new returnObj();
        ret.rtnBool = true;
        // Builds the URL exactly as GetResourceUrl does; only the C command
        // noticereply_getResourceUrl differs.
        String t_AUTH = Util.MD5(Constant.CHECK + Constant.USER +
                (Constant.TOKEN + 1) + Constant.PASSWORD, 32).toUpperCase();

        String path = jsonObj.getString("url");
        String resourceurl = "/resource/" + Constant.PROJECTID + path;
        String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", Constant.WebServer,
                resourceurl, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, t_AUTH);
        final int CAppCommand = MsgCMD.noticereply_getResourceUrl;
        ret.rtnStr = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}", CAppCommand,
                9000, resourceurl, weburl);

        LoginMgr.UpdateParam();

        return ret;
    }
    //获取奖罚资源路径
    public returnObj GetNoticeHtmlResourceUrl(JSONObject jsonObj) throws JSONException {
        returnObj ret = new returnObj();
        ret.rtnBool = true;
        // Also identical to GetResourceUrl apart from the C command noticehtml_getResourceUrl.
        String t_AUTH = Util.MD5(Constant.CHECK + Constant.USER +
                (Constant.TOKEN + 1) + Constant.PASSWORD, 32).toUpperCase();

        String path = jsonObj.getString("url");
        String resourceurl = "/resource/" + Constant.PROJECTID + path;
        String weburl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", Constant.WebServer,
                resourceurl, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, t_AUTH);
        final int CAppCommand = MsgCMD.noticehtml_getResourceUrl;
        ret.rtnStr = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}", CAppCommand,
                9000, resourceurl, weburl);

        LoginMgr.UpdateParam();

        return ret;
    }
}
