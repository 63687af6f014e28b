/*
 * Stores and reads blocked usernames in the blacklist table of the database reached through
 * getOpenHelper. Writes go through the singleton: its batch insert and delete are synchronized on
 * that one instance and wrap each batch in a single transaction, so a thrown exception rolls back
 * every row of the batch. The single-item insert wraps its argument in a one-element list. The
 * static readers build Blacklist objects from the _id, username and date columns, and return an
 * empty list or null when the helper is missing.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.Blacklist;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class BlackListDao  extends BaseDao {
	
	/**
	 * Inner class to ensure thread safe singleton.
	 */
	private static final class InstanceHolder {
		/**
		 * Created on the first getInstance call, when the JVM initializes this holder class, not
		 * when BlackListDao itself is loaded.
		 */
		private static final BlackListDao INSTANCE = new BlackListDao();
	}
	/**
	 * Instance field, so the static readers below log with the literal tag string instead.
	 */
	private final String tag = "JXBlackListDao";
	
	private BlackListDao(){
	}
	
	public static BlackListDao getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	private synchronized void insertBlacklists(List<Blacklist> blacklists){
		if(blacklists.isEmpty()){
			return;
		}
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
		    for (Blacklist blacklist : blacklists) {
			    ContentValues values = new ContentValues();
			    if(blacklist.getUsername() != null)
			    	values.put("username", blacklist.getUsername());
			    values.put("date", blacklist.getDate());
			    // A null username leaves that key out, so the column gets its table default.
			    // Insert reports a failure as rowId -1 rather than throwing, so such a row is only
			    // logged and the batch still commits.
			    long rowid = database.insert("blacklist", null, values);
				JXLog.d(JXLog.Module.contact, tag,  "insertBlacklists" , "insertBlacklists ,"+blacklist+", rowId:"+rowid);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.contact, tag,  "insertBlacklists" , "insertBlacklists error." , e);
		}finally{
			// If setTransactionSuccessful was not reached, this rolls back every insert of the
			// batch.
			database.endTransaction();
		}
	}
	
	public final void insertBlacklist(Blacklist blacklist) {
		List<Blacklist> list = new ArrayList<Blacklist>();
		list.add(blacklist);
		insertBlacklists(list);
	}
	
	public final synchronized void deleteBlacklists(List<Blacklist> blacklists){
		if(blacklists == null)
			return;
		if(blacklists.isEmpty()){
			return;
		}
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
		    for (Blacklist blacklist : blacklists) {
			    // Removes every row with this username, so duplicate entries go together; count 0
			    // means nothing matched.
			    int count = database.delete("blacklist", "username = ? ", new String[]{blacklist.getUsername()});
				JXLog.d(JXLog.Module.contact, tag,  "deleteBlacklists" , "deleteBlacklists ,"+blacklist+", count:"+count);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.contact, tag,  "deleteBlacklists" , "deleteBlacklists error." , e);
		}finally{
			database.endTransaction();
		}
	}
	
	public static List<Blacklist> getBlacklists(){
		List<Blacklist> result = new ArrayList<Blacklist>();
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return result;
		}
		
		SQLiteDatabase database = helper.getReadableDatabase();
		// The read runs inside a transaction, which the finally ends before it closes the cursor.
		database.beginTransaction();
		Cursor cursor = database.query("blacklist", null, null, null, null, null, null);
		try {
		    while (cursor != null && cursor.moveToNext()) {
				
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String username = cursor.getString(cursor.getColumnIndex("username"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				result.add(new Blacklist(id, username, date));
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.contact, "JXBlackListDao",  "getBlacklists" , "getBlacklists error." , e);
		}finally{
			database.endTransaction();
			cursor.close();
		}
		return result;
	}
	
	public static Blacklist getBlacklist(String username) {
		if(username == null)
			return null;
		
		SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return null;
		}
		
		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = database.query("blacklist", null, "username = ? ", new String[]{username}, null, null, null);
		try {
			// Only the first matching row becomes a Blacklist, and its username is the argument
			// rather than the stored value.
			if(cursor.moveToNext()){
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				return new Blacklist(id, username, date);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.contact, "JXBlackListDao",  "getblBlacklist" , "getBlacklists error." , e);
		}finally{
			cursor.close();
		}
		return null;
	}

}
