// Stands in for the app's backend hosts and the third-party services it calls: one in-memory server
// on 127.0.0.1:80 (and :443 for the account host); this file also serves main.server.example and service.example.
package org.telvolor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer {

	/** One lock for the whole data store; request bodies are read before it is taken. */
	static final Object LOCK = new Object();
	static final SecureRandom RANDOM = new SecureRandom();

	private static boolean started;

	/** Greeting cards sent to main.server.example/card. */
	static final List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
	/** Crash reports and flag reports sent to service.example. */
	static final List<String> crashReports = new ArrayList<String>();
	static final List<String> flags = new ArrayList<String>();

	public static synchronized void start() {
		// The property tells a copy of this class in another class loader (a test sandbox) that the server runs.
		if (started || Boolean.getBoolean("stubserver.started")) return;
		try {
			GoogleBackend.load(dataDir());
			final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", StubServer::exchange);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			final HttpsServer https = httpsServer();
			// The dispatcher threads take their daemon flag from the thread that starts them.
			Thread starter = new Thread(() -> {
				http.start();
				if (https != null) https.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		}
		catch (Exception e) {
			throw new IllegalStateException("stub server failed to start: " + e, e);
		}
		started = true;
		System.setProperty("stubserver.started", "true");
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.err.println("stub server listening on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	/** The data files sit beside the hosts file the JVM resolves with, else in ./stubs. */
	private static File dataDir() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		return hosts != null ? new File(hosts).getAbsoluteFile().getParentFile() : new File("stubs");
	}

	private static HttpsServer httpsServer() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null || !new File(path).isFile()) {
			System.err.println("stub server: no key store (javax.net.ssl.trustStore), https is off");
			return null;
		}
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::exchange);
		https.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server-tls");
			t.setDaemon(true);
			return t;
		}));
		return https;
	}

	private static void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req(ex);
			synchronized (LOCK) {
				reply = dispatch(req);
			}
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			reply = Reply.error(400, "Bad request: " + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			reply = Reply.error(500, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Reply dispatch(Req r) throws Exception {
		switch (r.hostName) {
			case "s1.server.example":
			case "s2.server.example":
			case "s3.server.example":
				return PebbleBackend.handle(r);
			case "account.server.example":
				return AccountBackend.handle(r);
			case "main.server.example":
				return mainHost(r);
			case "service.example":
				return serviceHost(r);
			default:
				return GoogleBackend.handle(r);
		}
	}

	// main.server.example: greeting cards

	private static Reply mainHost(Req r) throws Exception {
		if (r.is("POST", "/card")) {
			Element e = parseXml(r.body);
			if (!"greetingcard-request".equals(e.getTagName())) return Reply.error(400, "Not a greetingcard-request");
			Element sender = first(e, "sender");
			Element media = first(e, "media");
			if (sender == null || media == null || !media.hasAttribute("url")) return Reply.error(400, "Missing sender or media");
			List<String> emails = new ArrayList<String>();
			emails.add(sender.getAttribute("email"));
			NodeList rs = e.getElementsByTagName("recipient");
			for (int i = 0; i < rs.getLength(); i++) emails.add(((Element) rs.item(i)).getAttribute("email"));
			if (emails.size() < 2) return Reply.error(400, "No recipient");
			Map<String, Object> card = new HashMap<String, Object>();
			card.put("emails", emails);
			card.put("thmurl", media.hasAttribute("thmurl") ? media.getAttribute("thmurl") : null);
			card.put("url", media.getAttribute("url"));
			card.put("shid", media.getAttribute("shid"));
			card.put("message", text(e, "message"));
			card.put("extra", text(e, "extra"));
			cards.add(card);
			return Reply.xml(200, "<info>ok</info>");
		}
		if (r.method.equals("GET") && r.path.startsWith("/top/")) {
			return topCards(r.path.substring(5));
		}
		return Reply.error(404, "Not found");
	}

	/** Cards sent from or to the e-mail whose MD5 (hex, lower-cased address) is the key, one per media url, most sent first. */
	@SuppressWarnings("unchecked")
	private static Reply topCards(String key) throws Exception {
		Map<String, Map<String, Object>> byUrl = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Map<String, Object> card : cards) {
			boolean match = false;
			for (String email : (List<String>) card.get("emails")) match |= md5(email.trim().toLowerCase(Locale.US)).equals(key);
			if (!match) continue;
			String url = (String) card.get("url");
			byUrl.put(url, card); // the latest card of a media url stands for it
			counts.merge(url, 1, Integer::sum);
		}
		List<String> urls = new ArrayList<String>(byUrl.keySet());
		urls.sort((a, b) -> counts.get(b) - counts.get(a));
		StringBuilder sb = new StringBuilder("<card-list>");
		for (String url : urls) {
			Map<String, Object> c = byUrl.get(url);
			sb.append("<card-info count=\"").append(counts.get(url)).append("\"><media");
			if (c.get("thmurl") != null) attr(sb, "thmurl", (String) c.get("thmurl"));
			attr(sb, "url", url);
			attr(sb, "shid", (String) c.get("shid"));
			sb.append("/>");
			if (c.get("message") != null) sb.append("<message>").append(esc((String) c.get("message"))).append("</message>");
			sb.append("<extra>").append(esc(c.get("extra") == null ? "" : (String) c.get("extra"))).append("</extra></card-info>");
		}
		return Reply.xml(200, sb.append("</card-list>").toString());
	}

	// service.example: app config, crash and flag reports

	private static Reply serviceHost(Req r) throws IOException {
		if (r.is("GET", "/appconfig/android184")) {
			// Read on every request, so that ads switch without a restart; a test may name another file.
			String path = System.getProperty("stubserver.appconfig");
			File f = path != null ? new File(path) : new File(dataDir(), "appconfig.xml");
			return Reply.xml(200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		if (r.is("POST", "/report/error")) {
			crashReports.add(r.bodyText());
			return Reply.xml(200, "<info>ok</info>");
		}
		if (r.is("POST", "/report/flag")) {
			String s = r.bodyText();
			if (!s.startsWith("shid=")) return Reply.error(400, "No shid");
			flags.add(s);
			return Reply.xml(200, "<info>ok</info>");
		}
		return Reply.error(404, "Not found");
	}

	// helpers shared by the backends

	static final class Req {
		final String method;
		/** Host header as sent (may hold a port), and the bare lower-case host name. */
		final String host;
		final String hostName;
		final String path;
		final Map<String, String> query;
		final byte[] body;
		final HttpExchange ex;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.trim();
			int colon = host.indexOf(':');
			hostName = (colon < 0 ? host : host.substring(0, colon)).toLowerCase(Locale.US);
			path = ex.getRequestURI().getRawPath();
			query = form(ex.getRequestURI().getRawQuery());
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
		}

		boolean is(String m, String p) {
			return method.equals(m) && path.equals(p);
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** Query and form body together (the body only when it is a form). */
		Map<String, String> params() {
			Map<String, String> m = new HashMap<String, String>(query);
			String type = header("Content-Type");
			if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
				m.putAll(form(bodyText()));
			}
			return m;
		}
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply xml(int code, String xml) {
			return new Reply(code, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int code, String type, String text) {
			return new Reply(code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply error(int code, String message) {
			return xml(code, "<error>" + esc(message) + "</error>");
		}
	}

	/** Parses a=b&c=d; the ';' separator is accepted too (the review list uses it). */
	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) return m;
		for (String pair : s.split("[&;]")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static int intParam(Map<String, String> m, String k, int def) {
		try {
			return Integer.parseInt(m.get(k).trim());
		}
		catch (RuntimeException e) {
			return def;
		}
	}

	static Element parseXml(byte[] body) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		}
		catch (org.xml.sax.SAXException e) {
			throw new IllegalArgumentException("malformed XML");
		}
	}

	/** First descendant element of that name, or null. */
	static Element first(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/** Text of the first descendant element of that name, or null when there is none. */
	static String text(Element e, String tag) {
		Node n = first(e, tag);
		return n == null ? null : n.getTextContent();
	}

	static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static void attr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
	}

	/** UTC time in the form the client parses (no fractional seconds). */
	static String iso(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static String token(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static List<String> lines(File f) throws IOException {
		List<String> out = new ArrayList<String>();
		if (!f.isFile()) {
			System.err.println("stub server: missing " + f);
			return out;
		}
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) out.add(line);
		}
		return out;
	}
}
