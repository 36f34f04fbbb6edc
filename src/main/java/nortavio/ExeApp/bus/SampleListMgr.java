/*
 * Builds sample lists in two ways. One method fetches a project item's samples from the server,
 * using the shared token-based AUTH scheme and the "{}" fallback. The other method makes no
 * network call. It reads the cached "REPORTLIST" JSON through DataCacheMgr and keeps only the
 * samples whose ids appear in a comma-separated list. It returns a string in the form
 * {'SAMPLELIST':[...]}, in the order the ids were given. The second method's output uses
 * single-quoted keys, which the org.json parser accepts.
 */
package nortavio.ExeApp.bus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.common.Constant;
import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.common.Http;
import nortavio.ExeApp.common.Log4j_android;
import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.common.Util;
import nortavio.ExeApp.entity.returnObj;

/**
 * 样本
 * 
 */
public class SampleListMgr {

	/**
	 * 获取某个项目的样本列表
	 * 
	 * @param itemId:项目id
	 */
	public returnObj GetSampleList(String itemId,String reportType,String reportId) {
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		//检查网络
		if (!Http.CheckNework(DBHelper.Get_Context())){
			rtnObj.rtnInt = MsgCMD.NetworkError;
			return rtnObj;
		}
		
		int newToken = Constant.TOKEN + 1;
        String strAuth = Constant.CHECK + Constant.USER + newToken + Constant.PASSWORD;		
		String MD5Result = Util.MD5(strAuth, 32).toUpperCase();

		// itemId, reportType and reportId are inserted without encoding, after the common
		// parameters.
		String url = String.format(
				"%s/EXEAPP_GETSAMPLELIST?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&ITEMID=%s&REPORTTYPE=%s&REPORTID=%s",
				Constant.WebServer, Constant.USER, newToken, Constant.CHECK, MD5Result,
				Constant.PROJECTID, Constant.Role, Constant.RoleClass, itemId, reportType, reportId);
		//记录日志
		Log4j_android.getInstance().info("GetSampleList,url:" + url);
		//请求接口
		rtnObj = Http.Get(url);
		//获取数据后如为空，直接处理为json格式
		if(rtnObj.rtnStr == null || rtnObj.rtnStr.equals("")){
			rtnObj.rtnStr = "{}";
		}
		//返回数据
		return rtnObj;
	}

	/**
	 * 根据sampleID从报告列表缓存中获取新的sampleList
	 * @param sampleIds
	 * @return
	 * @throws JSONException 
	 */
	public returnObj GetSampleList(String sampleIds) throws JSONException {
		
		//构造返回对象
		returnObj rtnObj = new returnObj();
		
		//过滤条件
		if (sampleIds.equals("")) {
			// An empty id list answers at once as a successful empty list, without touching the
			// cache. A null sampleIds throws NullPointerException at the equals call above.
			rtnObj.rtnStr = "{'SAMPLELIST':[]}";
			rtnObj.rtnInt = MsgCMD.OptSuc;
			rtnObj.rtnBool = true;
			return rtnObj;
		}
		
		DataCacheMgr dcMgr = new DataCacheMgr();
		// The cached text is logged in full before parsing.
		String Cache = dcMgr.GetContent("REPORTLIST");
		Log4j_android.getInstance().info("REPORTLIST, Cache:" + Cache);
		
		String sampleListStr = "";
		//拆分数据得到所有报告
		if (!Cache.equals("")) {
			JSONObject jsonObject = new JSONObject(Cache);
			JSONArray sampleList = jsonObject.getJSONArray("SAMPLELIST");
			// split drops trailing empty strings, so "S1,S2," gives ["S1","S2"]. Ids are not
			// trimmed, so " S2" will not match "S2".
			String[] ids = sampleIds.split(",");
			for(int i =0;i<ids.length;i++){
				for (int j = 0; j < sampleList.length(); j++) {
					// Each cached entry must have SAMPLEID and SAMPLENAME strings, or getString
					// throws JSONException.
					if (ids[i].equals(sampleList.getJSONObject(j).getString("SAMPLEID"))) {
						if (sampleListStr.equals("")) {
							// JSONObject.quote adds double quotes and escapes, so a name
							// containing a quote cannot break the built JSON.
							sampleListStr = String.format("{'SAMPLEID':%s,'SAMPLENAME':%s}", JSONObject.quote(ids[i]),JSONObject.quote(sampleList.getJSONObject(j).getString("SAMPLENAME")));
						} else {
							sampleListStr = sampleListStr + String.format(",{'SAMPLEID':%s,'SAMPLENAME':%s}", JSONObject.quote(ids[i]),JSONObject.quote(sampleList.getJSONObject(j).getString("SAMPLENAME")));
						}
						// Stopping at the first match means a sample listed twice in the cache
						// appears once per id. Ids given twice appear twice, and ids not in the
						// cache are dropped. For ids "S2,S1" and a cache [S1:A, S2:B], the result
						// is
						// [{'SAMPLEID':"S2",'SAMPLENAME':"B"},{'SAMPLEID':"S1",'SAMPLENAME':"A"}].
						break;
					}
				}
			}
		}

		// With no match the array is empty, giving {'SAMPLELIST':[]}, and the result is still
		// marked as success.
		rtnObj.rtnStr = String.format("{'SAMPLELIST':[%s]}", sampleListStr);
		rtnObj.rtnInt = MsgCMD.OptSuc;
		rtnObj.rtnBool = true;
		return rtnObj;
	}
	
	
}
