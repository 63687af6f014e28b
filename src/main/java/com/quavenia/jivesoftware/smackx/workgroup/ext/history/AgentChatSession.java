/*
 * Extends Smack's agent chat-session record with public mutable fields. The constructor fills chat
 * type and moderator, setLocationInfo fills the five location fields in one call, and setEvaluate
 * sets the survey flag.
 */
package com.quavenia.jivesoftware.smackx.workgroup.ext.history;

import java.util.Date;

/**
 * A past chat session as the agent's history lists it, with its chat type, moderator, where the
 * visitor came from and whether a satisfaction survey was sent.
 */
public class AgentChatSession extends org.jivesoftware.smackx.workgroup.ext.history.AgentChatSession {

	public int chatType;
	public String moderator;
	/**
	 * These five fields stay null until setLocationInfo runs, and evaluate stays false until
	 * setEvaluate is called.
	 */
	public String ip;
	public String ipLocator;
	public String sequence;
	public String resource;
	public String channelNo;
	public boolean evaluate;

	public AgentChatSession(Date date, long duration, String visitorsName, String visitorsEmail, String sessionID,
			String question, int chatType, String moderator) {
		super(date, duration, visitorsName, visitorsEmail, sessionID, question);
		this.chatType = chatType;
		this.moderator = moderator;
	}

	public void setLocationInfo(String ip, String ipLocator, String sequence, String resource, String channelNo) {
		this.ip = ip;
		this.ipLocator = ipLocator;
		this.sequence = sequence;
		this.resource = resource;
		this.channelNo = channelNo;
	}

	public void setEvaluate(boolean evaluate) {
		this.evaluate = evaluate;
	}
}
