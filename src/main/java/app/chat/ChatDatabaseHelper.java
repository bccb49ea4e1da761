/*
 * Defines the on-disk schema for chat storage: the helper opens the database at schema version 2
 * and, when the database is first created, builds a chat list table and a group message table.
 */
package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
	public ChatDatabaseHelper(Context context) {
		super(context, "bangyaim2.db", null , 2);
	}
	
	public void onCreate(SQLiteDatabase db) {
		String sql1 = "create table [bangya_chat_list](_id integer primary key autoincrement,listitemjid varchar(20),message varchar(20),messagetime long,isfinish int,unreadnumber int,chattype int,listitemname varchar(20),loginuserjid varchar(20))";
		// Column order matters: ChatRecordStore.readMessages reads rows by position, with _id at
		// 0, loginuserjid at 1 and messageid at 20, so a new column belongs at the end.
		String sql3 = "create table [bangya_group_message_list](_id integer primary key autoincrement,loginuserjid varchar(20),chatroomjid varchar(20),message varchar(20),messagetime long,holdertype int,messagetype int,mediafilepath varchar(20),audioduration float,filename varchar(20),filesize long,downloadurl varchar(20),fileloadstate int,audioreadstate int,imagepxwidth int,imagepxheight int,chatvisitorname varchar(20),chatservicename varchar(20),chatservicejid varchar(20),chatvisitorjid varchar(20),messageid long)";
		
		db.execSQL(sql1);
		db.execSQL(sql3);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
