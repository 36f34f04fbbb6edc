/*
 * Serves the question-detail screen with two commands. GetQuestionDetail reads a sample id and a
 * question item, then fetches the detail on a new thread and broadcasts the reply. The method
 * itself returns at once with an empty result. GetResourceUrl answers synchronously with a reply
 * holding a signed URL built from the login values kept in Constant. Both methods call
 * LoginMgr.UpdateParam after their work.
 */
package nortavio.ExeApp.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.bus.LoginMgr;
import nortavio.ExeApp.bus.QuestionDetailMgr;
import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class Mod_QuestionDetail{

    private DBHelper dbHelper = DBHelper.getInstance() ;


    private MainActivity m_MainActivity;

    public Mod_QuestionDetail(){

    }
    //构造方法：从Activity传入参数
    public Mod_QuestionDetail(MainActivity mainActivity) {
        this.m_MainActivity = mainActivity;
    }

    /**
     * Throws JSONException before starting any thread if "sampleid" or "questionitem" is missing.
     * Otherwise it returns the default result (flag false), because the reply travels only by
     * broadcast.
     */
    public returnObj GetQuestionDetail(JSONObject jobject) throws JSONException
    {
        final returnObj rtn = new returnObj();
        final String sampleId = jobject.getString("sampleid");
        final String questionItem = jobject.getString("questionitem");

        new Thread() {
            public void run() {
                returnObj rtnObj = new returnObj();
                // Kept as an unformatted pattern so the failure path can fill it in. It is
                // replaced with the full JSON only after every step of the success path has
                // finished.
                String jsonString ="{'C':%d,'result':%d}";
                try {

                    QuestionDetailMgr questionDetailMgr = new QuestionDetailMgr();
                    rtnObj = questionDetailMgr.GetQuestionDetail(sampleId, questionItem);
                    LoginMgr.UpdateParam();
                    // On success, the manager's rtnStr is parsed and extended with the command,
                    // the result code, a resource prefix built from the project id, and the show
                    // version.
                    if(rtnObj.rtnBool == true){
                        JSONObject jobj = new JSONObject(rtnObj.rtnStr);
                        jobj.put("C", MsgCMD.mod_questionDetail_showhtml);
                        jobj.put("result", rtnObj.rtnInt);
                        jobj.put("head", "/resource/" + Constant.PROJECTID);
                        jobj.put("ShowVersion", Constant.SHOWVERSION);
                        jsonString = jobj.toString();
                    }
                }catch (Exception e){
                    Log4j_android.getInstance().error("GetQuestionDetail", e);
                    // An exception from the manager or from the parsing leaves jsonString as the
                    // pattern. Setting the flag to false sends that case to the formatting below
                    // with the sysException code.
                    rtnObj.rtnInt = MsgCMD.sysException;
                    rtnObj.rtnBool = false;
                }
                if(rtnObj.rtnBool == false){
                    // For example, an rtnInt of -1 from a failed fetch yields
                    // "{'C':15000,'result':-1}".
                    jsonString = String.format(jsonString ,15000,rtnObj.rtnInt);
                }
                Intent intent = new Intent("nortavio.ExeApp.survey.receiver");
                intent.putExtra("cmd", MsgCMD.mod_questionDetail_showhtml);
                intent.putExtra("message", jsonString);
                DBHelper.Get_Context().sendBroadcast(intent);

            }
        }.start() ;
        return rtn;
    }

    /**
     * Returns a result flagged true whose rtnStr holds both the requested relative URL and its
     * full signed form.
     */
    public returnObj GetResourceUrl(JSONObject jobject) throws JSONException
    {
        returnObj rtn = new returnObj();
        rtn.rtnBool = true;

        // The signature is the 32-argument MD5 of CHECK, USER, TOKEN and PASSWORD joined in that
        // order, upper-cased. The password itself stays out of the URL.
        String auth = Util.MD5(Constant.CHECK + Constant.USER + Constant.TOKEN + Constant.PASSWORD, 32).toUpperCase()  ;
        // For example, a url of "/x.jpg" becomes WebServer +
        // "/x.jpg?USER=..&TOKEN=..&CHECK=..&AUTH=<hash>". The values are inserted as they are.
        String strurl = String.format("%s%s?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s", Constant.WebServer, jobject.getString("url"), Constant.USER, Constant.TOKEN, Constant.CHECK, auth);
        rtn.rtnStr = String.format("{'C':%d,'result':%d,'url':'%s','weburl':'%s'}", 15001, 9000, jobject.getString("url"), strurl);

        LoginMgr.UpdateParam();

        return rtn;
    }
}
