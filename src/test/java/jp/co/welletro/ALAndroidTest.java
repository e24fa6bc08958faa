/*
 * Robolectric tests for the static ALAndroid helpers: HTTP slots checked against a local
 * HttpServer, web socket slots checked against a local echo server, plus system paths, wake locks,
 * device info and the browser intent. Results that arrive from other threads are polled through
 * App.await on the native log lines.
 */
package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ALAndroidTest {

	/**
	 * Binds a free port and closes it again, so connecting to that port is expected to be refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The body chunks that slot index received, joined. */
	private static String body(int index) {
		// Body chunks arrive as "ALReadBody <index> <n> <chunk>". Splitting with limit 4 keeps
		// spaces inside the chunk intact.
		StringBuilder body = new StringBuilder();
		for (String line : App.nativeLog())
			if (line.startsWith("ALReadBody " + index + " "))
				body.append(line.split(" ", 4)[3]);
		return body.toString();
	}

	@Test
	public void httpSlotsReportStatusSizeBodyAndErrors() throws Exception {
		App.start();
		// 16 characters repeated 2500 times gives the 40000-byte body the size line expects.
		String text = "0123456789abcdef".repeat(2500);
		List<String> posted = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/get", exchange -> {
			exchange.sendResponseHeaders(200, text.length());
			exchange.getResponseBody().write(text.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.createContext("/post", exchange -> {
			posted.add(exchange.getRequestHeaders().getFirst("X-One") + exchange.getRequestHeaders().getFirst("X-Two")
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.createContext("/chunked", exchange -> {
			// A length of 0 makes HttpServer send a chunked response with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("abc".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.createContext("/", exchange -> {
			// A length of -1 sends no body at all.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			ALAndroid.GetHttp(base + "/get", 1);
			// The test treats the ALReadBody line carrying 0 as the end of the body.
			App.await("ALReadBody 1 0 ");
			assertEquals("ALSetStatusCode 1 200", App.nativeLog().get(0));
			assertEquals("ALGetSize 1 40000", App.nativeLog().get(1));
			assertEquals(text, body(1));

			// Headers are given as "Name: value" lines joined by CRLF. The server sees X-One a and
			// X-Two b, so it records "ab" followed by the body.
			ALAndroid.PostHttp(base + "/post", "X-One: a\r\nX-Two: b".getBytes(StandardCharsets.UTF_8),
					"body".getBytes(StandardCharsets.UTF_8), 2);
			App.await("ALReadBody 2 0 ");
			assertEquals("abbody", posted.get(0));
			assertEquals("ok", body(2));
			// With empty header bytes no headers are sent, and getFirst returns null for each,
			// giving "nullnull" before the body.
			ALAndroid.PostHttp(base + "/post", new byte[0], "empty header".getBytes(StandardCharsets.UTF_8), 4);
			App.await("ALReadBody 4 0 ");
			assertEquals("nullnullempty header", posted.get(1));

			ALAndroid.GetHttp(base + "/missing", 3);
			// A 404 is raised with the status as the code, after the status itself was reported.
			assertEquals("ALRaiseError 3 404", App.await("ALRaiseError 3 "));
			assertTrue(App.nativeLog().contains("ALSetStatusCode 3 404"));

			ALAndroid.GetHttp(base + "/chunked", 3);
			// Slot 3 is reused. The "-" prefix skips the earlier 404 line and catches the -1
			// raised when no length is known.
			assertEquals("ALRaiseError 3 -1", App.await("ALRaiseError 3 -"));

			ALAndroid.GetHttp("http://127.0.0.1:" + closedPort() + "/", 0);
			// A refused connection is raised as -10 on its slot.
			assertEquals("ALRaiseError 0 -10", App.await("ALRaiseError 0 "));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void webSocketsTakeSlotsAndReportEvents() throws Exception {
		App.start();
		// The latch holds the test until the server listens.
		CountDownLatch started = new CountDownLatch(1);
		WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {}
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
			public void onMessage(WebSocket conn, String message) { conn.send(message); }
			public void onError(WebSocket conn, Exception ex) {}
			public void onStart() { started.countDown(); }
		};
		echo.start();
		started.await();
		String url = "ws://127.0.0.1:" + echo.getPort();
		try {
			ALWebSocketClient first = ALAndroid.CreateWebSocket(url);
			ALWebSocketClient second = ALAndroid.CreateWebSocket(url);
			int slot = first._Index;
			assertSame(first, ALAndroid.GetWebSocket(slot));
			assertSame(second, ALAndroid.GetWebSocket(second._Index));
			// Two live sockets never share a slot.
			assertNotSame(slot, second._Index);

			assertTrue(first.connectBlocking());
			first.send("hello");
			assertEquals("ALOnMessage " + slot + " hello", App.await("ALOnMessage " + slot));
			assertTrue(App.nativeLog().contains("ALOnOpen " + slot));
			first.closeBlocking();
			// A normal close arrives with code 1000 and an empty reason.
			assertEquals("ALOnClose " + slot + " 1000 ", App.await("ALOnClose " + slot));

			// Removing the socket frees its slot, and the next socket created takes the same
			// index.
			ALAndroid.RemoveWebSocket(first);
			assertNull(ALAndroid.GetWebSocket(slot));
			ALWebSocketClient third = ALAndroid.CreateWebSocket(url);
			assertEquals(slot, third._Index);
			// A URL containing a space can't be parsed, so no socket and no slot are made.
			assertNull(ALAndroid.CreateWebSocket("ws://127.0.0.1/a b"));

			ALWebSocketClient refused = ALAndroid.CreateWebSocket("ws://127.0.0.1:" + closedPort());
			assertFalse(refused.connectBlocking());
			// The refused connect reaches native code as an error on that socket's slot.
			App.await("ALOnError " + refused._Index + " ");
			// Slots are static, so every socket is removed before the next test.
			ALAndroid.RemoveWebSocket(second);
			ALAndroid.RemoveWebSocket(third);
			ALAndroid.RemoveWebSocket(refused);
		} finally {
			echo.stop();
		}
	}

	@Test
	public void systemPathsByType() throws InterruptedException {
		ALActivity activity = App.start();
		// Types 0 to 4 map to the directories below. Type 5 gives an empty string and any other
		// type gives null.
		assertEquals(activity.getCacheDir().getPath(), ALAndroid.GetSystemPath(activity, 0));
		assertEquals(activity.getFilesDir().getPath(), ALAndroid.GetSystemPath(activity, 1));
		assertEquals(Environment.getDownloadCacheDirectory().getPath(), ALAndroid.GetSystemPath(activity, 2));
		assertEquals(Environment.getExternalStorageDirectory().getPath(), ALAndroid.GetSystemPath(activity, 3));
		assertEquals(activity.getExternalCacheDir().getPath(), ALAndroid.GetSystemPath(activity, 4));
		assertEquals("", ALAndroid.GetSystemPath(activity, 5));
		assertNull(ALAndroid.GetSystemPath(activity, 9));
	}

	@Test
	public void wakeLockIsReusedUntilReleased() throws InterruptedException {
		ALActivity activity = App.start();
		ALAndroid.WakeLock(activity, true);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A second acquire reuses the held lock instead of making a new one.
		ALAndroid.WakeLock(activity, true);
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(lock.isHeld());

		ALAndroid.WakeLock(activity, false);
		assertFalse(lock.isHeld());
		// After a release, acquiring creates a new lock.
		ALAndroid.WakeLock(activity, true);
		assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
		ALAndroid.WakeLock(activity, false);
	}

	@Test
	public void deviceInfo() throws InterruptedException {
		App.start();
		ShadowBuild.setVersionRelease("15");
		ShadowBuild.setManufacturer("Maker");
		ShadowBuild.setModel("Model 7");
		Locale locale = Locale.getDefault();
		// The default locale supplies language and country; the old default is restored
		// afterwards.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertEquals("15 Maker Model 7 ja JP", ALAndroid.GetOSVersion() + " " + ALAndroid.GetManufacturer()
					+ " " + ALAndroid.GetModel() + " " + ALAndroid.GetLanguage() + " " + ALAndroid.GetCountry());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void openBrowserStartsViewIntent() throws InterruptedException {
		ALActivity activity = App.start();
		// The URL goes out as the data of an ACTION_VIEW intent.
		ALAndroid.OpenBrowser(activity, "http://127.0.0.1/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/page"), intent.getData());
	}
}
