/*
 * Coordinates a video upload to YouTube and checks the status of uploaded videos. beginUpload
 * checks the network, opens dialogs through startActivity and waits for the answers. The UI hands
 * those answers back through wifiResult, useOwnAccountDialog(boolean) and loginResult, which fill
 * BlockingItem slots that beginUpload and login take from. upload then sends the pebble either
 * through a routed proxy server or with the user's own stored account, and endUpload releases the
 * locks taken in beginUpload. Status checks run as VideoStatusImpl tasks queued on the network
 * service, and their results arrive only through callbacks.
 */
package org.telvolor.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.List;

import org.telvolor.client.Callback;
import org.telvolor.client.impl.NetworkRunnable;
import org.telvolor.client.impl.NetworkServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.net.RoutingManager;
import org.telvolor.utils.BlockingItem;
import org.telvolor.utils.WatchedInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;

public class YoutubeServiceImpl implements YoutubeService {
    private Context context;
    private RoutingManager routingManager;
    private NetworkServiceImpl networkService;

    /**
     * Set by cancel from another thread. It is read between steps of upload and on each pass of
     * login, and reset by beginUpload and endUpload.
     */
    private boolean canceled;
    /**
     * Decided once per upload in beginUpload: true only when no account is stored and the user
     * declines to use their own account.
     */
    private boolean useProxy;
    private SharedPreferences prefs;
    private Pebble pebble;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private BlockingItem<Boolean> useOwnAccount = new BlockingItem<Boolean>();

    /**
     * Holds a user and password pair from the login dialog. A null element means the dialog was
     * dismissed.
     */
    private BlockingItem<String[]> login = new BlockingItem<String[]>();
    private BlockingItem<Boolean> wifi = new BlockingItem<Boolean>();

    public YoutubeServiceImpl(ServiceCenterImpl services) {
        context = services.getContext();
        routingManager = services.getRoutingManager();
        // Holds the saved "user" and "pass" entries, private to this app, which last across
        // uploads until resetAccount or a failed login removes them.
        prefs = context.getSharedPreferences("youtube", Context.MODE_PRIVATE);
        networkService = services.getNetworkService();
    }

    @Override
    public void resetAccount() {
        // Removes both credentials, so the next beginUpload asks the own-account question again.
        prefs.edit().clear().commit();
    }

    @Override
    public synchronized boolean beginUpload(Pebble pebble) {
        canceled = false;
        useProxy = false;
        this.pebble = pebble;
        boolean wifiConnected = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            // Any failure in the lookup leaves wifiConnected false, so the user is asked about
            // Wi-Fi.
            wifiConnected = netInfo != null &&
                            netInfo.isConnected() &&
                            netInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            // Treated as not connected to Wi-Fi.
        }

        if (!wifiConnected) {
            wifiDialog(false);
            try {
                // Old answers left in the slot are dropped first, so the take below reads the
                // reply to the dialog just opened.
                while (wifi.peek() != null) {
                    wifi.take();
                }
                boolean result = wifi.take();
                // A false answer stops the upload before any lock is taken.
                if (!result) return false;
            } catch (InterruptedException e) {
                return false;
            }
        }

        // A Wi-Fi lock is taken only when Wi-Fi was already the active connection.
        if (wifiConnected) {
            WifiManager wifi = (WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock("YOUTUBE_WIFI_LOCK");
            if (wifiLock != null) {
                wifiLock.acquire();
            }
        }

        PowerManager power = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on during the upload. ON_AFTER_RELEASE keeps the
        // screen on for a short time after endUpload releases the lock.
        wakeLock = power.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "YOUTUBE_WAKE_LOCK");
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        String user = prefs.getString("user", null);
        String pass = prefs.getString("pass", null);
        // An empty string counts the same as a missing entry. With both stored, useProxy stays
        // false and the own account is used without asking.
        if (user == null || user.length() == 0 || pass == null || pass.length() == 0) {
            useOwnAccountDialog();
            try {
                while (useOwnAccount.peek() != null) {
                    useOwnAccount.take();
                }
                boolean ownAccount = useOwnAccount.take();
                useProxy = !ownAccount;
            } catch (InterruptedException e) {
                return false;
            }
        }

