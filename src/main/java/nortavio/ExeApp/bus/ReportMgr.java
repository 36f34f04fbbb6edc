/*
 * Reads report data from the server: the report list, samples with their extended data, the
 * operation list, and the detail of one operation. Each method checks the network and then builds
 * the token-based AUTH hash from the Constant values. It formats a GET URL with the project and
 * role values and logs it before the request. If the response text is null or empty, it is
 * replaced with "{}" before return. Only the operation detail call takes a caller value, OPERATID;
 * the other calls send only the common parameters.
 */
package nortavio.ExeApp.bus;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

/**
 * 报告类
 */
public class ReportMgr {

	/**
	 * 获取报告列表
	 * @param reportType:报告类型（未使用）
	 * @return 数据obj
	 */
	public returnObj GetReportList(String reportType) {

		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			// The early return happens before the cache read and the request, and leaves rtnStr
			// without the "{}" fallback.
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		//读取缓存（结果未使用）
		DataCacheMgr dcMgr = new DataCacheMgr();
		String Cache = dcMgr.GetContent("REPORTLIST");

		// The token is incremented locally, so repeated calls send the same TOKEN value while
		// Constant.TOKEN is unchanged.
		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		String url = String.format(
				"%s/EXEAPP_GETREPORTLIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass);
		//记录日志
		Log4j_android.getInstance().info("GetReportList,url:" + url);
		//请求接口
		rtnObj = Http.Get(url);
		// 获取数据后如为空，直接处理为json格式
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			// Normalising to "{}" lets callers build a JSONObject from the result without a null
			// or empty check. Non-empty text that is not JSON is still returned as it is.
			rtnObj.rtnStr = "{}";
		}
		return rtnObj;
	}

	/**
	 * 获取样本及扩展数据
	 */
	public returnObj GetSamplesAndExterds() {

		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}

		//缓存管理对象（未使用）
		DataCacheMgr dcMgr = new DataCacheMgr();
		
		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Only the common auth, project and role parameters are sent; the sample set is chosen by
		// the server from PROJECTID, ROLE and ROLECLASS.
		String url = String.format(
				"%s/EXEAPP_GETSAMPLESANDEXTERDS?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass);
		//记录日志
		Log4j_android.getInstance().info("GetSamplesAndExterds,url:" + url);
		//请求接口
		rtnObj = Http.Get(url);
		// 获取数据后如为空，直接处理为json格式
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			rtnObj.rtnStr = "{}";
		}
		//返回数据
		return rtnObj;
	}

	/**
	 * 获取操作流水列表
	 */
	public returnObj GetOptList() {

		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}

		//缓存管理对象（未使用）
		DataCacheMgr dcMgr = new DataCacheMgr();
		
		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// Same common parameter set as the sample call, sent to the operation list endpoint.
		String url = String.format(
				"%s/EXEAPP_GETOPERATLIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass);
		//记录日志
		Log4j_android.getInstance().info("GetOptList,url:" + url);
		//请求接口
		rtnObj = Http.Get(url);
		// 获取数据后如为空，直接处理为json格式
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			rtnObj.rtnStr = "{}";
		}
		return rtnObj;
	}

	/**
	 * 获取某个操作过程
	 */
	public returnObj GetOptDetail(String operatId) {

		// 构造返回对象
		returnObj rtnObj = new returnObj();
		// 检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())) {
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}

		//缓存管理对象（未使用）
		DataCacheMgr dcMgr = new DataCacheMgr();
		
		int newToken = Constant.TOKEN + 1;
		String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// operatId is appended last and unencoded, so an id containing & or = would split into
		// extra parameters.
		String url = String.format(
				"%s/EXEAPP_GETOPERATLDETAIL?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&OPERATID=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result, Constant.PROJECTID,
				Constant.Role, Constant.RoleClass, operatId);
		//记录日志
		Log4j_android.getInstance().info("GetOptDetail,url:" + url);
		//请求接口
		rtnObj = Http.Get(url);
		// Same empty-to-"{}" rule as the other report calls.
		if (rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")) {
			rtnObj.rtnStr = "{}";
		}
		return rtnObj;
	}
}
