/*
 * Converts chat message objects to and from a JSON wire form with top-level "from", "to", "body"
 * and an optional "ext" object. getJson writes a message by choosing an add helper from the
 * message type. parseFromXmpp and getMessageFromRest read the body's numeric "type", have
 * JXMessageUtil create an empty message for that chat type, and pass it to the matching decode
 * method. Each decoder sets sender and recipient, then the body fields with defaults for absent
 * keys, then the single-chat receipt settings, and finally copies "ext" entries into attributes
 * through decodeExt. The decoders log JSON errors through JXLog instead of throwing them.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.packet.Message;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJsonUtil {

	/**
	 * Tag passed as the class-name argument to every JXLog call in this class.
	 */
	private static final String sClassName = "jsonUtil";

	/**
	 * Returns body.msg, or "" when the input is empty or any step fails. For example,
	 * {"body":{"msg":"hi"}} gives "hi", while {"body":{}} logs the failure and gives "". text is
	 * reassigned only after getString succeeds, so a partial failure can never leak a half-read
	 * value.
	 */
	public static String getText(String json) {
		String text = "";
		try {
			// TextUtils.isEmpty covers both null and "", so this returns before parsing and
			// nothing is logged for those inputs.
			if (TextUtils.isEmpty(json))
				return text;

			JSONObject jsonObject = new JSONObject(json);
			JSONObject bodyObject = jsonObject.getJSONObject("body");
			text = bodyObject.getString("msg");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, sClassName, "gettext", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "gettext", e.getMessage(), e);
		}
		return text;
	}
	
	/**
	 * Fills a TextMessage already created with its chat type. A missing "from" or "to" becomes ""
	 * rather than null. Those setters run before the body is read, so a later JSONException still
	 * leaves the sender and recipient set.
	 */
	public static void decodeText(TextMessage message, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";
			if (jsonObject.has("from"))
			from = jsonObject.getString("from");
			if (jsonObject.has("to"))
			to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);

			// A JSON without "body" leaves content and receipt settings untouched but still
			// applies ext.
			if (jsonObject.has("body")) {
				JSONObject bodyObject = jsonObject.getJSONObject("body");

				String msg = "";
				if (bodyObject.has("msg"))
				msg = bodyObject.getString("msg");
				message.setContent(msg);

				// The receipt fields are read only when the message was created as SINGLE_CHAT, so
				// the chat type must be set before this call. getMessageFromJson does this through
				// createReceiveMessage.
				if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = 0;
					if (bodyObject.has("delivery"))
						delivery = bodyObject.getInt("delivery");
					// Absent keys mean delivery 0 and display 1. For example, {"body":{"msg":"x"}}
					// in a single chat gives delivery 0, display 1 and barcycle -1.
					int display = 1;
					if (bodyObject.has("display"))
						display = bodyObject.getInt("display");
					// For text the barcycle default is -1, while the image, voice, video,
					// location, vcard, file and rich-text decoders default it to 0.
					int barcycle = -1;
					if (bodyObject.has("barcycle"))
						barcycle = bodyObject.getInt("barcycle");
					
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(display);
					message.setBarCycle(barcycle);
				}
			}

			// ext is handled last, so a JSONException anywhere above jumps to the catch and no ext
			// attributes are applied.
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(message, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "detext", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "detext", e.getMessage(), e);
		}
	}

	/**
	 * Sets only content and ext. It does not read from, to or receipt fields. "msg" is required
	 * here: getString throws when the key is absent, and the catch logs it and skips ext.
	 */
	public static void decodeGroupChatNotification(TextMessage message,
			String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has("body")) {
				JSONObject bodyObject = jsonObject.getJSONObject("body");
				message.setContent(bodyObject.getString("msg"));
			}

			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(message, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "denotify",
					"json=" + json);
			JXLog.e(JXLog.Module.message, sClassName, "denotify", e.getMessage(),
					e);
		}
	}
	
	/**
	 * Copies each ext entry into the message's attributes. It dispatches on the wrapper class the
	 * JSON parser produced, so the matching setAttributes overload is used. For example,
	 * {"s":"a","f":1.5} stores a String "a" and a double 1.5.
	 */
	private static void decodeExt(JXMessage message, JSONObject extObject){
		// A null object is ignored silently, so nothing is logged.
		if (null == extObject)
			return;
		try {
			Iterator<String> keys = extObject.keys();
			String key;
			Object value;
			while(keys.hasNext()){
				key = keys.next();
				value = extObject.get(key);
				// Key order follows the JSONObject's iterator. Attributes with the same key were
				// already merged by the parser, so each key is set once.
				if(value instanceof String){
					message.setAttributes(key, (String)value);
				}else if(value instanceof Integer){
					message.setAttributes(key, ((Integer)value).intValue());
				}else if(value instanceof Long){
					message.setAttributes(key, ((Long)value).longValue());
				}else if(value instanceof Boolean){
					message.setAttributes(key, ((Boolean)value).booleanValue());
				}else if(value instanceof Short){
					message.setAttributes(key, ((Short)value).shortValue());
				}else if(value instanceof Double){
					message.setAttributes(key, ((Double)value).doubleValue());
				}else{
					JXLog.e(JXLog.Module.message, sClassName, "deext", 
							"attribute class not defined, key =" + key + " , value class=" + value.getClass().getName());
				}
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "deext",
					"json=" + extObject.toString());
			JXLog.e(JXLog.Module.message, sClassName, "deext", e.getMessage(),
					e);
		}
	}

	/**
	 * Absent string keys stay null, unlike from/to which default to "". An absent filesize stays
	 * 0. All six setters run even when their keys are missing, so values set earlier on the
	 * message are overwritten with null or 0.
	 */
	public static void decodeImage(ImageMessage imgMessage, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";

			if (jsonObject.has("from"))
			from = jsonObject.getString("from");
			if (jsonObject.has("to"))
			to = jsonObject.getString("to");
			imgMessage.setFrom(from);
			imgMessage.setTo(to);

			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");

				String remoteUrl = null;
				if (objBody.has("remoteurl"))
					remoteUrl = objBody.getString("remoteurl"); // 图片 remoteurl

				String localUrl = null;
				if (objBody.has("localurl"))
					localUrl = objBody.getString("localurl"); // 图片 localurl

				String fileName = null;
				if (objBody.has("filename"))
					fileName = objBody.getString("filename"); // 图片 filename
				long filesize = 0;
				if (objBody.has("filesize"))
					filesize = objBody.getLong("filesize"); // 图片 filesize
				String thumbnailRemoteUrl = null;
				String thumbnailLocalUrl = null;
				if (objBody.has("thumbremoteurl"))
					thumbnailRemoteUrl = objBody.getString("thumbremoteurl");
				if (objBody.has("thumblocalurl"))
					thumbnailLocalUrl = objBody.getString("thumblocalurl");

				imgMessage.setFilename(fileName);
				imgMessage.setFilesize(filesize);
				imgMessage.setRemoteUrl(remoteUrl);
				imgMessage.setLocalUrl(localUrl);
				imgMessage.setRemoteThumbnailUrl(thumbnailRemoteUrl);
				imgMessage.setThumbnailUrl(thumbnailLocalUrl);

				// Same receipt defaults as the other media decoders: delivery 0, display 1,
				// barcycle 0.
				if (JXMessage.ChatType.SINGLE_CHAT == imgMessage.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					imgMessage.setDeliveryRequired(delivery);
					imgMessage.setDisplayRequired(display);
					imgMessage.setBarCycle(barcycle);
				}
			}
			
			// decodeExt receives the message as its JXMessage base type, so attributes land on the
			// same object.
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(imgMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "deimg", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "deimg", e.getMessage(), e);
		}
	}

	/**
	 * Reads voice fields in the same way as decodeImage, plus "duration" (default 0) and an
	 * optional "expiredTime". There are no thumbnail keys.
	 */
	public static void decodeVoice(VoiceMessage vMessage, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";

			if (jsonObject.has("from"))
			from = jsonObject.getString("from");
			if (jsonObject.has("to"))
			to = jsonObject.getString("to");
			vMessage.setFrom(from);
			vMessage.setTo(to);

			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");

				// voice url
				String vRemoteUrl = null;
				if (objBody.has("remoteurl"))
					vRemoteUrl = objBody.getString("remoteurl");

				String vLocalUrl = null;
				if (objBody.has("localurl"))
					vLocalUrl = objBody.getString("localurl");

				// voice filename
				String vFileName = null;
				if (objBody.has("filename"))
					vFileName = objBody.getString("filename");

				// voice filesize
				long filesize = 0;
				if (objBody.has("filesize"))
					filesize = objBody.getLong("filesize");

				// voice duration
				int duration = 0;
				if (objBody.has("duration"))
					duration = objBody.getInt("duration");

				vMessage.setFilename(vFileName);
				vMessage.setFilesize(filesize);
				vMessage.setRemoteUrl(vRemoteUrl);
				vMessage.setLocalUrl(vLocalUrl);
				vMessage.setDuration(duration);
				// expiredTime is applied only when present and greater than zero. With 0, a
				// negative value or no key, the message keeps whatever expiry it already had.
				// getLong runs twice on the same key and returns the same value both times.
				if (objBody.has("expiredTime") && objBody.getLong("expiredTime") > 0L)
					vMessage.setExpiredTime(objBody.getLong("expiredTime"));

				if (JXMessage.ChatType.SINGLE_CHAT == vMessage.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					vMessage.setDeliveryRequired(delivery);
					vMessage.setDisplayRequired(display);
					vMessage.setBarCycle(barcycle);
				}
			}
			
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(vMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "devoice", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "devoice", e.getMessage(), e);
		}
	}

	/**
	 * Decodes a video body. It reads the union of the image keys (including thumbnails) and the
	 * voice keys (duration, expiredTime).
	 */
	public static void decodeVideo(VideoMessage vMessage, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";

			if (jsonObject.has("from"))
			from = jsonObject.getString("from");
			if (jsonObject.has("to"))
			to = jsonObject.getString("to");
			vMessage.setFrom(from);
			vMessage.setTo(to);

			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");

				String vRemoteUrl = null;
				if (objBody.has("remoteurl"))
					vRemoteUrl = objBody.getString("remoteurl");

				String vLocalUrl = null;
				if (objBody.has("localurl"))
					vLocalUrl = objBody.getString("localurl");

				String vFileName = null;
				if (objBody.has("filename"))
					vFileName = objBody.getString("filename");
				long filesize = 0;
				if (objBody.has("filesize"))
					filesize = objBody.getLong("filesize");

				String thumbnailRemoteUrl = null;
				if (objBody.has("thumbremoteurl"))
					thumbnailRemoteUrl = objBody.getString("thumbremoteurl");
				String thumbnailLocalUrl = null;
				if (objBody.has("thumblocalurl"))
					thumbnailLocalUrl = objBody.getString("thumblocalurl");
				// The body's "duration" key is the one addVideo writes, and it is stored through
				// setDuration.
				int videoLength = 0;
				if (objBody.has("duration"))
					videoLength = objBody.getInt("duration");

				vMessage.setFilename(vFileName);
				vMessage.setFilesize(filesize);
				vMessage.setRemoteUrl(vRemoteUrl);
				vMessage.setLocalUrl(vLocalUrl);
				vMessage.setRemoteThumbnailUrl(thumbnailRemoteUrl);
				vMessage.setThumbnailUrl(thumbnailLocalUrl);
				vMessage.setDuration(videoLength);
				if (objBody.has("expiredTime") && objBody.getLong("expiredTime") > 0L)
					vMessage.setExpiredTime(objBody.getLong("expiredTime"));

				if (JXMessage.ChatType.SINGLE_CHAT == vMessage.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					vMessage.setDeliveryRequired(delivery);
					vMessage.setDisplayRequired(display);
					vMessage.setBarCycle(barcycle);
				}
			}
			
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(vMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "devideo", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "devideo", e.getMessage(), e);
		}
	}

	/**
	 * Location fields default to null for the label and 0.0 for both coordinates, so a body
	 * without "lat" and "lng" yields the point 0.0, 0.0.
	 */
	public static void decodeLocation(LocationMessage lctMessage, String json) {
		try {

			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";

			if (jsonObject.has("from"))
			from = jsonObject.getString("from");
			if (jsonObject.has("to"))
			to = jsonObject.getString("to");
			lctMessage.setFrom(from);
			lctMessage.setTo(to);

			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");
				String lcLabel = null;
				if (objBody.has("label"))
					lcLabel = objBody.getString("label");

				double laDouble = 0.0;
				double lnDouble = 0.0;
				if (objBody.has("lat"))
					laDouble = objBody.getDouble("lat");
				if (objBody.has("lng"))
					lnDouble = objBody.getDouble("lng");

				lctMessage.setLabel(lcLabel);
				lctMessage.setLatitude(laDouble);
				lctMessage.setLongitude(lnDouble);

				if (JXMessage.ChatType.SINGLE_CHAT == lctMessage.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					lctMessage.setDeliveryRequired(delivery);
					lctMessage.setDisplayRequired(display);
					lctMessage.setBarCycle(barcycle);
				}
			}
			
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(lctMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "delct", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "delct", e.getMessage(), e);
		}
	}

	/**
	 * Like decodeFile, but it also needs the name.
	 */
	public static void decodeVCard(VcardMessage vCardMessage, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";

			if (jsonObject.has("from"))
			from = jsonObject.getString("from");
			if (jsonObject.has("to"))
			to = jsonObject.getString("to");
			vCardMessage.setFrom(from);
			vCardMessage.setTo(to);

			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");

				String remoteUrl = null;
				if (objBody.has("remoteurl"))
					remoteUrl = objBody.getString("remoteurl");

				String localUrl = null;
				if (objBody.has("localurl"))
					localUrl = objBody.getString("localurl");

				String fileName = null;
				if (objBody.has("filename"))
					fileName = objBody.getString("filename");

				long filesize = 0;
				if (objBody.has("filesize"))
					filesize = objBody.getLong("filesize");

				// "name" is required. When it is missing, getString throws, the catch logs it, and
				// the message keeps the file fields set above only if they were already applied.
				// Here they are not yet applied, so none of the body values or the ext are stored.
				String name = objBody.getString("name");

				vCardMessage.setFilename(fileName);
				vCardMessage.setFilesize(filesize);
				vCardMessage.setRemoteUrl(remoteUrl);
				vCardMessage.setLocalUrl(localUrl);
				vCardMessage.setName(name);

				if (JXMessage.ChatType.SINGLE_CHAT == vCardMessage.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					vCardMessage.setDeliveryRequired(delivery);
					vCardMessage.setDisplayRequired(display);
					vCardMessage.setBarCycle(barcycle);
				}
			}
			
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(vCardMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "devcd", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "devcd", e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the file keys like the voice decoder, minus duration. expiredTime is parsed into a
	 * local first, then applied only if positive.
	 */
	public static void decodeFile(FileMessage fileMessage, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";
			
			if (jsonObject.has("from"))
				from = jsonObject.getString("from");
			if (jsonObject.has("to"))
				to = jsonObject.getString("to");
			fileMessage.setFrom(from);
			fileMessage.setTo(to);
			
			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");
				
				String remoteUrl = null;
				if (objBody.has("remoteurl"))
					remoteUrl = objBody.getString("remoteurl");
				
				String localUrl = null;
				if (objBody.has("localurl"))
					localUrl = objBody.getString("localurl");
				
				String fileName = null;
				if (objBody.has("filename"))
					fileName = objBody.getString("filename");
				long filesize = 0;
				if (objBody.has("filesize"))
					filesize = objBody.getLong("filesize");
				long expiredTime = 0L;
				if (objBody.has("expiredTime")) {
					expiredTime = objBody.getLong("expiredTime");
				}
				
				fileMessage.setFilename(fileName);
				fileMessage.setFilesize(filesize);
				fileMessage.setRemoteUrl(remoteUrl);
				fileMessage.setLocalUrl(localUrl);
				// A zero or negative expiry leaves the message's existing value in place rather
				// than resetting it.
				if (expiredTime > 0L) {
					fileMessage.setExpiredTime(expiredTime);
				}
				
				if (JXMessage.ChatType.SINGLE_CHAT == fileMessage.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					fileMessage.setDeliveryRequired(delivery);
					fileMessage.setDisplayRequired(display);
					fileMessage.setBarCycle(barcycle);
				}
			}
			
			if (jsonObject.has("ext")) {
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(fileMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "defile", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "defile", e.getMessage(),
					e);
		}
	}
	
	/**
	 * The rich-text image URLs come from the same "remoteurl"/"localurl" keys used for images, and
	 * the text comes from "content" rather than "msg". These names mirror addRichText.
	 */
	public static void decodeRichText(RichTextMessage richTextMessage,
			String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = "";
			String to = "";

			if (jsonObject.has("from"))
				from = jsonObject.getString("from");
			if (jsonObject.has("to"))
				to = jsonObject.getString("to");
			richTextMessage.setFrom(from);
			richTextMessage.setTo(to);

			if (jsonObject.has("body")) {
				JSONObject objBody = jsonObject.getJSONObject("body");

				String remoteUrl = null;
				if (objBody.has("remoteurl"))
					remoteUrl = objBody.getString("remoteurl"); // 图片 remoteurl

				String localUrl = null;
				if (objBody.has("localurl"))
					localUrl = objBody.getString("localurl"); // 图片 localurl

				String fileName = null;
				if (objBody.has("filename"))
					fileName = objBody.getString("filename");
				long filesize = 0;
				if (objBody.has("filesize"))
					filesize = objBody.getLong("filesize");

				String thumbnailRemoteUrl = null;
				if (objBody.has("thumbremoteurl"))
					thumbnailRemoteUrl = objBody.getString("thumbremoteurl");
				String thumbnailLocalUrl = null;
				if (objBody.has("thumblocalurl"))
					thumbnailLocalUrl = objBody.getString("thumblocalurl");

				String title = null;
				if (objBody.has("title"))
					title = objBody.getString("title");
				String msg = null;
				if (objBody.has("content"))
					msg = objBody.getString("content");
				// url defaults to "" while title and content default to null, so callers see
				// different empties for these fields.
				String url = "";
				if (objBody.has("url"))
					url = objBody.getString("url");

				richTextMessage.setFilename(fileName);
				richTextMessage.setFilesize(filesize);
				richTextMessage.setRemoteImageUrl(remoteUrl);
				richTextMessage.setLocalImageUrl(localUrl);
				richTextMessage.setRemoteThumbnailUrl(thumbnailRemoteUrl);
				richTextMessage.setLocalThumbnailUrl(thumbnailLocalUrl);
				richTextMessage.setTitle(title);
				richTextMessage.setContent(msg);
				richTextMessage.setUrl(url);

				if (JXMessage.ChatType.SINGLE_CHAT == richTextMessage
						.getChatType()) {
					int delivery = 0;
					if (objBody.has("delivery"))
						delivery = objBody.getInt("delivery");
					int display = 1;
					if (objBody.has("display"))
						display = objBody.getInt("display");
					int barcycle = 0;
					if (objBody.has("barcycle"))
						barcycle = objBody.getInt("barcycle");
					
					richTextMessage.setDeliveryRequired(delivery);
					richTextMessage.setDisplayRequired(display);
					richTextMessage.setBarCycle(barcycle);
				}
			}
			
			if(jsonObject.has("ext")){
				JSONObject extObject = jsonObject.getJSONObject("ext");
				decodeExt(richTextMessage, extObject);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "derich", "json="
					+ json);
			JXLog.e(JXLog.Module.message, sClassName, "derich", e.getMessage(),
					e);
		}
	}

	/**
	 * Builds the wire JSON for any message type. withoutLocal drops the local-path keys (localurl,
	 * thumblocalurl) so only remote locations are written. JSONException and ClassCastException
	 * from the helpers propagate to the caller.
	 */
	public static String getJson(JXMessage jxMsg, boolean withoutLocal) throws JSONException {
		JXMessage.Type type = jxMsg.getType();

		JSONObject object = new JSONObject();
		// Notifications always carry empty from/to whatever the message holds.
		if (JXMessage.Type.NOTIFICATION != type) {
			object.put("from", jxMsg.getFrom());
			object.put("to", jxMsg.getTo());

		} else {
			object.put("from", "");
			object.put("to", "");
		}

		
		JSONObject bodyObj = new JSONObject();
		// A burned message keeps an empty body, with no type, while ext is still written.
		// getMessageFromJson then fails to read body.type, so such JSON decodes to null.
		if(!jxMsg.hasBeenBurned()){
			
			// Receipt fields are written only for single-chat, non-notification messages, which
			// matches the decoders' SINGLE_CHAT check. For example, a single-chat IMAGE with
			// withoutLocal true gets delivery, display, barcycle, type, remoteurl, thumbremoteurl,
			// filename and filesize.
			if (JXMessage.ChatType.SINGLE_CHAT == jxMsg.getChatType() && type != JXMessage.Type.NOTIFICATION) {
				bodyObj.put("delivery",
						jxMsg.getDeliveryRequired());
				bodyObj.put("display",
						jxMsg.getDisplayRequired());
				bodyObj.put("barcycle", jxMsg.getBarCycle());
			}
			
			// A type with no case adds nothing beyond the receipt fields. Each case casts to a
			// concrete class, so the message object must be of the class its type implies.
			switch (type) {
			case TEXT:
			case VOICE_CALL:
			case VIDEO_CALL:
			case EVALUATION:
			case CHATSTATE:
				addText(jxMsg, bodyObj);
				break;
			case IMAGE:
				addImage(jxMsg, withoutLocal, bodyObj);
				break;
			case VOICE:
				addVoice(jxMsg, withoutLocal, bodyObj);
				break;
			case VIDEO:
				addVideo(jxMsg, withoutLocal, bodyObj);
				break;
			case LOCATION:
				addLocation(jxMsg, bodyObj);
				break;
			case VCARD:
				addVcard(jxMsg, withoutLocal, bodyObj);
				break;
			case FILE:
				addFile(jxMsg, withoutLocal, bodyObj);
				break;
			case RICHTEXT:
				addRichText(jxMsg, withoutLocal, bodyObj);
				break;
			case NOTIFICATION:
				addGroupChatNotification(jxMsg, bodyObj);
				break;
			}
		}

		// Null attributes skip ext. addExt also skips an empty table, so ext appears only when
		// there is at least one entry.
		if(jxMsg.getAttributes() != null){
			addExt(jxMsg, object);
		}

		// bodyObj is never null here, so "body" is always present, even as {}.
		object.putOpt("body", bodyObj);

		return object.toString();
	}

	/**
	 * VOICE_CALL, VIDEO_CALL, EVALUATION and CHATSTATE also come through here, so all of them must
	 * be TextMessage instances. type is the numeric code from value(), which getMessageFromJson
	 * turns back with Type.valueOf.
	 */
	private static void addText(JXMessage jxMsg, JSONObject bodyObj) throws JSONException{
		TextMessage tMessage = (TextMessage) jxMsg;
		bodyObj.put("type", tMessage.getType().value());
		bodyObj.put("msg", tMessage.getContent());
	}

	private static void addImage(JXMessage jxMsg, boolean withoutLocal,
			JSONObject bodyObj) throws JSONException {
		ImageMessage iMessage = (ImageMessage) jxMsg;
		bodyObj.put("type", iMessage.getType().value());
		// JSONObject.put with a null value removes the key. A null URL is therefore omitted, and
		// decodeImage then leaves that field null again.
		bodyObj.put("remoteurl", iMessage.getRemoteUrl());
		bodyObj.put("thumbremoteurl", iMessage.getRemoteThumbnailUrl());
		if (!withoutLocal) {
			bodyObj.put("localurl", iMessage.getLocalUrl());
			bodyObj.put("thumblocalurl", iMessage.getThumbnailUrl());
		}
		bodyObj.put("filename", iMessage.getFilename());
		// filesize is always written, even 0, and decodes back to the same number.
		bodyObj.put("filesize", iMessage.getFilesize());
	}

	private static void addVoice(JXMessage jxMsg, boolean withoutLocal,
			JSONObject bodyObj) throws JSONException {
		VoiceMessage vMessage = (VoiceMessage) jxMsg;
		bodyObj.put("type", vMessage.getType().value());
		bodyObj.put("remoteurl", vMessage.getRemoteUrl());
		if (!withoutLocal) {
			bodyObj.put("localurl", vMessage.getLocalUrl());
		}
		// expiredTime is written only when it is non-zero. decodeVoice reads it back only if it is
		// positive.
		if(vMessage.getExpiredTime() != 0){
			bodyObj.put("expiredTime", vMessage.getExpiredTime());
		}
		// duration is always written. The decoders default it to 0 when it is absent anyway.
		bodyObj.put("duration", vMessage.getDuration());
		bodyObj.put("filename", vMessage.getFilename());
		bodyObj.put("filesize", vMessage.getFilesize());
	}

	private static void addVideo(JXMessage jxMsg, boolean withoutLocal,
			JSONObject bodyObj) throws JSONException {
		VideoMessage vMessage = (VideoMessage) jxMsg;
		bodyObj.put("type", vMessage.getType().value());
		bodyObj.put("remoteurl", vMessage.getRemoteUrl());
		bodyObj.put("thumbremoteurl", vMessage.getRemoteThumbnailUrl());
		if (!withoutLocal) {
			bodyObj.put("localurl", vMessage.getLocalUrl());
			bodyObj.put("thumblocalurl", vMessage.getThumbnailUrl());
		}
		if(vMessage.getExpiredTime() != 0){
			bodyObj.put("expiredTime", vMessage.getExpiredTime());
		}
		// Writes under "duration", the key decodeVideo reads into setDuration. expiredTime above
		// follows the same non-zero rule as voice.
		bodyObj.put("duration", vMessage.getDuration());
		bodyObj.put("filename", vMessage.getFilename());
		bodyObj.put("filesize", vMessage.getFilesize());
	}

	/**
	 * A null label is dropped by put. A NaN or infinite coordinate makes put(String, double) throw
	 * JSONException, which escapes getJson.
	 */
	private static void addLocation(JXMessage jxMsg, JSONObject bodyObj) throws JSONException {
		LocationMessage lcMessage = (LocationMessage) jxMsg;
		bodyObj.put("type", lcMessage.getType().value());
		bodyObj.put("label", lcMessage.getLabel());
		bodyObj.put("lat", lcMessage.getLatitude());
		bodyObj.put("lng", lcMessage.getLongitude());
	}

	/**
	 * File bodies carry no thumbnails or duration. expiredTime is written only when non-zero, and
	 * decodeFile applies it only when positive.
	 */
	private static void addFile(JXMessage jxMsg, boolean withoutLocal, JSONObject bodyObj) throws JSONException {
		FileMessage fileMessage = (FileMessage) jxMsg;
		bodyObj.put("type", fileMessage.getType().value());
		bodyObj.put("remoteurl", fileMessage.getRemoteUrl());
		if (!withoutLocal) {
			bodyObj.put("localurl", fileMessage.getLocalUrl());
		}
		if(fileMessage.getExpiredTime() != 0){
			bodyObj.put("expiredTime", fileMessage.getExpiredTime());
		}
		bodyObj.put("filename", fileMessage.getFilename());
		bodyObj.put("filesize", fileMessage.getFilesize());
	}
	
	private static void addVcard(JXMessage jxMsg, boolean withoutLocal,
			JSONObject bodyObj) throws JSONException {
		VcardMessage vCardMessage = (VcardMessage) jxMsg;
		bodyObj.put("type", vCardMessage.getType().value());
		bodyObj.put("remoteurl", vCardMessage.getRemoteUrl());
		if (!withoutLocal) {
			bodyObj.put("localurl", vCardMessage.getLocalUrl());
		}
		// decodeVCard requires "name". A null name removes the key, and the resulting JSON cannot
		// be decoded back into the vcard fields.
		bodyObj.put("name", vCardMessage.getName());
		bodyObj.put("filename", vCardMessage.getFilename());
		bodyObj.put("filesize", vCardMessage.getFilesize());
	}
	
	/**
	 * The rich-text image URLs go under the generic image keys, which decodeRichText maps back to
	 * the image-URL setters.
	 */
	private static void addRichText(JXMessage jxMsg, boolean withoutLocal,
			JSONObject bodyObj) throws JSONException {
		RichTextMessage richTextMessage = (RichTextMessage) jxMsg;
		bodyObj.put("type", richTextMessage.getType().value());
		bodyObj.put("title", richTextMessage.getTitle());
		bodyObj.put("content", richTextMessage.getContent());
		bodyObj.put("url", richTextMessage.getUrl());
		bodyObj.put("remoteurl", richTextMessage.getRemoteImageUrl());
		bodyObj.put("thumbremoteurl", richTextMessage.getRemoteThumbnailUrl());
		if (!withoutLocal) {
			bodyObj.put("localurl", richTextMessage.getLocalImageUrl());
			bodyObj.put("thumblocalurl", richTextMessage.getLocalThumbnailUrl());
		}
		bodyObj.put("filename", richTextMessage.getFilename());
		bodyObj.put("filesize", richTextMessage.getFilesize());
	}

	/**
	 * Writes the same two keys as addText. decodeGroupChatNotification reads "msg" back and
	 * requires it.
	 */
	private static void addGroupChatNotification(JXMessage jxMsg, JSONObject object) throws JSONException{
		TextMessage nMessage = (TextMessage) jxMsg;
		object.put("type", nMessage.getType().value());
		object.put("msg", nMessage.getContent());
	}
	
	/**
	 * Copies each attribute value unchanged into "ext". The values are whatever the Hashtable
	 * holds, so decodeExt on the receiving side keeps only String, Integer, Long, Boolean, Short
	 * and Double.
	 */
	private static void addExt(JXMessage jxMsg, JSONObject object) throws JSONException{
		Hashtable<String, Object> attributes = jxMsg.getAttributes();
		if(!attributes.isEmpty()){
			JSONObject extObj = new JSONObject();
			for(String key : jxMsg.getAttributes().keySet()){
				extObj.put(key, attributes.get(key));
			}
			object.putOpt("ext", extObj);
		}
	}
	
	/**
	 * Derives the chat type from the XMPP stanza, decodes the body text as message JSON, and
	 * stamps the stanza id on the result. The stanza sender is used only for the customer-service
	 * check. The message's from/to come from the JSON.
	 */
	public static JXMessage parseFromXmpp(Message rawMessage){
		String from = rawMessage.getFrom();
		String msgBody = rawMessage.getBody();
		String messageId = rawMessage.getStanzaId();
		
		JXMessage.ChatType chatType = null;
		
		// chat stanzas become CUSTOMER_SERVICE for robot messages and SINGLE_CHAT otherwise.
		// groupchat stanzas become CHATROOM, CUSTOMER_SERVICE for a customer-service sender, or
		// GROUP_CHAT. Any other stanza type leaves chatType null, and that null is passed on.
		if (Message.Type.chat == rawMessage.getType()) {
			if (JXMessageUtil.isRobotMessage(rawMessage)) {
				chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
			} else {
				chatType = JXMessage.ChatType.SINGLE_CHAT;
			}
		} else if (Message.Type.groupchat == rawMessage.getType()) {
			if (JXMessageUtil.isChatroom(rawMessage)) {
				chatType = JXMessage.ChatType.CHATROOM;
			} else {
				if (JXMessageUtil.isCustomerService(from)) {
					chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
				} else {
					chatType = JXMessage.ChatType.GROUP_CHAT;
				}
			}
		}
		
		JXMessage jxMsg = getMessageFromJson(chatType,msgBody);
		
		// A null result from decoding is returned as null before any id is set.
		if(jxMsg == null){
			return null;
		}
		jxMsg.setMessageId(messageId);
		
		return jxMsg;
	}

	/**
	 * parse a json to JXMessage
	 *
	 * @return JXMessage, or null if the json is invalid or the type is not handled
	 */
	static JXMessage getMessageFromJson(JXMessage.ChatType chatType, String json) {
		JXMessage jxMsg = null;
		try {
			// "body" and its integer "type" are required. When either is missing, this throws
			// JSONException, which the first catch logs before returning null.
			int typeTemp = new JSONObject(json).getJSONObject("body").getInt("type");
			JXMessage.Type type = JXMessage.Type.valueOf(typeTemp);
			// The message is created with its chat type before decoding, because every decoder
			// reads the chat type to decide on receipt fields.
			jxMsg = JXMessageUtil.createReceiveMessage(chatType,type);
			switch (type) {
			case TEXT:
			case EVALUATION:
			case CHATSTATE:
				decodeText((TextMessage) jxMsg, json);
				break;
			case IMAGE:
				decodeImage((ImageMessage) jxMsg, json);
				break;
			case VOICE:
				decodeVoice((VoiceMessage) jxMsg, json);
				break;
			case VIDEO:
				decodeVideo((VideoMessage) jxMsg, json);
				break;
			case LOCATION:
				decodeLocation((LocationMessage) jxMsg, json);
				break;
			case VCARD:
				decodeVCard((VcardMessage) jxMsg, json);
				break;
			case FILE:
				decodeFile((FileMessage) jxMsg, json);
				break;
			case RICHTEXT:
				decodeRichText((RichTextMessage)jxMsg, json);
				break;
			// VOICE_CALL, VIDEO_CALL and NOTIFICATION, which getJson can write, have no case here,
			// so such JSON is logged and yields null.
			default:
				JXLog.e(JXLog.Module.message, sClassName, "getfrom",
						"message type not defined " + type.name());
				jxMsg = null;
				break;
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson",
					"json=" + json);
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson",
					e.getMessage(), e);
			jxMsg = null;
		}catch (Exception e) {
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson",
					"json=" + json);
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson",
					e.getMessage(), e);
		}
		return jxMsg;
	}

	/**
	 * parse messageId and json to JXMessage
	 *
	 * @return JXMessage, or null if the json could not be parsed
	 */
	public static JXMessage getMessageFromRest(String messageId, String json) {
		JXMessage jxMsg = getMessageFromJson(JXMessage.ChatType.CUSTOMER_SERVICE,json);
		if(jxMsg == null){
			return null;
		}
		// The id comes from the caller, not the JSON, and is set only on a successfully created
		// message.
		jxMsg.setMessageId(messageId);
		
		return jxMsg;
	}

}
