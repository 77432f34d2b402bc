/*
 * Talks to the account server over HTTP using Apache HttpClient, and turns each reply into a
 * NetResult, ProfileResult or SessionResult. Each request method builds a URL from the host that
 * getRoutingManager() supplies and, for POSTs, serializes a small UTF-8 XML body. It then executes
 * the request and passes the response stream to a pull parser that reads the server's XML. Feed
 * data travels as flat strings: join packs items behind ';' separators, and the parse methods
 * split such strings back into PostFeed, RatingFeed or id lists. Every request method catches its
 * own exceptions and reports them as a failed result with status 0. In its finally block it always
 * closes the response stream and consumes the entity. Subclasses only have to provide the
 * RoutingManager.
 */
package org.telvolor.net;

import android.util.Xml;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.telvolor.data.PostFeed;
import org.telvolor.data.Profile;
import org.telvolor.data.RatingFeed;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base functionality for a REST-ish Account server.
 */
public abstract class AccountServer {

  @SuppressWarnings("unused")
  private static final String LOG_TAG = "pebkit";

  public AccountServer() {
  }

  //----
  
  public abstract RoutingManager getRoutingManager();

  //----


  public NetResult savePostFeed(HttpClient httpClient, String pblsid, PostFeed[] feeds, NetProgress progress) {
    // pblsid is concatenated as-is into the query string, so whatever characters it holds reach
    // the URL unchanged.
    String url = "https://" + getRoutingManager().getAccountServer() + "/client/postfeed?pblsid=" + pblsid;
    HttpPost method = new HttpPost(url);
    // The writer returns "" if serialization throws, in which case the request goes out with an
    // empty body.
    String xml = writeSavePostFeedXml(feeds);
    StringEntity entity;
    try {
      // Naming the charset explicitly can throw UnsupportedEncodingException. That case returns
      // before any network call, as a failure with status 0.
      entity = new StringEntity(xml, "utf-8");
      entity.setContentType("application/xml; charset=utf-8");
      method.setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      return new NetResult(false, 0, e.toString());
    }

    NetResult result;
    HttpEntity responseEntity = null;
    InputStream responseStream = null;
    try {
      if (progress != null) {
        // progress is optional; when given, it is told about the request before it is executed.
        progress.httpStart(method);
      }

      HttpResponse response = httpClient.execute(method);
      responseEntity = response.getEntity();
      // If the response has no entity, getEntity yields null and the resulting exception lands in
      // the catch below as a status-0 failure.
      responseStream = responseEntity.getContent();

      // No charset is given, so the reader decodes with the platform default charset rather than
      // the one the response declares.
      Reader reader = new InputStreamReader(responseStream);
      // The XML body, not only the HTTP status, decides the outcome; see pullSimpleResult.
      result = pullSimpleResult(reader, response.getStatusLine());

    } catch (Exception e) {
      // Network, I/O and parser exceptions all become a failed result with code 0 and the
      // exception text, so callers never see an exception.
      result = new NetResult(false, 0, e.toString());
    } finally {
      // The stream is closed first and the entity consumed afterwards, so the entity's content is
      // fully read even when parsing stopped early. Failures of either step are ignored so the
      // already computed result is still returned.
      if (responseStream != null) {
        try { responseStream.close(); } catch (IOException ee) { /* ignore */ }
      }
      if (responseEntity != null) {
        try { responseEntity.consumeContent(); } catch (IOException ee) { /* ignore */ }
      }
    }

    return result;
  }
  /**
   * Same URL and request flow as savePostFeed; only the root element of the body,
   * deletepostfeed-request, tells the server to delete.
   */
  public NetResult deletePostFeed(HttpClient httpClient, String pblsid, String[] shidList, NetProgress progress) {
    String url = "https://" + getRoutingManager().getAccountServer() + "/client/postfeed?pblsid=" + pblsid;
    HttpPost method = new HttpPost(url);
    String xml = writeDeletePostFeedXml(shidList);
    StringEntity entity;
    try {
      entity = new StringEntity(xml, "utf-8");
      entity.setContentType("application/xml; charset=utf-8");
      method.setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      return new NetResult(false, 0, e.toString());
    }

    NetResult result;
    HttpEntity responseEntity = null;
    InputStream responseStream = null;
    try {
      if (progress != null) {
        progress.httpStart(method);
      }

      HttpResponse response = httpClient.execute(method);
      responseEntity = response.getEntity();
      responseStream = responseEntity.getContent();

      Reader reader = new InputStreamReader(responseStream);
      result = pullSimpleResult(reader, response.getStatusLine());

    } catch (Exception e) {
      result = new NetResult(false, 0, e.toString());
    } finally {
      if (responseStream != null) {
        try { responseStream.close(); } catch (IOException ee) { /* ignore */ }
      }
      if (responseEntity != null) {
        try { responseEntity.consumeContent(); } catch (IOException ee) { /* ignore */ }
      }
    }

    return result;
  }
  /**
   * Same flow as savePostFeed, posted to the ratingfeed path with a saveratingfeed-request body.
   */
  public NetResult saveRatingFeed(HttpClient httpClient, String pblsid, RatingFeed[] feeds, NetProgress progress) {
    String url = "https://" + getRoutingManager().getAccountServer() + "/client/ratingfeed?pblsid=" + pblsid;
    HttpPost method = new HttpPost(url);
    String xml = writeSaveRatingFeedXml(feeds);
    StringEntity entity;
    try {
      entity = new StringEntity(xml, "utf-8");
      entity.setContentType("application/xml; charset=utf-8");
      method.setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      return new NetResult(false, 0, e.toString());
    }

    NetResult result;
    HttpEntity responseEntity = null;
    InputStream responseStream = null;
    try {
      if (progress != null) {
        progress.httpStart(method);
      }

      HttpResponse response = httpClient.execute(method);
      responseEntity = response.getEntity();
      responseStream = responseEntity.getContent();

      Reader reader = new InputStreamReader(responseStream);
      result = pullSimpleResult(reader, response.getStatusLine());

    } catch (Exception e) {
      result = new NetResult(false, 0, e.toString());
    } finally {
      if (responseStream != null) {
        try { responseStream.close(); } catch (IOException ee) { /* ignore */ }
      }
      if (responseEntity != null) {
        try { responseEntity.consumeContent(); } catch (IOException ee) { /* ignore */ }
      }
    }

    return result;
  }

