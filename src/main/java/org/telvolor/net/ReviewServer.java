/*
 * Builds review URLs for a tile, category and UUID on the server that the routing manager picks,
 * and runs HTTP GET, POST and DELETE calls through the given HttpClient, turning each outcome into
 * a NetResult subclass. When a reply carries RoutingManager.ROUTING_STATUS_CODE, the body goes to
 * parseRouting, and if that succeeds the same call repeats from the start, so getServer is asked
 * again. XML replies are read with a pull parser: pullReviewList collects review elements and
 * _pullReview decodes one element's attributes and text. Each call reports httpStart before
 * executing, and always closes the content stream and consumes the entity in its finally block.
 */
package org.telvolor.net;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.telvolor.data.Pebble;
import org.telvolor.data.Review;
import org.telvolor.utils.ISO8601Util;
import org.telvolor.utils.StringUtil;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The review server.
 */
public abstract class ReviewServer {
	
	/** The log tag. */
	private static final String LOG_TAG = "pebkit";

	/** 
	 * Empty reviews.
	 */
	private static final Review[] EMPTY = new Review[0];

	/**
     * The empty {@link GetProgress}.
     */
    private static final GetProgress EMPTY_PROGRESS = new GetProgress() {
		
		// The no-op callbacks let get and pullReviewList call progress methods without null
		// checks.
		@Override
		public void review(Review review) {
		}
		
		@Override
		public void progress(int progress, int total) {
		}
		
		@Override
		public void httpStart(HttpUriRequest request) {
		}
	};

	/** Gets the routing manager. */
	public abstract RoutingManager getRoutingManager();

	/**
	 * Gets the maximum size for {@link #get(HttpClient, Pebble, int, int, GetProgress)}.
	 * @return the maximum size.
	 */
	public int getMaxSize() {
		// Overridable default; get itself never checks size against this value.
		return 50;
	}

	/**
	 * Gets the reviews of the pebble.
	 * @param http the http client
	 * @param pb the pebble
	 * @param start the start index
	 * @param size the max size of the returned list
	 * @param progress the progress callback
	 * @return the reviews
	 */
	public GetResult get(HttpClient http, Pebble pb, int start, int size, GetProgress progress) {
		// Delegates using the tile id, category id and UUID taken from the pebble.
		return get(http, pb.tileId(), pb.categoryId(), pb.uuid(), start, size, progress);
	}
	
