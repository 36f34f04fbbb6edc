/*
 * Provides one shared SQLiteOpenHelper over the database file named by Set_DBFile, using the
 * Context from Set_Context. Both setters must run before the first getInstance, because the
 * constructor reads them once; later changes apply only after destoryInstance clears the instance.
 * onCreate and onUpgrade do nothing, so tables come from the copied asset file and from ExcuteSql
 * calls.
 */
package nortavio.ExeApp.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */
public class DBHelper extends SQLiteOpenHelper {
    private static String DB_NAME = "survey.db";
    private static Context context = null;
    private static DBHelper mInstance = null;
    /**
     * A file whose stored version is 0, as a brand-new file is, gets the empty onCreate and is
     * then marked version 1.
     */
    private static final int DB_VERSION = 1;

    public static void Set_DBFile(String file) {
        DB_NAME = file;
    }
    public static void Set_Context(Context c) {
        context = c;
    }
    public static Context Get_Context() {
        return context;
    }
    protected DBHelper() {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance() {
        if (null == mInstance) {
            mInstance = new DBHelper();
        }
        return mInstance;
    }


    public static synchronized void destoryInstance() {
        if (null == mInstance) {
            return;
        }
        mInstance.close();
        mInstance = null;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Returns the row count of a query over the whole table, or 0 when moveToFirst finds no rows;
     * a table with 3 rows gives 3.
     */
    public synchronized int getCount(String tabname)
    {
        int result = 0;
        Cursor cursor = getReadableDatabase().query(tabname, null, null, null, null, null, null);if (cursor.moveToFirst()) {
            result = cursor.getCount();
        }
        cursor.close();
        return result;
    }

    /**
     * Runs a statement that returns no rows. SQL errors reach the caller as SQLException.
     */
    public synchronized void ExcuteSql(String sql)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);

    }


}
