/*
 * Wraps background network jobs behind the update service: fetching remote ad configuration,
 * uploading crash reports, flagging posts as inappropriate and syncing favourites and own posts
 * with the server. Public methods only build a job and pass it to networkService; each job's run
 * later does the HTTP work with the client it is given. Results that touch the UI or config
 * preferences are sent as numbered messages to a shared Handler, which ignores them once close has
 * been called. Shared preferences hold the timestamps that throttle config updates and syncs, plus
 * the recent spam-report history.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.telvolor.android.R;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.UpdateService;
import org.telvolor.common.Config;
import org.telvolor.data.Pebble;
import org.telvolor.net.NetProgress;
import org.telvolor.net.PebbleServer;
import org.telvolor.net.UrlDownloader;
import org.telvolor.utils.CrashReport;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.ShareUrlHelper;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;

public class UpdateServiceImpl implements Closeable, UpdateService {

    private static final String CONFIG_URL     = "http://service.example/appconfig/android184";

    private static final String LOG_TAG        = "pebkit";

    private static final String CRASH_REPORT_URL          = "http://service.example/report/error";
    private static final String REPORT_INAPPROPRIATE_URL  = "http://service.example/report/flag";

    private Context                  context;
    private PebbleServer             pebbleServer;
    private SharedPreferences        prefs;
    private SharedPreferences        configPrefs;
    private NetworkServiceImpl       networkService;
    private UserDataCenterImpl       userDataCenter;
    private boolean                  closed;

    /**
     * Built without a Looper argument, so messages are handled on the thread that constructed this
     * service. What 1 carries config XML bytes, 2 is the first sync failure, 3 is a failure after
     * the retry and 4 starts the retry.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages already queued when close ran are dropped here; close also removes any
            // still pending.
            if (!isClosed()) {
                if (msg.what == 1) {
                    try {
                        SharedPreferences.Editor ed = configPrefs.edit();
                        boolean someValueIsUpdated = false;
                        byte[] buffer = (byte[]) msg.obj;

                        final XmlPullParser xpp = Xml.newPullParser();
                        final Reader reader = new InputStreamReader(new ByteArrayInputStream(buffer), "utf-8");
                        xpp.setInput(reader);

                        final List<String> configs = Arrays.asList(new String[] { 
                                "adType"
                                , "adSwitches"
                                , "adKeywords"
                                , "admobPublisherId"
                                , "adsenseClientId"
                                , "adsenseChannelId"
                                , "adsenseCompanyName"
                                , "adsenseAppName"
                                , "adsenseType"
                        });

                        // Walks the whole document; only START_TAG and END_TAG events do anything,
                        // and every other event type is skipped.
                        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    String name = xpp.getName();
                                    if (configs.contains(name)) {
                                        // nextText reads the element's text, so the parser ends up
                                        // on that element's end tag; a tag nested inside a listed
                                        // element makes it throw, and the catch below then drops
                                        // the edits.
                                        String value = xpp.nextText();
                                        ed.putString(name, value);
                                        someValueIsUpdated = true;
                                    }
                                    else if ("adAutoHide".equals(name)) {
                                        String value = xpp.nextText();
                                        // Only the exact text "true" gives true; "True", "1" or an
                                        // empty element all store false.
                                        ed.putBoolean("adAutoHide", "true".equals(value));
                                        someValueIsUpdated = true;
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    name = xpp.getName();
                                    // Edits are committed only when the closing config tag is
                                    // reached, so a body without one saves nothing. The lastUpdate
                                    // stamp is what updateConfig compares against.
                                    if (name.equals("config")) {
                                        if (someValueIsUpdated) {
                                            ed.putLong("lastUpdate", System.currentTimeMillis());
                                            ed.commit();
                                        }
                                    }
                                    break;
                                case XmlPullParser.CDSECT:
                                case XmlPullParser.COMMENT:
                                case XmlPullParser.DOCDECL:
                                case XmlPullParser.END_DOCUMENT:
                                case XmlPullParser.ENTITY_REF:
                                case XmlPullParser.IGNORABLE_WHITESPACE:
                                case XmlPullParser.PROCESSING_INSTRUCTION:
                                case XmlPullParser.START_DOCUMENT:
                                case XmlPullParser.TEXT:
                                    break;
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any parse or encoding error abandons the uncommitted edits, so the
                        // stored config stays as it was.
                        Log.e(LOG_TAG, "failed to update config");
                    }
                }
                else if (msg.what == 2) {
                    Toast.makeText(context, R.string.sync_retrying, Toast.LENGTH_LONG).show();
                    // Waits 5 seconds before message 4 starts the retry. The retry runs with
                    // isRetry set, so a second failure sends 3 instead of 2 and no further retry
                    // is scheduled.
                    sendEmptyMessageDelayed(4, 5 * 1000l);
                }
                else if (msg.what == 3) {
                    Toast.makeText(context, R.string.sync_fail, Toast.LENGTH_LONG).show();
                }
                else if (msg.what == 4) {
                    // force is true, so the retry ignores the lastSync throttle.
                    syncUserData(true, true);
                }
            }
        }
    };

    public UpdateServiceImpl(ServiceCenterImpl serviceCenter) {
        this.context = serviceCenter.getContext();
        this.prefs = serviceCenter.getPrefs();
        // Config values live in their own private "config" preferences file, apart from the shared
        // prefs used for sync and spam history.
        this.configPrefs = serviceCenter.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        this.pebbleServer = serviceCenter.getPebbleServer();
        this.networkService = serviceCenter.getNetworkService();
        this.userDataCenter = serviceCenter.getUserDataCenter();
    }

    @Override
    public void close() {
        if (!isClosed()) {
            // The flag is set before the queue is cleared, so a message that handleMessage is
            // already processing sees the service as closed.
            this.closed = true;

            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void updateConfig(boolean force) {
        // A missing lastUpdate reads as 0, so the first call queues a download unless force is
        // false and the interval is larger than the current time. Otherwise a download is queued
        // only once lastUpdate plus Config.CONFIG_INTERVAL is in the past.
        if (force || configPrefs.getLong("lastUpdate", 0l) + Config.CONFIG_INTERVAL < System.currentTimeMillis()) {
            networkService.add(new UpdateConfigNetImpl());
        }
    }

    @Override
    public void updateCategories(org.telvolor.client.Callback<CategoryManager> callback, boolean callbackRegardlessStatus) {
    }

    @Override
    public void sendCrashReport(boolean alwaysCleanup) {
        // An empty or null report means nothing is queued and nothing is deleted.
        String report = CrashReport.getReport();

        if (report != null && report.length() != 0) {
            // The report text is read up front, so deleting the stored report does not change what
            // is uploaded. When alwaysCleanup is false the job deletes the report itself after the
            // post.
            networkService.add(new SendCrashReportNetImpl(report, !alwaysCleanup));

            if (alwaysCleanup) {
                CrashReport.deleteReport();
            }
        }
    }

    @Override
    public void reportInappropriate(String shid, String text, org.telvolor.client.Callback<Boolean> callback) {
        networkService.add(new ReportInappropriateNetImpl(shid, text, callback));
    }

    @Override
    public void syncUserData(boolean force) {
        syncUserData(force, false);
    }
    
    public void syncUserData(boolean force, boolean isRetry) {
        // Same throttle as updateConfig but keyed on lastSync in prefs and Config.SYNC_INTERVAL;
        // lastSync is written only after a successful list call.
        if (force || prefs.getLong("lastSync", 0l) + Config.SYNC_INTERVAL < System.currentTimeMillis()) {
            SyncNetImpl net = new SyncNetImpl();
            net.isRetry = isRetry;
            networkService.add(net);
        }
    }

    public void syncUserData(org.telvolor.client.Callback<Pebble> callback) {
        // This overload skips the lastSync check. The callback is attached only when the returned
        // runnable is a SyncNetImpl; otherwise the sync runs without one.
        NetworkRunnable nr = networkService.add(new SyncNetImpl());

        if (nr instanceof SyncNetImpl) {
            ((SyncNetImpl) nr).callback = callback;
        }
    }

    /*- inner class */

    class UpdateConfigNetImpl extends UrlDownloader implements NetworkRunnable, NetProgress {

        HttpGet get;

        @Override
        public int bufferSize() {
            return 8000;
        }

        @Override
        public int maxSize() {
            return 200000;
        }

        @Override
        public File saveTo(String url) {
            // Returning null here goes with run reading the downloaded body from result.buffer
            // rather than from a file.
            return null;
        }

        @Override
        public void httpStart(HttpUriRequest post) {
            if (post instanceof HttpGet) {
                // The request is kept so cancel can abort it while it is running.
                this.get = (HttpGet) post;
            }
        }

        @Override
        public void progress(int read, int total) {
        }

        @Override
        public void cancel() {
            if (get != null) {
                get.abort();
                // Cleared after aborting, so a second cancel does nothing.
                get = null;
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable another) {
            return false;
        }

        @Override
        public float priority() {
            return 1.0F;
        }

        @Override
        public void run(HttpClient http) {
            DownloadResult result = download(http, CONFIG_URL, this);

            if (result.success) {
                // Only successful downloads reach the handler; the bytes go across as message 1
                // and are parsed on the handler's thread.
                handler.sendMessage(handler.obtainMessage(1, result.buffer));
            }
        }

        @Override
        public boolean equals(Object o) {
            // Any two instances are equal and share a hash code, so equality-based collections
            // treat every config download as the same request.
            return o instanceof UpdateConfigNetImpl;
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }

        @Override
        public String toString() {
            return "UpdateConfigNetImpl";
        }
    }

    class SendCrashReportNetImpl implements NetworkRunnable {

        private String report;
        private HttpPost post;
        /**
         * True only when sendCrashReport did not already delete the stored report.
         */
        private boolean cleanupAfterPost;

        public SendCrashReportNetImpl(String report, boolean cleanupAfterPost) {
            this.report = report;
            this.cleanupAfterPost = cleanupAfterPost;
        }

        @Override
        public void cancel() {
            if (post != null) {
                post.abort();
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable another) {
            return false;
        }

        @Override
        public float priority() {
            return 4.5F;
        }

        @Override
        public void run(HttpClient http) {
            HttpEntity entity = null;
            // Assigned before execute so cancel can abort a post in progress.
            post = new HttpPost(CRASH_REPORT_URL);

            try {
                post.setEntity(new StringEntity(report, "utf-8"));
            }
            catch (UnsupportedEncodingException e) {
            }

            try {
                HttpResponse response = http.execute(post);
                entity = response.getEntity();

                Log.i(LOG_TAG, "UpdateServiceImpl.SendCrashReportNetImpl.run, " + response);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "UpdateServiceImpl.SendCrashReportNetImpl.run,\n" + e.toString());
            }
            finally {
                if (entity != null) {
                    try {
                        // Consuming the body lets the HTTP client release the connection, whatever
                        // the response was.
                        entity.consumeContent();
                    }
                    catch (IOException e) {
                    }
                }
                if (cleanupAfterPost) {
                    // Runs in finally, so the stored report is deleted even when the upload threw.
                    CrashReport.deleteReport();
                }
            }
        }
    }

    class ReportInappropriateNetImpl implements NetworkRunnable {

        private String shid;
        private String text;
        private HttpPost post;
        private org.telvolor.client.Callback<Boolean> callback;
        
        public ReportInappropriateNetImpl(String shid, String text, org.telvolor.client.Callback<Boolean> callback) {
            this.shid = shid;
            this.text = text;
            this.callback = callback;
        }

        @Override
        public void cancel() {
            if (post != null) {
                post.abort();
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable another) {
            return false;
        }

        @Override
        public float priority() {
            return 1.0F;
        }

        @Override
        public void run(HttpClient http) {
            ArrayList<String> prevShids = null;
            
            // Only reports whose text starts with "Spam" are checked against, and added to, the
            // history of up to 20 reported shids kept under keys spam0 to spam19, newest first.
            if (text != null && text.startsWith("Spam")) {
                prevShids = new ArrayList<String>(20);
                
                for (int i = 0; i < 20; i++) {
                    String s = prefs.getString("spam" + i, null);
                    // The history is read until the first missing key, so a gap ends the list
                    // early.
                    if (s == null) {
                        break;
                    }
                    prevShids.add(s);
                }
                
                // A shid already in the history is not sent again; the callback gets false and no
                // request is made.
                if (prevShids.contains(shid)) {
                    if (callback != null)
                        callback.call("reportInappropriate", false);
                    
                    return;
                }
                else {
                    // For example, with a full list [a … t] and a new shid x, the list becomes [x,
                    // a … t] of size 21, and removing index 20 drops t.
                    prevShids.add(0, shid);
                    
                    while (prevShids.size() > 20) {
                        prevShids.remove(20);
                    }
                }
            }
            
            post = new HttpPost(REPORT_INAPPROPRIATE_URL);

            try {
                // The body is "shid=" plus the shid, followed by a newline and the text when the
                // text is not null.
                String content = "shid=" + shid + (text == null ? "" : "\n" + text);
                post.setEntity(new StringEntity(content, "utf-8"));
            }
            catch (UnsupportedEncodingException e) {
            }

            HttpEntity entity = null;
            boolean success = false;

            try {
                HttpResponse response = http.execute(post);
                entity = response.getEntity();

                // Integer division groups status codes by hundreds: 200 or 204 give 2 and count as
                // success, while 302 gives 3 and 500 gives 5.
                success = response.getStatusLine().getStatusCode() / 100 == 2;
                
                // The history is saved only after the server accepts the report, so a failed
                // report can be sent again later.
                if (success && prevShids != null) {
                    SharedPreferences.Editor ed = prefs.edit();
                    
                    for (int i = 0; i < 20; i++) {
                        if (i < prevShids.size()) {
                            ed.putString("spam" + i, prevShids.get(i));
                        }
                        else {
                            // Slots past the end of the list are removed, so the stored keys stay
                            // contiguous from spam0.
                            ed.remove("spam" + i);
                        }
                    }
                    
                    ed.commit();
                }
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "UpdateServiceImpl.ReportInappropriateNetImpl.run,\n" + e.toString());
            }
            finally {
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    }
                    catch (IOException e) {
                    }
                }
                
                // In finally, so the callback always runs once, with false when the request threw
                // or got a non-2xx status.
                if (callback != null)
                    callback.call("reportInappropriate", success);
            }
        }
    }
    
    class SyncNetImpl implements NetworkRunnable, PebbleServer.GetProgress {

        private HttpPost post;
        private HashMap<UUID, Pebble> map;
        org.telvolor.client.Callback<Pebble> callback;
        boolean isRetry;

        public SyncNetImpl() {
        }

        @Override
        public void httpStart(HttpUriRequest post) {
            // Kept so cancel can abort the list request while it runs.
            this.post = (HttpPost) post;
        }

        @Override
        public void progress(int read, int total) {
        }

        @Override
        public void cancel() {
            if (post != null)
                post.abort();
        }

        @Override
        public boolean cancelable(NetworkRunnable another) {
            return false;
        }

        @Override
        public float priority() {
            return 4.5F;
        }

        @Override
        public void run(HttpClient http) {
            // Integer.MAX_VALUE as the limit collects every favourite and own post to compare with
            // the server.
            DataCursor<Pebble> favs = userDataCenter.getFavouritesAndMyPosts(Integer.MAX_VALUE);
            String[] shids = new String[favs.getCount()];
            map = new HashMap<UUID, Pebble>(shids.length);

            int i = 0;
            while (favs.moveToNext()) {
                Pebble p = favs.getData();
                // shids and map are filled together, so each server item reported through pebble
                // can be matched back to its local copy by uuid.
                shids[i++] = ShareUrlHelper.encodeShid(p.tileId(), p.categoryId(), p.uuid());
                map.put(p.uuid(), p);
            }

            // This object is passed as the progress listener, so pebble below is called for the
            // items the server returns.
            PebbleServer.ListResult result = pebbleServer.list(http, shids, this);

            if (result.success) {
                prefs.edit().putLong("lastSync", System.currentTimeMillis()).commit();
            }
            else {
                if (!isRetry) {
                    // Which message is sent depends on isRetry: the first failure schedules one
                    // retry through message 2, and a failed retry sends message 3 to show the
                    // failure toast.
                    handler.sendEmptyMessage(2);
                }
                else {
                    handler.sendEmptyMessage(3);
                }
            }
        }

        @Override
        public void pebble(Pebble fromServer) {
            // Server items with no local match are ignored.
            Pebble fromClient = map.get(fromServer.uuid());

            if (fromClient != null) {
                if (fromServer.deleted()) {
                    if (!fromClient.deleted()) {
                        // Server says deleted but the local copy is not, so the local data is
                        // rebuilt with -1L as the fourth argument and saved below in place of the
                        // server's item.
                        fromServer = new Pebble(fromClient.uuid(), fromClient.tileId(), fromClient.categoryId(), -1L, fromClient.uid(), fromClient.author(),
                                fromClient.email(), fromClient.url(), fromClient.tel(), fromClient.address(), fromClient.location(), fromClient.title(),
                                fromClient.detail(), fromClient.medias(), fromClient.ratingPositive(), fromClient.ratingNegative());

                    }
                    else {
                        // Deleted on both sides, so there is nothing to change.
                        return;
                    }
                }
                else if (fromClient.createTime() >= fromServer.createTime()) {
                    // When the local copy is at least as new, only a change in positive rating is
                    // copied from the server; a change in negative rating alone does nothing.
                    if (fromClient.ratingPositive() != fromServer.ratingPositive()) {
                        if (userDataCenter.isFavourite(fromServer.uuid()))
                            userDataCenter.updateFavoriteRating(fromServer);
                        else
                            userDataCenter.updateMyPostRating(fromServer);
                    }
                    return;
                }
                
                // Reached only when the server's copy is newer or the post was rebuilt after a
                // deletion; updateStart and updateEnd surround the local write.
                if (callback != null) {
                    callback.call("updateStart", fromServer);
                }

                // The item is saved as a favourite if it is one, otherwise as one of the user's
                // own posts, matching the two sources in run.
                if (userDataCenter.isFavourite(fromServer.uuid()))
                    userDataCenter.updateFavourite(fromServer, false);
                else
                    userDataCenter.updateMyPost(fromServer, false);

                if (callback != null) {
                    callback.call("updateEnd", fromServer);
                }

            }
        }
    }
}
