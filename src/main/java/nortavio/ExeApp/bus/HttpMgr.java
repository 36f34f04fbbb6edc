/*
 * Requests a check value from the web server once network access is confirmed, signing the query
 * with an uppercased Util.MD5 auth string built from Constant values.
 */
package nortavio.ExeApp.bus;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class HttpMgr {

    public returnObj GetCheck() {
        returnObj rtnObj = new returnObj();

        // Without network the call returns at once with rtnInt set to NetworkError and sends
        // nothing.
        if (!Http.CheckNework(DBHelper.Get_Context())) {
            rtnObj.rtnInt = MsgCMD.NetworkError;
            return rtnObj;
        }

        // The hash input order is CHECK, USER, TOKEN, PASSWORD; the password enters only the hash,
        // not the query string.
        String auth = Util.MD5(Constant.DEFAULTCHECK + Constant.USER + Constant.DEFAULTTOKEN + Constant.PASSWORD, 32);

        auth = auth.toUpperCase();
        String param = String.format("USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", Constant.USER, Constant.DEFAULTTOKEN, Constant.DEFAULTCHECK, auth);

        String url = Constant.WebServer + "/EXEAPP_GETCHECK?" + param;
        Log4j_android.getInstance().info("GetCheck,url:" + url);

        rtnObj = Http.Get(url);

        return rtnObj;

    }

}
