package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.util.FileUtil;
import com.quavenia.im.util.MediaDirs;
import com.quavenia.im.util.cache.CachedSize;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * message base class
 *
 * supported message type:</br></br>
 * {@link TextMessage} </br>
 * {@link ImageMessage} </br>
 * {@link VoiceMessage} </br>
 * {@link LocationMessage} </br>
 * {@link VideoMessage} </br>
 * {@link FileMessage}  </br>
 * {@link RichTextMessage} </br>
 * {@link EvaluationMessage}
 * 
 */
public class JXMessage implements Parcelable,CachedSize{

    /**
     * The name of message table
     */
    final public static String TABLE_NAME = "message";
    /**
     * Tag passed to every JXLog call in this class.
     */
    private final String mClassName = "message";

    /**
     * Column names of the message table. The database sees the strings, not the constant names.
     */
    public static class Columns{
    	/**
    	 * message id. auto increase. primary key
    	 */
    	final public static String ID = "_id";
    	/**
    	 * conversation id. foreign key use to point to conversation
    	 */
    	final public static String CONVERSATION_ID = "conversation_id";
    	/**
    	 * message object's username. if you send message, this param is sender username.
    	 * if you receive message, this param is receiver username.
    	 */
    	final public static String USERNAME = "username";
    	/**
    	 * message direction. {@link Direction}
    	 */
    	final public static String DIRECTION = "direction";
    	/**
    	 * message chat mode. {@link ChatType}
    	 */
    	final public static String CHAT_TYPE = "chat_type";
    	/**
    	 * message type. {@link Type}
    	 */
    	final public static String MESSAGE_TYPE = "msg_type";
    	/**
    	 * message id. use to map with server id
    	 */
    	final public static String MESSAGE_ID = "message_id";
    	/**
    	 * message json content
    	 */
    	final public static String CONTENT = "content";
    	/**
    	 * is record ?
    	 */
    	final public static String IS_RECORD = "record";
    	/**
    	 * need to send delivery receipt ?
    	 */
    	final public static String DELIVERY_REQUIRED = "delivery_required";
    	/**
    	 * need to send display receipt ? 
    	 */
    	final public static String DISPLAY_REQUIRED = "display_required";
    	/**
    	 * message send status. {@link Status}
    	 */
    	final public static String STATUS = "status";
    	/**
    	 * message display status
    	 */
    	final public static String DISPLAYED = "displayed";
    	/**
    	 * message has been burned ?
    	 */
    	final public static String BURNED = "burned";
    	/**
    	 * message burn cycle. after receip this message x seconds, the message to destory.
    	 */
    	final public static String BARCYCLE = "burn";
    	/**
    	 * the message cat date
    	 */
    	final public static String DATE = "date";
    	/**
    	 * message's session id.
    	 */
    	final public static String SESSION_ID = "session_id";
    	/**
    	 * The channel no when the message from channel.
    	 */
    	final public static String CHANNEL_NO = "channel_no";
    }


	/**
	 * Package-private, so only classes in this package can create a message directly.
	 */
	JXMessage() {
		
	}

	/**
     * database id ,unique.
     */
    private long id;
    /**
     * message type
     */
    private Type type;
    /**
     * message direction 
     * signify send or receive message
     */
    private Direction direct;
    /**
     * message send status
     */
    private Status status;
    /**
     * chat mode
     */
    private ChatType chatType;
    /**
     * displayed status
     */
    private int displayedFlag;
    /**
     * has been burned ?
     */
    private int hasBeenBurned;
    
    /**
     * burn after read. 
     * if bar cycle gt 0, the message will be burn after bar cycle secs
     * if bar cycle equal -1, the message will never be burned
     */
    private int barCycle = NO_BURN_AFTER_READ;    
    /**
     * conversation id. ref conversation
     */
	private long conversationId;
    
    private JXContact from;
	private JXContact to;
    
    private String messageId;
    
    private int deliveryRequired;
    
    private int displayRequired;
    
    /**
     * Defaults to the moment of construction. readFromParcel and setDate overwrite it.
     */
    private long date = System.currentTimeMillis();
    
    /**
     * Package-private, and getAttributes returns this same live table, so edits made through
     * either reach the message. Hashtable rejects null keys and null values.
     */
    Hashtable<String,Object> attributes = new Hashtable<String,Object>();
    
    private String sessionId;
    /**
     * The progress of message.
     */
	private int progress = 0;
	private String suborgId;

	/**
	 * Field initializers run before this body, so the parcel contents replace every default above.
	 */
	protected JXMessage(Parcel p){
    	readFromParcel(p);
    }

