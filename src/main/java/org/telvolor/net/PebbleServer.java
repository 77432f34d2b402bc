/*
 * Implements the client side of a tile-based pebble service over HTTP with Apache HttpClient, and
 * reads and writes the pebble XML that the requests carry. Each request method asks the subclass's
 * RoutingManager for a server, builds the URL from hex tile and category ids, and sends the
 * request. It then turns the response into an immutable NetResult subclass, and any exception
 * becomes a failed result. When the routing status code comes back, the body goes to the routing
 * manager, and the whole method is called again with the same arguments. The static pull helpers
 * walk an XmlPullParser event by event and depend on element depth, while the write helpers
 * produce the same element layout the parsers expect.
 */
package org.telvolor.net;

import android.util.Log;
import android.util.Xml;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.data.TilePebbles;
import org.telvolor.utils.ISO8601Util;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.utils.StringUtil;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Client for the pebble server.
 * <pre>
 * GET:                 load the pebbles of one tile
 * POST:                create or edit a pebble
 * DELETE:              delete a pebble
 * POST MODIFY RATING:  update the rating of a pebble
 * LIST:                load pebbles by shid
 * HISTORY:             load the history of a pebble
 * SEARCH:              query pebbles
 *
 * A 410 response carries new routing; the request is retried after it is parsed.
 * </pre>
 */
public abstract class PebbleServer
{

	///////////////////////////////////////////////////////////////////////////
	// constant

	private static final String LOG_TAG = "pebkit";

    /**
     * Shared zero-length array, so that list() with no shids and history() on 404 still return a
     * non-null pebble array.
     */
    private static final Pebble[] EMPTY = new Pebble[0];

