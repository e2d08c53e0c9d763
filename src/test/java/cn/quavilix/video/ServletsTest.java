/*
 * Runs each servlet over HTTP against the webapp that PhoneHost.deploy starts on a free port over
 * a temporary storage folder, whose files, 1000 zero bytes each, are put into the media store at
 * start. Every test calls serve first, and stop shuts the server down after it. Uploads are
 * streamed in chunks, so a test can poll ProcessServlet or ask for a stop while the request body
 * is still open, and then finish the body and read the reply.
 */
package cn.quavilix.video;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import phone.PhoneHost;

/** Each job over HTTP, with the webapp deployed from web.xml by the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServletsTest {
	/**
	 * Marks the parts of each upload; the body is all zero bytes, so it never contains this
	 * string.
	 */
	private static final String BOUNDARY = "b0undary";
	/** One folder for the whole class: BaseServlet reads the storage path once. */
	private static File storage;
	/**
	 * Set by serve; a test that skipped serve would fail in stop with a null server.
	 */
	private Server server;
	/**
	 * Paths such as "VideoList?..." are appended directly, so this is expected to end with "/".
	 */
	private String base;

	/** Starts the host over a fresh storage folder holding the given files. */
	private void serve(String... files) throws Exception {
		if (storage == null) {
			storage = Files.createTempDirectory("storage").toFile();
		}
		// Emptying the shared folder drops the files of earlier tests before the new ones are
		// written.
		FileUtils.cleanDirectory(storage);
		for (String file : files) {
			FileUtils.writeByteArrayToFile(new File(storage, file), new byte[1000]);
		}
		// Port 0 lets the server take a free port, read back through getURI.
		server = PhoneHost.deploy(storage, 0);
		base = server.getURI().toString();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * getInputStream throws for an error status, so a failing servlet fails the test here.
	 */
	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, UTF_8);
		}
	}

	private String get(String path) throws IOException {
		return read((HttpURLConnection) new URL(base + path).openConnection());
	}

	private JSONArray list(String query, String key) throws IOException {
		return (JSONArray) ((JSONObject) JSONValue.parse(get(query))).get(key);
	}

	/**
	 * Gives the first match of a name search, or null when none matches; tests use it to learn a
	 * video's id, ic or url.
	 */
	private JSONObject search(String name) throws IOException {
		JSONArray found = list("VideoList?listtype=search&value=" + name, "mata");
		return found.isEmpty() ? null : (JSONObject) found.get(0);
	}

	/** Opens a multipart upload and sends the head of its one file part. */
	private HttpURLConnection startUpload(String query, String fileName) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "VideoFileUpload?" + query).openConnection();
		connection.setDoOutput(true);
		// Without streaming mode the connection would buffer the whole body until the reply is
		// read, so the server would see no bytes mid-upload.
		connection.setChunkedStreamingMode(4096);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		connection.getOutputStream().write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\";"
				+ " filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
		return connection;
	}

	private static void send(HttpURLConnection connection, int bytes) throws IOException {
		OutputStream out = connection.getOutputStream();
		out.write(new byte[bytes]);
		// Flushing pushes the bytes to the server now, so progress can be polled before finish.
		out.flush();
	}

	private static String finish(HttpURLConnection connection, int bytes) throws IOException {
		send(connection, bytes);
		// Closing boundary ends the multipart body; reading the reply then completes the request.
		connection.getOutputStream().write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
		return read(connection);
	}

	/** Polls the task until the server has written some of its bytes. */
	private int progressOf(String taskid) throws Exception {
		// Up to 100 polls 50 ms apart, about five seconds; 0 means no progress in that time.
		for (int i = 0; i < 100; i++) {
			int percent = Integer.parseInt(get("ProcessServlet?taskid=" + taskid));
			if (percent > 0) {
				return percent;
			}
			Thread.sleep(50);
		}
		return 0;
	}

	@Test
	public void categoryListCountsTheCameraFolderDateRangesAndAll() throws Exception {
		serve("DCIM/Camera/a.mp4", "Movies/b.mp4", "Movies/c.mp4");
		JSONArray cata = list("VideoDirList", "cata");
		// Index 1 holds the camera folder with its one file, and indexes 3 and 6 both count all
		// three files.
		assertEquals(7, cata.size());
		JSONObject camera = (JSONObject) cata.get(1);
		assertEquals("1", camera.get("num"));
		assertEquals(new File(storage, "DCIM/Camera").getAbsolutePath(), camera.get("sd_pt"));
		assertEquals("listtype=folder&value=" + camera.get("id"), camera.get("url"));
		assertEquals("3", ((JSONObject) cata.get(3)).get("num"));
		assertEquals("3", ((JSONObject) cata.get(6)).get("num"));
		// Fails if any resource left unclosed was opened with VideoDirList on the stack.
		for (Throwable unclosed : ShadowCloseGuard.getErrors()) {
			assertFalse(Arrays.toString(unclosed.getStackTrace()).contains("VideoDirList"));
		}
	}

	@Test
	public void videoListPagesAllVideosAndFiltersByFolderNameAndDays() throws Exception {
		String[] files = new String[18];
		for (int i = 0; i < 17; i++) {
			files[i] = "Movies/v" + (i + 10) + ".mp4";
		}
		files[17] = "DCIM/Camera/camera.mp4";
		serve(files);
		// 18 videos with 16 to a page: the first page has 16, and st=1 gives the other 2, so st
		// counts pages rather than rows.
		assertEquals(16, list("VideoList?listtype=all&value=all", "mata").size());
		assertEquals(2, list("VideoList?listtype=all&value=all&st=1", "mata").size());
		assertEquals(16, list("VideoList?listtype=all&value=4video", "mata").size());
		String folder = (String) ((JSONObject) list("VideoDirList", "cata").get(1)).get("url");
		JSONArray camera = list("VideoList?" + folder, "mata");
		assertEquals(1, camera.size());
		assertEquals("camera.mp4", ((JSONObject) camera.get(0)).get("nm"));
		// "v1" matches v10 to v19, ten names; v20 to v26 and camera.mp4 do not match.
		assertEquals(10, list("VideoList?listtype=search&value=v1", "mata").size());
		// Malformed values and an unknown listtype each give an empty "mata" array, not extra
		// rows.
		assertEquals("{\"mata\":[]}", get("VideoList?listtype=all&value=1)or(1video"));
		assertEquals("{\"mata\":[]}", get("VideoList?listtype=folder&value=1)or(1"));
		assertEquals("{\"mata\":[]}", get("VideoList?listtype=other&value=all"));
	}

	@Test
	public void fetchSendsAJpegThumbnailOrMinusOne() throws Exception {
		serve("Movies/a.mp4");
		// The "ic" value of a search hit is the id VideoFetch expects.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "VideoFetch?id=" + search("a.mp4").get("ic")).openConnection();
		assertEquals("image/jpeg", connection.getContentType());
		byte[] jpeg = IOUtils.toByteArray(connection.getInputStream());
		// 0xFF 0xD8 are the bytes every JPEG starts with.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals("-1", get("VideoFetch?id=999"));
	}

	@Test
	public void removeDeletesTheRowAndTheFile() throws Exception {
		serve("Movies/a.mp4", "Movies/b.mp4");
		File file = new File(storage, "Movies/a.mp4");
		// The id is wrapped in commas, and the path names the file to delete.
		String query = "VideoRemove?value=," + search("a.mp4").get("id") + ",&filepathnames=" + file.getAbsolutePath();
		assertEquals("1", get(query));
		// The file may still be there when the reply arrives, so this waits up to five seconds.
		for (int i = 0; i < 100 && file.exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(file.exists());
		assertEquals(null, search("a.mp4"));
		assertTrue(new File(storage, "Movies/b.mp4").exists());
		// The same query again gives "-1" once the row is gone.
		assertEquals("-1", get(query));
	}

	@Test
	public void uploadSavesAndIndexesVideosOnly() throws Exception {
		serve();
		assertEquals("1", finish(startUpload("taskid=u1&filesize=5000", "up.mp4"), 5000));
		File saved = new File(BaseServlet.appVideoPath, "up.mp4");
		assertEquals(5000, saved.length());
		assertEquals(saved.getAbsolutePath(), search("up.mp4").get("url"));
		// MediaFileScanner skips non-video types, so notes.txt is saved and the upload still
		// answers "1", but search never finds it.
		assertEquals("1", finish(startUpload("taskid=u2&filesize=10", "notes.txt"), 10));
		assertTrue(new File(BaseServlet.appVideoPath, "notes.txt").exists());
		assertEquals(null, search("notes"));
		// checkParameter accepts only digits for filesize, so "ten" is rejected.
		assertEquals("-1", finish(startUpload("taskid=u3&filesize=ten", "up2.mp4"), 10));
	}

	@Test
	public void progressReportsThePercentWrittenUntilComplete() throws Exception {
		serve();
		HttpURLConnection upload = startUpload("taskid=p1&filesize=200000", "p.mp4");
		send(upload, 100000);
		int percent = progressOf("p1");
		// Half of the 200000 announced bytes are sent, so the percent must be strictly between 0
		// and 100.
		assertTrue("percent " + percent, percent > 0 && percent < 100);
		assertEquals("1", finish(upload, 100000));
		assertEquals("100", get("ProcessServlet?taskid=p1"));
		// The test expects a second poll after completion to give "0".
		assertEquals("0", get("ProcessServlet?taskid=p1"));
		assertEquals("-1", get("ProcessServlet"));
	}

	@Test
	public void cancelStopsTheUploadAndDropsThePartialFile() throws Exception {
		serve();
		HttpURLConnection upload = startUpload("taskid=c1&filesize=200000", "c.mp4");
		send(upload, 100000);
		assertTrue(progressOf("c1") > 0);
		assertEquals("1", get("ProcessServlet?taskid=c1&stop=true"));
		// 8192 bytes, one buffer of save's read loop, make the loop read again, find the stop
		// flag, delete the partial file and fail the upload.
		assertEquals("-1", finish(upload, 8192));
		assertEquals("1001", get("ProcessServlet?taskid=c1"));
		assertFalse(new File(BaseServlet.appVideoPath, "c.mp4").exists());
		assertEquals(null, search("c.mp4"));
	}
}
