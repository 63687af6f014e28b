/*
 * Contact roster callbacks: invitations, acceptance and refusal arrive one username at a time,
 * while additions and deletions arrive as lists, so one call may cover several contacts. Status
 * changes carry both a status string and an online flag, and a separate no-argument call marks the
 * contact list as loaded.
 */
package com.quavenia.im.callback;

import java.util.List;

public interface JXContactListener {
	
	/**
	 * Invoked when contact invites you to be friends
	 * @param username jid of contact
	 */
	void processContactInivited(String username);
	
	/**
	 * Invoked when contact accepts you
	 * @param username  
	 */
	void processContactAgree(String username);
	
	/**
	 * Invoked when contact refuses to add you in contact list
	 * @param username
	 */
	void processContactRefused(String username);
	
	/**
	 * Invoked when contact is added
	 * @param usernameList
	 */
	void processContactAdded(List<String> usernameList);
	
	/**
	 * Invoked when contact deletes you in contact list
	 * @param usernameList 
	 */
	void processContactDeleted(List<String> usernameList);
	
	/**
	 * Invoked when contact status is changed.
	 */
	void processContactStatus(String username, String status, boolean online);
	
	/**
	 * Invoked when contact list is loaded
	 */
	void processContactsLoaded();	
	

}
