/*
 * Sends a video and its metadata to YouTube and records the outcome in public fields. login posts
 * the account credentials and keeps the returned token and user id. upload then calls send with
 * that token, while uploadByProxy calls send for a caller-given url with no authorization. send
 * buffers data in memory, posts it with the metadata in the query string, and updates uploadBytes
 * and totalBytes as the body is written. The running request is kept in uploadRequest so another
 * thread can abort it.
 */
package org.telvolor.youtube;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.telvolor.net.PebkitHttpClient;
import org.telvolor.utils.WatchedInputStream;

/**
 * Uploads one video to YouTube, either with the user's own account (login, then upload) or
 * through the app's server, which uploads it with the app's account (uploadByProxy). The
 * metadata fields and data are filled in by the caller; code, state, stateInfo and videoId tell
 * the result.
 */
public class YoutubeUploader {
    private static final String LOG_TAG = "pebkit";
    private static final String LOGIN_URL = "http://www.google.com/accounts/ClientLogin";
    private static final String UPLOAD_URL = "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads";

    public String title;
    public String description;
    public String category;
    public String keywords;
    public String filename;
    public InputStream data;
    private byte[] video;

    /** HTTP status of the last request; 201 means the video was uploaded. */
    public int code;
    /**
     * state is set to "uploaded", "failed" or "canceled". stateInfo holds the server's reply text,
     * an exception message, or "Canceled".
     */
    public String state;
    public String stateInfo;
    public String videoId;

    public String userId;
    public String token;

    /**
     * Written by send on the network thread and read from other threads, hence volatile.
     * uploadBytes is the running count reported by the watched stream.
     */
    public volatile int uploadBytes;
    public volatile int totalBytes;
    /** The running upload request, so that another thread can abort it; null otherwise. */
    public volatile HttpPost uploadRequest;

    public boolean login(String user, String password) {
        HttpClient client = newClient();
        try {
            HttpPost post = new HttpPost(LOGIN_URL);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("Email", user));
            form.add(new BasicNameValuePair("Passwd", password));
            form.add(new BasicNameValuePair("service", "youtube"));
            form.add(new BasicNameValuePair("source", "telvolor"));
            post.setEntity(new UrlEncodedFormEntity(form, "utf-8"));
            HttpResponse response = client.execute(post);
            code = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            // Cleared first so a failed login keeps no earlier token, and upload then refuses to
            // send.
            token = null;
            // The reply has one key=value per line. "Auth=" is 5 characters and "YouTubeUser=" is
            // 12, which the substrings skip.
            for (String line : body.split("\n")) {
                if (line.startsWith("Auth=")) {
                    token = line.substring(5).trim();
                } else if (line.startsWith("YouTubeUser=")) {
                    userId = line.substring(12).trim();
                }
            }
            if (code == 200 && token != null) {
                return true;
            }
            state = "failed";
            stateInfo = body.trim();
        } catch (IOException e) {
            Log.w(LOG_TAG, "YoutubeUploader.login failed", e);
            state = "failed";
            stateInfo = e.getMessage();
        } finally {
            // Each call builds its own client, so shutting its connection manager down here closes
            // the connection whatever happened.
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    public boolean upload(WatchedInputStream.Listener listener) {
        if (token == null) {
            // Reports 401 as if the server had refused, without sending any request.
            code = 401;
            state = "failed";
            stateInfo = "Not logged in";
            return false;
        }
        return send(UPLOAD_URL, "GoogleLogin auth=" + token, listener);
    }

    /**
     * Sends no Authorization header. The given url is the base that the metadata query is appended
     * to.
     */
    public boolean uploadByProxy(String url, WatchedInputStream.Listener listener) {
        return send(url, null, listener);
    }

    private boolean send(String url, String authorization, final WatchedInputStream.Listener listener) {
        HttpClient client = newClient();
        HttpPost post = null;
        try {
            // data is read once; a send after a new login goes out again with the same bytes.
            if (video == null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // The loop stops when read returns -1 at end of stream, and also on a read of zero
                // bytes.
                for (int n; (n = data.read(chunk)) > 0;) {
                    buffer.write(chunk, 0, n);
                }
                video = buffer.toByteArray();
            }
            // Set before the request, so progress starts from 0 out of the full size.
            totalBytes = video.length;
            uploadBytes = 0;

            // Metadata goes in the query string, each value URL-encoded as UTF-8, and null fields
            // are sent empty.
            post = new HttpPost(url + "?title=" + encode(title) + "&description=" + encode(description)
                    + "&category=" + encode(category) + "&keywords=" + encode(keywords));
            if (authorization != null) {
                post.setHeader("Authorization", authorization);
            }
            post.setHeader("Slug", filename);
            // Each chunk the client reads while writing the body updates uploadBytes and is passed
            // to the caller's listener, which may be null. The given length lets the entity
            // declare its Content-Length.
            InputStreamEntity entity = new InputStreamEntity(new WatchedInputStream(
                    new ByteArrayInputStream(video), new WatchedInputStream.Listener() {
                        @Override
                        public void notify(int uploadedBytes) {
                            uploadBytes = uploadedBytes;
                            if (listener != null) {
                                listener.notify(uploadedBytes);
                            }
                        }
                    }), video.length);
            entity.setContentType("video/3gpp");
            post.setEntity(entity);
            // Set just before execute. An abort on it from another thread makes execute throw, and
            // the catch reports that as canceled.
            uploadRequest = post;
            HttpResponse response = client.execute(post);
            code = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity()).trim();
            // 201 is the only success, and the trimmed body is taken as the video id.
            if (code == 201) {
                videoId = body;
                state = "uploaded";
                return true;
            }
            state = "failed";
            // An empty body falls back to the reason phrase of the status line.
            stateInfo = body.length() > 0 ? body : response.getStatusLine().getReasonPhrase();
        } catch (IOException e) {
            Log.w(LOG_TAG, "YoutubeUploader.send failed", e);
            // 0 marks that no status line was received.
            code = 0;
            // isAborted tells an abort through uploadRequest apart from other I/O failures.
            if (post != null && post.isAborted()) {
                state = "canceled";
                stateInfo = "Canceled";
            } else {
                state = "failed";
                stateInfo = e.getMessage();
            }
        } finally {
            // Cleared in every case, so an abort after send returns no longer reaches this
            // request.
            uploadRequest = null;
            try {
                // data is closed after every send, but video already holds its bytes, so a later
                // send still has the content to post.
                data.close();
            } catch (IOException e) {
                // nothing more to read from it
            }
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    private static String encode(String s) throws IOException {
        // Null becomes "", so a missing field still appears in the query with an empty value.
        return s == null ? "" : URLEncoder.encode(s, "utf-8");
    }

    private static HttpClient newClient() {
        HttpParams params = PebkitHttpClient.getDefaultHttpParams();
        // SingleClientConnManager holds one connection, which matches the single request each
        // client makes.
        return new PebkitHttpClient(new SingleClientConnManager(params,
                PebkitHttpClient.getDefaultSchemeRegistry()), params);
    }
}
