/*
 * Keeps an ordered table of rectangular areas in tile x/y space, each mapped to a server host, and
 * picks the host that should serve a given tile. The table is a LinkedList that the routing
 * methods lock on. It is seeded from INITIAL_ROUTING on first use and stored in the "routing"
 * SharedPreferences as numbered slots 1 to ROUTING_COUNT. getServer moves matching entries forward
 * and marks the table dirty so that close writes it back. parseRouting takes a routing-entry XML
 * answer from a server, evicts overlapping or duplicate entries, puts the new entry at the head
 * and saves at once. A tile that no scanned entry covers goes to ROOT_SERVER.
 */
package org.telvolor.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;

import org.telvolor.client.impl.Closeable;
import org.telvolor.data.Tile;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoutingManagerImpl implements RoutingManager, Closeable {
	public static final String MAIN_SERVER = "main.server.example";
	public static final String ACCOUNT_SERVER = "account.server.example";
	
	private static final String LOG_TAG = "pebkit";
	
	public static final String ROOT_SERVER = "s1.server.example";
	
	/**
	 * Number of preference slots read and written, and the most entries that getServer and
	 * parseRouting scan; savePrefs stores only the first this-many entries of the list.
	 */
	public static final int ROUTING_COUNT = 4;
	
	/**
	 * Seed table, parsed through pullRoutingEntry when the preferences lack the "initialized"
	 * flag. The two areas adjoin without overlapping: the first spans x from 1280 up to 10240
	 * exclusive, and the second starts at x 10240.
	 */
	public static final String[] INITIAL_ROUTING = new String[] {
		"<routing-entry x=\"1280\" y=\"8192\" width=\"8960\" height=\"10240\" default-server=\"s2.server.example\"></routing-entry>",
		"<routing-entry x=\"10240\" y=\"8192\" width=\"7680\" height=\"10240\" default-server=\"s3.server.example\"></routing-entry>",
	};
	
	/**
	 * Routing entries in lookup order, head checked first; also the monitor that loadPrefs,
	 * savePrefs, getServer, getRandomServer and parseRouting synchronize on.
	 */
	private final LinkedList<RoutingServer> list;
	
	/**
	 * Set when getServer reorders the list without saving it; close writes the list back only
	 * while this is true.
	 */
	private boolean listDirty;
	private SharedPreferences prefs;
	
	public RoutingManagerImpl(Context context) {
		list = new LinkedList<RoutingServer>();
		listDirty = false;
		prefs = context.getSharedPreferences("routing", Context.MODE_PRIVATE);
		loadPrefs(prefs);
	}

	/**
	 * Rebuilds the list from slots 1 to ROUTING_COUNT, skipping slots that loadPrefs(prefs, i)
	 * rejects; on first run it seeds the list from INITIAL_ROUTING instead and stores it.
	 */
	protected void loadPrefs(SharedPreferences prefs) {
		synchronized (list) {
			list.clear();
			if (prefs.getBoolean("initialized", false)) {
				for (int i = 0 ; i < ROUTING_COUNT; i++) {
					RoutingServer rs = loadPrefs(prefs, i + 1);
					if (rs != null) {
						list.addLast(rs);
					}
				}
			} else {
				try {
					for (String s : INITIAL_ROUTING) {
						XmlPullParser xpp = Xml.newPullParser();
						xpp.setInput(new StringReader(s));
						RoutingServer rs = pullRoutingEntry(xpp);
						list.addLast(rs);
					}
					savePrefs(prefs);
					// The flag is written only after the slots are stored, so a failure before
					// this point makes the next construction seed again.
					prefs.edit().putBoolean("initialized", true).commit();
				} catch (Exception e) {
					throw new RuntimeException("initial routing table load failed");
				}
			}
			listDirty = false;
		}
	}
	
	/**
	 * Writes the list in order to slots 1 to ROUTING_COUNT and removes any slot past the end of
	 * the list, so entries dropped from memory do not reappear on the next load; each slot commits
	 * with its own editor.
	 */
	protected void savePrefs(SharedPreferences prefs) {
		synchronized (list) {
			Iterator<RoutingServer> itr = list.iterator();
			for (int i = 0; i < ROUTING_COUNT; i++) {
				RoutingServer rs = itr.hasNext() ? itr.next() : null;
				if (rs == null) {
					remove(prefs, i + 1);
				} else {
					rs.savePrefs(prefs, i + 1);
				}
			}
			listDirty = false;
		}
	}
	
	/**
	 * A hit at the head is returned unchanged. A hit among the next ROUTING_COUNT - 1 entries is
	 * unlinked, reinserted further forward and the list marked dirty. No hit yields ROOT_SERVER.
	 * categoryId and action never change the choice, because responsible and
	 * RoutingServer.getServer ignore them.
	 */
	public String getServer(int tileId, int categoryId, int action) {
		RoutingServer result = null;
		synchronized (list) {
			Iterator<RoutingServer> itr = list.iterator();
			result = itr.hasNext() ? itr.next() : null;
			if (result == null) {
				return ROOT_SERVER;
			} else if (!result.responsible(tileId, categoryId)) {
				result = null;
				for (int i = 1; i < ROUTING_COUNT ; i++) {
					if (itr.hasNext()) {
						RoutingServer rs = itr.next();
						if (rs.responsible(tileId, categoryId)) {
							result = rs;
							itr.remove();
							break;
						}
					} else {
						break;
					}
				}
				if (result == null) {
					return ROOT_SERVER; // root
				} else {
					// Reinserts the hit right after the last remaining entry that lies inside its
					// area, so smaller sub-areas stay ahead of the area enclosing them. Example:
					// with [A, B, C] left after removal and a hit that contains only A, index
					// becomes 1 and the list becomes [A, hit, B, C]; if it contains none, it goes
					// to the head.
					int index = 0;
					itr = list.iterator();
					for (int i = 0; i < ROUTING_COUNT; i++) {
						if (itr.hasNext()) {
							RoutingServer rs = itr.next();
							if (result.contains(rs)) { // current is a sub area, move to the next
								index = i + 1;
							}
						} else {
							break;
						}
					}
					list.add(index, result);
					listDirty = true;
					return result.getServer(action);
				}
			}
			return result.getServer(action);
		}
	}

	/**
	 * Returns the head entry's default server, or ROOT_SERVER when the table is empty.
	 */
	public String getRandomServer() {
		String s;
		synchronized (list) {
			Iterator<RoutingServer> itr = list.iterator();
			s = itr.hasNext() ? itr.next().defaultServer : ROOT_SERVER; 
		}
		return s;
	}
	
	public String getMainServer() {
		return MAIN_SERVER;
	}
	
	public String getAccountServer() {
		return ACCOUNT_SERVER;
	}
	
	/**
	 * Applies a redirect received after asking origServer about a tile. The parsed entry must
	 * cover that tile and must not name origServer again; otherwise the answer is logged, the
	 * table is left unchanged and false is returned. On success the first ROUTING_COUNT entries
	 * are filtered, later ones are cut off, the new entry goes to the head and the table is saved.
	 */
	public boolean parseRouting(int origTileId, int origCategoryId, int origAction, String origServer, InputStream input) throws IOException, XmlPullParserException {
		boolean handled = false;
		XmlPullParser xpp = Xml.newPullParser();
		Reader reader = new InputStreamReader(input);
		xpp.setInput(reader);
		RoutingServer newServer = pullRoutingEntry(xpp);
		if (newServer == null || !newServer.responsible(origTileId, origCategoryId)) {
			//incorrect routing entry
			Log.e(LOG_TAG, "routing entry mismatch");
		} else if (origServer.equals(newServer.getServer(origAction))) {
			Log.e(LOG_TAG, "dead loop routing");
		} else {
			synchronized (list) {
				Iterator<RoutingServer> itr = list.iterator();
				for (int i = 0; i < ROUTING_COUNT && itr.hasNext(); i++) {
					RoutingServer rs = itr.next();
					// if sub, we should leave it
					if (!rs.contains(newServer) && rs.intersects(newServer)) {
						itr.remove();
					} else if (rs.responsible(origTileId, origCategoryId) && rs.getServer(origAction).equals(newServer.getServer(origAction))) {
						// remove it and readd to head
						itr.remove();
					}
				}
				
				// The scan above stops after at most ROUTING_COUNT entries, and whatever follows
				// them is discarded here.
				while (itr.hasNext()) {
					itr.next();
					itr.remove();
				}
				list.addFirst(newServer);
				savePrefs(prefs);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Same update as the tile-checked variant, for answers not tied to a tile: the entry is not
	 * checked against a tile, a null origServer skips the loop check, and duplicates are matched
	 * by server name alone.
	 */
	public boolean parseRouting(int origAction, String origServer, InputStream input) throws IOException, XmlPullParserException {
		boolean handled = false;
		XmlPullParser xpp = Xml.newPullParser();
		Reader reader = new InputStreamReader(input);
		xpp.setInput(reader);
		RoutingServer newServer = pullRoutingEntry(xpp);
		if (newServer == null) {
			Log.e(LOG_TAG, "invalid routing entry");
		} else if (origServer != null && origServer.equals(newServer.getServer(origAction))) {
			Log.e(LOG_TAG, "dead loop routing");
		} else {
			synchronized (list) {
				Iterator<RoutingServer> itr = list.iterator();
				for (int i = 0; i < ROUTING_COUNT && itr.hasNext(); i++) {
					RoutingServer rs = itr.next();
					// if sub, we should leave it
					if (!rs.contains(newServer) && rs.intersects(newServer)) {
						itr.remove();
					} else if (rs.getServer(origAction).equals(newServer.getServer(origAction))) {
						// remove it and readd to head
						itr.remove();
					}
				}
				
				while (itr.hasNext()) {
					itr.next();
					itr.remove();
				}
				list.addFirst(newServer);
				savePrefs(prefs);
			}
			handled = true;
		}
		return handled;
	}
	
	
	
	/**
	 * Empties the table and its stored slots but keeps the "initialized" flag, so a later
	 * construction loads an empty table instead of reseeding, and lookups then fall back to
	 * ROOT_SERVER.
	 */
	public void clear() {
		list.clear();
		for (int i = 0 ; i < ROUTING_COUNT; i++) {
			remove(prefs, i + 1);
		}
		listDirty = false;
	}

	public boolean isClosed() {
		return false;
	}

	/**
	 * Persists only the reorderings made by getServer; parseRouting has already saved its own
	 * changes.
	 */
	public void close() {
		if (listDirty) {
			savePrefs(prefs);
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RountingManagerImpl, routing table:").append('\n');
		for (RoutingServer rs : list) {
			sb.append(rs).append('\n');
		}
		sb.append("ROOT_SERVER: ").append(ROOT_SERVER);
		return sb.toString();
	}

	/**
	 * Uses the first top-level routing-entry start tag. A missing default-server, or a missing or
	 * non-numeric coordinate (Integer.parseInt throws on both), ends the scan with null. An entry
	 * is built only at the matching end tag, so input without a closed top-level routing-entry
	 * also yields null.
	 */
	private RoutingServer pullRoutingEntry(XmlPullParser xpp)
			throws IOException, XmlPullParserException {
		RoutingServer result = null;
		String defaultServer = null;
		int x = 0, y = 0, width = 0, height = 0;
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getDepth() == 1 && xpp.getName().equals("routing-entry")) {
				defaultServer = xpp.getAttributeValue(null, "default-server");
				if (defaultServer == null) {
					break;
				}
				try {
					x = Integer.parseInt(xpp.getAttributeValue(null, "x"));
					y = Integer.parseInt(xpp.getAttributeValue(null, "y"));
					width = Integer.parseInt(xpp.getAttributeValue(null, "width"));
					height = Integer.parseInt(xpp.getAttributeValue(null, "height"));
				} catch (Exception e) {
					break;
				}
			} else if (eventType == XmlPullParser.END_TAG && xpp.getDepth() == 1 && xpp.getName().equals("routing-entry")) {
				result = new RoutingServer(defaultServer, x, y, width, height);
				break;
			} 
		}
		return result;
	}		
	
	/**
	 * Returns null when slot i has no default server or any coordinate is absent or negative; the
	 * -1 defaults mark absent keys.
	 */
	private static RoutingServer loadPrefs(SharedPreferences prefs, int i) {
		RoutingServer rs = null;
		if (prefs.contains("defaultServer_" + i)) {
			String defaultServer = prefs.getString("defaultServer_" + i, "s1.server.example");
			int x = prefs.getInt("x_" + i, -1);
			int y = prefs.getInt("y_" + i, -1);
			if (x >= 0 && y >= 0) {
				int width = prefs.getInt("width_" + i, -1);
				int height = prefs.getInt("height_" + i, -1);
				if (width >= 0 && height >= 0) {
					rs = new RoutingServer(defaultServer, x, y, width, height);
				}
			}
		}
		return rs;
	}

	private static void remove(SharedPreferences prefs, int i) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("defaultServer_" + i);
		edit.remove("x_" + i);
		edit.remove("y_" + i);
		edit.remove("width_" + i);
		edit.remove("height_" + i);
		edit.commit();
	}
	
	/**
	 * Axis-aligned rectangle in tile x/y space together with the host that serves it.
	 */
	private static class RoutingServer {
		private final String defaultServer; 
		private final int x;
		private final int y;
		private final int width;
		private final int height;
		
		public RoutingServer(String defaultServer, int x, int y, int width, int height) {
			this.defaultServer = defaultServer;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
		
		/**
		 * Takes the tile's x/y from Tile.getTileXY and tests half-open ranges, x <= tileX < x +
		 * width and the same for y. For the first seed entry, tile x 10239 matches and 10240 does
		 * not.
		 */
		public boolean responsible(int tileId, int categoryId) {
			int xy[] = Tile.getTileXY(tileId, null);
			int rx = xy[0];
			int ry = xy[1];
			rx -= x;
			if (rx >= 0 && rx < this.width) {
				ry -= y;
				return ry >= 0 && ry < this.height;
			}
			return false;
		}
		
		/**
		 * True when rs lies wholly inside this area, shared edges included.
		 */
		public boolean contains(RoutingServer rs) {
			return rs.x >= this.x && rs.y >= this.y && 
				rs.x + rs.width <= this.x + this.width &&
				rs.y + rs.height <= this.y + this.height;
		}
		
		/**
		 * True only when the interiors overlap; areas that merely share an edge, like the two seed
		 * entries meeting at x 10240, do not intersect.
		 */
		public boolean intersects(RoutingServer rs) {
			return this.x < rs.x + rs.width && rs.x < x + width &&
				this.y < rs.y + rs.height && rs.y < y + height;
		}
		
		public String getServer(int action) {
			// the action does not affect routing
			return defaultServer;
		}

		/**
		 * Writes the five keys of slot i in the layout that loadPrefs(prefs, i) reads back.
		 */
		public void savePrefs(SharedPreferences prefs, int i) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("defaultServer_" + i, defaultServer);
			edit.putInt("x_" + i, x);
			edit.putInt("y_" + i, y);
			edit.putInt("width_" + i, width);
			edit.putInt("height_" + i, height);
			edit.commit();
		}
		
		@Override
		public String toString() {
			return "routing-entry (" + x + "," + y + "), (" + width + "," + height + ") " + defaultServer;
		}
	}
}