  /**
   * Produces an XML declaration followed by one savepostfeed-request element whose text is
   * join(feeds): each feed's toString followed by ';'. For two feeds A and B the text is "A;B;".
   * The serializer escapes markup characters in the text, and any exception leaves "" as the
   * result.
   */
  private static String writeSavePostFeedXml(PostFeed[] feeds) {
    String xml = "";
    try {
      StringWriter writer = new StringWriter(255);
      XmlSerializer xmlSer = Xml.newSerializer();

      // Use a string writer rather than a stream writer so that we can convert right away.
      xmlSer.setOutput(writer);

      xmlSer.startDocument("utf-8", null);
      xmlSer.startTag(null, "savepostfeed-request");

      xmlSer.text(join(feeds));

      xmlSer.endTag(null, "savepostfeed-request");
      xmlSer.endDocument();

      xml = writer.toString();
    } catch (Exception e) {
      // Note: we should never get here
    }

    return xml;
  }

  /**
   * Same shape as the post-feed writer, with the ids as text; {"x","y"} becomes "x;y;" inside
   * deletepostfeed-request.
   */
  private static String writeDeletePostFeedXml(String[] shidList) {
    String xml = "";
    try {
      StringWriter writer = new StringWriter(255);
      XmlSerializer xmlSer = Xml.newSerializer();

      // Use a string writer rather than a stream writer so that we can convert right away.
      xmlSer.setOutput(writer);

      xmlSer.startDocument("utf-8", null);
      xmlSer.startTag(null, "deletepostfeed-request");
      xmlSer.text(join(shidList));
      xmlSer.endTag(null, "deletepostfeed-request");
      xmlSer.endDocument();

      xml = writer.toString();
    } catch (Exception e) {
      // Note: we should never get here
    }

    return xml;
  }

