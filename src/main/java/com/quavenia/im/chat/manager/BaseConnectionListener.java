/*
 * Abstract Smack ConnectionListener base that gives subclasses a shared log tag.
 */
package com.quavenia.im.chat.manager;

import org.jivesoftware.smack.ConnectionListener;

public abstract class BaseConnectionListener implements ConnectionListener {
    protected final String connListenerTag = "xmppConnlst";
}
