/*
 * Plain holder of one merchant's display settings, identified by suborgId, with a getter and
 * setter per field and no validation.
 */
package com.quavenia.im.chat.common.entity;
/**
 * A merchant's settings for the customer-service conversation of its suborgId: the title, pid,
 * store and logo shown there.
 */
public class JXTraderConfig {

	private String suborgId;
	private String name;
	private String pid;
	private String storeId;
	/**
	 * Kept as text only; nothing here loads or checks the logo address.
	 */
	private String logoUrl;

	public String getSuborgId() {
		return suborgId;
	}

	public void setSuborgId(String suborgId) {
		this.suborgId = suborgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