  /**
   * Same shape again, with each RatingFeed's toString joined inside saveratingfeed-request.
   */
  private static String writeSaveRatingFeedXml(RatingFeed[] feeds) {
    String xml = "";
    try {
      StringWriter writer = new StringWriter(255);
      XmlSerializer xmlSer = Xml.newSerializer();

      // Use a string writer rather than a stream writer so that we can convert right away.
      xmlSer.setOutput(writer);

      xmlSer.startDocument("utf-8", null);
      xmlSer.startTag(null, "saveratingfeed-request");

      xmlSer.text(join(feeds));

      xmlSer.endTag(null, "saveratingfeed-request");
      xmlSer.endDocument();

      xml = writer.toString();
    } catch (Exception e) {
      // Note: we should never get here
    }

    return xml;
  }

  /**
   * Wraps the reader in a fresh pull parser positioned at the start of the document.
   */
  static NetResult pullSimpleResult(Reader reader, StatusLine statusLine) throws XmlPullParserException, IOException {
    XmlPullParser xmlPull = Xml.newPullParser();
    xmlPull.setInput(reader);
    return pullSimpleResult(xmlPull, statusLine);
  }

  /**
   * Scans events until the first info or error element decides the result. An info element
   * succeeds only for a 2xx status: 201/100 is 2, so it succeeds, while 404/100 is 4, so it fails.
   * An error element always fails.
   */
  static NetResult pullSimpleResult(XmlPullParser xmlPull, StatusLine statusLine) throws XmlPullParserException, IOException {
    String info = null;
    String error = null;
    Integer errorCode = null;
    for (int eventType = xmlPull.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPull.next()) {
      if (eventType == XmlPullParser.START_TAG) {
        if (xmlPull.getName().equals("info")) {
          // nextText returns the element's text content and leaves the parser on its end tag; that
          // text becomes the result message.
          return new NetResult(statusLine.getStatusCode()/100 == 2, statusLine.getStatusCode(), xmlPull.nextText());
        } else if (xmlPull.getName().equals("error")) {
          // A missing attribute gives null, and Integer.parseInt(null) throws
          // NumberFormatException, so both a missing and a non-numeric error-code fall back to the
          // HTTP status code.
          String value = xmlPull.getAttributeValue(null, "error-code");
          try {
            errorCode = Integer.parseInt(value);
          } catch (NumberFormatException e) {
            // ignore number format exceptions
          }
          return new NetResult(false, (errorCode == null ? statusLine.getStatusCode() : errorCode.intValue()), xmlPull.nextText());
        }

      } else if (eventType == XmlPullParser.END_TAG) {
        // Because the start-tag branches return at once, these end-tag branches are reached only
        // when the parser was handed over already inside an info or error element. info and error
        // are never assigned, so the message here is null.
        if (xmlPull.getName().equals("info")) {
          return new NetResult(statusLine.getStatusCode()/100 == 2, statusLine.getStatusCode(), info);
        } else if (xmlPull.getName().equals("error")) {
          return new NetResult(false, (errorCode == null ? statusLine.getStatusCode() : errorCode.intValue()), error);
        }
      }
    }

    // The document held neither an info nor an error element, so the HTTP status and reason phrase
    // become the failure.
    return new NetResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
  }
  
  //----

  /**
   * <p>Convenience method to create a list of all the items, delimited with ";".</p>
   *
   * @param item An object type that can be converted into a string using the toString()
   *    method.
   * @return Returns the list of all the items
   */
  public static String join(Object[] item) {
    // ';' matches the delimiter that parsePostFeeds, parseRatingFeeds and parseDeletePostFeeds
    // split on.
    return join(item, ";");
  }

