/*
 * Mutable key pairing a workgroup JID with an agent JID; equality and hash both come from the two
 * fields, and nulls are allowed.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * A workgroup and an agent in it, as a key of the route map: equal when both match.
 */
public class WorkgroupRoute {

	private String workgroupJid;
	private String agentJid;

	public WorkgroupRoute() {
	}

	public WorkgroupRoute(String workgroupJid, String agentJid) {
		this.workgroupJid = workgroupJid;
		this.agentJid = agentJid;
	}

	public String getWorkgroupJid() {
		return workgroupJid;
	}

	public void setWorkgroupJid(String workgroupJid) {
		this.workgroupJid = workgroupJid;
	}

	public String getAgentJid() {
		return agentJid;
	}

	public void setAgentJid(String agentJid) {
		this.agentJid = agentJid;
	}

	@Override
	public boolean equals(Object obj) {
		// Subclasses pass this test too; a null argument fails it and gives false.
		if (!(obj instanceof WorkgroupRoute)) {
			return false;
		}
		WorkgroupRoute other = (WorkgroupRoute) obj;
		return (workgroupJid == null ? other.workgroupJid == null : workgroupJid.equals(other.workgroupJid))
				&& (agentJid == null ? other.agentJid == null : agentJid.equals(other.agentJid));
	}

	@Override
	public int hashCode() {
		// Consistent with equals: two null fields give 0, and a null workgroup with agent "a"
		// gives 97. The setters change these fields, so a route must not be changed while it is a
		// key in a hash map, or lookups will miss it.
		return (workgroupJid == null ? 0 : workgroupJid.hashCode()) * 31 + (agentJid == null ? 0 : agentJid.hashCode());
	}
}
