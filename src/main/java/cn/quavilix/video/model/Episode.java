/*
 * Holds one episode's string fields, each starting as "-1", and writes them as a JSON object with
 * short keys; toString returns the same text.
 */
package cn.quavilix.video.model;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class Episode implements JSONAware {
	public String id = "-1";
	public String title = "-1";
	public String episodeNumber = "-1";
	public String url = "-1";
	public String sdPt = "-1";

	/**
	 * Builds the JSON by hand in a fixed key order and quotes every escaped value, so a number
	 * comes out as a string, e.g. "num":"3".
	 */
	public final String toJSONString() {
		return new StringBuffer("").append("{").append("\"id\"").append(":")
				.append("\"" + JSONObject.escape(id) + "\"").append(",")
				.append("\"tt\"").append(":")
				.append("\"" + JSONObject.escape(title) + "\"").append(",")
				.append("\"num\"").append(":")
				.append("\"" + JSONObject.escape(episodeNumber) + "\"").append(",")
				.append("\"url\"").append(":")
				.append("\"" + JSONObject.escape(url) + "\"").append(",")
				.append("\"sd_pt\"").append(":")
				.append("\"" + JSONObject.escape(sdPt) + "\"").append("")
				.append("}").toString().trim();
	}
	
	@Override
	public final String toString() {
		return toJSONString();
	}
}
