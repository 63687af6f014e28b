/*
 * Turns a URL, header map, body and method name into an HttpRequest, runs it through
 * HttpService.httpConnect, and copies the result into a JXResponseEntity stamped with the local
 * receive time.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

public class JXHttpClientManager {
	
	public static final String GET="GET";
	public static final String POST="POST";
	public static final String PUT="PUT";
	public static final String DELETE="DELETE";


	public static JXResponseEntity execute(String url, Map<String, String> headers, String body, String method) throws IOException, Exception{
		JXResponseEntity rsp=new JXResponseEntity();
		// POST and PUT bodies are built as JSON from this string, so a null body becomes an empty
		// string and an empty body is sent.
		if (body==null && (POST.equals(method) || PUT.equals(method))){
			body="";
		}
		HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setHeaders(headers);
        httpRequest.setBody(body);
        httpRequest.setMethod(method);
        
        httpRequest.resetConnectTimeout();//重置连接超时设置30秒
        httpRequest.resetReadTimeout();//重置读取超时设置为30秒
    	
        try{
            HttpResponse httpResponse = HttpService.getInstance().httpConnect(httpRequest);
            
            rsp.setCode(httpResponse.getCode());
            rsp.setContent(httpResponse.getContent());
            
            // Taken after the response body has been fully read.
            rsp.setTimestamp(System.currentTimeMillis());
            rsp.setResponseHeader(httpResponse.getHeaders());
        }catch(IOException e){
        	throw e;
        }
		return rsp;
	}
}