	/**
	 * Message barCycle value: NO_BURN_AFTER_READ
	 */
	public final static int NO_BURN_AFTER_READ = -1;
	/**
	 * Message barCycle value: BURN_AFTER_READ
	 */
	public final static int BURN_AFTER_READ = 1;
	
	/**
	 * Message displayedFlag value: DISPLAYED
	 */
	public final static int DISPLAYED = 1;
	
	/**
	 * Message displayedFlag value: NOT_DISPLAYED
	 */
	public final static int NOT_DISPLAYED = 0;
	
	/**
	 * Message hasBeenBurned value: HAS_BEEN_BURNED
	 */
	public final static int HAS_BEEN_BURNED = 1;
	
	/**
	 * Message hasBeenBurned value: NOT_HAS_BEEN_BURNED
	 */
	public final static int NOT_HAS_BEEN_BURNED = 0;
	
	/**
	 * Message deliveryRequired value: DELIVERY_REQUIRED
	 */
	public final static int DELIVERY_REQUIRED = 1;
	
	/**
	 * Message deliveryRequired value: DELIVERY_NOT_REQUIRED
	 */
	public final static int DELIVERY_NOT_REQUIRED = 0;
	
	/**
	 * Message displayRequired value: DISPLAY_REQUIRED
	 */
	public final static int DISPLAY_REQUIRED = 1;
	
	/**
	 * Message displayRequired value: DISPLAY_NOT_REQUIRED
	 */
	public final static int DISPLAY_NOT_REQUIRED = 0;
	
	/**
	 * Message isRecord value: RECORDED
	 */
	public final static int RECORDED = 1;
	
	/**
	 * Message isRecord value: NOT_RECORDED
	 */
	public final static int NOT_RECORDED = 0;
	
	/**
	 * Message Type
	 * 
	 * Current supports the following message types:</br></br>
	 * {@link TextMessage}</br>
	 * {@link ImageMessage}</br>
	 * {@link FileMessage}</br>
	 * {@link LocationMessage}</br>
	 * {@link VideoMessage}</br>
	 * {@link VoiceMessage}</br>
	 * {@link EvaluationMessage}</br>
	 * {@link ChatStateMessage}</br>
	 * 
	 */
	public static enum Type{
		/**
		 * The codes are the stored integers. REVOKE is 1001, outside the 1 to 13 run.
		 */
		TEXT(1), IMAGE(2), VOICE(3), VIDEO(4), LOCATION(5), VCARD(6), FILE(7),RICHTEXT(8),
		NOTIFICATION(9),VOICE_CALL(10),VIDEO_CALL(11),EVALUATION(12),CHATSTATE(13),REVOKE(1001);
		
		private int value = 0;  
		private Type(int value) {    //必须是private的，否则编译错误  
            this.value = value;  
        }  
  
        public final int value() {  
            return this.value;  
        }  


		/**
		 * Unknown codes map to TEXT rather than null, unlike the other enums here. This int
		 * overload sits beside the generated valueOf(String), which readFromParcel calls with the
		 * name.
		 */
		public static Type valueOf(int value) {
			switch (value){
			case 1:
				return TEXT;
			case 2 :
				return IMAGE;
			case 3:
				return VOICE;
			case 4:
				return VIDEO;
			case 5:
				return LOCATION;
			case 6:
				return VCARD;
			case 7:
				return FILE;
			case 8:
				return RICHTEXT;
			case 9:
				return NOTIFICATION;
			case 10:
				return VOICE_CALL;
			case 11:
				return VIDEO_CALL;
			case 12:
				return EVALUATION;
			case 13:
				return CHATSTATE;
			case 1001:
				return REVOKE;
			default:
				return TEXT;
			}
		}
	}
	
	/**
	 * Message Direction 
	 * 
	 */
	public static enum Direction{
		RECEIVE(1), SEND(2), DRAFT(3), PREPARE(4);
		private int value = 0;  
		private Direction(int value) {    //必须是private的，否则编译错误  
            this.value = value;  
		}  
		
		public final int value() {  
			return this.value;  
		}
		
		/**
		 * Returns null for any code other than 1 to 4.
		 */
		public static Direction valueOf(int value){
			switch (value){
			case 1:
				return RECEIVE;
			case 2:
				return SEND;
			case 3:
				return DRAFT;
			case 4:
				return PREPARE;
			default:
				return null;
			}
		}
	}
	
	/**
	 * Message Status
	 * 
	 */
	public static enum Status{
		/**
		 * Status.REVOKE is 8 and is unrelated to Type.REVOKE, which is 1001.
		 */
		SENDING(1), SENDED(2), DELIVERED(3), FAILED(4),REJECTED(5),DOWNLOADING(6), EXPIRED(7),REVOKE(8);

