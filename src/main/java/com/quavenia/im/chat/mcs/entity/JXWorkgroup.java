/*
 * Immutable pair of a workgroup's skills id and display name, fixed at construction and only read
 * through the getters.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * A customer-service workgroup: its skills id and the name shown for it.
 */
public class JXWorkgroup {

	private final String mcsId;
	private final String displayName;

	public JXWorkgroup(String mcsId, String displayName) {
		this.mcsId = mcsId;
		this.displayName = displayName;
	}

	public String getMcsId() {
		return mcsId;
	}

	public String getDisplayName() {
		return displayName;
	}
}
