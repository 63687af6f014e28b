/*
 * Holds one blacklisted username with an id and a long date; nothing reassigns the fields after
 * construction, and only username and date have getters.
 */
package com.quavenia.im.chat.common.entity;

final public class Blacklist {
	private String id;
	private String username;
	private long date;

	public Blacklist(final String id, final String username, long date) {
		this.id = id;
		this.username = username;
		this.date = date;
	}

	public final String getUsername() {
		return username;
	}


	public final long getDate() {
		return date;
	}
	
	@Override
	public final String toString() {
		return "Blacklist [id=" + id + ", username=" + username + ", date=" + date + "]";
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof Blacklist) {
			Blacklist b = (Blacklist) obj;
			// Equality uses only the username when this one's is non-null; otherwise it falls back
			// to identity.
			if (username != null) {
				return username.equals(b.username);
			}
		}
		return super.equals(obj);
	}

}
