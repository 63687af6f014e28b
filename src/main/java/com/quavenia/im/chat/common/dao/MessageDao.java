/*
 * Stores chat messages in the local SQLite "message" table and keeps the matching "conversation"
 * row's summary (type, burn cycle, date, content) in step when messages are removed. Each query or
 * update method gets its helper from getDbHelper, returns an empty list, false or 0 when that
 * helper is null, and catches and logs exceptions from the database work. Rows become typed
 * messages through createMessageFromCursor, which reads msg_type and passes the JSON content to
 * the matching MessageJsonUtil decoder. Deletion paths look up the conversation's newest row by
 * highest _id so the summary can follow what remains. The paged read and saveMessage add a
 * channel_no condition only while JXConfigManager reports being in a session.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.LocationMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class MessageDao extends BaseDao {
	private final String tableName = "message";

	private MessageDao() {
	}

	/**
	 * The holder class delays creating the single instance until getInstance first reads it, and
	 * JVM class initialisation makes that creation happen once even across threads.
	 */
	private static final class SingletonHolder {
		private static final MessageDao instance = new MessageDao();
	}

	public static MessageDao getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Pages backwards through a conversation. With a null messageId it returns the newest pageSize
	 * messages; otherwise it returns the pageSize messages whose _id is below the anchor's row id.
	 * Results come back oldest first. Example: rows with _id 1 to 100, anchor at _id 50, pageSize
	 * 20 gives _id 30 through 49 in ascending order.
	 */
	public static List<JXMessage> getMessageList(long conversationId, String messageId, int pageSize) {
		List<JXMessage> messageList = new ArrayList<JXMessage>();

		SQLiteOpenHelper dbHelper = getDbHelper();
		if (dbHelper == null) {
			return messageList;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = null;
		String orderBy = "_id" + " desc";
		String pageSizeStr = String.valueOf(pageSize);

		//返回messageId之前的消息记录
		try {
			String selection;
			String[] selectionArgs;
			if (messageId != null) {
				// The anchor is found by its message_id string to get its local _id. An unknown
				// anchor gives an empty list rather than the newest page.
				JXMessage message = getMessageById(messageId);
				if (message == null) {
					JXLog.e(JXLog.Module.message, "message", "msglist", "message not found id=" + conversationId + ", messageid=" + messageId);
					return messageList;
				}

				long recid = message.getId();
				selection = "conversation_id=? and _id<?";
				// While in a session only rows tagged with the current channel are returned, which
				// matches the channel_no that saveMessage writes under the same condition.
				if (JXConfigManager.getInstance().isInSession()) {
					selection += " and channel_no= ?";
					selectionArgs = new String[]{String.valueOf(conversationId), String.valueOf(recid), JXConfigManager.getInstance().getChannel()};
				} else {
					selectionArgs = new String[]{String.valueOf(conversationId), String.valueOf(recid)};
				}

			} else {  //返回最后的pageSize条消息
				selection = "conversation_id=?";
				if (JXConfigManager.getInstance().isInSession()) {
					selection += " and channel_no= ?";
					selectionArgs = new String[]{String.valueOf(conversationId), JXConfigManager.getInstance().getChannel()};
				} else {
					selectionArgs = new String[]{String.valueOf(conversationId)};
				}
			}
			// Descending order plus the LIMIT picks the newest pageSize rows below the anchor;
			// pageSize is passed as the limit clause text.
			cursor = db.query("message", null, selection, selectionArgs, null, null, orderBy, pageSizeStr);
			// Walking from the last cursor row back to the first reverses the descending result,
			// so the list is chronological. Rows whose type has no case in createMessageFromCursor
			// come back null and are dropped.
			if (cursor != null && cursor.moveToLast()) {
				do {
					JXMessage message = createMessageFromCursor(cursor);
					if (message != null) {
						messageList.add(message);
					}
				} while (cursor.moveToPrevious());
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "msglist", "get message list exception id=" + conversationId + ", messageid=" + messageId);
			JXLog.e(JXLog.Module.message, "message", "msglist", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messageList;
	}

	/**
	 * True when at least one row has this message_id, in any conversation. False also when the
	 * helper is missing or the query throws.
	 */
	public static boolean messageExists(String messageId) {

		boolean exists = false;

		SQLiteOpenHelper dbHelper = getDbHelper();
		if (dbHelper == null) {
			return false;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = null;

		try {
			cursor = db.query("message", null, "message_id=?", new String[]{messageId}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				exists = true;
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "msgexist", "message exist id=" + messageId);
			JXLog.e(JXLog.Module.message, "message", "msgexist", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Returns the first row matching the string message_id, decoded, or null when there is none,
	 * the helper is missing or decoding throws.
	 */
	private static JXMessage getMessageById(String messageId) {
		JXMessage message = null;

		SQLiteOpenHelper dbHelper = getDbHelper();
		if (dbHelper == null) {
			return null;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = null;
		try {
			cursor = db.query("message", null, "message_id=?", new String[]{messageId}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				message = createMessageFromCursor(cursor);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "getmsg", "id=" + messageId);
			JXLog.e(JXLog.Module.message, "message", "getmsg", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Checks whether messageId is the newest row (highest _id) of the conversation, with no
	 * channel filter. It must run before the row is deleted, because afterwards the newest row is
	 * a different one.
	 */
	private static boolean isLastMessage(SQLiteDatabase db, long conversationId, String messageId) {
		String orderBy = "_id" + " desc";
		String limit = "0,1";
		Cursor cursor = null;

		try {
			cursor = db.query("message", new String[]{"message_id"}, "conversation_id=?", new String[]{String.valueOf(conversationId)}, null, null, orderBy, limit);
			if (cursor != null && cursor.moveToFirst()) {
				String lastMessageId = cursor.getString(cursor.getColumnIndex("message_id"));
				if (messageId.equals(lastMessageId)) {
					return true;
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "islast", "id=" + conversationId + ",msgId=" + messageId);
			JXLog.e(JXLog.Module.message, "message", "islast", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Returns the decoded newest row of the conversation, or null when it has none. The deletion
	 * paths use that null to choose between updating and resetting the conversation summary.
	 */
	private static JXMessage getLastMessage(SQLiteDatabase db, long conversationId) {
		JXMessage message = null;

		String orderBy = "_id" + " desc";
		String limit = "0,1";
		Cursor cursor = null;
		try {
			cursor = db.query("message", null, "conversation_id=?", new String[]{String.valueOf(conversationId)}, null, null, orderBy, limit);
			if (cursor != null && cursor.moveToFirst()) {
				message = createMessageFromCursor(cursor);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "getlast", "id=" + conversationId);
			JXLog.e(JXLog.Module.message, "message", "getlast", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Copies the message's type, burn cycle and date onto both the in-memory conversation and the
	 * conversation row whose _id is message.getConversationId(). Returns the number of rows
	 * updated, 0 on failure.
	 */
	private static int updateConversation(JXConversation conversation, SQLiteDatabase db, JXMessage message) {
		int ret = 0;
		try {
			String body = MessageJsonUtil.getJson(message, false);
			conversation.setMessageType(message.getType());
			conversation.setBarCycle(message.getBarCycle());
			conversation.setDate(message.getDate());
			// The in-memory preview text is filled only for non-burn-after-read text messages with
			// a non-empty JSON body; every other case gets an empty preview. The content column
			// written below still receives the full JSON either way.
			if (JXMessage.NO_BURN_AFTER_READ == message.getBarCycle() && JXMessage.Type.TEXT == conversation.getMessageType() && !TextUtils.isEmpty(body)) {
				conversation.setBody(MessageJsonUtil.getText(body));
			} else {
				conversation.setBody("");
			}
			ContentValues values = new ContentValues();
			values.put("msg_type", message.getType().value());
			values.put("burn", message.getBarCycle());
			values.put("date", message.getDate());
			values.put("content", body);
			ret = db.update("conversation", values, "_id=?", new String[]{String.valueOf(message.getConversationId())});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "updatecv", "conversation=" + conversation + ", msg=" + message);
			JXLog.e(JXLog.Module.message, "message", "updatecv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Used when a deletion leaves the conversation empty: sets type TEXT and an empty body in
	 * memory and in the row, and writes -1 to the burn column. The date is left unchanged.
	 */
	private static int resetConversation(JXConversation conversation, SQLiteDatabase db) {
		int ret = 0;
		try {
			String body = "";
			conversation.setMessageType(JXMessage.Type.TEXT);
			conversation.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
			conversation.setBody(body);
			ContentValues values = new ContentValues();
			values.put("msg_type", JXMessage.Type.TEXT.value());
			values.put("burn", -1);
			values.put("content", body);
			ret = db.update("conversation", values, "_id=?", new String[]{String.valueOf(conversation.getId())});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "updatecv", "conversation=" + conversation);
			JXLog.e(JXLog.Module.message, "message", "updatecv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * JXMessageUtil.createMessage reads the common columns from the current row, then the decoder
	 * chosen by msg_type fills the type-specific fields from the JSON in content. Types without a
	 * case return null.
	 */
	private static JXMessage createMessageFromCursor(Cursor cursor) {
		JXMessage message = null;
		String body = cursor.getString(cursor.getColumnIndex("content"));
		int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
		JXMessage.Type msgType = JXMessage.Type.valueOf(type);
		switch (msgType) {
			// Call and evaluation messages are cast to TextMessage and share the text decoder, so
			// createMessage must return a TextMessage for these types.
			case TEXT:
			case VOICE_CALL:
			case VIDEO_CALL:
			case EVALUATION:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeText((TextMessage) message, body);
				break;
			case IMAGE:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeImage((ImageMessage) message, body);
				break;
			case VOICE:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeVoice((VoiceMessage) message, body);
				break;
			case VIDEO:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeVideo((VideoMessage) message, body);
				break;
			case LOCATION:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeLocation((LocationMessage) message, body);
				break;
			case VCARD:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeVCard((VcardMessage) message, body);
				break;
			case FILE:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeFile((FileMessage) message, body);
				break;
			case RICHTEXT:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeRichText((RichTextMessage) message, body);
				// A rich-text message is marked as having a local file only when its decoded file
				// size is non-zero; a size of 0 gives false.
				if(((RichTextMessage) message).getFilesize() == 0L){
					((RichTextMessage) message).setLocalFile(false);
				} else{
					((RichTextMessage) message).setLocalFile(true);
				}
				break;
			// Notifications are also cast to TextMessage, but decoded with the group-chat
			// notification decoder instead of the text one.
			case NOTIFICATION:
				message = JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeGroupChatNotification(((TextMessage) message), body);
				break;
		}
		return message;
	}

	/**
	 * Counts every row of the conversation with count(*). Unlike getMessageList it applies no
	 * channel filter. Returns 0 when the helper is missing or the query throws.
	 */
	public static int getMessageCount(long conversationId) {
		int count = 0;

		SQLiteOpenHelper dbHelper = getDbHelper();
		if (dbHelper == null) {
			return 0;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("select count(*) from message where conversation_id=?");
			cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(conversationId)});
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "getcount", "cid=" + conversationId);
			JXLog.e(JXLog.Module.message, "message", "getcount", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * 删除消息
	 *
	 * @param conversation 单聊或者群聊会话对象
	 * @param messageId      消息id
	 */
	public static int deleteMessage(JXConversation conversation, String messageId) {
		int ret = 0;
		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			long conversationId = conversation.getId();
			SQLiteDatabase rdb = dbHelper.getReadableDatabase();
			SQLiteDatabase ddb = dbHelper.getWritableDatabase();
			// Whether the target is the newest row must be read before the delete, since
			// afterwards the newest row has already changed.
			boolean lastDeleted = isLastMessage(rdb, conversationId, messageId);
			// The delete matches on message_id only; ret is the number of rows removed, 0 when the
			// id matches nothing.
			ret = ddb.delete("message", "message_id=?", new String[]{messageId});

			// The conversation summary changes only when the newest message was removed: it is
			// rebuilt from the new newest row, or reset when nothing is left.
			if (lastDeleted) {
				JXMessage message = getLastMessage(rdb, conversationId);
				if (message != null) {
					updateConversation(conversation, ddb, message);
				} else {
					resetConversation(conversation, ddb);
				}
			}

		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "delete", "msgId=" + messageId);
			JXLog.e(JXLog.Module.message, "message", "delete", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 按照消息id批量删除消息
	 *
	 * @param conversation     单聊或群聊会话对象
	 * @param messageIdList 需要删除的消息id列表
	 */
	public static int deleteMessages(JXConversation conversation, List<String> messageIdList) {

		String tag = "deletemmsg";
		int count = 0;
		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			long conversationId = conversation.getId();
			SQLiteDatabase rdb = dbHelper.getReadableDatabase();
			SQLiteDatabase ddb = dbHelper.getWritableDatabase();
			String selection = "message_id=?";
			try {
				ddb.beginTransaction();
				// Empty ids are skipped. count grows once per non-empty id processed, not by rows
				// actually removed, so an id matching no row still adds one.
				for (String messageId : messageIdList) {
					if (!TextUtils.isEmpty(messageId)) {
						String[] selectionArgs = {messageId};
						ddb.delete("message", selection, selectionArgs);
						count++;
					}
				}
				// All deletes commit together. If one throws, setTransactionSuccessful is not
				// reached and endTransaction rolls back the whole batch.
				ddb.setTransactionSuccessful();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.message, "message", tag, "delete multi message failed");
				JXLog.e(JXLog.Module.message, "message", tag, e.getMessage(), e);
			} finally {
				ddb.endTransaction();
			}
			// The summary is refreshed after every batch, because any deleted id could have been
			// the newest; an emptied conversation is reset.
			JXMessage message = getLastMessage(rdb, conversationId);
			if (message != null) {
				updateConversation(conversation, ddb, message);
			} else {
				resetConversation(conversation, ddb);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", tag, "messageIdList=" + messageIdList);
			JXLog.e(JXLog.Module.message, "message", tag, e.getMessage(), e);
		}

		return count;
	}

	/**
	 * 标记消息已读
	 *
	 * @return 已读消息数
	 */
	public static int markAsRead(long messageId) {
		int ret = 0;

		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("displayed", 1);
			// The argument is matched against the local _id column, not message_id. Sets displayed
			// to 1 and returns the number of rows updated.
			ret = db.update("message", values, "_id=?", new String[]{String.valueOf(messageId)});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "setread", "id=" + messageId);
			JXLog.e(JXLog.Module.message, "message", "setread", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Inserts a full row and returns the new row id from SQLiteDatabase.insert, which is -1 when
	 * SQLite rejects the insert. Returns 0 when the helper is missing or an exception is thrown.
	 */
	public static long saveMessage(JXMessage message) {
		long rowId = 0;

		try {
			String username;
			// username holds the other party: the recipient for outgoing messages, the sender for
			// incoming ones.
			if (message.isSend()) {
				username = message.getTo();
			} else {
				username = message.getFrom();
			}
			String body = MessageJsonUtil.getJson(message, false);

			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}

			int record = message.isRecord() ? 1 : 0;

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("conversation_id", message.getConversationId());
			values.put("username", username);
			values.put("content", body);
			values.put("record", record);
			values.put("date", message.getDate());
			values.put("direction", message.getDirect().value());
			values.put("chat_type", message.getChatType().value());
			values.put("msg_type", message.getType().value());
			values.put("delivery_required", message.getDeliveryRequired());
			values.put("display_required", message.getDisplayRequired());
			values.put("status", message.getStatus().value());
			values.put("displayed", message.getDisplayed());
			values.put("burned", message.getBurned());
			values.put("burn", message.getBarCycle());
			values.put("message_id", message.getMessageId());
			// session_id is written only when non-empty; otherwise the column is left out of the
			// insert.
			if(!TextUtils.isEmpty(message.getSessionId())){
				values.put("session_id",message.getSessionId());
			}
			// channel_no is written only while in a session. getMessageList adds its channel
			// filter under the same check.
			if (JXConfigManager.getInstance().isInSession()) {
				values.put("channel_no", JXConfigManager.getInstance().getChannel());
			}
			rowId = db.insert("message", null, values);

		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "save", e.getMessage(), e);
		}
		return rowId;
	}

	/**
	 * 更新消息状态
	 *
	 * @param message 消息
	 * @return 1 更新成功 0 更新失败
	 */
	public static int updateMessageStatus(JXMessage message) {
		// Updates by the local row id from message.getId(), not message_id; an id that matches no
		// row changes nothing and returns 0. Only the status column is written.
		return updateStatus(message.getId(), message.getStatus());
	}

	/**
	 * 用户更新消息状态
	 *
	 * @return 1 更新成功 0 更新失败
	 */
	private static int updateStatus(long recid, JXMessage.Status status) {
		int ret = 0;
		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("status", status.value());
			ret = db.update("message", values, "_id=?", new String[]{String.valueOf(recid)});

		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "updatestatus", "id=" + recid + ",status=" + status);
			JXLog.e(JXLog.Module.message, "message", "updatestatus", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Sets burned to 1 and replaces the stored content with the message's current JSON, matching
	 * on the local _id. Whatever the in-memory message holds at call time becomes the stored body.
	 */
	public static int markBurned(JXMessage message) {
		int ret = 0;
		try {
			long recid = message.getId();
			String body = MessageJsonUtil.getJson(message, false);

			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("burned", 1);
			values.put("content", body);
			ret = db.update("message", values, "_id=?", new String[]{String.valueOf(recid)});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "setburn", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Turns every message still SENDING or DOWNLOADING into FAILED, except notification,
	 * voice-call and video-call types, and returns how many rows changed.
	 */
	public static int markSendingAsFailed() {
		int ret = 0;

		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("status", JXMessage.Status.FAILED.value());
			StringBuffer where = new StringBuffer();
			where.append("(status=? or status=?) and msg_type not in (?,?,?)");
			// The argument order must follow the placeholders: the two statuses first, then the
			// three excluded types.
			String[] selectionArgs = new String[]{String.valueOf(JXMessage.Status.SENDING.value()), String.valueOf(JXMessage.Status.DOWNLOADING.value())
					, String.valueOf(JXMessage.Type.NOTIFICATION.value()),String.valueOf(JXMessage.Type.VOICE_CALL.value()), String.valueOf(JXMessage.Type.VIDEO_CALL.value())};
			ret = db.update("message", values, where.toString(), selectionArgs);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "setfailed", e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * 删除指定会话的所有消息
	 *
	 * @param conversation 需要删除消息的会话对象
	 * @return 删除个数
	 */
	public static int deleteMessagesOfConversation(JXConversation conversation) {
		// Deletes all the conversation's rows but leaves the conversation summary row untouched.
		return deleteByConversation(conversation, false);
	}

	/**
	 * 清空会话内容,
	 *
	 * @param conversation 需要清空的会话对象
	 * @return 删除个数
	 */
	public static int clearConversation(JXConversation conversation) {
		// Deletes all the conversation's rows and then blanks the conversation summary, including
		// its date.
		return deleteByConversation(conversation, true);
	}

	/**
	 * resetCv chooses whether the conversation row is cleared after the delete. The return is rows
	 * deleted, even when the clear fails, because clearConversationInfo catches its own errors.
	 */
	private static int deleteByConversation(JXConversation conversation, boolean resetCv) {
		int ret = 0;
		try {
			long conversationId = conversation.getId();
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ret = db.delete("message", "conversation_id=?", new String[]{String.valueOf(conversationId)});

			if (resetCv) {
				clearConversationInfo(conversation, db);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "deletebycv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Sets type TEXT and date 0 in memory and in the row, and writes -1 to burn and an empty
	 * string to content. Unlike resetConversation, it also zeroes the date.
	 */
	private static int clearConversationInfo(JXConversation conversation, SQLiteDatabase db) {
		int ret = 0;
		try {
			String body = "";
			conversation.setMessageType(JXMessage.Type.TEXT);
			conversation.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
			conversation.setDate(0L);
			ContentValues values = new ContentValues();
			values.put("msg_type", JXMessage.Type.TEXT.value());
			values.put("burn", -1);
			values.put("date", 0);
			values.put("content", body);
			ret = db.update("conversation", values, "_id=?", new String[]{String.valueOf(conversation.getId())});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "clearcv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 删除指定聊天类型的消息
	 */
	public static int deleteByChatType(JXMessage.ChatType chatType) {
		int ret = 0;
		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ret = db.delete("message", "chat_type=?", new String[]{String.valueOf(chatType.value())});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "deletebychat", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Removes evaluation-type messages whose burned column is 0, in every conversation, and
	 * returns the number of rows removed.
	 */
	public static int deleteUnevaluatedMessages() {
		int ret = 0;

		try {
			SQLiteOpenHelper dbHelper = getDbHelper();
			if (dbHelper == null) {
				return 0;
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ret = db.delete("message", "msg_type=? and burned=?", new String[]{String.valueOf(JXMessage.Type.EVALUATION.value()), "0"});
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "message", "delete unevaluate message", e.getMessage(), e);
		}
		return ret;
	}
}
