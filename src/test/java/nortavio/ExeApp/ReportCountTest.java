/*
 * Calls ReportCountMgr directly on fixed JSON data. LIST defines a two-level AREA dimension, a
 * one-level CH dimension and five samples. The other constants are data for one report type each
 * and are passed to Static through stat. The tests check the sample filter, the column heads
 * chosen by level and parent, the weighting of scores, percent truncation, and the zeros given for
 * an empty sample set. Expected values are compared as flattened strings: table renders row
 * tables, and ReportTest.items renders item lists.
 */
package nortavio.ExeApp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nortavio.ExeApp.bus.ReportCountMgr;

/** The rules of ReportCountMgr that report statistics rest on, on data of its own. */
@RunWith(RobolectricTestRunner.class)
public class ReportCountTest {
    /**
     * Sample values are dot-joined paths such as East.Shanghai. Level 2 lists Shanghai twice.
     * Sample d has no dimensions at all, and sample e has only CH.
     */
    private static final String LIST = "{EXTERDLIST:[{EXTERDID:'AREA',EXTERDNEME:'Area',LEVELNUMBER:'2',LEVELDATA:["
            + "{DETAILDATA:[{DATA:'East',PARENT:''},{DATA:'North',PARENT:''}]},"
            + "{DETAILDATA:[{DATA:'Shanghai',PARENT:'East'},{DATA:'Hangzhou',PARENT:'East'},{DATA:'Beijing',PARENT:'North'},{DATA:'Shanghai',PARENT:'East'}]}]},"
            + "{EXTERDID:'CH',EXTERDNEME:'Channel',LEVELNUMBER:'1',LEVELDATA:[{DETAILDATA:[{DATA:'Own',PARENT:''},{DATA:'Franchise',PARENT:''}]}]}],"
            + "SAMPLELIST:["
            + "{SAMPLEID:'a',SAMPLENAME:'Alpha',EXTERDLIST:[{EXTERDID:'AREA',EXTERDDATA:'East.Shanghai'},{EXTERDID:'CH',EXTERDDATA:'Own'}]},"
            + "{SAMPLEID:'b',SAMPLENAME:'Beta',EXTERDLIST:[{EXTERDID:'AREA',EXTERDDATA:'East.Hangzhou'},{EXTERDID:'CH',EXTERDDATA:'Franchise'}]},"
            + "{SAMPLEID:'c',SAMPLENAME:'Gamma',EXTERDLIST:[{EXTERDID:'AREA',EXTERDDATA:'North.Beijing'},{EXTERDID:'CH',EXTERDDATA:'Own'}]},"
            + "{SAMPLEID:'d',SAMPLENAME:'Delta',EXTERDLIST:[]},"
            + "{SAMPLEID:'e',SAMPLENAME:'Eps',EXTERDLIST:[{EXTERDID:'CH',EXTERDDATA:'Own'}]}]}";
    /**
     * d has no state row. e is not downloaded, which keeps it out of the later stage counts.
     */
    private static final String STATES = "{STATELIST:[{SAMPLEID:'a',ISDOWNLOAD:'1',ISUPLOAD:'1',ISCHECK:'1'},"
            + "{SAMPLEID:'b',ISDOWNLOAD:'1',ISUPLOAD:'1',ISCHECK:'1'},{SAMPLEID:'c',ISDOWNLOAD:'1',ISUPLOAD:'0',ISCHECK:'0'},"
            + "{SAMPLEID:'e',ISDOWNLOAD:'0',ISUPLOAD:'0',ISCHECK:'0'}]}";
    /**
     * %s fills SHOWTYPE. SAMPLEIDS are '#'-separated, and z names no sample in LIST.
     */
    private static final String QUESTIONS = "{SHOWTYPE:'%s',QUESTIONLIST:[{ITEM:'X',CHILDRENLIST:["
            + "{CHILDRENITEM:'x1',SAMPLEIDS:'a#c'},{CHILDRENITEM:'x2',SAMPLEIDS:'e#b#z'}]}]}";
    private static final String SCORES = "{SCORELIST:[{GRADEITEM:'G',WEIGHT:'0.5',SAMPLES:[{SAMPLEID:'a',SCORE:'80'},{SAMPLEID:'c',SCORE:'60'}]}]}";
    private static final String COUNTS = "{ITEMLIST:[{ITEMID:'I',ITEMNAME:'Late'}],SAMPLEDATA:[{SAMPLEID:'a',SCORE:'5',ITEMDATA:[{ITEMID:'I',ISTRIGGER:'1'}]}]}";
    private final ReportCountMgr mgr = new ReportCountMgr();

