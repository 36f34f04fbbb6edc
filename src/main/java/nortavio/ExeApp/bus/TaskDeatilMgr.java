/*
 * Fetches the detail of one work item for a question item from the web server, signed with the
 * shared credentials in Constant, and returns "{}" in place of an empty reply.
 */
package nortavio.ExeApp.bus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class TaskDeatilMgr {
	public returnObj GetTaskDetail(String workid, String questionItem) throws UnsupportedEncodingException {
		returnObj rtn = new returnObj();
		if (!Http.CheckNework(DBHelper.Get_Context())) // 网络不可用
		{
			rtn.rtnInt = MsgCMD.NetworkError;
		} else {
			String md5key = Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD;

			String strauth = Util.MD5(md5key, 32).toUpperCase();

			// URLEncoder uses form encoding, so a space becomes "+" here, unlike the %20 that
			// Uri.encode gives in the other managers; the "utf-8" name is why the method declares
			// UnsupportedEncodingException.
			String questionItemEncode = URLEncoder.encode(questionItem, "utf-8");

			String url = String.format(
					"%s/EXEAPP_GETTASKDETAIL?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&WORKID=%s&QUESTIONITEM=%s",
					Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, strauth, Constant.PROJECTID, Constant.Role, Constant.RoleClass,
					workid, questionItemEncode);

			Log4j_android.getInstance().info("GetTaskDetail,url:" + url);

			rtn = Http.Get(url);
			// Null is checked first, so both a missing and an empty body end up as "{}".
			if (rtn.rtnStr == null || rtn.rtnStr.equals("")) {
				rtn.rtnStr = "{}";
			}

		}

		return rtn;
	}

}
