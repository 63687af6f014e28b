/*
 * Stores contacts in the contact table keyed by jid, holding each contact's nickname and username.
 * The singleton's insert, update and delete methods are synchronized on that instance and process
 * a whole list in one transaction, so a thrown exception rolls back the batch. The single insert
 * wraps its contact in a one-element list. The static readers rebuild JXContact objects through
 * the setters, and return an empty list or null when the helper from getOpenHelper is missing.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class ContactDao extends BaseDao {
	
	/**
	 * Inner class to ensure thread safe singleton.
	 */
	private static final class InstanceHolder {
		private static final ContactDao INSTANCE = new ContactDao();
	}
	private final String tag = "JXContactDao";
	
	private ContactDao(){
	}
	
	public static ContactDao getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	public final void insertContact(JXContact contact) {
		List<JXContact> list = new ArrayList<JXContact>();
		list.add(contact);
		insertContacts(list);
	}
	
	/**
	 * There is no empty-list check here; an empty list just opens and commits a transaction that
	 * writes nothing.
	 */
	public final synchronized void insertContacts(List<JXContact> jxContacts){
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
		    for (JXContact contact : jxContacts) {
		    	// Contacts with a null or empty jid are skipped with a warning while the rest of
		    	// the batch is still inserted. A null nickname or username is left out of the row.
		    	if(!TextUtils.isEmpty(contact.getJid())){
		    		ContentValues values = new ContentValues();
				    values.put("jid", contact.getJid());
				    if(contact.getNickname() != null)
						values.put("nickname", contact.getNickname());
				    if(contact.getUsername() != null)
					    values.put("username", contact.getUsername());
				    // A failed insert returns rowId -1 without throwing, so it is only logged and
				    // the batch still commits.
				    long rowid = database.insert("contact", null, values);
					JXLog.d(JXLog.Module.contact, tag,  "insertContacts" , "insertContacts ,"+contact+", rowId:"+rowid);
		    	}else{
		    		JXLog.w(JXLog.Module.contact, tag,  "insertContacts" , "contact jid is null!");
		    	}
			    
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.contact, tag,  "insertContacts" , "insertContacts error." , e);
			e.printStackTrace();
		}finally{
			database.endTransaction();
		}
	}
	
	public final synchronized void deleteContacts(List<JXContact> contacts){
		if(contacts == null)
			return;
		if(contacts.isEmpty()){
			return;
		}
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
		    for (JXContact contact : contacts) {
			    // Removes every row with this jid; count 0 means none matched.
			    int count = database.delete("contact", "jid = ? ", new String[]{contact.getJid()});
				JXLog.d(JXLog.Module.contact, tag,  "deleteContacts" , "deleteContacts ,"+contact+", count:"+count);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.contact, tag,  "deleteContacts" , "deleteContacts error." , e);
			e.printStackTrace();
		}finally{
			database.endTransaction();
		}
	}
	
	public final synchronized void updateContacts(List<JXContact> contacts){
		if(contacts.isEmpty()){
			return;
		}
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return;
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
		    for (JXContact contact : contacts) {
			    ContentValues values = new ContentValues();
			    // Both columns are always put, so a null nickname or username overwrites the
			    // stored value with NULL, unlike the insert path, which leaves nulls out.
			    values.put("nickname", contact.getNickname());
			    values.put("username", contact.getUsername());
			    // count 0 means no row had this jid, and nothing is inserted in its place.
			    int count = database.update("contact", values, "jid = ? ", new String[]{contact.getJid()});
				JXLog.d(JXLog.Module.contact, tag,  "updateContacts" , "updateContacts ,"+contact+", count:"+count);
		    }
		    database.setTransactionSuccessful();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.contact, tag,  "updateContacts" , "updateContacts error." , e);
			e.printStackTrace();
		}finally{
			database.endTransaction();
		}
	}
	
	public static List<JXContact> getContacts(){
		List<JXContact> result = new ArrayList<JXContact>();
        
        SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return result;
		}
		
		SQLiteDatabase database = helper.getReadableDatabase();
		database.beginTransaction();
		Cursor cursor = database.query("contact", null, null, null, null, null, null);
		if(cursor != null){
			try {
				String jid = null;
				String username = null;
				String nickname = null;
				// The loop reuses these variables, but each row gets a new JXContact, so list
				// entries never share an object.
				JXContact contact;
			    while (cursor.moveToNext()) {
					jid = cursor.getString(cursor.getColumnIndex("jid"));
					username = cursor.getString(cursor.getColumnIndex("username"));
					nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			    	contact = new JXContact();
			    	contact.setJid(jid);
			    	contact.setNickname(nickname);
			    	contact.setUsername(username);
					result.add(contact);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.contact, "JXContactDao",  "getContacts" , "getContacts error." , e);
				e.printStackTrace();
			}finally{
				cursor.close();
				database.endTransaction();
			}
		}
		return result;
	}
	
	public static JXContact getContact(String jid) {
		SQLiteOpenHelper helper= getOpenHelper();
		
		if(helper == null){
			return null;
		}
		
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.query("contact", null, "jid = ? ", new String[]{jid}, null, null, null);
		try {	
			if(cursor == null)
				return null;
            // The logged count covers every row with this jid, though only the first one is
            // returned.
            JXLog.d(JXLog.Module.contact, "JXContactDao",  "getContact" , "getContact jid :"+jid+" ,count:"+ cursor.getCount());
			if(cursor.moveToNext()){
				String username = cursor.getString(cursor.getColumnIndex("username"));
				String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
				JXContact contact = new JXContact();
			    // The returned jid is the argument itself, not the stored column.
			    contact.setJid(jid);
			    contact.setNickname(nickname);
			    contact.setUsername(username);
				return contact;
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.contact, "JXContactDao",  "getContact" , "getContact error, jid:" + jid, e);
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return null;
	}

}
