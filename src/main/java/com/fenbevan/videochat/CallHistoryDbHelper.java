/*
 * Defines the SQLite schema and the open helper for a local database holding two tables: a video
 * call log and a contact list. Construction only names the database file and version; the tables
 * are created by onCreate the first time a connection is actually opened, through getWritableDb or
 * the inherited getters.
 */
package com.fenbevan.videochat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallHistoryDbHelper extends SQLiteOpenHelper {

  /**
   * The helper compares this version with the stored one to decide between onCreate and onUpgrade.
   */
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "callhistory.db";
  					
  // Use a 'static final' variable to store create table syntax.
  private static final String CREATE_CALL_HISTORY_TABLE =
		  "create table videocallhistory("
		  + "_id integer primary key autoincrement, "
		  + "friendname text not null, "
		  + "friendnumber text not null, "
		  + "callhistory text not null, "
		  + "calltime"
		  + " datetime default current_timestamp, "
		  + "callflag text not null, "
		  + "usageinkb integer DEFAULT  0, "
		  + "sendtoserver integer DEFAULT 0 "
		  + ");";

  private static final String CREATE_CONTACT_TABLE =
		  "create table contactlist("
		  + "_id integer primary key autoincrement, "
		  + "friendname text not null, "
		  + "friendnumber text not null, "
		  + "photoimage text not null, "
		  + "flag text not null "
		  + ");";
  
  public CallHistoryDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Opens the database on first use, which may trigger onCreate, and returns the writable
   * connection.
   */
  public SQLiteDatabase getWritableDb(){
    return this.getWritableDatabase();  
  }


  /**
   * Runs once for a new database file and creates both tables.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_CALL_HISTORY_TABLE);
    db.execSQL(CREATE_CONTACT_TABLE);
  }

  /**
   * An upgrade does nothing, so raising DATABASE_VERSION leaves the existing tables unchanged.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

}
