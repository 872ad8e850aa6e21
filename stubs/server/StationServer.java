/*
 * Loads the catalogue JSON named by the first argument, builds a TLS context from the JKS keystore
 * and its password, and serves one handler over HTTP and HTTPS on two loopback ports. The
 * synchronized handle method sends each request, by its path, to a reply builder, and any
 * RuntimeException comes back as a 500 reply carrying the exception text. Shows are kept in a
 * TreeMap keyed by show date, so next, previous and tail lookups follow date order. A successful
 * login stores a random token in the sessions map, and the profile and favourite routes look up
 * the Cookie header there. Each favourite change advances a shared clock, and the profile's since
 * filter returns only entries stamped at or after it.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the radio station's web server (shows, live stream, stream URLs, playlist search,
 * sign-in, favourites, artist data and images, crash reports), which can't be had here. Every
 * reply is computed from the request and the catalogue in catalogue.json. It serves http on one
 * port and https on another; the app's host names reach it through a hosts file.
 *
 * Usage: java StationServer CATALOGUE KEYSTORE STOREPASS HTTP_PORT HTTPS_PORT
 */
public class StationServer {
	private static final ObjectMapper mapper = new ObjectMapper();
	// The live stream starts this far into the first show when the server starts.
	private static final long STREAM_START_OFFSET_MS = 100000;

	private final TreeMap<String, JsonNode> shows = new TreeMap<String, JsonNode>();
	private final JsonNode artists;
	private final Map<String, JsonNode> users = new HashMap<String, JsonNode>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	// user -> favourite key ("S" + date or "T" + shownum_ix) -> [active (1/0), timestamp]
	private final Map<String, Map<String, long[]>> favorites = new HashMap<String, Map<String, long[]>>();
	private long clock = 1;
	private final long startTime = System.currentTimeMillis();

	StationServer(JsonNode catalogue) {
		for (JsonNode show : catalogue.path("shows")) {
			shows.put(show.path("showdate").asText(), show);
		}
		artists = catalogue.path("artists");
		for (JsonNode user : catalogue.path("users")) {
			String login = user.path("login").asText();
			users.put(login, user);
			Map<String, long[]> userFavorites = new LinkedHashMap<String, long[]>();
			for (JsonNode song : user.path("songs")) userFavorites.put("T" + song.asText(), new long[] {1, clock});
			for (JsonNode show : user.path("shows")) userFavorites.put("S" + show.asText(), new long[] {1, clock});
			favorites.put(login, userFavorites);
		}
	}

