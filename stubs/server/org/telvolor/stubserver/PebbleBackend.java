// Stands in for the app's pebble servers s1/s2/s3.server.example (one shared store): pebbles, ratings,
// search, history, featured, images, reviews and the video proxy; s1 sends 410 for tiles of s2's and s3's areas.
package org.telvolor.stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.telvolor.stubserver.StubServer.Reply;
import org.telvolor.stubserver.StubServer.Req;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps every pebble, with its archived versions and reviews, and every uploaded image in static
 * maps that last only as long as the JVM. These maps are changed only while StubServer.exchange
 * holds LOCK. handle splits the path and answers the tile-free ops (querypebbles, featured, img,
 * videoupload) at once. For the other ops it parses the layer, tile and category from the path,
 * lets route answer 410 when the root host is asked for a tile in a routed area, and then
 * dispatches by op and method. A tile packs x in its low 16 bits and y in its high 16. Pebble
 * times are whole seconds that grow with each post or edit, and seq breaks ties in NEWEST. Edits
 * need the random token issued when the pebble was posted; deletes accept that token or the
 * session uid that AccountBackend returns for pblsid.
 */
final class PebbleBackend {

	static final String ROOT_SERVER = "s1.server.example";
	/** x, y, width, height (tiles) and server of the areas the root routes away (RoutingManagerImpl.INITIAL_ROUTING). */
	static final int[][] AREAS = {{1280, 8192, 8960, 10240}, {10240, 8192, 7680, 10240}};
	static final String[] AREA_SERVERS = {"s2.server.example", "s3.server.example"};
	static final int HISTORY_PAGE = 10;
	static final int FEATURED = 10;

	static final class Peb {
		UUID uuid;
		int tile, cat;
		long time;
		int seq; // order of the last post or edit, for pebbles of the same second
		String uid, author, email, url, tel, address, title, detail, token;
		int lat, lon, positive, negative;
		List<String[]> media = new ArrayList<String[]>(); // caption, thmurl (may be null), url
		List<Peb> history = new ArrayList<Peb>(); // archived versions, newest first
		List<Rev> reviews = new ArrayList<Rev>(); // newest first

		Peb copy() {
			Peb p = new Peb();
			p.uuid = uuid; p.tile = tile; p.cat = cat; p.time = time; p.uid = uid;
			p.author = author; p.email = email; p.url = url; p.tel = tel; p.address = address;
			p.title = title; p.detail = detail; p.lat = lat; p.lon = lon;
			p.positive = positive; p.negative = negative;
			p.media = new ArrayList<String[]>(media);
			return p;
		}
	}

	static final class Rev {
		int id, rating;
		long time;
		String uid, author, text;
	}

