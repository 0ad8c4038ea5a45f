/*
 * Construction reads every data file once, computing the checksum and timestamps and filling the
 * sections, editions, images and users; start then serves each request on a daemon thread from a
 * cached pool. handle records the URI, merges the query with any POST form parameters, and
 * dispatches by host. tinyurl.com goes to the short-URL table; the app's host or localhost goes to
 * route, which resolves the user, the edition and the page before switching on the path. The
 * mutable maps are concurrent because every handler thread shares them.
 */
package stubserver;

import Configs.Configs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import garriRel.Utils.Encryptor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: a JDK HttpServer on 127.0.0.1, reached through
 * the http.proxyHost/http.proxyPort setting, so every request comes with an absolute URI and the
 * server answers by host and path. Replies are computed from the data folder (config.txt,
 * editions.txt, images.txt, users.txt) and from the request; sessions, logins, purchases,
 * favourites and short URLs live in memory. Images, PDFs and tar.gz sections are made on the fly.
 */
public class StubServer {

	static final String HOST = "apps.newsreader.example", BASE = "http://" + HOST;
	static final String KEY = Configs.KEY.toString(), COOKIE = "VNPSESSION";
	static final String JSON = "application/json; charset=UTF-8", XML = "text/xml; charset=UTF-8",
			HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";

	/** A "[kind id attr=value ...]" block of config.txt with its "key = value" lines. */
	static class Section {
		String kind, id = "";
		final Map<String, String> attrs = new LinkedHashMap<String, String>(), vals = new LinkedHashMap<String, String>();
	}

	/** An edition row of editions.txt. */
	static class Ed {
		String dir, key, price, label, desc;
		int pages;
		boolean free, homePurchase;
	}

	private final File dataDir;
	private final List<Section> sections = new ArrayList<Section>();
	private final Map<String, String> headings = new LinkedHashMap<String, String>();
	private final List<Ed> editions = new ArrayList<Ed>();
	private final Map<String, String[]> images = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	private final Map<String, Set<String>> owned = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, List<String>> favourites = new ConcurrentHashMap<String, List<String>>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> appsns = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tiny = new ConcurrentHashMap<String, String>();
	private final Set<String> orders = ConcurrentHashMap.newKeySet();
	/** Every request's URI, in arrival order (tests read what the app asked for). */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final AtomicInteger nextId = new AtomicInteger(100);
	private final SecureRandom random = new SecureRandom();
	private String checksum;
	private long timestamp, imagesTimestamp;
	private HttpServer server;
	private ExecutorService executor;

	/** On the folder named by the system property stubserver.data, else stubs/server/data. */
	public StubServer() throws IOException {
		this(new File(System.getProperty("stubserver.data", "stubs/server/data")));
	}

