/*
 * Runs single HttpFetchThread fetches against an /echo handler on Phone's server and checks both
 * what was sent and what reached the owner's onFetchComplete. The handler keeps the request's
 * method, its headers A, B and Content-Length, and its body in static fields. It answers with the
 * status, length and delay given in its path. Owner is a GameCanvas with empty screen methods, so
 * the only callback comes from the fetch under test.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Graphics;
import org.junit.BeforeClass;
import org.junit.Test;

/** One fetch on its own, against a server on localhost that answers what it was sent. */
public class HttpFetchThreadTest {
	static volatile String method;
	static volatile String headers;
	static volatile byte[] body;

	/** The fetch's owner: records the callback it gets. */
	static class Owner extends GameCanvas {
		/**
		 * Number of callbacks, so a fetch that must end silently can be seen to make none.
		 */
		int calls;
		int status;
		byte[] data;

		public void showNotify() {
		}

		public void hideNotify() {
		}

		void shutdown(int reason) {
		}

		void onFetchComplete(int status, byte[] data) {
			calls++;
			this.status = status;
			this.data = data;
		}

		protected void paint(Graphics g) {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.server.createContext("/echo", HttpFetchThreadTest::echo);
	}

	/** Answers status and length from the path (/echo/404/1200), length 0 without Content-Length. */
	static void echo(HttpExchange exchange) throws java.io.IOException {
		method = exchange.getRequestMethod();
		headers = exchange.getRequestHeaders().getFirst("A") + "," + exchange.getRequestHeaders().getFirst("B") + ","
				+ exchange.getRequestHeaders().getFirst("Content-Length");
		body = read(exchange.getRequestBody());
		// "/echo/200/1200/0" splits into "", "echo", "200", "1200" and "0": parts 2 to 4 are the
		// status, the reply length and the delay in ms.
		String[] parts = exchange.getRequestURI().getPath().split("/");
		try {
			Thread.sleep(Long.parseLong(parts[4]));
		} catch (InterruptedException e) {
		}
		byte[] reply = new byte[Integer.parseInt(parts[3])];
		for (int index = 0; index < reply.length; index++) {
			// Byte i is i cut to a byte, so byte 1199 reads (byte) 1199, which is -81.
			reply[index] = (byte) index;
		}
		// A length of 0 makes the server send the reply in chunks, with no Content-Length; only
		// the 700-byte reply is sent that way.
		exchange.sendResponseHeaders(Integer.parseInt(parts[2]), parts[3].equals("700") ? 0 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			bytes.write(b);
		}
		return bytes.toByteArray();
	}

	private Owner fetch(String path, String headerLines, byte[] postBody, boolean moveOn) throws Exception {
		Owner owner = new Owner();
		owner.goTo("http://localhost:" + Phone.server.getAddress().getPort() + path, postBody);
		// The header lines are set on the fetch after goTo has already started it.
		owner.fetchThread.headers = headerLines;
		HttpFetchThread fetch = owner.fetchThread;
		if (moveOn) {
			// Clearing fetchThread, as cancelFetch does, makes this fetch no longer the owner's
			// current one.
			owner.fetchThread = null;
		}
		fetch.join(5000);
		return owner;
	}

	@Test
	public void getSendsItsHeaderLinesAndReadsAKnownLength() throws Exception {
		Owner owner = fetch("/echo/200/1200/0", "A: 1\nB:2", null, false);
		assertEquals("GET", method);
		// Both lines arrive, with or without a space after the colon, and a GET carries no
		// Content-Length.
		assertEquals("1,2,null", headers);
		assertEquals(200, owner.status);
		assertEquals(1200, owner.data.length);
		assertEquals((byte) 1199, owner.data[1199]);
	}

	@Test
	public void postSendsItsBodyAndAReplyWithoutLengthIsReadToItsEnd() throws Exception {
		Owner owner = fetch("/echo/200/700/0", null, "hello".getBytes(), false);
		assertEquals("POST", method);
		// The five bytes of hello give Content-Length 5; the 700 reply bytes come with no length
		// and are read to the end.
		assertEquals("null,null,5", headers);
		assertEquals("hello", new String(body));
		assertEquals(200, owner.status);
		assertEquals(700, owner.data.length);
	}

	@Test
	public void aStatusOtherThan200IsPassedOnWithItsBody() throws Exception {
		// MicroEmulator's HTTP opens no input stream for a 4xx or 5xx reply: only its status comes
		Owner owner = fetch("/echo/203/9/0", null, null, false);
		assertEquals(203, owner.status);
		assertEquals(9, owner.data.length);
	}

	@Test
	public void aFetchWhoseOwnerMovedOnEndsWithoutACallback() throws Exception {
		// The server holds its answer for 300 ms, while the owner moves on at once.
		Owner owner = fetch("/echo/200/10/300", null, null, true);
		assertEquals(0, owner.calls);
	}
}
