/*
 * Keeps a local SQLite cache in three tables: dataCache holds one content string per item, while
 * taskResStatic and taskConStatic hold task rows. Each method takes its own handle from DBHelper
 * and runs one parameterized statement, so calls need no set order. Row values travel as
 * JSONObject fields whose keys match column names, and getString throws JSONException for an
 * absent key before any SQL runs.
 */
package nortavio.ExeApp.bus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortavio.ExeApp.common.DBHelper;

public class DataCacheMgr  {
    private DBHelper dbHelper = DBHelper.getInstance();
    public void update(String item, String content)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // "replace into" removes any row that clashes on a unique or primary key and then inserts,
        // so with item as such a key the call acts as an upsert.
        String sql = "replace into dataCache(item,content) values(?,?)";

        db.execSQL(sql, new Object[]{item, content});
    }

    public String GetContent(String item)
    {
        String content = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select content from dataCache where item=?";
        Cursor cursor = db.rawQuery(sql, new String[]{item});

        // An item with no row yields the empty string rather than null, the same value a caller
        // gets after Delete.
        if (cursor.moveToNext()) {
            content = cursor.getString(cursor.getColumnIndex("content"));
        }

        cursor.close();

        return content;
    }

    public void Delete(String item)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from dataCache where item=?";

        db.execSQL(sql, new Object[]{item});
    }

    /**
     * Filters taskResStatic on six exact-match fields from para and returns each matching row as a
     * JSONObject in a JSONArray; no match gives an empty array, never null.
     */
    public JSONArray GetTaskResArray(JSONObject para) throws JSONException{
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select *  from taskResStatic where ProjectId=? and WorkId=? and SampleId=? and QuestionItem=? and AddUser=? and Status=?";

        Cursor cursor = db.rawQuery(sql, new String[]{para.getString("ProjectId"),para.getString("WorkId"),para.getString("SampleId"),para.getString("QuestionItem"),para.getString("AddUser"),para.getString("Status")});

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();
        JSONArray jResArray = new JSONArray();

        while(!cursor.isAfterLast())
        {
            // Output objects carry nine columns; WorkId is used only as a filter and is not
            // copied.
            JSONObject jRes = new JSONObject();
            // A NULL column reads as null and JSONObject.put removes the key for a null value, so
            // callers must treat a missing key as NULL.
            jRes.put("Id",cursor.getString(cursor.getColumnIndex("Id")));
            jRes.put("ProjectId",cursor.getString(cursor.getColumnIndex("ProjectId")));
            jRes.put("SampleId",cursor.getString(cursor.getColumnIndex("SampleId")));
            jRes.put("QuestionItem",cursor.getString(cursor.getColumnIndex("QuestionItem")));
            jRes.put("ResourceId",cursor.getString(cursor.getColumnIndex("ResourceId")));
            jRes.put("Status",cursor.getString(cursor.getColumnIndex("Status")));
            jRes.put("Duration",cursor.getString(cursor.getColumnIndex("Duration")));
            jRes.put("AddUser",cursor.getString(cursor.getColumnIndex("AddUser")));
            jRes.put("AddTime",cursor.getString(cursor.getColumnIndex("AddTime")));

            jResArray.put(jRes);
            // Advancing at the end of the body is what ends the loop; after the last row
            // isAfterLast turns true.
            cursor.moveToNext();
        }

        cursor.close();

        return jResArray;
    }

    /**
     * Adds one taskResStatic row from ten fields of jRes; a plain insert, so a clash on a unique
     * key makes execSQL throw rather than overwrite.
     */
    public void InsertTaskRes(JSONObject jRes) throws Exception
    {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into taskResStatic(Id,ProjectId,SampleId,WorkId,QuestionItem,ResourceId,Status,Duration,AddUser,AddTime) values(?,?,?,?,?,?,?,?,?,?)";

       // Values bind by position, so this array follows the statement's column order, where
       // SampleId comes before WorkId.
       db.execSQL(sql, new Object[]{jRes.getString("Id"), jRes.getString("ProjectId"),
                jRes.getString("SampleId"), jRes.getString("WorkId"), jRes.getString("QuestionItem"), jRes.getString("ResourceId"), jRes.getString("Status"),jRes.getString("Duration"),jRes.getString("AddUser"),jRes.getString("AddTime")});
    }


    /**
     * Deletes only rows whose Status is the literal '0'; rows in any other status for the same
     * keys survive, unlike DeleteRes, which ignores Status.
     */
    public void DeleteTaskRes(JSONObject jRes)throws Exception{
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from taskResStatic where ProjectId=? and  SampleId=? and  WorkId=? and  QuestionItem=?   and  ResourceId=? and Status='0'";
        db.execSQL(sql, new Object[]{
                jRes.getString("ProjectId"),jRes.getString("SampleId"),jRes.getString("WorkId"),jRes.getString("QuestionItem"), jRes.getString("ResourceId")});

    }

    /**
     * Inserts one taskConStatic row of 21 columns, each read as a string from jTaskCon; every key
     * must be present, or getString throws before the insert.
     */
    public void InsertTaskCon(JSONObject jTaskCon)throws Exception
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into taskConStatic(Id,ProjectId,WorkId,SampleId,QuestionItem," +
                        "OperatRemark,ItemCount,Title,Phase,State,Method,ChargeMan,StartDate,EndDate,ResourceId" +
                        ",GPS,Status,AddUser,AddTime,Remark,SubjectId) values(?,?,?,?,?," +
                        "?,?,?,?,?,?,?,?,?,?," +
                        "?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{
                jTaskCon.getString("Id"), jTaskCon.getString("ProjectId"), jTaskCon.getString("WorkId"), jTaskCon.getString("SampleId"), jTaskCon.getString("QuestionItem"),
                jTaskCon.getString("OperatRemark"), jTaskCon.getString("ItemCount"), jTaskCon.getString("Title"), jTaskCon.getString("Phase"), jTaskCon.getString("State"),
                jTaskCon.getString("Method"), jTaskCon.getString("ChargeMan"), jTaskCon.getString("StartDate"), jTaskCon.getString("EndDate"), jTaskCon.getString("ResourceId"),
                jTaskCon.getString("GPS"), jTaskCon.getString("Status"),jTaskCon.getString("AddUser"),jTaskCon.getString("AddTime"),jTaskCon.getString("Remark"),jTaskCon.getString("SubjectId")
        });
    }

    /**
     * Overwrites sixteen columns of the row with the given Id; ProjectId, WorkId, SampleId and
     * QuestionItem stay unchanged, and an Id with no row changes nothing without error.
     */
    public void updateTaskCon(JSONObject jTaskCon) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "update taskConStatic set OperatRemark=?,ItemCount=?,Title=?,Phase=?,State=?,Method=?,ChargeMan=?,StartDate=?,EndDate=?,GPS=?,Status=?,AddUser=?,AddTime=?,ResourceId=?,Remark=?,SubjectId=? where Id=?";
        db.execSQL(sql, new Object[]{
                jTaskCon.getString("OperatRemark"),jTaskCon.getString("ItemCount"),jTaskCon.getString("Title"),jTaskCon.getString("Phase"),
                jTaskCon.getString("State"),jTaskCon.getString("Method"),jTaskCon.getString("ChargeMan"),jTaskCon.getString("StartDate"),
                jTaskCon.getString("EndDate"),jTaskCon.getString("GPS"),jTaskCon.getString("Status"),jTaskCon.getString("AddUser"),
                jTaskCon.getString("AddTime"),jTaskCon.getString("ResourceId"),jTaskCon.getString("Remark"),jTaskCon.getString("SubjectId"),jTaskCon.getString("Id")});
    }

    /**
     * Changes only ResourceId on the row matching Id, without needing the other fields
     * updateTaskCon reads.
     */
    public void updateTaskConRes(JSONObject jTaskCon) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "update taskConStatic set ResourceId=? where Id=?";
        db.execSQL(sql, new Object[]{
                jTaskCon.getString("ResourceId"), jTaskCon.getString("Id")});
    }

    /**
     * Runs the same six-field filter as GetTaskResArray against taskConStatic and returns only the
     * first matching row, or null when none matches.
     */
    public JSONObject GetTaskCon(JSONObject para) throws Exception {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select * from taskConStatic where ProjectId=? and WorkId=? and SampleId=? and QuestionItem=? and AddUser=? and Status=?";

        Cursor cursor = db.rawQuery(sql, new String[]{para.getString("ProjectId"),para.getString("WorkId"),para.getString("SampleId"),para.getString("QuestionItem"),para.getString("AddUser"),para.getString("Status")});

        JSONObject JTask = null;
        if (cursor.moveToFirst()) {
            JTask = new JSONObject();
            // Phase, State, AddUser and AddTime are not copied here, so an object from this method
            // cannot go straight to updateTaskCon, whose getString calls would throw for them.
            JTask.put("Id", cursor.getString(cursor.getColumnIndex("Id")));
            JTask.put("ProjectId", cursor.getString(cursor.getColumnIndex("ProjectId")));
            JTask.put("WorkId", cursor.getString(cursor.getColumnIndex("WorkId")));
            JTask.put("SampleId", cursor.getString(cursor.getColumnIndex("SampleId")));
            JTask.put("QuestionItem", cursor.getString(cursor.getColumnIndex("QuestionItem")));
            JTask.put("OperatRemark", cursor.getString(cursor.getColumnIndex("OperatRemark")));
            JTask.put("ItemCount", cursor.getString(cursor.getColumnIndex("ItemCount")));
            JTask.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
            JTask.put("Method", cursor.getString(cursor.getColumnIndex("Method")));
            JTask.put("ChargeMan", cursor.getString(cursor.getColumnIndex("ChargeMan")));
            JTask.put("StartDate", cursor.getString(cursor.getColumnIndex("StartDate")));
            JTask.put("EndDate", cursor.getString(cursor.getColumnIndex("EndDate")));
            JTask.put("GPS", cursor.getString(cursor.getColumnIndex("GPS")));
            JTask.put("Status", cursor.getString(cursor.getColumnIndex("Status")));
            JTask.put("ResourceId", cursor.getString(cursor.getColumnIndex("ResourceId")));
            JTask.put("Remark", cursor.getString(cursor.getColumnIndex("Remark")));
            JTask.put("SubjectId", cursor.getString(cursor.getColumnIndex("SubjectId")));

        }

        cursor.close();


        return JTask;
    }



    /**
     * Clears every taskResStatic row for the given project, sample, work, question and user,
     * whatever its Status.
     */
    public void DeleteRes(JSONObject para) throws  Exception
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from taskResStatic where ProjectId=? and  SampleId=? and  WorkId=? and  QuestionItem=?  and AddUser=? ";

        db.execSQL(sql, new Object[]{
                para.getString("ProjectId"),
                para.getString("SampleId"),
                para.getString("WorkId"),
                para.getString("QuestionItem"),
                para.getString("AddUser")
        });
    }
    /**
     * Removes taskConStatic rows on the same five keys as DeleteRes; calling both clears that key
     * set from both tables.
     */
    public void DeleteCon(JSONObject para) throws  Exception
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from taskConStatic where ProjectId=? and  SampleId=? and  WorkId=? and  QuestionItem=? and AddUser=?";

        db.execSQL(sql, new Object[]{
                para.getString("ProjectId"),
                para.getString("SampleId"),
                para.getString("WorkId"),
                para.getString("QuestionItem"),
                para.getString("AddUser")
        });
    }
}