	public static void main(String[] args) throws Exception {
		StationServer station = new StationServer(mapper.readTree(new File(args[0])));
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[4])), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", station::handle);
		https.createContext("/", station::handle);
		http.start();
		https.start();
		System.out.println("StationServer: listening on http " + args[3] + " and https " + args[4]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		System.out.println("StationServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Matcher m;
		try {
			if (path.equals("/info/shows/json2")) {
				reply(exchange, 200, "application/json", showsReply(query));
			} else if (path.equals("/radio/json2")) {
				reply(exchange, 200, "application/json", streamReply());
			} else if ((m = Pattern.compile("^/mirror/stream/(\\d+)$").matcher(path)).matches()) {
				String showDate = showDateOf(Integer.parseInt(m.group(1)));
				if (showDate == null) reply(exchange, 404, "text/plain", "no such show");
				else reply(exchange, 200, "text/plain", "http://www.radio.example/play/" + showDate + ".mp3");
			} else if (path.equals("/playlistsearch.plx")) {
				reply(exchange, 200, "application/json", searchReply(query.get("search"), query.get("searchtype")));
			} else if (path.equals("/login")) {
				reply(exchange, 200, "application/json", loginReply(parseQuery(body)));
			} else if (path.equals("/profile")) {
				reply(exchange, 200, "application/json", profileReply(cookie, query.get("since")));
			} else if ((m = Pattern.compile("^/prefs/pj/set/favorite/([01])/key/(fav_show_|fav_showtrack_)([0-9-]+)(?:_(\\w+))?$").matcher(path)).matches()) {
				reply(exchange, 200, "application/json", setFavoriteReply(cookie, m.group(1), m.group(2), m.group(3), m.group(4)));
			} else if (path.equals("/discogs-artist-minimal.cgi")) {
				reply(exchange, 200, "application/json", artistReply(query.get("artist")));
			} else if ((m = Pattern.compile("^/image/(\\d+)x(\\d+)/(\\d+)$").matcher(path)).matches()) {
				reply(exchange, 200, "application/octet-stream", image(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
			} else if (path.equals("/api/pingback")) {
				System.out.println("StationServer: crash report event=" + query.get("event") + ", " + body.length() + " bytes: "
						+ body.substring(0, Math.min(body.length(), 300)));
				reply(exchange, 200, "text/plain", "OK");
			} else {
				reply(exchange, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				// A repeated key keeps its first value.
				map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int status, String type, Object content) throws IOException {
		byte[] bytes = content instanceof byte[] ? (byte[]) content
				: (content instanceof String ? (String) content : mapper.writeValueAsString(content)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String showDateOf(int showNum) {
		for (JsonNode show : shows.values()) {
			if (show.path("shownum").asInt() == showNum) return show.path("showdate").asText();
		}
		return null;
	}

	/**
	 * shows is a comma list of show dates and "next1000-DATE" terms (up to 1000 shows after DATE).
	 */
	private ObjectNode showsReply(Map<String, String> query) {
		boolean withPlaylist = !"1".equals(query.get("noplaylist"));
		String vars = query.get("vars");
		ObjectNode info = mapper.createObjectNode();
		for (String term : query.getOrDefault("shows", "").split(",")) {
			if (term.startsWith("next1000-")) {
				for (String showDate : shows.tailMap(term.substring(9), false).keySet()) {
					info.set(showDate, showInfo(showDate, withPlaylist, vars));
				}
			} else if (!term.isEmpty()) {
				info.set(term, showInfo(term, withPlaylist, vars));
			}
		}
		ObjectNode reply = mapper.createObjectNode();
		reply.put("custom", query.get("custom"));
		reply.set("showinfo", info);
		return reply;
	}

	private ObjectNode showInfo(String showDate, boolean withPlaylist, String vars) {
		ObjectNode node = mapper.createObjectNode();
		JsonNode show = shows.get(showDate);
		node.put("datafound", show == null ? 0 : 1);
		if (show == null) return node;
		node.put("showdate", showDate);
		node.put("shownum", show.path("shownum").asInt());
		node.put("shownotes", show.path("shownotes").asText());
		if (vars != null) return node;
		node.put("shownotes_extra", show.path("shownotes_extra").asText());
		node.put("showdateformatted", String.format(Locale.ENGLISH, "%s %d, %s",
				java.time.Month.of(Integer.parseInt(showDate.substring(5, 7))).getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH),
				Integer.parseInt(showDate.substring(8)), showDate.substring(0, 4)));
		node.put("personnel", show.path("personnel").asText());
		node.put("launchdate", (int) (java.time.LocalDate.parse(showDate).toEpochDay() * 86400));
		node.put("next_showdate", shows.higherKey(showDate));
		node.put("prev_showdate", shows.lowerKey(showDate));
		node.put("durationms", show.path("durationms").asInt());
		node.put("durationms_isapprox", 0);
		if (withPlaylist) {
			ArrayNode playlist = node.putArray("playlist");
			for (JsonNode item : show.path("playlist")) {
				ObjectNode out = playlist.addObject();
				List<String> texts = new ArrayList<String>();
				for (JsonNode element : item.path("struct")) {
					texts.add(element.has("song") ? element.path("artist").asText() + " - " + element.path("song").asText()
							: element.path("text").asText());
				}
				String text = String.join(" / ", texts);
				out.put("ix", item.path("ix").asText());
				out.put("mspos", item.path("ms").asInt());
				out.put("mspos_isapprox", 0);
				out.put("item_text", text);
				out.put("item_html", "<span>" + text + "</span>");
				out.put("song_link", "http://www.showarchive.example/show/" + showDate + "#" + item.path("ix").asText());
				out.set("item_struct", item.path("struct"));
			}
		}
		return node;
	}

	/**
	 * The stream plays the shows in date order, over and over, from the server's start.
	 */
	private ObjectNode streamReply() {
		long cycle = 0;
		for (JsonNode show : shows.values()) cycle += show.path("durationms").asLong();
		long position = (System.currentTimeMillis() - startTime + STREAM_START_OFFSET_MS) % cycle;
		String current = null;
		for (JsonNode show : shows.values()) {
			long duration = show.path("durationms").asLong();
			if (position < duration) {
				current = show.path("showdate").asText();
				break;
			}
			position -= duration;
		}
		ObjectNode stream = mapper.createObjectNode();
		stream.put("datafound", 1);
		stream.put("current_showdate", current);
		String next = shows.higherKey(current);
		stream.put("next_showdate", next == null ? shows.firstKey() : next);
		stream.put("current_position_ms", position);
		stream.put("current_duration_ms", shows.get(current).path("durationms").asLong());
		ObjectNode reply = mapper.createObjectNode();
		reply.set("stream", stream);
		reply.putObject("showinfo").set(current, showInfo(current, true, null));
		return reply;
	}

	/**
	 * searchtype "artist" matches artists only; anything else matches artists and titles.
	 */
	private ObjectNode searchReply(String search, String type) {
		ObjectNode reply = mapper.createObjectNode();
		if (search == null || search.trim().length() < 2) {
			reply.put("error", "Please search for at least two letters");
			return reply;
		}
		String needle = search.trim().toLowerCase(Locale.ENGLISH);
		ArrayNode list = reply.putArray("list_songs");
		for (JsonNode show : shows.descendingMap().values()) {
			for (JsonNode item : show.path("playlist")) {
				for (JsonNode element : item.path("struct")) {
					boolean match = element.path("artist").asText().toLowerCase(Locale.ENGLISH).contains(needle)
							|| (!"artist".equals(type) && element.path("song").asText().toLowerCase(Locale.ENGLISH).contains(needle));
					if (element.has("song") && match) {
						list.addObject().put("ix", item.path("ix").asText()).put("showdate", show.path("showdate").asText()).put("type", "song");
						break;
					}
				}
			}
		}
		return reply;
	}

	private ObjectNode loginReply(Map<String, String> form) {
		ObjectNode reply = mapper.createObjectNode();
		JsonNode user = users.get(form.get("l"));
		if (!"login".equals(form.get("action")) || user == null || !user.path("password").asText().equals(form.get("p"))) {
			reply.put("success", 0);
			reply.put("message", "Wrong login or password");
		} else {
			byte[] random = new byte[12];
			new SecureRandom().nextBytes(random);
			StringBuilder token = new StringBuilder("wfsession=");
			for (byte b : random) token.append(String.format("%02x", b));
			sessions.put(token.toString(), form.get("l"));
			reply.put("success", 1);
			reply.put("accesstoken", token.toString());
		}
		return reply;
	}

	/**
	 * Favourites changed after "since": active ones by key, removed ones as "!KEY".
	 */
	private ObjectNode profileReply(String cookie, String since) {
		ObjectNode reply = mapper.createObjectNode();
		String user = cookie == null ? null : sessions.get(cookie.trim());
		if (user == null) {
			reply.put("success", 0);
			reply.put("message", "Not signed in");
			return reply;
		}
		long sinceTs = since == null ? 0 : Long.parseLong(since);
		reply.put("success", 1);
		reply.put("timestamp", clock);
		ArrayNode songs = reply.putArray("songs");
		ArrayNode showList = reply.putArray("shows");
		for (Map.Entry<String, long[]> entry : favorites.get(user).entrySet()) {
			if (entry.getValue()[1] >= sinceTs) {
				String key = (entry.getValue()[0] == 1 ? "" : "!") + entry.getKey().substring(1);
				(entry.getKey().startsWith("T") ? songs : showList).add(key);
			}
		}
		return reply;
	}

	private ObjectNode setFavoriteReply(String cookie, String value, String prefix, String showDate, String ix) {
		ObjectNode reply = mapper.createObjectNode();
		String user = cookie == null ? null : sessions.get(cookie.trim());
		JsonNode show = shows.get(showDate);
		boolean isSong = prefix.equals("fav_showtrack_");
		if (user == null || show == null || isSong == (ix == null)) {
			reply.put("success", 0);
			reply.put("message", user == null ? "Not signed in" : "No such show or track");
			return reply;
		}
		String key = isSong ? "T" + show.path("shownum").asInt() + "_" + ix : "S" + showDate;
		clock += 1;
		favorites.get(user).put(key, new long[] {Long.parseLong(value), clock});
		reply.put("success", 1);
		reply.put("value", Integer.parseInt(value));
		reply.put("key", prefix + showDate + (isSong ? "_" + ix : ""));
		return reply;
	}

	private ObjectNode artistReply(String artist) {
		ObjectNode reply = mapper.createObjectNode();
		reply.put("full_query", artist);
		ArrayNode images = reply.putArray("images");
		java.util.Iterator<String> names = artists.fieldNames();
		while (names.hasNext()) {
			String name = names.next();
			if (artist != null && name.equalsIgnoreCase(artist.trim())) {
				String slug = name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-");
				reply.put("artist", name);
				reply.put("link", "http://www.discogs.example/artist/" + slug);
				reply.put("artist_uri", "/artist/" + slug);
				for (JsonNode size : artists.path(name)) {
					int w = size.path("w").asInt(), h = size.path("h").asInt();
					images.addObject().put("w", w).put("h", h)
							.put("src", "http://nexus.pridevel.com/image/" + w + "x" + h + "/" + (name.hashCode() & 0xffffff));
				}
			}
		}
		return reply;
	}

	/**
	 * A plain image of the given size in a colour of its own.
	 */
	private static byte[] image(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
