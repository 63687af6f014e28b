/*
 * Immutable holder pairing an agent id with a workgroup id; both are set once in the constructor
 * and only read back afterwards.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * The agent a visitor is bound to, and that agent's workgroup; either may be null.
 */
public class ExclusiveAgent {

	private final String agentId;
	private final String workgroupId;

	public ExclusiveAgent(String agentId, String workgroupId) {
		this.agentId = agentId;
		this.workgroupId = workgroupId;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getWorkgroupId() {
		return workgroupId;
	}
}
