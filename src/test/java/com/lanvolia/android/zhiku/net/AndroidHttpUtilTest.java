/*
 * Runs a local JDK HttpServer that replies with a gzipped, URL-encoded body flagged by an OPENGZIP
 * header. It then checks that AndroidHttpUtil.httpConnection returns the status and the plain
 * JSON. The server is kept in a field so the @After method can stop it after the test.
 */
package com.lanvolia.android.zhiku.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndroidHttpUtilTest {

	private HttpServer mServer;

	@After
	public void stop() {
		// A delay of 0 stops the server at once and frees its port for the next test.
		mServer.stop(0);
	}

	/** A reply with the header OPENGZIP: true carries gzip bytes, URL-encoded; the app reads it as plain JSON. */
	@Test
	public void readsAGzippedReply() throws Exception {
		String json = "{\"result\":200,\"message\":\"知库\"}";
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// ISO-8859-1 maps each gzip byte to one char, and URL-encoding turns these into pure ASCII
		// text. The client must therefore URL-decode, gunzip and read UTF-8 to get the JSON back.
		byte[] body = URLEncoder.encode(new String(gz.toByteArray(), StandardCharsets.ISO_8859_1), "UTF-8")
				.getBytes(StandardCharsets.US_ASCII);
		// Port 0 lets the system pick a free port, which is read back from getAddress() when the
		// URL is built.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("OPENGZIP", "true");
			// Passing body.length sends a fixed Content-Length for the body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();

		String[] reply = new AndroidHttpUtil().httpConnection("GET",
				"http://127.0.0.1:" + mServer.getAddress().getPort() + "/pda/1/notice", null);

		// The reply array holds the status code as a string at index 0 and the decoded body at
		// index 1.
		assertEquals("200", reply[0]);
		assertEquals(json, reply[1]);
	}
}
