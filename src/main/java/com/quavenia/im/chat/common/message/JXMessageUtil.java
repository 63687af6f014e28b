/*
 * Builds, checks, sorts and stores chat messages as static helpers with no instance state. Each
 * createSend* method asks createMessage(Type) for the matching subclass, and createSendMessage
 * then fills the common fields with agent or user defaults, depending on AgentMode.
 * setMessageFeatures sets the receipt flags from UserSettings, and type-specific fields such as
 * file path, size and duration are added last. checkMessage is the gate for a finished outgoing
 * message: it compares its local file and fields against limits in AppSettings and returns 0 or a
 * numeric code. Other helpers rebuild messages from database rows, classify incoming XMPP stanzas,
 * save local notifications through JXChatManager or a JXConversation, and stream-copy files;
 * session, configuration and mode are read from singletons on each call.
 */
package com.quavenia.im.chat.common.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.UserSettings;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Direction;
import com.quavenia.im.chat.common.message.JXMessage.Status;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class JXMessageUtil {
	/**
	 * Component tag passed to every JXLog call in this class, so all of its log lines share one
	 * identifier.
	 */
	private static final String sClassName  = "msgutil";
	
	/*************************************
	 * 
	 *   创建待发送消息
	 * 
	 ************************************/
	
	/**
	 * 创建文本或消息/礼物/表情发送消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param content 消息/礼物/表情内容
	 * @return 返回文本消息
	 */
	public static TextMessage createSendTextMessage(ChatType chatType, String key, String content) {
        // -1 fills the burn-after-read cycle; the user-mode builder keeps it for single chats and
        // replaces it with NO_BURN_AFTER_READ for group, chatroom and customer-service chats.
        return createSendTextMessage(chatType, key, content, -1);
    }
	
	/**
	 * 创建文本消息或礼物/表情发送消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param content 消息/礼物/表情内容
	 * @param barCycle 阅后即焚周期
	 * @return 返回文本消息
	 */
	public static TextMessage createSendTextMessage(ChatType chatType, String key, String content, int barCycle) {
		// The cast below holds because createMessage maps TEXT to a TextMessage; content is set
		// after the shared fields and is not checked here, so an empty text only fails later in
		// checkMessage with 1305.
		JXMessage.Type type = Type.TEXT;
		TextMessage message = (TextMessage)createSendMessage(chatType, key, type, barCycle);
		message.setContent(content);
		
		return message;
	}
	
	/**
	 * 创建图片消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 图片文件对象
	 * @return 返回图片消息
	 */
	public static ImageMessage createSendImageMessage(ChatType chatType, String key, File file) {
        return createSendImageMessage(chatType, key, file, -1);
    }


	/**
	 * 创建图片消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 图片文件对象
	 * @return 返回图片消息
	 */
	public static ImageMessage createSendImageMessage(ChatType chatType, String key, File file, int barCycle) {
        // A null file is logged and yields null, so callers must check the result; a path that
        // does not exist still passes, since File.length() reports 0 for it and existence is left
        // to checkMessage.
        if(file == null) {
            JXLog.e(Module.message, sClassName, "createimg", "File object is null");
            return null;
        }

        JXMessage.Type type = Type.IMAGE;
		ImageMessage message = (ImageMessage)createSendMessage(chatType, key, type, barCycle);
		// Name, absolute path and byte length are captured once, when the message is created;
		// checkMessage later re-opens the file by this absolute path, so replacing the file in
		// between changes what gets validated.
		String fileName = file.getName();
		String fileUrl = file.getAbsolutePath();
		long size = file.length();
		message.setFilename(fileName);
		message.setLocalUrl(fileUrl);
		message.setFilesize(size);
		
		return message;
	}
	
	/**
	 * 创建语音消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 语音文件对象
	 * @param duration 语音时长
	 * @return 语音消息
	 */
	public static VoiceMessage createSendVoiceMessage(ChatType chatType, String key, File file, int duration) {
        return createSendVoiceMessage(chatType, key, file, duration, -1);
    }
	
	/**
	 * 创建语音消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 语音文件对象
	 * @param duration 语音时长
	 * @return 语音消息
	 */
	public static VoiceMessage createSendVoiceMessage(ChatType chatType, String key, File file, int duration, int barCycle) {
        if(file == null) {
            JXLog.e(Module.message, sClassName, "createvoice", "File object is null");
            return null;
        }

        JXMessage.Type type = Type.VOICE;
		VoiceMessage message = (VoiceMessage)createSendMessage(chatType, key, type, barCycle);
		String fileName = file.getName();
		String fileUrl = file.getAbsolutePath();
		long size = file.length();
		message.setFilename(fileName);
		message.setLocalUrl(fileUrl);
		message.setFilesize(size);
		// Duration is stored as given; checkMessage only enforces a limit for recorded voice and
		// compares the value against milliseconds, as in verifyDuration.
		message.setDuration(duration);
		
		return message;
	}
	
	/**
	 * 创建视频消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 视频文件对象
	 * @param duration 视频长度
	 * @return 视频消息
	 */
	public static VideoMessage createSendVideoMessage(ChatType chatType, String key, File file, int duration) {
        // Same -1 default for the burn cycle as the other short overloads.
        return createSendVideoMessage(chatType, key, file, duration, -1);
    }

	/**
	 * 创建视频消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 视频文件对象
	 * @param duration 视频长度
	 * @return 视频消息
	 */
	public static VideoMessage createSendVideoMessage(ChatType chatType, String key, File file, int duration, int barCycle) {
        if(file == null) {
            JXLog.e(Module.message, sClassName, "createvideo", "File object is null");
            return null;
        }

        JXMessage.Type type = Type.VIDEO;
		VideoMessage message = (VideoMessage)createSendMessage(chatType, key, type, barCycle);
		String fileName = file.getName();
		String fileUrl = file.getAbsolutePath();
		long size = file.length();
		message.setFilename(fileName);
		message.setLocalUrl(fileUrl);
		message.setFilesize(size);
		// Unlike voice, checkMessage applies the duration limit to every video message, whether or
		// not it is marked as recorded.
		message.setDuration(duration);
		
		return message;
	}
	
	/**
	 * 创建地理位置消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param label 地址信息
	 * @param lat 纬度
	 * @param lng 经度
	 * @return
	 */
	public static LocationMessage createSendLocationMessage(ChatType chatType, String key, String label, double lat, double lng) {
        return createSendLocationMessage(chatType, key, label, lat, lng, -1);
    }

	/**
	 * 创建地理位置消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param label 地址信息
	 * @param lat 纬度
	 * @param lng 经度
	 * @return
	 */
	public static LocationMessage createSendLocationMessage(ChatType chatType, String key, String label, double lat, double lng, int barCycle) {
        // Label and coordinates are stored raw with no range or null checks, and checkMessage
        // applies no checks to LOCATION either.
        JXMessage.Type type = Type.LOCATION;
		LocationMessage message = (LocationMessage)createSendMessage(chatType, key, type, barCycle);
		message.setLabel(label);
		message.setLatitude(lat);
		message.setLongitude(lng);
		
		return message;
	}
	
	/**
	 * 创建名片消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param name 名片名称
	 * @param file 名片内容文件，vcard格式
	 * @return 
	 */
	public static VcardMessage createSendVcardMessage(ChatType chatType, String key, String name, File file) {
        return createSendVcardMessage(chatType, key, name, file, -1);
    }


	/**
	 * 创建名片消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param name 名片名称
	 * @param file 名片内容文件，vcard格式
	 * @return
	 */
	public static VcardMessage createSendVcardMessage(ChatType chatType, String key, String name, File file, int barCycle) {
        // checkMessage accepts only a "vcf" suffix for this file and uses the general file size
        // limit, so other extensions are rejected at send time rather than here.
        if(file == null) {
            JXLog.e(Module.message, sClassName, "createvcd", "File object is null");
            return null;
        }

        JXMessage.Type type = Type.VCARD;

		VcardMessage message = (VcardMessage)createSendMessage(chatType, key, type, barCycle);
		String fileName = file.getName();
		String fileUrl = file.getAbsolutePath();
		long size = file.length();
		// The display name is stored separately from the file name, so the two can differ.
		message.setName(name);
		message.setFilename(fileName);
		message.setLocalUrl(fileUrl);
		message.setFilesize(size);
		
		return message;
	}
	
	/**
	 * 创建文件消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 文件对象
	 * @return
	 */
	public static FileMessage createSendFileMessage(ChatType chatType, String key, File file) {
        return createSendFileMessage(chatType, key, file, -1);
    }

	/**
	 * 创建文件消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param file 文件对象
	 * @return
	 */
	public static FileMessage createSendFileMessage(ChatType chatType, String key, File file, int barCycle) {
        if(file == null) {
            JXLog.e(Module.message, sClassName, "createfile", "File object is null");
            return null;
        }

        // The file's extension is checked against AppSettings.getFileSuffix only in checkMessage,
        // after the existence and size checks.
        JXMessage.Type type = Type.FILE;
		FileMessage message = (FileMessage)createSendMessage(chatType, key, type, barCycle);
		String fileName = file.getName();
		String fileUrl = file.getAbsolutePath();
		long size = file.length();
		message.setFilename(fileName);
		message.setLocalUrl(fileUrl);
		message.setFilesize(size);
		
		return message;
	}
	
	/**
	 * 创建富文本消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param title 标题
	 * @param content 内容
	 * @param url 点击跳转链接
	 * @param file 图片文件对象
	 * @return
	 */
	public static RichTextMessage createSendRichMessage(ChatType chatType, String key, String title, String content, String url, File file) {
        return createSendRichMessage(chatType, key, title, content, url, file, -1);
    }

	/**
	 * 创建富文本消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param title 标题
	 * @param content 内容
	 * @param url 点击跳转链接
	 * @param file 图片文件对象
	 * @return
	 */
	public static RichTextMessage createSendRichMessage(ChatType chatType, String key, String title, String content, String url, File file, int barCycle) {
        // Title and content get the same emptiness checks that checkMessage repeats (1304 and
        // 1305), so a bad rich message is refused before any object is built.
        if(TextUtils.isEmpty(title)) {
            JXLog.e(Module.message, sClassName, "createrich", "title is empty");
            return null;
        }

        if(TextUtils.isEmpty(content)) {
            JXLog.e(Module.message, sClassName, "createrich", "content is empty");
            return null;
        }

        if(file == null) {
            JXLog.e(Module.message, sClassName, "createrich", "File object is null");
            return null;
        }
		
		JXMessage.Type type = Type.RICHTEXT;
		RichTextMessage message = (RichTextMessage)createSendMessage(chatType, key, type, barCycle);
		String fileName = file.getName();
		String fileUrl = file.getAbsolutePath();
		long size = file.length();
		message.setFilename(fileName);
		// The image path goes into the local-image field rather than a local URL; checkMessage
		// reads it through getLocalImageUrl when isLocalFile() is true.
		message.setLocalImageUrl(fileUrl);
		message.setFilesize(size);
		message.setTitle(title);
		message.setContent(content);
		message.setUrl(url);
		
		return message;
	}
	
	/**
	 * 创建富文本消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param title 标题
	 * @param content 内容
	 * @param url 点击跳转链接
	 * @param remoteUrl 图片地址
	 * @return
	 */
	public static RichTextMessage createSendRichMessage(ChatType chatType, String key, String title, String content, String url, String remoteUrl) {
        // Remote-image variant: no file is involved, so only title and content are required.
        return createSendRichMessage(chatType, key, title, content, url, remoteUrl, -1);
    }

	/**
	 * 创建富文本消息
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param title 标题
	 * @param content 内容
	 * @param url 点击跳转链接
	 * @param remoteUrl 图片地址
	 * @return
	 */
	public static RichTextMessage createSendRichMessage(ChatType chatType, String key, String title, String content, String url, String remoteUrl, int barCycle) {
        if(TextUtils.isEmpty(title)) {
            JXLog.e(Module.message, sClassName, "createrich", "title is empty");
            return null;
        }
        if(TextUtils.isEmpty(content)) {
            JXLog.e(Module.message, sClassName, "createrich", "content is empty");
            return null;
        }
		JXMessage.Type type = Type.RICHTEXT;
		RichTextMessage message = (RichTextMessage) createSendMessage(chatType, key, type, barCycle);
		message.setTitle(title);
		message.setContent(content);
		message.setUrl(url);
		message.setRemoteImageUrl(remoteUrl);
        // Marking the image as not local makes checkMessage skip the suffix, existence and
        // empty-file checks, because the picture is referenced by remoteUrl instead.
        message.setLocalFile(false);
		return message;
	}
	
	/**
	 * 创建发送消息对象
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param type 消息类型
	 * @return
	 */
	private static JXMessage createSendMessage(ChatType chatType, String key, JXMessage.Type type, int barCycle) {
		// AgentMode is read on each call, so a mode change affects only messages created
		// afterwards.
		if(AgentMode.isAgent())
			return createSendMessageByAgentClient(chatType, key, type, barCycle);
		else
			return createSendMessageByUserClient(chatType, key, type, barCycle);
	}
	
	/**
	 * 创建普通用户发送消息对象
	 * @param chatType 聊天类型
	 * @param key 接收者账号
	 * @param type 消息类型
	 * @return
	 */
	private static JXMessage createSendMessageByUserClient(ChatType chatType, String key, JXMessage.Type type, int barCycle) {
		// Every send builder passes a type that createMessage supports, so msg is non-null here.
		JXMessage msg = createMessage(type);
		// The sender is the session's current XMPP username, read at creation time.
		String myAccount = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
		msg.setFrom(myAccount);
		msg.setDirect(JXMessage.Direction.SEND);
		// Each message gets a fresh id from IDGenerator and starts as SENDING in the SEND
		// direction, with the burned and displayed flags cleared below.
		msg.setMessageId(IDGenerator.createMessageId());
		msg.setStatus(JXMessage.Status.SENDING);
		msg.setReceiver(key);
		msg.setDate(System.currentTimeMillis());
		msg.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
		msg.setDisplayed(JXMessage.NOT_DISPLAYED);
		msg.setChatType(chatType);
		// Switching on a null chatType throws NullPointerException; a chat type not listed leaves
		// the burn cycle as created. For example, a group message requested with cycle 10 is
		// stored with NO_BURN_AFTER_READ.
		switch(chatType) {
			case SINGLE_CHAT:
                msg.setBarCycle(barCycle);
				break;
			case GROUP_CHAT:
			case CHATROOM:
			case CUSTOMER_SERVICE:
                msg.setBarCycle(JXMessage.NO_BURN_AFTER_READ); //群聊阅后即焚不支持，不允许设置阅后即焚周期
				break;
		}
		// In user mode the app-name attribute is added only to the file-bearing types listed; text
		// and location messages carry none.
		switch(type) {
			case IMAGE:
			case VOICE:
			case VIDEO:
			case VCARD:
			case FILE:
			case RICHTEXT:
				msg.setAttributes(JXMessageAttribute.APP_NAME.value(), JXConfigManager.getInstance().getAppName());
				break;
		}
		
		// This must run after setChatType, because setMessageFeatures picks the receipt flags from
		// the chat type.
		setMessageFeatures(msg);
		
		return msg;
	}
	
	/**
	 * 创建坐席发送消息对象
	 * @return
	 */
	private static JXMessage createSendMessageByAgentClient(ChatType chatType, String key, JXMessage.Type type, int barCycle) {
		JXMessage msg = createMessage(type);
		String myAccount = null;
		
		// In agent mode, customer-service messages are created with a null sender, while other
		// chat types use the session username.
		if(chatType == ChatType.CUSTOMER_SERVICE){
			myAccount = null;
		} else {
			myAccount = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
		}
		msg.setFrom(myAccount);
		msg.setDirect(JXMessage.Direction.SEND);
		msg.setMessageId(IDGenerator.createMessageId());
		msg.setStatus(JXMessage.Status.SENDING);
		msg.setReceiver(key);
		msg.setDate(System.currentTimeMillis());
		msg.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
		msg.setDisplayed(JXMessage.NOT_DISPLAYED);
		msg.setChatType(chatType);
		// CUSTOMER_SERVICE is not listed here, so its burn cycle is left as created; single chats
		// also get an explicit null sender-nickname attribute.
		switch(chatType) {
			case SINGLE_CHAT:
                msg.setBarCycle(barCycle);
				msg.setAttributes(JXMessageAttribute.SENDER_NICKNAME.value(), (String) null);
				break;
			case GROUP_CHAT:
			case CHATROOM:
                msg.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
				break;
		}
		// Agent mode adds the app-name attribute to every message type, unlike the user-mode
		// builder.
		msg.setAttributes(JXMessageAttribute.APP_NAME.value(), JXConfigManager.getInstance().getAppName());
		setMessageFeatures(msg);
		
		return msg;
	}
	
	/**
	 * 设置消息属性
	 * @param msg
	 */
	private static void setMessageFeatures(JXMessage msg) {
		// Only single chats consult UserSettings, and they do it at build time, so each message
		// keeps the receipt preference that was in effect when it was created. A null chat type
		// makes the switch throw NullPointerException.
		ChatType chatType = msg.getChatType();
		switch(chatType) {
			case SINGLE_CHAT:
                //判断是否对方消息阅读回执和消息送达回执是否都是必须的
                if(UserSettings.getInstance().isDeliveryRequired()) {
                    msg.setDeliveryRequired(JXMessage.DELIVERY_REQUIRED); //送达回执必须
                } else {
                    msg.setDeliveryRequired(JXMessage.DELIVERY_NOT_REQUIRED); //送达回执不必须
                }

                if(UserSettings.getInstance().isDisplayRequired()) {
                    msg.setDisplayRequired(JXMessage.DISPLAY_REQUIRED); //阅读回执必须
                } else {
                    msg.setDisplayRequired(JXMessage.DISPLAY_NOT_REQUIRED); //阅读回执不必须
                }
				break;
			case GROUP_CHAT:
			case CHATROOM:
                case CUSTOMER_SERVICE:
                    msg.setDeliveryRequired(JXMessage.DELIVERY_NOT_REQUIRED); //不是单聊，送达回执都不必须
                    msg.setDisplayRequired(JXMessage.DISPLAY_NOT_REQUIRED); //不是单聊，阅读回执都不必须
                    break;
		}
	}
	
	/**
	 * 创建消息对象
	 * @param type 消息类型
	 * @param msgId 消息id
	 * @return
	 */
	public static JXMessage createMessage(Type type, String msgId) {
		// Only the type and the caller's id are set. For a type the factory does not build,
		// createMessage returns null and the setter call throws NullPointerException.
		JXMessage message = createMessage(type);
		message.setMessageId(msgId);
		return message;
	}
	
	/**
	 * 创建新消息
	 * @param type 消息类型
	 * @return
	 */
	private static JXMessage createMessage(Type type) {
		// NOTIFICATION, VOICE_CALL, VIDEO_CALL, EVALUATION, CHATSTATE and REVOKE all reuse
		// TextMessage, while media types get their own subclass; any other type returns null
		// before setType is reached.
		JXMessage message = null;
		switch(type) {
		case TEXT:
			message = new TextMessage();
			break;
		case LOCATION:
			message = new LocationMessage();
			break;
		case NOTIFICATION:
			message = new TextMessage(); // 通知消息类型，暂时使用文本消息类型
			break;
        	case VOICE_CALL:
			message = new TextMessage();
			break;
        	case VIDEO_CALL:
			message = new TextMessage();
			break;
		case IMAGE:
			message = new ImageMessage();
			break;
		case VOICE:
			message = new VoiceMessage();
			break;
		case VIDEO:
			message = new VideoMessage();
			break;
		case VCARD:
			message = new VcardMessage();
			break;
		case FILE:
			message = new FileMessage();
			break;
		case RICHTEXT:
			message = new RichTextMessage();
			break;
		case EVALUATION:
		    	message = new TextMessage();
			break;
        	case CHATSTATE:
            		message = new TextMessage();
            		break;
        	case REVOKE:
			message = new TextMessage();
			break;
		default:
			return null;
		}
		// The requested type is recorded on the object, so a REVOKE built as a TextMessage still
		// reports REVOKE, and checkMessageEntity tells these shared cases apart by type.
		message.setType(type);
		
		return message;
	}
	
	/**
	 * 创建消息
	 * @param cursor
	 */
	public static JXMessage createMessage(Cursor cursor) {
		// _id, date, direction, chat_type, msg_type and message_id are read without a guard, so a
		// query must select them; the columns after these are optional.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		int direction = cursor.getInt(cursor.getColumnIndex("direction"));
		int chatType = cursor.getInt(cursor.getColumnIndex("chat_type"));
		int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
		String msgId = cursor.getString(cursor.getColumnIndex("message_id"));
		long conversationId = -1;
		// Each optional column is read inside its own try: a missing column gives index -1, the
		// read throws, and the preset default stays (-1 for conversation_id and burn, SENDING for
		// status, 0 for the rest).
		try {
			conversationId = cursor.getLong(cursor.getColumnIndex("conversation_id"));
		} catch(Exception e) {
		}
		int deliveryRequired = 0;
		try {
			deliveryRequired = cursor.getInt(cursor.getColumnIndex("delivery_required"));
		} catch(Exception e) {
		}
		int displayRequired = 0;
		try {
			displayRequired = cursor.getInt(cursor.getColumnIndex("display_required"));
		} catch(Exception e) {
		}
		int status = JXMessage.Status.SENDING.value();
		try {
			status = cursor.getInt(cursor.getColumnIndex("status"));
		} catch(Exception e) {
		}
		int displayed = 0;
		try {
			displayed = cursor.getInt(cursor.getColumnIndex("displayed"));
		} catch(Exception e) {
		}
		int isBurned = 0;
		try {
			isBurned = cursor.getInt(cursor.getColumnIndex("burned"));
		} catch(Exception e) {
		}
		int barCycle = -1;
		try {
			barCycle = cursor.getInt(cursor.getColumnIndex("burn"));
		} catch(Exception e) {
		}
        int record = 0;
        try {
            record = cursor.getInt(cursor.getColumnIndex("record"));
        } catch(Exception e) {
        }

        // The stored integer is turned back into a Type; if that type is one createMessage does
        // not build, message is null and the next setter throws.
        Type type = Type.valueOf(msgType);
		JXMessage message = createMessage(type);
		message.setId(id);
		message.setConversationId(conversationId);
		message.setChatType(ChatType.valueOf(chatType));
		message.setDirect(Direction.valueOf(direction));
		message.setDisplayed(displayed);
		message.setDeliveryRequired(deliveryRequired);
		message.setDisplayRequired(displayRequired);
		message.setStatus(Status.valueOf(status));
		message.setBurned(isBurned);
		message.setBarCycle(barCycle);
		message.setMessageId(msgId);
		message.setDate(date);
        // Only record == 1 on a VOICE or VIDEO row marks the message as recorded; for example,
        // record 1 on a TEXT row changes nothing.
        if(1 == record) {
            if (Type.VOICE == type) {
                ((VoiceMessage) message).setRecorded();
            } else if (Type.VIDEO == type) {
                ((VideoMessage) message).setRecorded();
            }
        }
		// session_id is read only in agent mode and without a try, so agent-mode queries must
		// include that column.
		if(AgentMode.isAgent()) {
			String serviceKey = cursor.getString(cursor.getColumnIndex("session_id"));
			message.setSessionId(serviceKey);
		}
		
		return message;
	}
	
	/**
	 * 创建接收消息
	 * @param chatType 聊天类型
	 * @param type 消息类型
	 * @return
	 */
	static JXMessage createReceiveMessage(ChatType chatType, JXMessage.Type type) {
        // Only local bookkeeping fields are set: DELIVERED, RECEIVE, not displayed and not burned.
        // The date is this device's arrival time, and the caller must fill id, sender, receiver
        // and content.
        JXMessage message = createMessage(type);

		message.setChatType(chatType);
		message.setStatus(Status.DELIVERED);
		message.setDirect(Direction.RECEIVE);
		message.setDisplayed(JXMessage.NOT_DISPLAYED);
		message.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
		message.setDate(System.currentTimeMillis());
		
		return message;
	}

	/**
	 * 检查消息对象是否与消息类型一致
	 * @param msg
	 * @return
	 */
	private static int checkMessageEntity(JXMessage msg) {
        // Accepts the eight sendable types, each with its matching subclass. A mismatched object
        // returns 1303, and any other type, such as NOTIFICATION or REVOKE, returns 1300.
        JXMessage.Type type = msg.getType();
		
		switch(type) {
		case TEXT:
			if(!(msg instanceof TextMessage)) return 1303;
			break;
		case LOCATION:
			if(!(msg instanceof LocationMessage)) return 1303;
			break;
		case IMAGE:
			if(!(msg instanceof ImageMessage)) return 1303;
			break;
		case VOICE:
			if(!(msg instanceof VoiceMessage)) return 1303;
			break;
		case VIDEO:
			if(!(msg instanceof VideoMessage)) return 1303;
			break;
		case VCARD:
			if(!(msg instanceof VcardMessage)) return 1303;
			break;
		case FILE:
			if(!(msg instanceof FileMessage)) return 1303;
			break;
		case RICHTEXT:
			if(!(msg instanceof RichTextMessage)) return 1303;
			break;
		default:
			JXLog.e(Module.message, sClassName, "checkentity", "message type not defined");
			return 1300;
		}
		
		return 0;
	}
	
	/**
	 * 校验文件大小
	 * @param file
	 * @param size
	 * @return
	 */
	private static boolean verifyFilesize(File file, long size) {
		// The limit is in KB, multiplied as a long. For example, size 2048 allows up to 2,097,152
		// bytes, and a file of exactly that length passes.
		if(file.length() <= size * 1024L) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 检查文件后缀
	 * @param url
	 * @param includes
	 * @return
	 */
	private static boolean verifySuffix(String url, String includes) {
		// The suffix is everything after the last '.'; with no dot, lastIndexOf gives -1 and the
		// whole path becomes the suffix. For example, "a/b.JPG" against "jpg,png" matches
		// case-insensitively; list items are not trimmed, so " png" would need a leading space.
		String suffix = url.substring(url.lastIndexOf(".") + 1);
		String[] items = includes.split(",");
		
		for(int i=0;i<items.length;i++) {
			if(suffix.equalsIgnoreCase(items[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 校验录音文件时长
	 * @param length
	 * @param duration
	 * @return
	 */
	private static boolean verifyDuration(long length, int duration) {
		// Returns true when the length is at or over the limit plus one second, in milliseconds.
		// For example, with a limit of 60, 61000 is true and 60999 is false. The product is
		// computed in int before it is compared with the long.
		if(length >= (duration + 1) * 1000) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 校验消息
	 * @param jxMessage
	 * @return
	 */
	public static int checkMessage(JXMessage jxMessage) {
		// Returns 0 when every check for the type passes, otherwise the code of the first failing
		// check, so the order inside each case decides which code a message with several problems
		// gets.
		int result = checkMessageEntity(jxMessage);
		if(result != 0) {
			return result;
		}

        Type type = jxMessage.getType();
		switch(type) {
		case TEXT:
			// Text must be non-empty; null and "" both give 1305.
			if(TextUtils.isEmpty(((TextMessage)jxMessage).getContent())) {
                JXLog.e(Module.message, sClassName, "check", "text message content is empty");
				return 1305;
			}
			break;
		case LOCATION:
		case NOTIFICATION:
		case VOICE_CALL:
		case VIDEO_CALL:
			break;
		case IMAGE:
			{
				// For images the suffix is checked before existence, so a missing file with a
				// wrong extension returns 1308, not 1306.
				long maxSize = AppSettings.getInstance().getImageMaxSize();
				long size = maxSize;
				
				String url = ((ImageMessage)jxMessage).getLocalUrl();
                String suffix = AppSettings.getInstance().getImageSuffix();
                if(!verifySuffix(url, suffix)) {
                    JXLog.e(Module.message, sClassName, "check", "image file suffix invalid, allowed suffix:" + suffix);
                    return 1308;
                }

                File file = new File(url);
				if(!file.exists()) {
                    JXLog.e(Module.message, sClassName, "check", url + " not exist");
					return 1306;
				}

                if(file.length() == 0) {
                    JXLog.e(Module.message, sClassName, "check", url + " is empty");
                    return 1307;
                }

				boolean isOrigin = ((ImageMessage)jxMessage).isOriginal();
				maxSize = AppSettings.getInstance().getImageMaxSize();
				size = maxSize;
				// The size limit applies only to original images, so a non-original image of any
				// size passes this step.
				if(isOrigin && !verifyFilesize(file, size)) {
                    JXLog.e(Module.message, sClassName, "check", "image origin file over size, max:" + maxSize);
					return 1309;
				}
			}
			break;
		case VOICE:
			{
				long maxSize = AppSettings.getInstance().getVoiceMaxSize();
				long size = maxSize;
				int maxDuration = AppSettings.getInstance().getVoiceDuration();
				int duration = maxDuration;
				
				String url = ((VoiceMessage)jxMessage).getLocalUrl();
				String suffix = AppSettings.getInstance().getVoiceSuffix();
				if(!verifySuffix(url, suffix)) {
					JXLog.e(Module.message, sClassName, "check", "voice file suffix invalid, allowed suffix:" + suffix);
					return 1308;
				}

                File file = new File(url);
				if(!file.exists()) {
					JXLog.e(Module.message, sClassName, "check", url + " not exist");
					return 1306;
				}

                if(file.length() == 0) {
                    JXLog.e(Module.message, sClassName, "check", url + " is empty");
                    return 1307;
                }

				// Voice size is always limited; the duration test runs only for recorded voice,
				// and verifyDuration returning true means the limit was exceeded.
				if(!verifyFilesize(file, size)) {
					JXLog.e(Module.message, sClassName, "check", "voice file over size, max:" + maxSize);
					return 1309;
				}
				
				if(((VoiceMessage)jxMessage).isRecord() && verifyDuration(((VoiceMessage)jxMessage).getDuration(), duration)) {
					JXLog.e(Module.message, sClassName, "check", "record voice duration over max:" + maxDuration);
					return 1310;
				}
			}
			break;
		case VIDEO:
			{
				long maxSize = AppSettings.getInstance().getVideoMaxSize(); 
				long size = maxSize;
				int maxDuration = AppSettings.getInstance().getVideoDuration();
				int duration = maxDuration;

				String url = ((VideoMessage)jxMessage).getLocalUrl();
				String suffix = AppSettings.getInstance().getVideoSuffix();
				if(!verifySuffix(url, suffix)) {
                    JXLog.e(Module.message, sClassName, "check", "video file suffix invalid, allowed suffix:" + suffix);
					return 1308;
				}
				
				File file = new File(url);
				if(!file.exists()) {
                    JXLog.e(Module.message, sClassName, "check", url + " not exist");
					return 1306;
				}

				if(file.length() == 0) {
                    JXLog.e(Module.message, sClassName, "check", url + " is empty");
                    return 1307;
                }

				if(!verifyFilesize(file, size)) {
                    JXLog.e(Module.message, sClassName, "check", "video file over size, max:" + maxSize);
					return 1309;
				}
				
				int length = ((VideoMessage)jxMessage).getDuration();
				// Video duration is limited whether or not the message is recorded; for example, a
				// 30-second limit rejects a duration of 31000.
				if(verifyDuration(length, duration)) {
                    JXLog.e(Module.message, sClassName, "check", "record video duration over max:" + maxDuration);
					return 1310;
				}
			}
			break;
		case VCARD:
			{
				long maxSize = AppSettings.getInstance().getFileMaxSize();
				long size = maxSize;

				String url = ((VcardMessage)jxMessage).getLocalUrl();
				// The vCard suffix is fixed rather than configured, while the size limit is shared
				// with general files.
				String suffix = "vcf";
				if(!verifySuffix(url, suffix)) {
                    JXLog.e(Module.message, sClassName, "check", "vcard file suffix invalid, allowed suffix:" + suffix);
					return 1308;
				}
				
				File file = new File(url);
				if(!file.exists()) {
                    JXLog.e(Module.message, sClassName, "check", url + " not exist");
					return 1306;
				}

				if(file.length() == 0) {
                    JXLog.e(Module.message, sClassName, "check", url + " is empty");
                    return 1307;
                }

				if(!verifyFilesize(file, size)) {
                    JXLog.e(Module.message, sClassName, "check", "vcard file over size, max:" + maxSize);
					return 1309;
				}
			}
			break;
		case FILE:
			{
				long maxSize = AppSettings.getInstance().getFileMaxSize();
				long size = maxSize;
				String suffix = AppSettings.getInstance().getFileSuffix();
				
				String url = ((FileMessage)jxMessage).getLocalUrl();
				
				// For general files the order differs: existence, emptiness and size come before
				// the suffix, so a too-large file with a bad extension returns 1309 rather than
				// 1308.
				File file = new File(url);
				if(!file.exists()) {
                    JXLog.e(Module.message, sClassName, "check", url + " not exist");
					return 1306;
				}

				if(file.length() == 0) {
                    JXLog.e(Module.message, sClassName, "check", url + " is empty");
                    return 1307;
                }

				if(!verifyFilesize(file, size)) {
                    JXLog.e(Module.message, sClassName, "check", "file over size, max:" + maxSize);
					return 1309;
				}
				
				if(!verifySuffix(url, suffix)) {
                    JXLog.e(Module.message, sClassName, "check", "file suffix invalid, allowed suffix:" + suffix);
					return 1308;
				}
			}
			break;
		case RICHTEXT:
			// Rich text needs a title (1304) and content (1305); the image is checked only when it
			// is local, and no size limit is applied to it.
			if(TextUtils.isEmpty(((RichTextMessage) jxMessage).getTitle())) {
				JXLog.e(Module.message, sClassName, "check", "rich text message title is empty");
                return 1304;
			}
			
			if(TextUtils.isEmpty(((RichTextMessage) jxMessage).getContent())) {
				JXLog.e(Module.message, sClassName, "check", "rich text message content is empty");
                return 1305;
			}

            if(((RichTextMessage)jxMessage).isLocalFile()) {
                String url = ((RichTextMessage)jxMessage).getLocalImageUrl();
                String suffix = AppSettings.getInstance().getImageSuffix();
                if(!verifySuffix(url, suffix)) {
                    JXLog.e(Module.message, sClassName, "check", "rich text image file suffix invalid, allowed suffix:" + suffix);
                    return 1308;
                }

                File file = new File(url);
                if(!file.exists()) {
                    JXLog.e(Module.message, sClassName, "check", url + " not exist");
                    return 1306;
                }

                if(file.length() == 0) {
                    JXLog.e(Module.message, sClassName, "check", url + " is empty");
                    return 1307;
                }
            }
			
			break;
		default:
            JXLog.e(Module.message, sClassName, "check", "message type not defined");
			return 1300;
		}
		
		return 0;
	}
	
	
	/*************************************
	 * 
	 *   处理收到消息
	 * 
	 ************************************/
	
	/**
	 * 判断消息是否是回执消息
	 * @param message 收到待判断消息
	 * @return 是回执消息，返回true，否则返回false
	 */
	static boolean isReceiptMessage(Message message) {
		// A stanza counts as a receipt if it carries a "received" element in the urn:xmpp:receipts
		// namespace.
		DeliveryReceipt receipt = message.getExtension("received", "urn:xmpp:receipts");
		if(receipt != null) {
			return true;
		}
		
		// Any jabber:x:event extension also counts, whatever event it carries.
		MessageEvent messageEvent = message.getExtension("x", "jabber:x:event");
		if(messageEvent != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 判断消息是否是系统消息，比如群聊天相关系统消息
	 * @param message	待判断消息
	 * @return true 系统消息，false 非系统消息
	 */
	static boolean isChatroom(Message message) {
		//判断是否是群聊相关的系统消息
		boolean isMucServiceMessage = false;
		// A sender whose JID domain equals the configured chatroom domain, compared
		// case-insensitively, marks the stanza as chatroom traffic.
		if(message.getFrom() != null) {
			String domain = JIDUtil.getDomainFromJid(message.getFrom());
			if(domain != null && JXConfigManager.chatRoomDomain.equalsIgnoreCase(domain)) {
				isMucServiceMessage = true;
			}
		}
		if(isMucServiceMessage)
			return true;
		
		//检查是否是聊天室系统消息
		String cType = getChatroomType(message);
		// Otherwise the chatroom extension decides, and an extension whose type is null is treated
		// as not a chatroom message.
		if(null != cType) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 获取聊天室类型
	 * @param message  待判断消息
	 * @return 聊天室类型，非聊天室消息返回null
	 */
	static String getChatroomType(Message message) {
		// Returns null both when the extension is absent and when it has no type, so callers
		// cannot tell these cases apart.
		ChatroomExtension chatroom = message.getExtension("chatroom", "jx:message:chatroom");
		if(chatroom == null) {
			return null;
		}
		
		String type = chatroom.getType();
		
		return type;
	}
	
	/**
	 * 判断消息是否是机器人消息
	 * @param message  待判断消息
	 * @return true 机器人消息，false 非机器人消息
	 */
	static boolean isRobotMessage(Message message) {
		// The presence of the robot extension alone decides; its content is not inspected.
		RobotExtension robot = message.getExtension("robot", "jx:mcs:robot");
		if(robot != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断key是否是客服
	 * @param key 帐号
	 * @return true 客服账号，false 非客服账号
	 */
	static boolean isCustomerService(String key) {
		// A null key or a domain other than the configured workgroup domain gives false; the
		// domain match ignores case.
		boolean ret = false;
		if(key != null) {
			String domain = JIDUtil.getDomainFromJid(key);
			if(domain != null && JXConfigManager.workgroupDomain.equalsIgnoreCase(domain)) {
				ret = true;
			}
		}
		return ret;
	}
	
	/*************************************
	 * 
	 *   保存消息
	 * 
	 ************************************/
	public static void saveMessage(JXMessage message) {
		// Persisting is delegated to JXChatManager, which places the message in its conversation.
		JXChatManager.getInstance().addMessageToConversation(message);
	}
	
	/**
	 * Builds a group NOTIFICATION as a TextMessage sent from the current user to the room, already
	 * DELIVERED, and stores it locally without sending it.
	 */
	public static void saveGroupChatNotification(String roomKey, String body) {
		JXMessage.Type msgType = Type.NOTIFICATION;
		ChatType chatType = ChatType.GROUP_CHAT;
		Status status = Status.DELIVERED;
		String msgId = IDGenerator.createMessageId();
		String myAccount = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
		TextMessage message = (TextMessage)createMessage(msgType, msgId);
		message.setChatType(chatType);
		message.setStatus(status);
		message.setDisplayed(JXMessage.NOT_DISPLAYED);
		message.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
		message.setDate(System.currentTimeMillis());
		message.setFrom(myAccount);
		message.setTo(roomKey);
		message.setDirect(JXMessage.Direction.SEND);
		message.setContent(body);
		
		// 消息保存到本地
		JXChatManager.getInstance().addMessageToConversation(message);
	}

	/**
	 * 保存通知消息，如退群，改群名等
	 * @param sendAccount	接收方帐号
	 * @param body			通知消息内容
	 */
	public static void saveNotification(String sendAccount, String body) {
		// Single-chat variant: burn-after-read is turned off and the message goes through
		// saveMessage.
		JXMessage.Type msgType = Type.NOTIFICATION;
		ChatType chatType = ChatType.SINGLE_CHAT;
		Status status = Status.DELIVERED;
		String msgId = IDGenerator.createMessageId();
		String myAccount = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
		TextMessage message = (TextMessage)createMessage(msgType, msgId);
		message.setChatType(chatType);
		message.setStatus(status);
		message.setDisplayed(JXMessage.NOT_DISPLAYED);
		message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
		message.setDate(System.currentTimeMillis());
		message.setFrom(myAccount);
		message.setTo(sendAccount);
		message.setDirect(JXMessage.Direction.SEND);
		message.setContent(body);
		
		saveMessage(message);
	}

    /**
     * 保存通知消息，如退群，改群名等
     */
    public static JXMessage saveNotification(String username, JXMessage.ChatType chatType, String body, boolean isSend, Map<String, Object> attributes) {
        final String methodName = "saveNotification";
        // An empty username or null chat type is logged and returns null; an unknown conversation
        // also returns null, because it is looked up, not created.
        if(TextUtils.isEmpty(username)){
            JXLog.e(Module.conversation, sClassName, methodName, "username empty");
            return null;
        }

        if(chatType == null){
            JXLog.e(Module.conversation, sClassName, methodName, "chat type is null");
            return null;
        }

        JXConversation conversation = JXChatManager.getInstance().getConversation(username, chatType);
        if(conversation == null) {
            JXLog.e(Module.conversation, sClassName, methodName, "conversation not found, username=" + username + "," + chatType.name());
            return null;
        }

        return saveNotification(conversation, body, isSend, attributes);
    }

    private  static  JXMessage  saveNotification(JXConversation  conversation, String body, boolean isSend, Map<String, Object> attributes) {
        JXMessage.Type msgType = Type.NOTIFICATION;
        ChatType chatType = conversation.getChatType();
        String username = conversation.getUsername();
        Status status = Status.DELIVERED;
        String msgId = IDGenerator.createMessageId();
        String myAccount = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        TextMessage message = (TextMessage)createMessage(msgType, msgId);
        message.setChatType(chatType);
        message.setStatus(status);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
        message.setDate(System.currentTimeMillis());
        message.setFrom(myAccount);
        message.setTo(username);
        message.setDirect(JXMessage.Direction.SEND);
        message.setContent(body);
        // Only String, Integer, Long, Short and Boolean values are copied into attributes; other
        // types and null values are dropped without a log.
        if(attributes != null && !attributes.isEmpty()) {
            Set<String> keys = attributes.keySet();
            for(String key : keys) {
                Object value = attributes.get(key);
                if(value instanceof  String) {
                    message.setAttributes(key, (String)value);
                } else if(value instanceof Integer) {
                    message.setAttributes(key, (Integer)value);
                } else if(value instanceof Long){
                    message.setAttributes(key, (Long)value);
                } else if(value instanceof Short){
                    message.setAttributes(key, (Short)value);
                } else if(value instanceof Boolean){
                    message.setAttributes(key, (Boolean)value);
                }
            }

        }

        // When isSend is true the message is added straight to the looked-up conversation object;
        // otherwise it goes through JXChatManager like other saved messages.
        if(isSend) {
            conversation.addMessage(message);
        } else {
            // 消息保存到本地
            saveMessage(message);
        }
        return message;
    }

    /**
     * 保存通知消息，如退群，改群名等
     */
    public static JXMessage saveNotification(long conversationId, String body, boolean isSend, Map<String, Object> attributes) {
        final  String  methodName = "saveNotification";
        // The conversation is found by numeric id through the conversation manager; a missing id
        // is logged and returns null.
        JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getConversationById(conversationId);
        if(conversation == null) {
            JXLog.e(Module.conversation, sClassName, methodName, "conversation not found, id=" + conversationId);
            return null;
        }
        return saveNotification(conversation, body, isSend, attributes);
    }
	
	/**
	 * 是否是留言消息
	 * @param xmppMessage 原始的XMPP消息
	 * @param message	从原始消息中解析出来的JXMessage
	 * @return true 留言消息，false 非留言消息
	 */
	static boolean isLeaveWelMessage(Message xmppMessage, JXMessage message) {
        boolean isLeaveWelMsg = false;
        // In agent mode chat stanzas are never treated as leave/welcome messages; otherwise both
        // the welcome extension and the TYPE attribute equal to the welcome value are required.
        if (xmppMessage.getType() == Message.Type.chat && AgentMode.isAgent()) {
        	// 客服模式不受理留言消息
        } else if (xmppMessage.getType() == Message.Type.chat) {
            WelcomeExtension welcomeExtension = xmppMessage.getExtension("sp", "urn:xmpp:wkg:welcome");
            if (welcomeExtension != null && JXMessageAttribute.TYPE_VALUE_WELCOME.equals(message.getStringAttribute(JXMessageAttribute.TYPE.value(), ""))) {
            	isLeaveWelMsg = true;
            }
        }
        
        return isLeaveWelMsg;
	}
	
	/**
	 *  通知评价消息
	 */
	public static boolean notifyEvaluatedMessage(JXMessage message) {
		if(message != null) {
			String nType = message.getStringAttribute(JXMessageAttribute.TYPE.value(), "");
            if (JXMessageAttribute.TYPE_VALUE_EVALUATED.equals(nType)) {
                String sKey = message.getStringAttribute(JXMessageAttribute.KEY_USER.value(), "");
                JIDUtil.getKeyFromJid(sKey);
			}
		}
		return false;
	}
	
	/**
	 * 是否是评价消息
	 * @param message	待判断消息
	 * @return true 评价消息，false 非评价消息
	 */
	public static boolean isEvaluatedNotifyMessage(JXMessage message) {
		if(message == null)
			return false;
		
		// The empty default keeps a message without a TYPE attribute from matching and avoids a
		// null comparison.
		String nType = message.getStringAttribute(JXMessageAttribute.TYPE.value(), "");
		
		if (JXMessageAttribute.TYPE_VALUE_EVALUATED.equals(nType)) {
			return true;
        }
		
		return false;
	}
	
	/**
	 * Mirrors an incoming message: the sender is the conversation peer and the receiver is the
	 * current user, with direction PREPARE. The message is returned without being saved.
	 */
	public static JXMessage createPrepareMessage(JXConversation conv, String msgBody) {
		JXMessage.Type msgType = Type.TEXT;
		ChatType chatType = conv.getChatType();
		Status status = Status.DELIVERED;
		String conUsername = conv.getUsername();
        String msgId = IDGenerator.createMessageId();
        String myAccount = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        TextMessage message = (TextMessage)createMessage(msgType, msgId);
        message.setChatType(chatType);
        message.setStatus(status);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
        message.setDate(System.currentTimeMillis());
        message.setFrom(conUsername);
        message.setTo(myAccount);
        message.setDirect(JXMessage.Direction.PREPARE);
        message.setContent(msgBody);
        
        return message;
	}
	
	/**
	 * 机器人小结束会话
	 * @param msg
	 * @return
	 */
	public static JXMessage parseRobotChatEndMessage(Message msg) {
        // Only chat stanzas with a non-empty body are parsed; anything else returns null before
        // MessageJsonUtil is called.
        if(Message.Type.chat != msg.getType()) {
        	return null;
        }
        
        if(TextUtils.isEmpty(msg.getBody())) {
        	return null;
        }
        
        JXMessage message = MessageJsonUtil.parseFromXmpp(msg);
        if(message == null) {
        	JXLog.w(Module.message, sClassName, "isRobotChatEndMessage", "jxmessage is null");
        	return null;
        }
        
		Map<String, Object> map = message.getAttributes();
        Object typeObj = map.get(JXMessageAttribute.TYPE.value());
        // The TYPE attribute must equal the ended value; a match is relabelled as CUSTOMER_SERVICE
        // so it joins that conversation type.
        if(typeObj != null && JXMessageAttribute.TYPE_VALUE_ENDED.equals(typeObj)) {
            JXLog.d(JXLog.Module.conversation, sClassName, "isRobotChatEndMessage", "message is a end message from server admin.");
            message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
            return message;
        }

        return null;
	}
	
	/**
	 * 机器人小结束会话(访客自动关闭会话)
	 * @param msg
	 * @return
	 */
	public static JXMessage parseRobotChatAutoCloseSessionMessage(Message msg) {
        // Same flow as parseRobotChatEndMessage but without the empty-body check, and it matches
        // the auto-close-for-visitor type instead.
        if(Message.Type.chat != msg.getType()) {
        	return null;
        }
        
        JXMessage message = MessageJsonUtil.parseFromXmpp(msg);
        if(message == null) {
        	JXLog.w(Module.message, sClassName, "isRobotChatEndMessage", "jxmessage is null");
        	return null;
        }
        
        Map<String, Object> map = message.getAttributes();
        Object typeObj = map.get(JXMessageAttribute.TYPE.value());
        if(typeObj != null && JXMessageAttribute.TYPE_VALUE_AUTO_CLOSE_FOR_VISITOR.equals(typeObj)) {
            JXLog.d(JXLog.Module.conversation, sClassName, "isRobotChatAutoCloseForVistorMessage", "message is a auto close fro vistor message from server.");
            message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
            return message;
        }
        
        return null;
	}
	
	/**
	 * 采用流的方式复制
	 * @param srcPath
	 * @param dstPath	可以已存在，也可以不存在
	 */
	public static void copyFile(String srcPath, String dstPath) {
		InputStream is = null;
		FileOutputStream os = null;
		
		try {
			File srcFile = new File(srcPath);
			
			// 创建父目录
			File parent = new File(dstPath).getParentFile();
			// Parent directories are created before the source is checked, so a missing source can
			// still leave new empty directories. A dstPath with no parent part makes getParentFile
			// return null, and the resulting exception is caught and logged below.
			if(parent.exists() && parent.isDirectory()) {
				
			} else {
				parent.mkdirs();
			}
			
			// A missing source returns silently; the finally block still runs, but both streams
			// are null at that point.
			if(srcFile.exists()) {
				is = new FileInputStream(srcPath);
				// FileOutputStream truncates an existing destination, so the copy overwrites it
				// rather than appending.
				os = new FileOutputStream(dstPath);
			} else {
				return;
			}

			byte[] buffer = new byte[1444];
			int length;
			// Each write uses the count actually read, so the final, shorter chunk is copied
			// without padding.
			while((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
            os.flush();
			// The input stream is closed again in finally, which has no effect on an already
			// closed stream under the Closeable contract.
			is.close();
		} catch (Exception e) {
            // Any failure is logged and swallowed, so callers get no signal; only the destination
            // file shows whether the copy completed.
            JXLog.e(Module.conversation, sClassName, "copyFile", "copy file exception");
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
