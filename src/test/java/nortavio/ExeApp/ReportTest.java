package nortavio.ExeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import nortavio.ExeApp.common.Constant;

/** Sample and question details, reports, operation guides, report statistics, report samples. */
public class ReportTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        // 9000 is the result these tests read as success.
        assertEquals(9000, app.login("test", "admin", "0").getInt("result"));
        // Hands the app the chosen project's fields. Later answers echo projectRemark as
        // projectName, ShowVersion as ShowVersion, and isShowOpt as IsShowOpt.
        app.ask("{C:11001,projectid:'P001',projectname:'门店巡检',projectRemark:'门店巡检2024',isShowOpt:'1',ShowVersion:'2'}");
        app.ask("{C:25001,role:'R01',roleclass:'1',roleremark:'督导'}");
    }

    /** Stores a file where the server keeps its resources, fetches weburl and returns the body. */
    private static String fetch(String weburl, String stored, String text) throws Exception {
        // The server serves its files folder under /resource/, so stored is the path after
        // /resource/, e.g. "P001/task/W001/shelf.jpg".
        File f = new File(server.files, stored);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // UTF-8 is used both when writing and when decoding the answer, so the same text comes
        // back when the server returns the file as it is.
        return new String(fetch(weburl), StandardCharsets.UTF_8);
    }

    /** A placeholder image that the stand-in server ships beside its data and serves under /resource/. */
    private static byte[] shipped(String rel) throws Exception {
        // The path is relative to the working directory, so the tests expect to run where the
        // stubs folder lies.
        return Files.readAllBytes(new File("stubs/survey-server/resource", rel).toPath());
    }

    /** "ITEM=ITEMDATA;..." of a DATAITEM or GRAGHITEM array. */
    static String items(JSONObject o, String key) throws Exception {
        // Each entry adds "ITEM=ITEMDATA;" with a trailing ';', so two items give "a=1;b=2;" and
        // an empty array gives "".
        StringBuilder b = new StringBuilder();
        JSONArray a = o.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            b.append(a.getJSONObject(i).getString("ITEM")).append('=').append(a.getJSONObject(i).getString("ITEMDATA")).append(';');
        }
        return b.toString();
    }

    /** Rows joined by '|', cells by ','; rows of ROWS/COLS or ROWDATA/COLDATA. */
    static String rows(JSONObject o, String key, String cols) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray a = o.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            // cols names the inner array of each row: COLS under ROWS, COLDATA under ROWDATA.
            JSONArray r = a.getJSONObject(i).getJSONArray(cols);
            for (int j = 0; j < r.length(); j++) {
                // A cell gets ',' unless it is first in its row, and a row's first cell gets '|'
                // unless it is the very first row. For example, [[a,b],[c]] gives "a,b|c", and a
                // row with no cells adds nothing, not even '|'.
                b.append(j > 0 ? "," : i > 0 ? "|" : "").append(r.getString(j));
            }
        }
        return b.toString();
    }

    /**
     * Joins a flat array with ',', so ["统计项","华东"] gives "统计项,华东" and an empty array gives "".
     */
    static String list(JSONArray a) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            b.append(i > 0 ? "," : "").append(a.getString(i));
        }
        return b.toString();
    }

    /**
     * fresh goes as TYPE ('1' for a fresh answer, '0' for a cached one), filter as condition in
     * "FIELD*value" form, and percent as graghType. level, parent and head pick the drill-down
     * level.
     */
    private JSONObject stat(String id, String type, String fresh, String filter, String percent, int level, String parent, String head) throws Exception {
        JSONObject r = app.ask(String.format("{C:18000,reportid:'%s',reporttype:'%s',TYPE:'%s',condition:'%s',graghType:'%s',level:'%d',parent:'%s',headExterdId:'%s'}",
                id, type, fresh, filter, percent, level, parent, head));
        assertEquals(9000, r.getInt("result"));
        assertEquals("1", r.getString("ISSENDSHOW"));
        // EXTERDS comes only with a fresh answer and not for report type 3. Fresh "1" with type
        // "0" expects it; fresh "1" with type "3" does not.
        assertEquals(fresh.equals("1") && !type.equals("3"), r.has("EXTERDS"));
        return r;
    }

    @Test
    public void sampleDetailAndResource() throws Exception {
        JSONObject d = app.ask("{C:14000,sampleid:'S001',questionitem:'Q1'}");
        assertEquals(9000, d.getInt("result"));
        assertEquals("人民广场店", d.getString("SAMPLENAME"));
        assertEquals(1, d.getJSONArray("TASKLIST").length());
        assertEquals("W001", d.getJSONArray("TASKLIST").getJSONObject(0).getString("WORKID"));
        // This head is absolute: the server address, then /resource/ and the project id.
        assertEquals(server.url + "/resource/P001", d.getString("head"));
        assertEquals(9001, app.ask("{C:14000,sampleid:'S999',questionitem:''}").getInt("result"));
        JSONObject r = app.ask("{C:14001,url:'/task/W001/shelf.jpg'}");
        // A relative url gets "/resource/" and the current project id put in front of it.
        assertEquals("/resource/P001/task/W001/shelf.jpg", r.getString("url"));
        // weburl adds the logged-in USER and a TOKEN query. Only its start is compared, which
        // leaves the token open.
        assertTrue(r.getString("weburl").startsWith(server.url + "/resource/P001/task/W001/shelf.jpg?USER=test&TOKEN="));
        // The file is written only after the app built the URL; then the test checks that the
        // server answers that URL with the written body.
        assertEquals("shelf", fetch(r.getString("weburl"), "P001/task/W001/shelf.jpg", "shelf"));
    }

    @Test
    public void questionDetailAndResource() throws Exception {
        JSONObject q = app.ask("{C:15000,sampleid:'S001',questionitem:'Q1'}");
        assertEquals(9000, q.getInt("result"));
        assertTrue(q.getString("HTML").contains("主货架是否满陈列"));
        // Unlike the sample detail, this head is only the path, with no server address.
        assertEquals("/resource/P001", q.getString("head"));
        assertEquals("2", q.getString("ShowVersion"));
        assertEquals(9001, app.ask("{C:15000,sampleid:'S001',questionitem:'Q9'}").getInt("result"));
        // A url that already starts with /resource/P001 comes back unchanged.
        JSONObject r = app.ask("{C:15001,url:'/resource/P001/question/Q1.jpg'}");
        assertEquals("/resource/P001/question/Q1.jpg", r.getString("url"));
        assertTrue(r.getString("weburl").startsWith(server.url + "/resource/P001/question/Q1.jpg?USER=test&TOKEN="));
        // The answer is compared byte for byte with the image the server ships, so nothing is
        // written first.
        assertArrayEquals(shipped("P001/question/Q1.jpg"), fetch(r.getString("weburl")));
    }

    @Test
    public void reportListSamplesAndInfo() throws Exception {
        JSONObject fresh = app.ask("{C:17000,type:'1'}");
        assertEquals(9000, fresh.getInt("result"));
        // There are six reports, and the last one, index 5, is RPT4.
        assertEquals(6, fresh.getJSONArray("REPORTLIST").length());
        assertEquals("RPT4", fresh.getJSONArray("REPORTLIST").getJSONObject(5).getString("REPORTID"));
        assertEquals(4, fresh.getJSONArray("SAMPLELIST").length());
        assertEquals("门店巡检2024", fresh.getString("projectName"));
        // type '0' must give the same REPORTLIST as the fresh answer, here from what type '1'
        // stored.
        JSONObject cached = app.ask("{C:17000,type:'0'}");
        assertEquals(fresh.getJSONArray("REPORTLIST").toString(), cached.getJSONArray("REPORTLIST").toString());
        JSONObject se = app.ask("{C:17001}");
        assertEquals(9000, se.getInt("result"));
        // The third sample's first extra field has three dotted parts, and the first EXTERDLIST
        // entry gives LEVELNUMBER "3".
        assertEquals("华北.北京.海淀", se.getJSONArray("SAMPLELIST").getJSONObject(2).getJSONArray("EXTERDLIST").getJSONObject(0).getString("EXTERDDATA"));
        assertEquals("3", se.getJSONArray("EXTERDLIST").getJSONObject(0).getString("LEVELNUMBER"));
        assertEquals("1", app.ask("{C:17002}").getString("IsShowOpt"));
    }

    @Test
    public void operationGuidesSecondListComesFromTheCache() throws Exception {
        JSONObject first = app.ask("{C:17003,type:'0'}");
        assertEquals(9000, first.getInt("result"));
        assertEquals("如何提交任务", first.getJSONArray("OPERATLIST").getJSONObject(0).getString("TITLE"));
        // Constant.WebServer is static, so the real address is kept for the finally block to
        // restore for later tests.
        String live = Constant.WebServer;
        // Binding port 0 and closing the socket at once leaves a free port with nothing listening
        // on it.
        try (ServerSocket s = new ServerSocket(0)) {
            Constant.WebServer = "http://127.0.0.1:" + s.getLocalPort();
        }
        try {   // nothing listens there now: only the cache can answer
            JSONObject second = app.ask("{C:17003,type:'0'}");
            assertEquals(9000, second.getInt("result"));
            assertEquals(first.getJSONArray("OPERATLIST").toString(), second.getJSONArray("OPERATLIST").toString());
            // type '1' has to reach the server, so the dead address yields -1000.
            assertEquals(-1000, app.ask("{C:17003,type:'1'}").getInt("result"));
        } finally {
            Constant.WebServer = live;
        }
        JSONObject d = app.ask("{C:17004,OperatId:'OP1'}");
        assertEquals(9000, d.getInt("result"));
        assertTrue(d.getString("CONTENT").contains("拍照后点击提交"));
        assertEquals(server.url + "/resource/P001/Operat", d.getString("head"));
        // Joins head, an image name and the auth suffix into the URL a page would load, then
        // compares the result with the shipped image.
        assertArrayEquals(shipped("P001/Operat/op1.png"), fetch(d.getString("head") + "/op1.png" + d.getString("auth")));
        assertEquals(9001, app.ask("{C:17004,OperatId:'OP9'}").getInt("result"));
    }

    @Test
    public void reportStatisticsFreshAndCached() throws Exception {
        // Fills the cache that the stat calls with fresh '0' read from.
        app.ask("{C:17000,type:'1'}");
        // Each DATAITEM entry is "count#sample ids". With percent '0', GRAGHITEM repeats each
        // count as a number, so 已下载=3#S001,S002,S003 becomes 已下载=3.0.
        JSONObject r = stat("RPT0", "0", "1", "", "0", 1, "", "");
        assertEquals("已下载=3#S001,S002,S003;未下载=1#S004;已上传=2#S001,S002;未上传=1#S003;已审卷=1#S001;未审卷=1#S002;", items(r, "DATAITEM"));
        assertEquals("已下载=3.0;未下载=1.0;已上传=2.0;未上传=1.0;已审卷=1.0;未审卷=1.0;", items(r, "GRAGHITEM"));
        assertEquals("4", r.getString("SAMPLECOUNT"));
        assertEquals(4, r.getJSONArray("EXTERDS").length());
        // The filter AREA*上海 keeps S001 and S002. Percent '1' divides each count by those 2, so
        // 已审卷 1 gives 50.0 and 未下载 0 gives 0.0.
        r = stat("RPT0", "0", "0", "AREA*上海", "1", 1, "", "");
        assertEquals("已下载=2#S001,S002;未下载=0#;已上传=2#S001,S002;未上传=0#;已审卷=1#S001;未审卷=1#S002;", items(r, "DATAITEM"));
        assertEquals("已下载=100.0;未下载=0.0;已上传=100.0;未上传=0.0;已审卷=50.0;未审卷=50.0;", items(r, "GRAGHITEM"));

        // A subitem appears as "parent*child" right after its parent. An item with no sample has
        // nothing after '#'.
        r = stat("RPT1", "1", "1", "", "0", 1, "", "");
        assertEquals("陈列=3#S001,S003,S002;陈列*缺货=2#S001,S003;陈列*价签错误=1#S002;卫生=3#S002,S003,S004;卫生*地面不洁=3#S002,S003,S004;", items(r, "DATAITEM"));
        // CHANNEL*直营 leaves 2 samples under 陈列 and 1 under 卫生. As percentages of two, these are
        // 100.0 and 50.0.
        r = stat("RPT1", "1", "0", "CHANNEL*直营", "1", 1, "", "");
        assertEquals("陈列=2#S001,S003;陈列*缺货=2#S001,S003;陈列*价签错误=0#;卫生=1#S003;卫生*地面不洁=1#S003;", items(r, "DATAITEM"));
        assertEquals("陈列=100.0;陈列*缺货=100.0;陈列*价签错误=0.0;卫生=50.0;卫生*地面不洁=50.0;", items(r, "GRAGHITEM"));

        // ROWTITLE entries are "item#row total#weight" and end with the weighted total. Here 服务 is
        // 85+70=155 and 环境 is 42.5+60=102.5, so the total is 155×0.6+102.5×0.4=93+41=134.
        r = stat("RPT2", "2", "1", "", "0", 1, "", "");
        assertEquals("评分项/表头#行汇总,服务#155.0#0.6,环境#102.5#0.4,列汇总#134.0", list(r.getJSONArray("ROWTITLE")));
        // The last row is each column's weighted score: 华东 85×0.6+42.5×0.4=68 and 华北
        // 70×0.6+60×0.4=66.
        assertEquals("华东,华北|85.0,70.0|42.5,60.0|68.0,66.0", rows(r, "ROWDATA", "COLDATA"));
        // Level 3 with parent 上海 and head AREA splits 上海 into its districts. 服务 is 90+80=170 and
        // 环境 is 85+0=85, so the total is 170×0.6+85×0.4=136.
        r = stat("RPT2", "2", "0", "AREA*上海", "0", 3, "上海", "AREA");
        assertEquals("评分项/表头#行汇总,服务#170.0#0.6,环境#85.0#0.4,列汇总#136.0", list(r.getJSONArray("ROWTITLE")));
        // 黄浦 is 90×0.6+85×0.4=88, and 浦东 is 80×0.6+0×0.4=48.
        assertEquals("黄浦,浦东|90.0,80.0|85.0,0.0|88.0,48.0", rows(r, "ROWDATA", "COLDATA"));

        String rows3 = "样本名称,得分,问题数|人民广场店,90,1|陆家嘴店,80,2|中关村店,70,3";
        assertEquals(rows3, rows(stat("RPT3", "3", "1", "", "0", 1, "", ""), "ROWS", "COLS"));
        // The condition leaves the RPT3 rows unchanged.
        assertEquals(rows3, rows(stat("RPT3", "3", "0", "AREA*华东", "0", 1, "", ""), "ROWS", "COLS"));

        r = stat("RPT4", "4", "1", "", "0", 1, "", "");
        assertEquals("统计项,华东,华北", list(r.getJSONArray("ROWTITLE")));
        // The first row holds the item names, then comes one row per column: 华东 deducts 150 with 2
        // and 1 cases, and 华北 deducts nothing.
        assertEquals("扣款金额,缺货,未穿工服|150,2,1|0,0,0", rows(r, "ROWDATA", "COLDATA"));
        // Level -1 with AREA*华东 turns the columns into that area's samples. 50+100 makes 华东's 150,
        // two 是 under 缺货 make its 2, and one 是 under 未穿工服 makes its 1.
        r = stat("RPT4", "4", "0", "AREA*华东", "0", -1, "", "");
        assertEquals("统计项,人民广场店,陆家嘴店", list(r.getJSONArray("ROWTITLE")));
        assertEquals("扣款金额,缺货,未穿工服|50,是,否|100,是,是", rows(r, "ROWDATA", "COLDATA"));
    }

    @Test
    public void reportSamplesFromTheCachedList() throws Exception {
        // Before any C:17000 nothing is cached, so the list is empty.
        assertEquals(0, app.ask("{C:19000,sampleList:'S001'}").getJSONArray("SAMPLELIST").length());
        app.ask("{C:17000,type:'1'}");
        // S999 is not in the cached list and is dropped. The rest keep request order, with S003
        // before S001.
        JSONArray l = app.ask("{C:19000,sampleList:'S003,S999,S001'}").getJSONArray("SAMPLELIST");
        assertEquals(2, l.length());
        assertEquals("S003中关村店S001人民广场店", l.getJSONObject(0).getString("SAMPLEID") + l.getJSONObject(0).getString("SAMPLENAME")
                + l.getJSONObject(1).getString("SAMPLEID") + l.getJSONObject(1).getString("SAMPLENAME"));
        assertEquals(0, app.ask("{C:19000,sampleList:''}").getJSONArray("SAMPLELIST").length());
        JSONObject d = app.ask("{C:19001,sampleid:'S002',questionitem:''}");
        assertEquals(9000, d.getInt("result"));
        assertEquals("陆家嘴店", d.getString("SAMPLENAME"));
        // S002 has two tasks, while S001 has one.
        assertEquals(2, d.getJSONArray("TASKLIST").length());
        assertEquals(server.url + "/resource/P001", d.getString("head"));
        assertEquals(9001, app.ask("{C:19001,sampleid:'S999',questionitem:''}").getInt("result"));
        JSONObject r = app.ask("{C:19002,url:'/appeal/S002/p.jpg'}");
        // Appeal urls get the same /resource/P001 prefix as task urls.
        assertEquals("/resource/P001/appeal/S002/p.jpg", r.getString("url"));
        assertTrue(r.getString("weburl").startsWith(server.url + "/resource/P001/appeal/S002/p.jpg?USER=test&TOKEN="));
        assertEquals("p", fetch(r.getString("weburl"), "P001/appeal/S002/p.jpg", "p"));
    }
}