    /**
     * No-op progress, put in place when a caller passes null, so the request and parse code can
     * call the callbacks without null checks.
     */
    private static final GetProgress EMPTY_PROGRESS = new GetProgress() {
		public void httpStart(HttpUriRequest request) {
		}
		public void progress(int progress, int total) {
		}
		public void pebble(Pebble pb) {
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// abstract

	public abstract RoutingManager getRoutingManager();

	///////////////////////////////////////////////////////////////////////////
	// net interface

	/** load one tile */
	public GetResult get(HttpClient http, char layer, int tileId, int categoryId, GetProgress progress)
	{
        // The server is kept in a local because parseRouting needs to know which server sent a
        // routing answer.
        String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE);
		String url = "http://" + server;
		// The path is the lowercased layer, the hex tile id, then the hex category. For example,
		// layer 'F' with categoryId 26 gives "/pebble/f<hexTile>/1a".
		url += "/pebble/" + Character.toLowerCase(layer) + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId);
		HttpGet get = new HttpGet(url);
		InputStream ins = null;
		HttpEntity entity = null;
		try {
			// The caller gets the request object before it is executed.
			progress.httpStart(get);
			HttpResponse response = http.execute(get);
			entity = response.getEntity();

			// Integer division sends every status from 200 to 299 to 2, so any 2xx counts as
			// success.
			if (response.getStatusLine().getStatusCode() / 100  == 2) { // 2xx
				ins = entity.getContent();
				Reader input = new InputStreamReader(ins);
				List<Pebble> lpbs = pullPebbleList(input, progress);
                // pullPebbleList returns null when the body has no top-level <pebble-list>, and
                // the result then falls back to the shared empty tile.
                TilePebbles pbs = (null == lpbs) ? null : new TilePebbles(lpbs);

                if (null != pbs) pbs.setAll();

				return new GetResult(layer, tileId, categoryId, (null == pbs ? TilePebbles.EMPTY_TILE : pbs));
			}
			else if (response.getStatusLine().getStatusCode() == 404) { // empty tile
				// A 404 counts as success with an empty tile, not as an error, so callers can
				// cache the tile as having no pebbles.
				return new GetResult(layer, tileId, categoryId, TilePebbles.EMPTY_TILE);
			}
			else if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) { // routing change
				ins = entity.getContent();
				// The routing manager reads the body. When it accepts the new routing, the
				// recursive call resolves getServer again and so reaches the newly routed server.
				boolean r = getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, ins);
				if (r) return get(http, layer, tileId, categoryId, progress); // retry
				else return new GetResult(false, 0, "Routing error");
			}
			else return new GetResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}
		catch (Exception e) {
			// Network, routing and XML parse errors all end up here as a failed result with status
			// 0 and the exception text, so get() itself never throws.
			return new GetResult(false, 0, e.toString());
		}
        finally {
            // The stream is closed and the entity consumed on every path, including returns from
            // inside the try, so HttpClient can release the connection.
            if (null != ins) try {ins.close(); } catch (IOException e) {}
            if (null != entity) try {entity.consumeContent(); } catch (IOException e) {}
        }
	}

	/** create a pebble, or edit one if edit is given */
	public PostResult post(HttpClient http, Pebble pb, EditInfo edit, String pblsid, NetProgress progress)
	{
		// Later progress calls, including the one in finally, need a non-null listener.
		if (null == progress) progress = NetProgress.EMPTY;

		// The tile id comes from the pebble's location, not from edit.tileId, so the URL tile and
		// the body's edit tile-id can differ.
		int tileId = new Tile(pb.location()).id();
        int categoryId = pb.categoryId();
		String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.POST|RoutingManager.PEBBLE);
		String url = "http://" + server;
		// Posts always use the "f" layer in the path, whatever layer the pebble was loaded from.
		url += "/pebble/f" + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId);
		if (null != edit) {
			// In edit mode the token is always the first query parameter, followed by save=1 only
			// when save is true, then pblsid. Example: token T, save true, pblsid S gives
			// "/<uuid>?token=T&save=1&pblsid=S".
			url += "/" + edit.uuid.toString() + "?token=" + edit.token + (edit.save ? "&save=1" : "") + (null == pblsid ? "" : "&pblsid=" + pblsid);
		}
		else {
			// Without an edit, pblsid is the only query parameter, so it opens with '?'.
			if (null != pblsid) url += "?pblsid=" + pblsid;
		}
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
        // This turns off the Expect: 100-continue handshake, so the body goes out with the headers
        // instead of waiting for an interim reply.
        post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		try {
			// post=true leaves out server-assigned fields. For an edit, the target uuid and
			// tile-id come from edit.
			String data = PebbleServer.writeXml(pb, true, edit);
			// Encoding fails only when UTF-8 is unsupported, and then a failure is returned before
			// any network call.
			StringEntity postEntity = new StringEntity(data, "utf-8");
			postEntity.setContentType("application/xml; charset=utf-8");
			post.setEntity(postEntity);
		}
		catch (UnsupportedEncodingException e) {
			return new PostResult(false, 0, e.toString());
		}

        InputStream ins = null;
        HttpEntity entity = null;
		try {
			progress.httpStart(post);
			// Progress is a single step: 0 of 1 before sending, and 1 of 1 in finally on every
			// outcome.
			progress.progress(0, 1);
			HttpResponse response = http.execute(post);
			entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) { // routing change
				ins = entity.getContent();
				boolean r = getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, ins);
				// The retry reuses the same listener, so the inner and outer calls each report 1
				// of 1 in their finally blocks.
				if (r) return post(http, pb, edit, pblsid, progress); // retry
				else return new PostResult(false, 0, "Routing error");
			}
			else {
				// Every status except routing has its body parsed as XML. pullPostResult decides
				// success from a <post> element, failure from <error>, and otherwise falls back to
				// the status line.
				ins = entity.getContent();
				Reader input = new InputStreamReader(ins);
				return PebbleServer.pullPostResult(input, pb, response.getStatusLine());
			}
		}
		catch (Exception e) {
			return new PostResult(false, 0, e.toString());
		}
		finally {
			if (null != ins) try {ins.close();} catch (IOException e) {}
			if (null != entity) try {entity.consumeContent();} catch (IOException e) {}
			// Completion is reported even after an exception or an early return.
			progress.progress(1, 1);
		}
	}

    /** return pointer to deleted pebble uuid if success */
    public DeleteResult delete(HttpClient http, UUID uuid, int tileId, int categoryId, String token, String pblsid, NetProgress progress)
    {
        // Later progress calls, including the one in finally, need a non-null listener.
        if (progress == null) progress = NetProgress.EMPTY;

        String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.DELETE|RoutingManager.PEBBLE);
        String url = "http://" + server;
        // The delete URL ends with the pebble uuid after the hex tile and category, using the
        // fixed "f" layer like post.
        url += "/pebble/f" + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId) + "/" + uuid.toString();
        // The token, if present, opens the query, and pblsid joins with '?' or '&' depending on
        // that. Examples: no token with pblsid S gives "?pblsid=S", and token T with pblsid S
        // gives "?token=T&pblsid=S".
        if (null == token) {
            if (null != pblsid) url += "?pblsid=" + pblsid;
        }
        else {
            url += "?token=" + token;
            if (null != pblsid) url += "&pblsid=" + pblsid;
        }
        HttpDelete delete = new HttpDelete(url);
        // This turns off the Expect: 100-continue handshake, as post does.
        delete.getParams().setBooleanParameter("http.protocol.expect-continue", false);

        InputStream ins = null;
        HttpEntity entity = null;
        try {
            progress.httpStart(delete);
            progress.progress(0, 1);
            HttpResponse response = http.execute(delete);
            entity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) { // routing change
                ins = entity.getContent();
				boolean r = getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, ins);
                // A recursive retry after the routing manager accepts the new routing. getServer
                // is resolved again inside the call.
                if (r) return delete(http, uuid, tileId, categoryId, token, pblsid, progress); // retry
                else return new DeleteResult(false, 0, "Routing result");
            }
            else {
                ins = entity.getContent();
                Reader input = new InputStreamReader(ins);
                // Any non-routing status is parsed as XML. An <error> element or a missing
                // <delete> element gives a failure that carries the HTTP status.
                DeleteResult dr = PebbleServer.pullDeleteResult(input, response.getStatusLine());
                // A reported success only counts when the uuid the server echoes equals the
                // requested one. Otherwise a failure with status 0 is returned.
                if (dr.success) {
                    if (!uuid.equals(dr.uuid)) {
                        return new DeleteResult(false, 0, "Deleted uuid not match");
                    }
                }
                return dr;
            }
        }
        catch (Exception e) {
            return new DeleteResult(false, 0, e.toString());
        }
        finally {
            if (null != ins) try {ins.close();} catch (IOException e) {}
            if (null != entity) try {entity.consumeContent();} catch (IOException e) {}
            // Completion is reported on every path, as in post.
            progress.progress(1, 1);
        }
    }

	/** update pebble rating */
	public RatingResult updateRating(HttpClient http, UUID uuid, int tileId, int categoryId, int positive, int negative, String pblsid, NetProgress progress)
	{
        // Later progress calls need a non-null listener.
        if (progress == null) progress = NetProgress.EMPTY;

        String server = getRoutingManager().getServer(tileId, categoryId, 20);
        String url = "http://" + server;
        // Ratings go to a separate "/rating" path with the same f-layer, hex tile, hex category
        // and uuid layout.
        url += "/rating/f" + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId) + "/" + uuid.toString();
        if (null != pblsid) url += "?pblsid=" + pblsid;
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
        post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

	    // The body is built before the try because writeRatingXml never throws. On a write error
	    // it returns a malformed tag string instead.
	    String data = PebbleServer.writeRatingXml(positive, negative);
	    try {
		    StringEntity postEntity = new StringEntity(data, "utf-8");
		    postEntity.setContentType("application/xml; charset=utf-8");
		    post.setEntity(postEntity);
	    }
	    catch (UnsupportedEncodingException e) {
		    return new RatingResult(false, 0, e.toString());
	    }

        InputStream ins = null;
        HttpEntity entity = null;
	    // Sends the request and handles the response the same way as post: a routing status
	    // triggers a retry, and any other status is parsed as a rating response.
	    try {
		    progress.httpStart(post);
		    progress.progress(0, 1);
		    HttpResponse response = http.execute(post);
		    entity = response.getEntity();

		    if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) { // routing change
			    ins = entity.getContent();
			    boolean r = getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, ins);
			    if (r) return updateRating(http, uuid, tileId, categoryId, positive, negative, pblsid, progress); // retry
			    else return new RatingResult(false, 0, "Routing error");
		    }
		    else {
			    ins = entity.getContent();
			    Reader input = new InputStreamReader(ins);
			    // The response parser reads the server's totals from a <rating> element inside
			    // <rating-update>.
			    return PebbleServer.pullRatingResult(input, response.getStatusLine());
		    }
	    }
	    catch (Exception e) {
		    return new RatingResult(false, 0, e.toString());
	    }
	    finally {
		    if (null != ins) try {ins.close();} catch (IOException e) {}
		    if (null != entity) try {entity.consumeContent();} catch (IOException e) {}
		    // Completion is reported on every path, including after a recursive routing retry.
		    progress.progress(1, 1);
	    }
	}

    /** @param shids pebble shid array */
    public ListResult list(HttpClient http, String[] shids, GetProgress progress)
	{
		// A null or empty shids array returns success at once with the shared empty array and no
		// network call. shids is returned as given, even when null.
		if (null == shids || shids.length == 0) return new ListResult(shids, EMPTY);

		if (progress == null) progress = EMPTY_PROGRESS;
		RoutingManager routing = getRoutingManager();
		InputStream ins = null;
		HttpEntity entity = null;
		try {
			// A list query is not tied to one tile, so any server from the routing manager is
			// used.
			String url = "http://" + routing.getRandomServer() + "/querypebbles";
			// The capacity assumes about 34 characters per shid. Every shid, including the last,
			// ends with ';', so ["a","b"] gives "a;b;".
			StringBuffer sb = new StringBuffer(shids.length*34);
			for (String s : shids) sb.append(s).append(';');

			HttpPost post = new HttpPost(url);
			StringEntity postEntity = new StringEntity(sb.toString(), "utf-8");
			postEntity.setContentType("application/xml; charset=utf-8");
			post.setEntity(postEntity);

			progress.httpStart(post);
			HttpResponse response = http.execute(post);
			entity = response.getEntity();
			// The content is opened before the status check so the finally block always closes it,
			// whatever the status.
			ins = entity.getContent();

			if (response.getStatusLine().getStatusCode() / 100 == 2) { // 2xx
				// Results are keyed by uuid string, so a pebble is matched however the server
				// orders its reply.
				HashMap<String, Pebble> results = new HashMap<String, Pebble>(shids.length);
				Reader input = new InputStreamReader(ins);
				List<Pebble> lpbs = pullPebbleList(input, progress);
				if (null != lpbs) {
					for (Pebble pb : lpbs) results.put(pb.uuidStr(), pb);
				}
				Pebble[] pebbles = new Pebble[shids.length];
				for (int i = 0; i < pebbles.length; i++) {
					String shid = shids[i];
					// Each shid is decoded to its uuid for the lookup, so the output array follows
					// the order of the shids argument, not the server's order.
					String uuid = ShareUrlHelper.decodeShid(shid).uuidStr();
					Pebble p = results.get(uuid);
					// A shid the server did not return gets a placeholder. It keeps the uuid, tile
					// and category decoded from the shid, has createTime -1, and has null content
					// and zero ratings. It is also passed to progress.pebble.
					if (null == p) {
						Pebble p1 = ShareUrlHelper.decodeShid(shid);
						p = new Pebble(p1.uuid(), p1.tileId(), p1.categoryId(), -1L,
							null, null, null, null, null, null,
							null, null, null, null, 0, 0);
						progress.pebble(p);
					}
					// The output array always has one entry per shid, with the same index as its
					// shid.
					pebbles[i] = p;
				}
				return new ListResult(shids, pebbles);
			}
			else if (response.getStatusLine().getStatusCode() == 404) { // not found
				// Unlike get(), a 404 here is a failure, not an empty success.
				return new ListResult(false, 404, "Not Found");
			}
			else return new ListResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}
		catch (Exception e) {
			return new ListResult(false, 0, e.toString());
		}
        finally {
            if (null != ins) try {ins.close(); } catch (IOException e) {}
            if (null != entity) try {entity.consumeContent(); } catch (IOException e) {}
        }
	}

	public HistoryResult history(HttpClient http, int tileId, int categoryId, UUID uuid, GetProgress progress)
	{
		// Page 0 is the first page, and it sends no page parameter.
		return history(http, tileId, categoryId, uuid, 0, progress);
	}

	public HistoryResult history(HttpClient http, int tileId, int categoryId, UUID uuid, int page, GetProgress progress)
	{
		if (null == progress) progress = EMPTY_PROGRESS;

		String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE);
		String url = "http://" + server;
		// The page parameter is added only for pages above 0. Example: page 2 gives
		// ".../<uuid>?page=2", and page 0 gives no query.
		url += "/history/f" + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId)
			+ "/" + uuid + (page > 0 ? "?page=" + page : "");
		HttpGet get = new HttpGet(url);
		InputStream ins = null;
		HttpEntity entity = null;
		try {
			progress.httpStart(get);
			HttpResponse response = http.execute(get);
			entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() / 100 == 2) { // 2xx
				ins = entity.getContent();
				Reader input = new InputStreamReader(ins);
				// A one-element array serves as an out-parameter, so the parser can return the
				// total-pages attribute next to the list.
				int[] totalPages = new int[1];
				List<Pebble> lpbs = pullPebbleHistory(input, totalPages, uuid, progress);
				// When the body has no top-level <pebble-list>, the success result carries null
				// pebbles, not an empty array.
				Pebble[] pbs = null == lpbs ? null :lpbs.toArray(new Pebble[lpbs.size()]);
				return new HistoryResult(tileId, categoryId, uuid, page, totalPages[0], pbs);
			}
			else if (response.getStatusLine().getStatusCode() == 404) { // empty
				// A 404 means no history. It is a success with 0 total pages and the shared empty
				// array.
				return new HistoryResult(tileId, categoryId, uuid, page, 0, EMPTY);
			}
			else if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) { // routing change
				ins = entity.getContent();
				// History routing is parsed with the GET and LIST flags, while the server was
				// picked with GET and PEBBLE.
				boolean r = getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.LIST, server, ins);
				if (r) return history(http, tileId, categoryId, uuid, page, progress); // retry
				else return new HistoryResult(false, 0, "Routing error");
			}
			else return new HistoryResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}
		catch (Exception e) {
			return new HistoryResult(false, 0, e.toString());
		}
        finally {
            if (null != ins) try {ins.close(); } catch (IOException e) {}
            if (null != entity) try {entity.consumeContent(); } catch (IOException e) {}
        }
	}

	public SearchResult search(HttpClient http, SearchParam search, GetProgress progress)
	{
		if (progress == null) progress = EMPTY_PROGRESS;
		RoutingManager routing = getRoutingManager();
		InputStream ins = null;
		HttpEntity entity = null;
		try {
			// The randomly chosen server is kept so that a routing answer can name the server that
			// replied.
			String server = routing.getRandomServer();
			String url = "http://" + server + "/querypebbles";
			HttpPost post = new HttpPost(url);
			// The search parameters go in a form-encoded POST body, not in the URL.
			String postBody = search.urlEncoded();
			StringEntity postEntity = new StringEntity(postBody, "utf-8");
			postEntity.setContentType("application/x-www-form-urlencoded; charset=utf-8");
			post.setEntity(postEntity);

			progress.httpStart(post);
			HttpResponse response = http.execute(post);
			entity = response.getEntity();
			// The content is opened before the status check so the finally block always closes it.
			ins = entity.getContent();

			if (response.getStatusLine().getStatusCode() / 100 == 2) { // 2xx
				Reader input = new InputStreamReader(ins);
				// pullPebbleList copies only the <pebble-list> attributes whose names are already
				// keys. The map is seeded with "total-count" set to "0", so a missing attribute
				// reads as 0.
				HashMap<String, String> headers = new HashMap<String, String>(1);
				headers.put("total-count", "0");
				List<Pebble> lpbs = pullPebbleList(input, headers, progress);
				if (null != lpbs) {
					int total = 0;
					// A total that is missing or not a number becomes 0 and does not fail the
					// search.
					try {total = Integer.parseInt(headers.get("total-count"));} catch (Exception e) {}
					// start echoes the request, and size is the number of pebbles actually parsed.
					// Example: start 25 with 10 pebbles and total-count 35 gives start 25, size
					// 10, total 35.
					return new SearchResult(search.start, lpbs.size(), total, lpbs.toArray(new Pebble[0]));
				}
				else return new SearchResult(false, 404, "No pebbles");
			}
			else if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) { // routing change
				// Search routing uses the routing manager's overload without tile or category,
				// because the server was picked at random.
				boolean r = getRoutingManager().parseRouting(RoutingManager.LIST|RoutingManager.PEBBLE, server, ins);
				if (r) return search(http, search, progress); // retry
				else return new SearchResult(false, 0, "Routing error");
			}
			else return new SearchResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}
		catch (Exception e) {
			return new SearchResult(false, 0, e.toString());
		}
		finally {
			if (null != ins) try {ins.close();} catch (IOException e) {}
			if (null != entity) try {entity.consumeContent();} catch (IOException e) {}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// static helper

	static RatingResult pullRatingResult(Reader input, StatusLine statusLine) throws XmlPullParserException, IOException
	{
		// Creates the platform pull parser over the reader and hands it to the parser-based
		// overload.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullRatingResult(xpp, statusLine);
	}

	static RatingResult pullRatingResult(XmlPullParser xpp, StatusLine statusLine) throws XmlPullParserException, IOException
	{
		// These defaults stay in the result when <rating> is missing before </rating-update>,
		// giving zero counts.
		UUID uuid = null;
		int tileId = 0;
		int categoryId = 0;
		int positive = 0;
		int negative = 0;

		// Scans every event. <rating-update> needs uuid, tile-id and category-id, <rating> gives
		// the counts, and <error> ends with a failure. Reaching </rating-update> returns a success
		// with the values collected so far.
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("rating-update")) {
					String t = xpp.getAttributeValue(null, "uuid");
					if (t == null) throw new XmlPullParserException("<rating-update uuid=?");
					try {
						// UUID.fromString throws IllegalArgumentException on malformed text, so
						// the catch is broad, and it becomes a parse exception that names the bad
						// value.
						uuid = UUID.fromString(t);
					}
					catch (Exception e) {
						throw new XmlPullParserException("<rating-update uuid=" + t);
					}
					t = xpp.getAttributeValue(null, "tile-id");
					if (t == null) throw new XmlPullParserException("<rating-update tile-id=?");
					try {
						tileId = StringUtil.parseTileId(t);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<rating-update tile-id=" + t);
					}
					t = xpp.getAttributeValue(null, "category-id");
					if (t == null) throw new XmlPullParserException("<rating-update category-id=?");
					try {
						// The category id is read as hex, matching Integer.toHexString on the
						// request side. Example: "1a" gives 26.
						categoryId = Integer.parseInt(t, 16);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<rating-update category-id=" + t);
					}
				}
				else if (xpp.getName().equals("rating")) {
					String t = xpp.getAttributeValue(null, "positive");
					if (t == null) throw new XmlPullParserException("<rating positive=?");
					try {
						// The rating counts are plain decimal, unlike the hex ids.
						positive = Integer.parseInt(t);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<rating positive=" + t);
					}
					t = xpp.getAttributeValue(null, "negative");
					if (t == null) throw new XmlPullParserException("<rating negative=?");
					try {
						negative = Integer.parseInt(t);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<rating negative=" + t);
					}
				}
				else if (xpp.getName().equals("error")) {
					// nextText returns the element text and leaves the parser on the </error> end
					// tag. The error text becomes the failure reason, with the HTTP status.
					String error = xpp.nextText();
					return new RatingResult(false, statusLine.getStatusCode(), error);
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("rating-update")) {
					return new RatingResult(uuid, tileId, categoryId, positive, negative);
				}
			}
			eventType = xpp.next();
		}
		// The document ended with neither </rating-update> nor <error>, so the status line's code
		// and reason describe the failure.
		return new RatingResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
	}

	static DeleteResult pullDeleteResult(Reader input, StatusLine statusLine) throws XmlPullParserException, IOException
	{
		// Creates the platform pull parser over the reader and hands it to the parser-based
		// overload.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullDeleteResult(xpp, statusLine);
	}

	static DeleteResult pullDeleteResult(XmlPullParser xpp, StatusLine statusLine) throws XmlPullParserException, IOException
	{
		UUID uuid = null;
		int tileId = 0;
		int categoryId = 0;

		// Scans events. A <delete> element must carry uuid, tile-id and hex category-id, an
		// <error> element ends with a failure, and </delete> returns a success with the parsed
		// identity.
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("delete")) {
					String t = xpp.getAttributeValue(null, "uuid");
					if (t == null) throw new XmlPullParserException("<delete uuid=?");
					try {
						uuid = UUID.fromString(t);
					}
					catch (Exception e) {
						throw new XmlPullParserException("<delete uuid=" + t);
					}
					t = xpp.getAttributeValue(null, "tile-id");
					if (t == null) throw new XmlPullParserException("<delete tile-id=?");
					try {
						tileId = StringUtil.parseTileId(t);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<delete tile-id=" + t);
					}
					t = xpp.getAttributeValue(null, "category-id");
					if (t == null) throw new XmlPullParserException("<delete category-id=?");
					try {
						// Hex, as in the other parsers.
						categoryId = Integer.parseInt(t, 16);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<delete category-id=" + t);
					}
				}
				else if (xpp.getName().equals("error")) {
					String error = xpp.nextText();
					return new DeleteResult(false, statusLine.getStatusCode(), error);
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("delete")) {
					return new DeleteResult(uuid, tileId, categoryId);
				}
			}
			eventType = xpp.next();
		}
		// No <delete> and no <error> before the end of the document, so the status line becomes
		// the failure.
		return new DeleteResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
	}

	static PostResult pullPostResult(Reader input, Pebble postPebble, StatusLine statusLine) throws XmlPullParserException, IOException
	{
		// Creates the platform pull parser over the reader and hands it to the parser-based
		// overload.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullPostResult(xpp, postPebble, statusLine);
	}

	static PostResult pullPostResult(XmlPullParser xpp, Pebble pb, StatusLine statusLine) throws XmlPullParserException, IOException
	{
		UUID uuid = null;
		int tileId = 0;
		int categoryId = 0;
		long createTime = 0;
		String token = null;

		// Scans events. <post> carries the server-assigned identity, <token> carries the edit
		// token, and </post> builds the result. The token is kept only if <token> comes before
		// </post>.
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("post")) {
					String t = xpp.getAttributeValue(null, "uuid");
					if (t == null) throw new XmlPullParserException("<post uuid=?");
					try {
						uuid = UUID.fromString(t);
					}
					catch (Exception e) {
						throw new XmlPullParserException("<post uuid=" + t);
					}
					t = xpp.getAttributeValue(null, "tile-id");
					if (t == null) throw new XmlPullParserException("<post tile-id=?");
					try {
						tileId = StringUtil.parseTileId(t);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<post tile-id=" + t);
					}
					t = xpp.getAttributeValue(null, "category-id");
					if (t == null) throw new XmlPullParserException("<post category-id=?");
					try {
						categoryId = Integer.parseInt(t, 16);
					}
					catch (NumberFormatException e) {
						throw new XmlPullParserException("<post category-id=" + t);
					}
					t = xpp.getAttributeValue(null, "create-time");
					// A missing create-time leaves 0. Otherwise the ISO 8601 text is turned into
					// epoch milliseconds.
					if (t == null) {
						createTime = 0;
					}
					else {
						createTime = ISO8601Util.getInstance().parse(t).getTime();
					}
				}
				else if (xpp.getName().equals("token")) {
					// The token text is stored to go into the success result, and an element
					// missing its text leaves it null.
					token = xpp.nextText();
				}
				else if (xpp.getName().equals("error")) {
					String error = xpp.nextText();
					return new PostResult(false, statusLine.getStatusCode(), error);
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("post")) {
					return new PostResult(pb, uuid, tileId, categoryId, createTime, token);
				}
			}
			eventType = xpp.next();
		}

		// Neither </post> nor <error> was found, so the status line becomes the failure.
		return new PostResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
	}

	/** extract the pebbles of a <pebble-list> node into a pebble list. */
	public static List<Pebble> pullPebbleList(Reader input, GetProgress progress) throws XmlPullParserException, IOException
	{
		// The overload without headers copies no list attributes.
		return pullPebbleList(input, null, progress);
	}
	public static List<Pebble> pullPebbleList(Reader input, Map<String, String> headers, GetProgress progress) throws XmlPullParserException, IOException
	{
		// Creates the platform pull parser over the reader and hands it to the parser-based
		// overload.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullPebbleList(xpp, headers, progress);
	}

	/** @param headers attributes of <pebble-list> whose names are keys of this map are copied into it */
	public static List<Pebble> pullPebbleList(XmlPullParser xpp, Map<String, String> headers, GetProgress progress) throws XmlPullParserException, IOException
	{
		// Pebble parsing calls progress for every pebble, so a null listener is replaced.
		if (progress == null) progress = EMPTY_PROGRESS;
		ArrayList<Pebble> addList = null;
		int count = 0;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Only a <pebble-list> at depth 1, the document root, starts a list, and a list nested
			// deeper is not treated as one.
			if (eventType == XmlPullParser.START_TAG && xpp.getDepth() == 1 && xpp.getName().equals("pebble-list")) {
				String t = xpp.getAttributeValue(null, "count");
				count = (t == null) ? 0 : 0;
				// Integer.parseInt throws NumberFormatException for both null and bad text, so a
				// missing or invalid count attribute leaves count at 0.
				try {count = Integer.parseInt(t);} catch (NumberFormatException e) {}
				addList = new ArrayList<Pebble>(16);

				if (null != headers) {
					// Only attributes the caller pre-registered as keys are copied, so the map's
					// key set works as a filter and unlisted attributes are dropped.
					int n = xpp.getAttributeCount();
					for (int i = 0; i < n; i++) {
						String aname = xpp.getAttributeName(i);
						if (headers.containsKey(aname)) {
							String avalue = xpp.getAttributeValue(i);
							headers.put(aname, avalue);
						}
					}
				}

				progress.progress(0, count);
			}
			else if (eventType == XmlPullParser.END_TAG && xpp.getDepth() == 1 && xpp.getName().equals("pebble-list")) {
				// Leaving the loop at the root's end tag means any tail after it is never read.
				break; // finish, ignore tail tags
			}
			else if (xpp.getDepth() == 2 && xpp.getName().equals("pebble")) {
				// _pullPebble consumes the whole <pebble> element and leaves the parser on its end
				// tag, so the next() below moves past it.
				Pebble pb = _pullPebble(xpp, false, null);
				progress.pebble(pb);
				if (null != addList) {
					// Progress is reported with the index before the add, so the first pebble
					// reports 0 of count and the last reports count-1 of count.
					progress.progress(addList.size(), count);
					addList.add(pb);
				}
			}
			// Moves the parser to the next event.
			eventType = xpp.next();
		}
		if (null == addList) addList = null;
		// The result is null when no root <pebble-list> was seen. A <pebble> under a differently
		// named root is still reported to progress but not collected.
		return addList;
	}

	static List<Pebble> pullPebbleHistory(Reader input, int[] totalPages, UUID uuidReplace, GetProgress progress) throws XmlPullParserException, IOException
	{
		// Creates the platform pull parser over the reader and hands it to the parser-based
		// overload.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullPebbleHistory(xpp, totalPages, uuidReplace, progress);
	}

	/**
	 * @param xpp pull parser
	 * @param totalPages total page, set to 1 if invalid
	 * @param uuidReplace set each pebble's uuid to some fixed value
	 * @param progress
	 */
	static List<Pebble> pullPebbleHistory(XmlPullParser xpp, int[] totalPages, UUID uuidReplace, GetProgress progress)
		throws XmlPullParserException, IOException
	{
		// Follows the same event walk as pullPebbleList, and also reads total-pages and replaces
		// each pebble's uuid.
		if (progress == null) progress = EMPTY_PROGRESS;
		ArrayList<Pebble> addList = null;
		int count = 0;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && xpp.getDepth() == 1 && xpp.getName().equals("pebble-list")) {
				String t = xpp.getAttributeValue(null, "count");
				count = (t == null) ? 0 : 0;
				// A missing or invalid count leaves 0, since parseInt of null also throws
				// NumberFormatException.
				try {count = Integer.parseInt(t);} catch (NumberFormatException e) {}
				addList = new ArrayList<Pebble>(16);
				progress.progress(0, count);

				t = xpp.getAttributeValue(null, "total-pages");
				// A missing or non-numeric total-pages becomes 1, so a successful history always
				// reports at least one page once the root is found.
				if (t == null) totalPages[0] = 1;
				else {
					try {totalPages[0] = Integer.parseInt(t);} catch (NumberFormatException e) {totalPages[0] = 1;}
				}
			}
			else if (eventType == XmlPullParser.END_TAG && xpp.getDepth() == 1 && xpp.getName().equals("pebble-list")) {
				break; // finish, ignore tail tags
			}
			else if (xpp.getDepth() == 2 && xpp.getName().equals("pebble")) {
				// uuidReplace is used instead of each entry's uuid attribute, so every history
				// entry carries the uuid that was queried.
				Pebble pb = _pullPebble(xpp, false, uuidReplace);
				progress.pebble(pb);
				if (null != addList) {
					// The index before the add is reported, so the first entry reports 0 of count.
					progress.progress(addList.size(), count);
					addList.add(pb);
				}
			}
			eventType = xpp.next();
		}
		if (null == addList) addList = null;

		// The result is null when no root <pebble-list> appeared, and then totalPages[0] keeps its
		// caller-set value.
		return addList;
	}

	public static Pebble pullPebble(String xml, boolean forPost) throws XmlPullParserException
	{
		// A StringReader over the given XML, so any IOException can only come from the parser and
		// is rethrown as a parse exception.
		StringReader input = new StringReader(xml);
		try {
			return pullPebble(input, forPost);
		}
		catch (IOException e) {
			throw new XmlPullParserException("IOException on xml pull parse:\n" + e.toString());
		}
	}

	/** pull all fields.
	 * @param forPost if true, the 'uuid', 'tile-id' and 'create-time' attributes are skipped
	 */
	public static Pebble pullPebble(Reader input, boolean forPost) throws XmlPullParserException, IOException
	{
		// Creates the platform pull parser over the reader and hands it to the parser-based
		// overload.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullPebble(xpp, forPost);
	}

	public static Pebble pullPebble(XmlPullParser xpp, boolean forPost) throws XmlPullParserException, IOException
	{
		// Skips events until the first <pebble> start tag at any depth. A document without one
		// throws instead of returning null.
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("pebble")) {
				return _pullPebble(xpp, forPost, null);
			}
			eventType = xpp.next();
		}
		throw new XmlPullParserException("<pebble> tag not found");
	}

	private static Pebble _pullPebble(XmlPullParser xpp, boolean forPost, UUID uuidReplace) throws XmlPullParserException, IOException
	{
		// Fields a document leaves out keep these defaults, and the null checks after the loop
		// reject the required ones.
		UUID uuid = null;
		int tileId = 0;
		int categoryId = 0;
		long createTime = 0;
		String uid = null;
		String author = null;
		String email = null;
		String url = null;
		String tel = null;
		String address = null;
		GeoPoint location = null;
		String title = null;
		String detail = null;
		List<Media> medias = null;
		int ratingPositive = 0;
		int ratingNegative = 0;

		// attributes
		if (null == uuidReplace) {
			// uuidReplace takes priority. Without it, uuid is required unless forPost is set, and
			// then it stays null.
			if (!forPost) {
				String t = xpp.getAttributeValue(null, "uuid");
				if (t == null) throw new XmlPullParserException("<pebble uuid=?");
				try {
					uuid = UUID.fromString(t);
				}
				catch (Exception e) {
					throw new XmlPullParserException("<pebble uuid=" + t);
				}
			}
		}
		else uuid = uuidReplace;

		if (!forPost) {
			// tile-id is required only when not posting, and its text is decoded by
			// StringUtil.parseTileId.
			String t = xpp.getAttributeValue(null, "tile-id");
			if (t == null) throw new XmlPullParserException("<pebble tile-id=?");
			try {
				tileId = StringUtil.parseTileId(t);
			}
			catch (NumberFormatException e) {
				throw new XmlPullParserException("<pebble tile-id=" + t);
			}
		}

		// category-id is required in every mode and is read as hex.
		String t = xpp.getAttributeValue(null, "category-id");
		if (t == null) throw new XmlPullParserException("<pebble category-id=?");
		try {
			categoryId = Integer.parseInt(t, 16);
		}
		catch (NumberFormatException e) {
			throw new XmlPullParserException("<pebble category-id=" + t);
		}

		if (!forPost) {
			// create-time is optional. If absent it stays 0, and otherwise the ISO 8601 text
			// becomes epoch milliseconds.
			t = xpp.getAttributeValue(null, "create-time");
			if (t == null) {
				createTime = 0;
			}
			else {
				createTime = ISO8601Util.getInstance().parse(t).getTime();
			}
		}

		// contents
		int eventType = xpp.getEventType();
		// The <pebble> element's depth is recorded. Its direct children are at tagDepth+1, and
		// <media> entries inside <media-list> are at tagDepth+2.
		int tagDepth = xpp.getDepth();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				final String tagName = xpp.getName();
				// Children with unknown names are skipped. Tags deeper than tagDepth+2, and
				// non-media tags at that level, are ignored.
				if (xpp.getDepth() == tagDepth + 1) {
					// nextText reads the element text and leaves the parser on that element's end
					// tag, so the loop continues with the next sibling.
					if (tagName.equals("uid")) uid = xpp.nextText();
					else if (tagName.equals("author")) author = xpp.nextText();
					else if (tagName.equals("email")) email = xpp.nextText();
					else if (tagName.equals("url")) url = xpp.nextText();
					else if (tagName.equals("tel")) tel = xpp.nextText();
					else if (tagName.equals("address")) address = xpp.nextText();
					else if (tagName.equals("location")) location = _pullLocation(xpp);
					else if (tagName.equals("title")) title = xpp.nextText();
					else if (tagName.equals("detail")) detail = xpp.nextText();
					else if (tagName.equals("media-list")) medias = new ArrayList<Media>(6);
					else if (tagName.equals("raw-rating")) {
						// Both raw-rating attributes are optional and default to 0. A value that
						// is not a number throws, and the message names <rating>.
						String ts = xpp.getAttributeValue(null, "positive");
						if (ts != null) {
							try {ratingPositive = Integer.parseInt(ts);} catch (NumberFormatException e) {
								throw new XmlPullParserException("<rating positive=" + ts);
							}
						}
						ts = xpp.getAttributeValue(null, "negative");
						if (ts != null) {
							try {ratingNegative = Integer.parseInt(ts);} catch (NumberFormatException e) {
								throw new XmlPullParserException("<rating negative=" + ts);
							}
						}
					}
				}
				else if (xpp.getDepth() == tagDepth + 2) {
					// A <media> is collected only after a <media-list> has created the list, so
					// media without a list never reach the result.
					if (tagName.equals("media") && null != medias) medias.add(_pullMedia(xpp));
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				// An end tag at the recorded depth is the pebble's own </pebble>, and the parser
				// stays there for the caller.
				if (xpp.getDepth() == tagDepth) break; // finished
			}
			eventType = xpp.next();
		}

		// ensure has required data
		if (null == author) throw new XmlPullParserException("<pebble><author> tag not found");
		// author, location, title and detail are required. uid, email, url, tel, address and
		// medias stay null when absent.
		if (null == location) throw new XmlPullParserException("<pebble><location> tag not found");
		if (null == title) throw new XmlPullParserException("<pebble><title> tag not found");
		if (null == detail) throw new XmlPullParserException("<pebble><detail> tag not found");

		// make frozen pebble data
		return new Pebble(uuid, tileId, categoryId, createTime,
			uid, author, email, url, tel, address,
			location, title, detail, medias,
			ratingPositive, ratingNegative);
	}

	private static GeoPoint _pullLocation(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		// Both coordinates are required decimal integers in millionths of a degree, the unit
		// GeoPoint takes. Example: lat="35681236" is 35.681236 degrees.
		String t = xpp.getAttributeValue(null, "lat");
		if (t == null) throw new XmlPullParserException("<location lat=?");
		int lat;
		try {
			lat = Integer.parseInt(t);
		}
		catch (NumberFormatException e) {
			throw new XmlPullParserException("<location lat=" + t);
		}
		t = xpp.getAttributeValue(null, "lon");
		if (t == null) throw new XmlPullParserException("<location lon=?");
		int lon;
		try {
			lon = Integer.parseInt(t);
		}
		catch (NumberFormatException e) {
			throw new XmlPullParserException("<location lon=" + t);
		}
		// The values are passed straight through, matching what writeXml emits from getLatitudeE6
		// and getLongitudeE6.
		return new GeoPoint(lat, lon);
	}

	private static Media _pullMedia(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		// The attributes are read before advancing, because moving the parser past the start tag
		// makes them unreadable.
		String caption = xpp.getAttributeValue(null, "caption");
		String thumb = xpp.getAttributeValue(null, "thmurl");
		String url = xpp.getAttributeValue(null, "url");

		// consume self tag
		int eventType = xpp.getEventType();
		// Advances to this element's own end tag, skipping any content, so the caller's loop
		// resumes after </media>.
		int tagDepth = xpp.getDepth();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (xpp.getEventType() == XmlPullParser.END_TAG) {
				if (xpp.getDepth() == tagDepth) break; // finished
			}
			eventType = xpp.next();
		}

		// check
		if (null == url) throw new XmlPullParserException("<media url=?");

		// return frozen data
		return new Media(caption, thumb, url);
	}

	/** write a pebble as xml document; for post, server-side fields are left out */
	public static String writeXml(Pebble pb, boolean post, EditInfo edit)
	{
		// On an IOException the error is logged and a malformed closing tag is returned instead of
		// throwing, so post() sends that string as its body.
		StringWriter output = new StringWriter(2000);
		try {
			writeXml(output, pb, post, edit);
			output.close();
			return output.toString();
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "failed to write pebble xml", e);
			return "</pebble>"; // invalid tag
		}
	}

	/** write a pebble xml document to output */
	public static void writeXml(Writer output, Pebble pb, boolean post, EditInfo edit) throws IOException
	{
		// Creates a serializer that writes into the given output.
		XmlSerializer xs = Xml.newSerializer();
		xs.setOutput(output);

		// The XML declaration names utf-8. The null argument leaves out a standalone declaration.
		xs.startDocument("utf-8", null);
		writeXml(xs, pb, post, edit);
		xs.endDocument();
	}

	/** write tags, do not perform startDoc and endDoc tags */
	public static void writeXml(XmlSerializer xs, Pebble pb, boolean post, EditInfo edit) throws IOException
	{
		// The element order and names here mirror what _pullPebble reads, so a pebble written with
		// post=false reads back with the same fields.
		xs.startTag(null, "pebble");
        // The pebble's own uuid and tile-id are written only for non-post output. post() always
        // passes post=true, so an edit request identifies its target through the edit block below.
        if (!post) {
            xs.attribute(null, "uuid", pb.uuidStr());
            xs.attribute(null, "tile-id", pb.tileIdHex());
        }
		if (null != edit) {
            xs.attribute(null, "uuid", edit.uuid.toString());
            xs.attribute(null, "tile-id", StringUtil.hexTileId(edit.tileId));
        }
		// The category is always written, because the parser requires it even for posts.
		xs.attribute(null, "category-id", pb.categoryIdHex());
		if (!post) {
            // The creation time is written in UTC ISO 8601 form, and only for non-post output.
            String createTime = ISO8601Util.getInstance().formatUTC(pb.createTimeDate());
		    xs.attribute(null, "create-time", createTime);
        }

        if (!post) {
	        // uid is sent only for non-post output.
	        xs.startTag(null, "uid");
	        xs.text(String.valueOf(pb.uid()));
	        xs.endTag(null, "uid");
        }

		// author, title and detail are written without a null check, matching the parser's
		// requirement that they exist.
		xs.startTag(null, "author");
		xs.text(pb.author());
		xs.endTag(null, "author");

		// Optional text fields appear only when non-null, so they read back as null when absent.
		if (pb.email() != null) {
			xs.startTag(null, "email");
			xs.text(pb.email());
			xs.endTag(null, "email");
		}

		if (pb.url() != null) {
			xs.startTag(null, "url");
			xs.text(pb.url());
			xs.endTag(null, "url");
		}

		if (pb.tel() != null) {
			xs.startTag(null, "tel");
			xs.text(pb.tel());
			xs.endTag(null, "tel");
		}

		if (pb.address() != null) {
			xs.startTag(null, "address");
			xs.text(pb.address());
			xs.endTag(null, "address");
		}

		xs.startTag(null, "location");
		// Coordinates are written as E6 integers, the same format _pullLocation parses.
		xs.attribute(null, "lat", Integer.toString(pb.location().getLatitudeE6()));
		xs.attribute(null, "lon", Integer.toString(pb.location().getLongitudeE6()));
		xs.endTag(null, "location");

		xs.startTag(null, "title");
		xs.text(pb.title());
		xs.endTag(null, "title");

		xs.startTag(null, "detail");
		xs.text(pb.detail());
		xs.endTag(null, "detail");

		// The media list is written only when non-null. An empty list still produces an empty
		// <media-list>, which reads back as an empty, non-null list.
		if (pb.medias() != null) {
			xs.startTag(null, "media-list");
			for (Media m : pb.medias()) {
				writeMedia(xs, m);
			}
			xs.endTag(null, "media-list");
		}

        if (!post) {
	        // Rating counts are left out of posts.
	        xs.startTag(null, "raw-rating");
	        xs.attribute(null, "positive", String.valueOf(pb.ratingPositive()));
	        xs.attribute(null, "negative", String.valueOf(pb.ratingNegative()));
	        xs.endTag(null, "raw-rating");
        }

		xs.endTag(null, "pebble");
	}

	static void writeMedia(XmlSerializer xs, Media m) throws IOException
	{
		// Both caption and thmurl are always written. A missing caption becomes an empty string,
		// so it reads back as "" and not null.
		xs.startTag(null, "media");
		if (null != m.caption() && !"".equals(m.caption())) {
			xs.attribute(null, "caption", m.caption());
		}
		else {
			xs.attribute(null, "caption", "");
		}
		// A missing or empty thumbnail falls back to the full url. Example: thumb null with url
		// "u" writes thmurl="u" url="u".
		if (null != m.thumb() && !"".equals(m.thumb())) {
			xs.attribute(null, "thmurl", m.thumb());
		}
		else {
			xs.attribute(null, "thmurl", m.url());
		}
		xs.attribute(null, "url", m.url());
		xs.endTag(null, "media");
	}

	/** write rate pebble parameter to server update */
	static String writeRatingXml(int positive, int negative)
	{
		// On an IOException the error is logged and a malformed tag string is returned instead of
		// throwing, so updateRating still sends a body.
		StringWriter output = new StringWriter(200);
		try {
			writeRatingXml(output, positive, negative);
			output.close();
			return output.toString();
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "failed to write rating xml", e);
			return "</rating-update>"; // invalid tag
		}
	}

	static void writeRatingXml(Writer output, int positive, int negative) throws IOException
	{
		// Creates a serializer that writes into the given output.
		XmlSerializer xs = Xml.newSerializer();
		xs.setOutput(output);

		// The XML declaration names utf-8, with no standalone flag.
		xs.startDocument("utf-8", null);
		writeRatingXml(xs, positive, negative);
		xs.endDocument();
	}

	static void writeRatingXml(XmlSerializer xs, int positive, int negative) throws IOException
	{
		// The body is <rating-update><rating positive=".." negative=".."/></rating-update>, the
		// same element shape the response parser reads.
		xs.startTag(null, "rating-update");
		xs.startTag(null, "rating");
		xs.attribute(null, "positive", String.valueOf(positive));
		xs.attribute(null, "negative", String.valueOf(negative));
		xs.endTag(null, "rating");
		xs.endTag(null, "rating-update");
	}

	///////////////////////////////////////////////////////////////////////////
	// interface

	/** get and search progress */
	public static interface GetProgress extends NetProgress
	{
		/** before call progress */
		void pebble(Pebble pb);
	}

	/** edit target of a post */
	public static class EditInfo
	{
		/** pebble tile id */
		public final int tileId;
		/** pebble uuid */
		public final UUID uuid;
		/** pebble edit token */
		public final String token;
		/**
		 * When true, post() adds save=1 to the edit query string.
		 */
		public final boolean save;

		/**
		 * Edits built without save leave it false, so no save parameter is sent.
		 */
		public EditInfo(UUID uuid, int tileId, String token)
		{
			this(uuid, tileId, token, false);
		}

		public EditInfo(UUID uuid, int tileId, String token, boolean save)
		{
			// Plain assignments with no null checks. post() calls edit.uuid.toString(), so a null
			// uuid fails there and is not caught here.
			this.tileId = tileId;
			this.uuid = uuid;
			this.token = token;
			this.save = save;
		}

		@Override
		public String toString()
		{
			// The token appears in plain text, and ", save=1" is added only when save is set.
			return "edit: tileId=" + StringUtil.hexTileId(tileId) + ", uuid=" + uuid + ", token=" + token + (save ? ", save=1" : "");
		}
	}

	/** result of post */
	public static class PostResult extends NetResult
	{
        /** pebble pass to post, see "createTime" to get effective post time */
        public final Pebble pebble;
		/** pebble edit token */
		public final String token;

        /**
         * A failed post has null pebble and token, so callers must check success before reading
         * them.
         */
        private PostResult(boolean success, int statusCode, String errorReason)
        {
            super(success, statusCode, errorReason);
	        pebble = null;
			token = null;
        }

        /**
         * @param pb copy field ['uuid', 'tileId', 'categoryId', 'createTime'], other fields get same object from 'pb'
         */
        private PostResult(Pebble pb, UUID uuid, int tileId, int categoryId, long createTime, String token)
        {
            // Success is recorded as 202 whatever 2xx or other status the server actually sent, as
            // long as the body had a <post> element.
            super(true, 202, null);
            // Builds a new pebble that carries the server-assigned identity and create time and
            // reuses the posted pebble's content objects. Its rating counts start at zero.
            pebble = new Pebble(uuid, tileId, categoryId, createTime,
	            pb.uid(), pb.author(), pb.email(), pb.url(), pb.tel(), pb.address(),
	            pb.location(), pb.title(), pb.detail(), pb.medias(),
	            0, 0);
            // The edit token is stored as the server sent it, and stays null when the response had
            // no <token> element.
            this.token = token;
        }

	    /** PostResult post pebble and token: ["Post ..." + "pebble=" + pebble + "token=" + token] */
	    @Override
	    public String toString()
	    {
		    // The pebble and token are added only when the post succeeded.
		    StringBuffer sb = new StringBuffer();
		    sb.append("Post ").append(super.toString());
		    if (success) {
				sb.append("pebble=").append(pebble).append('\n');
				sb.append("token=").append(token);
			}
		    return sb.toString();
	    }
    }

	/** result of delete listener */
	public static class DeleteResult extends NetResult
	{
		/** target delete */
		public final UUID uuid;
		/**
		 * Filled from the server's <delete> element on success, and 0 on failure.
		 */
		public final int tileId;
		public final int categoryId;

		private DeleteResult(boolean success, int statusCode, String errorReason)
		{
			super(success, statusCode, errorReason);
			// A failure carries no target identity.
			uuid = null;
			tileId = 0;
			categoryId = 0;
		}

		private DeleteResult(UUID uuid, int tileId, int categoryId)
		{
			// Success is recorded as 202 whatever the actual HTTP status was.
			super(true, 202, null);
			this.uuid = uuid;
			this.tileId = tileId;
			this.categoryId = categoryId;
		}

		@Override
		public String toString()
		{
			// Tile and category are printed in hex, the same form the request URLs use.
			final StringBuffer sb = new StringBuffer();
			sb.append("Delete ").append(super.toString());
			if (success) {
				sb.append("uuid=").append(uuid).append('\n');
				sb.append("tileId=0x").append(StringUtil.hexTileId(tileId)).append('\n');
				sb.append("categoryId=0x").append(Integer.toHexString(categoryId));
			}
			return sb.toString();
		}
	}

	/** result of get traverse listener */
	public static class GetResult extends NetResult
	{
        /**
         * Set when the result object is built, which is right after the response is handled, on
         * both success and failure.
         */
        public final long timestamp;
        public final char layer;
        public final int tileId;
		public final int categoryId;
        /** null if has error */
        public final TilePebbles pebbles;

        private GetResult(boolean success, int statusCode, String errorReason)
        {
            // A failure carries no tile identity, and layer is the zero char.
            super(success, statusCode, errorReason);

            timestamp = System.currentTimeMillis();
            pebbles = null;
	        layer = 0;
            tileId = 0;
	        categoryId = 0;
        }

        private GetResult(char layer, int tileId, int categoryId, TilePebbles pebbles)
        {
            // Every success, including a 404 empty tile, is recorded as 200.
            super(true, 200, null);

            timestamp = System.currentTimeMillis();
            this.layer = layer;
            this.tileId = tileId;
	        this.categoryId = categoryId;
	        // get() never passes null here, so a successful result always has pebbles, possibly
	        // the shared empty tile.
	        this.pebbles = pebbles;
        }

	    @Override
	    public String toString()
	    {
		    final StringBuffer sb = new StringBuffer();
		    sb.append("Get ").append(super.toString());
		    if (success) {
			    sb.append("tileId=(").append(layer).append(")0x").append(StringUtil.hexTileId(tileId)).append('\n');
				sb.append("categoryId=0x").append(Integer.toHexString(categoryId)).append('\n');
			    // The pebble count is read only on success, when pebbles is known to be non-null.
			    sb.append("count=").append(pebbles.size()).append('\n');
			    sb.append("timestamp=").append(DateFormat.getDateTimeInstance().format(new Date(timestamp)));
		    }
		    return sb.toString();
	    }
    }

	/** result of rating update */
	public static class RatingResult extends NetResult
	{
		/** pebble uuid */
		public final UUID uuid;
		/** pebble tile id */
		public final int tileId;
		/** pebble category id */
		public final int categoryId;
		/** total positive and negative count on server */
		public final int positive, negative;

		private RatingResult(boolean success, int statusCode, String errorReason)
		{
			// A failure carries no identity and zero counts.
			super(success, statusCode, errorReason);

			this.uuid = null;
			this.tileId = 0;
			this.categoryId = 0;
			positive = negative = 0;
		}

		private RatingResult(UUID uuid, int tileId, int categoryId, int positive, int negative)
		{
			// Success is recorded as 202 whatever the actual HTTP status was.
			super(true, 202, null);

			this.uuid = uuid;
			this.tileId = tileId;
			this.categoryId = categoryId;
			this.positive = positive;
			this.negative = negative;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("RatingUpdate ").append(super.toString());
			// The server's totals are printed only on success.
			if (success) {
				sb.append("uuid=").append(uuid).append('\n');
				sb.append("tileId=0x").append(StringUtil.hexTileId(tileId)).append('\n');
				sb.append("categoryId=0x").append(Integer.toHexString(categoryId)).append('\n');
				sb.append("positive=").append(positive).append(", negative=").append(negative);
			}
			return sb.toString();
		}
	}

	/** list result are return with param shids' array */
	public static class ListResult extends NetResult
	{
		/**
		 * The exact array passed to list(). pebbles has the same length and order.
		 */
		public final String[] shids;
		public final Pebble[] pebbles;

		private ListResult(boolean success, int statusCode, String errorReason)
		{
			// A failure has null shids and pebbles.
			super(success, statusCode, errorReason);
			shids = null;
			pebbles = null;
		}

		private ListResult(String[] shids, Pebble[] pebbles)
		{
			// Success is recorded as 200.
			super(true, 200, null);
			this.shids = shids;
			this.pebbles = pebbles;
		}

		/** ListUpdateResult: ["count=" + count] */
		@Override
		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append("ListUpdate ").append(super.toString());
			if (success) {
				// The count is the shids length, which also equals pebbles.length on success.
				sb.append("count=").append(shids.length);
			}
			return sb.toString();
		}
	}

	/** query history result */
	public static class HistoryResult extends NetResult
	{
		/** query field filled from query param */
		public final int tileId;
		/** query field filled from query param */
		public final int categoryId;
		/** uuid to query history */
		public final UUID uuid;
		/** page, >=0 */
		public final int page;
		/** filed by server if success */
		public final int totalPages;

		/** may be null if has error */
		public final Pebble[] pebbles;

		private HistoryResult(boolean success, int statusCode, String errorReason)
		{
			// A failure carries no query identity and null pebbles.
			super(success, statusCode, errorReason);
			tileId = 0;
			categoryId = 0;
			uuid = null;
			page = 0;
			totalPages = 0;
			pebbles = null;
		}

		private HistoryResult(int tileId, int categoryId, UUID uuid, int page, int totalPages, Pebble[] pebbles)
		{
			// Success is recorded as 200, both for 2xx and for the empty 404 case.
			super(true, 200, null);
			this.tileId = tileId;
			this.categoryId = categoryId;
			this.uuid = uuid;
			this.page = page;
			this.totalPages = totalPages;
			this.pebbles = pebbles;
		}

		@Override
		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append("History ").append(super.toString());
			if (success) {
				sb.append("tileId=").append(StringUtil.hexTileId(tileId));
				sb.append(", categoryId=").append(Integer.toHexString(categoryId));
				sb.append(", uuid=").append(uuid);
				sb.append(", count=").append(pebbles.length);
				// Paging is shown only when there is more than one page or a later page was asked
				// for. Example: page 1 of 3 adds ", page=1/3".
				if (totalPages > 1 || page > 0) sb.append(", page=").append(page).append("/").append(totalPages);
			}
			return sb.toString();
		}
	}

	/**
	 * A mutable set of query options that urlEncoded() reads when search() sends it. Changing
	 * fields after a search affects only later searches.
	 */
	public static class SearchParam
	{
		/**
		 * Search type constants that urlEncoded maps to their wire names.
		 */
		public static final int TYPE_NAME = 0; // search by place name
		public static final int TYPE_KIND = 1;
		public static final int TYPE_TIME = 2;
		public static final int SORT_TIME = 0;
		public static final int SORT_DISTANCE = 1;
		/**
		 * Fields are public and read directly by urlEncoded, with no validation at assignment.
		 */
		public int type = TYPE_NAME;
		public int start = 0; // page start, 0-base
		public int size = 25; // page size
		/**
		 * Defaults to the time the object was created, not the time of the search. reset() takes
		 * the current time again.
		 */
		public long stoptime = System.currentTimeMillis(); // search pebbles before this millisecond, default as now
		public int categoryId = 0; // category id
		public String q = null; // query text
		public int sort = SORT_TIME; // sort by time or distance
		public int latitude = 0; // user location
		public int longitude = 0;

		/**
		 * Puts every field back to its declared default, including a fresh current-time stoptime.
		 */
		public void reset()
		{
			type = TYPE_NAME;
			start = 0;
			size = 25;
			stoptime = System.currentTimeMillis();
			categoryId = 0;
			q = null;
			sort = SORT_TIME;
			latitude = 0;
			longitude = 0;
		}

		String urlEncoded()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("type=");
			// TYPE_NAME maps to "dname" and TYPE_KIND to "dkind", and any other value, not just
			// TYPE_TIME, maps to "dtime".
			sb.append(type == TYPE_NAME ? "dname" : ((type == TYPE_KIND) ? "dkind" : "dtime"));
			sb.append("&");

			// A category of 0 means no filter, so the parameter is left out.
			if (categoryId != 0) {
				sb.append("categoryid=");
				String hex = Integer.toHexString(categoryId);
				sb.append(hex);
				sb.append("&");
			}

			sb.append("stoptime=");
			// A stoptime of 0 or below is replaced by the current time. The UTC ISO 8601 text is
			// then URL-encoded because it contains reserved characters.
			String until = ISO8601Util.getInstance().formatUTC(stoptime > 0 ? new Date(stoptime) : new Date());
			sb.append(URLEncoder.encode(until));
			sb.append("&");

			// Both null and empty query text leave out the q parameter.
			if (q != null && q.length() > 0) {
				sb.append("q=");
				String encoded = URLEncoder.encode(q);
				sb.append(encoded);
				sb.append("&");
			}

			// The center is sent only when at least one coordinate is non-zero, so an exact (0,0)
			// location is never sent.
			if (latitude != 0 || longitude != 0) {
				sb.append("centerlat=");
				sb.append(latitude);
				sb.append("&");

				sb.append("centerlon=");
				sb.append(longitude);
				sb.append("&");
			}

			// start is sent as is, with no range check.
			sb.append("start=");
			sb.append(start);
			sb.append("&");

			sb.append("size=");
			// A size of 0 or below falls back to 25.
			sb.append(size > 0 ? size : 25);
			sb.append("&");

			sb.append("sort=");
			// sort 0 maps to "time" and any other value to "distance". Example: defaults with q
			// "cafe" give "type=dname&stoptime=<encoded>&q=cafe&start=0&size=25&sort=time".
			sb.append(sort == 0 ? "time" : "distance");

			return sb.toString();
		}

		@Override
		public String toString()
		{
			// Returns the form body exactly as search() would send it.
			return urlEncoded();
		}
	}

	/**
	 * The result of search(), carrying the paging figures and the parsed pebbles.
	 */
	public static class SearchResult extends NetResult
	{
		/** just the value passed in */
		public final int start;
		/** exact returned count */
		public final int size;
		/** total count on server */
		public final int total;
		/** pebbles maybe null */
		public final Pebble[] pebbles;

		private SearchResult(boolean success, int statusCode, String errorReason)
		{
			// A failure has zero paging figures and null pebbles.
			super(success, statusCode, errorReason);
			start = 0;
			size = 0;
			total = 0;
			pebbles = null;
		}

		private SearchResult(int start, int size, int total, Pebble[] pebbles)
		{
			// Success is recorded as 200 whatever 2xx status the server actually sent.
			super(true, 200, null);
			this.start = start;
			this.size = size;
			this.total = total;
			this.pebbles = pebbles;
		}

		/** SearchResult: ["start=" + start + "size=" + size + "total=" + total]*/
		@Override
		public String toString()
		{
		    // The paging figures are added only on success.
		    final StringBuffer sb = new StringBuffer();
		    sb.append("Search ").append(super.toString());
			if (success) {
				sb.append("start=").append(start).append("\n");
				sb.append("size=").append(size).append("\n");
				sb.append("total=").append(total);
			}
		    return sb.toString();
		}
	}

}
