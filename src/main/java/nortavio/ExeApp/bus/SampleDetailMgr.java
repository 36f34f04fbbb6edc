/*
 * Fetches one sample's detail for a given question item with a single GET. The URL carries the
 * usual Constant-derived auth, project and role values, plus the sample id and the question item.
 * If the server returns null or empty text, it is replaced with "{}".
 */
package nortavio.ExeApp.bus;

import android.net.Uri;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

public class SampleDetailMgr {
	
	
	/**
	 * 在数据质疑获取数据详情时使用
	 * 
	 * @return
	 */
	public returnObj GetSampleDetail(String sampleId,String questionItem) {
		
		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			// Early return on a failed network check, before any logging or the "{}" fallback.
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}

		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Uri.encode uses percent encoding, so "a b" becomes "a%20b", whereas the question detail
		// manager's URLEncoder gives "a+b". sampleId is not encoded.
		String url = String.format(
				"%s/EXEAPP_GETSAMPLE?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&SAMPLEID=%s&QUESTIONITEM=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass, sampleId, Uri.encode(questionItem));
		//记录日志
		Log4j_android.getInstance().info("GetSampleDetail,url:" + url);
		//请求接口
		rtnObj = Http.Get(url);
		
		// 获取数据后如为空，直接处理为json格式
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			// Ensures a parseable JSON object for callers whenever the response text is null or
			// empty.
			rtnObj.rtnStr = "{}";
		}
		return rtnObj;
	}
	
}
