/*
 * Stores pairs that link an offline id to an online id, in a single table named convert inside the
 * SQLite file convert.db. insertConvert adds a pair without any duplicate check. getOnlineID finds
 * the rows for an offline id, and updateConvert and deleteConvert work by the row's own id.
 * latestID reads the row id of the most recent insert on the helper's connection, and methods that
 * return a Cursor leave closing it to the caller.
 */
package com.talsarel.universalTradeshow2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelperConvert extends SQLiteOpenHelper {
  public static final String DATABASE_NAME = "convert.db";

  private HashMap hp;

  public DBHelperConvert(Context context) {
    super(context, DATABASE_NAME, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // id is an integer primary key, so SQLite assigns it whenever insertConvert leaves it out.
    db.execSQL("create table convert (id integer primary key, offlineID integer,onlineID integer )");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Dropping the table discards every stored offline-to-online pair before onCreate recreates
    // it.
    db.execSQL("DROP TABLE IF EXISTS convert");
    onCreate(db);
  }

  public boolean insertConvert(Integer offlineID, Integer onlineID) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("offlineID", offlineID);
    contentValues.put("onlineID", onlineID);
    // Nothing stops the same offlineID from being inserted twice; getOnlineID then returns both
    // rows.
    db.insert("convert", null, contentValues);
    return true;
  }

  public int latestID() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res = db.rawQuery("SELECT last_insert_rowid()", null );
    res.moveToFirst();
    int latest_id = res.getInt(0);
    res.close();
    return latest_id;
  }

  public Cursor getFirstData() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from convert where id=(SELECT min(id) FROM convert)", null );
    return res;
  }
  public Cursor getData(int id) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from convert where id="+id, null );
    return res;
  }

  public Cursor getOnlineID(int offlineID) {
    SQLiteDatabase db = getReadableDatabase();
    // The caller reads the onlineID column from the returned rows; an unknown offlineID gives an
    // empty cursor.
    Cursor res =  db.rawQuery( "select * from convert where offlineID="+offlineID, null );
    return res;
  }

  public boolean updateConvert(Integer id, Integer offlineID, Integer onlineID) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("offlineID", offlineID);
    contentValues.put("onlineID", onlineID);
    db.update("convert", contentValues, "id = ? ", new String[] { Integer.toString(id) } );
    return true;
  }

  public Integer deleteConvert(Integer id) {
    SQLiteDatabase db = getWritableDatabase();
    return db.delete("convert",
        "id = ? ",
        new String[] { Integer.toString(id) });
  }

  public ArrayList<Long> getAllConvert() {
    ArrayList<Long> array_list = new ArrayList<Long>();
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from convert", null );
    // When the table is empty, isAfterLast is already true, so the list comes back empty.
    res.moveToFirst();
    while(res.isAfterLast() == false){
      array_list.add(res.getLong(res.getColumnIndex("id")));
      res.moveToNext();
    }
    res.close();
    return array_list;
  }
}
