// Stand-in for LINE's free-coin conversion server (what Constants.REQUEST_URL names): a small HTTP server on
// this machine that answers each conversion post with the action it was sent and keeps what it received.
// It answers status "1" (done) to a post with a LINE referrer, and "0" (retry later) while it is set busy.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineFreeCoinServer
{
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private volatile int busy;
	private final HttpServer server;

	public LineFreeCoinServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/cv", this::handle);
		server.start();
	}

	/** The URL to give the app as the line.freecoin.url setting. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/cv";
	}

	/** Answers status "0" to the next {@code posts} posts, as the server does when it cannot take them now. */
	public void setBusy(int posts)
	{
		busy = posts;
	}

	public void stop()
	{
		server.stop(0);
	}

	static Map<String, String> form(String body)
	{
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		received.add(form);
		String digest = form.get("digest");
		String status = busy > 0 || digest == null || !digest.startsWith("LINE") ? "0" : "1";
		if (busy > 0) {
			busy--;
		}
		String action = form.getOrDefault("action", "").replace("\\", "\\\\").replace("\"", "\\\"");
		byte[] answer = ("{\"response\":{\"status\":\"" + status + "\",\"action\":\"" + action
				+ "\",\"result\":\"" + ("1".equals(status) ? "ok" : "retry") + "\"}}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
