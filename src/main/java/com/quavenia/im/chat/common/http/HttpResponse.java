/*
 * Plain result of HttpService.httpConnect, holding the status code, the whole body read as one
 * string, and the response headers.
 */
package com.quavenia.im.chat.common.http;

import java.util.List;
import java.util.Map;

public final class HttpResponse  {
    private int code;
    private String content;
    /**
     * Filled from OkHttp's Headers.toMultimap, so a header repeated in the response keeps all of
     * its values.
     */
    private Map<String,List<String>> headers;

    public final int getCode() {
        return code;
    }
    public final void setCode(int code) {
        this.code = code;
    }
    public final String getContent() {
        return content;
    }
    public final void setContent(String content) {
        this.content = content;
    }
    public final Map<String, List<String>> getHeaders() {
        return headers;
    }
    public final void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
