package com.quavenia.im.callback;

/**
 * This is an interface for listening on login result
 */
public abstract class JXLoginCallback implements JXCallback{
}
