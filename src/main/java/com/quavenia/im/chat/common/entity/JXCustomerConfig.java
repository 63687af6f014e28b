/*
 * Mutable holder of visitor profile values, with one getter and setter per field; everything
 * starts null, and nothing here validates, trims or normalizes a value.
 */
package com.quavenia.im.chat.common.entity;

import java.util.Map;

/**
 * The visitor's CRM profile, posted to the server at login; extendFields follow the standard
 * fields.
 */
public class JXCustomerConfig {

	private String cid;
	private String name;
	/**
	 * sex, like the other standard fields, is free text with no fixed set of values.
	 */
	private String sex;
	private String address;
	private String city;
	private String company;
	private String country;
	private String email;
	private String mobile;
	private String phone;
	private String province;
	private String remark;
	private String qq;
	private String channel;
	/**
	 * Extra key/value pairs beyond the fixed fields; null until set.
	 */
	private Map<String, String> extendFields;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * Returns the stored map itself, so changes made through it change this object.
	 */
	public Map<String, String> getExtendFields() {
		return extendFields;
	}

	/**
	 * Keeps the caller's map by reference, not a copy, so later edits by the caller show up here;
	 * null is accepted.
	 */
	public void setExtendFields(Map<String, String> extendFields) {
		this.extendFields = extendFields;
	}

	@Override
	public String toString() {
		// Prints only cid, name and channel, so contact fields such as email, mobile and phone
		// never appear in this output.
		return "JXCustomerConfig [cid=" + cid + ", name=" + name + ", channel=" + channel + "]";
	}
}
