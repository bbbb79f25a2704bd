// Stand-in for the app's SNS server (the api/... calls of ConstantUtil) and for the reverse-geocoding
// web service of com.utils.location (GET /geocode). Everything is kept in memory, per instance.
// Start: SnsServer.start(0) in a test, then -Dcyx.server=<url()> and -Dcyx.geocoder=<url()>/geocode;
// or from the shell: java -cp <test classpath> snsstub.SnsServer [port]   (default 8081; prints the URL).
package snsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnsServer {
	static final Object[][] PLACES = {
		{"北京市东城区天安门", 39.9087, 116.3975}, {"上海市黄浦区外滩", 31.2400, 121.4900},
		{"广州市天河区", 23.1247, 113.3612}, {"深圳市南山区", 22.5333, 113.9304},
		{"杭州市西湖区", 30.2592, 120.1300}, {"南京市玄武区", 32.0485, 118.7978},
		{"成都市武侯区", 30.6421, 104.0431}, {"武汉市武昌区", 30.5537, 114.3160},
	};
	static final int THUMB = 100;

	static class Item {
		long id, time;
		String user, text;
	}
	static class User {
		String id, password, token, name = "", description = "", image = "";
		long birthday;
		int constellation;
		boolean followChanged;
	}
	static class Rel {
		String from, to;
		long time;
	}
	static class Msg extends Item {
		String title, file = "", thumb = "", retweeted = "";
		int cmtCount, retweetedCount, shares;
	}
	static class Cmt extends Item {
		long msg;
	}
	static class Part {
		byte[] data;
		String type;
		Charset charset;
	}
	static class Fail extends RuntimeException {
		final int code;
		Fail(int code) { this.code = code; }
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final List<Rel> rels = new ArrayList<Rel>();		// oldest first
	private final List<Msg> msgs = new ArrayList<Msg>();		// oldest first, ids ascending
	private final List<Cmt> cmts = new ArrayList<Cmt>();		// oldest first, ids ascending
	private final Map<String, Part> files = new HashMap<String, Part>();
	private final List<String[]> reports = new ArrayList<String[]>();
	private long nextId = 1;

	private HttpServer server;
	private ExecutorService executor;

	public static SnsServer start(int port) {
		SnsServer s = new SnsServer();
		try {
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sns-stub");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		SnsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println(s.url());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body = null;
		try {
			String path = ex.getRequestURI().getPath();
			int api = path.indexOf("/api/");
			Object answer;
			if (api >= 0) {
				Map<String, Part> parts = parse(ex);
				synchronized (this) {
					answer = api(path.substring(api + 1), parts);
				}
			} else if (path.endsWith("/geocode")) {
				answer = geocode(ex.getRequestURI().getRawQuery());
			} else {
				throw new Fail(404);
			}
			if (answer instanceof Part) {
				type = ((Part) answer).type;
				body = ((Part) answer).data;
			} else {
				if (answer instanceof String)
					type = "text/plain; charset=UTF-8";
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			code = f.code;
		} catch (Exception e) {
			code = 400;
		}
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)");
	private static final Pattern CTYPE = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n]*)");

	/** multipart/form-data: the parts by name (text parts in their charset, US-ASCII by default). */
	static Map<String, Part> parse(HttpExchange ex) throws IOException {
		Map<String, Part> parts = new HashMap<String, Part>();
		byte[] in = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || !ct.contains("boundary="))
			return parts;
		String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String s = new String(in, StandardCharsets.ISO_8859_1);	// one char per byte: indexes match
		int pos = s.indexOf(boundary);
		while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
			int start = s.indexOf("\r\n", pos) + 2;
			int end = s.indexOf("\r\n" + boundary, start);
			if (end < 0)
				break;
			int headEnd = s.indexOf("\r\n\r\n", start);
			String head = s.substring(start, headEnd);
			Part p = new Part();
			p.data = Arrays.copyOfRange(in, headEnd + 4, end);
			Matcher m = CTYPE.matcher(head);
			p.type = m.find() ? m.group(1).trim() : null;
			m = CHARSET.matcher(p.type == null ? "" : p.type);
			p.charset = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.US_ASCII;
			parts.put(attr(head, "name"), p);
			pos = end + 2;
		}
		return parts;
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static String text(Map<String, Part> parts, String name) {
		Part p = parts.get(name);
		return p == null ? "" : new String(p.data, p.charset);
	}

	// ---- the calls ----

	private Object api(String cmd, Map<String, Part> p) throws Exception {
		String username = text(p, "username");
		switch (cmd) {
		case "api/user/register": {
			if (users.containsKey(username))
				throw new Fail(700);
			User u = new User();
			u.id = username;
			u.password = text(p, "password");
			u.token = UUID.randomUUID().toString().replace("-", "");
			users.put(u.id, u);
			return new JSONObject();
		}
		case "api/user/login": {
			User u = users.get(username);
			if (u == null)
				throw new Fail(710);
			String password = text(p, "password");
			if (!password.equals("") && !password.equals(u.password))
				throw new Fail(711);
			if (password.equals("") && !text(p, "token").equals(u.token))
				throw new Fail(712);
			return u.token;
		}
		case "api/report/daily":
			reports.add(new String[] {"daily", username, "" + System.currentTimeMillis()});
			return new JSONObject();
		case "api/report/peruse":
			reports.add(new String[] {"peruse", username, text(p, "starttime"), text(p, "endtime")});
			return new JSONObject();
		}
		User me = users.get(username);
		if (me == null || !me.token.equals(text(p, "token")))
			throw new Fail(712);
		String user = text(p, "user");
		switch (cmd) {
		case "api/user/getinfo": {
			User u = user(user);
			JSONObject o = new JSONObject();
			o.put("name", u.name);
			o.put("description", u.description);
			o.put("image", u.image);
			o.put("followingcount", relations(u.id, true).size());
			o.put("followercount", relations(u.id, false).size());
			o.put("msgcount", messages(m -> m.user.equals(u.id)).size());
			o.put("birthday", u.birthday);
			o.put("constellation", u.constellation);
			return o;
		}
		case "api/user/updateinfo": {
			JSONObject info = new JSONObject(text(p, "info"));
			me.name = info.getString("name");
			me.description = info.getString("description");
			me.birthday = info.getLong("birthday");
			me.constellation = info.getInt("constellation");
			return new JSONObject();
		}
		case "api/user/updateicon":
			me.image = store(file(p));
			return new JSONObject();
		case "api/msg/postmsg": {
			Msg m = newMsg(me, text(p, "text"), text(p, "title"));
			if (p.containsKey("filename")) {
				m.file = store(file(p));
				m.thumb = store(thumbnail(file(p)));
			}
			return new JSONObject();
		}
		case "api/msg/retweetmsg": {
			Msg o = msg(text(p, "msgid"));
			if (!o.retweeted.equals(""))
				o = msg(o.retweeted);
			o.retweetedCount++;
			newMsg(me, text(p, "text"), "").retweeted = "" + o.id;
			return new JSONObject();
		}
		case "api/msg/sharemsg":
			msg(text(p, "msgid")).shares++;
			return new JSONObject();
		case "api/msg/getmsg":
			return json(msg(text(p, "id")));
		case "api/msg/getfile": {
			Part f = files.get(text(p, "filename"));
			if (f == null)
				throw new Fail(404);
			return f;
		}
		case "api/user/getfollowingmsgsbyid": {
			JSONObject o = msgPage(messages(timeline(me)), text(p, "lastid"), text(p, "count"), me.followChanged);
			me.followChanged = false;
			return o;
		}
		case "api/user/getallnewfollowingmsgbyid": {
			JSONObject o = msgList(newer(messages(timeline(me)), text(p, "currid")), 0, me.followChanged);
			me.followChanged = false;
			return o;
		}
		case "api/user/getnewfmsgnum":
			return new JSONObject().put("count", newer(messages(timeline(me)), text(p, "currid")).size());
		case "api/msg/getnmsgbyid":
			return msgPage(messages(m -> true), text(p, "lastid"), text(p, "count"), null);
		case "api/user/getmymsgs":
			return msgPage(messages(m -> m.user.equals(user)), text(p, "lastid"), text(p, "count"), null);
		case "api/user/getmyallnewmsgs":
			return msgList(newer(messages(m -> m.user.equals(user)), text(p, "currid")), 0, null);
		case "api/user/follow":
		case "api/user/unfollow": {
			User u = user(user);
			Rel r = relation(me.id, u.id);
			if (cmd.endsWith("/follow") && r == null) {
				r = new Rel();
				r.from = me.id;
				r.to = u.id;
				r.time = System.currentTimeMillis();
				rels.add(r);
				me.followChanged = true;
			} else if (cmd.endsWith("/unfollow") && r != null) {
				rels.remove(r);
				me.followChanged = true;
			}
			return new JSONObject();
		}
		case "api/user/getfollowinglist": {
			List<Rel> all = relations(user, true);
			return userList("FollowingID", all, 0, true);
		}
		case "api/user/getfollowingByIDandTime":
		case "api/user/getfollowerByIDandTime": {
			boolean following = cmd.contains("following");
			List<Rel> all = relations(user, following);
			int from = relCursor(all, following, text(p, "lastid"), text(p, "time"), true);
			int to = Math.min(all.size(), from + Integer.parseInt(text(p, "count")));
			return userList(following ? "FollowingID" : "FollowerID", all.subList(from, to), to < all.size() ? 1 : 0, following);
		}
		case "api/user/getAllNewfollowingByIDandTime":
		case "api/user/getAllNewfollowerByIDandTime": {
			boolean following = cmd.contains("following");
			List<Rel> all = relations(user, following);
			List<Rel> news = new ArrayList<Rel>(all.subList(0, relCursor(all, following, text(p, "currid"), text(p, "time"), false)));
			Collections.reverse(news);
			return userList(following ? "FollowingID" : "FollowerID", news, 0, following);
		}
		case "api/msg/getncmt": {
			List<Cmt> all = comments(text(p, "msgid"));
			int from = older(all, text(p, "lastid"));
			int to = Math.min(all.size(), from + Integer.parseInt(text(p, "count")));
			return cmtList(all.subList(from, to), to < all.size() ? 1 : 0);
		}
		case "api/msg/getallnewcmt": {
			return cmtList(newer(comments(text(p, "msgid")), text(p, "currid")), 0);
		}
		case "api/cmt/postcmt": {
			Msg m = msg(text(p, "msgid"));
			Cmt c = new Cmt();
			c.id = nextId++;
			c.msg = m.id;
			c.user = me.id;
			c.text = text(p, "text");
			c.time = System.currentTimeMillis();
			cmts.add(c);
			m.cmtCount++;
			return new JSONObject();
		}
		}
		throw new Fail(404);
	}

	// ---- store ----

	private User user(String id) {
		User u = users.get(id);
		if (u == null)
			throw new Fail(404);
		return u;
	}

	private Msg msg(String id) {
		for (Msg m : msgs)
			if (("" + m.id).equals(id))
				return m;
		throw new Fail(404);
	}

	private Msg newMsg(User me, String text, String title) {
		Msg m = new Msg();
		m.id = nextId++;
		m.time = System.currentTimeMillis();
		m.user = me.id;
		m.text = text;
		m.title = title;
		msgs.add(m);
		return m;
	}

	/** newest first */
	private List<Msg> messages(Predicate<Msg> which) {
		List<Msg> l = new ArrayList<Msg>();
		for (Msg m : msgs)
			if (which.test(m))
				l.add(0, m);
		return l;
	}

	private Predicate<Msg> timeline(User me) {
		return m -> m.user.equals(me.id) || relation(me.id, m.user) != null;
	}

	/** of a newest-first list, the items newer than the cursor, oldest first ("": all) */
	private static <T extends Item> List<T> newer(List<T> all, String currid) {
		List<T> l = new ArrayList<T>();
		for (T t : all)
			if (currid.equals("") || t.id > Long.parseLong(currid))
				l.add(0, t);
		return l;
	}

	/** index in a newest-first list where the items older than the cursor begin ("": 0) */
	private static int older(List<? extends Item> all, String lastid) {
		int i = 0;
		while (!lastid.equals("") && i < all.size() && all.get(i).id >= Long.parseLong(lastid))
			i++;
		return i;
	}

	private List<Cmt> comments(String msgid) {
		List<Cmt> l = new ArrayList<Cmt>();
		for (Cmt c : cmts)
			if (("" + c.msg).equals(msgid))
				l.add(0, c);
		return l;
	}

	private Rel relation(String from, String to) {
		for (Rel r : rels)
			if (r.from.equals(from) && r.to.equals(to))
				return r;
		return null;
	}

	/** the users "id" follows (following) or its followers, newest relation first */
	private List<Rel> relations(String id, boolean following) {
		List<Rel> l = new ArrayList<Rel>();
		for (Rel r : rels)
			if ((following ? r.from : r.to).equals(id))
				l.add(0, r);
		return l;
	}

	/** index in a newest-first list where the items older than the cursor (id, time) begin */
	private static int relCursor(List<Rel> all, boolean following, String id, String time, boolean older) {
		if (id.equals(""))
			return older ? 0 : all.size();
		long t = Long.parseLong(time);
		for (int i = 0; i < all.size(); i++)
			if ((following ? all.get(i).to : all.get(i).from).equals(id) && all.get(i).time == t)
				return older ? i + 1 : i;
		int i = 0;
		while (i < all.size() && all.get(i).time >= t)
			i++;
		return i;
	}

	private String store(Part f) {
		String id = "f" + nextId++;
		if (f.type == null)
			f.type = "application/octet-stream";
		files.put(id, f);
		return id;
	}

	private static Part file(Map<String, Part> p) {
		Part f = p.get("filename");
		if (f == null)
			throw new Fail(400);
		return f;
	}

	/** a small JPEG of the picture; a picture that can't be decoded is its own thumbnail */
	private static Part thumbnail(Part pic) throws IOException {
		BufferedImage src;
		try {
			src = ImageIO.read(new ByteArrayInputStream(pic.data));
		} catch (Exception e) {
			src = null;
		}
		if (src == null)
			return pic;
		double k = Math.min(1.0, (double) THUMB / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) (src.getWidth() * k)), h = Math.max(1, (int) (src.getHeight() * k));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				t.setRGB(x, y, src.getRGB(x * src.getWidth() / w, y * src.getHeight() / h));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream io = new MemoryCacheImageOutputStream(out);
		ImageIO.write(t, "jpg", io);
		io.close();
		Part p = new Part();
		p.data = out.toByteArray();
		p.type = "image/jpeg";
		return p;
	}

	// ---- answers ----

	private JSONObject json(Msg m) throws Exception {
		JSONObject o = new JSONObject();
		o.put("msgid", "" + m.id);
		o.put("username", m.user);
		o.put("nickname", users.get(m.user).name);
		o.put("text", m.text);
		o.put("title", m.title);
		o.put("time", m.time);
		o.put("filename", m.file);
		o.put("imagethumb", m.thumb);
		o.put("cmtcount", m.cmtCount);
		o.put("retweetedid", m.retweeted);
		o.put("retweetedCount", m.retweetedCount);
		return o;
	}

	/** {outer:{inner:[{"count":"{count,result,...}"},{prefix0:"<json>"},...]}} */
	private static JSONObject list(String outer, String inner, String prefix, JSONObject count, List<JSONObject> items)
			throws Exception {
		JSONArray a = new JSONArray();
		a.put(new JSONObject().put("count", count.toString()));
		for (int i = 0; i < items.size(); i++)
			a.put(new JSONObject().put(prefix + i, items.get(i).toString()));
		return new JSONObject().put(outer, new JSONObject().put(inner, a));
	}

	private static JSONObject count(int count, int result, Boolean changed) throws Exception {
		JSONObject c = new JSONObject().put("count", count).put("result", result);
		if (changed != null)
			c.put("isFollowedUserChanged", changed ? 1 : 0);
		return c;
	}

	/** a newest-first page of up to count messages older than lastid */
	private JSONObject msgPage(List<Msg> all, String lastid, String count, Boolean changed) throws Exception {
		int from = older(all, lastid);
		int to = Math.min(all.size(), from + Integer.parseInt(count));
		return msgList(all.subList(from, to), to < all.size() ? 1 : 0, changed);
	}

	private JSONObject msgList(List<Msg> l, int result, Boolean changed) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Msg m : l)
			items.add(json(m));
		return list("msg", "msglist", "msg", count(l.size(), result, changed), items);
	}

	private JSONObject userList(String outer, List<Rel> l, int result, boolean following) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Rel r : l) {
			User u = users.get(following ? r.to : r.from);
			items.add(new JSONObject().put("id", u.id).put("name", u.name).put("image", u.image).put("time", r.time));
		}
		return list(outer, "userlist", "user", count(l.size(), result, null), items);
	}

	private JSONObject cmtList(List<Cmt> l, int result) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Cmt c : l)
			items.add(new JSONObject().put("cmtid", "" + c.id).put("username", c.user)
					.put("nickname", users.get(c.user).name).put("text", c.text)
					.put("msgid", "" + c.msg).put("time", c.time));
		return list("cmt", "cmtlist", "cmt", count(l.size(), result, null), items);
	}

	/** latlng=<lat>,<lng>: the nearest place of the table */
	static JSONObject geocode(String query) throws Exception {
		String latlng = "";
		for (String kv : (query == null ? "" : query).split("&"))
			if (kv.startsWith("latlng="))
				latlng = URLDecoder.decode(kv.substring(7), "UTF-8");
		String[] ll = latlng.split(",");
		double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
		Object[] best = null;
		double bestD = Double.MAX_VALUE;
		for (Object[] place : PLACES) {
			double dy = (Double) place[1] - lat, dx = ((Double) place[2] - lng) * Math.cos(Math.toRadians(lat));
			if (dx * dx + dy * dy < bestD) {
				bestD = dx * dx + dy * dy;
				best = place;
			}
		}
		// Always answers status OK with exactly one result, the nearest of eight fixed places,
		// whereas a real reverse geocoder gives the address of the point itself.
		return new JSONObject().put("status", "OK")
				.put("results", new JSONArray().put(new JSONObject().put("formatted_address", best[0])));
	}
}
