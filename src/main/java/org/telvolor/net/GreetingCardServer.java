package org.telvolor.net;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.telvolor.data.CardInfo;
import org.telvolor.data.Recipient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts greeting card requests to the main server and parses card lists.
 */
public abstract class GreetingCardServer
{
  private static final String LOG_TAG = "pebkit";
  
  public GreetingCardServer()
  {
    super();
  }

  /**
   * @return The {@link RoutingManager} that is providing server names.
   */
  public abstract RoutingManager getRoutingManager();
  
  // --------------------------------------------------------------------------
  // Data classes
  
  public static class CardRequest
  {
    public CardInfo cardInfo;
    
    public Recipient[] recipients;
    
    public Recipient sender;
    
    public boolean copyToSender;
    
    /** optional user ID */
    public String uid;
    
    public CardRequest()
    {
      super();
    }
    
    @Override
    public int hashCode()
    {
      // Hashing and equality are keyed on cardInfo.shid(); a null cardInfo or shid hashes to 0 and
      // compares unequal to any other request.
      try { return this.cardInfo.shid().hashCode(); } catch (NullPointerException ex) { return 0; }
    }
    
    @Override
    public boolean equals(Object that)
    {
      if (that == this) return true;
      
      if (that instanceof CardRequest)
      {
        try { return ((CardRequest)that).cardInfo.shid().equals(this.cardInfo.shid()); } catch (NullPointerException ex) { return false; }
      }
      
      return false;
    }
    
  }// /class
  
  
  // --------------------------------------------------------------------------
  // Public methods
  
  /**
   * @param http
   * @param card
   * @param progress (may be <code>null</code>)
   * 
   * @return whatever the server had to say
   */
  public NetResult postCard(HttpClient http, CardRequest card, NetProgress progress)
  {
    // The server name is fetched from the routing manager on every call.
    String url = "http://" + getRoutingManager().getMainServer() + "/card";
    HttpPost post = new HttpPost(url);

    // Build a greeting card request
    {
      // A serialization failure yields "", so an empty body is posted instead of an error being
      // returned here.
      String s = writeCardXml(card);
      
      try
      {
        StringEntity entity = new StringEntity(s, "utf-8");
        entity.setContentType("application/xml; charset=utf-8");
        post.setEntity(entity);
      }
      catch (UnsupportedEncodingException ex)
      {
        return new NetResult(false, 0, ex.toString());
      }
    }// /Build a greeting card request.
    
    // Send the request
    HttpEntity entity = null;
    try
    {
      // progress may be null; a null http throws inside this try and comes back as a failed
      // result.
      if (progress != null) progress.httpStart(post);
      HttpResponse response = http.execute(post);
      entity = response.getEntity();
  
      // Any 2xx status counts as success, e.g. 201 / 100 is 2.
      if ((response.getStatusLine().getStatusCode() / 100) == 2)
      {
        return new NetResult(true, response.getStatusLine().getStatusCode(), null);
      }
  
      return new NetResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
    }
    catch (Exception ex)
    {
      return new NetResult(false, 0, ex.toString());
    }
    finally
    {
      // Runs on every path once a response exists, so the entity content is consumed even after a
      // non-2xx status.
      if (entity != null) try { entity.consumeContent(); } catch (IOException ignore) { }
    }
  }// /function
  
  
  /**
   * Element order is sender, recipient-list, then the card info's own XML; a null sender,
   * recipients or cardInfo makes the whole method return "".
   */
  private static String writeCardXml(CardRequest card)
  {
    String s = "";
    
    try
    {
      StringWriter out = new StringWriter(4000);
      XmlSerializer xs = android.util.Xml.newSerializer();
      xs.setOutput(out);
      xs.startDocument("utf-8", null);
      xs.startTag(null, "greetingcard-request");
      xs.attribute(null, "copy-to-sender", card.copyToSender ? "true" : "false");
      xs.startTag(null, "sender");
      xs.attribute(null, "name", card.sender.name);
      xs.attribute(null, "email", card.sender.email);
      // The uid attribute is omitted entirely when no user ID is set.
      if (card.uid != null) xs.attribute(null, "uid", card.uid);
      xs.endTag(null, "sender");
      xs.startTag(null, "recipient-list");
      for (Recipient r : card.recipients)
      {
        xs.startTag(null, "recipient");
        xs.attribute(null, "name", r.name);
        xs.attribute(null, "email", r.email);
        xs.endTag(null, "recipient");
      }
      xs.endTag(null, "recipient-list");
      card.cardInfo.writeXml(xs);
      xs.endTag(null, "greetingcard-request");
      xs.endDocument();
      s = out.toString();
    }
    catch (Exception ex)
    {
      s = "";
    }
    
    return s;
  }
  
  
  
  /**
   * Parses a single <code>&lt;card-list&gt;</code> XML element from a {@link Reader}.
   * <p>This method calls {@link #pullCards(XmlPullParser)} after setting the {@link Reader}.
   * 
   * @param input
   * @return a list of card-info elements, or <code>null</code>
   * @throws XmlPullParserException
   * @throws IOException
   */
  public static List<CardInfo> pullCards(Reader input) throws XmlPullParserException, IOException
  {
    XmlPullParser xpp = android.util.Xml.newPullParser();
    xpp.setInput(input);
    return pullCards(xpp);
  }
  
  /**
   * Parses a single <code>&lt;card-list&gt;</code> XML element from a previously set {@link XmlPullParser}.
   * 
   * @param xpp
   * @return a list of card-info elements, or <code>null</code>
   * @throws XmlPullParserException
   * @throws IOException
   */
  public static List<CardInfo> pullCards(XmlPullParser xpp) throws XmlPullParserException, IOException
  {
    ArrayList<CardInfo> list = null;
    
    // card-info elements must follow a card-list start tag; otherwise list is null and add throws
    // NullPointerException.
    for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
    {
      if (eventType == XmlPullParser.START_TAG)
      {
        if ("card-list".equals(xpp.getName()))
        {
          // A second card-list start tag discards the entries gathered so far.
          list = new ArrayList<CardInfo>();
        }
        else if ("card-info".equals(xpp.getName()))
        {
          CardInfo ci = CardInfo.pullXml_2(xpp);
          list.add(ci);
        }
      }
    }// /for
    
    // Returns null rather than an empty list, both when no card-list was seen and when it held no
    // cards.
    return (list == null) ? null : ((list.size() <= 0) ? null : list);
  }// /function
  
}// /class
