/*
 * Keeps a conversation's in-memory state and writes selected changes through to the database:
 * appends and unread counts, pins, read marks and deletions. The message list is shared with
 * callers, and pages loaded from the database go at its head so it stays oldest first. Removal
 * methods also clear the global message cache through ConversationManager, so the two stay in
 * step. compareTo supplies the conversation list's order.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.dao.ConversationDb;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.manager.ConversationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A conversation: one row of the conversation table and its live message list, oldest first.
 * The key is the peer's user name, the group or chat room id, or the suborgId of a
 * customer-service conversation. Pinned conversations sort first, then the newest.
 */
public class JXConversation implements Comparable<JXConversation> {

	/** A customer-service session's state, stored by its code. */
	public static enum SessionStatus {
		Deactived(1), Waiting(2), Actived(3), Agent_Offline(4), ROBOT_Service(5);

		private int value;

		private SessionStatus(int value) {
			this.value = value;
		}

		public final int value() {
			return value;
		}

		/** An unknown code means no open session. */
		public static SessionStatus valueOf(int value) {
			// Searches the constants one by one for the code; for example, 3 returns Actived,
			// while 0 or 9 match nothing and fall through to Deactived.
			for (SessionStatus status : values()) {
				if (status.value == value) {
					return status;
				}
			}
			return Deactived;
		}
	}

	/**
	 * Row id in the conversation table; it is 0 until the conversation is stored. Every
	 * ConversationDb call below uses it as the key, so those calls pass 0 for an unstored
	 * conversation.
	 */
	private long id;
	private String username;
	private List<JXMessage> messageList;
	private JXMessage.ChatType chatType;
	/**
	 * Counted apart from messageList: the constructor takes the two separately, add and remove
	 * change the count by one, and loadMoreMessages leaves it alone, so it need not equal the list
	 * size.
	 */
	private int messageCount;
	private JXMessage.Type messageType = JXMessage.Type.TEXT;
	private String body = "";
	private int barCycle = JXMessage.NO_BURN_AFTER_READ;
	private long date;
	/**
	 * 1 when pinned and 0 otherwise, and isTop tests for exactly 1; topTime holds the pin moment
	 * from System.currentTimeMillis when set through setTop(boolean), and 0 after unpinning.
	 */
	private int top;
	private long topTime;
	private int unreadCount;
	private String sessionId;
	private SessionStatus sessionStatus = SessionStatus.Deactived;
	private String subject;
	private String skillsId;
	private String suborgId;
	private String pid;
	private String storeId;
	private String logoUrl;
	/** Whether the visitor may still rate the session; the agent's kick takes it away. */
	private boolean evaluated;
	private String nickname;
	private String ip;
	private String ipLocator;
	private String sequence;
	private String customerId;
	private String channel;

	public JXConversation(long id, String username, List<JXMessage> messages, JXMessage.ChatType chatType,
			int messageCount) {
		this.id = id;
		this.username = username;
		// A null list is replaced by an empty ArrayList, so the list is never null after
		// construction, though setMessageList can still store null.
		this.messageList = messages != null ? messages : new ArrayList<JXMessage>();
		this.chatType = chatType;
		this.messageCount = messageCount;
	}

