/*
 * Produces lowercase hex MD5 digests of UTF-8 strings and splits an HTTP Digest authorization
 * header into a name/value map. md5 gets a MessageDigest through getDigest, hashes the bytes and
 * renders them with toHex; parseDigestHeader stands apart from the other methods.
 */
package com.quavenia.im.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

public final class DigestUtil {

	private static final char[] HEX_LOWER = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f' };
	private static final char[] HEX_UPPER = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
        'B', 'C', 'D', 'E', 'F' };

	
	public static String md5(String s) {
		Charset SIGN_CHARSET = Charset.forName("utf-8");
		byte[] in = s == null ? null : s.getBytes(SIGN_CHARSET);
        final byte[] out = getDigest("MD5").digest(in);
        final char[] hex = toHex(out, HEX_LOWER);
		return new String(hex);
	}
	
	private static char[] toHex(final byte[] data, final char[] hexTable) {
		final int length = data.length;
		// Each byte becomes two characters, high nibble first; masking before the shift keeps sign
		// bits out, e.g. byte 0xA3 (-93) gives index 10 then 3, i.e. "a3".
		final char[] out = new char[length << 1];
		for (int i = 0, j = 0; i < length; i++) {
			out[j++] = hexTable[(0xF0 & data[i]) >>> 4];
			out[j++] = hexTable[0x0F & data[i]];
		}
		return out;
	}
	
	/**
	 * Wraps the checked NoSuchAlgorithmException in an unchecked IllegalArgumentException so
	 * callers need no try block.
	 */
	private static MessageDigest getDigest(final String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} 
	}
	
	 public static HashMap<String, String> parseDigestHeader(List<String> headers) {
		      HashMap<String, String>  nvps = null;
		        if (headers != null) {
		        	
		            // Only the first header is read: the text after the last "Digest" plus one
		            // separator is split on commas, then each piece at its first '='. E.g. `Digest
		            // realm="a",nonce="b"` maps realm to "a" with its quotes kept; a piece without
		            // '=' maps to "", a repeated key keeps its last value, and null headers give
		            // null.
		            String authorizeHead = headers.get(0);
		            int index = authorizeHead.lastIndexOf("Digest");
		            String params = authorizeHead.substring(index + "Digest".length() + 1);
		            
		            nvps = new HashMap<String, String>();
		            String[] nvs = params.split(",");
		            
		            if (null != nvs && nvs.length > 0) {
			            for (String nv : nvs) {
			                String[] pair = nv.split("=", 2);
			                String key = pair[0].trim();
			                String value = "";
			                if (pair.length > 1) {
			                    value = pair[1].trim();
			                }
			                nvps.put(key, value);
			            }
		            }
		        }
		        return nvps;
		    }

}
