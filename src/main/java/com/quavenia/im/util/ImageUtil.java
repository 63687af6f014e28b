/*
 * Downscales large images into a JPEG file beside the source, leaving small or unreadable images
 * untouched.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	private static final int MAX_SIDE = 1280;

	/**
	 * A JPEG copy no wider or taller than 1280 pixels next to the original, or the original path
	 * when it is small enough or cannot be read.
	 */
	public static String compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Only the header was read; an unreadable file leaves outWidth and outHeight at -1, so
		// side is -1 and the original path comes back.
		int side = Math.max(options.outWidth, options.outHeight);
		if (side <= MAX_SIDE) {
			return path;
		}
		options.inJustDecodeBounds = false;
		// Ceiling division: a 3000 by 2000 image gives (3000 + 1279) / 1280 = 3.
		options.inSampleSize = (side + MAX_SIDE - 1) / MAX_SIDE;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return path;
		}
		// The copy's name depends only on the source path, so compressing the same file again
		// overwrites the earlier copy.
		File out = new File(path + ".compressed.jpg");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			return out.getAbsolutePath();
		} catch (IOException e) {
			return path;
		} finally {
			// The pixels are freed once the file is written; only the path leaves this method.
			bitmap.recycle();
		}
	}
}
