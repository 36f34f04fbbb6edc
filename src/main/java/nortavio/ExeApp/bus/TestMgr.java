/*
 * Reads and writes rows of a "test" table through the shared DBHelper, offering each operation
 * twice: once as raw SQL with bound arguments and once through the SQLiteDatabase helper methods
 * that return a row id or count. Each call opens the database from the helper, and cursors are
 * closed before returning. getList reads the "subject" table's Id and content columns instead, and
 * test runs it once for the first five rows.
 */
package nortavio.ExeApp.bus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nortavio.ExeApp.common.DBHelper;
import nortavio.ExeApp.entity.Test;

public class TestMgr {
	private DBHelper dbHelper;

	public TestMgr() {
		dbHelper=DBHelper.getInstance();
	}

	public void insert(Test test) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("INSERT INTO test(id,name) values(?,?)", new Object[]{test.getId(), test.getName() });
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert, as SQLiteDatabase.insert
	 * reports.
	 */
	public long Insert(Test test) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", test.getId());
		cv.put("name", test.getName());
		return db.insert("test", null, cv);

	}

	public void update(Test test) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("update test set name=? where id=?", new Object[]{test.getName(),test.getId() });

	}

	/**
	 * Returns how many rows had the given id; only name is written.
	 */
	public int Update(Test test) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("name", test.getName());
		return db.update("test", cv, "id=?", new String[]{String.valueOf(test.getId())});

	}

	/**
	 * Builds the result from the passed id and the row's name, and returns null when no row
	 * matches.
	 */
	public Test find(Integer id) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from Test where id=?",
				new String[] { id.toString() });
		if (cursor.moveToFirst()) {
			cursor.getInt(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			cursor.close();
			return new Test(id,name);
		}
		cursor.close();
		return null;

	}

	public void delete(Integer id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from test where id=?", new Object[]{id });

	}

	public int Delete(Integer id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("test","id=?", new String[]{id.toString() });
	}

	public long getCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from test", null);
		// count(*) yields one row even for an empty table, so moveToFirst succeeds and 0 is read.
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}

	public List<Test> getList(int firstResult,int maxResult) {
		List<Test> list=new ArrayList<Test>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// LIMIT takes offset then count: firstResult 10 and maxResult 5 return rows 11 to 15.
		Cursor cursor = db.rawQuery("select Id,content from subject limit ?,? ", new String[]{String.valueOf(firstResult),String.valueOf(maxResult)});
		while (cursor.moveToNext()) {
			int Id =cursor.getInt(cursor.getColumnIndex("Id"));
			String content=cursor.getString(cursor.getColumnIndex("content"));
			Log.e("NortaVio-Surveys", "id:"+Id+",name:"+content);
			list.add(new Test(Id,content));
		}
		cursor.close();
		return list;
	}

	public List<Test> GetList(int firstResult,int maxResult) {
		List<Test> list=new ArrayList<Test>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	    // The columns entry is a single "id,name" string that SQLite reads as two columns; rows
	    // whose name contains the pattern's character come newest id first, with the limit string
	    // built as "offset,count".
	    Cursor cursor=db.query("test", new String[]{"id,name"}, "name like ?", new String[]{"%我%"}, null, null, "id desc", firstResult+","+maxResult);
		while (cursor.moveToNext()) {
			int id=cursor.getInt(cursor.getColumnIndex("id"));
			String name=cursor.getString(cursor.getColumnIndex("name"));
			list.add(new Test(id,name));
		}
		cursor.close();
		return list;
	}
	
	public static void test(Context context) {
		TestMgr tm = new TestMgr();
		tm.getList(0, 5);
	}
}