		private int value = 0;  
		private Status(int value) {    //必须是private的，否则编译错误  
            this.value = value;  
		}  
		
		public final int value() {  
			return this.value;  
		}  
		
		/**
		 * Returns null for any code other than 1 to 8.
		 */
		public static Status valueOf(int value){
			switch (value){
			case 1:
				return SENDING;
			case 2:
				return SENDED;
			case 3:
				return DELIVERED;
			case 4:
				return FAILED;
			case 5:
				return REJECTED;
			case 6:
				return DOWNLOADING;
			case 7:
				return EXPIRED;
			case 8:
				return REVOKE;
			default:
				return null;
			}
		}
	}
	
	/**
	 * Message Chat Mode
	 * 
	 */
	public static enum ChatType{
		SINGLE_CHAT(1), GROUP_CHAT(2), CHATROOM(3), CUSTOMER_SERVICE(4);

		private int value = 0;  
		private ChatType(int value) {    //必须是private的，否则编译错误  
            this.value = value;  
		}  
		
		public final int value() {  
			return this.value;  
		} 
		
		/**
		 * Returns null for any code other than 1 to 4.
		 */
		public static ChatType valueOf(int value){
			switch (value){
			case 1:
				return SINGLE_CHAT;
			case 2:
				return GROUP_CHAT;
			case 3:
				return CHATROOM;
			case 4:
				return CUSTOMER_SERVICE;
			default:
				return null;
			}
		}
	}
	
	
	/**
	 * Get message id, The id is a database automatic increase ID
	 * 
	 * <strong></strong>
	 * {@link Columns#ID}
	 * 
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set message id, The id is a database automatic increase ID
	 * 
	 * <strong></strong>
	 * {@link Columns#ID}
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Get message type
	 * 
	 * <strong></strong>
	 * {@link Columns#MESSAGE_TYPE}
	 * 
	 * @return
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set message type
	 * 
	 * <strong></strong>
	 * {@link Columns#MESSAGE_TYPE}
	 * 
	 * @param type
	 */
	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * determine whether is a text message
	 * 
	 * @return
	 */
	public boolean isTextMessage(){
		if (Type.TEXT == type){
			return true;
		}
		return false;
	}
	
	/**
	 * determine whether is a send message
	 * 
	 * @return
	 */
	public boolean isSend(){
		if(Direction.SEND == direct){
			return true;
		}
		return false;
	}
	
	/**
	 * determine whether is a receive message
	 * 
	 * @return
	 */
	public boolean isReceive(){
		if(Direction.RECEIVE == direct){
			return true;
		}
		return false;
	}
	
	/**
	 * Get message direction
	 * 
	 * <strong></strong>
	 * {@link Columns#DIRECTION}
	 * 
	 * @see {@link Direction}
	 * 
	 * @return
	 */
	public Direction getDirect() {
		return direct;
	}

	/**
	 * Set message direction
	 * 
	 * <strong></strong>
	 * {@link Columns#DIRECTION}
	 * 
	 * @see {@link Direction}
	 * 
	 * @param direct
	 */
	public void setDirect(Direction direct) {
		this.direct = direct;
	}

	/**
	 * Get message send status
	 * 
	 * <strong></strong>
	 * {@link Columns#STATUS}
	 * 
	 * @see {@link Status}
	 * 
	 * @return
	 */
	public Status getStatus() {
		// A message with no status reports SENDING, but the field itself stays null. writeToParcel
		// reads the field, not this getter.
		if(status == null){
			return Status.SENDING;
		}
		return status;
	}

	/**
	 * Set message send status
	 * 
	 * <strong></strong>
	 * {@link Columns#STATUS}
	 * 
	 * @see {@link Status}
	 * 
	 * @param status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Get message mode
	 * 
	 * <strong></strong>
	 * {@link Columns#CHAT_TYPE}
	 * 
	 * @see {@link ChatType}
	 * 
	 * @return
	 */
	public ChatType getChatType() {
		return chatType;
	}

	/**
	 * Set message mode
	 * 
	 * <strong></strong>
	 * {@link Columns#CHAT_TYPE}
	 * 
	 * @see {@link ChatType}
	 * 
	 * @param chatType
	 */
	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	 /**
     * determine the message is record ?
     * 
     * @return
     */
	public boolean isRecord(){
		// Received voice and video always count as recorded. For sent ones the subclass flag
		// decides. The casts assume the type matches the runtime class.
		if (Type.VOICE == getType()){
			return isReceive()?true: ((VoiceMessage)this).isRecord();
		} 
		
		if (Type.VIDEO == getType()) {
            return isReceive()? true: ((VideoMessage)this).isRecord();
        }
		
		return false;
	}
	    
