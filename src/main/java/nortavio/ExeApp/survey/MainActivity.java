/*
 * Hosts a WebView that loads local HTML pages and exposes a "Survey" JavaScript bridge to them,
 * linking the web front end to native camera, audio recording, storage and push features. A JSON
 * command from the page reaches JavascriptCall.WebCallJava and is handled on a worker thread,
 * mostly by MessageHandle. The reply goes back through messageHandler to the main thread, which
 * calls global.WebCall_CB in the page. Results from other activities arrive in onActivityResult
 * and are rebroadcast on the "nortavio.ExeApp.survey.receiver" action; InnerReceiver then starts
 * or stops recording, installs an APK, saves a screenshot or forwards the payload to the page. The
 * static web and mp3EncodeClient fields are shared with these static members, so the startup
 * sequence must run before any broadcast uses them.
 */
package nortavio.ExeApp.survey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import nortavio.ExeApp.bus.DataCacheMgr;
import nortavio.ExeApp.common.Config;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.FileOpenIntent;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.PictureUtil;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.module.MessageHandle;
import nortavio.ExeApp.record.Mp3EncodeClient;

public  class MainActivity extends Activity {

	Button btn;
    TextView txv;
    /**
     * Static so InnerReceiver, getWebViewtBitmap and GPSDepose can reach it; init sets it, so it
     * points at the WebView of the most recent activity that ran init.
     */
    private static WebView web;

    /**
     * Filled from Constant.device_token in onCreate, after the push agent has been started.
     */
    String device_token="";
    int counter=0;

