/*
 * Loads the server connection settings (protocol, address, port) once from the XML asset
 * "jx_config.xml" and caches them in a static field, so later calls return the same object.
 * getConfig steps through pull-parser events: it creates an InnerConfig at START_DOCUMENT and
 * fills one field per recognized tag. On any exception, including a missing asset, it caches a
 * fixed https default on port 443 instead. The method is synchronized, so concurrent first calls
 * parse only once.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import com.quavenia.im.util.log.JXLog;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public final class ConfigXmlParser {

	public static final class InnerConfig {
		public String protocol;// http or https
		public String address;
		public int port;

		@Override
		public final String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("InnerConfig [protocol=");
			builder.append(protocol);
			builder.append(", address=");
			builder.append(address);
			builder.append(", port=");
			builder.append(port);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Shared cache: null until the first getConfig and never reset, so asset changes are not seen
	 * later in the same process.
	 */
	private static InnerConfig config = null;

	public static synchronized InnerConfig getConfig(Context context) {

		InputStream inputStream = null;
		try {
			// Returning from the cache skips the debug log at the end; finally still runs but has
			// no stream to close.
			if (config != null) {
				return config;
			}
			AssetManager am = context.getAssets();
			inputStream = am.open("jx_config.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "utf-8");
			int eventType = parser.getEventType();

			// This local shadows the static field, which is assigned only after the whole document
			// parses, so a failure partway never publishes a half-filled object.
			InnerConfig config = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					config = new InnerConfig();
					break;

				case XmlPullParser.START_TAG:
					if (parser.getName().equals("configure_server_protocol")) {
						config.protocol = parser.nextText();
					} else if (parser.getName().equals("configure_server_address")) {
						config.address = parser.nextText();
					} else if (parser.getName().equals("configure_server_port")) {
						// A non-numeric port throws here and lands in the catch, which replaces
						// all three settings with the defaults; unknown tags are ignored and
						// absent ones leave null or 0.
						config.port = Integer.parseInt(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
			ConfigXmlParser.config = config;
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				JXLog.d("[ConfigXmlParser.getConfig] config file not found , use default config.");
			} else {
				JXLog.e("[ConfigXmlParser.getConfig] exception ", e);
			}
			// 读取配置失败 使用默认配置
			InnerConfig config2 = new InnerConfig();
			config2.protocol = "https";
			config2.address = "api.imservice.example";
			config2.port = 443;
			ConfigXmlParser.config = config2;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		JXLog.d(JXLog.Module.config, "config parser", "getConfig", "config =" + ConfigXmlParser.config);
		return ConfigXmlParser.config;
	}

}
