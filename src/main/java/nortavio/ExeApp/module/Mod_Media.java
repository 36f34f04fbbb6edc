/*
 * Starts photo, video and audio capture for the activity and keeps the output file path in the
 * shared static Constant.RecordPath. On Android 6.0 and later, each capture method other than
 * StopRecord first checks its runtime permission. If that permission is missing, the method asks
 * for it and returns an empty result without capturing. Photo and video open the system capture
 * activity under a request code equal to their command value. The recording methods only broadcast
 * a reply to the app's receiver action. StopRecord reports whatever path was stored last, so it
 * relies on StartRecord having run first.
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

import org.json.JSONObject;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_Media
{
    private DBHelper dbHelper = DBHelper.getInstance() ;

    private MainActivity m_MainActivity;

    /**
     * Leaves m_MainActivity null. GetImage, GetVideo and StartRecord use the activity, so callers
     * need the other constructor.
     */
    public Mod_Media(){

    }

    //构造方法：从Activity传入参数
    public Mod_Media(MainActivity mainActivity) {
        this.m_MainActivity = mainActivity;
    }

    /**
     * Returns the default result (flag false) both when it asks for permission and when it
     * launches the camera. Only an exception sets the flag to true, with the error reply in
     * rtnStr.
     */
    public returnObj GetImage() throws Exception {
        returnObj rtn = new returnObj();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(m_MainActivity,
                    android.Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                // The request code passed here is 10000, so the permission answer comes back to
                // the activity under that code. The caller must issue the command again once
                // permission is granted.
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.CAMERA}, 10000);
                return rtn;
            }
        }

        try
        {
            String SDPath = Environment.getExternalStorageDirectory() + "/NortaVio";
            File file = new File(SDPath);
            if (!file.exists()) {
                // Creates the folder before the camera writes into it. This uses mkdirs, so any
                // missing parent folders are created too.
                file.mkdirs();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The millisecond timestamp gives each photo a distinct name within this folder, for
            // example "<millis>.jpg".
            String filename = System.currentTimeMillis() + ".jpg";
            Uri imageUri = Uri.fromFile(new File(file, filename));
            intent.putExtra("orientation", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Storing the full path in a static lets the code handling the activity result find
            // the file after this object is gone.
            Constant.RecordPath = SDPath + "/" + filename;

            // Reusing the command value as the request code ties the capture result back to this
            // command.
            m_MainActivity.startActivityForResult(intent, MsgCMD.mod_camera_image);

        }catch (Exception e){
            Log4j_android.getInstance().error(e);
            // On failure the result is flagged true and carries an error reply with 'C' 800. The
            // single-quoted form matches the other replies built in these modules.
            rtn.rtnBool = true;
            rtn.rtnStr = "{'C':800,'result':998}";
        }

        return rtn;
    }

    /**
     * Follows the same permission step as GetImage, but it has no try block, so a failure here
     * reaches MessageHandle and its caller.
     */
    public returnObj GetVideo() throws Exception {
        returnObj rtn = new returnObj();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(m_MainActivity,
                    android.Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_MainActivity,
                        new String[]{Manifest.permission.CAMERA}, 10000);
                return rtn;
            }
        }

        String SDPath = Environment.getExternalStorageDirectory() + "/NortaVio";
        new File(SDPath).mkdirs();
        // The path is stored before the intent is built, so the same string names the output file
        // and stays in the static, for example ".../NortaVio/<millis>.3gp".
        Constant.RecordPath = SDPath + "/" + System.currentTimeMillis() + ".3gp";
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constant.RecordPath)));
        m_MainActivity.startActivityForResult(intent, MsgCMD.mod_camera_video);

        return rtn;
    }

    public returnObj StartRecord(JSONObject jobj) throws Exception
    {
        returnObj rtn = new returnObj();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.RECORD_AUDIO);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this.m_MainActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 10002);
                return rtn;
            }
        }

        // Builds the path but creates no folder and no file itself. The broadcast below carries
        // the path in 'url'.
        String path = Environment.getExternalStorageDirectory()+"/NortaVio/" + System.currentTimeMillis() +".mp3" ;
        String strMessage = String.format("{'C':%d,'result':%d,'url':'%s'}", 802,9000,path);
        // This stored path is what StopRecord later reports. A photo or video taken between start
        // and stop would replace it.
        Constant.RecordPath = path;

        // The broadcast goes through DBHelper's context rather than m_MainActivity, using the
        // app's receiver action and the command in the "cmd" extra.
        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd", MsgCMD.mod_camera_recordStart);
        intent.putExtra("message", strMessage);
        DBHelper.Get_Context().sendBroadcast(intent);
        return rtn;
    }

    public returnObj StopRecord(JSONObject jobj) throws Exception
    {
        returnObj rtn = new returnObj();
        // Reads back the path StartRecord stored. Without a prior start, this is whatever the last
        // capture left, or the static's starting value.
        String path = Constant.RecordPath ;
        String strMessage = String.format("{'C':%d,'result':%d,'url':'%s'}", 803,9000,path);

        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd", MsgCMD.mod_camera_recordStop);
        intent.putExtra("message", strMessage);
        DBHelper.Get_Context().sendBroadcast(intent);
        return rtn;
    }

}