  /**
   * <p>Convenience method to create a list of all the items, delimited with the given separator.</p>
   *
   * @param item An object type that can be converted into a string using the toString()
   *    method.
   * @param delimListItem The separator to use
   * @return Returns the list of all the items
   */
  private static String join(Object[] item, String delimListItem){
    // Every item is followed by the delimiter, including the last: {a,b,c} gives "a;b;c;". The
    // one- and two-item branches produce the same text as the loop. An empty array gives "", and
    // null elements appear as "null". The StringTokenizer parsers drop the empty token after the
    // trailing delimiter.
    if ( item.length == 0 ) {
      return "";
      
    } else if ( item.length == 1 ) {
      return item[0] + delimListItem;

    } else if ( item.length == 2 ) {
      return item[0] + delimListItem + item[1] + delimListItem;

    } else {
      StringBuffer buff = new StringBuffer();
      for ( Object o : item ) {
        buff.append(o).append(delimListItem);
      }
      return buff.toString();
    }
  }

  //----

  public ProfileResult getPublicProfile(HttpClient httpClient, String uid, NetProgress progress) {
    // Identifies the user by uid with no session id and uses the http scheme, unlike the other
    // requests.
    String url = "http://" + getRoutingManager().getAccountServer() + "/client/public?uid=" + uid;
    return getProfile(httpClient, url, progress);
  }

  public ProfileResult getPrivateProfile(HttpClient httpClient, String pblsid, NetProgress progress) {
    String url = "https://" + getRoutingManager().getAccountServer() + "/client/profile?pblsid=" + pblsid;
    return getProfile(httpClient, url, progress);
  }

  /**
   * Shared GET flow for both profile lookups, with the same error handling and cleanup as the POST
   * methods.
   */
  protected ProfileResult getProfile(HttpClient httpClient, String url, NetProgress progress) {
    HttpGet method = new HttpGet(url);

    ProfileResult result;
    HttpEntity responseEntity = null;
    InputStream responseStream = null;
    try {
      if (progress != null) {
        progress.httpStart(method);
      }

      HttpResponse response = httpClient.execute(method);
      responseEntity = response.getEntity();
      responseStream = responseEntity.getContent();

      Reader reader = new InputStreamReader(responseStream);
      result = pullProfileResult(reader, response.getStatusLine());

    } catch (Exception e) {
      result = new ProfileResult(false, 0, e.toString());
    } finally {
      if (responseStream != null) {
        try { responseStream.close(); } catch (IOException ee) { /* ignore */ }
      }
      if (responseEntity != null) {
        try { responseEntity.consumeContent(); } catch (IOException ee) { /* ignore */ }
      }
    }

    return result;
  }

  static ProfileResult pullProfileResult(Reader reader, StatusLine statusLine) throws XmlPullParserException, IOException {
    XmlPullParser xmlPull = Xml.newPullParser();
    xmlPull.setInput(reader);
    return pullProfileResult(xmlPull, statusLine);
  }

  /**
   * A profile is built only when the closing user-info tag is reached. It uses whatever profile
   * attributes and postfeed and ratingfeed texts were read before it. Elements missing before that
   * point leave their values null, and an absent postfeed or ratingfeed gives a null list rather
   * than an empty one. An error element returns at once, and a document that never closes
   * user-info fails with the HTTP status.
   */
  static ProfileResult pullProfileResult(XmlPullParser xmlPull, StatusLine statusLine) throws XmlPullParserException, IOException {
    String uid = null, username = null, displayName = null, email = null;
    String postfeed = null;
    String ratingfeed = null;
    Integer errorCode = null;
    for (int eventType = xmlPull.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPull.next()) {
      if (eventType == XmlPullParser.START_TAG) {
        if (xmlPull.getName().equals("profile")) {
          uid = xmlPull.getAttributeValue(null, "uid");
          username = xmlPull.getAttributeValue(null, "username");
          displayName = xmlPull.getAttributeValue(null, "displayname");
          email = xmlPull.getAttributeValue(null, "email");
        } else if (xmlPull.getName().equals("postfeed")) {
          postfeed = xmlPull.nextText();
        } else if (xmlPull.getName().equals("ratingfeed")) {
          ratingfeed = xmlPull.nextText();
        } else if (xmlPull.getName().equals("error")) {
          String value = xmlPull.getAttributeValue(null, "error-code");
          try {
            errorCode = Integer.parseInt(value);
          } catch (NumberFormatException e) {
            // ignore number format exceptions
          }
          // nextText must run after getAttributeValue, because reading the text moves the parser
          // off the start tag whose attributes are needed.
          String error = xmlPull.nextText();
          return new ProfileResult(false, (errorCode == null ? statusLine.getStatusCode() : errorCode.intValue()), error);
        }

      } else if (eventType == XmlPullParser.END_TAG) {
        if (xmlPull.getName().equals("user-info")) {
          List<PostFeed> feedList = parsePostFeeds(postfeed);
          List<RatingFeed> ratingfeedList = parseRatingFeeds(ratingfeed);
          // A success result always carries SC_OK, whatever status the server actually sent.
          return new ProfileResult(new Profile(uid, username, displayName, email, feedList, ratingfeedList));
        }
      }
    }

    return new ProfileResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
  }