	/**
	 * Gets the reviews of the pebble.
	 * @param http the http client
	 * @param tileId the tile id
	 * @param categoryId the category id
	 * @param uuid the uuid
	 * @param start the start index
	 * @param size the max size of the returned list
	 * @param progress the progress callback
	 * @return the reviews
	 */
	public GetResult get(HttpClient http, int tileId, int categoryId, UUID uuid, int start, int size, GetProgress progress) {
		// Assigned only in the catch block; every path through the try returns, so this is set
		// whenever the final return is reached.
		Exception error;
		HttpGet get;
		HttpResponse response;
		HttpEntity entity = null;
		InputStream content = null; 
		
		// Replacing null with the no-op progress keeps every later callback call free of null
		// checks.
		if(progress == null)
			progress = EMPTY_PROGRESS;

		// The type combines an operation bit with a target bit, so the routing manager can pick a
		// server per operation kind.
		String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.GET|RoutingManager.REVIEW);
		String url = "http://" + server;
		// Path is /review/f + the tile id as formatted by StringUtil.hexTileId, then the category
		// id in hex and the UUID; for example category 26 becomes "1a".
		url += "/review/f"+StringUtil.hexTileId(tileId)+"/"+Integer.toHexString(categoryId)+"/"+uuid.toString();
		// The start and size query parameters are separated by ';', not '&'.
		url += "?start="+start+";size="+size;
		get = new HttpGet(url);
		try {
			progress.httpStart(get);
			response = http.execute(get);
			entity = response.getEntity();
			// Integer division accepts the whole 2xx range, so 200 and 204 both give 2 and fall
			// through to XML parsing below.
			if(response.getStatusLine().getStatusCode()/100 == 2) {
				content = entity.getContent();
			} else if(response.getStatusLine().getStatusCode() == 404) {
				// A 404 counts as success with an empty array, so reviewsCount() is 0 and
				// fitSize() is false unless size was 0.
				return new GetResult(tileId, categoryId, uuid, start, size, EMPTY);
			} else if(response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) {
				content = entity.getContent();
				if(getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, content)) {
					// After new routing data is accepted, the whole request is rebuilt, so
					// getServer is consulted again and the same progress object sees a second
					// httpStart.
					return get(http, tileId, categoryId, uuid, start, size, progress); //recursively execute with the same args
				} else {
					return new GetResult(false, 0, "Routing error");
				}
			} else {
				return new GetResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
			// No charset is given, so the platform default charset decodes the body.
			Reader reader = new InputStreamReader(content);
			Review[] listReviews = pullReviewList(reader, size, progress);
			return new GetResult(tileId, categoryId, uuid, start, size, listReviews);
		} catch(Exception e) {
			error = e;
		} finally {
			// Close failures are swallowed so cleanup never replaces the result already returned
			// or the caught error.
			if(content != null)
				try {content.close();} catch(IOException e) {}
			if(entity != null)
				try {entity.consumeContent();} catch(IOException e) {}
		}
		return new GetResult(false, 0, error.toString());
	}
	
	/**
	 * The progress callback when getting the reviews.
	 */
	public interface GetProgress extends NetProgress {

		/**
		 * Indicate a new decoded review.
		 * @param review the decoded review
		 */
		void review(Review review);

	}

	/**
	 * The result of a get operation.
	 */
	public static class GetResult extends NetResult {

		/** The tile id. */
		public final int tileId;

		/** The category id. */
		public final int categoryId;

		/** The uuid. */
		public final UUID uuid;

		/** The start index of the get operation. */
		public final int start;

		/** The max size of the get operation. */
		public final int size;

		/** The reviews. */
		public final Review[] reviews;

		/**
		 * Failure form: all payload fields are zero or null, and reviews is null rather than
		 * empty.
		 */
		private GetResult(boolean success, int statusCode, String errorReason) {
			super(success, statusCode, errorReason);
			tileId = 0;
			categoryId = 0;
			uuid = null;
			start = 0;
			size = 0;
			reviews = null;
		}

		private GetResult(int tileId, int categoryId, UUID uuid, int start, int size, Review[] reviews) {
			// Reports status 200 for any 2xx reply and for the 404 empty case, not the code the
			// server actually sent.
			super(true, 200, null);
			this.tileId = tileId;
			this.categoryId = categoryId;
			this.uuid = uuid;
			this.start = start;
			this.size = size;
			this.reviews = reviews;
		}
		
		/**
		 * Gets the size of the {@link #reviews}.
		 * @return the size of the returned reviews
		 */
		public int reviewsCount() {
			// Returns 0 for failure results, whose reviews array is null.
			return reviews == null ? 0 : reviews.length;
		}
		
		/**
		 * Checks if the returned review fits the size specified in the parameter of {@link ReviewServer#get(HttpClient, int, int, UUID, int, int, GetProgress)}.
		 * @return true if {@link #reviewsCount()} is equals to {@link #size}.
		 */
		public boolean fitSize() {
			// For example, asking for size 50 and receiving 50 reviews gives true, while 37 gives
			// false; callers can use this to decide whether another page may exist.
			return reviewsCount() == size;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Get ").append(super.toString());
			// Payload lines are added only for successful results, whose fields are meaningful.
			if(success) {
				sb.append("tileId=0x").append(StringUtil.hexTileId(tileId)).append('\n');
				sb.append("categoryId=0x").append(Integer.toHexString(categoryId)).append('\n');
				sb.append("uuid=").append(uuid).append('\n');
				sb.append("start=").append(start);
				sb.append(", size=").append(size).append('\n');
				sb.append("reviews=").append(reviewsCount());
			}
			return sb.toString();
		}

	}
	
	/**
	 * Posts a review.
	 * @param http the http client
	 * @param tileId the tile id
	 * @param categoryId the category id
	 * @param uuid the uuid
	 * @param author the name of the author
	 * @param rating the rating value: -1 == negative and 1 == positive, other values are rejected
	 * @param comment the comment
	 * @param pblsid the session id or null
	 * @param progress the progress callback
	 * @return the result
	 */
	public PostResult post(HttpClient http, int tileId, int categoryId, UUID uuid, String author, int rating, String comment, String pblsid, NetProgress progress) {
		if(progress == null)
			progress = NetProgress.EMPTY;

		String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.POST|RoutingManager.REVIEW);
		String url = "http://" + server;
		url += "/review/f"+StringUtil.hexTileId(tileId)+"/"+Integer.toHexString(categoryId)+"/"+uuid.toString();
		// The session id is appended only when it is non-null and non-empty.
		if(pblsid != null && pblsid.length() > 0)
			url += "?pblsid="+pblsid;
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// Disabling expect-continue makes HttpClient send the form body at once instead of waiting
		// for a 100 Continue reply.
		post.getParams().setBooleanParameter("http.protocol.expect-continue", false); //required
		// Validated after the request is built but before any network call; for example rating 0
		// returns failure "invalid rating value 0" with status 0.
		if(rating != -1 && rating != 1)
			return new PostResult(false, 0, "invalid rating value " + rating);
		String strRating = rating == -1 ? "negative" : "positive";
		try {
			// The form body carries the rating as the word "negative" or "positive", plus the
			// comment and author, encoded as UTF-8.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("rating", strRating),
					new BasicNameValuePair("content", comment), 
					new BasicNameValuePair("author", author)
					), "utf-8");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			return new PostResult(false, 0, e.getLocalizedMessage());
		}
		InputStream content = null;
		HttpEntity entity = null;
		try {
			progress.httpStart(post);
			// Reports 0 of 1 before the request; the finally block reports 1 of 1 on every exit,
			// including inside each recursive retry.
			progress.progress(0, 1);
			HttpResponse response = http.execute(post);
			entity = response.getEntity();
			
			if(response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) {
				content = entity.getContent();
				if(getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, content)) {
					return post(http, tileId, categoryId, uuid, author, rating, comment, pblsid, progress); //recursively execute with the same args
				} else {
					return new PostResult(false, 0, "Routing error");
				}
			} else {
				// Every non-routing status is parsed as XML, so error replies can deliver their
				// message through an error element instead of the status line.
				content = entity.getContent();
				Reader reader = new InputStreamReader(content);
				return pullPostResult(reader, tileId, categoryId, uuid, response.getStatusLine());
			}
		} catch(Exception e) {
			return new PostResult(false, 0, e.toString());
		} finally {
			if(content != null)
				try {content.close();} catch(IOException e) {}
			if(entity != null)
				try {entity.consumeContent();} catch(IOException e) {}
			// Runs on every exit path, so a routed retry reports completion twice: once inside the
			// nested call and once here.
			progress.progress(1, 1);
		}
	}

	/**
	 * The result of a post operation.
	 */
	public static class PostResult extends NetResult {

		/** The tile id. */
		public final int tileId;

		/** The category id. */
		public final int categoryId;

		/** The uuid. */
		public final UUID uuid;

		/** The posted review. */
		public final Review review;

		/** The token for editing the posted review. */
		public final String token;

		/**
		 * Failure form used for rating errors, encoding errors, routing errors, exceptions and
		 * replies without a review.
		 */
		private PostResult(boolean success, int statusCode, String errorReason) {
			super(success, statusCode, errorReason);
			tileId = 0;
			categoryId = 0;
			uuid = null;
			review = null;
			token = null;
		}

		private PostResult(int tileId, int categoryId, UUID uuid, Review review, String token) {
			// Success is always reported as 201, whatever 2xx code the server sent.
			super(true, 201, null);
			this.tileId = tileId;
			this.categoryId = categoryId;
			this.uuid = uuid;
			this.review = review;
			this.token = token;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Post ").append(super.toString());
			if(success) {
				sb.append("tileId=0x").append(StringUtil.hexTileId(tileId)).append('\n');
				sb.append("categoryId=0x").append(Integer.toHexString(categoryId)).append('\n');
				sb.append("uuid=").append(uuid).append('\n');
				sb.append("review=").append(review).append('\n');
				sb.append("token=").append(token);
			}
			return sb.toString();
		}

	}
	
	/**
	 * Deletes a review.
	 * @param http the http client
	 * @param tileId the tile id
	 * @param categoryId the category id
	 * @param uuid the uuid
	 * @param reviewId the id of the review
	 * @param pblsid the session id or null
	 * @param progress the progress callback
	 * @return the result
	 */
	public NetResult delete(HttpClient http, int tileId, int categoryId, UUID uuid, long reviewId, String pblsid, NetProgress progress) {
		if(progress == null)
			progress = NetProgress.EMPTY;

		String server = getRoutingManager().getServer(tileId, categoryId, RoutingManager.DELETE|RoutingManager.REVIEW);
		String url = "http://" + server;
		// The review id is appended in hex after the UUID, for example 255 becomes "ff".
		url += "/review/f"+StringUtil.hexTileId(tileId)+"/"+Integer.toHexString(categoryId)+"/"+uuid.toString()+"/"+Long.toHexString(reviewId);
		if(pblsid != null && pblsid.length() > 0)
			url += "?pblsid="+pblsid;
		HttpDelete delete = new HttpDelete(url);
		// Same expect-continue setting as in post.
		delete.getParams().setBooleanParameter("http.protocol.expect-continue", false); //required

		InputStream content = null;
		HttpEntity entity = null;
		try {
			progress.httpStart(delete);
			progress.progress(0, 1);
			HttpResponse response = http.execute(delete);
			entity = response.getEntity();

			if(response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) {
				content = entity.getContent();
				if(getRoutingManager().parseRouting(tileId, categoryId, RoutingManager.GET|RoutingManager.PEBBLE, server, content)) {
					return delete(http, tileId, categoryId, uuid, reviewId, pblsid, progress); //recursively execute with the same args
				} else {
					return new NetResult(false, 0, "Routing error");
				}
			} else if(response.getStatusLine().getStatusCode()/100 == 2) {
				// Any 2xx reply is success and keeps the server's actual status code; no body is
				// read.
				return new NetResult(true, response.getStatusLine().getStatusCode(), null);
			} else {
				return new NetResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
		} catch(Exception e) {
			// Network and parsing exceptions become a failure with status 0 and the exception text
			// as reason.
			return new NetResult(false, 0, e.toString());
		} finally {
			if(content != null)
				try {content.close();} catch(IOException e) {}
			if(entity != null)
				try {entity.consumeContent();} catch(IOException e) {}
			progress.progress(1, 1);
		}
	}

	/**
	 * Decodes a list of xml review.
	 * @param reader the xml document
	 * @param progress the callback for progress indications
	 * @return the reviews
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	static Review[] pullReviewList(Reader reader, int size, GetProgress progress) throws XmlPullParserException, IOException {
		// Uses the Android platform pull parser on the reader; the parser reads the body lazily as
		// events are pulled.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(reader);
		return pullReviewList(xpp, size, progress);
	}

	/**
	 * Decodes a list of xml reviews.
	 * @param xpp the xml parser
	 * @param progress the callback for progress indications
	 * @return the reviews
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	static Review[] pullReviewList(XmlPullParser xpp, int size, GetProgress progress) throws XmlPullParserException, IOException {
		if(progress == null)
			progress = EMPTY_PROGRESS;
		// The requested size is only an initial capacity; a negative size makes the ArrayList
		// constructor throw IllegalArgumentException.
		ArrayList<Review> list = new ArrayList<Review>(size);
		int eventType = xpp.getEventType();
		// Reports 0 of size before any element is read, even when the document holds no reviews.
		progress.progress(0, size);
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				// Only review elements directly under the root element (depth 2) are decoded;
				// review elements nested deeper are skipped.
				if(xpp.getDepth() == 2 && xpp.getName().equals("review")) {
					Review record = _pullReview(xpp);
					progress.review(record);
					// The count is reported before the review is added, so the first review
					// reports 0 of size and the last reports one less than the number decoded.
					progress.progress(list.size(), size);
					list.add(record);
				}
			}
			eventType = xpp.next();
		}
		// The array holds every decoded review, even if the server sent more than size; nothing is
		// truncated.
		Review[] result = list.toArray(new Review[list.size()]);
		return result;
	}
	
	/**
	 * Precondition: the parser is on a review START_TAG; id and pebble-id are required, the other
	 * attributes are optional, and on return the parser sits on the matching END_TAG.
	 */
	static private Review _pullReview(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int id;
		String t;
		UUID uuid;
		String text;
		String comment;
		int rating;
		String uid;
		String avatar;
		long createTime;
		String author;

		t = xpp.getAttributeValue(null, "id");
		if(t == null) {
			throw new XmlPullParserException("<review id=?");
		} else {
			try {
				// Ids are hex: "1f" gives 31, while values above 7fffffff overflow int, make
				// parseInt throw, and become an XmlPullParserException.
				id = Integer.parseInt(t, 16);
			} catch(NumberFormatException e) {
				throw new XmlPullParserException("<review id="+t);
			}
		}

		t = xpp.getAttributeValue(null, "pebble-id");
		if(t == null) {
			throw new XmlPullParserException("<review pebble-id=?");
		} else {
			try {
				uuid = UUID.fromString(t);
			} catch(Exception e) {
				throw new XmlPullParserException("<review pebble-id="+t);
			}
		}

		author = xpp.getAttributeValue(null, "author");
		// An empty author is stored as null, so callers only have to check for null.
		if(author != null && author.length() == 0)
			author = null;

		t = xpp.getAttributeValue(null, "rating");
		if("positive".equals(t)) {
			rating = 1;
		} else if("negative".equals(t)) {
			rating = -1;
		} else {
			// A missing or unrecognised rating becomes 0 and is logged rather than rejected.
			rating = 0;
			Log.d(LOG_TAG, "review has unknown rating, uuid=" +uuid+", id="+id);
		}

		t = xpp.getAttributeValue(null, "create-time");
		if(t == null) {
			// Without a create-time attribute the time defaults to 0.
			createTime = 0;
		} else {
			createTime = ISO8601Util.getInstance().parse(t).getTime();
		}

		// Unlike author and avatar, an empty uid stays an empty string.
		uid = xpp.getAttributeValue(null, "uid");

		avatar = xpp.getAttributeValue(null, "avatar");
		if(avatar != null && avatar.length() == 0)
			avatar = null;
		
		// nextText needs text-only content and throws if the review element has child elements; it
		// also leaves the parser on the END_TAG, so the caller's next() continues after this
		// review.
		text = xpp.nextText(); //this will move to the end tag
		comment = text;
		
		return new Review(id, uuid, rating, author, comment, createTime, uid, avatar);
	}
	
	static PostResult pullPostResult(Reader reader, int tileId, int categoryId, UUID uuid, StatusLine statusLine) throws XmlPullParserException, IOException {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(reader);
		return pullPostResult(xpp, tileId, categoryId, uuid, statusLine);
	}

	/**
	 * Scans the whole reply for review or error elements at any depth; an error element ends the
	 * scan at once.
	 */
	static PostResult pullPostResult(XmlPullParser xpp, int tileId, int categoryId, UUID uuid, StatusLine statusLine) throws XmlPullParserException, IOException {
		Review review = null;
		String token = null;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				if(xpp.getName().equals("review")) {
					// The token must be read before _pullReview, because nextText moves the parser
					// past the start tag and its attributes.
					String t = xpp.getAttributeValue(null, "token");
					if(t == null) {
						throw new XmlPullParserException("<review token=?");
					}
					token = t;
					// If several review elements appear, the last one and its token win.
					review = _pullReview(xpp);
				} else if(xpp.getName().equals("error")) {
					String error = xpp.nextText();
					// The failure carries the HTTP status code with the error element's text as
					// reason.
					return new PostResult(false, statusLine.getStatusCode(), error);
				}
			}
			eventType = xpp.next();
		}
		// With neither a review nor an error element, the status line supplies the failure, for
		// example 500 with its reason phrase.
		return review != null ?
				new PostResult(tileId, categoryId, uuid, review, token) :
					new PostResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
	}
}
