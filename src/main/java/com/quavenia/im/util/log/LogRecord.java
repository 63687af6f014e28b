/*
 * Carries one queued line from JXLog to LogWriter: the base file name, the priority mark such as
 * "[E]", and the formatted message.
 */
package com.quavenia.im.util.log;

public final class LogRecord {
	
	private String fileName;
	private String tag;
	private String message;
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}
