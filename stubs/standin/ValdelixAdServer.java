// Stand-in for the Valdelix ad server (what ValdelixConsts.Environment.getURL() names, the paths of
// ValdelixApiUrl.URL): a small HTTP server on this machine that answers the reward, recommend and analysis
// calls of the SDK from what it is sent and from what it was told (the apps it serves, its ads, its banners),
// and keeps every request it received. Login issues a session cookie (vdx_reward / vdx_ad); the calls that
// need a user find it through that cookie. The WebView logins answer with the cookie and a 302 to rturl.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class ValdelixAdServer
{
	/** The banner key of the reward offer wall (R-10 carries no ad_model). */
	public static final String REWARD = "reward";

	/** One request as the server received it; params holds query and form values, repeated names in order. */
	public static class Request
	{
		public final String method;
		public final String path;
		public final Map<String, List<String>> params;
		public final String cookie;

		Request(String method, String path, Map<String, List<String>> params, String cookie)
		{
			this.method = method;
			this.path = path;
			this.params = params;
			this.cookie = cookie;
		}

		/** The first value sent under this name, "" for a name sent without a value, null if not sent. */
		public String param(String name)
		{
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}
	}

	/**
	 * The media player parts: name, width and height (on the SDK's 480-pixel-wide scale), colour and the word each
	 * shows (the Japanese parts have their English word, marked (ja): this machine has no Japanese font).
	 */
	private static final String[][] ASSETS = { { "back_ja", "136", "48", "37474F", "Back (ja)" },
			{ "back_en", "136", "48", "37474F", "Back" }, { "dl_ja", "320", "64", "2E7D32", "Download (ja)" },
			{ "dl_en", "320", "64", "2E7D32", "Download" }, { "play", "120", "120", "1565C0", "Play" },
			{ "stop", "120", "120", "C62828", "Stop" }, { "sound_on", "136", "48", "BF360C", "Sound on" },
			{ "sound_off", "136", "48", "616161", "Sound off" } };

	public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
	/** While set, the media player parts are answered only once it is counted down (a slow network). */
	public volatile CountDownLatch partsHeld = null;
	private final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();
	private final List<String[]> ads = Collections.synchronizedList(new ArrayList<String[]>());
	private final Map<String, int[]> banners = new ConcurrentHashMap<String, int[]>();
	private final Set<String> refused = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	private final Map<String, Set<String>> installs = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, Set<String>> reads = new ConcurrentHashMap<String, Set<String>>();
	private final HttpServer server;

	public ValdelixAdServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL to give the app as the valdelix.api.url setting. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Serves this app: accept its id, R-7 lists it, ads may advertise it. */
	public void serveApp(String appliId, String defaultPackage, String launchClass, String categoryId, String countryCode)
	{
		apps.put(appliId, new String[] { defaultPackage, launchClass, categoryId, countryCode });
	}

	/** Adds an ad for a served app to the catalogue, shown for this ad model and ad location (null: every location). */
	public void addAd(String adId, String appliId, String adModel, String adLocation)
	{
		ads.add(new String[] { adId, appliId, adModel, adLocation });
	}

	/** The banner detail (R-10 for {@link #REWARD}, L-4 for an ad model); a model without one answers status false. */
	public void setBanner(String adModel, int displayStatus, int expireSec)
	{
		banners.put(adModel, new int[] { displayStatus, expireSec });
	}

	/** Takes the banner detail of this model away again: its status is false. */
	public void clearBanner(String adModel)
	{
		banners.remove(adModel);
	}

	/** Records apps as installed on this udid, as an install registration or report does. */
	public void installed(String udid, String... appliIds)
	{
		installs(udid).addAll(Arrays.asList(appliIds));
	}

	/** Refuses what carries this id: a login by this udid or user id, an install registration of this app id. */
	public void refuse(String id)
	{
		refused.add(id);
	}

	/** Forgets the sessions it issued, as when they expire. */
	public void expireSessions()
	{
		sessions.clear();
	}

	/** What it received on this path, in order. */
	public List<Request> received(String path)
	{
		List<Request> list = new ArrayList<Request>();
		synchronized (received) {
			for (Request request : received) {
				if (request.path.equals(path)) {
					list.add(request);
				}
			}
		}
		return list;
	}

	private Set<String> installs(String udid)
	{
		return installs.computeIfAbsent(udid, k -> ConcurrentHashMap.newKeySet());
	}

	private static void parse(String query, Map<String, List<String>> params)
	{
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			params.computeIfAbsent(name, k -> new ArrayList<String>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s)
	{
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String q(String s)
	{
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String h(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String ok(String fields)
	{
		return "{\"status\":true,\"error_code\":\"100000000\"" + fields + "}";
	}

	private static String error(String code, String kind)
	{
		return "{\"status\":false,\"error_code\":" + q(code) + ",\"kind\":" + q(kind) + "}";
	}

	private static String missing(Request request, String... names)
	{
		for (String name : names) {
			String value = request.param(name);
			if (value == null || value.isEmpty()) {
				return error("201000001", "parameter_error");
			}
		}
		return null;
	}

	private static String appliInfo(String appliId, String[] app)
	{
		return "{\"appli_info\":{\"appli_id\":" + q(appliId) + ",\"default_package\":" + q(app[0]) + "}}";
	}

	/** The ads for this model and location (null matches all) whose ids are not in the skipped list. */
	private List<String[]> ads(String adModel, String adLocation, List<String> skipped)
	{
		List<String[]> list = new ArrayList<String[]>();
		synchronized (ads) {
			for (String[] ad : ads) {
				if ((adModel == null || adModel.equals(ad[2])) && (ad[3] == null || adLocation == null || ad[3].equals(adLocation))
						&& (skipped == null || !skipped.contains(ad[0])) && apps.containsKey(ad[1])) {
					list.add(ad);
				}
			}
		}
		return list;
	}

	private static String link(String defaultPackage, String query)
	{
		return "valdelix://ext-app:80/" + URLEncoder.encode("market://details?id=" + defaultPackage, StandardCharsets.UTF_8)
				+ "?default_package=" + defaultPackage + query;
	}

	private static String page(String title, String body)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h(title) + "</title></head><body><h1>" + h(title)
				+ "</h1>" + body + "</body></html>";
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(exchange.getRequestMethod())) {
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), params,
				cookies == null ? null : String.join("; ", cookies));
		received.add(request);

		String system = request.path.startsWith("/reward/") ? "vdx_reward" : "vdx_ad";
		String[] session = null;
		if (request.cookie != null) {
			for (String cookie : request.cookie.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(system) && sessions.containsKey(pair[1])) {
					session = sessions.get(pair[1]);
				}
			}
		}
		String noSession = error("202403002", "authorization");
		String answer;
		switch (request.path) {
		case "/reward/auth/login.php":
		case "/ad/auth/login.php":
			login(exchange, request, system);
			return;
		case "/reward/auth/checkLoginStatus.php":
		case "/ad/auth/checkLoginStatus.php":
			answer = ok(",\"login_status\":" + (session != null));
			break;
		case "/reward/app/install/regist.php": {
			String appliId = request.param("appli_id");
			answer = missing(request, "appli_id", "udid");
			if (answer == null && !apps.containsKey(appliId)) {
				answer = error("202400001", "not_found");
			}
			else if (answer == null && refused.contains(appliId)) {
				answer = error("999999999", "system");
			}
			else if (answer == null) {
				answer = ok(",\"campaign_flg\":" + (installs(request.param("udid")).add(appliId) ? "\"1\"" : "\"0\""));
			}
			break;
		}
		case "/reward/app/appliid/index.php":
		case "/reward/app/install/appliid/index.php": {
			boolean all = request.path.equals("/reward/app/appliid/index.php");
			if (!all && session == null) {
				answer = noSession;
				break;
			}
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, String[]> app : apps.entrySet()) {
				if (all || installs(session[0]).contains(app.getKey())) {
					list.append(list.length() == 0 ? "" : ",").append(appliInfo(app.getKey(), app.getValue()));
				}
			}
			answer = ok(",\"list\":[" + list + "]");
			break;
		}
		case "/reward/app/install/report/regist.php":
			answer = session == null ? noSession : missing(request, "appli_id_list[]");
			if (answer == null) {
				for (String appliId : params.get("appli_id_list[]")) {
					if (apps.containsKey(appliId)) {
						installs(session[0]).add(appliId);
					}
				}
				answer = ok("");
			}
			break;
		case "/reward/banner/detail.php":
		case "/ad/external/banner/detail.php": {
			String model = request.path.startsWith("/reward/") ? REWARD : request.param("ad_model");
			int[] banner = model == null ? null : banners.get(model);
			answer = model == null ? missing(request, "ad_model") : banner == null ? error("202404001", "not_found")
					: ok(",\"display_status\":" + banner[0] + ",\"expire\":" + banner[1]);
			break;
		}
		case "/reward/app/checkAllInstall.php":
			answer = session == null || session[1] == null ? error("201000001", "parameter_error")
					: ok(",\"all_install_flg\":" + (installs(session[0]).containsAll(apps.keySet()) ? "\"2\"" : "\"1\""));
			break;
		case "/app/info/index.php": {
			answer = missing(request, "appli_id");
			String[] app = answer == null ? apps.get(request.param("appli_id")) : null;
			if (answer == null) {
				answer = app == null ? error("202400001", "not_found")
						: ok(",\"category_id\":" + q(app[2]) + ",\"country_code\":" + q(app[3]));
			}
			break;
		}
		case "/ad/external/app/install/regist.php":
			answer = missing(request, "udid", "category_id");
			answer = answer != null ? answer : ok("");
			break;
		case "/ad/external/adid/index.php": {
			if (session == null) {
				answer = noSession;
				break;
			}
			StringBuilder list = new StringBuilder();
			for (String[] ad : ads(null, null, null)) {
				list.append(list.length() == 0 ? "" : ",").append("{\"ad_id\":" + q(ad[0]) + ",\"default_package\":" + q(apps.get(ad[1])[0]) + "}");
			}
			answer = ok(",\"list\":[" + list + "]");
			break;
		}
		case "/ad/external/app/read/checkAllRead.php": {
			answer = session == null ? noSession : missing(request, "ad_model");
			if (answer == null) {
				int unread = 0;
				for (String[] ad : ads(request.param("ad_model"), request.param("ad_location"), null)) {
					unread += reads.getOrDefault(session[0], Collections.<String>emptySet()).contains(ad[0]) ? 0 : 1;
				}
				answer = ok(",\"unread_count\":" + unread);
			}
			break;
		}
		case "/ad/external/app/read/regist.php":
			answer = session == null ? noSession : missing(request, "ad_id_list[]");
			if (answer == null) {
				reads.computeIfAbsent(session[0], k -> ConcurrentHashMap.newKeySet()).addAll(params.get("ad_id_list[]"));
				answer = ok("");
			}
			break;
		case "/analysis/regist.php": {
			String action = request.param("action_type");
			answer = missing(request, "udid", "action_type");
			if (answer == null && "3".equals(action)) {
				answer = missing(request, "result_id");
			}
			else if (answer == null && "14".equals(action)) {
				answer = missing(request, "user_id");
			}
			else if (answer == null && !Arrays.asList("1", "2").contains(action)) {
				answer = error("201000001", "parameter_error");
			}
			answer = answer != null ? answer : ok("");
			break;
		}
		case "/analysis/show/regist.php":
		case "/analysis/click/regist.php":
		case "/analysis/movie/regist.php":
			answer = ok("");
			break;
		case "/reward/app/index.php": {
			List<String> installed = params.getOrDefault("appli_id_list[]", Collections.<String>emptyList());
			StringBuilder body = new StringBuilder("<ul>");
			for (Map.Entry<String, String[]> app : apps.entrySet()) {
				if (!installed.contains(app.getKey())) {
					String[] a = app.getValue();
					body.append("<li><a href=\"").append(h(link(a[0], "&launch_class=" + a[1]))).append("\">").append(h(a[0])).append("</a></li>");
				}
			}
			send(exchange, 200, "text/html", page("Offers", body + "</ul><a href=\"valdelix://ext-app:80/close\">close</a>"));
			return;
		}
		case "/ad/external/index.php": {
			List<String[]> list = ads(request.param("ad_model"), request.param("ad_location"), params.get("install_ad_id_list[]"));
			StringBuilder body = new StringBuilder();
			for (String[] ad : list) {
				String[] a = apps.get(ad[1]);
				if ("json".equals(request.param("format"))) {
					body.append(body.length() == 0 ? "" : ",").append("{\"ad_id\":" + q(ad[0]) + ",\"appli_id\":" + q(ad[1])
							+ ",\"default_package\":" + q(a[0]) + ",\"ad_type\":" + q(ad[2]) + "}");
				}
				else {
					body.append("<li><a href=\"").append(h(link(a[0], "&launch_class=" + a[1] + "&ad_id_from=" + ad[0]
							+ "&country_code=" + a[3] + "&category_id=" + a[2] + "&ad_type=" + ad[2]))).append("\">").append(h(a[0])).append("</a></li>");
				}
			}
			if ("json".equals(request.param("format"))) {
				answer = ok(",\"list\":[" + body + "]");
				break;
			}
			send(exchange, 200, "text/html", page("Ads (ad_model " + request.param("ad_model") + ")",
					"<ul>" + body + "</ul><a href=\"valdelix://ext-app:80/close\">close</a>"));
			return;
		}
		case "/ad/external/movie/end.php": {
			String title = "Ad " + request.param("ad_id_to");
			for (String[] ad : ads(null, null, null)) {
				title = ad[0].equals(request.param("ad_id_to")) ? apps.get(ad[1])[0] : title;
			}
			StringBuilder body = new StringBuilder();
			for (String op : new String[] { "movie", "repeat", "store", "close" }) {
				body.append("<a href=\"valdelix://ext-app:80/").append(op).append("\">").append(op).append("</a> ");
			}
			send(exchange, 200, "text/html", page(title, body.toString()));
			return;
		}
		default:
			for (String[] asset : ASSETS) {
				if (request.path.equals("/img/assets/media_player/" + asset[0] + ".png")) {
					try {
						if (partsHeld != null) {
							partsHeld.await(20, TimeUnit.SECONDS);
						}
					}
					catch (InterruptedException e) {
						throw new IOException(e);
					}
					send(exchange, 200, "image/png", part(asset));
					return;
				}
			}
			send(exchange, 404, "text/plain", "not found: " + request.path);
			return;
		}
		send(exchange, 200, "application/json", answer);
	}

	private void login(HttpExchange exchange, Request request, String system) throws IOException
	{
		String udid = request.param("udid");
		String userId = request.param("user_id");
		String answer = missing(request, system.equals("vdx_reward") ? new String[] { "udid", "user_id" } : new String[] { "udid" });
		if (answer == null && (refused.contains(udid) || (userId != null && refused.contains(userId)))) {
			answer = error("202403001", "authorization");
		}
		String rturl = request.param("rturl");
		if (answer == null) {
			String id = UUID.randomUUID().toString();
			sessions.put(id, new String[] { udid, userId == null || userId.isEmpty() ? null : userId });
			exchange.getResponseHeaders().add("Set-Cookie", system + "=" + id + "; Path=/");
			answer = ok("");
			if (rturl != null && "GET".equals(request.method)) {
				exchange.getResponseHeaders().set("Location", rturl);
				send(exchange, 302, "text/html", page("Login", "<a href=\"" + h(rturl) + "\">continue</a>"));
				return;
			}
		}
		else if (rturl != null && "GET".equals(request.method)) {
			send(exchange, 403, "text/html", page("Login refused", "<p>" + h(answer) + "</p><a href=\"valdelix://ext-app:80/close\">close</a>"));
			return;
		}
		send(exchange, 200, "application/json", answer);
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
	{
		send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A player part as a PNG: one solid shape of its colour with its word in white. */
	static byte[] part(String[] asset) throws IOException
	{
		int width = Integer.parseInt(asset[1]);
		int height = Integer.parseInt(asset[2]);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(Integer.parseInt(asset[3], 16)));
		g.fillRoundRect(0, 0, width, height, Math.min(width, height), Math.min(width, height));
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(height, 60) * 2 / 5));
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(asset[4], (width - metrics.stringWidth(asset[4])) / 2,
				(height - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