	static final Comparator<Peb> NEWEST = (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.seq - a.seq;

	static final Map<UUID, Peb> pebbles = new LinkedHashMap<UUID, Peb>();
	static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static int lastReviewId;
	private static int lastSeq;

	static Reply handle(Req r) throws Exception {
		String[] p = r.path.split("/");
		String op = p.length > 1 ? p[1] : "";
		switch (op) {
			case "querypebbles":
				return r.method.equals("POST") ? query(r) : Reply.error(405, "POST only");
			case "featured":
				return featured();
			case "img":
				byte[] img = p.length == 3 ? images.get(p[2]) : null;
				return img == null ? Reply.error(404, "No such image") : new Reply(200, "image/jpeg", img);
			case "videoupload":
				return r.method.equals("POST") ? GoogleBackend.upload(r, "app") : Reply.error(405, "POST only");
			case "pebble": case "rating": case "history": case "image": case "review":
				break;
			default:
				return Reply.error(404, "Not found");
		}
		// /<op>/<layer><tile hex>/<category hex>[/<uuid>[/<review id hex>]]
		char layer = p[2].charAt(0);
		int tile = (int) Long.parseLong(p[2].substring(1), 16);
		int cat = Integer.parseInt(p[3], 16);
		UUID uuid = p.length > 4 ? UUID.fromString(p[4]) : null;
		Reply moved = route(r.hostName, tile);
		if (moved != null) return moved;
		String pblsid = r.query.get("pblsid");

		if (op.equals("pebble") && uuid == null) {
			if (r.method.equals("GET")) return block(layer, tile, cat);
			if (r.method.equals("POST")) return post(r, null, tile, cat, pblsid);
		}
		else if (op.equals("pebble")) {
			if (r.method.equals("POST")) return post(r, uuid, tile, cat, pblsid);
			if (r.method.equals("DELETE")) return delete(uuid, r.query.get("token"), pblsid);
		}
		else if (op.equals("rating") && uuid != null && r.method.equals("POST")) return rate(r, uuid);
		else if (op.equals("history") && uuid != null && r.method.equals("GET")) return history(uuid, StubServer.intParam(r.query, "page", 0));
		else if (op.equals("image") && uuid == null && r.method.equals("POST")) return image(r);
		else if (op.equals("review") && uuid != null) {
			if (r.method.equals("GET") && p.length == 5) return reviews(uuid, r.query);
			if (r.method.equals("POST") && p.length == 5) return review(r, uuid, pblsid);
			if (r.method.equals("DELETE") && p.length == 6) return deleteReview(uuid, Integer.parseInt(p[5], 16), pblsid);
		}
		return Reply.error(405, "Method not allowed");
	}

	/** The root answers a tile of another server's area with 410 and that area's routing entry. */
	private static Reply route(String host, int tile) {
		if (!host.equals(ROOT_SERVER)) return null;
		int x = tile & 0xffff, y = tile >>> 16;
		for (int i = 0; i < AREAS.length; i++) {
			int[] a = AREAS[i];
			if (x >= a[0] && x < a[0] + a[2] && y >= a[1] && y < a[1] + a[3]) {
				return Reply.xml(410, "<routing-entry x=\"" + a[0] + "\" y=\"" + a[1] + "\" width=\"" + a[2]
					+ "\" height=\"" + a[3] + "\" default-server=\"" + AREA_SERVERS[i] + "\"/>");
			}
		}
		return null;
	}

	/** Every pebble of the category whose own tile lies in the span-aligned block; the layer char gives the span. */
	private static Reply block(char layer, int head, int cat) {
		int span = 1 << (15 - Character.digit(layer, 16));
		int hx = head & 0xffff, hy = head >>> 16;
		List<Peb> found = new ArrayList<Peb>();
		for (Peb pb : pebbles.values()) {
			int x = pb.tile & 0xffff, y = pb.tile >>> 16;
			if (pb.cat == cat && x >= hx && x < hx + span && y >= hy && y < hy + span) found.add(pb);
		}
		return found.isEmpty() ? Reply.error(404, "Empty tile") : Reply.xml(200, list(found, ""));
	}

	private static Reply post(Req r, UUID uuid, int tile, int cat, String pblsid) throws Exception {
		Element e = StubServer.parseXml(r.body);
		if (!"pebble".equals(e.getTagName())) return Reply.error(400, "Not a pebble");
		Element loc = StubServer.first(e, "location");
		for (String tag : new String[] {"author", "title", "detail"}) {
			if (StubServer.text(e, tag) == null) return Reply.error(400, "Missing " + tag);
		}
		if (loc == null) return Reply.error(400, "Missing location");

		Peb pb;
		if (uuid == null) {
			pb = new Peb();
			pb.uuid = UUID.randomUUID();
			pb.token = StubServer.token(16);
			String[] user = AccountBackend.session(pblsid);
			pb.uid = user == null ? null : user[0];
		}
		else {
			pb = pebbles.get(uuid);
			if (pb == null) return Reply.error(404, "No such pebble");
			if (!pb.token.equals(r.query.get("token"))) return Reply.error(403, "Invalid edit token");
			if ("1".equals(r.query.get("save"))) pb.history.add(0, pb.copy());
		}
		pb.tile = tile;
		pb.cat = cat;
		// Whole seconds, strictly newer than before, so the client's sync takes an edited pebble.
		pb.time = Math.max(System.currentTimeMillis() / 1000 * 1000, pb.time + 1000);
		pb.seq = ++lastSeq;
		pb.author = StubServer.text(e, "author");
		pb.email = StubServer.text(e, "email");
		pb.url = StubServer.text(e, "url");
		pb.tel = StubServer.text(e, "tel");
		pb.address = StubServer.text(e, "address");
		pb.title = StubServer.text(e, "title");
		pb.detail = StubServer.text(e, "detail");
		pb.lat = Integer.parseInt(loc.getAttribute("lat"));
		pb.lon = Integer.parseInt(loc.getAttribute("lon"));
		pb.media.clear();
		NodeList ms = e.getElementsByTagName("media");
		for (int i = 0; i < ms.getLength(); i++) {
			Element m = (Element) ms.item(i);
			if (!m.hasAttribute("url")) return Reply.error(400, "Media without url");
			pb.media.add(new String[] {m.getAttribute("caption"), m.hasAttribute("thmurl") ? m.getAttribute("thmurl") : null, m.getAttribute("url")});
		}
		pebbles.put(pb.uuid, pb);
		return Reply.xml(200, "<post uuid=\"" + pb.uuid + "\" tile-id=\"" + hex(pb.tile) + "\" category-id=\"" + Integer.toHexString(pb.cat)
			+ "\" create-time=\"" + StubServer.iso(pb.time) + "\"><token>" + pb.token + "</token></post>");
	}

	private static Reply delete(UUID uuid, String token, String pblsid) {
		Peb pb = pebbles.get(uuid);
		if (pb == null) return Reply.error(404, "No such pebble");
		String[] user = AccountBackend.session(pblsid);
		boolean owner = user != null && user[0].equals(pb.uid);
		if (!pb.token.equals(token) && !owner) return Reply.error(403, "Not allowed to delete this pebble");
		pebbles.remove(uuid);
		return Reply.xml(200, "<delete uuid=\"" + uuid + "\" tile-id=\"" + hex(pb.tile) + "\" category-id=\"" + Integer.toHexString(pb.cat) + "\"/>");
	}

	/** The body holds deltas; the answer holds the totals. */
	private static Reply rate(Req r, UUID uuid) throws Exception {
		Peb pb = pebbles.get(uuid);
		if (pb == null) return Reply.error(404, "No such pebble");
		Element rating = StubServer.first(StubServer.parseXml(r.body), "rating");
		if (rating == null) return Reply.error(400, "Missing rating");
		pb.positive = Math.max(0, pb.positive + Integer.parseInt(rating.getAttribute("positive")));
		pb.negative = Math.max(0, pb.negative + Integer.parseInt(rating.getAttribute("negative")));
		return Reply.xml(200, "<rating-update uuid=\"" + uuid + "\" tile-id=\"" + hex(pb.tile) + "\" category-id=\"" + Integer.toHexString(pb.cat)
			+ "\"><rating positive=\"" + pb.positive + "\" negative=\"" + pb.negative + "\"/></rating-update>");
	}

	/** A shid list ("shid;shid;") gives the live pebbles among them; a form is a search. */
	private static Reply query(Req r) {
		String body = r.bodyText();
		if (body.contains("=")) return search(StubServer.form(body));
		List<Peb> found = new ArrayList<Peb>();
		for (String shid : body.split(";")) {
			shid = shid.trim();
			if (shid.isEmpty()) continue;
			byte[] b;
			try {
				b = Base64.getUrlDecoder().decode(shid);
			}
			catch (IllegalArgumentException e) {
				continue;
			}
			if (b.length != 24) continue;
			ByteBuffer bb = ByteBuffer.wrap(b, 8, 16);
			Peb pb = pebbles.get(new UUID(bb.getLong(), bb.getLong()));
			if (pb != null && !found.contains(pb)) found.add(pb);
		}
		return Reply.xml(200, list(found, ""));
	}

	/** type dtime|dname|dkind, categoryid, stoptime, q, centerlat/centerlon, start, size, sort time|distance. */
	private static Reply search(Map<String, String> f) {
		String type = f.getOrDefault("type", "dtime");
		String q = f.get("q") == null ? null : f.get("q").toLowerCase(Locale.ROOT);
		long stop = Long.MAX_VALUE;
		try {
			stop = Instant.parse(f.get("stoptime")).toEpochMilli();
		}
		catch (RuntimeException e) {
			// no time limit
		}
		List<Peb> found = new ArrayList<Peb>();
		for (Peb pb : pebbles.values()) {
			if (pb.time > stop) continue;
			if (f.containsKey("categoryid") && !Integer.toHexString(pb.cat).equalsIgnoreCase(f.get("categoryid"))) continue;
			if (q != null && type.equals("dkind") && !q.equals(Integer.toHexString(pb.cat)) && !q.equals(String.valueOf(pb.cat))) continue;
			if (q != null && type.equals("dname") && !(pb.title + "\n" + pb.detail + "\n" + pb.author + "\n" + pb.address).toLowerCase(Locale.ROOT).contains(q)) continue;
			found.add(pb);
		}
		if ("distance".equals(f.get("sort")) && f.containsKey("centerlat")) {
			final int clat = StubServer.intParam(f, "centerlat", 0), clon = StubServer.intParam(f, "centerlon", 0);
			final double cos = Math.cos(Math.toRadians(clat / 1e6));
			found.sort(Comparator.comparingDouble(pb -> Math.hypot(pb.lat - clat, (pb.lon - clon) * cos)));
		}
		else {
			found.sort(NEWEST);
		}
		int start = Math.max(0, StubServer.intParam(f, "start", 0));
		int size = Math.min(100, Math.max(1, StubServer.intParam(f, "size", 25)));
		List<Peb> page = found.subList(Math.min(start, found.size()), Math.min(start + size, found.size()));
		return Reply.xml(200, list(page, " total-count=\"" + found.size() + "\""));
	}

	private static Reply history(UUID uuid, int page) {
		Peb pb = pebbles.get(uuid);
		if (pb == null) return Reply.error(404, "No such pebble");
		int pages = Math.max(1, (pb.history.size() + HISTORY_PAGE - 1) / HISTORY_PAGE);
		int from = Math.min(pb.history.size(), Math.max(0, page) * HISTORY_PAGE);
		List<Peb> versions = pb.history.subList(from, Math.min(pb.history.size(), from + HISTORY_PAGE));
		return Reply.xml(200, list(versions, " total-pages=\"" + pages + "\""));
	}

	/** The best rated pebbles that have pictures, newest first among equals. */
	private static Reply featured() {
		List<Peb> found = new ArrayList<Peb>();
		for (Peb pb : pebbles.values()) if (!pb.media.isEmpty()) found.add(pb);
		found.sort((a, b) -> a.positive - a.negative != b.positive - b.negative
			? (b.positive - b.negative) - (a.positive - a.negative) : NEWEST.compare(a, b));
		return Reply.xml(200, list(found.subList(0, Math.min(FEATURED, found.size())), ""));
	}

	/** The multipart field "imagefile" is stored with a thumbnail; both are served under /img/ of the host asked. */
	private static Reply image(Req r) throws Exception {
		String type = r.header("Content-Type");
		int bi = type == null ? -1 : type.indexOf("boundary=");
		if (bi < 0) return Reply.error(400, "Not multipart");
		String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = null;
		for (int at = indexOf(r.body, delim, 0); at >= 0 && data == null; ) {
			int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int next = indexOf(r.body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), at + delim.length);
			if (headEnd < 0 || next < 0) break;
			String head = new String(r.body, at, headEnd - at, StandardCharsets.ISO_8859_1);
			if (head.contains("name=\"imagefile\"") && headEnd + 4 <= next) {
				data = java.util.Arrays.copyOfRange(r.body, headEnd + 4, next);
			}
			at = next + 2;
		}
		if (data == null || data.length == 0) return Reply.error(400, "No imagefile");
		String id = StubServer.token(8);
		images.put(id + ".jpg", data);
		images.put(id + "_t.jpg", thumbnail(data));
		String base = "http://" + r.host + "/img/" + id;
		return Reply.xml(200, "<image url=\"" + base + ".jpg\" thmurl=\"" + base + "_t.jpg\"/>");
	}