    /**
     * Get message is read ?
     *
     * <strong></strong>
     * {@link Columns#DISPLAYED}
     *
     * @return
     */
    public boolean isRead(){
        if (DISPLAYED == displayedFlag){
            return true;
        }
        return false;
    }
    
    /**
     * Mark message as read, and send the displayed receipt for a received message
     *
     * <strong></strong>
     * {@link Columns#DISPLAYED}
     */
    public void setAsRead(){
    	// Failures from the database or from sending the receipt are logged and swallowed, so the
    	// caller never sees them.
    	try{
	        // The database is touched only on the first call. Later calls skip it.
	        if (!isRead()){
	            setDisplayed(JXMessage.DISPLAYED);
				MessageDao.markAsRead(getId());
	        }
	        
	        // This sits outside the isRead check, so every call on a received message sends the
	        // displayed receipt again.
	        if (isReceive()) {
	            JXChatManager.getInstance().sendDisplayedReceipt(this);
	        }
    	}catch(Exception e){
    		JXLog.e(JXLog.Module.message, mClassName, "setread", e.getMessage(), e);
    	}

    }
    
    /**
     * Burn this message
     */
    public void burn(){
    	JXChatManager.getInstance().burnMessage(messageId);
    }
	
    /**
     * Whether the file has been downloaded
     * @return
     */
	public boolean isDownload(){
		// Returns true whenever there is nothing to check: types other than IMAGE and VIDEO, an
		// empty remote url, or any exception (a null type in the switch included). Returns false
		// only when the file is missing or its length differs from the recorded size.
		try{
			boolean flag = false;
			String fileUrl = "";
			long size = 0;
			String dirPath = "";
			String filePath = "";
			switch (type){
			case IMAGE:
				fileUrl = ((ImageMessage)this).getRemoteUrl();
				size = ((ImageMessage)this).getFilesize();
				dirPath = MediaDirs.getInstance().getImageDir().getAbsolutePath();
				break;
			case VIDEO:
				fileUrl = ((VideoMessage)this).getRemoteUrl();
				size = ((VideoMessage)this).getFilesize();
				dirPath = MediaDirs.getInstance().getVideoDir().getAbsolutePath();
				break;
			default:
				return true;
			}
			if(TextUtils.isEmpty(fileUrl)){
				JXLog.w(JXLog.Module.message, mClassName, "download","message remote url is empty");
				return true;
			}else{
				// The remote url is used as the file name under the media dir. For example, dir
				// "/m/image" and url "a.jpg" give "/m/image/a.jpg".
				filePath = dirPath + "/" + fileUrl;
			}
			
	        File file	= new File(filePath);
	        if (file.exists()){
	        	// The match must be exact to the byte. A file of 900 bytes against a recorded size
	        	// of 1000 counts as not downloaded.
	        	if(file.length() == size){
	        		flag = true;
	        		JXLog.i(JXLog.Module.message, mClassName, "download","download file success, has download alread.");
	        	}else {
	        		flag = false;
				}
	        }
	        
	        return flag;
		}catch(Exception e){
			JXLog.e(JXLog.Module.message, mClassName, "download", "id="+getMessageId());
			JXLog.e(JXLog.Module.message, mClassName, "download", e.getMessage(), e);
			return true;
		}
	}
	
	
	public int getDisplayed(){
		return displayedFlag;
	}
	
	
	/**
	 * Get message is displayed ?
	 * 
	 * @return
	 */
	public boolean isDisplayed(){
		if (DISPLAYED == displayedFlag){
			return true;
		}
		return false;
	}
	
	/**
	 * Set message displayed status
	 * 
	 * <strong></strong>
	 * {@link Columns#DISPLAYED}
	 * 
	 * @param displayedFlag
	 */
	public void setDisplayed(int displayedFlag) {
		this.displayedFlag = displayedFlag;
	}

