/*
 * Translates text asynchronously by queueing a TranslateNetImpl on the network service. When it
 * runs, it first asks a remote detect endpoint for the text's language. If that language differs
 * from the device language given by currentLanguage, it posts the text to a remote translate
 * endpoint and passes the XML-unescaped result to the callback. Text shaped as a title, a blank
 * line and a body is translated in two requests and joined again. The get and post fields hold the
 * current request so cancel can abort it, and the canceled flag stops later callbacks.
 */
package org.telvolor.client.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.telvolor.client.Callback;
import org.telvolor.client.TranslateService;
import org.telvolor.net.GreetingCardServer;
import org.telvolor.utils.StringUtil;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TranslateServiceImpl implements TranslateService {
	/**
	 * Equality and hash use only the text, so discardTranslate can find a queued job by building a
	 * new instance with the same text.
	 */
	class TranslateNetImpl implements NetworkRunnable {
		boolean canceled;
		HttpGet get;
		HttpPost post;
		String text;
		Callback<String> callback;

		public TranslateNetImpl(String t, Callback<String> cb) {
			text = t;
			callback = cb;
		}

		@Override
		public void cancel() {
			if (get != null) {
				get.abort();
			}
			if (post != null) {
				post.abort();
			}
			canceled = true;
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			// Always gives way to a higher-priority runnable.
			return true;
		}

		@Override
		public float priority() {
			return 5.0f;
		}

		/**
		 * Sends whichever request is set, preferring get, reads the body until read returns 0 or
		 * less, and decodes it as UTF-8.
		 */
		private String exec(HttpClient httpClient) throws Exception {
			HttpResponse response = httpClient.execute(get == null ? post : get);
			InputStream ins = response.getEntity().getContent();

			byte[] buf = new byte[4095];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (true) {
				int l = ins.read(buf);
				if (l <= 0) break;

				bos.write(buf, 0, l);
			}

			return bos.toString("utf-8");
		}

		@Override
		public void run(HttpClient httpClient) {
			String detectLanguage = null;
			try {
				String encodedText = URLEncoder.encode(text, "utf-8");
				// Caps the detect query by cutting the text in proportion. For example, 400
				// characters that encode to 800 are cut to 400*500/800 = 250 characters and
				// encoded again.
				if  (encodedText.length() > 500) {
					int len = text.length() * 500 / encodedText.length();
					encodedText = URLEncoder.encode(text.substring(0, len), "utf-8");
				}
				get = new HttpGet(
						"http://ajax.googleapis.com/ajax/services/language/detect?v=1.0&q=" +
						encodedText);

				String txt = exec(httpClient);

				// Any failure here leaves detectLanguage null, which later gives the callback a
				// null result.
				JSONObject json = new JSONObject(txt);
				detectLanguage = json.getJSONObject("responseData").getString("language");
			} catch (Exception e) {
				// nop
			} finally {
				get = null;
			}

			// After a cancel no callback fires. Text already in the device language is returned
			// unchanged as its own translation.
			if (canceled) {
				return ;
			} else if (detectLanguage == null) {
				callback.call(text, null);
				return ;
			} else if (detectLanguage.equals(currentLanguage())) {
				callback.call(text, text);
				return ;
			}

			int titleIdx = text.indexOf("\n");
			int contentIdx = text.indexOf("\n\n");

			// Splits only when the first newline begins the first blank line. For example,
			// "Hi\n\nBody" gives title "Hi" and content "Body". "A\nB\n\nC" has its first newline
			// at 1 and its blank line at 3, so it is translated whole.
			if (titleIdx >= 0 && titleIdx == contentIdx) {
				String title = text.substring(0, titleIdx);
				String content = text.substring(contentIdx + 2);
				// An empty part is sent nowhere, and a failed part becomes empty, so the other
				// part can still be delivered.
				if (title.length() > 0) {
					try {
						post = new HttpPost(
								"http://ajax.googleapis.com/ajax/services/language/translate");
						ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
						nvps.add(new BasicNameValuePair("v", "1.0"));
						nvps.add(new BasicNameValuePair("q", title));
						nvps.add(new BasicNameValuePair("langpair", detectLanguage + "|" + currentLanguage()));

						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
						post.setEntity(entity);

						String txt = exec(httpClient);

						JSONObject json = new JSONObject(txt);
						title = json.getJSONObject("responseData").getString("translatedText");
					} catch (Exception e) {
						// nop
						title = "";
					} finally {
						post = null;
					}
				}

				if (content.length() > 0) {
					try {
						post = new HttpPost(
								"http://ajax.googleapis.com/ajax/services/language/translate");
						ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
						nvps.add(new BasicNameValuePair("v", "1.0"));
						nvps.add(new BasicNameValuePair("q", content));
						nvps.add(new BasicNameValuePair("langpair", detectLanguage + "|" + currentLanguage()));

						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
						post.setEntity(entity);

						String txt = exec(httpClient);

						JSONObject json = new JSONObject(txt);
						content = json.getJSONObject("responseData").getString("translatedText");
					} catch (Exception e) {
						// nop
						content = "";
					} finally {
						post = null;
					}
				}

				if (canceled) {
					return ;
				} else if (title.length() > 0 || content.length() > 0) {
					callback.call(text, StringUtil.xmlUnescape(
							title + "\n\n" + content));
				} else {
					callback.call(text, null);
				}
			} else {
				// No title split, so the whole text goes in one request; on failure rc is set to
				// null before unescaping.
				String rc = "";
				try {
					post = new HttpPost(
							"http://ajax.googleapis.com/ajax/services/language/translate");
					ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("v", "1.0"));
					nvps.add(new BasicNameValuePair("q", text));
					nvps.add(new BasicNameValuePair("langpair", detectLanguage + "|" + currentLanguage()));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
					post.setEntity(entity);

					String txt = exec(httpClient);

					JSONObject json = new JSONObject(txt);
					rc = json.getJSONObject("responseData").getString("translatedText");
				} catch (Exception e) {
					// nop
					rc = null;
				} finally {
					post = null;
				}

				callback.call(text, StringUtil.xmlUnescape(rc));
			}
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof TranslateNetImpl) ? ((TranslateNetImpl)o).text.equals(text) : false;
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}

		@Override
		public String toString() {
			return "TranslateNetImpl";
		}
	}

	private Context context;
	private GreetingCardServer server;
	private NetworkServiceImpl network;

	public TranslateServiceImpl(ServiceCenterImpl services) {
		context = services.getContext();
		server = services.getGreetingCardServer();
		network = services.getNetworkService();
	}

	protected String currentLanguage() {
		Locale l = Locale.getDefault();
		String lang = l.getLanguage();
		// Only Chinese with a CN or TW country gets a region suffix, so zh_CN yields "zh-CN" while
		// fr_FR yields "fr".
		if ("zh".equals(lang) && (
				"CN".equalsIgnoreCase(l.getCountry()) ||
				"TW".equalsIgnoreCase(l.getCountry()))) {
			lang += "-" + l.getCountry();
		}
		return lang;
	}

	@Override
	public String translate(String text, Callback<String> callback) {
		TranslateNetImpl tni = new TranslateNetImpl(text, callback);
		NetworkRunnable n = network.add(tni);
		if (n != tni && (n instanceof TranslateNetImpl)) {
			((TranslateNetImpl)n).callback = callback;
		}

		return null;
	}

	@Override
	public void discardTranslate(String text, Callback<String> callback) {
		// Removal matches on the text alone; the callback given here plays no part in finding the
		// job.
		TranslateNetImpl tni = new TranslateNetImpl(text, callback);
		network.remove(tni);
	}
}
