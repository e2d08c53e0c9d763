/*
 * Holds a media item's string fields, each starting as "-1", and writes them as a JSON object with
 * short keys in a fixed order. Every value is escaped and quoted, and the MIME type is cut to its
 * subtype first. toString returns the same JSON.
 */
package cn.quavilix.video.model;

import android.util.Log;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class VideoInfo implements JSONAware {
	public String name = "-1";
	public String url = "-1";
	public String size = "-1";
	public String mimeType = "-1";
	public String id = "-1";
	public String title = "-1";
	public String duration = "-1";
	public String date = "-1";
	public String icon = "-1";

	public final String toJSONString() {
		return new StringBuffer("").append("{").append("\"id\"").append(":")
				.append("\"" + JSONObject.escape(id) + "\"").append(",")
				.append("\"nm\"").append(":")
				.append("\"" + JSONObject.escape(name) + "\"").append(",")
				.append("\"url\"").append(":")
				.append("\"" + JSONObject.escape(url) + "\"").append(",")
				.append("\"sz\"").append(":")
				.append("\"" + JSONObject.escape(size) + "\"").append(",")
				.append("\"mt\"").append(":")
				.append("\"" + JSONObject.escape(extractSubtype(mimeType)) + "\"").append(",")
				.append("\"tt\"").append(":")
				.append("\"" + JSONObject.escape(title) + "\"").append(",")
				.append("\"dur\"").append(":")
				.append("\"" + JSONObject.escape(duration) + "\"").append(",")
				.append("\"dt\"").append(":")
				.append("\"" + JSONObject.escape(date) + "\"").append(",")
				.append("\"ic\"").append(":")
				.append("\"" + JSONObject.escape(icon) + "\"").append("")
				.append("}").toString().trim();
	}
	
	/**
	 * Returns the second slash-separated piece, so "video/mp4" gives "mp4" and "a/b/c" gives "b".
	 * Input with no slash, such as the default "-1", or a null type throws; the catch logs it and
	 * returns the four-letter text "null".
	 */
	private static String extractSubtype(String mimeType) {
		String subtype = null;
		try {
			String[] type = mimeType.split("/");
			subtype = type[1];
		} catch (Exception e) {
			subtype = "null";
			Log.e("images", "e="+e);
		}
		return subtype;
	}
	
	@Override
	public final String toString() {
		return toJSONString();
	}
}
