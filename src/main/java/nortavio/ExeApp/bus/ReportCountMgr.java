/*
 * Builds report summaries for an Android client from JSON. GetReportItem fetches a report's detail
 * over HTTP, caches it, and passes it with the cached report list to Static. Static filters
 * samples by dimension conditions, then dispatches on the report type to the state, question,
 * score, task or count builder. The score and count builders first group the filtered samples into
 * columns with GetHeadList, and when dimensions are requested GetExterdsJson adds their
 * definitions as extra keys. Each builder returns a hand-assembled JSON-style string with
 * single-quoted values; the class keeps no fields, so every piece of state travels through
 * parameters.
 */
package nortavio.ExeApp.bus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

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
 * Each method declares JSONException because org.json getters throw it when a required key or
 * array is absent or has the wrong type.
 */
public class ReportCountMgr {
    /**
     * Returns the HTTP result with rtnStr replaced by the built report, or "{}" when there was no
     * body. Static is called with showPercent "0", dimension level 1, an empty parent and an empty
     * dimension id, so score and count reports use the first level of the first dimension.
     */
    public returnObj GetReportItem(String reportId, String reportType, String queryCondition, String showDimesion, String reserved) throws JSONException {
        String auth;
        String url;
        returnObj r = new returnObj();
        if (Http.CheckNework(DBHelper.Get_Context())) {
            // The signature is an uppercased hash of CHECK, USER, the TOKEN + 1 expression and
            // PASSWORD concatenated in that order. The URL below carries the same TOKEN + 1 value
            // as its TOKEN parameter.
            auth = Util.MD5(Constant.CHECK + Constant.USER + (Constant.TOKEN + 1) + Constant.PASSWORD, 32).toUpperCase();
            // Only reportId and reportType are sent, inserted into the query as given.
            // queryCondition and showDimesion are applied locally in Static after the response
            // arrives.
            url = String.format("%s/EXEAPP_GETREPORTDETAIL?USER=%s&TOKEN=%s&CHECK=%s&AUTH=%s&PROJECTID=%s&ROLE=%s&ROLECLASS=%s&REPORTID=%s&REPORTTYPE=%s", Constant.WebServer, Constant.USER, Constant.TOKEN + 1, Constant.CHECK, auth, Constant.PROJECTID, Constant.Role, Constant.RoleClass, reportId, reportType);
            Log4j_android.getInstance().info("GetReportDetail,url:" + url);
            // Http.Get replaces r entirely, so the NetworkError code is only set on the offline
            // path.
            r = Http.Get(url);
        } else {
            r.rtnInt = MsgCMD.NetworkError;//无网络
        }
        // An absent or empty body is normalised to "{}" and the report is not built, so the cache
        // is only updated when the server returned content.
        if (r.rtnStr == null || r.rtnStr.equals("")) {
            r.rtnStr = "{}";
        } else {
            DataCacheMgr cacheMgr = new DataCacheMgr();
            // The fresh detail is cached before the list is read. The cached REPORTLIST JSON must
            // contain EXTERDLIST and SAMPLELIST arrays, which Static requires.
            cacheMgr.update("GETREPORTDETAIL", r.rtnStr);
            // Static parses this string with new JSONObject, so list content that is not a JSON
            // object makes the call throw JSONException.
            String listJson = cacheMgr.GetContent("REPORTLIST");
            Log4j_android.getInstance().info("rtnMsg:" + r.rtnStr);
            Log4j_android.getInstance().info("rtnInt:" + r.rtnInt);
            // The parent value and dimension id are empty here, so the defaults chosen inside
            // Static apply.
            r.rtnStr = Static(r.rtnStr, listJson, reportType, "0", queryCondition, showDimesion, 1, "", "");
            Log4j_android.getInstance().info("Static,rtn:" + r.rtnStr);
        }
        return r;
    }

    /**
     * dataJson is the report detail and listJson the report list. sfiter is a '#'-separated list
     * of EXTERDID*text conditions, and dimesionLevel -1 means one column per sample. headData is
     * the PARENT value the head columns must match. A reportType outside "0" to "4" yields "".
     */
    public String Static(String dataJson, String listJson, String reportType, String showPercent, String sfiter, String showDimesion, int dimesionLevel, String headData, String exterdId) throws JSONException {
        String retStr = "";
        // Parsing here makes malformed detail JSON throw for every report type, even though only
        // types 2 and 4 read dataObj; the other builders reparse dataJson themselves.
        JSONObject dataObj = new JSONObject(dataJson);//明细项
        JSONObject listObj = new JSONObject(listJson);//汇总项
        JSONArray exterdList = listObj.getJSONArray("EXTERDLIST");//扩展字段
        JSONArray samplelist = listObj.getJSONArray("SAMPLELIST");//样本列表
        // Filtering runs before any builder, so every count, percentage and column below covers
        // only the samples that pass.
        List<String> sampleIdList = GetSampleIdList(samplelist, sfiter);//满足过滤条件的样本

        String showExterdJson = "";
        Log4j_android.getInstance().info("样本列表数量:" + sampleIdList.size());
        // Any value other than "1" leaves showExterdJson empty, which makes the builders omit the
        // dimension keys.
        if (showDimesion.equals("1")) {//显示维度
            showExterdJson = GetExterdsJson(exterdList);
        }
        Log4j_android.getInstance().info("扩展字段:" + showExterdJson);
        if (reportType.equals("0")) {//状态汇总
            retStr = GetStateData(dataJson, showPercent, sampleIdList, showExterdJson);
        } else if (reportType.equals("1")) {//问题项汇总
            retStr = GetQuestionData(dataJson, showPercent, sampleIdList, showExterdJson);
        } else if (reportType.equals("2")) {//评分项汇总
            // Score reports require a SCORELIST array in the detail; its absence throws
            // JSONException.
            JSONArray scorelist = dataObj.getJSONArray("SCORELIST");
            // An empty exterdId is replaced by the id of the first EXTERDLIST entry, or stays ""
            // when that list is empty; in that case GetHeadList finds no dimension and returns no
            // columns.
            if (exterdId.equals("")) {
                exterdId = GetHeadExterdId(exterdList);//默认第一个维度为表头
            }
            // The head columns are built from the filtered id list, so a column only holds samples
            // that passed the filter.
            retStr = GetScoreData(scorelist, exterdId, dimesionLevel, GetHeadList(sampleIdList, samplelist, exterdList, exterdId, dimesionLevel, headData), sampleIdList, showExterdJson);
        } else if (reportType.equals("3")) {//任务汇总
            // Task reports use neither the filter, the dimension fragment nor showPercent; they
            // come straight from the detail's ITEMLIST and SAMPLELIST.
            retStr = GetTaskData(dataJson);
        } else if (reportType.equals("4")) {//数据汇总
            if (exterdId.equals("")) {
                exterdId = GetHeadExterdId(exterdList);//默认第一个维度为表头
            }
            // Count reports further narrow the filtered ids to those that have a SAMPLEDATA row.
            // For example, filtered [A,B,C] with data rows for C and A gives [A,C].
            List<String> valueSample = GetValueSampleIdList(sampleIdList, dataObj.getJSONArray("SAMPLEDATA"));
            retStr = GetCountData(dataJson, exterdId, dimesionLevel, GetHeadList(valueSample, samplelist, exterdList, exterdId, dimesionLevel, headData), valueSample, showExterdJson);
        }
        return retStr;
    }