	/** At most 100 pixels a side; data the JDK cannot decode stands for its own thumbnail. */
	private static byte[] thumbnail(byte[] data) throws Exception {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null) return data;
		double f = Math.min(1.0, 100.0 / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		return out.toByteArray();
	}

	/** ?start=N;size=M, newest first. */
	private static Reply reviews(UUID uuid, Map<String, String> q) {
		Peb pb = pebbles.get(uuid);
		if (pb == null) return Reply.error(404, "No such pebble");
		int start = Math.max(0, StubServer.intParam(q, "start", 0));
		int size = Math.min(100, Math.max(1, StubServer.intParam(q, "size", 20)));
		StringBuilder sb = new StringBuilder("<reviews>");
		for (Rev rv : pb.reviews.subList(Math.min(start, pb.reviews.size()), Math.min(start + size, pb.reviews.size()))) {
			review(sb, uuid, rv, null);
		}
		return Reply.xml(200, sb.append("</reviews>").toString());
	}

	private static Reply review(Req r, UUID uuid, String pblsid) {
		Peb pb = pebbles.get(uuid);
		if (pb == null) return Reply.error(404, "No such pebble");
		Map<String, String> f = r.params();
		String rating = f.get("rating");
		if (!"positive".equals(rating) && !"negative".equals(rating)) return Reply.error(400, "Rating must be positive or negative");
		String content = f.getOrDefault("content", "");
		if (content.trim().isEmpty()) return Reply.error(400, "Empty review");
		String[] user = AccountBackend.session(pblsid);
		Rev rv = new Rev();
		rv.id = ++lastReviewId;
		rv.rating = rating.equals("positive") ? 1 : -1;
		rv.time = System.currentTimeMillis();
		rv.uid = user == null ? null : user[0];
		rv.author = f.get("author") != null && !f.get("author").isEmpty() ? f.get("author") : (user == null ? null : user[1]);
		rv.text = content;
		pb.reviews.add(0, rv);
		StringBuilder sb = new StringBuilder();
		review(sb, uuid, rv, StubServer.token(8));
		return Reply.xml(200, sb.toString());
	}

