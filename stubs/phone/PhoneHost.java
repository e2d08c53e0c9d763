/*
 * Stand-in for the Android app that hosts the webapp: inside a Robolectric sandbox it points external
 * storage at a folder, indexes the videos already there into the media store stand-in, and deploys
 * src/main/webapp into an embedded Jetty with the resolver and context that BaseServlet.init reads.
 * Settings: -Dvideo.storage=DIR (required) and -Dvideo.port=PORT (8080).
 */
package phone;

import android.app.Application;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.mortbay.fileop.MediaFileScanner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(PhoneHost.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void serve() throws Exception {
		ShadowLog.setCaptureLogsEnabled(false);
		File storage = new File(System.getProperty("video.storage"));
		Server server = deploy(storage, Integer.getInteger("video.port", 8080));
		System.out.println("Serving " + storage.getAbsolutePath() + " at http://127.0.0.1:"
				+ server.getURI().getPort() + "/");
		server.join();
	}

	/** Starts the webapp on 127.0.0.1 at port (0 takes a free one). Call on the sandbox's main thread. */
	public static Server deploy(File storage, int port) throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		try (Stream<Path> files = Files.walk(storage.toPath())) {
			files.filter(Files::isRegularFile).forEach(file -> MediaFileScanner.scanning(file.toFile(), app));
		}
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setAttribute("org.mortbay.ijetty.contentResolver", app.getContentResolver());
		webapp.setAttribute("org.mortbay.ijetty.context", app);
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(webapp);
		server.start();
		return server;
	}
}