	public StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		load();
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Starts on the port given as first argument (0 or none: any free one) and prints it. */
	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("StubServer on 127.0.0.1:" + s.getPort() + " (data " + s.dataDir + "); use it as HTTP proxy");
	}

	// ---------------------------------------------------------------- data

	/** Checksum = MD5 of the data files' names and bytes; timestamp = their latest change, in seconds. */
	private void load() throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new IOException(e);
		}
		File[] files = dataDir.listFiles(File::isFile);
		if (files == null) throw new IOException("no data folder " + dataDir);
		Arrays.sort(files);
		for (File f : files) {
			md5.update(f.getName().getBytes(StandardCharsets.UTF_8));
			md5.update(Files.readAllBytes(f.toPath()));
			timestamp = Math.max(timestamp, f.lastModified() / 1000);
		}
		checksum = String.format("%032x", new java.math.BigInteger(1, md5.digest()));
		imagesTimestamp = new File(dataDir, "images.txt").lastModified() / 1000;
		Section cur = null;
		for (String line : lines("config.txt")) {
			if (line.startsWith("[")) {
				cur = new Section();
				for (String w : line.substring(1, line.length() - 1).trim().split("\\s+")) {
					int eq = w.indexOf('=');
					if (eq > 0) cur.attrs.put(w.substring(0, eq), w.substring(eq + 1));
					else if (cur.kind == null) cur.kind = w;
					else cur.id = w;
				}
				sections.add(cur);
			} else {
				int eq = line.indexOf('=');
				cur.vals.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		for (Map.Entry<String, String> h : section("edizioni").vals.entrySet()) headings.put(h.getKey(), h.getValue());
		for (String[] r : rows("editions.txt")) {
			Ed e = new Ed();
			e.dir = r[0];
			e.key = r[1];
			e.pages = Integer.parseInt(r[2]);
			e.price = r[3];
			e.free = r[4].equals("yes");
			e.homePurchase = Boolean.parseBoolean(r[5]);
			e.label = r[6];
			e.desc = r[7];
			editions.add(e);
		}
		for (String[] r : rows("images.txt")) images.put(r[0], r);
		for (String[] r : rows("users.txt")) {
			users.put(r[0], new String[] {r[1], r[2]});
			nextId.set(Math.max(nextId.get(), Integer.parseInt(r[2])));
			for (String k : r[3].split("\\s*,\\s*")) if (!k.isEmpty()) owned(r[2]).add(k);
			for (String k : r[4].split("\\s*,\\s*")) if (!k.isEmpty()) favourites(r[2]).add(k);
		}
	}

	private List<String> lines(String file) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String l : Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.trim().startsWith("#")) out.add(l.trim());
		return out;
	}

	private List<String[]> rows(String file) throws IOException {
		List<String[]> out = new ArrayList<String[]>();
		for (String l : lines(file)) out.add(Arrays.copyOf(l.split("\\s*\\|\\s*", -1), 8));
		return out;
	}

	private Section section(String kind) {
		for (Section s : sections) if (s.kind.equals(kind)) return s;
		return new Section();
	}

	private String conf(String key) {
		return section("conf").vals.get(key);
	}

	private Ed edition(String dir, String key) {
		for (Ed e : editions) if (e.dir.equals(dir) && e.key.equals(key)) return e;
		return null;
	}

	private Set<String> owned(String user) {
		return owned.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
	}

	private List<String> favourites(String user) {
		return favourites.computeIfAbsent(user, u -> new CopyOnWriteArrayList<String>());
	}

	private boolean readable(Ed e, String user) {
		return e.free || owned(user).contains(e.dir + "/" + e.key);
	}

	// ---------------------------------------------------------------- http

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			requests.add(uri.toString());
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			Map<String, String> q = params(uri.getRawQuery());
			if (ex.getRequestMethod().equals("POST"))
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = uri.getPath().length() > 1 ? uri.getPath().replaceFirst("/$", "") : uri.getPath();
			if (host.equals("tinyurl.com")) tinyUrl(ex, uri, path);
			else if (host.equals(HOST) || host.equals("localhost")) route(ex, path, q);
			else send(ex, 404, TEXT, "unknown host " + host);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, TEXT, e.toString());
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String user = user(ex, q);
		Ed ed = edition(q.getOrDefault("testata", ""), q.getOrDefault("key", q.getOrDefault("data", "")));
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		if (path.startsWith("/img/")) {
			String[] r = images.get(path.substring(5).replace(".png", ""));
			if (r == null) send(ex, 404, TEXT, "no image");
			else {
				String[] wh = r[1].split("x");
				send(ex, 200, "image/png", Media.image(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), r[2], r[0], false, r[3].isEmpty() ? new String[0] : new String[] {r[3]}));
			}
			return;
		}
		if ((path.equals("/edizione") || path.equals("/pdf") || path.equals("/articoli") || path.equals("/articolo")
				|| path.equals("/thumb") || path.equals("/section")) && (ed == null || page < 1 || page > ed.pages)) {
			send(ex, 404, TEXT, "no such edition or page");
			return;
		}
		switch (path) {
		case "/appfirststart": {
			Map<String, String> f = section("first").vals;
			boolean otherVersion = !f.get("appStoreVersion").equals(q.get("versionBuild"));
			send(ex, 200, JSON, new JSONObject().put("appStoreVersion", f.get("appStoreVersion")).put("appStoreLink", f.get("appStoreLink"))
					.put("newVersionMessage", otherVersion ? f.get("newVersionMessage") : "").put("urlPushService", f.get("urlPushService"))
					.put("confLink", f.get("confLink")).toString());
			break;
		}
		case "/conf":
			send(ex, 200, XML, configXml(checksum.equals(q.get("checksum"))));
			break;
		case "/versioning": {
			// every image when the app's timestamp is older than images.txt, else none
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<versioning timestamp=\"" + timestamp + "\">\n");
			if (parseLong(q.get("ts")) < imagesTimestamp)
				for (String id : images.keySet()) x.append(resource(id, BASE + "/img/" + id + ".png"));
			send(ex, 200, XML, x.append("</versioning>\n").toString());
			break;
		}
		case "/session": {
			String s = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			sessions.put(s, "0");
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s + "; Path=/");
			send(ex, 200, TEXT, s);
			break;
		}
		case "/checklogin": {
			String id = appsns.getOrDefault(q.getOrDefault("appsn", ""), "0");
			send(ex, 200, JSON, new JSONObject().put("isLogged", String.valueOf(!id.equals("0")))
					.put("userId", Encryptor.encryptAes(id, KEY)).toString());
			break;
		}
		case "/loginid":
			send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login><userid value=\""
					+ esc(Encryptor.encryptAes(sessionUser(ex, q), KEY + session(ex, q))) + "\"/></login>\n");
			break;
		case "/login":
		case "/registrazione":
			account(ex, q, path);
			break;
		case "/logout": {
			String s = session(ex, q);
			String id = s == null ? null : sessions.put(s, "0");
			if (id != null) appsns.values().removeIf(id::equals);
			account(ex, q, path);
			break;
		}
		case "/myaccount":
			account(ex, q, path);
			break;
		case "/googleplay/completed":
			send(ex, 200, JSON, completed(user, q).toString());
			break;
		case "/googleplay/restore": {
			int n = 0;
			JSONArray list = new JSONArray(q.getOrDefault("purchasesToRestore", "[]"));
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject receipt = new JSONObject(list.get(i).toString());
					JSONObject payload = new JSONObject(receipt.optString("developerPayload", "{}"));
					Ed e = edition(payload.optString("heading"), payload.optString("edition"));
					if (e != null && receipt.optString("productId").equals(productId(e)) && receipt.optInt("purchaseState", 0) == 0) {
						owned(user).add(e.dir + "/" + e.key);
						n++;
					}
				} catch (JSONException unreadable) {
					// not a receipt: not restored
				}
			}
			send(ex, 200, JSON, new JSONObject().put("status", n > 0 ? "OK" : "KO").put("restored", n)
					.put("message", n > 0 ? "Acquisti ripristinati: " + n + "." : "Nessun acquisto da ripristinare.").toString());
			break;
		}
		case "/autodownload": {
			// per heading, the newest edition the user may read
			JSONArray out = new JSONArray();
			for (String dir : headings.keySet()) {
				Ed best = null;
				for (Ed e : editions)
					if (e.dir.equals(dir) && readable(e, user) && (best == null || e.key.compareTo(best.key) > 0)) best = e;
				if (best != null) out.put(new JSONObject().put("name", dir).put("date", best.key)
						.put("url", BASE + "/section?testata=" + dir + "&data=" + best.key));
			}
			send(ex, 200, JSON, out.toString());
			break;
		}
		case "/section": {
			int block = Math.max(1, Integer.parseInt(q.getOrDefault("blockSize", "4")));
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			for (int p = 1; p <= ed.pages; p++) {
				entries.put(ed.key + "_" + ed.dir + "_" + p + ".jpg", thumb(ed, p, true));
				entries.put(ed.key + "_" + ed.dir + "_" + p + ".json", articles(ed, p).toString().getBytes(StandardCharsets.UTF_8));
			}
			for (int p = 1; p <= ed.pages; p += block) entries.put(ed.key + "_" + ed.dir + "_" + p + ".pdf", pdf(ed, p, Math.min(p + block - 1, ed.pages)));
			send(ex, 200, "application/x-gzip", Media.tgz(entries));
			break;
		}
		case "/edizioni": {
			JSONArray out = new JSONArray();
			for (Ed e : editions) if (e.dir.equals(q.get("testata"))) out.put(editionJson(e, user));
			send(ex, 200, JSON, out.toString());
			break;
		}
		case "/edizione":
			send(ex, 200, JSON, editionJson(ed, user).toString());
			break;
		case "/pdf":
			if (page > 1 && !readable(ed, user)) send(ex, 403, TEXT, "edition not bought: only page 1 is free");
			else send(ex, 200, "application/pdf", pdf(ed, page, page));
			break;
		case "/articoli":
			send(ex, 200, JSON, articles(ed, page).toString());
			break;
		case "/articolo":
			// the app reads the article as an HTML request and parses the body as JSON
			send(ex, 200, HTML, article(ed, page, Integer.parseInt(q.getOrDefault("n", "1"))).toString());
			break;
		case "/thumb":
			send(ex, 200, "image/png", thumb(ed, q.containsKey("page") ? page : 0, false));
			break;
		case "/preferiti": {
			List<String> favs = favourites(user);
			String[] add = q.getOrDefault("add", "").split("/");
			if (add.length > 1 && edition(add[0], add[1]) != null && !favs.contains(q.get("add"))) favs.add(q.get("add"));
			favs.remove(q.getOrDefault("remove", ""));
			JSONArray out = new JSONArray();
			for (String f : favs) {
				String[] k = f.split("/");
				Ed e = edition(k[0], k[1]);
				if (e == null) continue;
				JSONObject o = new JSONObject().put("key", e.key).put("testata", e.dir);
				if (k.length > 2) o.put("label", e.label + " - pag. " + k[2]).put("thumb", thumbUrl(e, Integer.parseInt(k[2]))).put("page", Integer.parseInt(k[2]));
				else o.put("label", e.label).put("thumb", thumbUrl(e, 0));
				out.put(o);
			}
			send(ex, 200, JSON, out.toString());
			break;
		}
		case "/acquistate": {
			JSONArray out = new JSONArray();
			for (Ed e : editions) if (owned(user).contains(e.dir + "/" + e.key)) out.put(editionJson(e, user));
			send(ex, 200, JSON, out.toString());
			break;
		}
		case "/template":
			send(ex, 200, HTML, "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
					+ "<p><small>$occhiello</small></p><h1>$titolo</h1><h3>$sottotitolo</h3><p><i>$sezione - $firma</i></p>"
					+ "<div>$testo</div><audio id=\"a\" src=\"$srcaudio\" data-on=\"$isaudio\" data-playing=\"$wasPlaying\"></audio></body></html>");
			break;
		case "/shop":
			shop(ex, user, edition(q.getOrDefault("heading", ""), q.getOrDefault("edition", "")));
			break;
		case "/ricerca":
			search(ex, q, user);
			break;
		case "/info": {
			StringBuilder b = new StringBuilder("<p>" + esc(conf("nome")) + ", versione " + esc(conf("versione")) + ".</p><ul>");
			for (String dir : headings.keySet()) b.append("<li>").append(esc(headingLabel(dir))).append("</li>");
			send(ex, 200, HTML, page("Info", b + "</ul><p><a href=\"" + esc(conf("web")) + "\">Sito web</a></p>"));
			break;
		}
		case "/ultimaora":
		case "/minifeed":
		case "/homeweb": {
			StringBuilder b = new StringBuilder();
			for (String dir : headings.keySet())
				for (Ed e : editions)
					if (e.dir.equals(dir)) {
						b.append("<p><img src=\"").append(esc(thumbUrl(e, 0))).append("\" height=\"60\"> <b>").append(esc(headingLabel(dir)))
								.append("</b> ").append(date(e.key)).append(": ").append(esc(e.desc)).append("</p>");
						break;
					}
			send(ex, 200, HTML, page(path.equals("/ultimaora") ? "Ultima ora" : path.equals("/minifeed") ? "" : "Vetrina", b.toString()));
			break;
		}
		default:
			send(ex, 404, TEXT, "no such path " + path);
		}
	}

	// ---------------------------------------------------------------- config

	private String configXml(boolean unchanged) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n<checksum>")
				.append(unchanged ? "ok" : checksum).append("</checksum>\n<timestamp>").append(timestamp).append("</timestamp>\n");
		if (unchanged) return x.append("</config>\n").toString();
		x.append("<conf>\n");
		for (Map.Entry<String, String> c : section("conf").vals.entrySet()) {
			String k = c.getKey(), v = c.getValue();
			if (k.equals("page") || k.equals("thumb"))
				x.append("<" + k + " width=\"" + v.split("x")[0] + "\" height=\"" + v.split("x")[1] + "\"/>\n");
			else if (Arrays.asList("fileversioning", "getSession", "accountCheck", "stats").contains(k))
				x.append("<" + k + " value=\"" + esc(v) + "\"/>\n");
			else x.append("<" + k + ">" + esc(v) + "</" + k + ">\n");
		}
		for (Map.Entry<String, String> c : section("colours").vals.entrySet()) x.append(resource(c.getKey(), c.getValue()));
		x.append("<edizioni").append(attrs(section("edizioni").attrs)).append(">\n");
		for (Map.Entry<String, String> h : headings.entrySet()) {
			String[] v = h.getValue().split("\\s*\\|\\s*");
			x.append("<edizione dir=\"" + esc(h.getKey()) + "\" value=\"" + esc(v[0]) + "\" homePurchase=\"" + v[1] + "\"/>\n");
		}
		x.append("</edizioni>\n<mobileOperatorsWithWrongContentLength>\n");
		for (Map.Entry<String, String> o : section("operators").vals.entrySet()) {
			String[] mm = o.getValue().split("\\s+");
			x.append("<operator name=\"" + esc(o.getKey()) + "\" mcc=\"" + mm[0] + "\" mnc=\"" + mm[1] + "\"/>\n");
		}
		x.append("</mobileOperatorsWithWrongContentLength>\n</conf>\n<tabs>\n");
		// the app skips each tab's first resource: it is the tab's icon, which comes with the versioning
		for (Section t : sections) if (t.kind.equals("tab")) x.append(tab(t, resource("tab" + t.id, BASE + "/img/tab" + t.id + ".png")));
		x.append("</tabs>\n<views>\n");
		for (Section v : sections)
			if (v.kind.equals("view")) {
				x.append("<view id=\"" + esc(v.id) + "\"" + attrs(v.attrs) + ">\n");
				// $port: this server on localhost, for the one client that ignores the proxy setting
				for (Map.Entry<String, String> r : v.vals.entrySet()) x.append(resource(r.getKey(), r.getValue().replace("$port", "" + getPort())));
				x.append("</view>\n");
			}
		for (Section t : sections) if (t.kind.equals("sfoglio")) x.append(tab(t, ""));
		return x.append("</views>\n</config>\n").toString();
	}

	private String tab(Section t, String first) {
		StringBuilder x = new StringBuilder("<tab id=\"" + esc(t.id) + "\"" + attrs(t.attrs) + ">\n" + first);
		for (Map.Entry<String, String> r : t.vals.entrySet()) x.append(resource(r.getKey(), r.getValue()));
		return x.append("</tab>\n").toString();
	}

	private static String resource(String id, String value) {
		return "<resource id=\"" + esc(id) + "\" value=\"" + esc(value) + "\"/>\n";
	}

	private static String attrs(Map<String, String> a) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : a.entrySet()) b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		return b.toString();
	}

	// ---------------------------------------------------------------- editions

	private String headingLabel(String dir) {
		return headings.getOrDefault(dir, dir).split("\\|")[0].trim();
	}

	private static String productId(Ed e) {
		return e.dir + "." + e.key;
	}

	private static String date(String key) {
		return key.substring(4, 6) + "/" + key.substring(2, 4) + "/20" + key.substring(0, 2);
	}

	private static String thumbUrl(Ed e, int page) {
		return BASE + "/thumb?key=" + e.key + "&testata=" + e.dir + (page > 0 ? "&page=" + page : "");
	}

	private JSONObject editionJson(Ed e, String user) throws Exception {
		return new JSONObject().put("key", e.key).put("testata", e.dir).put("label", e.label).put("description", e.desc)
				.put("thumb", thumbUrl(e, 0)).put("price", "€ " + e.price).put("consultabile", readable(e, user))
				.put("homePurchase", e.homePurchase).put("lastPage", e.pages);
	}

	/** Page 0 is the cover. */
	private byte[] thumb(Ed e, int page, boolean jpg) throws IOException {
		String[] wh = conf("thumb").split("x");
		return Media.image(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), "rect", e.dir + e.key + page, jpg,
				headingLabel(e.dir), date(e.key), page > 0 ? "Pagina " + page : "Copertina");
	}

	private byte[] pdf(Ed e, int from, int to) {
		List<String[]> pages = new ArrayList<String[]>();
		for (int p = from; p <= to; p++)
			pages.add(new String[] {headingLabel(e.dir), e.label + " del " + date(e.key), "Pagina " + p + " di " + e.pages, e.desc});
		String[] wh = conf("page").split("x");
		return Media.pdf(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), pages);
	}

	private JSONArray articles(Ed e, int page) throws Exception {
		return new JSONArray().put(article(e, page, 1)).put(article(e, page, 2));
	}

	private JSONObject article(Ed e, int page, int n) throws Exception {
		String titolo = "Articolo " + n + " di pagina " + page, testo = "Testo dell'articolo " + n + " a pagina " + page + " di " + e.label + ": " + e.desc;
		// an app on a versione 3 configuration reads titolo and testo as Base64 (UTF-8)
		if (conf("versione").startsWith("3")) {
			titolo = java.util.Base64.getEncoder().encodeToString(titolo.getBytes(StandardCharsets.UTF_8));
			testo = java.util.Base64.getEncoder().encodeToString(testo.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject().put("id", e.key + "-" + page + "-" + n).put("titolo", titolo)
				.put("occhiello", e.label).put("sottotitolo", headingLabel(e.dir) + ", " + date(e.key)).put("sezione", n == 1 ? "Cronaca" : "Cultura")
				.put("firma", "Redazione").put("testo", testo)
				.put("mp3", "").put("shareTitle", e.dir + "_" + e.key + "_" + page + "_" + n).put("shareThumb", thumbUrl(e, page))
				.put("url", BASE + "/articolo?key=" + e.key + "&testata=" + e.dir + "&page=" + page + "&n=" + n)
				.put("shareLink", conf("web") + e.dir + "/" + e.key + "/" + page + "/" + n);
	}

	// ---------------------------------------------------------------- users and purchases

	private String session(HttpExchange ex, Map<String, String> q) {
		if (q.containsKey("session")) return q.get("session");
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
			for (String c : h.split("[;,]"))
				if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1).replace("\"", "");
		return null;
	}

	private String sessionUser(HttpExchange ex, Map<String, String> q) {
		String s = session(ex, q);
		return s == null ? "0" : sessions.getOrDefault(s, "0");
	}

	/**
	 * The user of a request: an encrypted id in the user/userId parameter or the userId header
	 * (DES as the app's DesEncryptor, or AES as Cypher), else the session's login, else "0".
	 */
	private String user(HttpExchange ex, Map<String, String> q) {
		for (String enc : new String[] {q.get("user"), q.get("userId"), ex.getRequestHeaders().getFirst("userId")}) {
			if (enc == null || enc.isEmpty()) continue;
			enc = enc.replace(' ', '+');
			for (String id : new String[] {des(enc), Encryptor.decryptAes(enc, KEY), Encryptor.decryptAes(enc, KEY + session(ex, q))})
				for (String[] u : users.values()) if (u[1].equals(id)) return id;
		}
		return sessionUser(ex, q);
	}

	/** DesEncryptor keys with the first 8 bytes of KEY + something, which are KEY's own. */
	private static String des(String enc) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
			return new String(c.doFinal(Encryptor.decode(enc)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The receipt must be for the payload's product, carry the same payload, be paid and new. */
	private JSONObject completed(String user, Map<String, String> q) throws Exception {
		JSONObject payload, receipt;
		try {
			payload = new JSONObject(q.getOrDefault("payload", ""));
			receipt = new JSONObject(q.getOrDefault("receipt", ""));
		} catch (JSONException unreadable) {
			payload = receipt = null;
		}
		Ed e = payload == null ? null : edition(payload.optString("heading"), payload.optString("edition"));
		String why = payload == null ? "ricevuta illeggibile" : e == null ? "edizione sconosciuta"
				: !productId(e).equals(payload.optString("purchaseProductID")) || !productId(e).equals(receipt.optString("productId")) ? "prodotto errato"
				: !receipt.optString("developerPayload").equals(q.get("payload")) ? "ricevuta di un altro acquisto"
				: receipt.optInt("purchaseState", 0) != 0 ? "acquisto non pagato"
				: receipt.optString("orderId").isEmpty() || !orders.add(receipt.optString("orderId")) ? "ordine mancante o già registrato" : null;
		if (why != null) return new JSONObject().put("status", "KO").put("message", "Acquisto non valido: " + why + ".").put("link", "");
		owned(user).add(e.dir + "/" + e.key);
		return new JSONObject().put("status", "OK").put("message", "Acquisto completato: " + e.label + " del " + date(e.key) + ".").put("link", "shop://Home");
	}

	/** MyAccount, login, logout and registration: the page shows the session's state after the post. */
	private void account(HttpExchange ex, Map<String, String> q, String path) throws IOException {
		String s = session(ex, q), error = null;
		if (s == null) {
			s = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s + "; Path=/");
		}
		String name = q.getOrDefault("user", ""), password = q.getOrDefault("password", "");
		// a web view sends the appSerialNumber header with the page only: the form carries it on
		String appsn = ex.getRequestHeaders().getFirst("appSerialNumber");
		appsn = appsn != null ? appsn : q.get("appsn");
		if (ex.getRequestMethod().equals("POST")) {
			if (path.equals("/registrazione")) {
				if (name.isEmpty() || password.isEmpty() || users.putIfAbsent(name, new String[] {password, String.valueOf(nextId.incrementAndGet())}) != null)
					error = "Nome utente non valido o già in uso.";
			} else if (!users.containsKey(name) || !users.get(name)[0].equals(password)) error = "Utente o password errati.";
			if (error == null) {
				sessions.put(s, users.get(name)[1]);
				if (appsn != null) appsns.put(appsn, users.get(name)[1]);
			}
		}
		String id = sessions.getOrDefault(s, "0");
		String body;
		if (!id.equals("0") && error == null) {
			String who = "";
			for (Map.Entry<String, String[]> u : users.entrySet()) if (u.getValue()[1].equals(id)) who = u.getKey();
			String link = "inapp://login?userId=" + URLEncoder.encode(Encryptor.encryptAes(id, KEY), "UTF-8");
			body = "<p>Accesso eseguito come <b>" + esc(who) + "</b>.</p><p><a id=\"app\" href=\"" + link + "\">Continua nell'app</a></p>"
					+ "<p><a href=\"" + BASE + "/logout\">Esci</a></p>";
		} else {
			boolean reg = path.equals("/registrazione");
			body = (error == null ? "" : "<p class=\"error\">" + error + "</p>") + "<form method=\"post\" action=\"" + BASE + (reg ? "/registrazione" : "/login") + "\">"
					+ "<p>Utente <input name=\"user\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
					+ (appsn == null ? "" : "<input type=\"hidden\" name=\"appsn\" value=\"" + esc(appsn) + "\">")
					+ "<p><input type=\"submit\" value=\"" + (reg ? "Registrati" : "Accedi") + "\"></p></form>"
					+ (reg ? "" : "<p><a href=\"" + BASE + "/registrazione\">Registrati</a></p>");
		}
		send(ex, 200, HTML, page(path.equals("/registrazione") ? "Registrazione" : "Il mio account", body));
	}

	private void shop(HttpExchange ex, String user, Ed only) throws IOException {
		StringBuilder b = new StringBuilder();
		for (Ed e : editions) {
			if (only != null && e != only) continue;
			b.append("<p><b>").append(esc(headingLabel(e.dir))).append("</b> ").append(date(e.key)).append(" - ").append(esc(e.label)).append(": ");
			if (readable(e, user)) b.append("già disponibile");
			else b.append("<a href=\"inappbilling://buy?productId=" + productId(e) + "&amp;edition=" + e.key + "&amp;heading=" + e.dir
					+ "&amp;consumable=false\">Acquista a € " + e.price + "</a>");
			b.append("</p>");
		}
		send(ex, 200, HTML, page("Negozio", b + "<p><a href=\"inappbilling://restore\">Ripristina acquisti</a></p>"));
	}

	/** Editions whose heading, label or description hold the query, in the heading and date range. */
	private void search(HttpExchange ex, Map<String, String> q, String user) throws IOException {
		String query = q.getOrDefault("query", "").toLowerCase(), testata = q.getOrDefault("testata", "");
		String dal = day(q.get("dal")), al = day(q.get("al"));
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (Ed e : editions) {
			String text = (headingLabel(e.dir) + " " + e.label + " " + e.desc).toLowerCase();
			if (!text.contains(query) || (!testata.isEmpty() && !testata.equals(e.dir)) || (dal != null && e.key.compareTo(dal) < 0)
					|| (al != null && e.key.compareTo(al) > 0)) continue;
			n++;
			b.append("<li>").append(esc(headingLabel(e.dir))).append(" ").append(date(e.key)).append(": ").append(esc(e.label)).append(" - ").append(esc(e.desc));
			if (!readable(e, user)) b.append(" <a href=\"shop://Shop?edition=" + e.key + "&amp;heading=" + e.dir + "\">Acquista</a>");
			b.append("</li>");
		}
		send(ex, 200, HTML, page("Risultati", "<p>" + n + " risultati per \"" + esc(query) + "\" (" + esc(q.getOrDefault("type", "")) + ")</p><ul>" + b + "</ul>"));
	}

	/** yyMMdd from yyMMdd, dd/MM/yyyy or yyyy-MM-dd; null for anything else (no bound). */
	private static String day(String d) {
		if (d == null) return null;
		if (d.matches("\\d{6}")) return d;
		if (d.matches("\\d{2}/\\d{2}/\\d{4}")) return d.substring(8, 10) + d.substring(3, 5) + d.substring(0, 2);
		if (d.matches("\\d{4}-\\d{2}-\\d{2}")) return d.substring(2, 4) + d.substring(5, 7) + d.substring(8, 10);
		return null;
	}

	/** api-create.php?url=<long URL, as is or encoded> gives a short URL from the long one's CRC; the short one redirects. */
	private void tinyUrl(HttpExchange ex, URI uri, String path) throws IOException {
		String raw = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		if (path.equals("/api-create.php") && raw.startsWith("url=")) {
			String url = raw.substring(4);
			if (url.matches("(?i)https?%3A.*")) url = URLDecoder.decode(url, "UTF-8");
			CRC32 crc = new CRC32();
			crc.update(url.getBytes(StandardCharsets.UTF_8));
			String code = Long.toString(crc.getValue(), 36);
			// Short URLs live only in this map for the server's lifetime, so a code handed out
			// before a restart gives 404 here, unlike TinyURL, whose short links keep redirecting.
			tiny.put(code, url);
			send(ex, 200, TEXT, "http://tinyurl.com/" + code);
		} else if (tiny.containsKey(path.substring(1))) {
			ex.getResponseHeaders().set("Location", tiny.get(path.substring(1)));
			send(ex, 301, TEXT, "");
		} else send(ex, 404, TEXT, "no such short url");
	}

	// ---------------------------------------------------------------- helpers

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body>" + (title.isEmpty() ? "" : "<h1>" + esc(title) + "</h1>") + body + "</body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> params(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) m.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
			}
		return m;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		System.out.println("StubServer " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + body.length + "B");
	}
}