	/**
	 * determine the message is burn after read ?
	 * 
	 * @return
	 */
	public boolean isBurnAfterRead(){
		// Zero counts as burn after read. Only negative values, such as the default
		// NO_BURN_AFTER_READ, do not.
		if(barCycle >= 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Get read burn cycle
	 * 
	 * <strong></strong>
	 * {@link Columns#BARCYCLE}
	 * 
	 * @return
	 */
	public int getBarCycle() {
		return barCycle;
	}
	/**
	 * Set read burn cycle
	 * 
	 * <strong></strong>
	 * {@link Columns#BARCYCLE}
	 * 
	 * @param barCycle
	 */
	public void setBarCycle(int barCycle) {
		this.barCycle = barCycle;
	}
	
	/**
	 * Set message don't be burn after read
	 * 
	 * <strong></strong>
	 * {@link Columns#BARCYCLE}
	 */
	public void setNotBurnAfterRead(){
		this.barCycle = NO_BURN_AFTER_READ;
	}


	public String getFrom() {
		if (from == null){
			return null;
		}else {
			return from.getUsername();
		}
	}

	/**
	 * Always replaces the contact. A null name gives a contact whose username is null, so getFrom
	 * returns null just as when unset.
	 */
	public void setFrom(final String from) {
		JXContact contact = new JXContact();
		contact.setUsername(from);
		this.from = contact;
	}
	
	public String getFromDisplay(){
		// In agent mode a single chat shows the sender nickname attribute. It returns null when
		// that attribute is absent, with no fallback to getFrom.
		if (AgentMode.isAgent()) {
			if (ChatType.SINGLE_CHAT == chatType) {
				return (String)getAttributes().get(JXMessageAttribute.SENDER_NICKNAME.value());
			}
		}
		
		return getFrom();
	}


	/**
	 * 获取消息的接收者<br/>
	 * Get message's receiver<br/>
	 * 
	 * @return
	 * @see #setTo(String) 
	 */
	public String getTo() {
		if (to == null){
			return null;
		}else {
			return to.getUsername();
		}
	}

	public void setTo(final String to) {
		JXContact contact = new JXContact();
		contact.setUsername(to);
		this.to = contact;
	}


	/**
	 * 设置消息的接收者<br/>
	 * Set message's receiver<br/>
	 * 
	 * @param to
	 * @see #setTo(String) 
	 */
	public void setReceiver(String to) {
		setTo(to);
	}


	public String getMessageId() {
		return messageId;
	}

	/**
	 * Package-private, so only this package assigns the id that equals compares.
	 */
	void setMessageId(String messageId) {
		this.messageId = messageId;
	}


	public boolean isDeliveryRequired(){
		if (DELIVERY_REQUIRED == deliveryRequired){
			return true;
		}
		return false;
	}
	
	/**
	 * Get deliveryRequired
	 * 
	 * <strong></strong>
	 * {@link Columns#DELIVERY_REQUIRED}
	 * 
	 * @return
	 */
	public int getDeliveryRequired() {
		return deliveryRequired;
	}

	/**
	 * Set deliveryRequired
	 * 
	 * <strong></strong>
	 * {@link Columns#DELIVERY_REQUIRED}
	 * 
	 * @param deliveryRequired
	 */
	public void setDeliveryRequired(int deliveryRequired) {
		this.deliveryRequired = deliveryRequired;
	}
	

	public boolean isDisplayRequired(){
		if (DISPLAY_REQUIRED == displayRequired){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Get displayRequired
	 * 
	 * <strong></strong>
	 * {@link Columns#DISPLAY_REQUIRED}
	 * 
	 * @return
	 */
	public int getDisplayRequired() {
		return displayRequired;
	}

	/**
	 * Set displayRequired
	 * 
	 * <strong></strong>
	 * {@link Columns#DISPLAY_REQUIRED}
	 * 
	 * @param displayRequired
	 */
	public void setDisplayRequired(int displayRequired) {
		this.displayRequired = displayRequired;
	}
	


	/**
	 * Get message create date
	 * 
	 * <strong></strong>
	 * {@link Columns#DATE}
	 * 
	 * @return
	 */
	public long getDate() {
		return date;
	}

	/**
	 * Set message create date
	 * 
	 * <strong></strong>
	 * {@link Columns#DATE}
	 * 
	 * @param date
	 */
	public void setDate(long date) {
		this.date = date;
	}


	/**
	 * Get message conversation id
	 * 
	 * <strong></strong>
	 * {@link Columns#CONVERSATION_ID}
	 * 
	 * @return
	 */
	public long getConversationId() {
		return conversationId;
	}

	/**
	 * Set message conversation id
	 * 
	 * <strong></strong>
	 * {@link Columns#CONVERSATION_ID}
	 * 
	 * @param conversationId
	 */
	public void setConversationId(long conversationId) {
		this.conversationId = conversationId;
	}
	
	
	 /**
     * determine the message has been burned ?
     * 
     */
	public boolean hasBeenBurned() {
		if (HAS_BEEN_BURNED == hasBeenBurned){
			return true;
		}
		return false;
	}
	
	/**
	 * Set message hasBeenBurned
	 * 
	 * <strong></strong>
	 * {@link Columns#BURNED}
	 * 
	 * @param hasBeenBurned
	 */
	public void setBurned(int hasBeenBurned) {
		this.hasBeenBurned = hasBeenBurned;
	}


	public int getBurned() {
		return hasBeenBurned;
	}

	/**
	 * Get progress
	 * 
	 * @return
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Set progress
	 * 
	 * @param progress
	 */
	public void setProgress(final int progress) {
		this.progress = progress;
	}


	/**
	 * Get all message attributes. 
	 * 
	 * key: attribute name value: attribute value. {@see
	 * {@link JXMessageAttribute} }
	 * 
	 * @return
	 */
	public Hashtable<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Get attribute value by key. returns defaultvalue if no value set for the key
	 * 
	 * @param key 
	 * attribute name
	 * @param defaultValue
	 *            default value
	 * @return
	 */
	public String getStringAttribute(String key, String defaultValue) {
		// Each typed getter matches the exact boxed class. A value stored with setAttributes(key,
		// 5) is an Integer, so getLongAttribute(key, 0L) returns 0, not 5.
		String result = null;
		Object obj = getAttributes().get(key);
		if (obj != null && obj instanceof String) {
			result = (String) obj;
		} else {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Get attribute value by key. returns defaultvalue if no value set for the key
	 * 
	 * @param key
	 *            attribute name
	 * @param defaultValue
	 *            default value
	 * @return
	 */
	public int getIntAttribute(String key, int defaultValue) {
		int result = defaultValue;
		Object obj = getAttributes().get(key);
		if (obj != null && obj instanceof Integer) {
			result = (Integer) obj;
		} else {
			result = defaultValue;
		}
		return result;
	}


	/**
	 * Get attribute value by key. returns defaultvalue if no value set for the key
	 * 
	 * @param key
	 *            attribute name
	 * @param defaultValue
	 *            default value
	 * @return
	 */
	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		boolean result = defaultValue;
		Object obj = getAttributes().get(key);
		if (obj != null && obj instanceof Boolean) {
			result = (Boolean) obj;
		} else {
			result = defaultValue;
		}
		return result;
	}


	/**
	 * Get attribute value by key. returns defaultvalue if no value set for the key
	 * 
	 * @param key
	 *            attribute name
	 * @param defaultValue
	 *            default value
	 * @return
	 */
	public double getDoubleAttribute(String key, double defaultValue) {
		double result = defaultValue;
		Object obj = getAttributes().get(key);
		if (obj != null && obj instanceof Double) {
			result = (Double) obj;
		} else {
			result = defaultValue;
		}
		return result;
	}


	/**
	 * Get attribute value by key. returns defaultvalue if no value set for the key
	 * 
	 * @param key
	 *            attribute name
	 * @param defaultValue
	 *            default value
	 * @return
	 */
	public long getLongAttribute(String key, long defaultValue) {
		long result = defaultValue;
		Object obj = getAttributes().get(key);
		if (obj != null && obj instanceof Long) {
			result = (Long) obj;
		} else {
			result = defaultValue;
		}
		return result;
	}
	

	/**
	 * Get attribute value by key. returns defaultvalue if no value set for the key
	 * 
	 * @param key
	 *            attribute name
	 * @param defaultValue
	 *            default value
	 * @return
	 */
	public short getShortAttribute(String key, short defaultValue) {
		short result = defaultValue;
		Object obj = getAttributes().get(key);
		if (obj != null && obj instanceof Short) {
			result = (Short) obj;
		} else {
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Set attributes.
	 * 
	 * @param
	 */
	public void  setAttributes(String key,String value){
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		// A null value is stored as the four-character string "null", so getStringAttribute later
		// returns "null", not its default.
		if(value == null){
			value = "null";
		}
		attributes.put(key, value);
	}
	
	/**
	 * Set attributes.
	 * 
	 * @param
	 */
	public void  setAttributes(String key,int value){
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}
	
	/**
	 * Set attributes.
	 * 
	 * @param
	 */
	public void  setAttributes(String key,long value){
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}

	/**
	 * Set attributes.
	 * 
	 * @param
	 */
	public void  setAttributes(String key,boolean value){
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}
	
	/**
	 * Set attributes.
	 * 
	 * @param
	 */
	public void  setAttributes(String key,short value){
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}
	
	/**
	 * Set attributes.
	 * 
	 * @param
	 */
	public void  setAttributes(String key,double value){
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}
	
	/**
	 * Get session id
	 * 
	 * <strong></strong>
	 * {@link Columns#SESSION_ID}
	 * 
	 * @return
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Set session id
	 * 
	 * <strong></strong>
	 * {@link Columns#SESSION_ID}
	 * 
	 * @param sessionId
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Get the agent service ID of the session.
	 * @return
	 */
	public String getSuborgId() {
		return suborgId;
	}

	public void setSuborgId(String suborgId) {
		this.suborgId = suborgId;
	}

	/**
	 * No file descriptors are written, so there are no content flags.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The write order is the wire format. readFromParcel must read the same fields in the same
	 * order, and subclasses append their own fields after calling this. type, direct, status and
	 * chatType must be non-null here, because name() is called on each. sessionId, suborgId and
	 * progress are not written, so a recreated message has them null or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.conversationId);
		dest.writeString(this.type.name());
		dest.writeString(this.direct.name());
		dest.writeString(this.status.name());
		dest.writeString(this.chatType.name());
		dest.writeInt(this.displayedFlag);
		dest.writeInt(this.hasBeenBurned);
		dest.writeInt(this.barCycle);
		dest.writeString(this.messageId);
		dest.writeInt(this.deliveryRequired);
		dest.writeInt(this.displayRequired);
		dest.writeLong(this.date);
		dest.writeParcelable(this.from, flags);
		dest.writeParcelable(this.to, flags);
		
		// JSON values are not parcelable, so they are written separately as strings
		Hashtable<String,Object> saved = new Hashtable<String, Object>();  
		// Attributes are split into three groups because JSONObject and JSONArray cannot go
		// through writeMap. Those two are sent as their JSON text.
		Iterator<Map.Entry<String, Object>> iterator = attributes.entrySet().iterator();  
        ArrayList<Pair<String,JSONObject>> jsonobjs = new ArrayList<Pair<String,JSONObject>>();
        ArrayList<Pair<String,JSONArray>> jsonarrays = new ArrayList<Pair<String,JSONArray>>();
		while(iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            if(entry.getValue() != null){
                if(entry.getValue() instanceof JSONObject){
                    jsonobjs.add(Pair.create(entry.getKey(),(JSONObject)entry.getValue()));
                }else if(entry.getValue() instanceof JSONArray){
                    jsonarrays.add(Pair.create(entry.getKey(),(JSONArray)entry.getValue()));
                }else {
                    saved.put(entry.getKey(),entry.getValue());
                }
            }
        }

        // Layout after the contacts: the object count, then key and text pairs, the array count,
        // then key and text pairs, then the plain map. readFromParcel mirrors exactly this order.
        dest.writeInt(jsonobjs.size());
        for (Pair<String,JSONObject> obj:jsonobjs) {
            dest.writeString(obj.first);
            dest.writeString(obj.second.toString());
        }
        dest.writeInt(jsonarrays.size());
        for (Pair<String,JSONArray> obj:jsonarrays) {
            dest.writeString(obj.first);
            dest.writeString(obj.second.toString());
        }
        dest.writeMap(saved);
	}
	
	
	public void readFromParcel(Parcel source){
		this.id = source.readLong();
		this.conversationId = source.readLong();
		// Enums are read by name with the generated valueOf(String), matching the name() written
		// above. The int codes play no part in parceling.
		this.type = Type.valueOf(source.readString());
		this.direct = Direction.valueOf(source.readString());
		this.status = Status.valueOf(source.readString());
		this.chatType = ChatType.valueOf(source.readString());
		this.displayedFlag = source.readInt();
		this.hasBeenBurned = source.readInt();
		this.barCycle = source.readInt();
		this.messageId = source.readString();
		this.deliveryRequired = source.readInt();
		this.displayRequired = source.readInt();
		this.date = source.readLong();
		this.from = source.readParcelable(JXContact.class.getClassLoader());
		this.to = source.readParcelable(JXContact.class.getClassLoader());
		// Replaces any attributes the instance already had.
		this.attributes = new Hashtable<String, Object>();

        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            String key = source.readString();
            JSONObject object = null;
            try {
                object = new JSONObject(source.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributes.put(key,object);
        }

        count = source.readInt();
        for (int i = 0; i < count; i++) {
            String key = source.readString();
            JSONArray array = null;
            try {
                array = new JSONArray(source.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributes.put(key,array);
        }

        Hashtable<String,Object> saved = new Hashtable<String, Object>();
        source.readMap(saved,null);
        this.attributes.putAll(saved);
	}
	
	/**
	 * Always builds a base JXMessage, so subclass fields are dropped. Each subclass needs its own
	 * CREATOR, as TextMessage has.
	 */
	public static final Creator<JXMessage> CREATOR = new Creator<JXMessage>() {
		
		@Override
		public JXMessage[] newArray(int size) {
			return new JXMessage[size];
		}
		
		@Override
		public JXMessage createFromParcel(Parcel source) {
			return new JXMessage(source);
		}
	};
	
	/**
	 * A size estimate for the cache: fixed constants plus the measured size of each reference
	 * field, sessionId and suborgId included.
	 */
	@Override
	public int getCachedSize() throws CachedSizeException {
		return 44+CachedSizeUtil.sizeOf(from)
				+CachedSizeUtil.sizeOf(to)
				+CachedSizeUtil.sizeOf(messageId)
				+4
				+4
				+8
				+CachedSizeUtil.sizeOf(attributes)
				+CachedSizeUtil.sizeOf(sessionId)
				+CachedSizeUtil.sizeOf(suborgId);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("JXMessage{");
		sb.append("id:").append(id);
		sb.append(",conversationId:").append(conversationId);
		sb.append(",from:").append(from == null ? "null":from.getUsername());
		sb.append(",to:").append(to == null ? "null":to.getUsername());
		sb.append(",type:").append(type == null ? "null":type.name());
		sb.append(",direct:").append(direct == null ? "null":direct.name());
		sb.append(",status:").append(status == null ? "null":status.name());
		sb.append(",displayed:").append(displayedFlag);
		sb.append(",chatType:").append(chatType == null ? "null":chatType.name());
		sb.append(",messageId:").append(messageId);
		sb.append(",barCycle:").append(barCycle);
		sb.append(",sessionId:").append(sessionId);
        sb.append(",suborgId:").append(suborgId);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Image, video and rich text lose both the thumbnail and the main file. Voice, file and vcard
	 * lose only the main file. All other types keep everything.
	 */
	void deleteAttachment(){
		switch (type) {
		case IMAGE:
		case VIDEO:
		case RICHTEXT:
			deleteImage();
			break;
		case VOICE:
		case FILE:
		case VCARD:
			deleteFile();
			break;
		}
	}

	void deleteImage(){
		String thumbnailPath = null;
		// There is no default branch, so the thumbnail path stays null for any other type.
		switch (type) {
			case IMAGE:
				thumbnailPath = ((ImageMessage)this).getThumbnailUrl();
				break;
			case VIDEO:
				thumbnailPath = ((VideoMessage)this).getThumbnailUrl();
				break;
			case RICHTEXT:
				thumbnailPath = ((RichTextMessage)this).getLocalThumbnailUrl();
				break;
		}
		FileUtil.deleteFile(thumbnailPath);
		deleteFile();
	}

	void deleteFile(){
		String localPath = null;
		// Every type other than RICHTEXT that reaches here is cast to FileMessage, so it must be
		// one.
		if (type == Type.RICHTEXT){
			localPath = ((RichTextMessage)this).getLocalImageUrl();
		}else {
			localPath = ((FileMessage)this).getLocalUrl();
		}
		//delete record file or receive file
		if (isReceive()){
			FileUtil.deleteFile(localPath);
		}else {
			boolean isRecord = false;
			switch (type) {
				case VOICE:
					isRecord = ((VoiceMessage)this).isRecord();
					break;
				case VIDEO:
					isRecord = ((VideoMessage)this).isRecord();
					break;
			}
			if (isRecord){
				FileUtil.deleteFile(localPath);
			}
		}
	}

	/**
	 * determine the message Whether is from mcs
	 * 
	 * @return
	 */
	public boolean isFromMcsAgent(){
		// Needs an exact match on "mcs". A missing attribute compares as "" and gives false.
		return "mcs".equals(getStringAttribute(JXMessageAttribute.APP_NAME.value(),""));
	}

	public boolean fromRobot() {
		// Needs both a customer service chat and a Boolean robot attribute set to true. A String
		// "true" does not count.
		if (ChatType.CUSTOMER_SERVICE == getChatType() && getBooleanAttribute(
				JXMessageAttribute.ROBOT.value(), false)) {
			return true;
		}
		return false;
	}

	public boolean isEvaluation() {
		if (Type.EVALUATION == getType()) {
			return true;
		}
		return false;
	}
        
    /**
     * Evaluation messages reuse the burned flag to mean evaluated.
     */
    public boolean hasEvaluated(){
    	if (isEvaluation()) {
    		return hasBeenBurned();
		}
    	return false;
    }
    
    public void setEvaluated(){
    	
    	// Does nothing for non-evaluation messages and for ones already marked, so the database
    	// write happens only when the flag changes.
    	if (!isEvaluation()) {
			return ;
		}
    	if (hasEvaluated()) {
			return ;
		}
    	hasBeenBurned = HAS_BEEN_BURNED;
		MessageDao.markBurned(this);
    }

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else {
			// With a messageId, equality rests on that id alone, whatever the subclass or other
			// fields. Without one, or against another class, it falls back to identity.
			if (messageId != null && o instanceof JXMessage) {
				return messageId.equals(((JXMessage) o).messageId);
			} else {
				return super.equals(o);
			}
		}
	}

	@Override
	public int hashCode() {
		return messageId != null ? messageId.hashCode() : super.hashCode();
	}
    
}
