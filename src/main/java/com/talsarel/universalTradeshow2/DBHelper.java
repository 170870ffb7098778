/*
 * Keeps a persistent request queue in the SQLite file queue.db, one row per entry with a method,
 * file name, url, creation timestamp and up to thirty text parameters. insertQueue and updateQueue
 * map their trailing arguments onto the param columns. getFirstData yields the row with the
 * smallest id, and getData, getDataConvert and getAllQueue look rows up by id, by param30 or all
 * at once. latestID is meaningful right after insertQueue. Methods that return a Cursor leave
 * closing it to the caller.
 */
package com.talsarel.universalTradeshow2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {
  public static final String DATABASE_NAME = "queue.db";

  public static final String QUEUE_TABLE_NAME = "queue";

  private HashMap hp;

  public DBHelper(Context context) {
    super(context, DATABASE_NAME, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table queue (id integer primary key, timestamp integer,method text,filename text, url text, param1 text,param2 text,param3 text,param4 text,param5 text,param6 text,param7 text,param8 text,param9 text,param10 text, param11 text, param12 text,param13 text,param14 text,param15 text,param16 text,param17 text,param18 text,param19 text,param20 text, param21 text, param22 text,param23 text,param24 text,param25 text,param26 text,param27 text,param28 text,param29 text,param30 text )");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade drops the whole queue table, so any stored rows are lost before onCreate rebuilds
    // it empty.
    db.execSQL("DROP TABLE IF EXISTS queue");
    onCreate(db);
  }

  public boolean insertQueue(String method, String filename, String url, String... methodParams) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("timestamp", System.currentTimeMillis());
    contentValues.put("method", method);
    contentValues.put("filename", filename);
    contentValues.put("url", url);
    // Argument i goes into column param i, starting at index 1, so methodParams[0] is never
    // stored; for example, four arguments fill param1 to param3.
    for(int i=1;i<methodParams.length;i++) {
      contentValues.put("param"+i, methodParams[i]);
    }
    // The row id returned by insert is discarded and the method returns true in every case;
    // latestID can read the new id back.
    db.insert("queue", null, contentValues);
    return true;
  }

  public int latestID() {
    SQLiteDatabase db = getReadableDatabase();
    // last_insert_rowid belongs to the connection and is 0 if nothing has been inserted on it yet.
    Cursor res = db.rawQuery("SELECT last_insert_rowid()", null );
    res.moveToFirst();
    int latest_id = res.getInt(0);
    res.close();
    return latest_id;
  }

  public Cursor getFirstData() {
    SQLiteDatabase db = getReadableDatabase();
    // On an empty table min(id) is NULL, nothing equals NULL, and the cursor comes back empty.
    Cursor res =  db.rawQuery( "select * from queue where id=(SELECT min(id) FROM queue)", null );
    return res;
  }

  public Cursor getData(int id) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from queue where id="+id, null );
    return res;
  }

  public Cursor getDataConvert(int param30) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from queue where param30="+String.valueOf(param30), null );
    return res;
  }

  public int numberOfRows(){
    SQLiteDatabase db = getReadableDatabase();
    int numRows = (int) DatabaseUtils.queryNumEntries(db, QUEUE_TABLE_NAME);
    return numRows;
  }

  public boolean updateQueue(Integer id, String method, String filename, String url, String... methodParams) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("timestamp", System.currentTimeMillis());
    contentValues.put("method", method);
    contentValues.put("filename", filename);
    contentValues.put("url", url);
    // Only the columns given values are written, so an update with three arguments sets param1 and
    // param2 and leaves param3 to param30 unchanged; the timestamp is always reset to now.
    for(int i=1;i<methodParams.length;i++) {
      contentValues.put("param"+i, methodParams[i]);
    }
    db.update("queue", contentValues, "id = ? ", new String[] { Integer.toString(id) } );
    return true;
  }

  public Integer deleteQueue(Integer id) {
    SQLiteDatabase db = getWritableDatabase();
    return db.delete("queue",
        "id = ? ",
        new String[] { Integer.toString(id) });
  }

  public ArrayList<Long> getAllQueue() {
    ArrayList<Long> array_list = new ArrayList<Long>();
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from queue", null );
    // On an empty result isAfterLast is true at once, so an empty list is returned; with no ORDER
    // BY, ids come in whatever order SQLite yields.
    res.moveToFirst();
    while(res.isAfterLast() == false){
      array_list.add(res.getLong(res.getColumnIndex("id")));
      res.moveToNext();
    }
    res.close();
    return array_list;
  }
}
