/*
 * Integer codes for the two client kinds that AgentMode stores.
 */
package com.quavenia.im.chat.common.factory;

final class ClientKind {
	public static final int USER = 1;
	public static final int AGENT = 2;	
}
