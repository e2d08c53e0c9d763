package org.mortbay.fileop;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Adds a saved file to the media store, so that the video servlets' queries find it.
 */
public class MediaFileScanner {

	/**
	 * Inserts the file as a video row. It returns 1 when a row was inserted, and 0 for a file that
	 * is not video/* or when nothing was inserted.
	 */
	public static int scanning(File file, Context context) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		if(mimeType == null || !mimeType.startsWith("video/")) {
			Log.d("video", "not a video: " + file);
			return 0;
		}
		long modified = file.lastModified();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.TITLE, name.substring(0, dot));
		values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Video.Media.SIZE, file.length());
		values.put(MediaStore.Video.Media.DATE_ADDED, modified / 1000);
		values.put(MediaStore.Video.Media.DATE_MODIFIED, modified / 1000);
		values.put(MediaStore.Video.Media.DATE_TAKEN, modified);
		Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		return uri == null ? 0 : 1;
	}
}
