/*
 * Fixes the inherited base URL to the constant path /rest/im/token.
 */
package com.quavenia.im.chat.config;

import com.quavenia.im.chat.common.config.JXUri;

public class JXUserUri extends JXUri {

    @Override
    public final String getBaseUrl() {
        return "/rest/im/token";
    }
}
