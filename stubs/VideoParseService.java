/*
 * Stand-in for the video-address parse service that task.VideoUrlLoader asks (its host name is
 * pointed at 127.0.0.1 by stubs/hosts). It is not that service: it only does the part the player
 * uses. Run: java stubs/VideoParseService.java [folder]   (listens on 127.0.0.1:80)
 *
 * GET /parse_ios.php?url=U&format=F fetches U and answers
 *   {"TYPE":"DIRECT","V":[{"U":"<first video address in that page>"}]}
 * or {"error":"...","description":"..."} when U can't be fetched or links no video.
 * Any other path is served as a file from the folder (default stubs/www).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoParseService {

	static final Pattern VIDEO = Pattern.compile(
			"(?:src|href)\\s*=\\s*[\"']([^\"']+\\.(?:mp4|m3u8|flv|3gp|webm|mkv|mov|avi|ts)(?:\\?[^\"']*)?)[\"']",
			Pattern.CASE_INSENSITIVE);

	public static void main(String[] args) throws IOException {
		Path root = Paths.get(args.length > 0 ? args[0] : "stubs/www").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().equals("/parse_ios.php")) {
					parse(exchange);
				} else {
					serveFile(exchange, root);
				}
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		// More than one thread: a parse may fetch a page that this same server serves.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("VideoParseService on 127.0.0.1:80, files from " + root);
	}

	static void parse(HttpExchange exchange) throws IOException {
		String url = query(exchange.getRequestURI().getRawQuery(), "url");
		String reply;
		if (url == null || url.isEmpty()) {
			reply = error("no_url", "缺少视频地址");
		} else {
			String page;
			try {
				page = fetch(url);
			} catch (IOException e) {
				page = null;
			}
			Matcher m = page == null ? null : VIDEO.matcher(page);
			if (page == null) {
				reply = error("fetch_failed", "无法获取页面: " + url);
			} else if (!m.find()) {
				reply = error("no_video", "页面中没有视频地址: " + url);
			} else {
				String video = URI.create(url).resolve(m.group(1).trim()).toString();
				reply = "{\"TYPE\":\"DIRECT\",\"V\":[{\"U\":\"" + json(video) + "\"}]}";
			}
		}
		send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		if (connection.getResponseCode() != 200) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void serveFile(HttpExchange exchange, Path root) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (Files.isDirectory(file)) {
			file = file.resolve("index.html");
		}
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file);
		send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
	}

	static String query(String rawQuery, String name) {
		if (rawQuery == null) {
			return null;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	static String error(String code, String description) {
		return "{\"error\":\"" + json(code) + "\",\"description\":\"" + json(description) + "\"}";
	}

	static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/");
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
