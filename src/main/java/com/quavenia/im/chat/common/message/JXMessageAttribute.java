package com.quavenia.im.chat.common.message;

/**
 * 
 * @see {@link JXMessage#setAttributes(String, String)}
 *
 */
public enum JXMessageAttribute {
	
	/**
	 * 技能队列ID
	 */
	SKILLS_ID("skillsId"),
	/**
	 * The strings, not the constant names, are the keys in the message attributes table. Changing
	 * a string leaves values stored under the old key unreachable.
	 */
	TYPE("type"),
	APP_NAME("app"),
	/**
	 * Sender's nickname
	 */
	SENDER_NICKNAME("snick"),
	
	/**
	 * Receiver's nickname, within agent mode,
	 * only receiver(to) is agent, the attribute works.
	 */
	RECEIVER_NICKNAME("rnick"),

	CONFERENCE_CALL("confcall"),

	KEY_USER("user"),
	
	/**
	 * Read with getBooleanAttribute, so it must be stored as a Boolean.
	 */
	ROBOT("robot"),

	RICH_HTML("richHtml");
	
	private String value;
	
	JXMessageAttribute(String s) {
		value = s;
	}
	
	public final String value(){
		return this.value;
	}

	public static final  String TYPE_VALUE_WELCOME = "W";// 背景消息

	public static final  String TYPE_VALUE_ENDED = "E"; // 背景消息

	public static final  String TYPE_VALUE_OFFLINE = "O"; // 背景消息
	
	public static final String TYPE_VALUE_EVALUATED = "K";  //满意度调查
	
	public static final String TYPE_VALUE_AUTO_CLOSE_FOR_AGENT = "ACFA"; //自动断开坐席 

	public static final String TYPE_VALUE_AUTO_CLOSE_FOR_VISITOR = "ACFV";//自动断开客户
	
	
	
}
