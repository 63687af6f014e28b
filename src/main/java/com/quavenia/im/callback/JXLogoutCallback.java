package com.quavenia.im.callback;

/**
 * This is an interface for listening on logout result.
 */
public abstract class JXLogoutCallback implements JXCallback {
}
