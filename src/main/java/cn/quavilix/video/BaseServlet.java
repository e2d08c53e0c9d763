package cn.quavilix.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Base class for the video servlets. It keeps the resolver and context read from the servlet
 * context in init, and shared query and format helpers.
 */
public class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 3203085156267153962L;

	/**
	 * 在init中从servlet上下文取得的contentResolver
	 */
	public static ContentResolver contentResolver = null;

	public final static String[] videoFolderPaths = new String[] {
		"/DCIM/100MEDIA/",
		"/DCIM/100MSDCF/",
		"/DCIM/Camera/",
		"/camera/Videos/",
		"/Videos/Videocamera/",
		"/Camera/Video/",
		"/Video/",};


	/**
	 * This runs once when the class loads. mkdir creates only the last level, so nothing is made
	 * if external storage itself is missing.
	 */
	private static File videoDir = new File(
			Environment.getExternalStorageDirectory(), "video");
	static {
		if (!videoDir.exists()) {
			videoDir.mkdir();
		}
	}
	/**
	 *  外存路径
	 */
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

	public static final String appVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/video";



	public Context context = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The field is static, so every subclass init overwrites it with the same attribute and
		// all servlets share it.
		contentResolver = (ContentResolver) config.getServletContext()
				.getAttribute("org.mortbay.ijetty.contentResolver");
		context = (Context) config.getServletContext()
				.getAttribute("org.mortbay.ijetty.context");
		context.getApplicationInfo();
	}


	/**
	 * The queries in these servlets all use index 0, the external store.
	 */
	Uri[] videoContentUris = new Uri[] {
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media.INTERNAL_CONTENT_URI
	};


	/**
	 * Count all videos in the device's collection
	 *
	 * @return number of videos in the collection
	 */
	public final int countVideos() {
		// Not really interested in those, just query and close the result
		// cursor
		int videoCount = 0;
		// The row count is the result. A null cursor gives 0.
		Cursor cur = contentResolver.query(videoContentUris[0], null, null,
				null, null);
		if (cur != null) {
			videoCount = cur.getCount();
			cur.close();
		}
		return videoCount;
	}


	/**
	 * Count all videos within "days" days
	 *
	 * @return number of videos in the collection
	 */
	public final int countVideosWithinDays(String days) {
		// Not really interested in those, just query and close the result
		// cursor
		int videoCount = 0;
		// Compares whole calendar days between today and the local date of date_added. With days
		// "4", items added today or up to three days ago pass (differences 0 to 3).
		String whereCalculation = "(julianday(date('now','localtime'))-julianday(date(date_added,'unixepoch','localtime')))<" + days;
		Cursor cur = contentResolver.query(videoContentUris[0], null, whereCalculation,
				null, null);
		if (cur != null) {
			videoCount = cur.getCount();
			cur.close();
		}
		return videoCount;
	}

	/**
	 * Returns the text before the last '/', so "/sdcard/a.mp4" gives "/sdcard". A path with no '/'
	 * makes lastIndexOf return -1 and substring throw.
	 */
	public static String getParentDir(String data) {
		return data.substring(0, data.lastIndexOf('/'));
	}

	/**
	 * Formats the duration of a file.
	 *
	 * @param irDuration
	 *            the duration in milliseconds.
	 * @param fileSize
	 *            the size of the file.
	 * @return A string, in the form 00:00:00
	 */
	public static String formatDuration(long irDuration, long fileSize) {
		/*
		 * Some files do not provide their duration, in that case it is
		 * estimated from the file size
		 */
		if ((irDuration == 0) || (irDuration == -1)) {
			// The estimate is 8192 ms per whole megabyte, rounded down to whole seconds. For
			// example, 10 MB gives 81920, then 81000 ms, shown as 00:01:21.
			long videoFileSizeMega = fileSize / 1024 / 1024;
			irDuration = videoFileSizeMega * 8 * 1024;
			irDuration = (irDuration / 1000) * 1000;
		}

		// Hours are not capped, so 100 or more hours prints three digits.
		int hours = (int) (irDuration / (1000 * 60 * 60));
		int minutes = (int) ((irDuration - (hours * 1000 * 60 * 60)) / (1000 * 60));

		int seconds = (int) ((irDuration / 1000) - (hours * 3600) - (minutes * 60));

		String formattedDuration = (hours < 10 ? "0" : "") + hours + ":"
				+ (minutes < 10 ? "0" : "") + minutes + ":"
				+ (seconds < 10 ? "0" : "") + seconds;

		return formattedDuration;
	}


}
