/*
 * Runs application startup and shutdown. Start creates the log folder and file under external
 * storage and configures Log4j at DEBUG. It then makes sure survey.db exists in the project folder
 * by copying it from assets, points DBHelper at that file, loads the server address from
 * preferences, logs a summary, creates two tables and clears the cache folder. The order matters:
 * logging is configured before AssetsDbMgr can log a failure, and DBHelper's file and Context are
 * set before table creation makes the first DBHelper.getInstance call. Stop closes the shared
 * database helper and clears the cache again.
 */
package nortavio.ExeApp.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;

import nortavio.ExeApp.utils.SpUtils;

public class Config
{


    public static void Start(Context context) {
        // The log folder is <external storage>/<Constant.SDFirstDir>/log, and the project folder
        // below uses the same base.
        String localpath = Environment.getExternalStorageDirectory()
                + File.separator
                + Constant.SDFirstDir
                + File.separator
                + "log";
        File dir = new File(localpath);
            if(!dir.exists())
            {
                // The mkdirs result is not checked. If it fails, createNewFile below throws
                // IOException, which is only printed, and configLog still runs.
                dir.mkdirs(); // 创建文件夹
            }
            String logfilepath = localpath + File.separator + "survey.log";
            File df = new File(logfilepath);
            if(!df.exists())
            {
                    try {
                        df.createNewFile();//创建文件
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            // Must come before every Log4j_android call below, including the failure messages
            // SetDatabase may write.
            Log4j_android.configLog(logfilepath, Level.DEBUG);

        String projectpath = Environment.getExternalStorageDirectory()
                + File.separator
                + Constant.SDFirstDir
                + File.separator
                + "project";

        // Creates the AssetsDbMgr instance if none exists, so getManager on the next line returns
        // non-null.
        AssetsDbMgr.initManager(context);
        AssetsDbMgr dbm = AssetsDbMgr.getManager();
        // Copies survey.db from assets only when the file is absent from projectpath, as on first
        // run.
        dbm.SetDatabase(projectpath, "survey.db");

        // This is the same path SetDatabase just wrote, such as <base>/project/survey.db. Because
        // it is absolute, SQLiteOpenHelper opens this file instead of one in the app's private
        // databases folder.
        String dbfile = projectpath + File.separator + "survey.db";

        // Both static fields are read only when the helper instance is constructed. They must
        // therefore be set before the first DBHelper.getInstance call, which in Start happens in
        // Create_taskContentStatic below.
        DBHelper.Set_DBFile(dbfile);
        DBHelper.Set_Context(context);

        //获取服务器地址
        Constant.WebServer = SpUtils.getStringSp(context, "sp_service", Constant.WebServer);

        Log4j_android.getInstance().info("=========================== System Start =======================");
            Log4j_android.getInstance().info("LogPath: " + localpath);
        Log4j_android.getInstance().info("LogLevel: DEBUG");
        Log4j_android.getInstance().info("DBFile: " + projectpath);
        Log4j_android.getInstance().info("WebServer: " + Constant.WebServer);
        Log4j_android.getInstance().info("WLANMAC: " + dbm.getWiFiMac());
        Log4j_android.getInstance().info("IMEI: " + dbm.getIMEI());
        Log4j_android.getInstance().info("Init Success! ");
        Log4j_android.getInstance().info("===============================================================");

        // This is the first use of the database. Both scripts use create table if not exists, so
        // running them on every start leaves existing tables and rows untouched.
        Create_taskContentStatic();
        Create_taskResourceStatic();
        FileUtils fileUtils = new FileUtils();
        fileUtils.clearCacheFolder(context.getCacheDir(), System.currentTimeMillis()); //清除以前的缓存，每次启动软件初始化

    }


    /**
     * Closes the database helper first, so a later Start gets a new helper built from the current
     * file path and Context.
     */
    public static void Stop(Context context) {
        DBHelper.destoryInstance();
        context.deleteDatabase("");
        context.deleteDatabase("");
        FileUtils fileUtils = new FileUtils();
        fileUtils.clearCacheFolder(context.getCacheDir(), System.currentTimeMillis()); //清除缓存

        // The Log4j configuration from Start is still in effect, so this line goes to the same log
        // file.
        Log4j_android.getInstance().info("======================== System End ===========================");
    }


    private static void Create_projectStatic() {

        String Script = "create table if not exists  projectStatic("
                + "projectId"
                + "\t\tvarchar(32)  not null,"
                + "username"
                + "\t\tvarchar(32),"
                + "\t\titem1"
                + "\t\tvarchar(32),"
                + "\t\titem2"
                + "\t\tvarchar(32),"
                + "\t\tcount1"
                + "\t\tint\tdefault 0,"
                + "\t    count2"
                + "\t\t        int\tdefault 0,"
                + "\t        count3"
                + "\t\t        int\tdefault 0,"
                + "\t        count4"
                + "\t\t        int\tdefault 0,"
                + "\t        count5"
                + "\t\t        int\tdefault 0,"
                + "\t        count6"
                + "\t\t        int\tdefault 0,"
                + "\t        count7"
                + "\t\t        int\tdefault 0,"
                + "\t        count8"
                + "\t\t        int\tdefault 0,"
                + "\t        count9"
                + "\t\t        int\tdefault 0,"
                + "\t        count10"
                + "\t\t        int\tdefault 0,"
                + "\t        count11"
                + "\t\t        int\tdefault 0,"
                + "\t        count12"
                + "\t\t        int\tdefault 0,"
                + "\t        count13"
                + "\t\t        int\tdefault 0,"
                + "\t        count14"
                + "\t\t        int\tdefault 0,"
                + "\t        count15"
                + "\t\t        int\tdefault 0,"
                + "\t        count16"
                + "\t\t        int\tdefault 0,"
                + "\t        count17"
                + "\t\t        int\tdefault 0,"
                + "\t        count18"
                + "\t\t        int\tdefault 0,"
                + "\t        count19"
                + "\t\t        int\tdefault 0,"
                + "\t        count20"
                + "\t\t        int\tdefault 0,"
                + "\t        constraint PK_projectStatic   primary key("
                + "projectId,username,item1,item2"
                + "))";


        DBHelper.getInstance().ExcuteSql(Script);
    }

    /**
     * Creates taskConStatic with Id as a not-null primary key and every other column nullable;
     * SQLite gives varchar(n) TEXT affinity and does not enforce the length. The script is plain
     * concatenation, so each fragment must keep its own leading whitespace or trailing comma to
     * separate tokens: "Id" + "\t\tvarchar(32)" yields "Id\t\tvarchar(32)".
     */
    private static void Create_taskContentStatic() {

        String Script = "create table if not exists  taskConStatic("
                + "Id"
                + "\t\tvarchar(32)  not null,"
                + "ProjectId"
                + "\t\t  varchar(100),"
                + "\t WorkId"
                + "\t\t  varchar(100),"
                + "\t SampleId"
                + "\t\t  varchar(100),"
                + "\t QuestionItem"
                + "\t  varchar(100),    OperatRemark"
                + "         varchar(100),"
                + "\t ItemCount"
                + "\t\t  varchar(100),"
                + "\t Title"
                + "\t         varchar(1000),  Phase"
                + "         varchar(100),"
                + "\t State"
                + "         varchar(100),"
                + "\t Method"
                + "\t\t      varchar(100),"
                + "\t ChargeMan"
                + "\t\t      varchar(100), StartDate"
                + "\t\t   varchar(100), EndDate"
                + "\t\t  varchar(100), Remark"
                + "           text, SubjectId"
                + "      varchar(100), ResourceId"
                + "\t\ttext, GPS"
                + "\t\t      varchar(200), Status"
                + "\t\t   varchar(32), AddUser"
                + "\t\t   varchar(32), AddTime"
                + "\t\t   varchar(100),"
                + "constraint PK_taskConStatic   primary key("
                + "Id"
                + "))";

        DBHelper.getInstance().ExcuteSql(Script);
    }


    /**
     * Creates taskResStatic keyed by Id. SQLite gives Duration (int) INTEGER affinity, AddTime
     * (datetime) NUMERIC affinity and the varchar columns TEXT affinity.
     */
    private static void Create_taskResourceStatic() {

        String Script = "create table if not exists  taskResStatic("
                + "Id"
                + "\t\t          varchar(32)  not null,"
                + "ProjectId"
                + "\t\t   varchar(100),"
                + "\t SampleId"
                + "\t\t   varchar(100),"
                + "\t WorkId"
                + "\t\t   varchar(100),"
                + "\t QuestionItem"
                + "\t\tvarchar(100),"
                + "\t ResourceId"
                + "\t   varchar(100), "
                + "  Duration"
                + "\t       int, "
                + "  Status"
                + "\t\t   varchar(32), "
                + "  AddUser"
                + "\t\t   varchar(32), "
                + "  AddTime"
                + "\t\t   datetime,"
                + "constraint PK_Create_taskResStatic   primary key("
                + "Id"
                + "))";

        DBHelper.getInstance().ExcuteSql(Script);
    }


}
