/*
 * Checks how HttpManagerImpl.postJson turns HTTP replies into a result string or a LinkusException
 * code. A local server answers each request with the status and body named in its query, so every
 * case is one post with chosen parameters, and assertCode expects the exception with its code and,
 * when given, its message.
 */
package net.alnetro.linkus.sdk.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.alnetro.linkus.sdk.LinkusException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerImplTest {

	private HttpServer server;
	private String url;

	/** Answers each request with the status and body given in its query: ?status=..&body=.. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String query = exchange.getRequestURI().getQuery();
				// The regex keeps the digits after status=; the parameters must therefore reach
				// the server in the URL query.
				int status = Integer.parseInt(query.replaceAll(".*status=(\\d+).*", "$1"));
				// Everything after body= is taken as the body, so body must be the last parameter;
				// post adds it after status.
				byte[] body = query.replaceAll(".*body=", "").getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void repliesBecomeResultsOrTheirErrorCodes() throws Exception {
		// Both reply forms are accepted: err 0 with result, or success true with obj, and the
		// inner value is returned as JSON text.
		assertEquals("{\"a\":1}", post(200, "{\"err\":0,\"result\":{\"a\":1}}"));
		assertEquals("[1]", post(200, "{\"success\":true,\"obj\":[1]}"));
		// A nonzero err is passed on as the code, with msg as the message.
		assertCode(1005, "wrong sign", 200, "{\"err\":1005,\"msg\":\"wrong sign\"}");
		assertCode(-1000, "busy", 200, "{\"success\":false,\"msg\":\"busy\"}");
		// JSON without the known fields gives -1004, while text that is not JSON gives -1003.
		assertCode(-1004, null, 200, "{}");
		assertCode(-1003, null, 200, "not json");
		// A non-200 status becomes the code itself, whatever the body.
		assertCode(404, null, 404, "{}");
	}

	private String post(int status, String body) throws LinkusException {
		RequestParameters params = new RequestParameters();
		params.add("status", status);
		params.add("body", body);
		return HttpManagerImpl.getInstance().postJson(url, params, "{}");
	}

	private void assertCode(int code, String message, int status, String body) {
		try {
			post(status, body);
			// AssertionError is not a LinkusException, so it passes the catch below and fails the
			// test.
			throw new AssertionError("no error for " + body);
		} catch (LinkusException e) {
			assertEquals(code, e.getCode());
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}
}