	/** A conversation not stored yet. */
	public JXConversation(String username, JXMessage.ChatType chatType) {
		this(0, username, null, chatType, 0);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public String getKey() {
		return username;
	}

	public JXMessage.ChatType getChatType() {
		return chatType;
	}

	public List<JXMessage> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<JXMessage> messageList) {
		this.messageList = messageList;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	/** Appends the message; one received and not yet read counts as unread. */
	public void addMessage(JXMessage message) {
		// messageCount rises for every message, read or not, and is not written to the database
		// here.
		messageList.add(message);
		messageCount++;
		// Only a received, unread message raises unreadCount, and the stored count is written only
		// when id is above 0, so an unstored conversation counts in memory alone.
		if (message.isReceive() && !message.isRead()) {
			unreadCount++;
			if (id > 0) {
				ConversationDb.updateUnreadCount(id, unreadCount);
			}
		}
	}

	/** Takes the message out of the list, the message cache and the database, with its files. */
	public void removeMessage(String messageId) {
		// Stops at the first matching id; on a miss, the list and count stay unchanged, but the
		// cache and database deletes below still run.
		for (Iterator<JXMessage> it = messageList.iterator(); it.hasNext();) {
			JXMessage message = it.next();
			if (messageId.equals(message.getMessageId())) {
				it.remove();
				messageCount--;
				message.deleteAttachment();
				break;
			}
		}
		ConversationManager.removeMessage(messageId);
		MessageDao.deleteMessage(this, messageId);
	}

	/** Empties the conversation, in memory and in the database. */
	public void removeAllMessages() {
		// Ids are taken out of the global cache before clear() below discards the list that holds
		// them; the database call then empties the stored conversation.
		for (JXMessage message : messageList) {
			ConversationManager.removeMessage(message.getMessageId());
		}
		messageList.clear();
		messageCount = 0;
		MessageDao.clearConversation(this);
	}

	/** Drops the satisfaction requests that were not answered. */
	public void removeUnevaluatedMessage() {
		for (Iterator<JXMessage> it = messageList.iterator(); it.hasNext();) {
			JXMessage message = it.next();
			// Matches evaluation messages that have no answer; each one removed here also leaves
			// the global message cache.
			if (message.isEvaluation() && !message.hasEvaluated()) {
				it.remove();
				ConversationManager.removeMessage(message.getMessageId());
			}
		}
		MessageDao.deleteUnevaluatedMessages();
	}

	public void setEvaluated(boolean evaluated) {
		this.evaluated = evaluated;
	}

	public JXMessage.Type getMessageType() {
		return messageType;
	}

	public void setMessageType(JXMessage.Type messageType) {
		this.messageType = messageType;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getBarCycle() {
		return barCycle;
	}

	public void setBarCycle(int barCycle) {
		this.barCycle = barCycle;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isTop() {
		return top == 1;
	}

	/** Pins the conversation to the top of the list, or unpins it. */
	public void setTop(boolean isTop) {
		// Writes the database first, then memory; topTime records the pin moment so a later pin
		// sorts ahead of an earlier one, and unpinning resets it to 0.
		ConversationDb.setTop(id, isTop);
		top = isTop ? 1 : 0;
		topTime = isTop ? System.currentTimeMillis() : 0;
	}

	/** Marks its messages read. */
	public void markAllMessagesAsRead() {
		// Zeroes only the in-memory count; the JXMessage objects in the list are not changed here.
		ConversationDb.setRead(id);
		unreadCount = 0;
	}

	/** The page of stored messages before the given one, put at the head of the list. */
	public List<JXMessage> loadMoreMessages(String beforeMessageId) {
		// The page size comes from AppSettings, and the page is inserted at index 0 in the order
		// returned, so it must already be oldest first for the list to stay ordered.
		List<JXMessage> page = MessageDao.getMessageList(id, beforeMessageId, AppSettings.getInstance().getLoadMessageSize());
		messageList.addAll(0, page);
		return page;
	}

	/**
	 * Raw setter for restoring stored state: unlike setTop(boolean), it writes no database row and
	 * leaves topTime unchanged.
	 */
	public void setTop(int top) {
		this.top = top;
	}

	public void setTopTime(long topTime) {
		this.topTime = topTime;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public SessionStatus getSessionStatus() {
		return sessionStatus;
	}

	public void setSessionStatus(SessionStatus sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSkillsId() {
		return skillsId;
	}

	public void setSkillsId(String skillsId) {
		this.skillsId = skillsId;
	}

	public String getSuborgId() {
		return suborgId;
	}

	public void setSuborgId(String suborgId) {
		this.suborgId = suborgId;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getIpLocator() {
		return ipLocator;
	}

	public void setIpLocator(String ipLocator) {
		this.ipLocator = ipLocator;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getCustomerId() {
		return customerId;
	}

	/**
	 * getChannelString and getChannelNo both return the same channel string.
	 */
	public String getChannelString() {
		return channel;
	}

	public String getChannelNo() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	@Override
	public int compareTo(JXConversation another) {
		// Pinned conversations come first: with this top 1 and the other 0, the result is 0 - 1 =
		// -1, so this one sorts earlier.
		if (top != another.top) {
			return another.top - top;
		}
		// Among pinned conversations, the later pin sorts first, because the arguments of
		// Long.compare are swapped to give descending order.
		if (top == 1 && topTime != another.topTime) {
			return Long.compare(another.topTime, topTime);
		}
		// Otherwise the newest date comes first; for example, date 200 sorts before 100, and
		// topTime is ignored for unpinned conversations.
		return Long.compare(another.date, date);
	}

	@Override
	public String toString() {
		// Leaves out message contents and visitor details such as ip and nickname.
		return "JXConversation{id=" + id + ", username=" + username + ", chatType=" + chatType + ", sessionId="
				+ sessionId + ", sessionStatus=" + sessionStatus + ", unreadCount=" + unreadCount + "}";
	}
}