  //----

  /**
   * <p>Convenience method to parse the given delimited list of PostFeed values.</p>
   * 
   * @param feeds The string of PostFeed values, delimited with the ";" character
   * @return The list of PostFeed values extracted from the given delimited string.
   */
  public static List<PostFeed> parsePostFeeds(String feeds) {
    // A null input stays null, so callers can tell an absent feed from an empty one, which gives
    // an empty list.
    if (feeds == null) {
      return null;
    }

    // StringTokenizer treats consecutive ';' as one separator and never yields empty tokens, so
    // "a;;b;" gives two items. Items that parsePostFeed rejects are dropped silently.
    StringTokenizer feedTokenizer = new StringTokenizer(feeds, ";"); // "12345678901234567890123,url,47312345,-122812345,summary text";
    List<PostFeed> feedList = new ArrayList<PostFeed>();
    while (feedTokenizer.hasMoreTokens()) {
      String token = feedTokenizer.nextToken();
      PostFeed tokenFeed = parsePostFeed(token);
      if (tokenFeed != null) {
        feedList.add(tokenFeed);
      }
    }

    return feedList;
  }

  /**
   * <p>Convenience method to parse the given PostFeed in compressed format of
   * "shid,url,lat,lon,description". If there is any problem parsing the feed item, this
   * method aborts.</p>
   * 
   * @param token The string feed item of "shid,url,lat,lon,description"
   * @return Returns the parsed PostFeed object.
   */
  public static PostFeed parsePostFeed(String token) {
    // The first four fields end at a comma each and the description takes the rest, commas
    // included. Trace for "s1,,5,6,hi, there": commaAt 2 gives shid "s1". The next comma at 3 is
    // adjacent, so url is null. lat is "5" and lon is "6", and the description is "hi, there".
    int commaAt = token.indexOf(',');
    if (commaAt < 0) {
      // line didn't even have one column
      return null;
    }

    String shid = token.substring(0, commaAt);

    int nextCommaAt = token.indexOf(',', commaAt+1);
    // indexOf returns -1 when no comma follows, and -1 is always below commaAt, so a token with
    // too few fields is rejected.
    if (nextCommaAt < commaAt) {
      // skipped url
      return null;
    }

    // An empty url field yields null rather than "".
    String url = nextCommaAt == commaAt+1 ? null : token.substring(commaAt+1, nextCommaAt);

    commaAt = nextCommaAt;
    nextCommaAt = token.indexOf(',', commaAt+1);
    if (nextCommaAt < commaAt) {
      // skipped lat
      return null;
    }

    // lat and lon may come out empty here; parseInt then fails below and the token is rejected.
    String lat = token.substring(commaAt+1, nextCommaAt);

    commaAt = nextCommaAt;
    nextCommaAt = token.indexOf(',', commaAt+1);
    if (nextCommaAt < commaAt) {
      // skipped lon
      return null;
    }
    
    String lon = token.substring(commaAt+1, nextCommaAt);

    // The description may be "" but is never null.
    String description = token.substring(nextCommaAt+1); // last item does not have to have
                    // a comma after it

    try {
      // lat and lon must be plain decimal integers within int range. Anything else throws
      // NumberFormatException, and the token is rejected with null.
      GeoPoint point = new GeoPoint(Integer.parseInt(lat), Integer.parseInt(lon));
      PostFeed f = new PostFeed(shid, url, point, description);
      return f;
    } catch (NumberFormatException e) {
      // skip invalid numbers
    }

    return null;
  }

