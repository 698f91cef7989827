/*
 * A stand-in for the forum's servers, which can't be had here: the forum API (api.hkgalden.com),
 * the search pages and images (hkgalden.com), the app server, the reply relay, the image proxy and
 * the three image upload hosts. One process serves them all from memory, on 127.0.0.1 port 80
 * (HTTP) and 443 (HTTPS, certificate stubs/standin.jks), telling the hosts apart by the Host
 * header. It starts from stubs/seed.txt; new topics, replies, marks and uploads change its state.
 * The tests (AppTest) and stubs/start run it as its own process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandIn implements HttpHandler {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String API = "api.hkgalden.com", SITE = "hkgalden.com", PROXY = "images3-focus-opensocial.googleusercontent.com";
	private static final List<String> UPLOAD_HOSTS = Arrays.asList("upload.eservice.example", "upload.glowfoto.example", "upload.uptow.example");

	private static class User {
		final String name, password, gender;
		final int uid;

		User(String name, String password, String gender, int uid) {
			this.name = name;
			this.password = password;
			this.gender = gender;
			this.uid = uid;
		}
	}

	/** A topic's first post (id 0) or a reply. */
	private static class Post {
		final int id;
		final User user;
		final String time, content;

		Post(int id, User user, String time, String content) {
			this.id = id;
			this.user = user;
			this.time = time;
			this.content = content;
		}
	}

	private static class Topic {
		final int id;
		final String channel, title;
		final Post first;
		final List<Post> replies = new ArrayList<>();
		final Set<User> marked = new HashSet<>();
		int good, bad;

		Topic(int id, String channel, String title, Post first) {
			this.id = id;
			this.channel = channel;
			this.title = title;
			this.first = first;
		}

		String lastTime() {
			return replies.isEmpty() ? first.time : replies.get(replies.size() - 1).time;
		}
	}

	private final Map<String, User> users = new HashMap<>(), keys = new HashMap<>();
	private final Map<String, String> channels = new LinkedHashMap<>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private String notice = "";
	private int nextTopic = 1, nextReply = 50001, nextUpload = 1;

	/** Starts both servers; they serve until the process ends. */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path stubs = Paths.get("stubs");
		StandIn standIn = new StandIn(stubs.resolve("seed.txt"));
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(stubs.resolve("standin.jks"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", standIn);
		https.createContext("/", standIn);
		http.start();
		https.start();
		System.out.println("Stand-in servers listening on ports 80 and 443; Ctrl-C stops them.");
	}

	private StandIn(Path seed) throws IOException {
		Topic topic = null;
		for (String line : Files.readAllLines(seed, UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			String text = f[f.length - 1].replace("\\n", "\n");
			switch (f[0]) {
			case "user":
				users.put(f[1], new User(f[1], f[2], f[3], users.size() + 1));
				break;
			case "channel":
				channels.put(f[1], f[2]);
				break;
			case "notice":
				notice = text;
				break;
			case "image":
				BufferedImage image = new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(Integer.parseInt(f[4], 16)));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.dispose();
				images.put(f[1], png(image));
				break;
			case "topic":
				topic = new Topic(Integer.parseInt(f[1]), f[2], f[5], new Post(0, users.get(f[3]), f[4], text));
				topics.put(topic.id, topic);
				nextTopic = Math.max(nextTopic, topic.id + 1);
				break;
			case "reply":
				topic.replies.add(new Post(nextReply++, users.get(f[1]), f[2], text));
				break;
			case "replies":
				for (int i = 1; i <= Integer.parseInt(f[1]); i++) {
					String time = LocalDateTime.parse(f[3], TIME).plusMinutes(i - 1).format(TIME);
					topic.replies.add(new Post(nextReply++, users.get(f[2]), time, String.format(text, i)));
				}
				break;
			default:
				throw new IOException("Unknown seed record: " + line);
			}
		}
	}

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type;
		byte[] bytes;
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = x.getRequestURI().getRawPath(), contentType = x.getRequestHeaders().getFirst("Content-Type");
			byte[] body = x.getRequestBody().readAllBytes();
			Map<String, String> in = params(x.getRequestURI().getRawQuery());
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				params(new String(body, UTF_8)).forEach(in::putIfAbsent);
			}
			Object answer = answer(host, path, in, keys.get(x.getRequestHeaders().getFirst("X-GALUSER-KEY")), contentType, body);
			if (answer instanceof byte[]) {
				bytes = (byte[]) answer;
				type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
				if (type == null) type = "application/octet-stream";
			} else {
				if (answer == null) {
					code = 404;
					answer = host.equals(API) ? error("沒有此頁") : "Not Found";
				}
				bytes = answer.toString().getBytes(UTF_8);
				type = (host.equals(API) ? "application/json" : host.equals(SITE) ? "text/html" : "text/plain") + "; charset=utf-8";
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain";
			bytes = String.valueOf(e).getBytes(UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	/** A String (text), byte[] (an image), or null for 404. */
	private Object answer(String host, String path, Map<String, String> in, User user, String contentType, byte[] body) throws IOException {
		switch (host) {
		case API:
			return api(path, in, user);
		case SITE:
			if (path.startsWith("/search/")) return search(path.split("/"));
			break;
		case "www.app-server.example":
			if (path.equals("/app/hkgolden/getNewReply2.php")) return newReplies(String.valueOf(in.get("checkpost")));
			break;
		case "reply-relay.example":
			if (path.equals("/app/hkgolden/sendReply_quote.php")) {
				Post post = quoted(in.get("form_id"), in.get("form_rid"));
				return post == null ? "LIHKError" : "[quote]" + post.content + "[/quote]";
			}
			break;
		case PROXY:
			if (path.equals("/gadgets/proxy")) return thumbnail(images.get(in.get("url")), number(in.get("resize_h")));
			break;
		default:
			if (UPLOAD_HOSTS.contains(host) && path.equals("/upload")) return upload(host, contentType, body);
		}
		return images.get("http://" + host + path);
	}

	private String api(String path, Map<String, String> in, User user) {
		Topic topic = topics.get(number(in.get("id")));
		switch (path) {
		case "/f/l":
			return list(in.get("ident"), number(in.get("ofs")));
		case "/f/t":
			return topic == null ? error("沒有此主題") : page(topic, number(in.get("ofs")));
		case "/f/q":
			Post post = quoted(in.get("id"), in.get("rid"));
			return post == null ? error("沒有此回覆") : "{" + pairs("uname", post.user.name, "content", post.content) + "}";
		case "/u/login":
			User login = users.get(in.get("username"));
			if (login == null || !login.password.equals(in.get("password"))) return error("帳戶或密碼錯誤");
			String key = UUID.randomUUID().toString().replace("-", "");
			keys.put(key, login);
			return ok("userkey", key);
		case "/f/pt":
		case "/f/r":
		case "/f/m":
			return user == null ? error("登入失敗") : write(path, in, user, topic);
		}
		return null;
	}

	private String write(String path, Map<String, String> in, User user, Topic topic) {
		String content = in.getOrDefault("content", ""), now = LocalDateTime.now().format(TIME);
		if (path.equals("/f/pt")) {
			String ident = in.get("ident"), title = in.getOrDefault("title", "");
			if (!channels.containsKey(ident)) return error("沒有此台");
			if (title.trim().isEmpty() || content.trim().isEmpty()) return error("標題及內容不可空白");
			topic = new Topic(nextTopic++, ident, title, new Post(0, user, now, content));
			topics.put(topic.id, topic);
			return ok("id", topic.id);
		}
		if (topic == null) return error("沒有此主題");
		if (path.equals("/f/r")) {
			if (content.trim().isEmpty()) return error("內容不可空白");
			topic.replies.add(new Post(nextReply++, user, now, content));
			return ok("r_id", nextReply - 1);
		}
		String mark = in.getOrDefault("mark", "");
		if (!mark.equals("1") && !mark.equals("2")) return error("評分無效");
		if (!topic.marked.add(user)) return error("你已評過分");
		if (mark.equals("1")) topic.good++;
		else topic.bad++;
		return ok("good", topic.good, "bad", topic.bad);
	}

	/** Page of a channel, 20 topics, newest last reply first. */
	private String list(String ident, int page) {
		if (!channels.containsKey(ident)) return error("沒有此台");
		String rows = pageOf(sorted(t -> t.channel.equals(ident)), page, 20).stream()
				.map(t -> "{" + pairs("id", t.id, "title", t.title, "uname", t.first.user.name, "ctime", t.first.time, "lr_time", t.lastTime(),
						"count", t.replies.size(), "rate", t.good - t.bad) + "}")
				.collect(Collectors.joining(","));
		return "{\"topics\":[" + rows + "]" + (notice.isEmpty() ? "" : "," + pairs("notice", notice)) + "}";
	}

	/** The topic, then its replies on the page, 25 a page. */
	private String page(Topic t, int page) {
		Post p = t.first;
		String replies = pageOf(t.replies, page, 25).stream()
				.map(r -> "{" + pairs("r_id", r.id, "content", r.content, "uid", r.user.uid, "uname", r.user.name, "r_time", r.time,
						"gender", r.user.gender, "avatar", 0, "avatar_url", "", "badge", "") + "}")
				.collect(Collectors.joining(","));
		return "{\"topic\":{" + pairs("id", t.id, "title", t.title, "content", p.content, "f_name", channels.get(t.channel), "f_ident", t.channel,
				"uname", p.user.name, "uid", p.user.uid, "count", t.replies.size(), "tlock", 0, "ctime", p.time, "lr_time", t.lastTime(),
				"good", t.good, "bad", t.bad, "gender", p.user.gender, "avatar", 0, "avatarurl", "", "badge", "") + "},\"replys\":[" + replies + "]}";
	}

	/** /search/{topic|author}/{query}/{page}: 20 hits a page, each on one line. */
	private String search(String[] segments) {
		if (segments.length < 5) return null;
		String type = segments[2], query = URLDecoder.decode(segments[3], UTF_8).toLowerCase(Locale.ROOT);
		Predicate<Topic> hit;
		if (type.equals("topic")) hit = t -> t.title.toLowerCase(Locale.ROOT).contains(query);
		else if (type.equals("author")) hit = t -> t.first.user.name.toLowerCase(Locale.ROOT).equals(query);
		else return null;
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>搜尋</title></head><body><table>\n");
		for (Topic t : pageOf(sorted(hit), number(segments[4]), 20)) {
			html.append("<tr><td colspan=\"5\"><a href=\"http://hkgalden.com/view/").append(t.id).append("\" title=\"").append(html(t.title)).append("\">")
					.append(html(t.title)).append("</a></td></tr><tr><td colspan=\"2\">").append(html(t.first.user.name)).append("</td><td>")
					.append(String.format(Locale.US, "%,d", t.replies.size())).append("</td></tr>\n");
		}
		return html.append("</table></body></html>\n").toString();
	}

	/** "12,34," gives "12-40,34-7": each known topic's reply count. */
	private String newReplies(String checkpost) {
		return Arrays.stream(checkpost.split(",")).map(id -> topics.get(number(id))).filter(t -> t != null)
				.map(t -> t.id + "-" + t.replies.size()).collect(Collectors.joining(","));
	}

	/** Reply rid of the topic, or its first post for rid 0. */
	private Post quoted(String id, String rid) {
		Topic topic = topics.get(number(id));
		int r = number(rid);
		if (topic == null) return null;
		if (r == 0) return topic.first;
		return topic.replies.stream().filter(p -> p.id == r).findFirst().orElse(null);
	}

	private byte[] thumbnail(byte[] source, int height) throws IOException {
		BufferedImage image = source == null ? null : ImageIO.read(new ByteArrayInputStream(source));
		if (image == null) return null;
		if (height <= 0) height = 150;
		int width = Math.max(1, Math.round((float) image.getWidth() * height / image.getHeight()));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return png(scaled);
	}

	/** Stores the one file of a multipart upload and answers its URL on the host. */
	private String upload(String host, String contentType, byte[] body) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		String all = new String(body, ISO_8859_1);
		int name = all.indexOf("filename=\"");
		if (!boundary.find() || name < 0) return null;
		String filename = all.substring(name + 10, all.indexOf('"', name + 10));
		int start = all.indexOf("\r\n\r\n", name) + 4, end = all.indexOf("\r\n--" + boundary.group(1), start);
		if (start < 4 || end <= start) return null;
		String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") : "";
		String url = "http://" + host + "/images/" + nextUpload++ + "." + (ext.isEmpty() ? "jpg" : ext);
		images.put(url, Arrays.copyOfRange(body, start, end));
		return url;
	}

	private List<Topic> sorted(Predicate<Topic> filter) {
		return topics.values().stream().filter(filter)
				.sorted(Comparator.comparing(Topic::lastTime).thenComparingInt(t -> t.id).reversed()).collect(Collectors.toList());
	}

	private static <T> List<T> pageOf(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (Math.max(page, 1) - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static String ok(Object... pairs) {
		return "{\"success\":true," + pairs(pairs) + "}";
	}

	private static String error(String message) {
		return "{\"success\":false," + pairs("error", message) + "}";
	}

	/** "name":"value" pairs, every value a JSON string as the app reads it. */
	private static String pairs(Object... pairs) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0) out.append(',');
			out.append('"').append(pairs[i]).append("\":\"");
			for (char c : String.valueOf(pairs[i + 1]).toCharArray()) {
				if (c == '"' || c == '\\') out.append('\\').append(c);
				else if (c == '\n') out.append("\\n");
				else if (c < 0x20 || c > 0x7e) {
					if (c != '\r') out.append(String.format("\\u%04x", (int) c));
				} else out.append(c);
			}
			out.append('"');
		}
		return out.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A number, or -1 when s is none. */
	private static int number(String s) {
		try {
			return Integer.parseInt(String.valueOf(s).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			map.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return map;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
