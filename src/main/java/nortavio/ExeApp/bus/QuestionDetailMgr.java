/*
 * Fetches question content for a sample from two server endpoints: the detail for one question
 * item, and the page used to open a new query. Both methods check the network and then build the
 * same token-based AUTH hash from the Constant values. Each then makes one GET through Http and
 * normalises an empty or null response text to "{}", so callers can always parse a JSON object.
 * Only the question item is URL-encoded; the sample id goes into the query unchanged.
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

public class QuestionDetailMgr {

	/**
	 * 根据列表选中的数据项获取该数据对应的详情
	 * 
	 * @param sampleId
	 * @param questionItem
	 * @return
	 */
	public returnObj GetQuestionDetail(String sampleId, String questionItem) throws UnsupportedEncodingException {

		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			// Returning here skips the "{}" fallback, so the network-error result keeps whatever
			// rtnStr the new returnObj starts with.
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}

		// Local token increment plus the CHECK, USER, token, PASSWORD hash, the same scheme as
		// every other manager here.
		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// URLEncoder applies form encoding, so "a b&c" becomes "a+b%26c". A null questionItem
		// throws NullPointerException. UTF-8 is always available in Java, so the declared
		// UnsupportedEncodingException is not expected in practice.
		String questionItemEncode = URLEncoder.encode(questionItem, "utf-8");

		String url = String.format(
				"%s/EXEAPP_GETQUESTIONHTML?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&SAMPLEID=%s&QUESTIONITEM=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass, sampleId, questionItemEncode);
		// 记录日志
		Log4j_android.getInstance().info("GetQuestionDetail,url:" + url);
		// 请求接口
		rtnObj = Http.Get(url);
		// 获取数据后如为空，直接处理为json格式
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			// Only null or exactly "" is replaced; whitespace or any non-JSON text is passed
			// through untouched.
			rtnObj.rtnStr = "{}";
		}
		return rtnObj;
	}

	/**
	 * 点击申请质疑后获取申请质疑所需的html页面
	 * 
	 * @param sampleId
	 * @return
	 */
	public returnObj GetQuestionHtml(String sampleId) throws UnsupportedEncodingException {
		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}

		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// sampleId is not encoded, so it must already be valid in a query string.
		String url = String.format(
				"%s/EXEAPP_GETAPPEALQUESTIONHTML?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&SAMPLEID=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass, sampleId);
		// 记录日志
		Log4j_android.getInstance().info("GetQuestionHtml,url:" + url);

		// 请求接口
		rtnObj = Http.Get(url);

		// 获取数据后如为空，直接处理为json格式
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			// Same fallback as the detail call, so an empty page response reaches the caller as
			// "{}".
			rtnObj.rtnStr = "{}";
		}
		return rtnObj;
	}
}