  /**
   * <p>Convenience method to parse the given delimited list of PostFeed IDs.</p>
   * 
   * @param deletePostFeeds The string of PostFeed IDs, delimited with the ";" character
   * @return The list of PostFeed IDs extracted from the given delimited string.
   */
  public static String[] parseDeletePostFeeds(String deletePostFeeds) {
    // Ids are not validated, so they may contain commas or spaces. Empty tokens are dropped:
    // "a;;b;" gives {"a","b"}, and null stays null.
    if (deletePostFeeds == null) {
      return null;
    }

    StringTokenizer feedTokenizer = new StringTokenizer(deletePostFeeds, ";");
    List<String> feedList = new ArrayList<String>();
    while (feedTokenizer.hasMoreTokens()) {
      String token = feedTokenizer.nextToken();
      feedList.add(token);
    }
    
    return feedList.toArray(new String[feedList.size()]);
  }

  //----

  /**
   * <p>Convenience method to parse the given delimited list of RatingFeed values.</p>
   * 
   * @param feeds The string of RatingFeed values, delimited with the ";" character
   * @return The list of RatingFeed values extracted from the given delimited string.
   */
  public static List<RatingFeed> parseRatingFeeds(String feeds) {
    if (feeds == null) {
      return null;
    }

    // Same splitting rules as parsePostFeeds; tokens that parseRatingFeed rejects are dropped.
    StringTokenizer feedTokenizer = new StringTokenizer(feeds, ";");
    List<RatingFeed> feedList = new ArrayList<RatingFeed>();
    while (feedTokenizer.hasMoreTokens()) {
      String token = feedTokenizer.nextToken();
      RatingFeed tokenFeed = parseRatingFeed(token);
      if (tokenFeed != null) {
        feedList.add(tokenFeed);
      }
    }

    return feedList;
  }

  /**
   * <p>Convenience method to parse the given RatingFeed in compressed format of
   * "shid,1/0". If there is any problem parsing the feed item, this
   * method aborts.</p>
   * 
   * @param token The string feed item of "shid,1/0"
   * @return Returns the parsed RatingFeed object.
   */
  public static RatingFeed parseRatingFeed(String token) {
    int commaAt = token.indexOf(',');
    if (commaAt < 0) {
      // line didn't even have one column
      return null;
    }
    // The first comma must be the second-to-last character, so exactly one character follows it.
    // For "s9,1", commaAt is 2 and the length is 4, so the check passes. "s9,10" is rejected. The
    // shid may be empty, as in ",1", and never contains a comma.
    if (commaAt != token.length()-2) {
      // must be one column
      return null;
    }

    String shid = token.substring(0, commaAt);

    char c = token.charAt(commaAt+1);
    if (c == '0') {
      return new RatingFeed(shid, false);
    } else if (c == '1') {
      return new RatingFeed(shid, true);
    } else {
      // only allowed 0/1
      return null;
    }
  }

  //----

  /**
   * Simple holder for profile data.
   */
  public static class ProfileResult extends NetResult {
    /**
     * null for every error result; it is set only by the success constructor.
     */
    public final Profile profile;

    /** Ctor for an error result */
    public ProfileResult(boolean success, int statusCode, String errorReason) {
      super(success, statusCode, errorReason);

      this.profile = null;
    }

    /** Ctor for a success result */
    public ProfileResult(Profile profile) {
      super(true, HttpStatus.SC_OK, null);

      this.profile = profile;
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Profile ").append(super.toString());
      // The profile is appended only for a success, since error results have none.
      if (success) {
        sb.append('\n');
        sb.append(profile);
      }
      return sb.toString();
    }
  }

