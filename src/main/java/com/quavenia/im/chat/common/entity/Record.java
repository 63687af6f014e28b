/*
 * Plain holder of a string key, a long timestamp and a string value in public fields.
 */
package com.quavenia.im.chat.common.entity;

final public class Record {

	public String key;
	public long timestamp;
	public String value;
}
