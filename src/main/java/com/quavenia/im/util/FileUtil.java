/*
 * Guesses an image format from a file's leading bytes and deletes files without throwing; both
 * methods log or print errors instead of propagating them.
 */
package com.quavenia.im.util;

import android.text.TextUtils;

import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileInputStream;

public final class FileUtil {

	public static String getImageType(String localPath) {
		FileInputStream input = null;
		try {
			File file = new File(localPath);
			if (file.exists()) {
				input = new FileInputStream(file);
				// Mostly the first byte decides; 0x42 also needs a second byte 0x4d for "bmp",
				// otherwise it falls through to default. A missing file, an empty file (read gives
				// -1), a read error or an unmatched byte all yield "unknown".
				switch (input.read()) {
				case 0xff:
					return "jpeg";
				case 0x89:
					return "png";
				case 0x47:
					return "gif";
				case 'I':
				case 'M':
					return "tiff";
				case 0x42:
					if (input.read() == 0x4d) {
						return "bmp";
					}
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "unknown";
	}
	
	public static void deleteFile(String filepath) {
		try {
			if (TextUtils.isEmpty(filepath)) {
				return;
			}
			
			File file = new File(filepath);
			if(file.exists()){
				// The result of delete is ignored, so a failed delete is silent; a null or empty
				// path returns early.
				file.delete();
			}
		
		} catch (Exception e) {
			JXLog.e(JXLog.Module.file, "file", "delete", "filepath=" + filepath);
			JXLog.e(JXLog.Module.file, "file", "delete", e.getMessage(), e);
		}
	}

}