  /**
   * Simple holder for session data.
   */
  public static class SessionResult extends NetResult {
    /**
     * uid and pblsid are both null for error results.
     */
    public final String uid;
    public final String pblsid;
    
    /** Ctor for an error result */
    public SessionResult(boolean success, int statusCode, String errorReason) {
      super(success, statusCode, errorReason);
      
      this.uid = null;
      this.pblsid = null;
    }
    
    /** Ctor for a success result */
    public SessionResult(String uid, String pblsid) {
      // Both signup and login successes report SC_CREATED, whatever status the server actually
      // sent.
      super(true, HttpStatus.SC_CREATED, null);
      
      this.uid = uid;
      this.pblsid = pblsid;
    }
    
    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Session ").append(super.toString());
      // Only pblsid is appended on success; uid is not printed.
      if (success) {
        sb.append("pblsid=").append(pblsid);
      }
      return sb.toString();
    }
  }

  /**
   * Signup for a new account with the given username, email, and password.
   */
  public SessionResult signup(HttpClient httpClient, String username, String password, String email, NetProgress progress) {
    // Posts a register-request element carrying the three values as attributes; the reply is read
    // by pullSessionResult.
    String url = "https://" + getRoutingManager().getAccountServer() + "/client/register";
    HttpPost method = new HttpPost(url);
    String xml = writeSignupXml(username, password, email);
    StringEntity entity;
    try {
      entity = new StringEntity(xml, "utf-8");
      entity.setContentType("application/xml; charset=utf-8");
      method.setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      // The encoding failure returns before the request is sent, with status 0 like the other
      // methods.
      return new SessionResult(false, 0, e.toString());
    }

    SessionResult result;
    HttpEntity responseEntity = null;
    InputStream responseStream = null;
    try {
      if (progress != null) {
        progress.httpStart(method);
      }

      HttpResponse response = httpClient.execute(method);
      responseEntity = response.getEntity();
      responseStream = responseEntity.getContent();

      Reader reader = new InputStreamReader(responseStream);
      result = pullSessionResult(reader, response.getStatusLine());

    } catch (Exception e) {
      result = new SessionResult(false, 0, e.toString());
    } finally {
      if (responseStream != null) {
        try { responseStream.close(); } catch (IOException ee) { /* ignore */ }
      }
      if (responseEntity != null) {
        try { responseEntity.consumeContent(); } catch (IOException ee) { /* ignore */ }
      }
    }

    return result;
  }

  /**
   * Login to an account with the given username and password.
   */
  public SessionResult login(HttpClient httpClient, String username, String password, NetProgress progress) {
    // Same flow as signup, posting a login-request element to the auth path.
    String url = "https://" + getRoutingManager().getAccountServer() + "/client/auth";
    HttpPost method = new HttpPost(url);
    String xml = writeLoginXml(username, password);
    StringEntity entity;
    try {
      entity = new StringEntity(xml, "utf-8");
      entity.setContentType("application/xml; charset=utf-8");
      method.setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      return new SessionResult(false, 0, e.toString());
    }

    SessionResult result;
    HttpEntity responseEntity = null;
    InputStream responseStream = null;
    try {
      if (progress != null) {
        progress.httpStart(method);
      }

      HttpResponse response = httpClient.execute(method);
      responseEntity = response.getEntity();
      responseStream = responseEntity.getContent();

      Reader reader = new InputStreamReader(responseStream);
      result = pullSessionResult(reader, response.getStatusLine());

    } catch (Exception e) {
      result = new SessionResult(false, 0, e.toString());
    } finally {
      if (responseStream != null) {
        try { responseStream.close(); } catch (IOException ee) { /* ignore */ }
      }
      if (responseEntity != null) {
        try { responseEntity.consumeContent(); } catch (IOException ee) { /* ignore */ }
      }
    }

    return result;
  }


  /**
   * Builds an empty register-request element whose three attributes hold the values, escaped by
   * the serializer. Any exception leaves "" as the result.
   */
  private static String writeSignupXml(String username, String password, String email) {
    String xml = "";
    try {
      StringWriter writer = new StringWriter(255);
      XmlSerializer xmlSer = Xml.newSerializer();

      // Use a string writer rather than a stream writer so that we can convert right away.
      xmlSer.setOutput(writer);

      xmlSer.startDocument("utf-8", null);
      xmlSer.startTag(null, "register-request");
      xmlSer.attribute(null, "username", username);
      xmlSer.attribute(null, "password", password);
      xmlSer.attribute(null, "email", email);
      xmlSer.endTag(null, "register-request");
      xmlSer.endDocument();

      xml = writer.toString();
    } catch (Exception e) {
    }

    return xml;
  }

  /**
   * Same as writeSignupXml with only the username and password attributes, under login-request.
   */
  private static String writeLoginXml(String username, String password) {
    String xml = "";
    try {
      StringWriter writer = new StringWriter(255);
      XmlSerializer xmlSer = Xml.newSerializer();

      // Use a string writer rather than a stream writer so that we can convert right away.
      xmlSer.setOutput(writer);

      xmlSer.startDocument("utf-8", null);
      xmlSer.startTag(null, "login-request");
      xmlSer.attribute(null, "username", username);
      xmlSer.attribute(null, "password", password);
      xmlSer.endTag(null, "login-request");
      xmlSer.endDocument();

      xml = writer.toString();
    } catch (Exception e) {
    }

    return xml;
  }


  /**
   * Wraps the reader in a new pull parser, the same way as the simple and profile variants.
   */
  static SessionResult pullSessionResult(Reader reader, StatusLine statusLine) throws XmlPullParserException, IOException {
    XmlPullParser xmlPull = Xml.newPullParser();
    xmlPull.setInput(reader);
    return pullSessionResult(xmlPull, statusLine);
  }

  /**
   * register-response and login-response are handled alike. uid and pblsid are read from the start
   * tag, and success is returned only at the matching end tag, so the element must be closed.
   * Missing attributes give a success result with null uid or pblsid. An error element fails at
   * once, with its error-code or else the HTTP status.
   */
  static SessionResult pullSessionResult(XmlPullParser xmlPull, StatusLine statusLine) throws XmlPullParserException, IOException {
    String uid = null, pblsid = null;
    String error = null;
    Integer errorCode = null;
    for (int eventType = xmlPull.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPull.next()) {
      if (eventType == XmlPullParser.START_TAG) {
        if (xmlPull.getName().equals("register-response")) {
          uid = xmlPull.getAttributeValue(null, "uid");
          pblsid = xmlPull.getAttributeValue(null, "pblsid");
        } else if (xmlPull.getName().equals("login-response")) {
          uid = xmlPull.getAttributeValue(null, "uid");
          pblsid = xmlPull.getAttributeValue(null, "pblsid");
        } else if (xmlPull.getName().equals("error")) {
          String value = xmlPull.getAttributeValue(null, "error-code");
          try {
            errorCode = Integer.parseInt(value);
          } catch (NumberFormatException e) {
            // ignore number format exceptions
          }
          return new SessionResult(false, (errorCode == null ? statusLine.getStatusCode() : errorCode.intValue()), xmlPull.nextText());
        }

      } else if (eventType == XmlPullParser.END_TAG) {
        if (xmlPull.getName().equals("register-response")) {
          return new SessionResult(uid, pblsid);
        } else if (xmlPull.getName().equals("login-response")) {
          return new SessionResult(uid, pblsid);
        } else if (xmlPull.getName().equals("error")) {
          // Reached only when the parser was handed over already inside an error element; error is
          // never assigned, so the message is null.
          return new SessionResult(false, (errorCode == null ? statusLine.getStatusCode() : errorCode.intValue()), error);
        }
      }
    }

    // No response or error element closed before the document ended, so the HTTP status and reason
    // phrase become the failure.
    return new SessionResult(false, statusLine.getStatusCode(), statusLine.getReasonPhrase());
  }

}
