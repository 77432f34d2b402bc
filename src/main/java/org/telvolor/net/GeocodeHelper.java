/*
 * Builds a query from an address, the instance API key and an optional viewport, then fetches JSON
 * from a fixed geocoding endpoint. It turns the reply into a GeocodeResult holding at most
 * MAX_RESULTS placemarks. Any exception, from URL building through JSON parsing, becomes an
 * unsuccessful result carrying the exception text rather than being thrown. Progress is reported
 * once as complete in the finally block, however the call ends, and the stream is closed there.
 */
package org.telvolor.net;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.telvolor.data.Area;
import org.telvolor.data.Placemark;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>GeocodeHelper</code> class queries the Google geocoding Web
 * service for a list of the longitude/latitude coordinates for a named location.
 */
public class GeocodeHelper
{
  public static final String DEFAULT_SERVER = "http://maps.google.com/maps/geo?";
  public static final int MAX_RESULTS = 10;
  private final String apiKey;
  
  
  public GeocodeHelper(String apiKey)
  {
    this.apiKey = apiKey;
  }
  
  

  
  /** Not thread-safe */
  private static final DecimalFormat DF = new DecimalFormat("###.######");
  private static final Placemark[] EMPTY = new Placemark[0];
  
  
  /**
   * @param http (may be <code>null</code>)
   * @param address
   * @param viewport (may be <code>null</code>)
   * @param progress (may be <code>null</code>)
   */
  public GeocodeResult geocode(HttpClient http, String address, Area viewport, NetProgress progress)
  {
    // Substituting the no-op instance lets the finally block call progress without a null check.
    if (progress == null) progress = NetProgress.EMPTY;
    String urle;
    
    // Build a request
    {
      List<NameValuePair> lists = new ArrayList<NameValuePair>(6);
      lists.add(new BasicNameValuePair("q", address));
      lists.add(new BasicNameValuePair("key", this.apiKey));
      lists.add(new BasicNameValuePair("sensor", "false"));
      lists.add(new BasicNameValuePair("output", "json"));
      lists.add(new BasicNameValuePair("oe", "utf8"));
      
      if (viewport != null)
      {
        GeoPoint center = viewport.center();
        // E6 integers are divided into degrees, so a latitude of 37422006 becomes 37.422006, and
        // DF keeps at most six decimals.
        String ll = DF.format(center.getLatitudeE6() / 1E06) + "," + DF.format(center.getLongitudeE6() / 1E06);
        lists.add(new BasicNameValuePair("ll", ll));
        
        // Height gives the latitude span and width the longitude span, in the same lat,lng order
        // as ll.
        String span = DF.format(viewport.height() / 1E06) + "," + DF.format(viewport.width() / 1E06);
        lists.add(new BasicNameValuePair("spn", span));
      }
      
      // Produces the URL-encoded name=value pairs joined by '&', appended directly after the '?'
      // of DEFAULT_SERVER.
      urle = URLEncodedUtils.format(lists, "utf-8");
    }// /Build a request.
    
    // Execute the query
    InputStream ins = null;
    try
    {
      // Open an HTTP connection
      URL url = new URL(DEFAULT_SERVER + urle);
      ins = url.openStream();
  
      // Read the request
      ByteArrayBuffer buf = new ByteArrayBuffer(32 * 1000);
      // Appends 4000-byte chunks until read returns -1 at end of stream, or 0.
      for (;;)
      {
        byte[] chunk = new byte[4000];
        int bytesRead = ins.read(chunk, 0, chunk.length);
        if (bytesRead <= 0) break;
        
        buf.append(chunk, 0, bytesRead);
      }
      byte[] bytes = buf.toByteArray();
      String s = new String(bytes, "utf-8");
      
      JSONObject json = new JSONObject(s);
      String name = json.optString("name", null);
      JSONObject status = json.optJSONObject("Status");
      // A missing Status object or code yields 0.
      int statusCode = (status == null) ? 0 : status.optInt("code", 0);
      JSONArray placemarks = json.optJSONArray("Placemark");
      // No Placemark array still counts as success, because EMPTY is non-null, with count 0.
      if (placemarks == null) return new GeocodeResult(name, statusCode, EMPTY);
      // Truncates the list, so 15 returned placemarks yield only the first 10 parsed.
      Placemark[] results = new Placemark[Math.min(placemarks.length(), MAX_RESULTS)];
      for (int i = 0, resultLength = results.length; i < resultLength; i++)
      {
        results[i] = Placemark.parse(placemarks.getJSONObject(i));
      }
      
      return new GeocodeResult(name, statusCode, results);
    }
    
    catch (Exception ex)
    {
      // The failure constructor leaves name null, count 0 and placemarks null.
      return new GeocodeResult(false, 0, ex.toString());
    }
    
    finally
    {
      progress.progress(1, 1);
      
      // ins stays null when the URL or connection fails before openStream returns; close errors
      // are ignored.
      if (ins != null) try { ins.close(); } catch (IOException ignore) { }
    }
  }// /function
  
  
  
  // ------------------------------
  // Inner classes
  
  
  public static class GeocodeResult extends NetResult
  {
    public final String name;
    
    public final int count;
    
    public final Placemark[] placemarks;
    
    public GeocodeResult(boolean success, int resultCode, String reason)
    {
      super(success, resultCode, reason);
      this.name = null;
      this.count = 0;
      this.placemarks = null;
    }
    
    public GeocodeResult(String name, int statusCode, Placemark[] results)
    {
      // Success depends only on results being non-null, and the service's status code becomes the
      // result code.
      super(results != null, statusCode, null);
      this.name = name;
      this.count = (results != null) ? results.length : 0;
      this.placemarks = results;
    }
    
    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("Geocode ").append(super.toString());
      // Name and count are appended only for successful results.
      if (this.success)
      {
        sb.append("name=").append(this.name).append('\n');
        sb.append("result=").append(this.count);
      }
      return sb.toString();
    }
  }// /class
  
}// class GeocodeHelper
