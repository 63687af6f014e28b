/*
 * Mutable holder for one outgoing request, which JXHttpClientManager fills and
 * HttpService.httpConnect turns into an OkHttp call. The method defaults to GET and the body to an
 * empty string, so a caller that sets only the URL gets a GET with no body.
 */
package com.quavenia.im.chat.common.http;

import java.util.Map;

public final class HttpRequest  {

    private String url;
    private String method = "GET";
    private String body = "";
    /**
     * Both timeouts start at 10000 and change only through the reset methods, which set them to
     * JXHttpConfig.DEFAULT_TIMEOUT (30000).
     */
    private int connectTimeout = 10000;
    private int readTimeout= 10000;

    /**
     * Null until setHeaders is called; httpConnect copies these in only when the map is non-null
     * and non-empty.
     */
    private Map<String, String> headers;

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String body) {
        this.body = body;
    }
    
    public final void resetConnectTimeout(){
    	this.connectTimeout = JXHttpConfig.DEFAULT_TIMEOUT;
    }
    
    public final void resetReadTimeout(){
    	this.readTimeout = JXHttpConfig.DEFAULT_TIMEOUT;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
