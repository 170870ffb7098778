/*
 * Caches people records per event in the SQLite file people.db. Each row holds an event id, an
 * online id, a timestamp and two text payloads, listData and detailData. insertPeopleND adds a
 * record only when its onlineID is not yet stored, while insertPeople always adds one. Readers
 * select by event with the newest first, by row id or by onlineID, or pick one record with blank
 * detailData. Deletion works by row id, by onlineID or for the whole table. Methods that return a
 * Cursor leave closing it to the caller.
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

public class DBHelperPeople extends SQLiteOpenHelper {
  public static final String DATABASE_NAME = "people.db";

  public static final String PEOPLE_TABLE_NAME = "people";

  private HashMap hp;

  public DBHelperPeople(Context context) {
    super(context, DATABASE_NAME, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table people (id integer primary key, eventID integer,onlineID integer,timestamp integer,listData text, detailData text )");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade drops every cached people row; onCreate then builds an empty table.
    db.execSQL("DROP TABLE IF EXISTS people");
    onCreate(db);
  }

  public boolean insertPeople(Integer eventID, Integer onlineID, Long timestamp, String listData, String detailData) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("eventID", eventID);
    contentValues.put("onlineID", onlineID);
    contentValues.put("timestamp", timestamp);
    contentValues.put("listData", listData);
    contentValues.put("detailData", detailData);
    db.insert("people", null, contentValues);
    return true;
  }

  public boolean insertPeopleND(Integer eventID, Integer onlineID, Long timestamp, String listData, String detailData) {
    SQLiteDatabase db = getWritableDatabase();
    // Looks for an existing row with the same onlineID first; for example, a second call with
    // onlineID 42 finds one row and returns false without inserting.
    Cursor duplicatePeopleCursor = db.rawQuery("Select * from people where onlineID = "+onlineID,null);
    if(duplicatePeopleCursor.getCount()<=0) {
      // Closed here because the early return below would otherwise skip the later close.
      duplicatePeopleCursor.close();
      ContentValues contentValues = new ContentValues();
      contentValues.put("eventID", eventID);
      contentValues.put("onlineID", onlineID);
      contentValues.put("timestamp", timestamp);
      contentValues.put("listData", listData);
      contentValues.put("detailData", detailData);
      db.insert("people", null, contentValues);
      return true;
    }
    duplicatePeopleCursor.close();
    return false;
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
    Cursor res =  db.rawQuery( "select * from people where id=(SELECT min(id) FROM people)", null );
    return res;
  }


  public Cursor getEventData(Integer eventID) {
    SQLiteDatabase db = getReadableDatabase();
    // ORDER BY timestamp DESC puts the most recently stamped records first; rows with a NULL
    // timestamp sort last.
    Cursor res =  db.rawQuery( "select * from people where eventID="+eventID+" ORDER BY timestamp DESC", null );
    return res;
  }

  public Cursor getBlankData() {
    SQLiteDatabase db = getReadableDatabase();
    // Returns at most one row whose detailData is blank; rows with NULL detailData never match,
    // since a comparison with NULL is never true.
    Cursor res =  db.rawQuery( "select * from people where detailData=\"\" LIMIT 1", null );
    return res;
  }

  public Cursor getData(int id) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from people where id="+id, null );
    return res;
  }

  public Cursor getDataOnlineID(int onlineID) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from people where onlineID="+onlineID, null );
    return res;
  }

  public int numberOfRows(){
    SQLiteDatabase db = getReadableDatabase();
    int numRows = (int) DatabaseUtils.queryNumEntries(db, PEOPLE_TABLE_NAME);
    return numRows;
  }

  /**
   * Every column is overwritten, so a null argument clears that column rather than keeping its old
   * value.
   */
  public boolean updatePeople(Integer id, Integer eventID, Integer onlineID, Long timestamp, String listData, String detailData) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("eventID", eventID);
    contentValues.put("onlineID", onlineID);
    contentValues.put("timestamp", timestamp);
    contentValues.put("listData", listData);
    contentValues.put("detailData", detailData);
    db.update("people", contentValues, "id = ? ", new String[] { Integer.toString(id) } );
    return true;
  }

  public Integer deletePeople(Integer id) {
    SQLiteDatabase db = getWritableDatabase();
    return db.delete("people",
        "id = ? ",
        new String[] { Integer.toString(id) });
  }

  public Integer deleteAllPeople() {
    SQLiteDatabase db = getWritableDatabase();
    // SQLite assigns automatic ids starting at 1, so id > 0 removes every row inserted through
    // this class; returns the count removed.
    return db.delete("people",
        "id > ? ",
        new String[] { Integer.toString(0) });
  }

  public Integer deletePeopleOnlineID(Integer onlineID) {
    SQLiteDatabase db = getWritableDatabase();
    // Removes every row with that onlineID, which can be several if insertPeople added duplicates;
    // returns the count removed.
    return db.delete("people",
        "onlineID = ? ",
        new String[] { Integer.toString(onlineID) });
  }

  public ArrayList<Long> getAllPeople() {
    ArrayList<Long> array_list = new ArrayList<Long>();
    SQLiteDatabase db = getReadableDatabase();
    Cursor res =  db.rawQuery( "select * from people", null );
    res.moveToFirst();
    // An empty table makes isAfterLast true at once, so an empty list is returned.
    while(res.isAfterLast() == false){
      array_list.add(res.getLong(res.getColumnIndex("id")));
      res.moveToNext();
    }
    res.close();
    return array_list;
  }
}
