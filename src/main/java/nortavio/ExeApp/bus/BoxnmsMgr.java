/*
 * Reads and writes string values in the boxnms table, keyed by a name and cfg pair, through the
 * database handle DBHelper supplies.
 */
package nortavio.ExeApp.bus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nortavio.ExeApp.common.DBHelper;

public class BoxnmsMgr {

    private DBHelper dbHelper = DBHelper.getInstance();

    public void update(String name, String cfg, String data) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "replace into boxnms(name,cfg,data) values(?,?,?)";

        db.execSQL(sql, new Object[]{name, cfg, data});
    }

    public String GetCfgData(String name, String cfg)
    {
        String data = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select data from boxnms where name=? and cfg=?";
        Cursor cursor = db.rawQuery(sql, new String[]{name, cfg});

        // With no match the result stays the empty string, not null; only the first matching row
        // is read.
        if (cursor.moveToNext()) {
            data = cursor.getString(cursor.getColumnIndex("data"));
        }

        cursor.close();

        return data;
    }
}
