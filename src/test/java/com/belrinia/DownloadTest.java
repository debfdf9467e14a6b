/*
 * Runs the main screen's file downloads against a local HTTP server. serve starts a server that
 * records each request's Range header, answers ranged requests with 206 and can serve an empty
 * file or hold a file back after 8 KB. It then launches the main activity and points the HTTP
 * proxy at the server, so requests for the site's host reach it as well. Each test hands an mp3:
 * or apk: link to the main web view's client and pumps the main looper until the result appears.
 * The test then checks the saved file under external storage, the log file, the install intent,
 * toasts and the progress UI. stop clears the proxy and releases any held response before closing
 * the server.
 */
package com.belrinia;

import static com.belrinia.StartApp.find;
import static com.belrinia.StartApp.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private HttpServer server;
	/**
	 * One entry per request in arrival order, "null" when the request had no Range header; the
	 * tests assert on its exact contents and size.
	 */
	private final List<String> ranges = new ArrayList<>();
	/**
	 * Holds /slow responses after their first 8192 bytes; the close-button test swaps in a fresh
	 * latch for its second download, since a latch cannot be reset.
	 */
	private CountDownLatch rest = new CountDownLatch(1);
	/**
	 * 20000 bytes unless a test replaces it; the handler reads this field on every request, so a
	 * replacement takes effect from the next request.
	 */
	private byte[] body = bytes(20000, 7);
	/**
	 * Kept as a field so a test can drive the activity's lifecycle, such as pausing it
	 * mid-download.
	 */
	private final ActivityController<Palm_0768_main> controller = Robolectric.buildActivity(Palm_0768_main.class);
	private Palm_0768_main main;

	/**
	 * Deterministic content, so a saved file can be compared byte for byte; byte i is i*seed cut
	 * to 8 bits, e.g. seed 7 and i=40 give 280, stored as 24.
	 */
	private static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) data[i] = (byte) (i * seed);
		return data;
	}

	/** A file server on this machine: /slow holds back all but the first 8 KB until the test lets it go on. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which url and the proxy setting then read back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			byte[] data = exchange.getRequestURI().getPath().equals("/empty") ? new byte[0] : body;
			// Takes the start offset from a header such as "bytes=5000-19999", giving 5000;
			// without a header the whole body is sent.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			// A length of -1 tells HttpServer there is no body, so /empty answers 200 with
			// nothing. Otherwise the length counts only the bytes from the offset on, e.g. 15000
			// for offset 5000.
			exchange.sendResponseHeaders(from == 0 ? 200 : 206, data.length == 0 ? -1 : data.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				if (exchange.getRequestURI().getPath().equals("/slow")) {
					// Flushing the first 8192 bytes lets the app write them to disk while the rest
					// waits on the latch. The rest is then sent from 8192, whatever Range was
					// asked for.
					out.write(data, 0, 8192);
					out.flush();
					rest.await();
					from = 8192;
				}
				out.write(data, from, data.length - from);
			} catch (InterruptedException | java.io.IOException e) {
				// the app closed the connection
			}
		});
		// A thread per exchange, so a /slow response blocked on the latch does not stall the app's
		// other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		// The proxy properties are set only after launch returns, so requests made during start-up
		// go out unproxied.
		main = launch(controller);
		// the site's apks come through this server, as a proxy for the site's host
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		// Clearing the proxy keeps later test classes from routing through this stopped server.
		// Counting the latch down first lets a blocked /slow handler finish before stop.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		rest.countDown();
		server.stop(0);
	}

	/**
	 * A host reachable only through the proxy set in serve, so such links are treated as on the
	 * site.
	 */
	private static String site(String path) {
		return "http://soft.palm-app.example" + path;
	}

	/**
	 * Direct address of the local server; as an apk: target it counts as off the site.
	 */
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Feeds the link to the main web view's client the way a tap in the page would; the client's
	 * return value is ignored.
	 */
	private void click(String link) {
		WebView web = find(main.getWindow().getDecorView(), WebView.class);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	/**
	 * Polls up to 400 times, about 4 seconds, running posted main-thread work each round so
	 * results sent from the download thread show up. The final assert fails the test if the
	 * condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * e.g. saved("apk", "temp.apk") is temp.apk in the apk folder under belrinia on external
	 * storage.
	 */
	private static File saved(String type, String name) {
		return new File(Environment.getExternalStorageDirectory(), "belrinia/" + type + "/" + name);
	}

	@Test
	public void mp3IsSavedThenPlayed() throws Exception {
		String path = saved("mp3", "temp.mp3").getPath();
		// Registers a 1000 ms clip with no preparation delay for exactly the path the app saves
		// to, so the shadow player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		click("mp3:" + url("/song.mp3"));
		waitFor(() -> main.mp != null);
		ShadowMediaPlayer player = Shadow.extract(main.mp);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(path), player.getDataSource());
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		// The log file beside the download holds the MD5 of the source URL; the resume test relies
		// on this record.
		assertEquals(Palm_0768_main.MD5(url("/song.mp3")), new String(Files.readAllBytes(saved("mp3", "log.txt").toPath())));
	}

	@Test
	public void apkIsSavedThenInstalled() throws Exception {
		click("apk:" + site("/app.apk"));
		// Peek rather than take, so the intent is still there for the following line.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved("apk", "temp.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(body, Files.readAllBytes(saved("apk", "temp.apk").toPath()));
		// The close button shows the total size in whole KB: 20000/1024 is 19.53, shown as 19.
		assertEquals("关闭(共19KB)", find(main.getWindow().getDecorView(), Button.class).getText().toString());
		// Picked by its maximum of 20000, the file's byte count, to tell it apart from the main
		// screen's page progress bar.
		ProgressBar bar = (ProgressBar) find(main.getWindow().getDecorView(), v -> v instanceof ProgressBar && ((ProgressBar) v).getMax() == 20000);
		assertEquals(20000, bar.getProgress());
	}

	@Test
	public void apkOffTheSiteIsNotFetched() throws Exception {
		click("apk:" + url("/app.apk"));
		// There is nothing to wait for, so it sleeps and idles once; an empty ranges list shows no
		// request reached the server.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ranges.size());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(find(main.getWindow().getDecorView(), Button.class));
	}

	@Test
	public void sameUrlResumesAndNewUrlStartsAgain() throws Exception {
		saved("apk", "").mkdirs();
		// A 5000-byte partial file plus a log naming the same URL set up a resume.
		Files.write(saved("apk", "temp.apk").toPath(), Arrays.copyOf(body, 5000));
		Files.write(saved("apk", "log.txt").toPath(), Palm_0768_main.MD5(site("/app.apk")).getBytes());
		click("apk:" + site("/app.apk"));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// One request without Range, then one for the missing bytes 5000 to 19999.
		assertEquals(Arrays.asList("null", "bytes=5000-19999"), ranges);
		assertArrayEquals(body, Files.readAllBytes(saved("apk", "temp.apk").toPath()));

		body = bytes(12000, 3);
		click("apk:" + site("/other.apk"));
		// Drops the first download's install intent, which was only peeked, so the wait below sees
		// the second one.
		shadowOf(main).clearNextStartedActivities();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Index 3 is the fourth request: the new URL does not match the log, so the transfer
		// starts from 0 over the full 12000 bytes.
		assertEquals("bytes=0-11999", ranges.get(3));
		assertArrayEquals(body, Files.readAllBytes(saved("apk", "temp.apk").toPath()));
	}

	@Test
	public void emptyFileAndUnreachableServerEndInToasts() throws Exception {
		click("mp3:" + url("/empty"));
		waitFor(() -> ShadowToast.showedToast("文件大小为0终止下载，请重试!"));
		// With the server stopped, the next request fails to connect.
		server.stop(0);
		click("mp3:" + url("/song.mp3"));
		waitFor(() -> ShadowToast.showedToast("下载文件错误，请重试!"));
		assertNull(find(main.getWindow().getDecorView(), Button.class));
	}

	@Test
	public void closeButtonAndPauseStopTheTransfer() throws Exception {
		File apk = saved("apk", "temp.apk");
		click("apk:" + site("/slow"));
		// The file holding exactly 8192 bytes shows the transfer is parked on the latch.
		waitFor(() -> apk.length() == 8192 && find(main.getWindow().getDecorView(), Button.class) != null);
		find(main.getWindow().getDecorView(), Button.class).performClick();
		assertNull(find(main.getWindow().getDecorView(), Button.class));
		assertStopped(apk);

		rest = new CountDownLatch(1);
		// The query makes a URL that differs from the logged one, while the server still matches
		// the path /slow.
		click("apk:" + site("/slow?again"));
		// Four requests means both of this download's requests arrived; 8192 bytes means its
		// restart from 0 has reached the held point.
		waitFor(() -> ranges.size() == 4 && apk.length() == 8192);
		controller.pause();
		assertStopped(apk);
		assertNull(find(main.getWindow().getDecorView(), Button.class));
	}

	/**
	 * Releases the server so a transfer still running would grow the file to 20000 bytes and start
	 * the installer; 300 ms and one idle give it the chance before the checks.
	 */
	private void assertStopped(File apk) throws InterruptedException {
		rest.countDown();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8192, apk.length());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
