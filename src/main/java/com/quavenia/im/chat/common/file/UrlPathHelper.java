/*
 * Turns a file URL into the path after the two segments that follow the host; the conversion is
 * static, and init only creates the private singleton.
 */
package com.quavenia.im.chat.common.file;

import com.quavenia.im.chat.manager.JXConfigManager;

public final class UrlPathHelper {
    private final String tag = "fsmng";
    private static UrlPathHelper instance;

    public static void init() {
        instance = new UrlPathHelper();
    }

    private UrlPathHelper() {
    }

    /**
     * Strips the query string and everything up to and including the
     * "org/app" path segments, falling back to the configured app key path.
     */
    public static String toRelativePath(String url) {
        String result = url;
        if (result != null) {
            int idx = result.indexOf("?");
            if (idx >= 0) {
                result = result.substring(0, idx);
            }
            String path = result;
            String strOrgIAppkey = null;
            if (path != null) {
                String[] arr = path.split("/");
                if (arr != null && arr.length > 4) {
                    strOrgIAppkey = arr[3] + "/" + arr[4];
                }
            }
            if (strOrgIAppkey == null) {
                strOrgIAppkey = JXConfigManager.getInstance().getUrlOfAppKey();
            }
            int index = result.indexOf(strOrgIAppkey);
            if (index >= 0) {
                index += strOrgIAppkey.length();
                // The +1 skips the slash after the key, leaving c.jpg; Math.min gives an empty
                // string when the key ends the URL.
                result = result.substring(Math.min(index + 1, result.length()));
            }
        }
        return result;
    }
}
