/*
 * Tests the app's network tasks under Robolectric against local HTTP servers: form posts, image
 * loads with conditional requests and retries, file downloads with resume, redirect and cancel,
 * and the BackgroundTask base class. Each task's callback appends to the shared results list, and
 * statusHandler appends each reported DownloadItem status to statuses. Both lists fill only when
 * the main looper is run, so every wait goes through until(), which idles that looper while the
 * pool threads work. JUnit makes a new instance for each test, so the lists start empty in each
 * one, but a test doing several downloads must clear results between them.
 */
package com.obvanex.appcloud.task;

import static com.obvanex.appcloud.TestServer.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obvanex.appcloud.TestServer;
import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.net.ImageLoadTask;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/**
	 * The application context, which also decides where getFilePath puts downloaded files for the
	 * byte checks.
	 */
	final Context context = RuntimeEnvironment.getApplication();
	final List<Object> results = new ArrayList<Object>();
	final List<Integer> statuses = new ArrayList<Integer>();
	/**
	 * Receives the DownloadItem in message.obj and keeps only its status at that moment, so
	 * statuses holds the sequence of reported states.
	 */
	final Handler statusHandler = new Handler(Looper.getMainLooper(), message -> {
		statuses.add(((DownloadItem) message.obj).getStatus());
		return true;
	});

	/** Runs the main looper until the condition holds, giving the pool threads time to answer. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms looper time plus a 10 ms real sleep, about 5 to 10
		// seconds. idleFor advances the Robolectric clock and runs the due main-thread work, and
		// the sleep gives the real pool threads wall time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not reached");
	}

	Object fetch(HttpFetchTask task, String url) throws InterruptedException {
		// Takes the size before starting so that the answer is the entry this task added, even
		// when results already holds earlier ones. For example, a second fetch with one result
		// present waits for size 2 and returns results.get(1).
		int before = results.size();
		task.execute(url);
		until(() -> results.size() > before);
		return results.get(before);
	}

	@Test
	public void formPostSendsUtf8FormAndHandsReplyWithTag() throws Exception {
		List<String> bodies = new ArrayList<String>();
		try (TestServer server = new TestServer(0, exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only /ok gets 200, and any other path gets 500, which the last assertion uses to see
			// how a failed post is reported.
			int code = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500;
			reply(exchange, code, "收到", "Content-Type", "text/plain; charset=utf-8");
		})) {
			List<NameValuePair> form = Arrays.asList(new BasicNameValuePair("name", "张三"));
			List<Object> tags = new ArrayList<Object>();
			HttpFetchTask.Callback callback = (o, tag) -> {
				results.add(o);
				tags.add(tag);
			};
			assertEquals("收到", fetch(new FormPostTask(context, "tag1", form, callback), server.url("/ok")));
			// The form body is URL-encoded as UTF-8, so each of the two characters becomes three
			// percent-escaped bytes.
			assertEquals("name=%E5%BC%A0%E4%B8%89", bodies.get(0));
			assertEquals("tag1", tags.get(0));
			// On a 500 reply the callback gets an empty string, not the body the server sent.
			assertEquals("", fetch(new FormPostTask(context, "tag2", form, callback), server.url("/fail")));
		}
	}

	@Test
	public void fetchStoresLastModifiedSendsItBackAndHeaders() throws Exception {
		// A real drawable from the app's resources, read by relative path, so the test needs the
		// module folder as its working directory.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/play_btn.png"));
		String date = "Sat, 01 Aug 2026 00:00:00 GMT";
		try (TestServer server = new TestServer(0, exchange -> {
			// Treats an empty If-Modified-Since as a first request. Any other value gets a 304
			// with no body.
			if (exchange.getRequestHeaders().getFirst("If-Modified-Since").isEmpty()) {
				reply(exchange, 200, png, "Last-Modified", date);
			} else {
				reply(exchange, 304, "");
			}
		})) {
			ImageLoadTask first = new ImageLoadTask(context, "t", false, 20, 10, true, (o, tag) -> results.add(o));
			first.addHeader("X-Client", "player");
			Bitmap bitmap = (Bitmap) fetch(first, server.url("/a.png"));
			// The bitmap comes back 20 pixels wide, matching the 20 passed to the constructor.
			assertEquals(20, bitmap.getWidth());
			assertEquals("player", server.requests.get(0).getFirst("X-Client"));
			// A new task instance still sends the Last-Modified stored by the first one. The 304
			// reply reaches the callback as null.
			assertNull(fetch(new ImageLoadTask(context, "t", false, 20, 10, true, (o, tag) -> results.add(o)), server.url("/a.png")));
			assertEquals(date, server.requests.get(1).getFirst("If-Modified-Since"));
		}
	}

	@Test
	public void failingConnectionIsTriedFourTimes() throws Exception {
		AtomicInteger attempts = new AtomicInteger();
		try (ServerSocket socket = new ServerSocket(0)) {
			// Counts each accepted connection and answers with a status line whose code is not a
			// number, so every attempt fails. When the try block closes the socket, accept throws
			// and the thread ends.
			Thread peer = new Thread(() -> {
				while (true) {
					try (Socket client = socket.accept(); OutputStream out = client.getOutputStream()) {
						attempts.incrementAndGet();
						out.write("HTTP/1.1 abc Broken\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					} catch (Exception e) {
						return;
					}
				}
			});
			peer.start();
			ImageLoadTask task = new ImageLoadTask(context, "t", false, 20, 10, true, (o, tag) -> results.add(o));
			assertNull(fetch(task, "http://127.0.0.1:" + socket.getLocalPort() + "/a.png"));
			// One request plus three retries, and the task then reports null.
			assertEquals(4, attempts.get());
		}
	}

	static final byte[] DATA = new byte[30000];
	static {
		for (int i = 0; i < DATA.length; i++) {
			// A repeating byte pattern rather than zeros, so a missing, doubled or shifted block
			// changes the array and fails the comparisons.
			DATA[i] = (byte) (i * 31);
		}
	}

	TestServer fileServer() throws Exception {
		return new TestServer(0, exchange -> {
			String path = exchange.getRequestURI().getPath();
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (path.startsWith("/get/")) {
				// Sends a relative Location, so the download must follow the redirect and take its
				// suffix from /files/clip.mp4.
				reply(exchange, 302, "", "Location", "/files/clip.mp4");
			} else if (!path.startsWith("/files/")) {
				reply(exchange, 404, "");
			} else if (range != null && !path.startsWith("/files/whole")) {
				int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-\\d+", "$1"));
				int to = path.startsWith("/files/short") ? from + 5000 : DATA.length;
				reply(exchange, 206, Arrays.copyOfRange(DATA, from, to));
			} else if (path.startsWith("/files/chunked")) {
				// A length of 0 makes the server use chunked encoding with no Content-Length, so
				// the client learns the size only by reading.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(DATA);
				}
			} else {
				reply(exchange, 200, DATA);
			}
		});
	}

	DownloadTask download(DownloadItem item, int requestType) throws InterruptedException {
		DownloadTask task = new DownloadTask(item, context, statusHandler, requestType, t -> results.add(t));
		task.execute();
		// Returns once any result exists, so results must be empty before each call. Otherwise it
		// returns at once.
		until(() -> !results.isEmpty());
		return task;
	}

	@Test
	public void downloadWritesFileReportsProgressAndSetsLocalPath() throws Exception {
		try (TestServer server = fileServer()) {
			PlayListItem item = new PlayListItem("Song", server.url("/files/song.mp3?x=1"), "1", "t");
			download(item, 2);
			// The suffix comes from the URL path, and the ?x=1 query is dropped.
			assertEquals(".mp3", item.getSuffix());
			assertArrayEquals(DATA, Files.readAllBytes(Paths.get(item.getFilePath(context))));
			assertTrue(statuses.contains(2));
			// The last status reported is 0, the same value the finished items hold in the other
			// checks.
			assertEquals(0, (int) statuses.get(statuses.size() - 1));
			assertEquals(item.getFilePath(context), item.getLocalPath());
			results.clear();
			DownloadItem chunked = new DownloadItem(server.url("/files/chunked.mp3"));
			download(chunked, 1);
			assertEquals(DATA.length, chunked.getDownloadedSize());
			// With no Content-Length, the total is still set to the 30000 bytes actually read.
			assertEquals(DATA.length, chunked.getTotalSize());
			assertEquals(0, chunked.getStatus());
		}
	}

	/**
	 * Sets up an item that already holds the first 10000 of 30000 bytes on disk, with suffix and
	 * sizes set first because getFilePath and the resume depend on them, and then downloads it
	 * with results cleared.
	 */
	DownloadItem resume(TestServer server, String path) throws Exception {
		DownloadItem item = new DownloadItem(server.url(path));
		item.setSuffix(".mp3");
		item.setTotalSize(DATA.length);
		item.setDownloadedSize(10000);
		Files.write(Paths.get(item.getFilePath(context)), Arrays.copyOf(DATA, 10000));
		results.clear();
		download(item, 1);
		return item;
	}

	@Test
	public void resumedDownloadAsksForTheRestAndAppends() throws Exception {
		try (TestServer server = fileServer()) {
			DownloadItem item = resume(server, "/files/song.mp3");
			// Asks from the bytes already held up to the last index, total minus one: 30000 - 1 =
			// 29999.
			assertEquals("bytes=10000-29999", server.requests.get(0).getFirst("Range"));
			assertArrayEquals(DATA, Files.readAllBytes(Paths.get(item.getFilePath(context))));
			assertEquals(0, item.getStatus());
			// A server that ignores the range sends the whole file, which replaces the part.
			DownloadItem whole = resume(server, "/files/whole.mp3");
			assertArrayEquals(DATA, Files.readAllBytes(Paths.get(whole.getFilePath(context))));
			assertEquals(0, whole.getStatus());
			// A stream that ends short of the known total is a failed download.
			DownloadItem cut = resume(server, "/files/short.mp3");
			// 10000 bytes already on disk plus the 5000 from the short reply give 15000, below the
			// 30000 total, which gives status 3.
			assertEquals(15000, cut.getDownloadedSize());
			assertEquals(3, cut.getStatus());
		}
	}

	@Test
	public void downloadFailuresRedirectSuffixAndCancel() throws Exception {
		try (TestServer server = fileServer()) {
			DownloadItem missing = new DownloadItem(server.url("/nothing.mp3"));
			download(missing, 1);
			assertEquals(3, missing.getStatus());
			results.clear();
			// An empty address fails with the same status as a 404.
			DownloadItem empty = new DownloadItem("");
			download(empty, 1);
			assertEquals(3, empty.getStatus());
			results.clear();
			DownloadItem redirected = new DownloadItem(server.url("/get/42"));
			download(redirected, 1);
			assertEquals(".mp4", redirected.getSuffix());
			assertArrayEquals(DATA, Files.readAllBytes(Paths.get(redirected.getFilePath(context))));
			DownloadItem cancelled = new DownloadItem(server.url("/files/c.mp3"));
			// The task is cancelled without ever being executed, and with a null callback. The
			// wait shows that cancelling alone sets status 1.
			new DownloadTask(cancelled, context, statusHandler, 1, null).cancel(true);
			until(() -> cancelled.getStatus() == 1);
		}
	}

	/**
	 * Records its callbacks in order. With "wait" it blocks on the latch until it is interrupted,
	 * because the latch is never counted down here. thread is volatile because the worker writes
	 * it and the test thread reads it.
	 */
	static class Echo extends BackgroundTask<String, Void, String> {
		final List<String> events = new ArrayList<String>();
		final CountDownLatch release = new CountDownLatch(1);
		volatile String thread;

		@Override
		protected String doInBackground(String... params) {
			thread = Thread.currentThread().getName();
			if (params[0].equals("wait")) {
				try {
					release.await();
				} catch (InterruptedException e) {
					// cancel(true) interrupts the await, so this result exists but must never
					// reach onPostExecute.
					return "interrupted";
				}
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			events.add("post " + result);
		}

		@Override
		protected void onCancelled() {
			events.add("cancelled");
		}
	}

	@Test
	public void backgroundTaskRunsOnceCancelsAndUsesSecondaryPool() throws Exception {
		Echo task = new Echo();
		task.execute("a");
		try {
			// The same instance can run only once, and a second execute throws
			// IllegalStateException.
			task.execute("a");
			fail("a second execute must throw");
		} catch (IllegalStateException expected) {
		}
		until(() -> task.events.contains("post a"));

		Echo waiting = new Echo();
		waiting.execute("wait");
		until(() -> waiting.thread != null);
		assertTrue(waiting.cancel(true));
		until(() -> waiting.events.contains("cancelled"));
		// Waits and runs the looper again, so that a late onPostExecute would show up. The list
		// must still hold only "cancelled".
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("cancelled"), waiting.events);

		Echo secondary = new Echo();
		secondary.executeOnSecondaryPool("b");
		until(() -> secondary.events.contains("post b"));
		// Threads of the secondary pool are named with the AsyncTask_D prefix, which tells them
		// apart from the default pool.
		assertTrue(secondary.thread.startsWith("AsyncTask_D"));
	}
}