    /**
     * Created by the startup sequence; InnerReceiver starts and stops it on recording commands,
     * and onDestroy stops it.
     */
    private static Mp3EncodeClient mp3EncodeClient;
    /**
     * Holds the activity so the anonymous listener and the bridge thread can pass it on, for
     * example to MessageHandle.Handle, where a bare this would mean the inner object.
     */
    MainActivity m_MainActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_MainActivity=this;
        // On API 23 and above, startup is delayed whenever a needed permission is missing. Both
        // branches use request code 100009 and return, so init and page loading run later in
        // onRequestPermissionsResult.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(m_MainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                        Manifest.permission.READ_PHONE_STATE,Manifest.permission.BLUETOOTH,Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.REQUEST_INSTALL_PACKAGES
                }, 100009);
                return;
            }
            else if(ContextCompat.checkSelfPermission(m_MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(m_MainActivity, new String[]{
                        Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                }, 100009);
                return;
            }
        }

        // Order matters: init must set web before the handler loads a URL into it, and
        // messageHandler must exist before loadurl's thread or the page's progress callback sends
        // to it. The handler is bound to the main looper, so every load runs on the UI thread.
        init();
        messageHandler = new MessageHandler(Looper.myLooper());
        loadurl(web, "file:///android_asset/login2.html");
        Config.Start(this);
        mp3EncodeClient=new Mp3EncodeClient();
        // The push agent is obtained and started before device_token is read from Constant.
        PushAgent.getInstance(this);
        PushAgent.getInstance(this).onAppStart();
        device_token=Constant.device_token;
        Log4j_android.getInstance().info("device_token："+Constant.device_token);
        checkNotice();
    }

    /**
     * Shared by both popup buttons and told apart by view id. The confirm button opens the
     * notification settings and then dismisses the popup.
     */
    View.OnClickListener popupClickListener=new View.OnClickListener() {
        public void onClick(View v) {
            int id= v.getId();
            //取消
            if (id==R.id.cancelButton) {
                popupWindow.dismiss();
            }
            //确定，跳转到设置界面
            else if (id==R.id.sureButton) {
                gotoSet();
                popupWindow.dismiss();
            }
        }
    };
    /**
     * Does nothing when notifications are allowed. Otherwise the popup is posted 1000 ms later on
     * the calling thread's looper, the main thread when called from startup. presstoclose is true,
     * so only the confirm button shows.
     */
    private void checkNotice() {
        if(!isNotificationEnabled(this)) {
            Log4j_android.getInstance().info("温馨提示：打开了通知");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopWindow("温馨提示","您好！系统检测到SmartRetail的消息通知已关闭,为了及时收到工单通知," +
                                    "请打开,谢谢！",true,popupClickListener);
                }
            }, 1000);
        }
    }
    /**
     * Holds the popup shown last; popupClickListener dismisses this instance.
     */
    PopupWindow popupWindow;

    /**
     * Inflates a full-screen popup centred on LinearLayoutParent, fills in the title and text, and
     * gives both buttons the same listener. When presstoclose is true the cancel button is hidden,
     * so the confirm button is the only way to act on it.
     */
    private void showPopWindow(String noteTitle,String noteStr,Boolean presstoclose,View.OnClickListener listener) {
        View popupView=LayoutInflater.from(this).inflate(R.layout.pop_alert_confirm,null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,false);
        // Gives the popup a background; on older platforms PopupWindow needs one before outside
        // touches and the back key can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation((View) findViewById(R.id.LinearLayoutParent), Gravity.CENTER, 0, 0);
        TextView noteTitleTextView = popupView.findViewById(R.id.noteTitleTextView);
        noteTitleTextView.setText(noteTitle);
        TextView noteTextView = popupView.findViewById(R.id.noteTextView);
        noteTextView.setText(noteStr);
        Button sureButton=popupView.findViewById(R.id.sureButton);
        sureButton.setOnClickListener(listener);
        Button cancelButton=popupView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(listener);
        if(presstoclose){
            cancelButton.setVisibility(View.GONE);
        }

    }

    /**
     * Any exception from the compat manager counts as disabled, so the reminder popup is shown
     * rather than skipped.
     */
    private boolean isNotificationEnabled(Context context) {
        boolean enable;
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            enable = manager.areNotificationsEnabled();
        } catch (Exception e) {
            enable = false;
            e.printStackTrace();
        }
        return enable;
    }

    /**
     * 跳转到设置界面
     */

    private void gotoSet() {
        // Picks the settings screen by API level. API 26 and above use the app notification
        // settings with the documented package extra. API 21 to 25 use the same action with the
        // app_package and app_uid extras. Older versions fall back to the app details page
        // addressed by a package: URI.
        Intent mIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            mIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            mIntent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0-7.0
            mIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            mIntent.putExtra("app_package", getPackageName());
            mIntent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            // 其他
            mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            mIntent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        // NEW_TASK lets the settings screen start outside this activity's task.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
    }

    /**
     * Only request code 100009 is handled; results for other codes, such as the 300000 used by
     * Request, are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i("MainActivity", "onActivityResult: "+requestCode);
        switch (requestCode) {
            case 100009: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the startup sequence that onCreate skipped, in the same order and
                    // for the same reasons.
                    init();
                    messageHandler = new MessageHandler(Looper.myLooper());
                    loadurl(web, "file:///android_asset/login2.html");
                    Config.Start(this);
                    mp3EncodeClient=new Mp3EncodeClient();
                    PushAgent.getInstance(this).onAppStart();
                    Log4j_android.getInstance().info("device_token："+Constant.device_token);
                    checkNotice();
                } else {
                    // On denial the toast is shown and the process is killed at once, so the app
                    // cannot run without these permissions.
                    Toast.makeText(this, "很抱歉，app运行出错：你没有打开相关授权！", Toast.LENGTH_SHORT).show();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
                return;
            }
        }
    }

    /**
     * Asks for storage and camera under code 300000 only when read storage is missing; nothing in
     * the result handler reacts to that code.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    void Request() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//版本判断
            //   判断权限有没有开启
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //   如果没有开启，申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,},
                        300000);
            }
        }
    }





    /*
     * 横竖屏切换事件监听
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    /*
     * Activity销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Config service and the shared recorder, which is static and would otherwise
        // outlive the activity.
        Config.Stop(this);
        mp3EncodeClient.stop();
    }

    /*
     * 监听后退事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so the activity never finishes through it. First the
        // page is zoomed out step by step until it can't go further; if any step happened, that is
        // the whole effect. Otherwise, when Constant.ImgStatus is "1", an image viewer is open and
        // the page is told to close it. In any other case the home screen is shown and the
        // activity stays alive.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // zoomOut returns true only when the zoom level actually changed, so the loop ends
            // once the minimum zoom is reached.
            boolean zoomOut=web.zoomOut();
            boolean zoomed=zoomOut;
            while(zoomOut){
                zoomOut=web.zoomOut();
            }
            if(!zoomed)
            {
                String brand = android.os.Build.BRAND;
                Log4j_android.getInstance().info(brand);
                Log4j_android.getInstance().info(Constant.ImgStatus);
                if(Constant.ImgStatus.equals("1")){
                    Log4j_android.getInstance().info("关闭图片");
                    // Builds the argument {'result':9000}; the page evaluates it as a JavaScript
                    // object literal, so single quotes work here.
                    String rtnStr = String.format("{'result':%d}", 9000);
                    final String RTN_STR = "javascript:QuestionDetail.CloseImg("+rtnStr+")";
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = RTN_STR;
                    Log4j_android.getInstance().info(RTN_STR);
                    messageHandler.sendMessage(message);
                }
                else {
                    startActivity(FileOpenIntent.getAndroidHomeIntent());
                }
            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends global.WebCall_CB({'C':1000,'result':9000}) through messageHandler, so it may be
     * called from any thread.
     */
    public void ConfirmExit()
    {
        final String RTN = "javascript:global.WebCall_CB("+String.format("{'C':%d,'result':%d}",1000,9000)+")";
        Message message = Message.obtain();
        message.what = 2;
        message.obj = RTN;
        messageHandler.sendMessage(message);
    }

    /**
     * Must run on the UI thread before any URL is loaded. It turns on JavaScript, file access, DOM
     * storage, geolocation and zoom, and installs the bridge and both clients.
     */
    @SuppressLint("NewApi")
    public void init(){
        web = findViewById(R.id.WebView01); //WebView视图

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);   //执行JavaScript
        webSettings.setAllowFileAccess(true);     //允许WebView访问文件
        webSettings.setSupportZoom(true);         //支持放大缩小
        webSettings.setBuiltInZoomControls(true); //显示缩放按钮
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {
            webSettings.setAllowUniversalAccessFromFileURLs(true);

        }
        // From API 11, pinch zoom stays on while the on-screen zoom buttons are hidden; older
        // versions go through getControlls.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
            webSettings.setBuiltInZoomControls(true); //显示缩放按钮
            webSettings.setDisplayZoomControls(false);
        }
        else
        {
            getControlls();
        }

        web.setVerticalScrollBarEnabled(false); //取消垂直滚动条
        web.setHorizontalScrollBarEnabled(false); //取消水平滚动条
        web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); //滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上
        web.setBackgroundColor(Color.TRANSPARENT);//设置webview的背景颜色透明
        // The page reaches JavascriptCall as window.Survey, for example Survey.WebCallJava(json).
        web.addJavascriptInterface(new JavascriptCall(), "Survey");
        //浏览器客户端
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Asset URLs are reloaded through loadurl, and every other URL is handed to an
                // external app with ACTION_VIEW. Returning true means the WebView never follows a
                // link by itself.
                if (url.startsWith("file:///android_asset/"))
                    loadurl(view, url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

        });
        web.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Sends what code 1 to messageHandler once the page reports full progress.
                if(newProgress==100)
                {
                    messageHandler.sendEmptyMessage(1);
                }
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin and asks the WebView to remember the grant.
                callback.invoke(origin, true, true);
            }
        });
    }

    private void getControlls()
    {
        // Looks up getZoomButtonsController by reflection; any failure is logged and the zoom
        // setup carries on.
        try
        {
            Class webViewClass = Class.forName("android.webkit.WebView");
            Method method = webViewClass.getMethod("getZoomButtonsController");
            ZoomButtonsController mZoomButtonsController = (ZoomButtonsController) method.invoke(this, true);
        }catch(Exception e){
            e.printStackTrace();
            Log4j_android.getInstance().debug("getControlls", e);
        }
    }


    /*
     * 修改Url
     */
    public void loadurl(WebView view,String url){
        // The view argument is not used; the URL always goes to the static web. A short-lived
        // thread sends it to messageHandler with what code 0, both as obj and in the bundle. The
        // handler reads the bundle and loads the URL on the main thread.
        new Thread(){
            public void run() {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = url;
                Bundle bundle=new Bundle();
                bundle.putString("url",url);
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        }.start();
    }

    /*
    ** 获取屏幕方向
     */
    private int getDirection(){
        // Returns 0 for a fixed landscape orientation and 1 for fixed portrait. Otherwise it
        // compares the display size: a 1080x1920 display gives 1, and a 1920x1080 or square
        // display gives 0. It is called from the bridge's worker thread.
        int requestedOrientation = getRequestedOrientation();
        if(requestedOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ||requestedOrientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if(requestedOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                return 0;
            else if(requestedOrientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                return 1;
            else
                return -1;
        }else{
            WindowManager wm =this.getWindowManager();

            int width = wm.getDefaultDisplay().getWidth();

            int height = wm.getDefaultDisplay().getHeight();
            Log4j_android.getInstance().info("width:"+width+">>>height:"+height);
            return (width<height)? 1:0;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are processed, and only the listed media codes; the rest go
        // straight to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MsgCMD.noticereply_image:
                case MsgCMD.noticereply_vedio:
                case MsgCMD.taskcheck_image:
                case MsgCMD.taskcheck_vedio:
                case MsgCMD.noticesend_image:
                case MsgCMD.noticesend_vedio:
                case MsgCMD.appeal_image:
                case MsgCMD.appeal_vedio:
                case MsgCMD.mod_camera_image:
                case MsgCMD.mod_camera_video:
                    // Image results for notice reply, task check and notice send are passed to
                    // PictureUtil.bitmapToString under a new <millis>.jpg name. The file at the
                    // old path is deleted and the returned path becomes Constant.RecordPath.
                    // Appeal and camera-module images keep their path.
                    if(requestCode==MsgCMD.noticereply_image||requestCode==MsgCMD.taskcheck_image||requestCode==MsgCMD.noticesend_image) {
                        String imagePath = PictureUtil.bitmapToString(Constant.RecordPath,System.currentTimeMillis()+".jpg");
                        File delimg=new File(Constant.RecordPath);
                        delimg.delete();
                        Constant.RecordPath=imagePath;
                    }
                    // Task-check captures are added to the open task record through SaveContent. A
                    // video also gets its own task resource row, built from the intent extras.
                    // Failures are only printed, so the broadcast below is still sent.
                    if(requestCode==MsgCMD.taskcheck_image||requestCode==MsgCMD.taskcheck_vedio){
                        try {
                            SaveContent(Constant.RecordPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try{
                            // data must carry SAMPLEID, WORKID and QUESTIONITEM; if any is
                            // missing, the resulting exception is caught and no resource row is
                            // inserted.
                            if(requestCode==MsgCMD.taskcheck_vedio&&!"".equals(Constant.RecordPath)){
                                JSONObject addTask=new JSONObject();
                                String Id=""+System.currentTimeMillis();
                                final long start=System.currentTimeMillis();
                                SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String rtnTime = simpleFormatter.format(new Date(start));
                                addTask.put("Id",Id);
                                addTask.put("ProjectId", Constant.PROJECTID);
                                addTask.put("SampleId", data.getStringExtra("SAMPLEID").toString());
                                addTask.put("WorkId", data.getStringExtra("WORKID").toString());
                                addTask.put("QuestionItem", data.getStringExtra("QUESTIONITEM").toString());
                                addTask.put("ResourceId", Constant.RecordPath);
                                int duration=data.getIntExtra("LastVideoDuration",0);
                                // One second is taken off the reported video length when it is
                                // above 1: 5 is stored as 4, while 1 and 0 are stored unchanged.
                                addTask.put("Duration", duration>1?(duration-1):duration);
                                addTask.put("Status", "0");
                                addTask.put("AddUser", Constant.USER);
                                addTask.put("AddTime", rtnTime);
                                new DataCacheMgr().InsertTaskRes(addTask);
                                Log4j_android.getInstance().info("添加成功");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Each handled result ends in a broadcast whose message becomes the page's
                    // WebCall_CB argument, for example
                    // {'C':<code>,'result':9000,'localurl':'<path>'}. InnerReceiver forwards it
                    // because cmd is not -1.
                    String rtnStr = String.format("{'C':%d,'result':%d,'localurl':'%s'}", requestCode, 9000, Constant.RecordPath);
                    Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                    intent.putExtra("cmd", requestCode);
                    intent.putExtra("message", rtnStr);
                    DBHelper.Get_Context().sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * 获取异常保存处理
     */
    public static void SaveContent(String localurl) throws Exception{
        // localurl is not read; Constant.RecordPath is always what gets appended. Example:
        // ResourceId "a.jpg;;b.mp3" with RecordPath "c.jpg" becomes "a.jpg;b.mp3;c.jpg", since
        // empty segments are dropped. The record is then upserted: a new one gets a millisecond Id
        // and is inserted, an existing one keeps its stored Id and is updated. Errors are printed
        // and rethrown to the caller.
        try{
            final JSONObject taskCon=Constant.ConJsonObj;
            // With no open task record in Constant.ConJsonObj, nothing is saved.
            if(taskCon==null){
                return;
            }
            //获取异常图片、录音
            final String resFileId=taskCon.getString("ResourceId");
            ArrayList<String> meddlist=new ArrayList<String>();
            String[] medArr=resFileId.split(";");
            for(int i=0;i<medArr.length;i++){
                if(!medArr[i].equals("")){
                    meddlist.add(medArr[i]);
                }
            }
            meddlist.add(Constant.RecordPath);
            String medJoinStr= TextUtils.join(";",meddlist);
            taskCon.put("ResourceId",medJoinStr);
            Constant.ConJsonObj=taskCon;
            DataCacheMgr ms=new DataCacheMgr();
            JSONObject mainQcon=ms.GetTaskCon(Constant.ConJsonObj);
            if(mainQcon==null) {
                taskCon.put("Id",""+ System.currentTimeMillis());
                ms.InsertTaskCon(taskCon);
                JSONObject addQcon=ms.GetTaskCon(taskCon);
                Log4j_android.getInstance().info(addQcon.toString());
            }else {
                taskCon.put("Id",mainQcon.get("Id"));
                ms.updateTaskCon(taskCon);
                JSONObject addQcon=ms.GetTaskCon(taskCon);
                Log4j_android.getInstance().info(addQcon.toString());
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

     /**
      * Static, so it can be created without an activity instance, but it relies on the static web
      * and mp3EncodeClient set during startup. Commands are checked in else-if order, so the first
      * matching branch wins.
      */
     public static class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("nortavio.ExeApp.survey.receiver")) {
                try {
                    // A missing cmd extra gives -1, which later stops the message from being
                    // forwarded to the page.
                    int cmd = intent.getIntExtra("cmd", -1);
                    String message = intent.getStringExtra("message");
                    Log4j_android.getInstance().debug(String.format("cmd:%d,message:%s",cmd,message));
                    // An exit command kills the process at once, before any other branch is
                    // checked.
                    if (cmd == MsgCMD.AppExit) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        return;
                    }
                    if (cmd == MsgCMD.noticereply_recordstart || cmd == MsgCMD.taskcheck_recordstart || cmd == MsgCMD.noticesend_recordstart || cmd == MsgCMD.appeal_recordstart || cmd == MsgCMD.mod_camera_recordStart) {
                        Log4j_android.getInstance().info("开始录音：" + Constant.RecordPath);
                        mp3EncodeClient.start(Constant.RecordPath);
                    } else if (cmd == MsgCMD.noticereply_recordend || cmd == MsgCMD.taskcheck_recordend || cmd == MsgCMD.noticesend_recordend || cmd == MsgCMD.appeal_recordend || cmd == MsgCMD.mod_camera_recordStop) {
                        Log4j_android.getInstance().info("结束录音：" + Constant.RecordPath);
                        mp3EncodeClient.stop();
                    } else if (cmd == MsgCMD.mod_login_updateVersion && intent.hasExtra("apkUrl")) {
                        String apkUrl = intent.getStringExtra("apkUrl");
                        Log4j_android.getInstance().info(apkUrl);
                        Intent installIntent = FileOpenIntent.getApkFileIntent(apkUrl, DBHelper.Get_Context());
                        DBHelper.Get_Context().startActivity(installIntent);
                    }else if (cmd == MsgCMD.taskcheck_recordend) {
                        try {
                            SaveContent(Constant.RecordPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (cmd == MsgCMD.mod_taskDetail_GPSDepose) {
                        // With a WORKID the screenshot is saved and the broadcast ends here.
                        // GPSDepose then sends its own broadcast with this same cmd but no WORKID,
                        // so that second pass falls through to forward its result message to the
                        // page.
                        try {
                            String workId=intent.getStringExtra("WORKID");
                            if(workId!=null&&!workId.equals("")) {
                                GPSDepose(workId);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if ((cmd == MsgCMD.mod_task_unsolve||cmd == MsgCMD.mod_task_solve||cmd == MsgCMD.mod_task_getSampleList)&& message.endsWith("GETMSG")) {
                        message = Constant.MSG;
                        Constant.MSG = "";
                        if (message.length() > 350000) {
                            JSONObject firstPart = new JSONObject("{}");
                            firstPart.put("C", cmd);
                            firstPart.put("part",1);
                            firstPart.put("total",2);
                            int end=message.length()/2;
                            firstPart.put("data", message.substring(0,end));
                            String firstPartJson = firstPart.toString();
                            Log4j_android.getInstance().info("第一部分数据:"+firstPartJson);
                            web.loadUrl("javascript:global.WebCall_CB(" + firstPartJson + ")");
                            JSONObject secondPart = new JSONObject("{}");
                            secondPart.put("C", cmd);
                            secondPart.put("part",2);
                            secondPart.put("total",2);
                            secondPart.put("data", message.substring(end,message.length()));
                            String secondPartJson = secondPart.toString();
                            Log4j_android.getInstance().info("第二部分数据:"+secondPartJson);
                            web.loadUrl("javascript:global.WebCall_CB(" + secondPartJson + ")");
                            return;
                        }
                    }
                    // The message string is placed as-is inside the JavaScript call, so it must
                    // already be a valid JavaScript expression.
                    if (cmd != -1)
                        web.loadUrl("javascript:global.WebCall_CB(" + message + ")");
                } catch (Exception e) {
                    Log4j_android.getInstance().error("BroadcastReceiver", e);
                }
            }
        }
    }

    /*
    截取Webview
     */
     public static Bitmap getWebViewtBitmap(){
        // Draws the WebView at its current size into an ARGB_8888 bitmap. A zero width or height,
        // as before the first layout, makes createBitmap throw IllegalArgumentException.
        int height=web.getHeight();
        int width=web.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        web.draw(canvas);

        return bmp;
    }

     /**
      * Saves a screenshot of the page as a quality-100 JPEG under <external
      * storage>/NortaVio/resource/<PROJECTID>/task/<workId>/<millis>.jpg. A file error only
      * changes result to sysException. Either way the bitmap is recycled and the outcome is
      * broadcast with code 13005 and the intended path.
      */
     public static void  GPSDepose(String workId) throws Exception{
        Bitmap bmp = getWebViewtBitmap();
         String imgFile="";
         int result = MsgCMD.OptSuc;
        try {
             imgFile=Environment.getExternalStorageDirectory() + "/NortaVio/resource/"+Constant.PROJECTID+"/task/"+workId;
            File file = new File(imgFile);
            boolean exists = file.exists();
            // mkdirs also creates any missing parent folders of the task path.
            if (!exists) {
                file.mkdirs();
            }
            imgFile=imgFile + File.separator +""+System.currentTimeMillis()+".jpg";
            FileOutputStream fileOutputStream = new FileOutputStream(imgFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = MsgCMD.sysException;
        } catch (IOException e) {
            e.printStackTrace();
            result = MsgCMD.sysException;
        }
        if (bmp != null) {
            bmp.recycle();
        }
        Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
        intent.putExtra("cmd", MsgCMD.mod_taskDetail_GPSDepose);
        intent.putExtra("message", String.format("{'C':%d,'result':%d,'localurl':'%s'}", 13005, result, imgFile));
        DBHelper.Get_Context().sendBroadcast(intent);
    }

     /**
      * Bound to the main looper during startup. It is the single route by which worker threads,
      * the back key and ConfirmExit reach the WebView.
      */
     private Handler messageHandler;

     /**
      * what 0 loads the URL stored in the bundle, what 2 loads the string in obj (usually a
      * javascript: call), and what 3 opens GuideActivity with data "1". Other codes are ignored.
      */
     class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        // 处理子线程给我们发送的消息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bundle=msg.getData();
                    web.loadUrl(bundle.getString("url"));
                    break;
                case 2:
                    web.loadUrl((String)msg.obj);
                    break;
                case 3:
                    //打开新窗体
                    Intent intent=new Intent(MainActivity.this,GuideActivity.class);
                    intent.putExtra("data","1");
                    startActivity(intent);
                    break;
            }
        }
    }

    /*
     * 此类提供给android与javascript调用。
     */
    private final class JavascriptCall {
        /**
         * Called by the page on a WebView binder thread; the work moves to a new thread so slow
         * handling does not block the page's bridge. The guide-page command goes straight to the
         * handler as what 3. Every other command goes to MessageHandle, and its rtnStr is sent
         * back through WebCall_CB unless rtnBool is false.
         */
        @JavascriptInterface
        public void WebCallJava(final String jsonStr) {
            Log4j_android.getInstance().debug(jsonStr);
            new Thread() {
                public void run() {
                    String rtnStr= null;
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        // The current screen direction is added before dispatch, so every command
                        // handler can read it.
                        obj.put("direction",getDirection());
                        int cmd = obj.getInt("C");
                        //打开引导页
                        if(cmd == MsgCMD.mod_login_ShowOptionHelp){
                            Message message=Message.obtain();
                            message.what=3;
                            message.obj="";
                            messageHandler.sendMessage(message);
                            return;
                        }
                        //交由MessageHandle处理
                        returnObj re = new MessageHandle().Handle(obj, m_MainActivity);
                        Log4j_android.getInstance().debug(re.rtnStr);
                        rtnStr = "javascript:global.WebCall_CB(" + re.rtnStr + ")";
                        // A false rtnBool means the command answers by other means, such as a
                        // later broadcast, so no callback is sent now.
                        if(!re.rtnBool)
                            return;
                    } catch (Exception e) {
                        Log4j_android.getInstance().error("JavascriptCall", e);
                        // Any parse or handling error is answered with code 998, so the page still
                        // gets a callback.
                        rtnStr = "javascript:global.WebCall_CB({'C':998,'desc':'系统处理异常，请重试！'})";
                    }
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = rtnStr;
                    messageHandler.sendMessage(message);
                }
            }.start();
        }
    }
}