    /**
     * Keeps the order of sampleIdlist and drops ids without a matching SAMPLEID in sampledata. The
     * inner scan stops at the first match, so each input id is added once however many data rows
     * share it.
     */
    public List<String> GetValueSampleIdList(List<String> sampleIdlist, JSONArray sampledata) throws JSONException {
        List<String> items = new ArrayList<>();
        for (String str : sampleIdlist) {
            for (int i = 0; i < sampledata.length(); i++) {
                // flage is recomputed on every row, so the break only fires on the row that
                // matched.
                boolean flage = false;
                if (str.equals(sampledata.getJSONObject(i).getString("SAMPLEID"))) {
                    flage = true;
                    items.add(str);
                } else {
                    flage = false;
                }
                if (flage) {
                    break;
                }
            }
        }
        return items;
    }

    /**
     * Supplies the default head dimension: the first entry's EXTERDID, or "" for an empty list.
     */
    public String GetHeadExterdId(JSONArray exterdList) throws JSONException {
        if (exterdList.length() > 0) {
            return exterdList.getJSONObject(0).getString("EXTERDID");
        }
        return "";
    }

    /**
     * Produces a key fragment with no surrounding braces, "'EXTERDLIST':[...],'EXTERDS':[...]",
     * which the builders splice into their own object. An empty input gives "", which tells the
     * callers to leave the keys out. Names are read from EXTERDNEME and written as EXTERDNAME.
     */
    public String GetExterdsJson(JSONArray exterds) throws JSONException {
        String retStr = "";
        String exterdsStr = "";
        String levelStr = "";
        if (exterds.length() > 0) {
            for (int i = 0; i < exterds.length(); i++) {
                JSONArray levevdatas = exterds.getJSONObject(i).getJSONArray("LEVELDATA");
                String exterdId = exterds.getJSONObject(i).getString("EXTERDID");
                String exterdName = exterds.getJSONObject(i).getString("EXTERDNEME");
                String levelNumber = exterds.getJSONObject(i).getString("LEVELNUMBER");
                // The last dimension is written without a trailing comma, so the entries join into
                // a valid array body.
                if (i == exterds.length() - 1) {
                    exterdsStr = exterdsStr + "{'EXTERDID':'" + exterdId + "','EXTERDNAME':'" + exterdName + "','LEVELNUMBER':'" + levelNumber + "'}";
                } else {
                    exterdsStr = exterdsStr + "{'EXTERDID':'" + exterdId + "','EXTERDNAME':'" + exterdName + "','LEVELNUMBER':'" + levelNumber + "'},";
                }
                // Each level of a dimension becomes one EXTERDS entry whose EXTERDLEVEL is the
                // dimension id plus a 1-based level number. For example, dimension D1 with two
                // LEVELDATA entries yields D1_1 and D1_2, each listing its DATA/PARENT pairs.
                if (levevdatas.length() > 0) {
                    int j = 0;
                    // This loop behaves as a plain count from 0 to the number of levels; the break
                    // at the top is its only exit.
                    while (true) {
                        String trimmedDetailStr;
                        if (j >= levevdatas.length()) {
                            break;
                        }
                        JSONArray items = levevdatas.getJSONObject(j).getJSONArray("DETAILDATA");
                        levelStr = levelStr + "{'EXTERDLEVEL':'" + exterds.getJSONObject(i).getString("EXTERDID") + "_" + (j + 1) + "','EXTERD':[";
                        String detailStr = "";
                        if (items.length() > 0) {
                            for (int n = 0; n < items.length(); n++) {
                                detailStr = detailStr + "{'DATA':'" + items.getJSONObject(n).getString("DATA") + "','PARENT':'" + items.getJSONObject(n).getString("PARENT") + "'},";
                            }
                        }
                        // Drops the comma after the last detail pair; a level with no DETAILDATA
                        // is written as an empty EXTERD array.
                        if (!detailStr.equals("")) {
                            trimmedDetailStr = detailStr.substring(0, detailStr.length() - 1);
                        } else {
                            trimmedDetailStr = detailStr;
                        }
                        levelStr = levelStr + trimmedDetailStr + "]},";
                        j++;
                    }
                }
            }
            // levelStr collects levels from all dimensions with a comma after each one, so only
            // the final comma is removed here.
            if (!levelStr.equals("")) {
                levelStr = levelStr.substring(0, levelStr.length() - 1);
            }
            retStr = "'EXTERDLIST':[" + exterdsStr + "],'EXTERDS':[" + levelStr + "]";
        }
        return retStr;
    }

