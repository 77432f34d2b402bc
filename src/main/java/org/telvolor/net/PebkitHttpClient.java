/*
 * Builds the HTTP clients the app uses. getDefaultHttpParams sets HTTP/1.1, UTF-8 content and
 * equal connect and read timeouts, and getDefaultSchemeRegistry maps http to port 80 and https to
 * port 443. A caller passes both to a connection manager and then to the constructor. The
 * constructor adds an interceptor that writes the two static headers onto every request this
 * client sends, so the values ANDROID_ID and USER_AGENT hold at send time are the ones that go
 * out.
 */
package org.telvolor.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * The app's HTTP client: one per network worker thread. Every request carries the app's
 * User-Agent and the device's ANDROID_ID.
 */
public class PebkitHttpClient extends DefaultHttpClient {

	/** Set by ServiceCenterImpl before the network service is built. */
	public static String ANDROID_ID;
	public static String USER_AGENT;

	/**
	 * In milliseconds, so 15 seconds, used both for opening a connection and for each wait on
	 * socket data.
	 */
	private static final int TIMEOUT = 15000;

	public PebkitHttpClient(ClientConnectionManager cm, HttpParams params) {
		super(cm, params);
		addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				// A null value adds nothing. setHeader replaces instead of appending, so a
				// User-Agent or X-Android-Id already set on the request is overwritten.
				if (USER_AGENT != null) {
					request.setHeader("User-Agent", USER_AGENT);
				}
				if (ANDROID_ID != null) {
					request.setHeader("X-Android-Id", ANDROID_ID);
				}
			}
		});
	}

	public static HttpParams getDefaultHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return params;
	}

	public static SchemeRegistry getDefaultSchemeRegistry() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}
}