        return true;
    }

    @Override
    public synchronized void endUpload() {
        // Each lock is nulled after release, so calling endUpload twice releases nothing the
        // second time.
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        canceled = false;
        pebble = null;
    }

    @Override
    public void cancel() {
        // Not synchronized, so it can run while another thread is inside a synchronized method. It
        // only sets the flag that the upload steps check.
        canceled = true;
    }

    @Override
    public void upload(YoutubeUploader uploader,
                WatchedInputStream.Listener uploadListener) {
        // Proxy path: the server is picked through the routing manager from the tile holding the
        // pebble's location and the pebble's category.
        if (useProxy) {
            if (canceled) {
                uploader.state = "canceled";
                uploader.stateInfo = "Canceled";
            } else {
                Tile tile = new Tile(pebble.location());
                String host = routingManager.getServer(tile.id(), pebble.categoryId(), RoutingManager.IMAGE);
                String link = "http://" + host + "/videoupload";
                boolean uploaded = uploader.uploadByProxy(link, uploadListener);
                // A failed proxy upload changes the uploader's state only when the user canceled.
                // Any other failure keeps the state the uploader set.
                if (!uploaded && !uploaded) {
                    int code = uploader.code;
                    if (canceled) {
                        uploader.state = "canceled";
                        uploader.stateInfo = "User canceled.";
                    }
                }
            }
        } else {
            String user = prefs.getString("user", null);
            String pass = prefs.getString("pass", null);
            // A stored account is tried first. If it is rejected, the login dialog is shown until
            // it succeeds, the user cancels or the dialog is dismissed.
            if (user != null && user.length() != 0 && pass != null && pass.length() != 0) {
                boolean loggedIn = uploader.login(user, pass);
                if (!loggedIn) {
                    loggedIn = login(uploader, null);
                }
                if (!loggedIn) {
                    uploader.state = "canceled";
                    uploader.stateInfo = "Not logined in";
                    return;
                }
            } else if (!login(uploader, null)) {
                uploader.state = "canceled";
                uploader.stateInfo = "Not logined in.";
                return;
            }
            if (canceled) {
                uploader.state = "canceled";
                uploader.stateInfo = "Canceled";
            } else {
                boolean uploaded = uploader.upload(uploadListener);
                if (!uploaded) {
                    // A 401 drops the stored credentials and the uploader's token, asks the user
                    // to log in again and retries the upload only once.
                    if (uploader.code == 401) {
                        prefs.edit().remove("user").remove("pass").commit();
                        uploader.userId = null;
                        uploader.token = null;
                        boolean loggedIn = login(uploader, "Token expired. Please login again");
                        if (!loggedIn) {
                            uploader.state = "canceled";
                            uploader.stateInfo = "Token expired.";
                        } else if (!uploader.upload(uploadListener) && canceled) {
                            uploader.state = "canceled";
                            uploader.stateInfo = "User canceled.";
                        }
                    } else {
                        if (canceled) {
                            uploader.state = "canceled";
                            uploader.stateInfo = "User canceled.";
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats the dialog until a login succeeds, the user cancels or the dialog returns a null
     * field. An interrupt returns the last result, which is false, because a successful login
     * exits the loop at once.
     */
    private boolean login(YoutubeUploader uploader, String message) {
        boolean result = false;
        while (!canceled) {
            loginDialog(message);
            String[] account;
            try {
                while (login.peek() != null) {
                    login.take();
                }
                account = login.take();
            } catch (InterruptedException e) {
                return result;
            }
            if (!canceled) {
                if (account[0] != null && account[1] != null) {
                    // The credentials are saved before they are checked. A failed check later
                    // removes only "pass", so the username is filled in again the next time.
                    prefs.edit()
                            .putString("user", account[0])
                            .putString("pass", account[1])
                            .commit();
                    result = uploader.login(account[0], account[1]);
                    if (result) {
                        break;
                    } else {
                        String user = prefs.getString("user", "");
                        if (user.contains("@")) {
                            message = "Invalid username or password.";
                        } else {
                            message = "Login Failed. Please retry with your Google Account.";
                        }
                        prefs.edit().remove("pass").commit();
                    }
                } else {
                    break;
                }
            }
        }
        return result;
    }

    private void loginDialog(String message) {
        Intent intent = new Intent(Defs.YOUTUBE_LOGIN);
        // FLAG_ACTIVITY_NEW_TASK is needed because these dialogs are started from a Context that
        // may not be an Activity.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        if (message != null) {
            intent.putExtra("message", message);
        }
        context.startActivity(intent);
    }

    /**
     * Called by the login UI. It wakes the thread waiting in login, and nulls in the pair mean the
     * dialog was dismissed.
     */
    public void loginResult(String user, String pass) {
        login.put(new String[]{user, pass});
    }

    private void wifiDialog(boolean onlyWeak) {
        Intent intent = new Intent(Defs.YOUTUBE_WIFI_LOCK);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        if (onlyWeak) {
            // The "weak" extra is added only when onlyWeak is set. beginUpload always passes
            // false, so it is not sent from there.
            intent.putExtra("weak", true);
        }
        context.startActivity(intent);
    }

    public void wifiResult(Boolean result) {
        wifi.put(result);
    }

    private void useOwnAccountDialog() {
        Intent intent = new Intent(Defs.YOUTUBE_USE_OWN_ACCOUNT);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Delivers the user's choice to beginUpload. True keeps the own account, and false sends the
     * upload through the proxy.
     */
    public void useOwnAccountDialog(boolean value) {
        useOwnAccount.put(value);
    }

    @Override
    public YoutubeVideoStatus getVideoStatus(String videoId,
            Callback<YoutubeVideoStatus> callback) {
        // If add returns a different task, that task is the request already queued for the same
        // id, because equality is by videoId. Only its callback is replaced, and a null callback
        // keeps the old one. The status always comes through the callback, and this method always
        // returns null.
        VideoStatusImpl video = new VideoStatusImpl(videoId, callback);
        NetworkRunnable task = networkService.add(video);
        if (task != video) {
            if (task instanceof VideoStatusImpl) {
                video = (VideoStatusImpl) task;
                if (callback != null) {
                    video.callback = callback;
                }
            }
        }
        return null;
    }

    @Override
    public void discardVideoStatus(String videoId,
            Callback<YoutubeVideoStatus> callback) {
        // A new instance is enough to remove the queued task, because equals and hashCode depend
        // only on videoId.
        VideoStatusImpl video = new VideoStatusImpl(videoId, callback);
        networkService.remove(video);
    }

    public static class VideoStatusImpl implements NetworkRunnable {
        private Callback<YoutubeVideoStatus> callback;
        private final String videoId;
        private HttpGet get;

        public VideoStatusImpl(String videoId, Callback<YoutubeVideoStatus> callback) {
            this.videoId = videoId;
            this.callback = callback;
        }

        /**
         * Aborts the HTTP request only if run has already created it. Before that, this does
         * nothing.
         */
        public void cancel() {
            if (get != null) {
                get.abort();
            }
        }

        /**
         * Always false, so a higher-priority task never cancels this one.
         */
        public boolean cancelable(NetworkRunnable higherPriority) {
            return false;
        }

        public float priority() {
            return 3.5f;
        }

        public void run(HttpClient client) {
            String link = "http://www.youtube.com/get_video_info?video_id=" + videoId;
            YoutubeVideoStatus state = null;
            try {
                get = new HttpGet(link);
                HttpResponse httpResponse = client.execute(get);
                HttpEntity entity = httpResponse.getEntity();
                // The response is a form-encoded list of name and value pairs. It is scanned for
                // "status", "errorcode" and "reason".
                List<NameValuePair> nvs = URLEncodedUtils.parse(entity);
                String status = null;
                int errorCode = 0;
                String reason = null;
                for (NameValuePair nv : nvs) {
                    if ("status".equals(nv.getName())) {
                        status = nv.getValue();
                        // A status of "ok" ends the scan early, so errorcode and reason are only
                        // read when they come before it or the status is not ok.
                        if ("ok".equals(nv.getValue())) {
                            break;
                        }
                    } else if ("errorcode".equals(nv.getName())) {
                        errorCode = Integer.parseInt(nv.getValue());
                    } else if ("reason".equals(nv.getName())) {
                        reason = nv.getValue();
                    }
                }
                // For example, "status=fail&errorcode=100&reason=x" gives a failed status with
                // code 100 and reason "x". A missing status also counts as failure, with code 0.
                if ("ok".equals(status)) {
                    state = new YoutubeVideoStatus(true, 0, "");
                } else {
                    state = new YoutubeVideoStatus(false, errorCode, reason);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            if (callback != null) {
                callback.call(videoId, state);
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Two tasks are equal when they have the same videoId, whatever their callbacks. This
            // lets the network service match a queued request.
            return obj == this ||
                    obj instanceof VideoStatusImpl &&
                    ((VideoStatusImpl)obj).videoId.equals(videoId);
        }

        @Override
        public int hashCode() {
            return videoId.hashCode();
        }

        @Override
        public String toString() {
            return videoId;
        }
    }
}
