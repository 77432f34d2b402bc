// Stands in for the app's account server account.server.example: sign-up, log-in, sessions,
// private and public profiles, and the post and rating feeds kept per user.
package org.telvolor.stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.telvolor.stubserver.StubServer.Reply;
import org.telvolor.stubserver.StubServer.Req;
import org.w3c.dom.Element;

final class AccountBackend {

	static final class User {
		String uid, name, password, email;
		/** shid to "shid,token,lat,lon,snippet" and to "0" or "1", in the order first saved */
		final Map<String, String> posts = new LinkedHashMap<String, String>();
		final Map<String, String> ratings = new LinkedHashMap<String, String>();
	}

	private static final Map<String, User> byName = new HashMap<String, User>(); // lower-case name
	private static final Map<String, User> byEmail = new HashMap<String, User>(); // lower-case e-mail
	private static final Map<String, User> byUid = new HashMap<String, User>();
	private static final Map<String, User> sessions = new HashMap<String, User>();
	private static int lastUid = 1000;

	/** uid and name of a session, or null. */
	static String[] session(String pblsid) {
		User u = pblsid == null ? null : sessions.get(pblsid);
		return u == null ? null : new String[] {u.uid, u.name};
	}

	static Reply handle(Req r) throws Exception {
		if (r.is("POST", "/client/register")) return register(StubServer.parseXml(r.body));
		if (r.is("POST", "/client/auth")) return auth(StubServer.parseXml(r.body));
		if (r.is("GET", "/client/public")) {
			User u = byUid.get(r.query.get("uid"));
			return u == null ? Reply.error(404, "No such user") : profile(u, false);
		}
		if (!r.path.startsWith("/client/")) return Reply.error(404, "Not found");
		User u = sessions.get(r.query.get("pblsid"));
		if (u == null) return error(403, 3, "Session expired, please log in again.");
		if (r.is("GET", "/client/profile")) return profile(u, true);
		if (r.is("POST", "/client/postfeed")) return postFeed(u, StubServer.parseXml(r.body));
		if (r.is("POST", "/client/ratingfeed")) return ratingFeed(u, StubServer.parseXml(r.body));
		return Reply.error(404, "Not found");
	}

	/** The client's own rules (AccountActivity.validateSignup); 4 for a taken name, 5 for a taken e-mail. */
	private static Reply register(Element e) {
		if (!"register-request".equals(e.getTagName())) return Reply.error(400, "Not a register-request");
		String name = e.getAttribute("username"), pass = e.getAttribute("password"), email = e.getAttribute("email").trim();
		String bad = null;
		if (name.length() < 4 || name.length() > 32) bad = "The user name must have 4 to 32 characters.";
		else if (!name.matches("[a-zA-Z0-9_.]*")) bad = "The user name may hold only letters, digits, '_' and '.'.";
		else if (!name.matches("[a-zA-Z0-9].*[a-zA-Z0-9]")) bad = "The user name must start and end with a letter or digit.";
		else if (name.contains("..") || name.contains("__") || name.contains("_.") || name.contains("._")) bad = "The user name may not hold two separators in a row.";
		else if (pass.length() < 4 || pass.length() > 32) bad = "The password must have 4 to 32 characters.";
		else if (pass.contains(" ") || pass.contains("\n")) bad = "The password may not hold spaces.";
		else if (!email.toUpperCase(Locale.US).matches("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}")) bad = "Please enter a valid e-mail address.";
		if (bad != null) return error(400, 1, bad);
		if (byName.containsKey(name.toLowerCase(Locale.US))) return error(409, 4, "This user name is taken.");
		if (byEmail.containsKey(email.toLowerCase(Locale.US))) return error(409, 5, "This e-mail address is already registered.");
		User u = new User();
		u.uid = String.valueOf(++lastUid);
		u.name = name;
		u.password = pass;
		u.email = email;
		byName.put(name.toLowerCase(Locale.US), u);
		byEmail.put(email.toLowerCase(Locale.US), u);
		byUid.put(u.uid, u);
		return Reply.xml(200, "<register-response uid=\"" + u.uid + "\" pblsid=\"" + newSession(u) + "\"/>");
	}

	private static Reply auth(Element e) {
		if (!"login-request".equals(e.getTagName())) return Reply.error(400, "Not a login-request");
		User u = byName.get(e.getAttribute("username").toLowerCase(Locale.US));
		if (u == null || !u.password.equals(e.getAttribute("password"))) return error(403, 6, "Wrong user name or password.");
		return Reply.xml(200, "<login-response uid=\"" + u.uid + "\" pblsid=\"" + newSession(u) + "\"/>");
	}

	/** The public profile hides the e-mail and shows "x" for the edit tokens of own posts. */
	private static Reply profile(User u, boolean own) {
		StringBuilder sb = new StringBuilder("<user-info><profile");
		StubServer.attr(sb, "uid", u.uid);
		StubServer.attr(sb, "username", u.name);
		StubServer.attr(sb, "displayname", u.name);
		if (own) StubServer.attr(sb, "email", u.email);
		sb.append("/><postfeed>");
		for (String item : u.posts.values()) {
			String[] f = item.split(",", 3);
			if (!own && f.length == 3 && !f[1].isEmpty()) item = f[0] + ",x," + f[2];
			sb.append(StubServer.esc(item)).append(';');
		}
		sb.append("</postfeed><ratingfeed>");
		for (Map.Entry<String, String> rf : u.ratings.entrySet()) {
			sb.append(StubServer.esc(rf.getKey())).append(',').append(rf.getValue()).append(';');
		}
		return Reply.xml(200, sb.append("</ratingfeed></user-info>").toString());
	}

	/** savepostfeed-request upserts "shid,token,lat,lon,snippet;" items by shid; deletepostfeed-request removes "shid;" items. */
	private static Reply postFeed(User u, Element e) {
		String[] items = e.getTextContent().split(";");
		if (e.getTagName().equals("savepostfeed-request")) {
			for (String item : items) {
				String[] f = item.split(",", 5);
				if (f.length < 5 || f[0].trim().isEmpty()) continue;
				u.posts.put(f[0].trim(), item.trim());
			}
		}
		else if (e.getTagName().equals("deletepostfeed-request")) {
			for (String shid : items) u.posts.remove(shid.trim());
		}
		else {
			return Reply.error(400, "Unknown request " + e.getTagName());
		}
		return Reply.xml(200, "<info>ok</info>");
	}

	/** saveratingfeed-request upserts "shid,1" and "shid,0" items by shid. */
	private static Reply ratingFeed(User u, Element e) {
		if (!e.getTagName().equals("saveratingfeed-request")) return Reply.error(400, "Unknown request " + e.getTagName());
		for (String item : e.getTextContent().split(";")) {
			String[] f = item.trim().split(",");
			if (f.length == 2 && !f[0].isEmpty() && (f[1].equals("0") || f[1].equals("1"))) u.ratings.put(f[0], f[1]);
		}
		return Reply.xml(200, "<info>ok</info>");
	}

	private static String newSession(User u) {
		String pblsid = StubServer.token(16);
		sessions.put(pblsid, u);
		return pblsid;
	}

	private static Reply error(int status, int code, String message) {
		return Reply.xml(status, "<error error-code=\"" + code + "\">" + StubServer.esc(message) + "</error>");
	}
}