	/** The review's author or the pebble's owner may delete it. */
	private static Reply deleteReview(UUID uuid, int id, String pblsid) {
		Peb pb = pebbles.get(uuid);
		if (pb == null) return Reply.error(404, "No such pebble");
		String[] user = AccountBackend.session(pblsid);
		for (Rev rv : pb.reviews) {
			if (rv.id != id) continue;
			if (user == null || !(user[0].equals(rv.uid) || user[0].equals(pb.uid))) return Reply.error(403, "Not allowed to delete this review");
			pb.reviews.remove(rv);
			return Reply.xml(200, "<info>ok</info>");
		}
		return Reply.error(404, "No such review");
	}

	private static void review(StringBuilder sb, UUID uuid, Rev rv, String token) {
		sb.append("<review");
		if (token != null) StubServer.attr(sb, "token", token);
		StubServer.attr(sb, "id", Integer.toHexString(rv.id));
		StubServer.attr(sb, "pebble-id", uuid.toString());
		StubServer.attr(sb, "author", rv.author == null ? "" : rv.author);
		StubServer.attr(sb, "rating", rv.rating > 0 ? "positive" : "negative");
		StubServer.attr(sb, "create-time", StubServer.iso(rv.time));
		if (rv.uid != null) StubServer.attr(sb, "uid", rv.uid);
		sb.append('>').append(StubServer.esc(rv.text)).append("</review>");
	}

