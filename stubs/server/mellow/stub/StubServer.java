// Stand-in for the app's own web server (http://203.0.113.10/...) and its licence check (vendor.example), which can't be had here.
package mellow.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working HTTP server that answers what the app asks of {@code 203.0.113.10}: the
 * {@code /Handler/*.ashx} actions, {@code /Handler/about.htm}, and the image and video addresses
 * that its answers carry. The app reaches it through the JVM proxy setting
 * ({@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>}), so the requests arrive here with
 * their absolute addresses and nothing is sent to that IP. The port is a small front door that
 * percent-encodes the raw UTF-8 and spaces the app leaves in its addresses (HttpServer would refuse
 * those with 400 before any handler saw them) and relays each connection to the HttpServer.
 *
 * <p>State (videos, labels, adverts, products, config, users, orders, messages) is read from
 * {@code stubs/server/data.json} (or the file named by {@code stub.server.data}) by each new
 * instance and then changed only by the requests: Register, UpdatePassword, Play, Payment,
 * Delete. Answers are JSON objects with {@code status} ("1" = success) and {@code message}; their
 * non-ASCII characters are sent as {@code \\uXXXX} escapes, so the app's reader (platform default
 * charset) decodes them whatever that charset is.
 *
 * <p>Start: {@code java -cp <org.json on the path>:<classes> mellow.stub.StubServer [port]}.
 */
public class StubServer {
	private static final String DATA_FILE = "stubs/server/data.json";
	private static final int HOME_VIP = 6, HOME_HOT = 5, CHANNEL_SIZE = 6;
	/** Config keys and order names by vipType, as ServiceAdapter lists them (position + 1). */
	private static final String[] VIP_PRICE = {"", "tprice", "weekPrice", "monthsPrice"};
	private static final String[] VIP_NAME = {"", "单个视频", "一个星期会员", "一个月会员"};
	/** Parameters the app sends through URLEncoder, where "+" stands for a space. */
	private static final Set<String> FORM_ENCODED = Set.of("vname", "name", "address");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final int port;
	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
	private final JSONObject config;
	private final Set<String> media = new HashSet<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Set<String> spentCodes = new HashSet<>();
	private final List<String> requests = new ArrayList<>();
	private final Random random = new Random();
	private HttpServer server;
	private ServerSocket door;
	private ExecutorService pool;
	/** The connections that the front door accepted and is relaying; stop() closes them. */
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public StubServer(int port) {
		this.port = port;
		String file = System.getProperty("stub.server.data", DATA_FILE);
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			for (String name : new String[] {"labels", "videos", "adverts", "products", "users", "orders", "messages"}) {
				JSONArray array = data.getJSONArray(name);
				List<JSONObject> rows = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					rows.add(array.getJSONObject(i));
				}
				tables.put(name, rows);
			}
			config = data.getJSONObject("config");
			collectMedia(data);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read the stand-in server's data from " + file, e);
		}
		tables.get("orders").forEach(this::completeOrder);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.server.port", 18080);
		new StubServer(port).start();
		System.out.println("StubServer listening on 127.0.0.1:" + port);
	}

	public synchronized StubServer start() {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			door = new ServerSocket(port, 50, loopback);
			server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on port " + port, e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		ServerSocket listening = door;
		int innerPort = server.getAddress().getPort();
		pool.execute(() -> {
			while (!listening.isClosed()) {
				Socket client = null;
				try {
					client = listening.accept();
					clients.add(client);
					Socket accepted = client;
					pool.execute(() -> relay(accepted, innerPort));
				} catch (IOException | RuntimeException e) {
					// closed by stop(), or the pool is shut down: a socket that can't be handed on is closed
					close(client);
				}
			}
		});
		return this;
	}

	/** Stops listening and closes every accepted connection, so that each later request is refused at once. */
	public synchronized void stop() {
		if (server != null) {
			close(door);
			server.stop(0);
			pool.shutdownNow();
			clients.forEach(StubServer::close);
			server = null;
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- what a person could see: the SMS, the accounts, the orders ----

	/** The last code GetCode sent to this mobile for flag 1 (register) or 2 (reset), or null. */
	public synchronized String smsCode(String mobile, int flag) {
		return codes.get(mobile + "#" + flag);
	}

	/** The stored user (with password), or null. */
	public synchronized JSONObject user(String mobile) {
		JSONObject u = find("users", "mobile", mobile);
		return u == null ? null : copy(u);
	}

	/** All orders of this mobile, newest first, whatever their status. */
	public synchronized JSONArray orders(String mobile) {
		return array(newestFirst(rows("orders", o -> o.optString("mobile").equals(mobile))));
	}

	/** All messages of this mobile, newest first. */
	public synchronized JSONArray messages(String mobile) {
		return array(newestFirst(rows("messages", m -> m.optString("mobile").equals(mobile))));
	}

	/** A copy of a whole table: labels, videos, adverts, products, users, orders or messages. */
	public synchronized JSONArray table(String name) {
		return array(tables.get(name));
	}

	/** Requests received so far, as "path?raw query", oldest first. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	// ---- HTTP ----

	/**
	 * Relays one connection to the HttpServer, rewriting each request line on the way (see
	 * {@link #requestLine}). The app sends only GET requests, so a request ends at its blank line
	 * and the next line is the next request's first.
	 */
	private void relay(Socket client, int innerPort) {
		try (client; Socket inner = new Socket(InetAddress.getLoopbackAddress(), innerPort)) {
			pool.execute(() -> {
				try (client) {
					inner.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException e) {
					// either side closed
				}
			});
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = inner.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			boolean first = true;
			for (int b = in.read(); b >= 0; b = in.read()) {
				line.write(b);
				if (b == '\n') {
					byte[] bytes = line.toByteArray();
					out.write(first ? requestLine(bytes) : bytes);
					first = bytes.length <= 2;
					line.reset();
				}
			}
		} catch (IOException | RuntimeException e) {
			// either side closed, or the server stopped
		} finally {
			clients.remove(client);
		}
	}

	/** "GET <address> HTTP/1.1": spaces, bytes above 0x7F and a "%" that starts no escape become %XX in the address. */
	static byte[] requestLine(byte[] bytes) {
		String text = new String(bytes, StandardCharsets.ISO_8859_1).trim();
		int from = text.indexOf(' '), to = text.lastIndexOf(' ');
		if (from < 0 || to <= from) {
			return bytes;
		}
		String address = text.substring(from + 1, to);
		StringBuilder b = new StringBuilder(text.substring(0, from + 1));
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			boolean plain = c > ' ' && c < 0x7f && (c != '%' || isEscape(address, i));
			b.append(plain ? String.valueOf(c) : String.format("%%%02X", (int) c));
		}
		return b.append(text.substring(to)).append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String raw = exchange.getRequestURI().getRawQuery();
			synchronized (this) {
				requests.add(path + (raw == null ? "" : "?" + raw));
			}
			if (path.startsWith("/Handler/") && path.endsWith(".ashx")) {
				JSONObject answer;
				synchronized (this) {
					answer = answer(path.substring("/Handler/".length(), path.length() - ".ashx".length()), parseQuery(raw));
				}
				send(exchange, 200, "application/json; charset=utf-8", ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII));
			} else if (path.equals("/Handler/about.htm")) {
				send(exchange, 200, "text/html; charset=utf-8", aboutPage().getBytes(StandardCharsets.UTF_8));
			} else if (media.contains(path) && path.endsWith(".png")) {
				send(exchange, 200, "image/png", png(path.hashCode() & 0xffffff));
			} else if (media.contains(path)) {
				send(exchange, 200, "video/mp4", mp4Header());
			} else {
				send(exchange, 404, "text/plain", ("not here: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length); // sets Content-Length
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String handler, Map<String, String> q) {
		switch (handler + "." + q.getOrDefault("action", "")) {
		case "Ashx_Video.homePage": return homePage();
		case "Ashx_Video.Channel": return channel();
		case "Ashx_Video.ChannelMore": return channelMore(q);
		case "Ashx_Video.Search": return search(q);
		case "Ashx_Video.Play": return play(q);
		case "Ashx_advert.GetList": return put(ok(""), "List", table("adverts"));
		case "Ashx_User.Login": return login(q);
		case "Ashx_User.GetCode": return getCode(q);
		case "Ashx_User.Register": return register(q);
		case "Ashx_User.UpdatePassword": return updatePassword(q);
		case "Ashx_Product.GetList": return products(q);
		case "Ashx_Product.Payment": return payment(q);
		case "Ashx_Orders.GetList": return orderList(q);
		case "Ashx_Orders.Delete": return deleteOrder(q);
		case "Ashx_Message.GetList": return messageList(q);
		case "Ashx_Config.GetList": return configList(q);
		default:
			// vendor.example's licence check (act=Validate) is always refused here.
			return fail(handler.equals("Ashx_Project") ? "授权验证失败" : "未知的请求");
		}
	}

	// ---- Ashx_Video ----

	private JSONObject homePage() {
		JSONObject answer = ok("");
		put(answer, "List1", videoList(rows("videos", v -> v.optBoolean("free")), null, 0));
		put(answer, "List2", videoList(rows("videos", v -> !v.optBoolean("free")),
				Comparator.comparingInt((JSONObject v) -> v.optInt("vid")).reversed(), HOME_VIP));
		return put(answer, "List3", videoList(rows("videos", v -> true), hottest(), HOME_HOT));
	}

	private JSONObject channel() {
		JSONObject answer = ok("");
		for (int level = 1; level <= 3; level++) {
			int l = level;
			put(answer, "List" + level, videoList(rows("videos", v -> v.optInt("level") == l), hottest(), CHANNEL_SIZE));
		}
		return answer;
	}

	/** cid: the level (0 = all levels); pid: a label, or empty for all of the level's labels. */
	private JSONObject channelMore(Map<String, String> q) {
		int level = intParam(q, "cid", 0);
		String pid = q.getOrDefault("pid", "");
		Predicate<JSONObject> inLevel = r -> level == 0 || r.optInt("level") == level;
		List<JSONObject> videos = rows("videos", inLevel.and(v -> pid.isEmpty() || v.optString("pid").equals(pid)));
		JSONObject answer = paged(videos.stream().map(StubServer::videoItem).collect(Collectors.toList()), q);
		put(answer, "List2", answer.remove("List"));
		return put(answer, "List1", array(rows("labels", inLevel)));
	}

	private JSONObject search(Map<String, String> q) {
		String word = q.getOrDefault("vname", "").trim().toLowerCase();
		if (word.isEmpty()) {
			return fail("请输入搜索内容");
		}
		return put(ok(""), "List", videoList(rows("videos", v -> v.optString("vname").toLowerCase().contains(word)), null, 0));
	}

	/** A free video plays for anyone; another needs current VIP time or a play left (used up here). */
	private JSONObject play(Map<String, String> q) {
		JSONObject video = find("videos", "vid", q.getOrDefault("vid", ""));
		if (video == null) {
			return fail("视频不存在");
		}
		JSONObject user = find("users", "uid", q.getOrDefault("uid", "0"));
		if (!video.optBoolean("free")) {
			if (user == null) {
				return fail("请先登录");
			} else if (!isVip(user)) {
				if (user.optInt("playerNum") <= 0) {
					return fail("您的会员已到期,观看次数已用完,请购买");
				}
				set(user, "playerNum", user.optInt("playerNum") - 1);
			}
		}
		set(video, "playNum", video.optInt("playNum") + 1);
		return put(ok(video.optString("vurl")), "num", user == null ? 0 : user.optInt("playerNum"));
	}

	private static JSONArray videoList(List<JSONObject> videos, Comparator<JSONObject> order, int limit) {
		if (order != null) {
			videos.sort(order);
		}
		return array(videos.stream().limit(limit > 0 ? limit : Long.MAX_VALUE).map(StubServer::videoItem).collect(Collectors.toList()));
	}

	/** A list row: everything but the video's address, which only Play gives. */
	private static JSONObject videoItem(JSONObject video) {
		JSONObject item = copy(video);
		item.remove("vurl");
		return item;
	}

	private static Comparator<JSONObject> hottest() {
		return Comparator.comparingInt((JSONObject v) -> v.optInt("playNum")).reversed()
				.thenComparingInt(v -> v.optInt("vid"));
	}

	// ---- Ashx_User ----

	private JSONObject login(Map<String, String> q) {
		JSONObject user = find("users", "mobile", q.getOrDefault("mobile", ""));
		if (user == null) {
			return fail("该手机号未注册");
		} else if (!user.optString("password").equals(q.getOrDefault("password", ""))) {
			return fail("密码错误");
		}
		return put(ok("登录成功"), "List", array(List.of(publicUser(user))));
	}

	/** Mobile (capital M, as both callers send it), flag 1 register or 2 reset. */
	private JSONObject getCode(Map<String, String> q) {
		String mobile = q.getOrDefault("Mobile", q.getOrDefault("mobile", ""));
		int flag = intParam(q, "flag", 0);
		boolean known = find("users", "mobile", mobile) != null;
		if (!mobile.matches("1\\d{10}")) {
			return fail("手机号格式不正确");
		} else if (flag == 1 && known) {
			return fail("该手机号已注册");
		} else if (flag == 2 && !known) {
			return fail("该手机号未注册");
		} else if (flag != 1 && flag != 2) {
			return fail("参数错误");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile + "#" + flag, code);
		spentCodes.remove(mobile + "#" + flag);
		System.out.println("StubServer SMS to " + mobile + " (flag " + flag + "): " + code);
		return ok("验证码已发送,请留意短信");
	}

	private JSONObject register(Map<String, String> q) {
		String mobile = q.getOrDefault("mobile", ""), password = q.getOrDefault("password", "");
		if (!mobile.matches("1\\d{10}")) {
			return fail("手机号格式不正确");
		} else if (find("users", "mobile", mobile) != null) {
			return fail("该手机号已注册");
		} else if (password.length() < 4) {
			return fail("密码长度太短");
		} else if (!useCode(mobile, 1, q.getOrDefault("code", ""))) {
			return fail("验证码错误");
		}
		int uid = tables.get("users").stream().mapToInt(u -> u.optInt("uid")).max().orElse(0) + 1;
		JSONObject user = obj("uid", uid, "mobile", mobile, "password", password, "vipTime", "", "playerNum", 0);
		tables.get("users").add(user);
		return put(ok("注册成功"), "List", array(List.of(publicUser(user))));
	}

	private JSONObject updatePassword(Map<String, String> q) {
		String mobile = q.getOrDefault("mobile", ""), password = q.getOrDefault("passWord", "");
		JSONObject user = find("users", "mobile", mobile);
		if (user == null) {
			return fail("该手机号未注册");
		} else if (password.length() < 4) {
			return fail("密码长度太短");
		} else if (!useCode(mobile, 2, q.getOrDefault("code", ""))) {
			return fail("验证码错误");
		}
		set(user, "password", password);
		return ok("密码修改成功");
	}

	/** A code is good once, and only the last one issued for that mobile and purpose. */
	private boolean useCode(String mobile, int flag, String code) {
		String key = mobile + "#" + flag;
		if (code.isEmpty() || !code.equals(codes.get(key)) || spentCodes.contains(key)) {
			return false;
		}
		return spentCodes.add(key);
	}

	private JSONObject publicUser(JSONObject user) {
		String mobile = user.optString("mobile");
		return obj("uid", user.optInt("uid"), "mobile", mobile, "vipTime", user.optString("vipTime"),
				"playerNum", user.optInt("playerNum"), "newsNum", unread(mobile));
	}

	private static boolean isVip(JSONObject user) {
		String time = user.optString("vipTime");
		return time.length() >= 10 && !LocalDate.parse(time.substring(0, 10)).isBefore(LocalDate.now());
	}

	// ---- Ashx_Product, Ashx_Orders ----

	private JSONObject products(Map<String, String> q) {
		String name = q.getOrDefault("name", "").trim();
		return paged(rows("products", p -> p.optString("name").contains(name)), q);
	}

	/** OrderType 1: product pid × num sent to address; OrderType 2: vipType × num. Price is worked out here. */
	private JSONObject payment(Map<String, String> q) {
		String mobile = q.getOrDefault("mobile", "");
		int type = intParam(q, "OrderType", 0), num = intParam(q, "num", 0);
		JSONObject order = obj("mobile", mobile, "type", type, "num", num, "status", 1,
				"addtime", LocalDateTime.now().format(TIME), "address", q.getOrDefault("address", "").trim());
		if (find("users", "mobile", mobile) == null) {
			return fail("请先登录");
		} else if (num < 1 || num > 99) {
			return fail("数量不正确");
		} else if (type == 1) {
			if (find("products", "id", q.getOrDefault("pid", "")) == null) {
				return fail("商品不存在");
			} else if (order.optString("address").isEmpty()) {
				return fail("请填写收货地址");
			}
			set(order, "pid", intParam(q, "pid", 0));
		} else if (type == 2) {
			int vipType = intParam(q, "vipType", 0);
			if (vipType < 1 || vipType > 3) {
				return fail("会员类型不正确");
			}
			set(order, "vipType", vipType);
		} else {
			return fail("订单类型不正确");
		}
		String day = LocalDate.now().toString().replace("-", "");
		int seq = tables.get("orders").size();
		String no;
		do {
			no = String.format("QB%s%04d", day, ++seq);
		} while (find("orders", "OrderNo", no) != null);
		set(order, "OrderNo", no);
		tables.get("orders").add(completeOrder(order));
		return ok(no);
	}

	/** Fills name, price (unit × num), imagurl and the tracking fields from the product or the VIP prices. */
	private JSONObject completeOrder(JSONObject order) {
		boolean vip = order.optInt("type", 1) == 2;
		JSONObject product = vip ? null : find("products", "id", order.optString("pid"));
		String unit = vip ? config.optString(VIP_PRICE[order.optInt("vipType")]) : product.optString("price");
		set(order, "name", vip ? VIP_NAME[order.optInt("vipType")] : product.optString("name"));
		set(order, "imagurl", vip ? config.optString("imagurl") : product.optString("imagurl"));
		set(order, "price", new BigDecimal(unit).multiply(BigDecimal.valueOf(order.optInt("num"))).doubleValue());
		for (String key : new String[] {"address", "TracKingName", "TracKingNo"}) {
			set(order, key, order.optString(key));
		}
		return order;
	}

	/** mobile's orders of the given status (1 unpaid, 2 paid; empty = all), newest first, paged. */
	private JSONObject orderList(Map<String, String> q) {
		String mobile = q.getOrDefault("mobile", ""), status = q.getOrDefault("status", "");
		if (mobile.isEmpty()) {
			return fail("未登录");
		}
		return paged(newestFirst(rows("orders", o -> o.optString("mobile").equals(mobile)
				&& (status.isEmpty() || o.optString("status").equals(status)))), q);
	}

	/** Only an unpaid order of that mobile can go. */
	private JSONObject deleteOrder(Map<String, String> q) {
		JSONObject order = find("orders", "OrderNo", q.getOrDefault("orderNo", ""));
		if (order == null || !order.optString("mobile").equals(q.getOrDefault("mobile", ""))) {
			return fail("订单不存在");
		} else if (order.optInt("status") != 1) {
			return fail("已付款的订单不能删除");
		}
		tables.get("orders").remove(order);
		return ok("删除成功");
	}

	// ---- Ashx_Message, Ashx_Config, about.htm ----

	private JSONObject messageList(Map<String, String> q) {
		String mobile = q.getOrDefault("mobile", "");
		if (mobile.isEmpty()) {
			return fail("未登录");
		}
		return paged(newestFirst(rows("messages", m -> m.optString("mobile").equals(mobile))), q);
	}

	private int unread(String mobile) {
		return rows("messages", m -> m.optString("mobile").equals(mobile) && m.optString("status").equals("1")).size();
	}

	private JSONObject configList(Map<String, String> q) {
		JSONObject row = put(copy(config), "newsNum", unread(q.getOrDefault("mobile", "")));
		return put(ok(""), "List", array(List.of(row)));
	}

	private synchronized String aboutPage() {
		StringBuilder qq = new StringBuilder();
		for (String group : config.optString("qq").split(";")) {
			qq.append("<li>QQ群:").append(group).append("</li>");
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>关于我们</title></head><body>"
				+ "<h1>千变</h1><p>千变是一款魔术教学视频与道具商城应用。</p>"
				+ "<p>共有视频" + tables.get("videos").size() + "部,商品" + tables.get("products").size() + "种。</p>"
				+ "<ul>" + qq + "</ul></body></html>";
	}

	// ---- tables, paging, JSON ----

	private List<JSONObject> rows(String table, Predicate<JSONObject> filter) {
		return tables.get(table).stream().filter(filter).collect(Collectors.toList());
	}

	private JSONObject find(String table, String key, String value) {
		return tables.get(table).stream().filter(r -> r.optString(key).equals(value)).findFirst().orElse(null);
	}

	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		rows.sort(Comparator.comparing((JSONObject r) -> r.optString("addtime")).reversed());
		return rows;
	}

	/** List = page pageno (from 1) of pageSize rows; totalpage = ceil(rows / pageSize). */
	private static JSONObject paged(List<JSONObject> rows, Map<String, String> q) {
		int size = Math.max(1, intParam(q, "pageSize", 10)), page = Math.max(1, intParam(q, "pageno", 1));
		int from = Math.min(rows.size(), (page - 1) * size), to = Math.min(rows.size(), from + size);
		JSONObject answer = put(ok(""), "List", array(rows.subList(from, to)));
		return put(answer, "totalpage", (rows.size() + size - 1) / size);
	}

	private static JSONObject ok(String message) {
		return obj("status", "1", "message", message);
	}

	private static JSONObject fail(String message) {
		return obj("status", "0", "message", message);
	}

	private static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			set(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static JSONObject put(JSONObject o, String key, Object value) {
		set(o, key, value);
		return o;
	}

	private static void set(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Copies, so a caller can't change the state through them. */
	private static JSONArray array(List<JSONObject> rows) {
		JSONArray array = new JSONArray();
		rows.forEach(r -> array.put(copy(r)));
		return array;
	}

	/** Every address of this server that the data names (images, videos), by path. */
	private void collectMedia(Object value) {
		if (value instanceof JSONObject) {
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();) {
				collectMedia(((JSONObject) value).opt(keys.next()));
			}
		} else if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				collectMedia(((JSONArray) value).opt(i));
			}
		} else if (value instanceof String && ((String) value).startsWith("http://203.0.113.10/")) {
			media.add(((String) value).substring("http://203.0.113.10".length()));
		}
	}

	/** JSON with every non-ASCII character written as a \\uXXXX escape (they occur only inside strings). */
	private static String ascii(String json) {
		StringBuilder b = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			b.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	// ---- query parsing ----

	private static int intParam(Map<String, String> q, String key, int fallback) {
		try {
			return Integer.parseInt(q.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The app does not encode most values, so a value may come raw or percent-encoded. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (!key.isEmpty()) {
					q.put(key, decode(eq < 0 ? "" : pair.substring(eq + 1), FORM_ENCODED.contains(key)));
				}
			}
		}
		return q;
	}

	/**
	 * %XX escapes (the app's own, or the front door's for raw bytes) become bytes, read as UTF-8.
	 * "+" is a space only in URLEncoder-encoded values: elsewhere it is a raw "+" (e.g. in a password).
	 */
	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && isEscape(s, i)) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				bytes.write(' ');
			} else {
				bytes.write(c); // ASCII: the front door has percent-encoded everything else
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isEscape(String s, int i) {
		return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
	}

	// ---- media ----

	/** A 64×36 PNG of one colour. */
	static byte[] png(int rgb) {
		int width = 64, height = 36, stride = 1 + width * 3;
		byte[] pixels = new byte[height * stride];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % stride; // byte 0 of each row is its filter type, 0
			pixels[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream zip = new DeflaterOutputStream(deflated)) {
			zip.write(pixels);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", deflated.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
		out.writeBytes(name);
		out.writeBytes(body);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A video stands in as an MP4 file-type box alone. */
	private static byte[] mp4Header() {
		return ByteBuffer.allocate(24).putInt(24).put("ftypmp42".getBytes(StandardCharsets.US_ASCII)).putInt(0)
				.put("mp42isom".getBytes(StandardCharsets.US_ASCII)).array();
	}
}
