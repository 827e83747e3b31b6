/*
 * HTTP server for tests on a loopback port. Tests put bodies under paths, build absolute addresses
 * with url, and read request counts to prove what was or was not downloaded.
 */
package ru.garsatro.mlauncher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves files from memory on 127.0.0.1 for the tests, 404 for any other path, and counts the
 * requests of each path.
 */
public class TestServer {

	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final Map<String, Integer> requests = new ConcurrentHashMap<>();
	final HttpServer server;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, so servers in one run don't clash; url reads
		// the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The request is counted before the lookup, so requests that end in 404 are counted
			// too.
			requests.merge(path, 1, Integer::sum);
			byte[] body = files.get(path);
			if( body == null ) {
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		// The cached pool serves requests concurrently.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void put(String path, String content) {
		put(path, content.getBytes(StandardCharsets.UTF_8));
	}

	public void put(String path, byte[] content) {
		files.put(path, content);
	}

	public static String sha1(String content) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8)));
	}

	public int requests(String path) {
		return requests.getOrDefault(path, 0);
	}
}
