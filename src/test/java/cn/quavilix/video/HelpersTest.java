/*
 * Checks BaseServlet's static helpers and the JSON written by the Episode and VideoInfo models.
 */
package cn.quavilix.video;

import static org.junit.Assert.assertEquals;

import cn.quavilix.video.model.Episode;
import cn.quavilix.video.model.VideoInfo;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void formatDurationUsesTheDurationOrEstimatesItFromTheSize() {
		// 3661000 ms is 3661 s, or one hour, one minute and one second; a zero or negative
		// duration falls back to an estimate from the 10 MiB size, and one byte more still gives
		// 81 seconds.
		assertEquals("01:01:01", BaseServlet.formatDuration(3661000, 10L * 1024 * 1024));
		assertEquals("00:01:21", BaseServlet.formatDuration(0, 10L * 1024 * 1024));
		assertEquals("00:01:21", BaseServlet.formatDuration(-1, 10L * 1024 * 1024 + 1));
	}

	@Test
	public void getParentDirCutsAtTheLastSlash() {
		assertEquals("/sdcard/DCIM/Camera", BaseServlet.getParentDir("/sdcard/DCIM/Camera/a.mp4"));
	}

	/**
	 * A path with no slash throws instead of giving an empty or null parent.
	 */
	@Test(expected = StringIndexOutOfBoundsException.class)
	public void getParentDirThrowsWithoutASlash() {
		BaseServlet.getParentDir("a.mp4");
	}

	@Test
	public void modelsWriteEveryValueQuotedUnderShortKeys() {
		Episode episode = new Episode();
		episode.episodeNumber = "3";
		episode.title = "a\"b";
		// Unset fields come out as the string "-1", and the quote in the title is escaped.
		assertEquals("{\"id\":\"-1\",\"tt\":\"a\\\"b\",\"num\":\"3\",\"url\":\"-1\",\"sd_pt\":\"-1\"}",
				episode.toJSONString());

		VideoInfo video = new VideoInfo();
		video.mimeType = "video/mp4";
		video.url = "/sdcard/a.mp4";
		// json-simple escapes each "/" as "\/", and "mt" keeps only what follows "video/".
		assertEquals("{\"id\":\"-1\",\"nm\":\"-1\",\"url\":\"\\/sdcard\\/a.mp4\",\"sz\":\"-1\",\"mt\":\"mp4\","
				+ "\"tt\":\"-1\",\"dur\":\"-1\",\"dt\":\"-1\",\"ic\":\"-1\"}", video.toJSONString());
		video.mimeType = "mp4";
		// A mime type without "video/" gives the string "null" under "mt".
		assertEquals("null", ((JSONObject) JSONValue.parse(video.toString())).get("mt"));
	}
}