	/** A pebble-list with no white space between elements (the client's list loop needs that). */
	private static String list(List<Peb> pbs, String attrs) {
		StringBuilder sb = new StringBuilder("<pebble-list count=\"").append(pbs.size()).append('"').append(attrs).append('>');
		for (Peb pb : pbs) {
			sb.append("<pebble");
			StubServer.attr(sb, "uuid", pb.uuid.toString());
			StubServer.attr(sb, "tile-id", hex(pb.tile));
			StubServer.attr(sb, "category-id", Integer.toHexString(pb.cat));
			StubServer.attr(sb, "create-time", StubServer.iso(pb.time));
			sb.append('>');
			element(sb, "uid", pb.uid);
			element(sb, "author", pb.author);
			element(sb, "email", pb.email);
			element(sb, "url", pb.url);
			element(sb, "tel", pb.tel);
			element(sb, "address", pb.address);
			sb.append("<location lat=\"").append(pb.lat).append("\" lon=\"").append(pb.lon).append("\"/>");
			element(sb, "title", pb.title);
			element(sb, "detail", pb.detail);
			if (!pb.media.isEmpty()) {
				sb.append("<media-list>");
				for (String[] m : pb.media) {
					sb.append("<media");
					StubServer.attr(sb, "caption", m[0]);
					if (m[1] != null) StubServer.attr(sb, "thmurl", m[1]);
					StubServer.attr(sb, "url", m[2]);
					sb.append("/>");
				}
				sb.append("</media-list>");
			}
			sb.append("<raw-rating positive=\"").append(pb.positive).append("\" negative=\"").append(pb.negative).append("\"/>");
			sb.append("</pebble>");
		}
		return sb.append("</pebble-list>").toString();
	}

	private static void element(StringBuilder sb, String tag, String text) {
		if (text != null) sb.append('<').append(tag).append('>').append(StubServer.esc(text)).append("</").append(tag).append('>');
	}

	static String hex(int tile) {
		return String.format("%08x", tile);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