    /**
     * Returns ordered column title → sample ids. For level ≥ 1 the titles are the distinct DATA
     * values at that level of dimension exterdId whose PARENT equals parent, and each column lists
     * the filtered samples whose dotted EXTERDDATA has that value at that level. For level -1
     * there is one column per filtered sample.
     */
    public LinkedHashMap<String, List<String>> GetHeadList(List<String> sampleIdList, JSONArray samplelist, JSONArray exterdList, String exterdId, int level, String parent) throws JSONException {
        Log4j_android.getInstance().info("获取评分项表头" + "--headExterdId:" + exterdId + ", level:" + level + ", parent:" + parent);
        LinkedHashMap<String, List<String>> items = new LinkedHashMap();
        List<String> exterdDatas = new ArrayList();
        int i;
        // A level of 0, or one beyond the dimension's LEVELDATA count, never matches j == level -
        // 1. No titles are collected and the result is an empty map.
        if (level != -1) {
            if (exterdList.length() > 0) {
                for (i = 0; i < exterdList.length(); i++) {//获取维度字段下数据
                    if (exterdList.getJSONObject(i).getString("EXTERDID").equals(exterdId)) {
                        JSONArray levelDatas = exterdList.getJSONObject(i).getJSONArray("LEVELDATA");
                        if (levelDatas.length() > 0) {
                            for (int j = 0; j < levelDatas.length(); j++) {
                                if (j == level - 1) {
                                    JSONArray detailDatas = levelDatas.getJSONObject(j).getJSONArray("DETAILDATA");
                                    if (detailDatas.length() > 0) {
                                        for (int n = 0; n < detailDatas.length(); n++) {
                                            JSONObject detailData = detailDatas.getJSONObject(n);
                                            // PARENT must equal the parent argument exactly; when
                                            // GetReportItem drives the call, that is the empty
                                            // string.
                                            if (parent.equals(detailData.getString("PARENT"))) {
                                                // Duplicate DATA values under the same parent
                                                // collapse into one column, keeping the first-seen
                                                // order.
                                                if (!exterdDatas.contains(detailData.getString("DATA"))) {
                                                    exterdDatas.add(detailData.getString("DATA"));
                                                }
                                            }
                                        }
                                    }
                                    // Only the requested level is read; the outer break then stops
                                    // after the first dimension whose id matches.
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            if (exterdDatas.size() > 0) {
                for (i = 0; i < exterdDatas.size(); i++) {
                    List<String> exterdSample = new ArrayList();
                    // Column membership is taken from samplelist, kept to the filtered sampleIdList.
                    if (samplelist.length() > 0) {
                        for (int j = 0; j < samplelist.length(); j++) {
                            JSONObject sampleData = samplelist.getJSONObject(j);//一条样本数据
                            String sampleId = sampleData.getString("SAMPLEID");//样本编号
                            JSONArray exterdDataNew = sampleData.getJSONArray("EXTERDLIST");//维度集合
                            if (exterdDataNew.length() > 0) {
                                for (int n = 0; n < exterdDataNew.length(); n++) {
                                    JSONObject exterdData = exterdDataNew.getJSONObject(n);//维度数据
                                    if (exterdData.getString("EXTERDID").equals(exterdId)) {
                                        // EXTERDDATA holds one dot-separated value per level. For
                                        // example, "East.Shanghai.Pudong" at level 2 gives
                                        // "Shanghai". A value with fewer segments than the level
                                        // throws ArrayIndexOutOfBoundsException.
                                        String exterd = exterdData.getString("EXTERDDATA").split("\\.")[level - 1];//按层级取点分隔的维度值
                                        // Both conditions must hold, so a sample outside the
                                        // filtered list is left out even when its dimension value
                                        // matches.
                                        if (exterd.equals(exterdDatas.get(i)) && sampleIdList.contains(sampleId)) {
                                            exterdSample.add(sampleId);
                                        }
                                        // Only the first entry for the head dimension in each
                                        // sample is considered.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Every collected title becomes a column, even when no filtered sample falls
                    // under it, so empty columns still appear with zero results downstream.
                    items.put(exterdDatas.get(i), exterdSample);
                }
            }
        } else if (sampleIdList.size() > 0) {
            String sampleName = "";
            for (i = 0; i < sampleIdList.size(); i++) {
                List<String> samples = new ArrayList();
                if (samplelist.length() > 0) {
                    for (int j = 0; j < samplelist.length(); j++) {
                        if (samplelist.getJSONObject(j).getString("SAMPLEID").equals(sampleIdList.get(i))) {
                            // The key has the form "id#name", for example "S01#Store A".
                            // GetCountData splits it on '#' and shows the name part as the column
                            // title.
                            sampleName = sampleIdList.get(i) + "#" + samplelist.getJSONObject(j).getString("SAMPLENAME");
                            break;
                        }
                    }
                } else {
                    sampleName = sampleIdList.get(i);
                }
                samples.add(sampleIdList.get(i));
                items.put(sampleName, samples);
            }
        }
        return items;
    }

    /**
     * An empty filter keeps every sample id in list order. Otherwise a sample passes when, for
     * each of its dimension entries, the first condition with the same EXTERDID finds its text
     * inside EXTERDDATA. For example, "D1*East#D2*Mall" rejects a sample whose D2 is "Street".
     * Entries with no condition pass, and conditions for dimensions the sample lacks are ignored.
     */
    public List<String> GetSampleIdList(JSONArray sampleList, String filterStr) throws JSONException {
        Log4j_android.getInstance().info("过滤条件:" + filterStr);
        List<String> sampleIds = new ArrayList();
        int i;
        JSONArray exterdList;
        int j;
        String[] tmp;
        if (filterStr.equals("")) {
            if (sampleList.length() > 0) {
                for (i = 0; i < sampleList.length(); i++) {
                    sampleIds.add(sampleList.getJSONObject(i).getString("SAMPLEID"));
                }
            }
        } else {
            // Conditions are separated by '#', and each condition is split on '*' into the
            // dimension id and the text it must contain.
            String[] arrPiv = filterStr.split("#");
            Log4j_android.getInstance().info("过滤条件字段数：" + arrPiv.length);
            if (sampleList.length() > 0) {
                i = 0;
                while (true) {
                    if (i < sampleList.length()) {
                        boolean result = true;
                        String sampleId = sampleList.getJSONObject(i).getString("SAMPLEID");
                        exterdList = sampleList.getJSONObject(i).getJSONArray("EXTERDLIST");
                        if (exterdList.length() > 0) {
                            j = 0;
                            while (j < exterdList.length()) {
                                // 只按第一个匹配该维度的过滤条件判断
                                for (String str : arrPiv) {
                                    // A condition without '*' has no text part and throws
                                    // ArrayIndexOutOfBoundsException once its id matches a
                                    // sample's dimension.
                                    tmp = str.split("\\*");
                                    if (exterdList.getJSONObject(j).getString("EXTERDID").equals(tmp[0])) {
                                        // The match is a case-sensitive substring test on the
                                        // whole dotted value, not a per-level comparison. "East"
                                        // therefore matches both "East.Shanghai" and "Far
                                        // East.Tokyo".
                                        if (exterdList.getJSONObject(j).getString("EXTERDDATA").indexOf(tmp[1]) == -1) {
                                            result = false;
                                        }
                                        break;
                                    }
                                }
                                // The first failed dimension settles the result, so the remaining
                                // entries are not checked.
                                if (!result) {
                                    break;
                                }
                                j++;
                            }
                        } else {
                            // When a filter is given, a sample with no dimension entries cannot
                            // satisfy it and is dropped.
                            result = false;
                        }
                        if (result) {
                            sampleIds.add(sampleId);
                        }
                        i++;
                    } else {
                        break;
                    }
                }
            }
        }
        return sampleIds;
    }

    /**
     * Tallies STATELIST rows of filtered samples into six ordered items: downloaded, not
     * downloaded, uploaded, not uploaded, checked and not checked. Each item's text is
     * "count#id,id,...". The not-uploaded and not-checked counts are derived by subtraction, while
     * their id lists are built by list difference.
     */
    public String GetStateData(String dataJson, String showPercent, List<String> sampleIdList, String showExterdJson) throws JSONException {
        JSONObject dataObj = new JSONObject(dataJson);
        LinkedHashMap<String, String> items = new LinkedHashMap();
        LinkedHashMap<String, Double> dItems = new LinkedHashMap();
        JSONArray list = dataObj.getJSONArray("STATELIST");
        // The denominator for percentages is the number of filtered ids, not the number of matched
        // STATELIST rows.
        int count = sampleIdList.size();
        String yxz2 = "";
        String wxz2 = "";
        String ysc2 = "";
        String wsc2 = "";
        String yhs2 = "";
        String whs2 = "";
        int yxz_total = 0;
        int wxz_total = 0;
        int ysc_total = 0;
        int wsc_total = 0;
        int yhs_total = 0;
        int whs_total = 0;
        // With no filtered samples, everything stays zero or empty and every item reads "0#".
        if (count > 0) {
            for (int j = 0; j < list.length(); j++) {
                JSONObject lists = list.getJSONObject(j);
                String key = lists.getString("SAMPLEID");
                // Each matching row is counted, so two STATELIST rows for one sample count it
                // twice.
                if (sampleIdList.contains(key)) {
                    String YXZ = lists.getString("ISDOWNLOAD");
                    String ISUPLOAD = lists.getString("ISUPLOAD");
                    String SHPASS = lists.getString("ISCHECK");
                    // Any ISDOWNLOAD value other than "1" counts as not downloaded, while upload
                    // and check count only an explicit "1".
                    if (YXZ.equals("1")) {
                        yxz_total++;
                        yxz2 = yxz2 + key + ",";
                    } else {
                        wxz_total++;
                        wxz2 = wxz2 + key + ",";
                    }
                    if (ISUPLOAD.equals("1")) {
                        ysc_total++;
                        ysc2 = ysc2 + key + ",";
                    }
                    if (SHPASS.equals("1")) {
                        yhs_total++;
                        yhs2 = yhs2 + key + ",";
                    }
                }
            }
            // For example, with A, B and C downloaded, A uploaded and nothing checked, not
            // uploaded is 3 - 1 = 2 and not checked is 1 - 0 = 1.
            wsc_total = yxz_total - ysc_total;
            whs_total = ysc_total - yhs_total;
            // Trailing commas are trimmed here; wsc2 and whs2 are filled afterwards from the
            // trimmed lists.
            if (!yxz2.equals("")) {
                yxz2 = yxz2.substring(0, yxz2.length() - 1);
            }
            if (!wxz2.equals("")) {
                wxz2 = wxz2.substring(0, wxz2.length() - 1);
            }
            if (!ysc2.equals("")) {
                ysc2 = ysc2.substring(0, ysc2.length() - 1);
            }
            if (!yhs2.equals("")) {
                yhs2 = yhs2.substring(0, yhs2.length() - 1);
            }
            // 已下载但未上传的样本
            if (!yxz2.equals("")) {
                String[] arrPiv = yxz2.split(",");
                if (arrPiv.length > 0) {
                    if (!ysc2.equals("")) {
                        String[] arrPiv2 = ysc2.split(",");
                        if (arrPiv2.length > 0) {
                            String str = "";
                            // Keeps the downloaded ids missing from the uploaded list, in
                            // downloaded order. With A,B,C downloaded and A uploaded, the result
                            // is "B,C".
                            for (int j = 0; j < arrPiv.length; j++) {
                                boolean result = true;
                                for (int m = 0; m < arrPiv2.length; m++) {
                                    if (arrPiv[j].equals(arrPiv2[m])) {
                                        result = false;
                                        break;
                                    }
                                }
                                if (result) {
                                    str = str + arrPiv[j] + ",";
                                }
                            }
                            if (!str.equals("")) {
                                str = str.substring(0, str.length() - 1);
                            }
                            wsc2 = str;
                        } else {
                            // With no uploaded ids to remove, the whole downloaded list counts as
                            // not uploaded.
                            wsc2 = yxz2;
                        }
                    } else {
                        wsc2 = yxz2;
                    }
                } else {
                    wsc2 = "";
                }
            } else {
                wsc2 = "";
            }
            // 已上传但未审卷的样本
            if (!ysc2.equals("")) {
                // Same difference as above, applied to uploaded ids not in the checked list; when
                // nothing is checked, the whole uploaded list is used.
                String[] arrPiv3 = ysc2.split(",");
                if (arrPiv3.length > 0) {
                    if (!yhs2.equals("")) {
                        String[] arrPiv4 = yhs2.split(",");
                        if (arrPiv4.length > 0) {
                            whs2 = "";
                            for (int j = 0; j < arrPiv3.length; j++) {
                                boolean result2 = true;
                                for (int n = 0; n < arrPiv4.length; n++) {
                                    if (arrPiv3[j].equals(arrPiv4[n])) {
                                        result2 = false;
                                        break;
                                    }
                                }
                                if (result2) {
                                    whs2 = whs2 + arrPiv3[j] + ",";
                                }
                            }
                            if (!whs2.equals("")) {
                                whs2 = whs2.substring(0, whs2.length() - 1);
                            }
                        } else {
                            whs2 = ysc2;
                        }
                    } else {
                        whs2 = ysc2;
                    }
                } else {
                    whs2 = "";
                }
            } else {
                whs2 = "";
            }
        }
        // Insertion order fixes the output order of the six items, and the graph items use the
        // same keys in the same order.
        items.put("已下载", yxz_total + "#" + yxz2);
        items.put("未下载", wxz_total + "#" + wxz2);
        items.put("已上传", ysc_total + "#" + ysc2);
        items.put("未上传", wsc_total + "#" + wsc2);
        items.put("已审卷", yhs_total + "#" + yhs2);
        items.put("未审卷", whs_total + "#" + whs2);
        // Percentages use integer arithmetic and then divide by 100, which truncates to two
        // decimals. For example, 2 of 3 gives 20000 / 3 = 6666, which becomes 66.66 rather than
        // 66.67. The count == 0 branch avoids dividing by zero.
        if (showPercent.equals("1")) {
            if (count == 0) {
                dItems.put("已下载", 0.0d);
                dItems.put("未下载", 0.0d);
                dItems.put("已上传", 0.0d);
                dItems.put("未上传", 0.0d);
                dItems.put("已审卷", 0.0d);
                dItems.put("未审卷", 0.0d);
            } else {
                dItems.put("已下载", ((double) ((yxz_total * 10000) / count)) / 100.0d);
                dItems.put("未下载", ((double) ((wxz_total * 10000) / count)) / 100.0d);
                dItems.put("已上传", ((double) ((ysc_total * 10000) / count)) / 100.0d);
                dItems.put("未上传", ((double) ((wsc_total * 10000) / count)) / 100.0d);
                dItems.put("已审卷", ((double) ((yhs_total * 10000) / count)) / 100.0d);
                dItems.put("未审卷", ((double) ((whs_total * 10000) / count)) / 100.0d);
            }
        } else {
            // Raw counts are stored as doubles, so the graph values print like "3.0".
            dItems.put("已下载", (double) yxz_total);
            dItems.put("未下载", (double) wxz_total);
            dItems.put("已上传", (double) ysc_total);
            dItems.put("未上传", (double) wsc_total);
            dItems.put("已审卷", (double) yhs_total);
            dItems.put("未审卷", (double) whs_total);
        }
        String lData = "";
        for (String key : items.keySet()) {
            if (lData.equals("")) {
                // Items are joined with a leading comma after the first, so no trim is needed.
                lData = lData + String.format("{'ITEM':'%s','ITEMDATA':'%s'}", key, items.get(key));
            } else {
                lData = lData + String.format(",{'ITEM':'%s','ITEMDATA':'%s'}", key, items.get(key));
            }
        }
        String dData = "";
        for (String key : dItems.keySet()) {
            if (dData.equals("")) {
                dData = dData + String.format("{'ITEM':'%s','ITEMDATA':'%s'}", key, dItems.get(key));
            } else {
                dData = dData + String.format(",{'ITEM':'%s','ITEMDATA':'%s'}", key, dItems.get(key));
            }
        }
        // The dimension fragment is inserted as additional top-level keys between the graph items
        // and SAMPLECOUNT.
        if (!showExterdJson.equals("")) {
            return String.format("{'DATAITEM':[%s],'GRAGHITEM':[%s], %s, 'SAMPLECOUNT':'%s'}", lData, dData, showExterdJson, count);
        }
        return String.format("{'DATAITEM':[%s],'GRAGHITEM':[%s], 'SAMPLECOUNT':'%s'}", lData, dData, count);
    }

    /**
     * Each QUESTIONLIST item has children whose SAMPLEIDS are '#'-separated. A child's result is
     * its ids that passed the filter, and the parent's result is the distinct union of its
     * children's ids in first-seen order. Children appear as separate "ITEM*CHILD" rows unless
     * SHOWTYPE is "1".
     */
    public String GetQuestionData(String dataJson, String showPercent, List<String> sampleIdList, String showExterdJson) throws JSONException {
        JSONObject dataObj = new JSONObject(dataJson);
        LinkedHashMap<String, String> items = new LinkedHashMap();
        LinkedHashMap<String, Double> dItems = new LinkedHashMap();
        JSONArray list = dataObj.getJSONArray("QUESTIONLIST");
        String showType = dataObj.getString("SHOWTYPE");//显示项的控制方式(0：全展开，1：点开显示)
        int count = sampleIdList.size();
        String itemCH;
        String sampleIds;
        if (count > 0) {
            if (list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    List<String> samples = new ArrayList();
                    LinkedHashMap<String, String> datas = new LinkedHashMap();
                    LinkedHashMap<String, Double> ddatas = new LinkedHashMap();
                    itemCH = list.getJSONObject(i).getString("ITEM");
                    JSONArray subItems = list.getJSONObject(i).getJSONArray("CHILDRENLIST");
                    if (subItems.length() > 0) {
                        for (int j = 0; j < subItems.length(); j++) {
                            List<String> subSamples = new ArrayList();
                            String subItem = subItems.getJSONObject(j).getString("CHILDRENITEM");
                            String sampleStr = subItems.getJSONObject(j).getString("SAMPLEIDS");
                            if (!(sampleStr.equals("") || sampleStr == null)) {
                                // subSamples is not deduplicated, so an id listed twice in
                                // SAMPLEIDS counts twice for the child but once for the parent.
                                for (String sample : sampleStr.split("#")) {
                                    if (sampleIdList.contains(sample)) {
                                        subSamples.add(sample);
                                        if (!samples.contains(sample)) {
                                            samples.add(sample);
                                        }
                                    }
                                }
                            }
                            // Ids are comma-joined with no trailing comma. An empty child yields
                            // "", so its value reads "0#".
                            if (subSamples.size() > 0) {
                                sampleIds = "";
                                for (int m = 0; m < subSamples.size(); m++) {
                                    if (m == subSamples.size() - 1) {
                                        sampleIds = sampleIds + subSamples.get(m);
                                    } else {
                                        sampleIds = sampleIds + subSamples.get(m) + ",";
                                    }
                                }
                            } else {
                                sampleIds = "";
                            }
                            // The child key joins item and child with '*'. For example, child "No
                            // price" of "Q1" holding A and C becomes "Q1*No price" with value
                            // "2#A,C".
                            datas.put(itemCH + "*" + subItem, subSamples.size() + "#" + sampleIds);
                            if (showPercent.equals("1")) {
                                // The share is truncated to two decimals against the filtered
                                // total; 1 of 4 gives 25.0.
                                ddatas.put(itemCH + "*" + subItem, ((double) ((subSamples.size() * 10000) / count)) / 100.0d);
                            } else {
                                ddatas.put(itemCH + "*" + subItem, (double) subSamples.size());
                            }
                        }
                    }
                    if (samples.size() > 0) {
                        sampleIds = "";
                        for (int j = 0; j < samples.size(); j++) {
                            if (j == samples.size() - 1) {
                                sampleIds = sampleIds + samples.get(j);
                            } else {
                                sampleIds = sampleIds + samples.get(j) + ",";
                            }
                        }
                    } else {
                        sampleIds = "";
                    }
                    // In collapsed mode the value carries a third '#' field with the number of
                    // children, and the child rows are not listed.
                    if (showType.equals("1")) {
                        items.put(itemCH, samples.size() + "#" + sampleIds + "#" + datas.size());
                    } else {
                        // The parent row is inserted before its children, so expanded rows read
                        // parent then children. A repeated key keeps its first position but takes
                        // the later value.
                        items.put(itemCH, samples.size() + "#" + sampleIds);
                        for (String key : datas.keySet()) {
                            items.put(key, datas.get(key));
                        }
                    }
                    if (showPercent.equals("1")) {
                        dItems.put(itemCH, ((double) ((samples.size() * 10000) / count)) / 100.0d);
                    } else {
                        dItems.put(itemCH, (double) samples.size());
                    }
                    // The graph follows the same rule and lists children only when the item is
                    // expanded.
                    if (!showType.equals("1")) {
                        for (String key : ddatas.keySet()) {
                            dItems.put(key, ddatas.get(key));
                        }
                    }
                }
            }
        } else {
            // With no filtered samples, every row is a zero placeholder whose value is "0# ", with
            // a space after '#', and no division is done.
            if (list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    LinkedHashMap<String, String> datas = new LinkedHashMap();
                    LinkedHashMap<String, Double> ddatas = new LinkedHashMap();
                    itemCH = list.getJSONObject(i).getString("ITEM");
                    JSONArray subItems = list.getJSONObject(i).getJSONArray("CHILDRENLIST");
                    if (subItems.length() > 0) {
                        for (int j = 0; j < subItems.length(); j++) {
                            String subItem = subItems.getJSONObject(j).getString("CHILDRENITEM");
                            datas.put(itemCH + "*" + subItem, "0# ");
                            ddatas.put(itemCH + "*" + subItem, 0.0d);
                        }
                    }
                    if (showType.equals("1")) {
                        items.put(itemCH, "0# #" + datas.size());
                    } else {
                        items.put(itemCH, "0# ");
                        for (String key : datas.keySet()) {
                            items.put(key, datas.get(key));
                        }
                    }
                    dItems.put(itemCH, 0.0d);
                    if (!showType.equals("1")) {
                        for (String key : ddatas.keySet()) {
                            dItems.put(key, ddatas.get(key));
                        }
                    }
                }
            }
        }
        // Serialised the same way as the state report: the DATAITEM values are the "count#ids"
        // strings and the GRAGHITEM values are the doubles.
        String lData = "";
        for (String key : items.keySet()) {
            if (lData.equals("")) {
                lData = lData + String.format("{'ITEM':'%s','ITEMDATA':'%s'}", key, items.get(key));
            } else {
                lData = lData + String.format(",{'ITEM':'%s','ITEMDATA':'%s'}", key, items.get(key));
            }
        }
        String dData = "";
        for (String key : dItems.keySet()) {
            if (dData.equals("")) {
                dData = dData + String.format("{'ITEM':'%s','ITEMDATA':'%s'}", key, dItems.get(key));
            } else {
                dData = dData + String.format(",{'ITEM':'%s','ITEMDATA':'%s'}", key, dItems.get(key));
            }
        }
        // The dimension fragment becomes extra top-level keys only when dimensions were requested.
        if (!showExterdJson.equals("")) {
            return String.format("{'DATAITEM':[%s],'GRAGHITEM':[%s], %s, 'SAMPLECOUNT':'%s'}", lData, dData, showExterdJson, count);
        }
        return String.format("{'DATAITEM':[%s],'GRAGHITEM':[%s], 'SAMPLECOUNT':'%s'}", lData, dData, count);
    }

    /**
     * Builds a table keyed by row. The header row lists the column titles. There is one row per
     * SCORELIST entry holding per-column average scores, plus a final weighted column-total row
     * when at least one entry exists. Row keys carry extra '#'-separated fields that callers
     * split.
     */
    public String GetScoreData(JSONArray scoreList, String exterdId, int level, LinkedHashMap<String, List<String>> headList, List<String> sampleIdList, String showExterdStr) throws JSONException {
        LinkedHashMap<String, List<String>> items = new LinkedHashMap();
        List<String> values = new ArrayList();
        // The header row is always inserted first, and its values are the head-list titles in
        // order.
        if (headList.size() > 0) {
            for (String key : headList.keySet()) {
                values.add(key);
                items.put("评分项/表头#行汇总", values);
            }
        } else {
            items.put("评分项/表头#行汇总", values);
        }
        if (scoreList.length() > 0) {
            for (int i = 0; i < scoreList.length(); i++) {
                JSONObject scoreItems = scoreList.getJSONObject(i);
                // The row key grows to "GRADEITEM#rowSum#weight", for example "Service#170.0#0.5".
                String itemKey = scoreItems.getString("GRADEITEM") + "#";
                double weight = 0.0d;
                // An empty WEIGHT gives 0, so that row adds nothing to the column totals.
                if (!scoreItems.getString("WEIGHT").equals("")) {
                    weight = Double.parseDouble(scoreItems.getString("WEIGHT"));
                }
                List<String> itemValues = new ArrayList();
                JSONArray samples = scoreItems.getJSONArray("SAMPLES");
                double rowAll = 0.0d;
                // Each column value is the mean SCORE of the entry's samples that fall in that
                // column. An empty SCORE still counts in the divisor: 80, "" and 90 give (80 + 0 +
                // 90) / 3 ≈ 56.67.
                for (String headKey : headList.keySet()) {
                    List<String> headSamples = headList.get(headKey);
                    double sum;
                    if (samples.length() > 0) {
                        int len = 0;
                        double total = 0.0d;
                        for (int n = 0; n < samples.length(); n++) {
                            if (headSamples.contains(samples.getJSONObject(n).getString("SAMPLEID"))) {
                                len++;
                                if (!samples.getJSONObject(n).getString("SCORE").equals("")) {
                                    total += Double.parseDouble(samples.getJSONObject(n).getString("SCORE"));
                                }
                            }
                        }
                        // A column holding none of the entry's samples gets 0 rather than a
                        // division by zero.
                        if (len > 0) {
                            sum = total / len;
                        } else {
                            sum = 0.0d;
                        }
                    } else {
                        sum = 0.0d;
                    }
                    itemValues.add("" + sum);
                    // The row total is the sum of the column averages, not their mean.
                    rowAll += sum;
                }
                // Rows with the same name, total and weight share a key, so the later one replaces
                // the earlier.
                items.put(itemKey + rowAll + "#" + weight, itemValues);
            }
        }
        // More than one entry means at least one score row exists besides the header, which is
        // required before any total row is added.
        if (items.size() > 1) {
            // 按权重累加各列，第0位为行汇总列
            List<Double> allRow = new ArrayList();
            // Slot 0 accumulates the weighted row totals, and slot k accumulates column k; there
            // are one more slot than columns.
            for (int t = 0; t <= headList.size(); t++) {
                allRow.add(0.0d);
            }
            for (String key : items.keySet()) {
                String[] arrPiv = key.split("#");
                // The header key splits into only two parts and is skipped. For example,
                // "Service#170.0#0.5" with columns [80.0, 90.0] adds 85.0, 40.0 and 45.0 to the
                // three slots.
                if (arrPiv.length > 2) {
                    double weight = Double.parseDouble(arrPiv[2]);
                    allRow.set(0, allRow.get(0) + (Double.parseDouble(arrPiv[1]) * weight));
                    List<String> tItems = items.get(key);
                    for (int t = 0; t < tItems.size(); t++) {
                        allRow.set(t + 1, allRow.get(t + 1) + (Double.parseDouble(tItems.get(t)) * weight));
                    }
                }
            }
            // The total row's key carries the weighted sum of all row totals after '#', and its
            // values are the weighted column sums.
            String st = "列汇总#" + allRow.get(0);
            List<String> tItems = new ArrayList();
            for (int c = 1; c < allRow.size(); c++) {
                tItems.add("" + allRow.get(c));
            }
            items.put(st, tItems);
        }
        String jsonStr = "";
        String lData = "";
        // ROWTITLE lists the keys and ROWDATA lists the matching value arrays in the same order,
        // so entry i of one pairs with entry i of the other.
        if (items.size() > 0) {
            for (String key : items.keySet()) {
                List<String> subDatas = items.get(key);
                String lDataCH = "";
                if (jsonStr.equals("")) {
                    jsonStr = jsonStr + String.format("'%s'", key);
                } else {
                    jsonStr = jsonStr + String.format(",'%s'", key);
                }
                if (subDatas.size() > 0) {
                    for (int j = 0; j < subDatas.size(); j++) {
                        if (j == 0) {
                            lDataCH = lDataCH + String.format("'%s'", subDatas.get(j));
                        } else {
                            lDataCH = lDataCH + String.format(",'%s'", subDatas.get(j));
                        }
                    }
                }
                if (lData.equals("")) {
                    lData = lData + String.format("{'COLDATA':[%s]}", lDataCH);
                } else {
                    lData = lData + String.format(",{'COLDATA':[%s]}", lDataCH);
                }
            }
        }
        return !showExterdStr.equals("") ? String.format("{'ROWTITLE':[%s],'ROWDATA':[%s], %s}", jsonStr, lData, showExterdStr) : String.format("{'ROWTITLE':[%s],'ROWDATA':[%s]}", jsonStr, lData);
    }

    /**
     * Lays out a task table as a header row followed by one row per SAMPLELIST sample holding its
     * name and its ITEMDATA strings in order. The header is "样本名称" followed by the ITEMLIST
     * entries, and it is omitted when ITEMLIST is empty. The result does not depend on the sample
     * filter.
     */
    public String GetTaskData(String dataJson) throws JSONException {
        JSONObject dataObj = new JSONObject(dataJson);
        JSONArray itemList = dataObj.getJSONArray("ITEMLIST");
        JSONArray sampleList = dataObj.getJSONArray("SAMPLELIST");
        List<List<String>> groups = new ArrayList();
        List<String> groupList = new ArrayList();
        if (itemList.length() > 0) {
            groupList.add("样本名称");
            for (int i = 0; i < itemList.length(); i++) {
                groupList.add(itemList.getString(i));
            }
            groups.add(groupList);
        }
        if (sampleList.length() > 0) {
            for (int j = 0; j < sampleList.length(); j++) {
                groupList = new ArrayList();
                JSONObject sample = sampleList.getJSONObject(j);
                groupList.add(sample.getString("SAMPLENAME"));
                JSONArray itemsData = sample.getJSONArray("ITEMDATA");
                if (itemsData.length() > 0) {
                    for (int k = 0; k < itemsData.length(); k++) {
                        groupList.add(itemsData.getString(k));
                    }
                }
                groups.add(groupList);
            }
        }
        String rowStr = "";
        if (groups.size() > 0) {
            for (List<String> dataList : groups) {
                String lData = "";
                if (dataList.size() > 0) {
                    for (int t = 0; t < dataList.size(); t++) {
                        // Each cell is single-quoted and the trailing comma removed; a row with no
                        // cells becomes an empty COLS array.
                        lData = lData + String.format("'%s',", dataList.get(t));
                    }
                    if (!lData.equals("")) {
                        lData = lData.substring(0, lData.length() - 1);
                    }
                }
                rowStr = rowStr + String.format("{'COLS':[%s]},", lData);
            }
            if (!rowStr.equals("")) {
                rowStr = rowStr.substring(0, rowStr.length() - 1);
            }
        }
        return String.format("{'ROWS':[%s]}", rowStr);
    }

    /**
     * Builds columns keyed by the head list. The first group holds the row labels "扣款金额" and the
     * ITEMLIST names. Each head column gets a group with its samples' summed SCORE, then, for each
     * ITEMID, the number of samples whose matching ITEMDATA has ISTRIGGER "1". Titles and cells
     * are written without quotes.
     */
    public String GetCountData(String dataJson, String exterdId, int level, LinkedHashMap<String, List<String>> headList, List<String> sampleIdList, String showExterdStr) throws JSONException {
        JSONObject dataObj = new JSONObject(dataJson);
        JSONArray dataList = dataObj.getJSONArray("SAMPLEDATA");
        JSONArray itemList = dataObj.getJSONArray("ITEMLIST");
        List<String> columns = new ArrayList();
        columns.add("统计项");
        if (headList.size() > 0) {
            for (String head : headList.keySet()) {
                if (level == -1) {
                    // At level -1 the key "S01#Store A" gives the title "Store A".
                    columns.add(head.split("#")[1]);
                } else {
                    columns.add(head);
                }
            }
        }
        List<List<String>> groups = new ArrayList();
        List<String> groupList = new ArrayList();
        List<String> itemIds = new ArrayList();
        if (itemList.length() > 0) {
            groupList.add("扣款金额");
            for (int i = 0; i < itemList.length(); i++) {
                groupList.add(itemList.getJSONObject(i).getString("ITEMNAME"));
                itemIds.add(itemList.getJSONObject(i).getString("ITEMID"));
            }
            groups.add(groupList);
        }
        for (String head : headList.keySet()) {
            double deduction = 0.0d;
            groupList = new ArrayList();
            List<String> datas = headList.get(head);
            if (datas.size() > 0) {
                // Each sample adds the SCORE of its first matching SAMPLEDATA row, and samples
                // with no row add nothing. An empty or non-numeric SCORE throws
                // NumberFormatException.
                for (String str : datas) {
                    if (dataList.length() > 0) {
                        boolean flage = false;
                        for (int j = 0; j < dataList.length(); j++) {
                            if (str.equals(dataList.getJSONObject(j).getString("SAMPLEID"))) {
                                deduction += Double.parseDouble(dataList.getJSONObject(j).getString("SCORE"));
                                flage = true;
                            }
                            if (flage) {
                                break;
                            }
                        }
                    }
                }
            }
            groupList.add("" + deduction);
            if (itemIds.size() > 0) {
                // For each item, only the sample's first data row and that row's first ITEMDATA
                // entry with the same ITEMID are checked.
                for (String deductionId : itemIds) {
                    int deductionTrigger = 0;
                    if (datas.size() > 0) {
                        for (String s : datas) {
                            for (int k = 0; k < dataList.length(); k++) {
                                if (s.equals(dataList.getJSONObject(k).getString("SAMPLEID"))) {
                                    for (int m = 0; m < dataList.getJSONObject(k).getJSONArray("ITEMDATA").length(); m++) {
                                        if (deductionId.equals(dataList.getJSONObject(k).getJSONArray("ITEMDATA").getJSONObject(m).getString("ITEMID"))) {
                                            if (dataList.getJSONObject(k).getJSONArray("ITEMDATA").getJSONObject(m).getString("ISTRIGGER").equals("1")) {
                                                deductionTrigger++;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // At level -1 each column holds one sample, so the count is 0 or 1 and is
                    // shown as "否" or "是"; other levels show the number.
                    if (level == -1) {
                        if (deductionTrigger == 0) {
                            groupList.add("否");
                        } else {
                            groupList.add("是");
                        }
                    } else {
                        groupList.add("" + deductionTrigger);
                    }
                }
            }
            groups.add(groupList);
        }
        // Titles are comma-joined with no quotes and the final comma is dropped.
        String tTitle = "";
        if (columns.size() > 0) {
            for (String column : columns) {
                tTitle = tTitle + String.format("%s,", column);
            }
            if (!tTitle.equals("")) {
                tTitle = tTitle.substring(0, tTitle.length() - 1);
            }
        }
        String vData = "";
        if (groups.size() > 0) {
            // Each group becomes one COLDATA array. The label group comes first when ITEMLIST is
            // non-empty, followed by one group per head column in head-list order.
            for (List<String> group : groups) {
                String lData = "";
                if (group.size() > 0) {
                    for (String cell : group) {
                        lData = lData + String.format("%s,", cell);
                    }
                }
                if (!lData.equals("")) {
                    lData = lData.substring(0, lData.length() - 1);
                }
                vData = vData + String.format("{'COLDATA':[%s]},", lData);
            }
            if (!vData.equals("")) {
                vData = vData.substring(0, vData.length() - 1);
            }
        }
        // The dimension fragment is appended as extra keys only when it is non-empty.
        return !showExterdStr.equals("") ? String.format("{'ROWTITLE':[%s],'ROWDATA':[%s], %s}", tTitle, vData, showExterdStr) : String.format("{'ROWTITLE':[%s],'ROWDATA':[%s]}", tTitle, vData);
    }
}