    /** ROWTITLE, then each ROWDATA row, joined by '|'; cells by ','. */
    private static String table(JSONObject o) throws Exception {
        // Renders ROWTITLE, then each row's COLDATA, as comma-joined cells separated by '|'.
        StringBuilder b = new StringBuilder(o.getJSONArray("ROWTITLE").join(","));
        JSONArray rows = o.getJSONArray("ROWDATA");
        for (int i = 0; i < rows.length(); i++) {
            b.append('|').append(rows.getJSONObject(i).getJSONArray("COLDATA").join(","));
        }
        // Strips the JSON quotes and escaped slashes so the expected strings can be written
        // plainly.
        return b.toString().replace("\"", "").replace("\\/", "/");
    }

    private JSONObject stat(String data, String type, String percent, String filter, String dims, int level, String parent, String head) throws Exception {
        // LIST is always passed as the sample list. The other arguments go to Static in the order
        // stat takes them.
        return new JSONObject(mgr.Static(data, LIST, type, percent, filter, dims, level, parent, head));
    }

    @Test
    public void filterMatchesSubstringsAndDropsSamplesWithoutDimensions() throws Exception {
        JSONArray samples = new JSONObject(LIST).getJSONArray("SAMPLELIST");
        assertEquals("[a, b, c, d, e]", mgr.GetSampleIdList(samples, "").toString());
        // Each condition is a dimension id and a substring joined by '*'. "hai" matches
        // East.Shanghai, so a is kept. e has no AREA entry and is still kept. d, with no
        // dimensions, is dropped by any non-empty filter.
        assertEquals("[a, e]", mgr.GetSampleIdList(samples, "AREA*hai").toString());
        assertEquals("[a, b, e]", mgr.GetSampleIdList(samples, "AREA*East").toString());
        // Conditions joined by '#' must all hold. b fails on Franchise, while a and e pass both
        // conditions.
        assertEquals("[a, e]", mgr.GetSampleIdList(samples, "AREA*East#CH*Own").toString());
        assertEquals("[]", mgr.GetSampleIdList(samples, "CH*Nope").toString());
    }

    @Test
    public void headsFollowLevelAndParent() throws Exception {
        JSONObject list = new JSONObject(LIST);
        JSONArray samples = list.getJSONArray("SAMPLELIST"), dims = list.getJSONArray("EXTERDLIST");
        List<String> all = mgr.GetSampleIdList(samples, "");
        // Level 1 groups samples by the first path segment, in order of first appearance.
        assertEquals("{East=[a, b], North=[c]}", mgr.GetHeadList(all, samples, dims, "AREA", 1, "").toString());
        assertEquals("{Shanghai=[a], Hangzhou=[b]}", mgr.GetHeadList(all, samples, dims, "AREA", 2, "East").toString());
        assertEquals("{Beijing=[c]}", mgr.GetHeadList(all, samples, dims, "AREA", 2, "North").toString());
        // At level 2 only children of the given parent become heads, so an empty parent gives no
        // columns.
        assertEquals("{}", mgr.GetHeadList(all, samples, dims, "AREA", 2, "").toString());
        assertEquals("{Own=[a, c, e], Franchise=[b]}", mgr.GetHeadList(all, samples, dims, "CH", 1, "").toString());
        List<String> own = mgr.GetSampleIdList(samples, "CH*Own");
        assertEquals("the filter narrows a level's columns", "{East=[a], North=[c]}", mgr.GetHeadList(own, samples, dims, "AREA", 1, "").toString());
        // Level -1 makes one column per given id, keyed id#name and kept in the given order.
        assertEquals("{c#Gamma=[c], a#Alpha=[a]}", mgr.GetHeadList(Arrays.asList("c", "a"), samples, dims, "AREA", -1, "").toString());
        // score report: one column per filtered sample at level -1, the first dimension by default
        JSONObject r = stat(SCORES, "2", "0", "CH*Own", "1", -1, "", "");
        // Own keeps a, c and e, with scores 80, 60 and 0 (e has none). The row total is 140.0.
        // Weight 0.5 gives the weighted row 40.0, 30.0, 0.0 and the column total 70.0.
        assertEquals("评分项/表头#行汇总,G#140.0#0.5,列汇总#70.0|a#Alpha,c#Gamma,e#Eps|80.0,60.0,0.0|40.0,30.0,0.0", table(r));
        assertEquals("AREA_2", r.getJSONArray("EXTERDS").getJSONObject(1).getString("EXTERDLEVEL"));
        // The AREA level-2 list keeps all four details, including the repeated Shanghai.
        assertEquals(4, r.getJSONArray("EXTERDS").getJSONObject(1).getJSONArray("EXTERD").length());
        assertEquals("CH_1", r.getJSONArray("EXTERDS").getJSONObject(2).getString("EXTERDLEVEL"));
        // Rows are the labels and then one row per head. East gets a's SCORE 5 and one Late
        // trigger, and North, holding only c, gets zeros.
        assertEquals("统计项,East,North|扣款金额,Late|5,1|0,0", table(stat(COUNTS, "4", "0", "", "0", 1, "", "")));
    }

