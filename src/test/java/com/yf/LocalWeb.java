/*
 * Starts an HttpServer on a free local port and routes every https URL the app opens to it, so
 * each test can give answers per path and read back what the app sent. start installs the JVM-wide
 * URL handler once and then builds a new server, whose constructor stores its port in a system
 * property the handler reads on each connection. A new server per test therefore just replaces
 * that port. Handlers run on server threads, which is why requests and bodies are
 * CopyOnWriteArrayLists read by the test thread.
 */
package com.yf;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server on 127.0.0.1 for the tests. The app's https addresses (whatever host they
 * name) are sent to it, so the app's own classes reach it with the addresses written in the code.
 */
final class LocalWeb implements AutoCloseable {

	private static final String PORT = "yf.localweb.port";

	/** Each request: path and query, then the body. */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * One entry per request, in the same order as requests, empty when the request had no body.
	 */
	final List<byte[]> bodies = new CopyOnWriteArrayList<byte[]>();
	private final HttpServer server;

	static LocalWeb start() throws IOException {
		try {
			// Only https is taken over; returning null for other protocols keeps the default
			// handlers, so the rewritten http URL opens normally. url.getFile keeps path and
			// query, so only the host is replaced.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test: it reads the port anew each time
		}
		return new LocalWeb();
	}

	private LocalWeb() throws IOException {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
	}

	/** Answers requests under the path with the status and body. */
	LocalWeb on(String path, int status, byte[] body) {
		// HttpServer matches contexts by path prefix, so a request for the path with a query lands
		// here; registering the same path twice on one server throws.
		server.createContext(path, exchange -> {
			requests.add(exchange.getRequestURI().toString());
			bodies.add(readAll(exchange.getRequestBody()));
			// -1 sends no body for an empty answer, since 0 would announce a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	LocalWeb on(String path, String body) {
		return on(path, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	@Override
	public void close() {
		// A delay of 0 stops at once without waiting for exchanges in progress.
		server.stop(0);
	}
}
