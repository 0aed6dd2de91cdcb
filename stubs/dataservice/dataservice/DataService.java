/*
 * The replacement of the app's backend (the social-insurance data service, its apply service and
 * the news site) for the tests and the start: an HTTP proxy on 127.0.0.1 that answers every request
 * by its path from the data in stubs/dataservice/seed.json; what the app submits is kept in memory.
 *
 * Seed accounts:
 *   person 张三 idcard 440701195501011234 pwd 111111 sbcard 600001: pension receiver who may certify
 *     this year (certified 2025), pending notice, may book, outpatient point H0101 (may change), SMS set.
 *   person 李四 idcard 440703198505052345 pwd 222222 sbcard 600002: no pension (CheckPower refuses),
 *     booking refused, outpatient point not changeable, no notice, no SMS subscription.
 *   company sbcode 44070010 pwd 333333 djno 440700000001: may book.
 *   Booking dealtype c1,c2,c3,f1; tpvalue 1..2 for f1, else 1..6; consultation zxtype 1..6 (the app's arrays).
 * Hooks: DataService.start() (also sets http.proxyHost/http.proxyPort), expireSessions(),
 *   setPublishedVersion(name, code), publishNews(itemId, title), down(name), requests(), reset().
 */
package dataservice;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DataService {

	private static final String OK = "获取成功";
	private static final String EXPIRED = "登录已超时，请重新登录！";
	private static final String SITE = "http://portal.example/";
	private static final DateTimeFormatter TM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Set<String> PERSON = Set.of("BaseInfoSearch", "GsStatusSearch", "SyuStatusSearch",
			"MsgOrderInfoSearch", "WSZXInfoSearch", "IsAllowPsDeal", "doPersonDeal", "doWSZX", "doMsgOrder",
			"doYLiaoXD", "IsAllowYLXD", "JFCombineSearch");
	private static final Set<String> UNIT = Set.of("UnitInfoSearch", "IsAllowUnitDeal", "doUnitDeal");

	private final ServerSocket server;
	private final List<String> requests = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Set<String> down = new HashSet<>();
	private JSONObject seed;
	private Map<String, JSONObject> persons;
	private Map<String, JSONObject> units;
	/** table name -> account -> rows, newest first */
	private Map<String, Map<String, List<JSONObject>>> rows;
	private List<JSONObject> consultations;
	private JSONArray news;
	private String versionName;
	private int versionCode;

	private static class Session {
		final boolean unit;
		final String account;
		final long expires;

		Session(boolean unit, String account, long expires) {
			this.unit = unit;
			this.account = account;
			this.expires = expires;
		}
	}

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private DataService() throws Exception {
		load();
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "DataService");
		t.setDaemon(true);
		t.start();
	}

	/** Starts the service on a free port and points the JVM's HTTP proxy at it. */
	public static DataService start() {
		try {
			DataService service = new DataService();
			daemon(() -> {
				try {
					while (true) {
						Socket client = service.server.accept();
						daemon(() -> service.serve(client));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(service.server.getLocalPort()));
			return service;
		} catch (Exception e) {
			throw new IllegalStateException("data service not started", e);
		}
	}

	/** Every session issued so far answers result 2 from now on. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	public synchronized void setPublishedVersion(String versionName, int versionCode) {
		this.versionName = versionName;
		this.versionCode = versionCode;
	}

	/** Adds a news item dated now to a menu item; returns its NewsId. */
	public synchronized int publishNews(int itemId, String title) {
		int id = 1;
		for (int i = 0; i < news.length(); i++) {
			id = Math.max(id, news.optJSONArray(i).optInt(0) + 1);
		}
		news.put(new JSONArray().put(id).put(itemId).put(LocalDateTime.now().format(TM)).put(title).put(""));
		return id;
	}

	/** Until reset, the page of that name (LeftItem for LeftItem.aspx) answers 503, as a page that is down. */
	public synchronized void down(String name) {
		down.add(name);
	}

	/** The requests received so far, each as path?query. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Back to the seed: submissions, sessions, the version and the request log are dropped. */
	public synchronized void reset() {
		try {
			load();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void load() throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(seedFile().toPath()), UTF_8));
		persons = index(seed.getJSONArray("persons"), "idcard");
		units = index(seed.getJSONArray("units"), "sbcode");
		rows = new HashMap<>();
		for (String group : new String[] { "tables", "unitTables" }) {
			JSONObject tables = seed.getJSONObject(group);
			for (Iterator<String> it = tables.keys(); it.hasNext();) {
				String name = it.next();
				JSONArray cols = cols(tables.getJSONObject(name));
				JSONObject byAccount = tables.getJSONObject(name).optJSONObject("rows");
				Map<String, List<JSONObject>> table = new HashMap<>();
				for (Iterator<String> acc = byAccount == null ? List.<String>of().iterator() : byAccount.keys(); acc.hasNext();) {
					String account = acc.next();
					List<JSONObject> list = new ArrayList<>();
					JSONArray given = byAccount.getJSONArray(account);
					for (int i = 0; i < given.length(); i++) {
						JSONObject row = new JSONObject();
						for (int c = 0; c < cols.length(); c++) {
							row.put(cols.getJSONArray(c).getString(0), given.getJSONArray(i).getString(c));
						}
						list.add(row);
					}
					table.put(account, list);
				}
				rows.put(name, table);
			}
		}
		consultations = new ArrayList<>();
		JSONArray given = seed.getJSONArray("consultations");
		for (int i = 0; i < given.length(); i++) {
			consultations.add(given.getJSONObject(i));
		}
		news = seed.getJSONArray("news");
		versionName = seed.getJSONObject("version").getString("name");
		versionCode = seed.getJSONObject("version").getInt("code");
		sessions.clear();
		requests.clear();
		down.clear();
	}

	private static File seedFile() {
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/dataservice/seed.json");
			if (f.isFile()) {
				return f;
			}
		}
		return new File("stubs/dataservice/seed.json");
	}

	private static Map<String, JSONObject> index(JSONArray list, String key) throws JSONException {
		Map<String, JSONObject> map = new HashMap<>();
		for (int i = 0; i < list.length(); i++) {
			map.put(list.getJSONObject(i).getString(key), list.getJSONObject(i));
		}
		return map;
	}

	/** One GET (the app sends no other) on one connection: request line and headers in, reply out, closed. */
	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
			String line = String.valueOf(in.readLine());
			for (String header = line; header != null && !header.isEmpty(); header = in.readLine()) {
				// no header changes the answer
			}
			String[] parts = line.split(" ");
			Reply reply;
			// a URL with a raw space makes more than three parts: not well formed, as a web server answers
			if (parts.length != 3 || !parts[2].matches("HTTP/\\d\\.\\d")) {
				reply = new Reply(400, "text/plain; charset=utf-8", "Bad Request".getBytes(UTF_8));
			} else {
				reply = handle(parts[1]);
			}
			String status = reply.code == 200 ? "OK" : reply.code == 400 ? "Bad Request" : reply.code == 404 ? "Not Found" : "Server Error";
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + reply.code + " " + status + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: "
					+ reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			out.write(reply.body);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Reply handle(String target) {
		try {
			URI uri = new URI(target);
			String path = uri.getPath();
			String raw = uri.getRawQuery();
			synchronized (this) {
				requests.add(raw == null ? path : path + "?" + raw);
				return route(path, query(raw));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, UTF_8);
			} catch (IllegalArgumentException e) {
				// a stray % stays as sent
			}
			q.putIfAbsent(key, value);
		}
		return q;
	}

	private Reply route(String path, Map<String, String> q) throws Exception {
		String picture = seed.getJSONObject("pictures").optString(path.substring(1), null);
		if (picture != null) {
			return new Reply(200, "image/png", png(Integer.parseInt(picture, 16)));
		}
		JSONObject pages = seed.getJSONObject("pages");
		String alt = path.endsWith("/") ? path.substring(0, path.length() - 1) : path + "/";
		String title = pages.optString(path, pages.optString(alt, null));
		if (title != null) {
			return new Reply(200, "text/html; charset=utf-8", page(path, title, q).getBytes(UTF_8));
		}
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
		if (down.contains(name)) {
			return new Reply(503, "text/plain; charset=utf-8", "Service Unavailable".getBytes(UTF_8));
		}
		String json = answer(name, q);
		if (json == null) {
			return new Reply(404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
		}
		return new Reply(200, "application/json; charset=utf-8", json.getBytes(UTF_8));
	}

	private String answer(String name, Map<String, String> q) throws Exception {
		switch (name) {
		case "PersonLog":
			return login(false, q.get("idcard"), q.get("pwd"), q.get("sbcard"));
		case "UnitLog":
			return login(true, q.get("sbcode"), q.get("pwd"), q.get("djno"));
		case "LeftItem": {
			String type = q.get("type");
			if (!"person".equals(type) && !"unit".equals(type)) {
				return plain(1, "参数错误！");
			}
			JSONArray menu = seed.getJSONObject("menus").getJSONArray(type);
			JSONArray data = new JSONArray();
			for (int i = 0; i < menu.length(); i++) {
				JSONArray m = menu.getJSONArray(i);
				data.put(new JSONObject().put("id", m.getInt(0)).put("Name", m.getString(1)).put("ParentId", m.getInt(2)));
			}
			return data(OK, data, "");
		}
		case "Fromajax": {
			JSONObject p = persons.get(base64(q.get("Idcard")));
			if (p == null || !p.has("notice")) {
				return "{code:'1',msg:'暂无通知'}";
			}
			return "{code:'0',url:" + JSONObject.quote(SITE + "AxJmSbjWx/new/Notice.html?Idcard="
					+ URLEncoder.encode(q.get("Idcard"), UTF_8)) + "}";
		}
		case "MobileVersion":
			return data(OK, new JSONArray().put(new JSONObject().put("Version", versionName)
					.put("FileUrl", seed.getJSONObject("version").getString("file"))), "");
		case "ajax":
			if (!"getver".equals(q.get("method"))) {
				return "{code:'1',msg:'未知方法'}";
			}
			return "{code:'0',version:" + versionCode + ",url:"
					+ JSONObject.quote(SITE + seed.getJSONObject("version").getString("file")) + "}";
		case "DataService":
			return certification(q);
		case "News":
			return "getItemList".equals(q.get("Type")) ? newsItems() : newsInfo(intParam(q, "NewsId", -1));
		case "NewsList":
			return newsList(q);
		case "NewsSearch":
			return newsSearch(String.valueOf(q.getOrDefault("kw", "")));
		case "ThreeCataLogSearch":
			return catalog(q);
		case "YLiaoHptList":
			return hospitals(q);
		default:
			break;
		}
		if (PERSON.contains(name) || seed.getJSONObject("tables").has(name)) {
			Session s = session(q.get("sessionStr"), false);
			return s == null ? plain(2, EXPIRED) : personQuery(name, persons.get(s.account), q);
		}
		if (UNIT.contains(name) || seed.getJSONObject("unitTables").has(name)) {
			Session s = session(q.get("UTSession"), true);
			return s == null ? plain(2, EXPIRED) : unitQuery(name, units.get(s.account), q);
		}
		return null;
	}

	private String login(boolean unit, String id, String pwd, String third) throws JSONException {
		JSONObject account = (unit ? units : persons).get(String.valueOf(id));
		if (account == null) {
			return plain(1, unit ? "单位参保号不存在！" : "身份证号码不存在！");
		}
		if (!account.getString("pwd").equals(pwd)) {
			return plain(1, "密码错误！");
		}
		if (!account.getString(unit ? "djno" : "sbcard").equals(third)) {
			return plain(1, unit ? "登记证号码不正确！" : "社保卡号不正确！");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, new Session(unit, id, System.currentTimeMillis() + seed.getLong("sessionMinutes") * 60000L));
		return data("登录成功", new JSONArray().put(new JSONObject().put(unit ? "UTSession" : "SessionStr", token)), "");
	}

	private Session session(String token, boolean unit) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null || s.unit != unit) {
			return null;
		}
		if (System.currentTimeMillis() > s.expires) {
			sessions.remove(token);
			return null;
		}
		return s;
	}

	private String personQuery(String name, JSONObject p, Map<String, String> q) throws Exception {
		String id = p.getString("idcard");
		switch (name) {
		case "BaseInfoSearch":
			return flat(p.getJSONObject("info"));
		case "GsStatusSearch":
		case "SyuStatusSearch":
			return flat(p.has("status") ? p.getJSONObject("status").optJSONObject(name) : null);
		case "MsgOrderInfoSearch":
			return flat(sms(p));
		case "doMsgOrder": {
			String mobile = q.get("mobile");
			if (!isMobile(mobile)) {
				return plain(1, "手机号码格式不正确！");
			}
			JSONObject sms = sms(p).put("Mobile", mobile);
			String[][] flags = { { "jf", "JfFlag" }, { "yb", "YBFlag" }, { "ylj", "YLJFlag" }, { "syj", "SYJFlag" },
					{ "zybx", "ZYBXFlag" }, { "news", "NewsFlag" } };
			for (String[] f : flags) {
				sms.put(f[1], "1".equals(q.get(f[0])) ? "1" : "0");
			}
			return plain(0, "预订成功！");
		}
		case "WSZXSearch": {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject c : consultations) {
				if (c.getString("idcard").equals(id)) {
					list.add(0, new JSONObject().put("Id", c.getString("Id")).put("Title", c.getString("Title"))
							.put("ZXTYPE", text(seed.getJSONArray("askingTypes"), c.getString("zxtype")))
							.put("createTM", c.getString("createTM"))
							.put("STATE", c.getString("ReplayTM").isEmpty() ? "待回复" : "已回复"));
				}
			}
			return table(name, list, q, "");
		}
		case "WSZXInfoSearch":
			for (JSONObject c : consultations) {
				if (c.getString("Id").equals(q.get("Id")) && c.getString("idcard").equals(id)) {
					return flat(new JSONObject().put("Id", c.getString("Id")).put("Title", c.getString("Title"))
							.put("createTM", c.getString("createTM")).put("ReplayTM", c.getString("ReplayTM"))
							.put("Content", c.getString("Content")).put("ReplayContent", c.getString("ReplayContent")));
				}
			}
			return plain(1, "没有该咨询记录！");
		case "doWSZX": {
			if (text(seed.getJSONArray("askingTypes"), q.get("zxtype")) == null) {
				return plain(1, "咨询类型不正确！");
			}
			for (String key : new String[] { "name", "idcard", "title", "content" }) {
				if (q.getOrDefault(key, "").trim().isEmpty()) {
					return plain(1, "请填写完整的咨询信息！");
				}
			}
			if (!isMobile(q.get("mobile"))) {
				return plain(1, "手机号码格式不正确！");
			}
			int next = 1;
			for (JSONObject c : consultations) {
				next = Math.max(next, Integer.parseInt(c.getString("Id")) + 1);
			}
			consultations.add(new JSONObject().put("Id", String.valueOf(next)).put("idcard", id)
					.put("zxtype", q.get("zxtype")).put("Title", q.get("title")).put("Content", q.get("content"))
					.put("name", q.get("name")).put("mobile", q.get("mobile")).put("email", q.getOrDefault("email", ""))
					.put("createTM", LocalDateTime.now().format(TM)).put("ReplayTM", "").put("ReplayContent", ""));
			return plain(0, "提交成功！");
		}
		case "IsAllowPsDeal":
			return p.has("bookingRefusal") ? plain(1, p.getString("bookingRefusal")) : plain(0, "允许预约");
		case "doPersonDeal":
			return deal(p, "DealPsHisSearch", id, q);
		case "YLiaoDDSearch": {
			List<JSONObject> list = new ArrayList<>();
			JSONArray h = hospital(p.optString("point"));
			if (h != null) {
				list.add(hospitalRow(h));
			}
			return table(name, list, q, ",showbutton:" + (p.optBoolean("xd") ? 1 : 0));
		}
		case "IsAllowYLXD":
			return p.optBoolean("xd") ? plain(0, "允许变更门诊选点") : plain(1, "您当前不能变更门诊选点！");
		case "doYLiaoXD": {
			JSONArray h = hospital(q.get("hptno"));
			if (!p.optBoolean("xd")) {
				return plain(1, "您当前不能变更门诊选点！");
			}
			if (h == null) {
				return plain(1, "医院编号不正确！");
			}
			if (h.getString(0).equals(p.optString("point"))) {
				return plain(1, "所选医院与当前门诊选点相同！");
			}
			String op = p.has("point") ? "变更" : "新增";
			p.put("point", h.getString(0));
			rowsOf("YLiaoDDHistorySearch", id).add(0, new JSONObject().put("CHOOSETM", LocalDateTime.now().format(TM))
					.put("HPTNO", h.getString(0)).put("HPTNAME", h.getString(1)).put("OPTYPE", op));
			return plain(0, "门诊选点成功！");
		}
		case "JFCombineSearch":
			name += "." + q.get("type");
			if (!seed.getJSONObject("tables").has(name)) {
				return plain(1, "参数错误！");
			}
			break;
		default:
			break;
		}
		return table(name, rowsOf(name, id), q, "");
	}

	private String unitQuery(String name, JSONObject u, Map<String, String> q) throws Exception {
		switch (name) {
		case "UnitInfoSearch":
			return flat(u.getJSONObject("info"));
		case "IsAllowUnitDeal":
			return u.has("bookingRefusal") ? plain(1, u.getString("bookingRefusal")) : plain(0, "允许预约");
		case "doUnitDeal":
			return deal(u, "DealUnitHisSearch", u.getString("sbcode"), q);
		default:
			return table(name, rowsOf(name, u.getString("sbcode")), q, "");
		}
	}

	/** Keeps a booking: the account may book, the values are the app's, the date within its range. */
	private String deal(JSONObject account, String table, String key, Map<String, String> q) throws Exception {
		if (account.has("bookingRefusal")) {
			return plain(1, account.getString("bookingRefusal"));
		}
		JSONObject booking = seed.getJSONObject("booking");
		String type = text(booking.getJSONArray("types"), q.get("dealtype"));
		if (type == null) {
			return plain(1, "预约类型不正确！");
		}
		String time = text(booking.getJSONArray("f1".equals(q.get("dealtype")) ? "times2" : "times1"), q.get("tpvalue"));
		if (time == null) {
			return plain(1, "预约时间段不正确！");
		}
		LocalDate day;
		try {
			day = LocalDate.parse(String.valueOf(q.get("dealtm")), DateTimeFormatter.ofPattern("yyyy-M-d"));
		} catch (RuntimeException e) {
			return plain(1, "预约日期不正确！");
		}
		LocalDate today = LocalDate.now();
		if (day.isBefore(today.plusDays(3)) || day.isAfter(today.plusDays(16))) {
			return plain(1, "预约日期超出允许的范围（该范围为预约操作当日2天后的2周内）！");
		}
		if (!isMobile(q.get("mobile"))) {
			return plain(1, "手机号码格式不正确！");
		}
		List<JSONObject> list = rowsOf(table, key);
		for (JSONObject r : list) {
			if (r.getString("DEALTM").equals(day.toString()) && r.getString("TPVALUE").equals(time)
					&& r.getString("DEALTYPE").equals(type)) {
				return plain(1, "该时间段已预约，请勿重复预约！");
			}
		}
		list.add(0, new JSONObject().put("DEALTM", day.toString()).put("DEALTYPE", type).put("TPVALUE", time)
				.put("MOBILE", q.get("mobile")).put("CONTENT", q.getOrDefault("content", "")));
		return plain(0, "预约成功！");
	}

	/** CheckPower and SaveAuth of the apply service (pension qualification certification). */
	private String certification(Map<String, String> q) throws JSONException {
		Session s = session(q.get("sessionStr"), false);
		JSONObject p = s == null ? null : persons.get(s.account);
		String year = String.valueOf(LocalDate.now().getYear());
		String refusal = null;
		if (p == null) {
			refusal = EXPIRED;
		} else if (!p.optBoolean("pension")) {
			refusal = "您不是养老保险待遇领取人员，无需进行待遇资格认证！";
		} else {
			JSONArray done = p.getJSONArray("certified");
			for (int i = 0; i < done.length(); i++) {
				if (done.getJSONArray(i).getString(0).equals(year)) {
					refusal = "您" + year + "年度已完成待遇资格认证，无需重复认证！";
				}
			}
		}
		if ("CheckPower".equals(q.get("method"))) {
			return refusal == null ? plain(0, "可以进行待遇资格认证") : plain(-1, refusal);
		}
		if (!"SaveAuth".equals(q.get("method"))) {
			return plain(-1, "未知方法！");
		}
		if (p == null) {
			return plain(2, EXPIRED);
		}
		if (refusal != null) {
			return plain(-1, refusal);
		}
		p.getJSONArray("certified").put(new JSONArray().put(year).put(LocalDate.now().toString()).put("认证通过"));
		return plain(0, "认证成功");
	}

	private String newsItems() throws JSONException {
		JSONArray items = seed.getJSONArray("newsItems");
		JSONArray data = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			data.put(new JSONObject().put("id", items.getJSONArray(i).getInt(0)).put("Name", items.getJSONArray(i).getString(1)));
		}
		return data(OK, data, "");
	}

	/** The news rows, newest first; item -1 means every item. */
	private List<JSONArray> newsOf(int item) throws JSONException {
		List<JSONArray> list = new ArrayList<>();
		for (int i = 0; i < news.length(); i++) {
			if (item == -1 || news.getJSONArray(i).getInt(1) == item) {
				list.add(news.getJSONArray(i));
			}
		}
		list.sort(Comparator.comparing((JSONArray n) -> n.optString(2)).thenComparing(n -> n.optInt(0)).reversed());
		return list;
	}

	private static JSONObject newsRow(JSONArray n) throws JSONException {
		return new JSONObject().put("NewsId", n.getInt(0)).put("CreateTm", n.getString(2)).put("ItemId", n.getInt(1))
				.put("Title", n.getString(3)).put("PicUrl", n.getString(4));
	}

	/** mode 1: the page older than newsid (the newest page without it); mode 2: all newer than newsid. */
	private String newsList(Map<String, String> q) throws JSONException {
		List<JSONArray> list = newsOf(intParam(q, "ItemId", 0));
		int newsId = intParam(q, "newsid", -1);
		int size = Math.max(1, intParam(q, "PageSize", 20));
		boolean newer = "2".equals(q.get("mode"));
		int at = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getInt(0) == newsId) {
				at = i;
			}
		}
		JSONArray data = new JSONArray();
		if (newsId != -1 && at == -1) {
			return data(OK, data, "");
		}
		int from = newer ? 0 : at + 1;
		int to = newer ? Math.max(at, 0) : Math.min(list.size(), from + size);
		for (int i = from; i < to; i++) {
			data.put(newsRow(list.get(i)));
		}
		return data(OK, data, "");
	}

	private String newsInfo(int newsId) throws JSONException {
		for (JSONArray n : newsOf(-1)) {
			if (n.getInt(0) != newsId) {
				continue;
			}
			JSONArray parts = seed.getJSONObject("newsInfo").optJSONArray(String.valueOf(newsId));
			if (parts == null) {
				parts = new JSONArray().put(new JSONArray().put("text").put(n.getString(3)));
			}
			JSONArray info = new JSONArray();
			for (int i = 0; i < parts.length(); i++) {
				info.put(new JSONObject().put("Type", parts.getJSONArray(i).getString(0)).put("Value", parts.getJSONArray(i).getString(1)));
			}
			JSONObject detail = new JSONObject().put("NewsId", newsId).put("Title", n.getString(3))
					.put("CreateTm", n.getString(2)).put("Info", info);
			return data(OK, new JSONArray().put(detail), "");
		}
		return plain(1, "该新闻不存在！");
	}

	private String newsSearch(String kw) throws JSONException {
		if (kw.trim().isEmpty()) {
			return plain(1, "关键字不能为空");
		}
		JSONArray data = new JSONArray();
		for (JSONArray n : newsOf(-1)) {
			if (n.getString(3).contains(kw.trim())) {
				data.put(newsRow(n));
			}
		}
		return data(OK, data, "");
	}

	/** The three catalogues (drugs, treatments, facilities), filtered by the codes and kw, paged. */
	private String catalog(Map<String, String> q) throws JSONException {
		JSONObject c = seed.getJSONObject("catalog");
		int mdc = intParam(q, "mdctype", 0);
		int zx = intParam(q, "zxtype", 0);
		int yp = intParam(q, "yptype", 0);
		String kw = q.getOrDefault("kw", "").trim();
		List<JSONObject> hits = new ArrayList<>();
		JSONArray all = c.getJSONArray("rows");
		for (int i = 0; i < all.length(); i++) {
			JSONArray r = all.getJSONArray(i);
			if ((mdc == 0 || r.getInt(1) == mdc) && (zx == 0 || r.getInt(2) == zx) && (yp == 0 || r.getInt(3) == yp)
					&& r.getString(0).contains(kw)) {
				String kind = c.getJSONObject("zx").getString(r.getString(2));
				String drug = c.getJSONObject("yp").getString(r.getString(3));
				hits.add(new JSONObject().put("Name", r.getString(0)).put("MdcType", c.getJSONObject("mdc").getString(r.getString(1)))
						.put("Type", drug.isEmpty() ? kind : kind + "（" + drug + "）").put("Catalog", r.getString(4))
						.put("JxType", r.getString(5)).put("Bak", r.getString(6)));
			}
		}
		int size = Math.max(1, intParam(q, "pagesize", 10));
		int page = Math.max(1, intParam(q, "curpage", 1));
		String head = "{result:0,msg:'" + OK + "',pagecount:" + (hits.size() + size - 1) / size + ",totalcount:" + hits.size() + ",data:";
		if (hits.isEmpty()) {
			return head + "[]}";
		}
		return head + rowsJson(c.getJSONArray("cols"), hits.subList(Math.min(hits.size(), (page - 1) * size),
				Math.min(hits.size(), page * size))) + "}";
	}

	private String hospitals(Map<String, String> q) throws JSONException {
		if (!seed.getJSONObject("areas").has(String.valueOf(q.get("area")))) {
			return plain(1, "区域参数错误！");
		}
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = seed.getJSONArray("hospitals");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONArray(i).getString(2).equals(q.get("area"))) {
				list.add(hospitalRow(all.getJSONArray(i)));
			}
		}
		return table("YLiaoHptList", list, q, "");
	}

	private JSONArray hospital(String no) throws JSONException {
		JSONArray all = seed.getJSONArray("hospitals");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONArray(i).getString(0).equals(no)) {
				return all.getJSONArray(i);
			}
		}
		return null;
	}

	private JSONObject hospitalRow(JSONArray h) throws JSONException {
		return new JSONObject().put("HPTNO", h.getString(0)).put("HPTNAME", h.getString(1))
				.put("AreaName", seed.getJSONObject("areas").getString(h.getString(2))).put("EmployeeBase", h.getString(3))
				.put("EmployeeOther", h.getString(4)).put("ResidentBase", h.getString(5));
	}

	private JSONObject sms(JSONObject p) throws JSONException {
		if (!p.has("sms")) {
			p.put("sms", new JSONObject().put("Mobile", "").put("JfFlag", "0").put("YBFlag", "0").put("YLJFlag", "0")
					.put("SYJFlag", "0").put("ZYBXFlag", "0").put("NewsFlag", "0"));
		}
		return p.getJSONObject("sms");
	}

	private List<JSONObject> rowsOf(String table, String account) {
		return rows.computeIfAbsent(table, t -> new HashMap<>()).computeIfAbsent(account, a -> new ArrayList<>());
	}

	private JSONObject tableDef(String name) {
		JSONObject def = seed.optJSONObject("tables").optJSONObject(name);
		return def != null ? def : seed.optJSONObject("unitTables").optJSONObject(name);
	}

	private JSONArray cols(JSONObject def) throws JSONException {
		Object cols = def.get("cols");
		return cols instanceof String ? seed.getJSONObject("colsets").getJSONArray((String) cols) : (JSONArray) cols;
	}

	/** A table reply: the rows within st/et, month or year (on the table's ym column), then paged. */
	private String table(String name, List<JSONObject> list, Map<String, String> q, String tail) throws JSONException {
		JSONObject def = tableDef(name);
		String ym = def.optString("ym", null);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject r : list) {
			String v = ym == null ? null : r.optString(ym);
			if (v == null || (cmp(v, q.get("st")) >= 0 && cmp(v, q.get("et")) <= 0 && cmp(v, q.get("month")) == 0
					&& cmp(v, q.get("year")) == 0)) {
				hits.add(r);
			}
		}
		int size = Math.max(1, intParam(q, "pagesize", Integer.MAX_VALUE));
		int from = (int) Math.min(hits.size(), (Math.max(1L, intParam(q, "curpage", 1)) - 1) * size);
		return "{result:0,msg:'" + OK + "',data:" + rowsJson(cols(def), hits.subList(from, (int) Math.min(hits.size(), (long) from + size)))
				+ tail + "}";
	}

	/** Compares the leading digits both have; no bound always matches. */
	private static int cmp(String value, String bound) {
		if (bound == null || bound.isEmpty()) {
			return 0;
		}
		int n = Math.min(value.length(), bound.length());
		return value.substring(0, n).compareTo(bound.substring(0, n));
	}

	/** [{"rows":[{header},{row},...]}], the header "KEY":"title" pairs, the rows with the same keys. */
	private static JSONArray rowsJson(JSONArray cols, List<JSONObject> list) throws JSONException {
		JSONObject head = new JSONObject();
		for (int c = 0; c < cols.length(); c++) {
			head.put(cols.getJSONArray(c).getString(0), cols.getJSONArray(c).getString(1));
		}
		JSONArray out = new JSONArray().put(head);
		for (JSONObject r : list) {
			JSONObject row = new JSONObject();
			for (int c = 0; c < cols.length(); c++) {
				String key = cols.getJSONArray(c).getString(0);
				row.put(key, r.optString(key));
			}
			out.put(row);
		}
		return new JSONArray().put(new JSONObject().put("rows", out));
	}

	private static String flat(JSONObject record) {
		return data(OK, record == null ? new JSONArray() : new JSONArray().put(record), "");
	}

	private static String plain(int result, String msg) {
		return "{result:" + result + ",msg:'" + msg + "'}";
	}

	private static String data(String msg, JSONArray data, String tail) {
		return "{result:0,msg:'" + msg + "',data:" + data + tail + "}";
	}

	private static String text(JSONArray pairs, String code) throws JSONException {
		for (int i = 0; i < pairs.length(); i++) {
			if (pairs.getJSONArray(i).getString(0).equals(code)) {
				return pairs.getJSONArray(i).getString(1);
			}
		}
		return null;
	}

	private static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	private static int intParam(Map<String, String> q, String key, int fallback) {
		try {
			return Integer.parseInt(q.get(key).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static String base64(String s) {
		try {
			return new String(Base64.getDecoder().decode(String.valueOf(s).replace(' ', '+')), UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** A page WebActivity opens: its title, the session holder's name, the certifications, the notice. */
	private String page(String path, String title, Map<String, String> q) throws JSONException {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(title)).append("</title></head><body><h2>").append(esc(title)).append("</h2>");
		boolean unit = !q.containsKey("sessionStr") && q.containsKey("UTSession");
		JSONObject holder = null;
		if (unit || q.containsKey("sessionStr")) {
			Session s = session(q.get(unit ? "UTSession" : "sessionStr"), unit);
			holder = s == null ? null : (unit ? units : persons).get(s.account);
			b.append("<p>").append(holder == null ? EXPIRED
					: "当前用户：" + esc(holder.getJSONObject("info").getString(unit ? "UTNAME" : "Name"))).append("</p>");
		}
		if (path.endsWith("ApplyHistory.html") && holder != null && !unit) {
			b.append("<table><tr><th>年度</th><th>认证日期</th><th>结果</th></tr>");
			JSONArray done = holder.getJSONArray("certified");
			for (int i = done.length() - 1; i >= 0; i--) {
				b.append("<tr><td>").append(done.getJSONArray(i).getString(0)).append("</td><td>")
						.append(done.getJSONArray(i).getString(1)).append("</td><td>")
						.append(esc(done.getJSONArray(i).getString(2))).append("</td></tr>");
			}
			b.append(done.length() == 0 ? "<tr><td colspan=3>没有记录！</td></tr></table>" : "</table>");
		}
		if (path.endsWith("Notice.html")) {
			JSONObject p = persons.get(base64(q.get("Idcard")));
			b.append("<p>").append(p == null ? "暂无通知" : esc(p.optString("notice", "暂无通知"))).append("</p>");
		}
		return b.append("</body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A small placeholder picture: one solid colour. */
	private static byte[] png(int rgb) throws IOException {
		int w = 160;
		int h = 120;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + w * 3);
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(UTF_8);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
