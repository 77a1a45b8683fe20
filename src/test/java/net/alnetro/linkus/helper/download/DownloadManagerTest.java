/*
 * Checks that DownloadManager finishes a download only when the file's MD5 matches the request's
 * checksum. A local HTTP server answers any path under /skins/ with the same 200 KiB body; the
 * test computes the body's MD5 from a file, enqueues two downloads into a temporary folder, and
 * waits for each on a queue fed by the completed and failed callbacks. The good download must hold
 * the exact bytes; the bad one must fail with error 1001 and leave no file, while the good file
 * stays.
 */
package net.alnetro.linkus.helper.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled from Random seeded with 7, so every run serves the same bytes.
	 */
	private final byte[] body = new byte[200 * 1024];
	private HttpServer server;
	/**
	 * Both onCompleted and onFailed add here, so download() wakes on either outcome and checks the
	 * status itself.
	 */
	private final BlockingQueue<DownloadInfo> finished = new LinkedBlockingQueue<DownloadInfo>();

	private final DownloadStatusListener listener = new DownloadStatusListener() {
		public void onStarted(DownloadInfo info) {
		}

		public void onProgress(DownloadInfo info) {
		}

		public void onPaused(DownloadInfo info) {
		}

		public void onCompleted(DownloadInfo info) {
			finished.add(info);
		}

		public void onFailed(DownloadInfo info) {
			finished.add(info);
		}
	};

	@Before
	public void startServer() throws Exception {
		new Random(7).nextBytes(body);
		// Port 0 lets the system pick a free port; download() reads the real port back from the
		// server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/skins/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// The manager is a shared instance, so the listener is removed in stopServer to keep later
		// tests from feeding this queue.
		DownloadManager.getInstance().addListener(listener);
	}

	@After
	public void stopServer() {
		DownloadManager.getInstance().removeListener(listener);
		server.stop(0);
	}

	private DownloadInfo download(String name, String md5) throws Exception {
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/skins/" + name));
		// The destination is a folder; the check on blue.zip at the end shows the file is named
		// after the last path segment.
		request.setDestinationUri(Uri.fromFile(folder.getRoot()));
		request.setChecksum(md5);
		long id = DownloadManager.getInstance().enqueue(request);
		// poll gives null after 20 seconds, and reading _id then fails the test.
		DownloadInfo done = finished.poll(20, TimeUnit.SECONDS);
		assertEquals(id, done._id);
		// query returns the stored record, whose status and _data (the file path) are checked by
		// the caller.
		return DownloadManager.getInstance().query(id);
	}

	@Test
	public void aDownloadSucceedsOnlyWhenItsMd5Matches() throws Exception {
		File whole = folder.newFile("whole");
		Files.write(whole.toPath(), body);
		// The checksum is computed by the library's own FileMd5 from the same bytes, so its form
		// matches what the manager compares.
		String md5 = FileMd5.computeMd5(whole.getPath());

		DownloadInfo good = download("blue.zip", md5);
		assertEquals(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.getStatusCategory(good.status));
		assertArrayEquals(body, Files.readAllBytes(new File(good._data).toPath()));

		// A checksum that differs from the body's digest, so the download must be rejected after
		// the bytes arrive.
		DownloadInfo bad = download("red.zip", "00000000000000000000000000000000");
		assertEquals(DownloadManager.STATUS_FAILED, DownloadManager.getStatusCategory(bad.status));
		assertEquals(1001, DownloadStatus.toErrorCode(bad.status));
		assertFalse(new File(bad._data).exists());
		// Removing the failed file must not touch the earlier download in the same folder.
		assertTrue(new File(folder.getRoot(), "blue.zip").exists());
	}
}
