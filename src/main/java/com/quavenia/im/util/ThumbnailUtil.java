/*
 * Makes small JPEG thumbnails for images and videos in a given directory, returning the file path
 * or null so callers can go on without one.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailUtil {

	public enum ThumbnailType {
		IMAGE, VIDEO
	}

	private static final int SIZE = 200;

	/** Writes a JPEG thumbnail of the image or video into dir; its path, or null on failure. */
	public static String getThumbnail(File dir, ThumbnailType type, String sourcePath) {
		if (dir == null || sourcePath == null) {
			return null;
		}
		Bitmap bitmap;
		// Any type other than VIDEO, null included, takes the image branch.
		if (type == ThumbnailType.VIDEO) {
			bitmap = ThumbnailUtils.createVideoThumbnail(sourcePath, MediaStore.Images.Thumbnails.MINI_KIND);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourcePath, options);
			options.inJustDecodeBounds = false;
			// Integer division: a 1000 by 600 image gives 1000 / 200 = 5; images under 400 pixels
			// on their longer side get 1, full size.
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / SIZE);
			bitmap = BitmapFactory.decodeFile(sourcePath, options);
		}
		if (bitmap == null) {
			return null;
		}
		dir.mkdirs();
		// The name comes from the source file name alone, so same-named sources in different
		// folders share one thumbnail file.
		File out = new File(dir, "thumb_" + new File(sourcePath).getName() + ".jpg");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			return out.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			bitmap.recycle();
		}
	}
}
