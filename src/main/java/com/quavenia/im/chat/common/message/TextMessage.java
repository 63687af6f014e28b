/*
 * Text message that adds one content string to the base message and carries it through parceling,
 * with base fields first and the content string last.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message Type - Text（文本消息）
 */
public class TextMessage extends JXMessage implements Parcelable{
	
	private String content;
	
	TextMessage() {
		
	}
	
	/**
	 * get text message content
	 * 
	 * @return
	 */
	public String getContent() {
		return content;
	}
	
	/**
	 * set text message content
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	
	/**
	 * Calls the overridden readFromParcel, so the base fields and then the content are read from
	 * the same parcel.
	 */
	private TextMessage(Parcel p){
		readFromParcel(p);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        // Written after the base fields, so it must be read back only after super.readFromParcel;
        // swapping the order would misalign the parcel.
        dest.writeString(this.content);
	}
	
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		
		this.content = source.readString();
	}
	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(",content:").append(content);
		
		return sb.toString(); 
	}
	
	/**
	 * Rebuilds a TextMessage, not a bare JXMessage, so the content survives unparceling.
	 */
	public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
		
		@Override
		public TextMessage[] newArray(int size) {
			return new TextMessage[size];
		}
		
		@Override
		public TextMessage createFromParcel(Parcel source) {
			return new TextMessage(source);
		}
	};
	
}
