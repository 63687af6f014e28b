/*
 * Provides one shared, lazily created holder of settings read from a resource named
 * config.properties, resolved against this class's package on the classpath. The first getInstance
 * call runs the private constructor, which loads the file once. Later lookups read that same
 * Properties object. If loading fails, a warning is logged and lookups find nothing, so callers
 * get null or their own default.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigProperties {

	private Properties properties;
	private static final String CONFIG_FILENAME = "config.properties";
	
	/**
	 * Set only by getInstance and stays null until its first call.
	 */
	public static ConfigProperties instance = null;
	
	public	static final String	KEY_IP = "server.ip";
	public	static final String	KEY_PORT = "server.port";
	public	static final String	KEY_ICE = "ice";
	public	static final String	VERSION = "2.5.0";
	public	static final String	DEFAULT_IP = "api.imcloud.example";
	public	static final String	DEFAULT_DMS_CONFIG = "dms.configuration";
	public	static final String KEY_IM_DOAMIN = "im.domain";
	public	static final String KEY_IM_GROUPCHAT_DOAMIN = "im.groupchat.domain";
	public	static final String KEY_IM_CHATROOM_DOAMIN = "im.chatroom.domain";
	/**
	 * Paired with DEFAULT_PROTOCOL; 443 is the standard HTTPS port.
	 */
	public	static final int    DEFAULT_PORT = 443;
	public	static final String DEFAULT_PROTOCOL= "https";
	private	static final String className = "properties";
	public  static final String DEFAULT_DMS_CONTENT= "ewogICJjb2RlIiA6IDIwMCwKICAibWVzc2FnZSIgOiAic3VjY2VzcyIsCiAgInRpbWVzdGFtcCIgOiAxNDQ2NTk5OTAzNDI3LAogICJpbSIgOiBbIHsKICAgICJwb3J0IiA6IDUyMjIsCiAgICAicHJvdG9jb2wiIDogInhtcHAiLAogICAgImRvbWFpbiIgOiAiamlheGluY2xvdWQuY29tIiwKICAgICJpcCIgOiAiMTEyLjc0LjEzOS4xMTYiCiAgfSBdLAogICJyZXN0IiA6IFsgewogICAgInBvcnQiIDogNDQzLAogICAgInByb3RvY29sIiA6ICJodHRwcyIsCiAgICAiZG9tYWluIiA6ICJqaWF4aW5jbG91ZC5jbyIsCiAgICAiaXAiIDogIjEyMC4yNS4xMjguMjQwIgogIH0gXSwKICAiaWNlIiA6IFsgewogICAgInBvcnQiIDogMzQ3OCwKICAgICJwcm90b2NvbCIgOiAidGNwL3VkcCIsCiAgICAiZG9tYWluIiA6ICJqaWF4aW5jbG91ZC5jb20iLAogICAgImlwIiA6ICIxMTIuNzQuNjQuMTgzIgogIH0gXSwKICAiZnQiIDogewogICAgIlZvaWNlRHVyYXRpb24iIDogNjAsCiAgICAiRmlsZU1heFNpemUiIDogNTEyMDAsCiAgICAiVm9pY2VTdWZmaXgiIDogIm1wMyxtNGEsYWNjLGFtciwzZ3AiLAogICAgIkltYWdlTWF4U2l6ZSIgOiAxMDI0MCwKICAgICJWaWRlb1N1ZmZpeCIgOiAibXA0LDNncCIsCiAgICAiSW1hZ2VTdWZmaXgiIDogImpwZyxwbmcsZ2lmLGJtcCIsCiAgICAiVmlkZW9EdXJhdGlvbiIgOiA2MAogIH0sCiAgInZlcnNpb24iIDogIjEuMCIsCiAgInZhbGlkaXR5IiA6ICIzNjAwIgp9";
	private ConfigProperties() {
		load();
	}
	
	/**
	 * Synchronized so two threads calling at once cannot each build an instance and load the file
	 * twice.
	 */
	public static synchronized ConfigProperties getInstance() {
		if(null==instance){
			instance = new ConfigProperties();
		}
		return instance;
	}
	
	/**
	 * Returns null when the key is absent, including after a failed load has left the map empty.
	 */
	public String getProperty(String key) {
		Object value = properties.get(key);
		if(value != null)
			return (String)value;
		return null;
	}
	
	/**
	 * A key that is present, even with an empty value, returns that value; only an absent key
	 * yields defaultValue.
	 */
	public String getProperty(String key,String defaultValue) {
		Object value = properties.get(key);
		if(value != null)
			return (String)value;
		return defaultValue;
	}
	
	private void load() {
		InputStream inputStream = null;
        try {
			// Created before the stream is opened, so after any failure the lookups still see an
			// empty map rather than null.
			properties = new Properties();
             inputStream = this.getClass().getResourceAsStream(CONFIG_FILENAME);
             // A missing resource gives a null stream, and load then throws; the catch below turns
             // that into a logged warning.
             properties.load(inputStream);
	    } catch (Exception e) {
	    	final String methodName = "load";
	    	JXLog.w(JXLog.Module.config, className, methodName, "load config exception");
	    }finally{
	    	// Closes only a stream that was actually opened, and ignores any failure to close it.
	    	if(inputStream != null){
	    		try {
	    			inputStream.close();
	    	    } catch (IOException e) {
	    			
	    	    }
	    	}
	    }
	}  
	
}
