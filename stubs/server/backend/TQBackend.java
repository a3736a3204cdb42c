/*
 * A small working replacement for the app's back end, which can't be had here: it answers only the
 * two calls the SDK makes, for any app key, on this machine's loopback.
 *   POST /api/v3/app/{key}/devices/device-token           keeps each JSON body, in order
 *   GET  /api/v3/app/{key}/push/get-push-content?...&push_id=ID
 *        answers {"data":[{"content": C}]}, C being the JSON object in ID.json of the content folder;
 *        404 when there is no such file
 * Anything else: 404. Start: java stubs/server/backend/TQBackend.java PORT CONTENT_FOLDER
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TQBackend {

	private static final Pattern PATH = Pattern.compile("/api/v3/app/([^/]+)/(devices/device-token|push/get-push-content)");
	private static final Pattern PUSH_ID = Pattern.compile("(?:^|&)push_id=([\\w-]+)");

	private final HttpServer mServer;
	private final Path mContentDir;
	private final List<String> mDeviceTokens = new ArrayList<String>();
	private int mContentRequests = 0;

	public TQBackend(int port, Path contentDir) throws IOException {
		mContentDir = contentDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		TQBackend backend = new TQBackend(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Back-end stand-in on http://localhost:" + backend.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println(method + " " + exchange.getRequestURI());

		if( path.matches() && path.group(2).equals("devices/device-token") && method.equals("POST") ){
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				mDeviceTokens.add(body);
			}
			System.out.println("device token for app " + path.group(1) + ": " + body);
			send(exchange, 200, "{}");
			return;
		}
		if( path.matches() && path.group(2).equals("push/get-push-content") && method.equals("GET") ){
			synchronized (this) {
				mContentRequests++;
			}
			Matcher pushId = PUSH_ID.matcher(query == null ? "" : query);
			Path file = pushId.find() ? mContentDir.resolve(pushId.group(1) + ".json") : null;
			if( file != null && Files.isRegularFile(file) ){
				send(exchange, 200, "{\"data\":[{\"content\":" + Files.readString(file).trim() + "}]}");
				return;
			}
		}
		send(exchange, 404, "{}");
	}

	private void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public int getPort(){
		return mServer.getAddress().getPort();
	}

	/**
	 * The bodies posted to devices/device-token, in the order they came.
	 */
	public synchronized List<String> getDeviceTokens(){
		return new ArrayList<String>(mDeviceTokens);
	}

	public synchronized int getContentRequests(){
		return mContentRequests;
	}

	public void stop(){
		mServer.stop(0);
	}
}
