/*
 * Places a bundled SQLite database from the app's assets onto storage: SetDatabase copies it only
 * when the target file is missing, and CheckIsUpdateDB deletes and re-copies it when the config
 * value for initDB is not "1.0". One instance holds the Context. initManager must run before
 * getManager, which otherwise returns null, and Config.Start makes that call. Before deleting the
 * file, CheckIsUpdateDB closes the shared DBHelper so that its next getInstance opens the fresh
 * copy.
 */
package nortavio.ExeApp.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import nortavio.ExeApp.bus.BoxnmsMgr;

public class AssetsDbMgr {
    private Context context;
    private static AssetsDbMgr mInstance = null;
    private static String tag = "";

    private static String databasepath = "/data/data/%s/databases";


    private AssetsDbMgr(Context context) {
        this.context = context;
    }


    /**
     * Not synchronized. Only the first call stores a Context; later calls with another Context are
     * ignored.
     */
    public static void initManager(Context context) {
        if (mInstance == null) {
            mInstance = new AssetsDbMgr(context);
        }
    }

    public static AssetsDbMgr getManager() {
        return mInstance;
    }


    private String getDatabaseFilepath() {
        return String.format(databasepath, context.getApplicationInfo().packageName);
    }

    private String getDatabaseFile(String dbfile) {
        return getDatabaseFilepath() + "/" + dbfile;
    }

    /**
     * Streams the asset at assetsSrc into des in 1 KB chunks, creating or truncating des. On any
     * exception it closes whichever streams were opened and returns false; otherwise it returns
     * true.
     */
    private boolean copyAssetsToFilesystem(String assetsSrc, String des) {

        Log.i(tag, "Copy " + assetsSrc + "" + des);
        InputStream istream = null;
        OutputStream ostream = null;
        try {
            AssetManager am = this.context.getAssets();
            istream = am.open(assetsSrc);
            ostream = new FileOutputStream(des);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = istream.read(buffer)) > 0) {
                ostream.write(buffer, 0, length);
            }
            istream.close();
            ostream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (istream != null)
                    istream.close();
                if (ostream != null)
                    ostream.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Copies asset dbfile to localpath/dbfile only when that file does not exist, so an existing
     * database is never overwritten here. The asset name is also the target file name: localpath
     * ".../project" with "survey.db" gives ".../project/survey.db". A failure to create the folder
     * or to copy is logged and returns without throwing.
     */
    public void SetDatabase(String localpath, String dbfile) {

        if (this.context == null) {
            return;
        }

        //复制资源数据库到当前工程的数据库目录
        String databaseFilename = localpath + File.separator + dbfile;
        File dir = new File(localpath);
        File df = new File(databaseFilename);
        if (!df.exists()) {
            if (!dir.exists()) {
                if (!dir.mkdirs()) // 创建文件夹
                {
                    // 提示创建文件夹失败

                    Log4j_android.getInstance().info("Create \"" + localpath + "\" fail!");
                    return;
                }
            }
            if (!copyAssetsToFilesystem(dbfile, databaseFilename)) {
                Log4j_android.getInstance().info(String.format("Copy %s to %s fail!", dbfile, databaseFilename));
                return;
            }
        }
    }

    /**
     * Returns true whenever the stored initDB value differs from "1.0", even if the copy then
     * fails, and false when it matches. Unlike SetDatabase, it does not create localpath.
     */
    public boolean CheckIsUpdateDB(String localpath, String dbfile) {

        //复制资源数据库到当前工程的数据库目录
        String databaseFilename = localpath + File.separator + dbfile;
        File df = new File(databaseFilename);


        BoxnmsMgr cfgMgr = new BoxnmsMgr();
        String initDBVer = cfgMgr.GetCfgData("nortavio", "initDB");
        if (!initDBVer.equals("1.0")) {
            // Closes the open connection before the file is deleted, so the next
            // DBHelper.getInstance builds a new helper on the replaced file.
            DBHelper.destoryInstance();
            Log4j_android.getInstance().info(">>>>delete old DB, retart from assets!");
            df.delete();
            if (!copyAssetsToFilesystem(dbfile, databaseFilename)) {
                Log4j_android.getInstance().info(String.format("Copy %s to %s fail!", dbfile, databaseFilename));
            }

            return true;

        }
        return false;
    }


    public String getWiFiMac() {

        String mac = null;

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            mac = "";
        }
        return mac;
    }


    public String getIMEI() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";

        return imei;
    }
}
