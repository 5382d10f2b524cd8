// Stand-in for the app's server (Api.API_URL, the version check host and the update download host),
// for the tests and the start runner: a small HTTP server on 127.0.0.1:80 that answers every call
// the app makes, computing each answer from its data file (stubs/server/data/oil.json,
// images and the update package in stubs/server/data/files/) and from what the requests sent.
// The JVM maps the app's host names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts), so the paths
// alone route the calls. No SMS gateway can be had: verification codes go to System.out and
// verificationCode(mobile). Each city has a standard price per fuel type; a station's diff_price is
// its city's standard price for its type less its price, and home answers the cheapest station of
// the city the device (its User-Agent) chose, the first city of the data until it chooses one.
//
// Medal rule (from the data's earn_type / earn_count of each medal): a signed-in user earns a medal
// the moment the server receives their earn_count-th feedback of that type ("Price" corrections,
// "Invoice" uploads, "Station" additions) or holds earn_count favourites ("Favorite"); nothing has to
// be accepted first. So medal 1 "纠错达人" comes with the first price correction a signed-in user
// sends. messages/last_medal then answers each earned medal once.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OilServer {
	private static final String DATA = "stubs/server/data/oil.json";
	private static final String FILES = "stubs/server/data/files/";
	private static final String BASE = "http://api.sample-oil.example";
	/** System property holding the running server, shared by every class loader in the JVM. */
	private static final String RUNNING = "stubserver.OilServer.running";

	private static HttpServer server;
	private static JSONObject data;
	private static List<JSONObject> stations;
	private static final List<User> users = new ArrayList<User>();
	private static final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
	private static final List<Map<String, String>> appFeedbacks = new ArrayList<Map<String, String>>();
	private static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** The last verification code sent to each mobile. */
	private static final Map<String, String> codes = new HashMap<String, String>();
	/** The city each device (User-Agent) chose. */
	private static final Map<String, String> cities = new HashMap<String, String>();
	private static final Random random = new Random();

	private static final class User {
		String username, mobile, password, pToken, nickname, weiboUid;
		final Set<String> favorites = new LinkedHashSet<String>();
		/** Earned medal ids, oldest first. */
		final List<String> medals = new ArrayList<String>();
		final Set<String> told = new HashSet<String>();
	}

	/** Answers a 4xx with {"message": ...}. */
	private static final class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private OilServer() {
	}

	/** Loads the data and starts the server, once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			load();
			// Another Robolectric sandbox loads this class anew: the copy that started earlier
			// gives port 80 up to this one, whose state the caller then drives.
			Object earlier = System.getProperties().get(RUNNING);
			if (earlier instanceof HttpServer) {
				((HttpServer) earlier).stop(0);
			}
			server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 80), 0);
			server.createContext("/", OilServer::exchange);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "OilServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			System.getProperties().put(RUNNING, server);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stub server did not start: " + e, e);
		}
	}

	/** Stops the server, so the app finds it unreachable; start() brings it back. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
		System.getProperties().remove(RUNNING);
	}

	/** Reloads the data file and forgets every user, favourite, feedback, code and city choice. */
	public static synchronized void reset() {
		try {
			load();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stub server data: " + e, e);
		}
		users.clear();
		feedbacks.clear();
		appFeedbacks.clear();
		uploads.clear();
		codes.clear();
		cities.clear();
	}

	/**
	 * Adds an account carried over from the old app (see Login's "老用户登录说明"): a username and
	 * password, no mobile or nickname yet. Only such accounts sign in with a password before a
	 * mobile is bound.
	 */
	public static synchronized void addOldUser(String username, String password) {
		User u = new User();
		u.username = username;
		u.password = password;
		users.add(u);
	}

	/** The last code sent to this mobile by recover_password, or null. */
	public static synchronized String verificationCode(String mobile) {
		return codes.get(mobile);
	}

	/**
	 * Feedback received, oldest first: type (Price, Invoice, Station), user (null for guests), the
	 * fields sent, image_size (bytes of the uploaded image, 0 without one), image_url, stats.
	 */
	public static synchronized List<Map<String, Object>> feedbacks() {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : feedbacks) {
			copy.add(new LinkedHashMap<String, Object>(f));
		}
		return copy;
	}

	/** The operator's answer to feedback id: its new stats ("已采纳", "未采纳", ...) and reply. */
	public static synchronized void review(String id, String stats, String reply) {
		for (Map<String, Object> f : feedbacks) {
			if (id.equals(f.get("id"))) {
				f.put("stats", stats);
				f.put("reply", reply);
			}
		}
	}

	/** The app feedback forms received (content, mobile, user, os_version, ...), oldest first. */
	public static synchronized List<Map<String, String>> appFeedbacks() {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> f : appFeedbacks) {
			copy.add(new LinkedHashMap<String, String>(f));
		}
		return copy;
	}

	/**
	 * The account with this username or login mobile, or null: username, login_mobile, nickname,
	 * password, p_token, favorites (station ids), medals (earned ids).
	 */
	public static synchronized Map<String, Object> user(String nameOrMobile) {
		User u = find(nameOrMobile);
		if (u == null) {
			return null;
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("username", u.username);
		m.put("login_mobile", u.mobile);
		m.put("nickname", u.nickname);
		m.put("password", u.password);
		m.put("p_token", u.pToken);
		m.put("favorites", new ArrayList<String>(u.favorites));
		m.put("medals", new ArrayList<String>(u.medals));
		return m;
	}

	private static void load() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		stations = new ArrayList<JSONObject>();
		JSONArray list = data.getJSONArray("stations");
		for (int i = 0; i < list.length(); i++) {
			stations.add(list.getJSONObject(i));
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static void exchange(HttpExchange ex) throws IOException {
		try {
			Request r = new Request(ex);
			if (r.path.startsWith("/files/") || r.path.equals("/Oil.apk")) {
				byte[] bytes = file(r.path);
				if (bytes != null) {
					send(ex, 200, r.path.endsWith(".apk") ? "application/vnd.android.package-archive"
							: r.path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
					return;
				}
			}
			int status = 200;
			String body;
			try {
				body = answer(r).toString();
			} catch (Failure f) {
				status = f.status;
				body = new JSONObject().put("message", f.getMessage()).toString();
				if (status == 401) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oil\"");
				}
			}
			send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** An uploaded image, or a file of the data's files folder, or null. */
	private static synchronized byte[] file(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/files/uploads/")) {
			return uploads.get(name);
		}
		Path p = Paths.get(FILES, name);
		return name.isEmpty() || !Files.isRegularFile(p) ? null : Files.readAllBytes(p);
	}

	private static synchronized Object answer(Request r) throws Failure, JSONException {
		switch (r.method + " " + r.path) {
		case "GET /5/gas/home":
			return home(r);
		case "POST /5/azk/devices/update_city.json":
			return updateCity(r);
		case "GET /5/gas/stations/search":
			return search(r);
		case "GET /5/gas/stations/cheapest":
			return cheapest(r);
		case "GET /5/gas/favorites":
			return favorites(r);
		case "POST /5/gas/favorites":
			return favorite(r, true);
		case "POST /5/gas/favorites/delete_by_station":
			return favorite(r, false);
		case "GET /5/gas/brands":
			return brands();
		case "POST /5/azk/signup.json":
			return signup(r);
		case "POST /5/azk/signin.json":
			return account(authUser(r), false);
		case "POST /5/azk/signin_with_tsina.json":
			return signinWithWeibo(r);
		case "POST /5/azk/users/update_login_mobile.json":
			return updateMobile(r);
		case "POST /5/azk/users/update_nickname.json":
			return updateNickname(r);
		case "POST /5/azk/users/update_password.json":
			return updatePassword(r);
		case "POST /5/azk/users/recover_password.json":
			return recoverPassword(r);
		case "POST /5/azk/users/reset_password.json":
			return resetPassword(r);
		case "GET /5/gas/home/user":
			return mine(r);
		case "GET /5/gas/medals/newest":
			return medals(r, true);
		case "GET /5/gas/medals":
			return medals(r, false);
		case "GET /5/gas/messages/last_medal":
			return lastMedal(r);
		case "GET /5/gas/messages/last":
			return lastMessage();
		case "POST /5/gas/feedbacks/price":
			return feedback(r, "Price");
		case "POST /5/gas/feedbacks/invoice":
			return feedback(r, "Invoice");
		case "POST /5/gas/feedbacks/station":
			return feedback(r, "Station");
		case "GET /5/gas/feedbacks":
			return feedbackList(r);
		case "POST /app_feedbacks":
			return appFeedback(r);
		case "GET /1/banner_items.json":
			JSONArray apps = data.getJSONObject("banner_items").optJSONArray(r.param("v", ""));
			return apps == null ? new JSONArray() : apps;
		case "GET /oil_android/check_version.json":
			return data.getJSONObject("version");
		default:
			throw new Failure(404, "not found");
		}
	}

	// ---------------------------------------------------------------- cities and stations

	/** The city this device chose, or the data's first city. */
	private static String cityOf(Request r) throws JSONException {
		String city = cities.get(r.userAgent);
		return city != null ? city : data.getJSONArray("cities").getJSONObject(0).getString("name");
	}

	private static JSONObject city(String name) throws JSONException {
		JSONArray list = data.getJSONArray("cities");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("name").equals(name)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** The city's standard price of this fuel type. */
	private static double standard(String city, String type) throws JSONException {
		return city(city).getJSONObject("prices").getDouble(type);
	}

	private static JSONObject home(Request r) throws JSONException {
		String city = cityOf(r);
		List<JSONObject> list = byPrice(city);
		JSONObject cheapest = new JSONObject();
		double standard = standard(city, "93#");
		if (list.isEmpty()) {
			for (String key : new String[] { "name", "type", "price", "diff_price" }) {
				cheapest.put(key, JSONObject.NULL);
			}
		} else {
			JSONObject s = list.get(0);
			standard = standard(city, s.getString("type"));
			cheapest.put("name", s.getString("name")).put("type", s.getString("type"))
					.put("price", s.getDouble("price")).put("diff_price", round(standard - s.getDouble("price")));
		}
		return new JSONObject().put("cheapest", cheapest)
				.put("standard_price", new JSONObject().put("price", standard).put("city", city));
	}

	private static JSONObject updateCity(Request r) throws Failure, JSONException {
		String city = r.param("city", "");
		if (city(city) == null) {
			throw new Failure(422, "暂不支持该城市");
		}
		cities.put(r.userAgent, city);
		return new JSONObject().put("city", city);
	}

	private static JSONArray search(Request r) throws JSONException {
		String name = r.param("name", "");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : stations) {
			if (s.getString("name").contains(name)) {
				list.add(s);
			}
		}
		return nearest(r, list, user(r));
	}

	/** The n cheapest stations of the device's city. */
	private static JSONArray cheapest(Request r) throws JSONException {
		List<JSONObject> list = byPrice(cityOf(r));
		User u = user(r);
		JSONArray out = new JSONArray();
		for (JSONObject s : list.subList(0, Math.min(Math.max(r.intParam("n", 10), 0), list.size()))) {
			out.put(station(s, r, u));
		}
		return out;
	}

	private static List<JSONObject> byPrice(String city) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : stations) {
			if (s.getString("city").equals(city)) {
				list.add(s);
			}
		}
		list.sort(Comparator.comparingDouble(s -> s.optDouble("price")));
		return list;
	}

	/** The stations nearest first from lat/lng (in the given order when either is missing), paged. */
	private static JSONArray nearest(Request r, List<JSONObject> list, User u) throws JSONException {
		List<JSONObject> shown = new ArrayList<JSONObject>();
		for (JSONObject s : list) {
			shown.add(station(s, r, u));
		}
		if (shown.size() > 0 && shown.get(0).has("distance")) {
			shown.sort(Comparator.comparingDouble(s -> s.optDouble("distance")));
		}
		int perPage = Math.max(r.intParam("per_page", 25), 1);
		int from = (Math.max(r.intParam("page", 1), 1) - 1) * perPage;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(from + perPage, shown.size()); i++) {
			out.put(shown.get(i));
		}
		return out;
	}

	/** A station as the app reads it; loc and flags travel as the text of their JSON arrays. */
	private static JSONObject station(JSONObject s, Request r, User u) throws JSONException {
		JSONObject o = new JSONObject(s.toString());
		JSONArray loc = s.getJSONArray("loc");
		o.put("loc", loc.toString());
		o.put("flags", s.getJSONArray("flags").toString());
		o.put("diff_price", round(standard(s.getString("city"), s.getString("type")) - s.getDouble("price")));
		double lat = r.doubleParam("lat"), lng = r.doubleParam("lng");
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			o.put("distance", round(km(lat, lng, loc.getDouble(1), loc.getDouble(0))));
		}
		o.put("is_fav", u != null && u.favorites.contains(s.getString("id")));
		return o;
	}

	private static JSONObject stationById(String id) throws JSONException {
		for (JSONObject s : stations) {
			if (s.getString("id").equals(id)) {
				return s;
			}
		}
		return null;
	}

	/** Haversine distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static JSONArray brands() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray list = data.getJSONArray("brands");
		for (int i = 0; i < list.length(); i++) {
			out.put(new JSONObject().put("name", list.getJSONObject(i).getString("name")));
		}
		return out;
	}

	// ---------------------------------------------------------------- favourites

	private static JSONArray favorites(Request r) throws Failure, JSONException {
		User u = authUser(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : u.favorites) {
			list.add(stationById(id));
		}
		return nearest(r, list, u);
	}

	private static JSONObject favorite(Request r, boolean add) throws Failure, JSONException {
		User u = authUser(r);
		JSONObject s = stationById(r.param("station_id", ""));
		if (s == null) {
			throw new Failure(422, "油站不存在");
		}
		if (add ? u.favorites.add(s.getString("id")) : u.favorites.remove(s.getString("id"))) {
			s.put("fav_count", s.getInt("fav_count") + (add ? 1 : -1));
		}
		award(u);
		return station(s, r, u);
	}

	// ---------------------------------------------------------------- accounts

	private static User find(String nameOrMobile) {
		for (User u : users) {
			if (nameOrMobile != null && (nameOrMobile.equals(u.username) || nameOrMobile.equals(u.mobile))) {
				return u;
			}
		}
		return null;
	}

	/** The user the Basic credentials name when the secret holds (p_token with TOKEN_AUTH), else null. */
	private static User user(Request r) {
		User u = find(r.authName);
		String secret = u == null ? null : r.tokenAuth ? u.pToken : u.password;
		return secret != null && secret.equals(r.authSecret) ? u : null;
	}

	private static User authUser(Request r) throws Failure {
		User u = user(r);
		if (u == null) {
			throw new Failure(401, r.authName == null ? "请先登录" : "用户名或密码错误");
		}
		return u;
	}

	private static JSONObject account(User u, boolean withToken) throws JSONException {
		JSONObject o = new JSONObject().put("username", u.username);
		if (withToken) {
			o.put("p_token", u.pToken);
		}
		return o.put("login_mobile", u.mobile == null ? JSONObject.NULL : u.mobile)
				.put("nickname", u.nickname == null ? JSONObject.NULL : u.nickname);
	}

	private static String required(Request r, String name, String message) throws Failure {
		String v = r.param(name, "").trim();
		if (v.isEmpty()) {
			throw new Failure(422, message);
		}
		return v;
	}

	private static JSONObject signup(Request r) throws Failure, JSONException {
		String mobile = required(r, "login_mobile", "请输入手机号");
		String password = required(r, "password", "请输入密码");
		if (find(mobile) != null) {
			throw new Failure(422, "该手机号已注册");
		}
		User u = new User();
		u.username = "user" + (10001 + users.size());
		u.mobile = mobile;
		u.password = password;
		users.add(u);
		return account(u, false);
	}

	private static JSONObject signinWithWeibo(Request r) throws Failure, JSONException {
		String uid = required(r, "user_id", "微博授权失败");
		required(r, "access_token", "微博授权失败");
		User u = null;
		for (User each : users) {
			if (uid.equals(each.weiboUid)) {
				u = each;
			}
		}
		if (u == null) {
			u = new User();
			u.weiboUid = uid;
			u.username = "weibo_" + uid;
			u.pToken = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			users.add(u);
		}
		return account(u, true);
	}

	private static JSONObject updateMobile(Request r) throws Failure, JSONException {
		User u = find(r.param("username", ""));
		String secret = u == null ? null : "true".equals(r.param("use_p_token", "")) ? u.pToken : u.password;
		if (secret == null || !secret.equals(r.param("password", ""))) {
			throw new Failure(422, "用户名或密码错误");
		}
		String mobile = required(r, "login_mobile", "请输入手机号");
		User holder = find(mobile);
		if (holder != null && holder != u) {
			throw new Failure(422, "该手机号已注册");
		}
		u.mobile = mobile;
		return account(u, false);
	}

	private static JSONObject updateNickname(Request r) throws Failure, JSONException {
		User u = authUser(r);
		u.nickname = required(r, "nickname", "请输入昵称");
		return account(u, false);
	}

	private static JSONObject updatePassword(Request r) throws Failure, JSONException {
		User u = authUser(r);
		if (!r.param("old_password", "").equals(u.password)) {
			throw new Failure(422, "原密码错误");
		}
		u.password = required(r, "new_password", "请输入新密码");
		return account(u, false);
	}

	private static JSONObject recoverPassword(Request r) throws Failure, JSONException {
		String mobile = required(r, "login_mobile", "请输入手机号");
		if (find(mobile) == null || !mobile.equals(find(mobile).mobile)) {
			throw new Failure(422, "该手机号未注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		System.out.println("OilServer SMS to " + mobile + ": 验证码 " + code);
		return new JSONObject().put("login_mobile", mobile);
	}

	private static JSONObject resetPassword(Request r) throws Failure, JSONException {
		String mobile = r.param("login_mobile", "");
		String code = codes.get(mobile);
		if (code == null || !code.equals(r.param("token", "").trim())) {
			throw new Failure(422, "验证码错误");
		}
		find(mobile).password = required(r, "password", "请输入密码");
		return new JSONObject().put("login_mobile", mobile);
	}

	// ---------------------------------------------------------------- profile, medals, messages

	private static JSONObject mine(Request r) throws Failure, JSONException {
		User u = authUser(r);
		JSONArray earned = new JSONArray();
		for (String id : u.medals) {
			earned.put(medal(medalById(id), u));
		}
		return new JSONObject().put("favorite_count", u.favorites.size())
				.put("feedback_count", count(u, null)).put("user_medals", earned);
	}

	private static JSONArray medals(Request r, boolean newest) throws JSONException {
		JSONArray list = data.getJSONArray("medals");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			all.add(list.getJSONObject(i));
		}
		if (newest) {
			all.sort(Comparator.comparingInt(m -> -Integer.parseInt(m.optString("id"))));
			all = all.subList(0, Math.min(data.getInt("newest_medals"), all.size()));
		}
		User u = user(r);
		JSONArray out = new JSONArray();
		for (JSONObject m : all) {
			out.put(medal(m, u));
		}
		return out;
	}

	private static JSONObject medal(JSONObject m, User u) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : new String[] { "id", "name", "desc", "version", "thumb_url", "middle_url", "image_url" }) {
			o.put(key, m.get(key));
		}
		int holders = 0;
		for (User each : users) {
			holders += each.medals.contains(m.getString("id")) ? 1 : 0;
		}
		return o.put("users_count", m.getInt("users_count") + holders)
				.put("has_medal", u != null && u.medals.contains(m.getString("id")));
	}

	private static JSONObject medalById(String id) throws JSONException {
		JSONArray list = data.getJSONArray("medals");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** Gives the user each medal whose earn_count of earn_type they have reached. */
	private static void award(User u) throws JSONException {
		JSONArray list = data.getJSONArray("medals");
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			String type = m.getString("earn_type");
			int have = type.equals("Favorite") ? u.favorites.size() : count(u, type);
			if (!u.medals.contains(m.getString("id")) && have >= m.getInt("earn_count")) {
				u.medals.add(m.getString("id"));
			}
		}
	}

	private static JSONObject lastMedal(Request r) throws Failure, JSONException {
		User u = authUser(r);
		for (String id : u.medals) {
			if (u.told.add(id)) {
				return medal(medalById(id), u);
			}
		}
		throw new Failure(404, "no medal");
	}

	private static JSONObject lastMessage() throws Failure, JSONException {
		JSONArray list = data.getJSONArray("messages");
		JSONObject last = null;
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			if (last == null || Integer.parseInt(m.getString("id")) > Integer.parseInt(last.getString("id"))) {
				last = m;
			}
		}
		if (last == null) {
			throw new Failure(404, "no message");
		}
		return new JSONObject().put("id", last.getString("id")).put("text", last.getString("text"));
	}

	// ---------------------------------------------------------------- feedback

	/** The user's feedback of this type (all types for null). */
	private static int count(User u, String type) {
		int n = 0;
		for (Map<String, Object> f : feedbacks) {
			n += u.username.equals(f.get("user")) && (type == null || type.equals(f.get("type"))) ? 1 : 0;
		}
		return n;
	}

	private static JSONObject feedback(Request r, String type) throws Failure, JSONException {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		if (type.equals("Price") && stationById(r.param("station_id", "")) == null) {
			throw new Failure(422, "油站不存在");
		}
		if (type.equals("Station")) {
			required(r, "name", "请输入油站名称");
		}
		User u = user(r);
		f.put("id", String.valueOf(feedbacks.size() + 1));
		f.put("type", type);
		f.put("user", u == null ? null : u.username);
		for (String key : new String[] { "text", "station_id", "name", "city", "brand_name", "address", "price", "lat", "lng" }) {
			if (r.params.containsKey(key)) {
				f.put(key, r.params.get(key));
			}
		}
		byte[] image = r.files.get("image");
		f.put("image_size", image == null ? 0 : image.length);
		f.put("image_url", "");
		if (image != null) {
			String name = "feedback_" + f.get("id") + ".jpg";
			uploads.put(name, image);
			f.put("image_url", BASE + "/files/uploads/" + name);
		}
		f.put("stats", "处理中");
		f.put("reply", "");
		f.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		feedbacks.add(f);
		if (u != null) {
			award(u);
		}
		return new JSONObject().put("id", f.get("id")).put("stats", f.get("stats"));
	}

	/** The user's feedback of the type asked, newest first, paged. */
	private static JSONArray feedbackList(Request r) throws Failure, JSONException {
		User u = authUser(r);
		String type = r.param("type", "");
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : feedbacks) {
			if (u.username.equals(f.get("user")) && type.equals(f.get("type"))) {
				mine.add(f);
			}
		}
		Collections.reverse(mine);
		int perPage = Math.max(r.intParam("per_page", 25), 1);
		int from = (Math.max(r.intParam("page", 1), 1) - 1) * perPage;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(from + perPage, mine.size()); i++) {
			JSONObject o = new JSONObject();
			for (String key : new String[] { "reply", "stats", "created_at", "type", "text", "image_url" }) {
				Object v = mine.get(i).get(key);
				o.put(key, v == null ? "" : v);
			}
			out.put(o);
		}
		return out;
	}

	private static JSONObject appFeedback(Request r) throws Failure, JSONException {
		required(r, "content", "请输入反馈内容");
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String key : new String[] { "content", "mobile", "user", "os_version", "os_name", "app_name", "app_version" }) {
			if (r.params.containsKey(key)) {
				f.put(key, r.params.get(key));
			}
		}
		appFeedbacks.add(f);
		return new JSONObject().put("id", appFeedbacks.size());
	}
}
