/*
 * Reads and writes rows of the group message table, converting between ChatRecord objects and
 * columns. A single shared instance from getInstance opens the database through ChatDatabaseHelper
 * and keeps a readable and a writable handle. insertMessage stores a new record, updateFileInfo
 * later patches its media fields by message time, and queryMessagesBefore pages through a room's
 * history, handing its cursor to readMessages.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ChatRecordStore {
	public SQLiteDatabase readableDb;
	public SQLiteDatabase writableDb;
	public static  ChatRecordStore instance;
	/**
	 * Opening a handle runs ChatDatabaseHelper.onCreate when the database does not yet exist, so
	 * the tables are in place before any method here uses them.
	 */
	public ChatRecordStore(Context context){
		ChatDatabaseHelper helper  = new ChatDatabaseHelper(context);
		readableDb = helper.getReadableDatabase();
		writableDb = helper.getWritableDatabase();
	}
	/**
	 * Creates the shared instance lazily; the context from the first call is the one used, and
	 * contexts passed later are ignored.
	 */
	public static ChatRecordStore getInstance(Context context){
		if(instance == null)
			instance = new ChatRecordStore(context);
		return instance;
	}
	/**
	 * 更新语音或者图片等多媒体文件的信息
	 */
	public void updateFileInfo(long messageTime,String filepath,int fileLoadState,String filesize,String filename)
	{
		// Only supplied arguments are written: a null string or a fileLoadState of -1 leaves that
		// column unchanged, so at least one value must be given or the update has nothing to set.
		ContentValues cv = new ContentValues();
		if(filepath != null)cv.put("mediafilepath", filepath);
		if(filesize != null)cv.put("filesize", filesize);
		if(filename != null)cv.put("filename", filename);
		if(fileLoadState != -1)cv.put("fileloadstate", fileLoadState);
		// Matches on messagetime alone, so every row with that exact time is changed, whatever its
		// room; a time of 1234 is bound as the string "1234".
		writableDb.update("[bangya_group_message_list]", cv, "messagetime = ?" ,new String[]{""+messageTime});
	}
	
	/**
	 * 插入单个聊天消息
	 */
	public void insertMessage(ChatRecord message){
		String loginuserjid = message.getLoginUserJid();
		String chatroomjid = message.getChatRoomJid();
		String msg = message.getMessage();
		long messagetime = message.getMessageTime();
		int audioreadstate = message.getAudioReadState();
		
		String chatvisitorjid = message.getChatVisitorJid();
		String chatvisitorname = message.getChatVisitorName();
		String chatservicejid = message.getChatServiceJid();
		String chatservicename = message.getChatServiceName();
		
		int holderType = message.getHolderType();
		int messageType = message.getMessageType();
		String filepath = message.getFilePath();
		String filename     = message.getFileName();
		long filesize = message.getFileSize();
		float audioduration = message.getAudioDuration();
		
		String downloadurl = message.getDownloadUrl();
		int fileLoadState       = message.getFileLoadState();
		int imagepxheight   = message.getImageHeight();
		int imagepxwidth    = message.getImageWidth();
		long messageid          = message.getMessageId();
		
		// Every column except _id is filled from the record, so _id comes from autoincrement;
		// uploadProgress is not stored, and the row id that insert returns is discarded.
		ContentValues cv = new ContentValues();
		cv.put("loginuserjid", loginuserjid);
		cv.put("chatroomjid", chatroomjid);
		cv.put("message", msg);
		cv.put("messagetime", messagetime);
		cv.put("holdertype", holderType);
		cv.put("messagetype", messageType);
		cv.put("mediafilepath", filepath);
		cv.put("audioduration", audioduration);
		cv.put("filename", filename);
		cv.put("filesize", filesize);
		cv.put("downloadurl", downloadurl);
		cv.put("fileloadstate", fileLoadState);
		cv.put("audioreadstate", audioreadstate);
		cv.put("imagepxwidth", imagepxwidth);		
		cv.put("imagepxheight", imagepxheight);		
		cv.put("chatvisitorname", chatvisitorname);		
		cv.put("chatservicename", chatservicename);		
		cv.put("chatservicejid", chatservicejid);		
		cv.put("chatvisitorjid", chatvisitorjid);	
		cv.put("messageid",messageid);
		writableDb.insert("[bangya_group_message_list]", null, cv);
	}
	
	/**
	 * 分页查询指定多人聊天的消息
	 */
	public ArrayList<ChatRecord> queryMessagesBefore(String chatroomjid,long beforetime,int limit) {
		ArrayList<ChatRecord> messages = new ArrayList<ChatRecord>();
		// A null room yields an empty list without querying the database.
		if (chatroomjid != null) {
			// Pages backwards through rows strictly older than beforetime, newest first, capped at
			// limit: with times 10, 20, 30, 40, beforetime 35 and limit 2 the result is 30 then
			// 20, and passing 20, the last element's time, fetches the next older page.
			Cursor cr = readableDb.query("[bangya_group_message_list]"
					,null
					,"chatroomjid = ? " + "  and messagetime < ?", new String[]{chatroomjid,String.valueOf(beforetime)}
					,null, null, "messagetime desc",String.valueOf(limit));
			messages = readMessages(cr);
		}
	
		return messages;
	}
	
	/**
	 * 读取消息列表
	 */
	public final ArrayList<ChatRecord> readMessages(Cursor cr){
		ArrayList<ChatRecord> messages = new ArrayList<ChatRecord>();
		// The fixed indexes below assume a cursor over every column of the group message table in
		// declaration order, as the null projection in queryMessagesBefore supplies; the list
		// keeps the cursor's row order.
		while (cr.moveToNext()) {
			// Index 0 is the _id column; it is read and dropped.
			cr.getString(0);
			String loginUserJid = cr.getString(1);
			String chatRoomJid = cr.getString(2);
			String message = cr.getString(3);
			long messageTime = cr.getLong(4);
			
			int holderType = cr.getInt(5);
			int messageType = cr.getInt(6);
			String filePath = cr.getString(7);
			float audioDuration = cr.getFloat(8);
			String fileName = cr.getString(9);
			long fileSize = cr.getLong(10);
			String downloadUrl = cr.getString(11);
			int fileLoadState = cr.getInt(12);  
			int audioReadState = cr.getInt(13);
			int imagePxWidth = cr.getInt(14);
			int imagePxHeight = cr.getInt(15);
			
			String chatVisitorName = cr.getString(16);
			String chatServiceName = cr.getString(17);
			String chatServiceJid = cr.getString(18);
			String chatVisitorJid = cr.getString(19);
			long messageId = cr.getLong(20);
			ChatRecord chatRecord = new ChatRecord();
			chatRecord.setLoginUserJid(loginUserJid);
			chatRecord.setChatRoomJid(chatRoomJid);
			chatRecord.setMessage(message);
			chatRecord.setMessageTime(messageTime);
			
			chatRecord.holderType = holderType;
			chatRecord.setMessageType(messageType);
			chatRecord.setFilePath(filePath);
			chatRecord.setAudioDuration(audioDuration);
			chatRecord.setFileName(fileName);
			chatRecord.setFileSize(fileSize);
			chatRecord.setDownloadUrl(downloadUrl);
			chatRecord.setFileLoadState(fileLoadState);
			chatRecord.setAudioReadState(audioReadState);
			chatRecord.setImageWidth(imagePxWidth);
			chatRecord.setImageHeight(imagePxHeight);
			chatRecord.setChatVisitorName(chatVisitorName);
			chatRecord.setChatServiceName(chatServiceName);
			chatRecord.setChatServiceJid(chatServiceJid);
			chatRecord.setChatVisitorJid(chatVisitorJid);
			chatRecord.setMessageId(messageId);
			messages.add(chatRecord);
		}
		// Closes the cursor after draining it, so the caller must not use it again.
		cr.close();
		return messages;
	}
}
