/*
 * Keeps chat room records in the chatroom table, where updates, deletes and single lookups are
 * keyed by the chatroom_id column. Each method fetches the helper from getOpenHelper, then returns
 * with a warning log if the database is null or already closed, before touching it. Batch insert,
 * update and delete each run in one transaction, so an exception rolls back the whole batch. The
 * instance methods are synchronized on the singleton, while insertChatRooms and the readers are
 * static and take no lock. Readers rebuild JXChatroom objects and split the members column on
 * commas.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class ChatRoomDao extends BaseDao {
	
	/**
	 * Inner class to ensure thread safe singleton.
	 */
	private static final class InstanceHolder {
		private static final ChatRoomDao INSTANCE = new ChatRoomDao();
	}
	/**
	 * Instance field, which static methods cannot reach, so they log with the literal string
	 * instead.
	 */
	private final String tag = "JXChatRoomDao";
	
	private ChatRoomDao(){
	}
	
	public static ChatRoomDao getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Static and not synchronized, so it does not hold the instance lock used by updateChatRooms
	 * and deleteChatRooms; an empty list returns before any database access.
	 */
	public static void insertChatRooms(List<JXChatroom> chatrooms){
		if(chatrooms.isEmpty()){
			return;
		}
		
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
        SQLiteDatabase database = helper.getWritableDatabase();
        
        if(database == null){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "insertChatRooms", "database object is null");
        	return;
        }
        
        if(!database.isOpen()){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "insertChatRooms", "database has been closed.");
        	return;
        }
		database.beginTransaction();
		try {
		    for (JXChatroom chatroom : chatrooms) {
			    ContentValues values = new ContentValues();
			    
			    // Text columns other than description are set only when non-empty, so an empty
			    // chatroom_id or jid leaves that column to its table default. Description is
			    // stored for any non-null value, including an empty string.
			    if(!TextUtils.isEmpty(chatroom.getChatroomId()))
			    	values.put("chatroom_id", chatroom.getChatroomId());
			    
			    values.put("date", chatroom.getDate());
			    
			    if(chatroom.getDescription() != null)
					values.put("description", chatroom.getDescription());
			    
			    if(!TextUtils.isEmpty(chatroom.getJid()))
			    	values.put("jid", chatroom.getJid());
			    
                // Both sizes and the date are written for every room, whatever the getters return.
                values.put("max_size", chatroom.getMaxSize());
                values.put("member_size", chatroom.getMemberSize());
                
                if(!TextUtils.isEmpty(chatroom.getOwner()))
                	values.put("owner", chatroom.getOwner());
                
                if(!TextUtils.isEmpty(chatroom.getStatus()))
                	values.put("status", chatroom.getStatus());
                
                if(!TextUtils.isEmpty(chatroom.getSubject()))
                	values.put("subject", chatroom.getSubject());
                
                // A failed insert returns rowId -1 without throwing, so the loop continues and
                // that row is only logged.
                long rowid = database.insert("chatroom", null, values);
                
				JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao",  "insertChatRooms" , "insertChatRooms rowId:"+rowid);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao",  "insertChatRooms" , "insertChatRooms error." , e);
		}finally{
			// If setTransactionSuccessful was not reached, every row of the batch is rolled back
			// here.
			database.endTransaction();
		}
	}
	
	public final synchronized void updateChatRooms(List<JXChatroom> chatrooms){
		if(chatrooms.isEmpty()){
			return;
		}
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		
        if(database == null){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "updateChatRooms", "database object is null");
        	return;
        }
		
        if(!database.isOpen()){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "updateChatRooms", "database has been closed.");
        	return;
        }
        
		database.beginTransaction();
		try {
		    for (JXChatroom chatroom : chatrooms) {
			    ContentValues values = new ContentValues();
			    String selection = "chatroom_id = ? ";
			    String[] selectionArgs = {chatroom.getChatroomId()};
			    // Date and both sizes always overwrite the stored row. The text fields,
			    // description included here unlike on insert, are written only when non-empty. For
			    // example, a room with an owner set and an empty subject changes its owner and
			    // keeps its stored subject.
			    values.put("date", chatroom.getDate());
			    
		    	if(!TextUtils.isEmpty(chatroom.getDescription()))
					values.put("description", chatroom.getDescription());
			    
			    if(!TextUtils.isEmpty(chatroom.getJid()))
			    	values.put("jid", chatroom.getJid());
			    
                values.put("max_size", chatroom.getMaxSize());
                values.put("member_size", chatroom.getMemberSize());
                
                if(!TextUtils.isEmpty(chatroom.getOwner()))
                	values.put("owner", chatroom.getOwner());
                
                if(!TextUtils.isEmpty(chatroom.getStatus()))
                	values.put("status", chatroom.getStatus());
                
                if(!TextUtils.isEmpty(chatroom.getSubject()))
                	values.put("subject", chatroom.getSubject());
                
                // count is the number of rows changed; 0 means no row had this chatroom_id, and no
                // row is inserted in its place.
                int count = database.update("chatroom", values, selection, selectionArgs);
				JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao",  "updateChatRooms" , "updateChatRooms:"+ count);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao",  "updateChatRooms" , "updateChatRooms error." , e);
		}finally{
			database.endTransaction();
		}
	}
	
	public final synchronized void deleteChatRooms(List<JXChatroom> chatrooms){
		if(chatrooms == null)
			return;
		if(chatrooms.isEmpty()){
			return;
		}
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		
        if(database == null){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRooms", "database object is null");
        	return;
        }
		
        if(!database.isOpen()){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRooms", "database has been closed.");
        	return;
        }
        
		database.beginTransaction();
		try {
		    for (JXChatroom chatroom : chatrooms) {
			    // Removes every row with the room's chatroom_id, so duplicate rows for one room
			    // all go.
			    int count = database.delete("chatroom", "chatroom_id = ? ", new String[]{chatroom.getChatroomId()});
			    JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao",  "deleteChatRooms" , "deleteChatRooms count:"+count);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao",  "deleteChatRooms" , "deleteChatRooms error." , e);
		}finally{
			database.endTransaction();
		}
	}
	
	public final synchronized void deleteChatRoom(String chatRoomId){
		
		
        // Single delete without a transaction. The try also covers opening the database, so a
        // failure there is logged with the id and not thrown to the caller.
        try {
    		SQLiteOpenHelper helper= getOpenHelper();
    		
    		if(helper == null){
    			return;
    		}
    		
    		SQLiteDatabase database = helper.getWritableDatabase();
    		
            if(database == null){
            	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRoom", "database object is null");
            	return;
            }
    		
            if(!database.isOpen()){
            	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRoom", "database has been closed.");
            	return;
            }
            
			int count = database.delete("chatroom", "chatroom_id = ? ", new String[]{chatRoomId});
			JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao",  "deleteChatRoom" , "deleteChatRoom count:"+count);
			
		} catch (Exception e) {
			JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao",  "deleteChatRoom" , "deleteChatRoom error, chatRoomId:" + chatRoomId, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the database can't be reached, the query gives no cursor, or reading
	 * fails. It returns an empty list when the table has no rows, so null and empty mean different
	 * things to callers.
	 */
	public static List<JXChatroom> getChatRooms(){
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return null;
		}
		
		SQLiteDatabase database = helper.getReadableDatabase();
		
        if(database == null){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "getChatRooms", "database object is null");
        	return null;
        }
		
        if(!database.isOpen()){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "getChatRooms", "database has been closed.");
        	return null;
        }

		Cursor cursor = database.query("chatroom", null, null, null, null, null, null);
		try {
			if(cursor == null)
				return null;
			
			List<JXChatroom> chatrooms = new ArrayList<JXChatroom>();
			
			while(cursor.moveToNext()){
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String jid = cursor.getString(cursor.getColumnIndex("jid"));
				int maxSize = cursor.getInt(cursor.getColumnIndex("max_size"));
				int memberSize = cursor.getInt(cursor.getColumnIndex("member_size"));
				String membersString = cursor.getString(cursor.getColumnIndex("members"));
				// A stored "a,b,c" becomes {"a","b","c"}; when StringUtil.isNullOrEmpty accepts
				// the string, members is null rather than an empty array.
				String[] members = StringUtil.isNullOrEmpty(membersString) ? null : membersString.split(",");
				String owner = cursor.getString(cursor.getColumnIndex("owner"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String subject = cursor.getString(cursor.getColumnIndex("subject"));
				String chatroomId = cursor.getString(cursor.getColumnIndex("chatroom_id"));
				chatrooms.add(new JXChatroom(id, chatroomId, subject, description, jid, status, owner, maxSize, memberSize,
						members, date));
			}
			return chatrooms;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			// The null check is needed because this finally also runs after the early return for a
			// null cursor.
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Same null cases as getChatRooms. Only the first row with this chatroom_id is used, and the
	 * returned chatroomId is the argument rather than the stored column.
	 */
	public static JXChatroom getChatRoom(String chatRoomId) {
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return null;
		}
		
		SQLiteDatabase database = helper.getReadableDatabase();
		
        if(database == null){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "getChatRoom", "database object is null");
        	return null;
        }
		
        if(!database.isOpen()){
        	JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao", "getChatRoom", "database has been closed.");
        	return null;
        }
		Cursor cursor = database.query("chatroom", null, "chatroom_id = ? ", new String[]{chatRoomId}, null, null, null);
		try {
			if(cursor == null)
				return null;
			
			if(cursor.moveToNext()){
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String jid = cursor.getString(cursor.getColumnIndex("jid"));
				int maxSize = cursor.getInt(cursor.getColumnIndex("max_size"));
				int memberSize = cursor.getInt(cursor.getColumnIndex("member_size"));
				String membersString = cursor.getString(cursor.getColumnIndex("members"));
				String[] members = StringUtil.isNullOrEmpty(membersString) ? null : membersString.split(",");
				String owner = cursor.getString(cursor.getColumnIndex("owner"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String subject = cursor.getString(cursor.getColumnIndex("subject"));
				

				JXChatroom chatroom = new JXChatroom(id, chatRoomId, subject, description, jid, status, owner, maxSize, memberSize,
						members, date);
				return chatroom;
			}
		} catch (Exception e) {
			// A read failure is only printed, not logged through JXLog, and the method falls
			// through to return null.
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return null;
	}

}
