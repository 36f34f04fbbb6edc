/*
 * Holds app-wide values as public static fields. The final ones are the log tag, a broadcast
 * action and the storage subfolder; the mutable ones act as shared global state for the server
 * address, session and project details, and the DES key and IV. Other classes read and write the
 * mutable fields without synchronization, and Config.Start overwrites WebServer from preferences
 * at startup.
 */
package nortavio.ExeApp.common;

import org.json.JSONObject;

/**
 * @Description :声明一些常量
 */

public class Constant {

    public static final String Log_TAG = "NortaVio-Surveys";
    public static final String SURVEY_RECEIVER = "nortavio.ExeApp.survey.receiver";

    public static final String SDFirstDir = "";
    /**
     * Default server address, used until Config.Start replaces it with the saved sp_service
     * preference.
     */
    public static String WebServer = "http://203.0.113.10:8090";

    public static String[] defaultUrl = new String[]{"http://203.0.113.10:8090","http://www.survey-server.example:8090"};

    public static String USER = "test";
    public static String PASSWORD = "admin";
    public static int TOKEN = 0;
    public static String DEFAULTTOKEN = "11111111";
    public static String CHECK = "1234";
    public static String DEFAULTCHECK = "1111";
    public static String PROJECTID = "001";
    public static String Role = "";
    public static String RoleClass = "";
    public static String RecordPath = "";
    public static String LASTVISTTIME = "";
    public static String ROLEREMARK = "";
    public static String CURRENTLOGTIME = "";
    public static String PROJECTNAME = "";
    public static String TASKUNREAD = "0";
    public static String NOTICEUNREAD = "0";
    public static String VERSION = "0";
    public static String LATESTVERSION = "";
    public static String TELEPHONE = "";
    public static String PROJECTREMARK = "";
    public static String ISSHOWOPT = "";
    public static String SHOWAPPEALROLE = "";
    public static String SHOWVERSION = "";
    public static String MANAGERROLE = "";
    public static String SmartRetail_PS = "";
    public static String SaveVideo = "";
    public static String StoreManagerRole = "";
    public static String TimeSlot = "";
    public static String NowDate = "";
    public static String StartTips = "";
    public static String EndTips = "";
    public static String SEARCH = "";
    public static String ImgStatus = "0";
    public static String OperatId = "";
    public static String MSG = "";

    /**
     * DESUtil2's String CBCEncrypt and CBCDecrypt read Des_key and Des_iv as UTF-8 bytes on every
     * call. DES needs at least 8 key bytes and exactly 8 IV bytes; otherwise the byte-array cipher
     * methods log the error and return null.
     */
    public static String Des_key = "";
    public static String Des_iv = "IMAT56&*";

    public static String device_token = "";
    public static String VideoDuration = "600";
    public static String WORKID = "";
    public static String SAMPLEID = "";
    public static String QUESTIONITEM = "";
    public static JSONObject ConJsonObj = null;

}