    @Test
    public void percentModeTruncatesToTwoDecimals() throws Exception {
        // Own keeps a, c and e. Upload is counted only over the downloaded a and c, and check only
        // over the uploaded a, so nothing is left unchecked.
        JSONObject r = stat(STATES, "0", "1", "CH*Own", "0", 1, "", "");
        assertEquals("已下载=2#a,c;未下载=1#e;已上传=1#a;未上传=1#c;已审卷=1#a;未审卷=0#;", ReportTest.items(r, "DATAITEM"));
        // Percents are taken against SAMPLECOUNT 3 and cut, not rounded: 2/3 gives 66.66 and 1/3
        // gives 33.33.
        assertEquals("已下载=66.66;未下载=33.33;已上传=33.33;未上传=33.33;已审卷=33.33;未审卷=0.0;", ReportTest.items(r, "GRAGHITEM"));
        assertEquals("3", r.getString("SAMPLECOUNT"));
        r = stat(String.format(QUESTIONS, "0"), "1", "1", "CH*Own", "0", 1, "", "");
        // x2 keeps only e, since b fails the filter and z is no sample. X is the union a, c, e, so
        // it shows 100.0.
        assertEquals("X=3#a,c,e;X*x1=2#a,c;X*x2=1#e;", ReportTest.items(r, "DATAITEM"));
        assertEquals("X=100.0;X*x1=66.66;X*x2=33.33;", ReportTest.items(r, "GRAGHITEM"));
        r = stat(String.format(QUESTIONS, "1"), "1", "0", "CH*Own", "0", 1, "", "");
        assertEquals("X=3#a,c,e#2;", ReportTest.items(r, "DATAITEM"));
        // With percent off, the graph value is the plain count as a double.
        assertEquals("X=3.0;", ReportTest.items(r, "GRAGHITEM"));
    }

    @Test
    public void emptySampleSetGivesZeros() throws Exception {
        // No sample matches, so every count is 0 and every percent 0.0 instead of a division by
        // zero.
        JSONObject r = stat(STATES, "0", "1", "CH*Nope", "0", 1, "", "");
        assertEquals("已下载=0#;未下载=0#;已上传=0#;未上传=0#;已审卷=0#;未审卷=0#;", ReportTest.items(r, "DATAITEM"));
        assertEquals("已下载=0.0;未下载=0.0;已上传=0.0;未上传=0.0;已审卷=0.0;未审卷=0.0;", ReportTest.items(r, "GRAGHITEM"));
        assertEquals("0", r.getString("SAMPLECOUNT"));
        // Question items print a space where the id list would be, unlike the empty list of state
        // items above.
        assertEquals("X=0# ;X*x1=0# ;X*x2=0# ;", ReportTest.items(stat(String.format(QUESTIONS, "0"), "1", "1", "CH*Nope", "0", 1, "", ""), "DATAITEM"));
        assertEquals("X=0# #2;", ReportTest.items(stat(String.format(QUESTIONS, "1"), "1", "1", "CH*Nope", "0", 1, "", ""), "DATAITEM"));
        // With no samples, the totals are 0.0 and the three data rows are empty.
        assertEquals("评分项/表头#行汇总,G#0.0#0.5,列汇总#0.0|||", table(stat(SCORES, "2", "0", "CH*Nope", "0", -1, "", "")));
        // Count reports with no samples have no head columns, only the row labels.
        assertEquals("统计项|扣款金额,Late", table(stat(COUNTS, "4", "0", "CH*Nope", "0", -1, "", "")));
        assertEquals(Collections.emptyList(), mgr.GetValueSampleIdList(Arrays.asList("a", "b"), new JSONArray()));
    }
}
