package com.obvanex.appcloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** An HTTP peer on 127.0.0.1 for the tests; it keeps the headers of each request it gets. */
public final class TestServer implements AutoCloseable {

	public final List<Headers> requests = new CopyOnWriteArrayList<Headers>();
	private final HttpServer server;

	public TestServer(int port, HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port; url reads back the bound one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestHeaders());
			handler.handle(exchange);
		});
		// Four pool threads may record headers at the same time, which is why requests is a
		// copy-on-write list.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange exchange, int code, String body, String... headers) throws IOException {
		reply(exchange, code, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	public static void reply(HttpExchange exchange, int code, byte[] body, String... headers) throws IOException {
		// Headers come as name, value pairs, so the loop steps by two.
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
		}
		// An empty body is sent with length -1, which HttpServer takes as no body; 0 would mean
		// chunked.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
