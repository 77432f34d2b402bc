/*
 * Keeps one draft pebble, its media list and its edit info as files in an internal post directory,
 * and sends the draft to the server on a network queue. The draft is stored as XML, the edit info
 * as a small JSON object, and the media list as a JSON array managed by ImageListImpl, which also
 * keeps square JPEG thumbnails beside the media. postPebble builds a NetImpl that checks and
 * copies the draft and is queued on the network service. Its run method requires an account,
 * uploads each media entry (videos to YouTube, images through ImageUploader), writes the resulting
 * URLs back into the list, resolves an address and posts the pebble, reporting each step to the
 * joined callbacks. One ReentrantLock guards the draft, the list and their files for the outer and
 * both inner classes. Deletes of earlier posts go through DeletePebbleNetImpl on the same queue.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Address;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.telvolor.android.R;
import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.PostPebbleService;
import org.telvolor.common.Config;
import org.telvolor.common.Defs;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.net.ImageUploader;
import org.telvolor.net.NetProgress;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.AndroidResetFactory;
import org.telvolor.utils.BlockingItem;
import org.telvolor.utils.TemplateUtil;
import org.telvolor.utils.WatchedInputStream;
import org.telvolor.youtube.VideoUtil;
import org.telvolor.youtube.YoutubeHelper;
import org.telvolor.youtube.YoutubeService;
import org.telvolor.youtube.YoutubeServiceImpl;
import org.telvolor.youtube.YoutubeUploader;
import org.telvolor.youtube.YoutubeVideoStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built once from a ServiceCenterImpl. The lock field is initialised before the constructor body
 * runs, so retrievePebble can lock it even though the constructor calls it before any of the other
 * services are assigned; retrievePebble uses only the lock and the pebble file.
 */
public class PostPebbleServiceImpl implements PostPebbleService {
    
    /**
     * Tag used for every log line of this class and its inner classes.
     */
    private static final String LOG_TAG = "pebkit";
    
    // the directory to save files to post current pebble
    private static final String POST_DIR = "post-pebble";
    /**
     * Name of the JSON array file that ImageListImpl reads in its constructor and rewrites
     * completely on every flushList call.
     */
    private static final String IMAGE_LIST = "image-list";
    /**
     * XML file holding the draft pebble; setPebble writes or deletes it and retrievePebble reads
     * it back at construction.
     */
    private static final String PEBBLE = "pebble.xml";
    /**
     * JSON file with tileId, uuid, token and an optional save flag; when it exists, run passes it
     * to the server and treats the post as an edit of an earlier post.
     */
    private static final String EDIT_INFO = "edit-info";
    
    /**
     * Reentrant because ImageListImpl methods lock it and then call each other (set calls size and
     * add, getThumb calls setThumb, nearly every change ends in flushList). It is public and also
     * returned by lock(), so callers can hold it across several calls and still invoke these
     * methods from the same thread.
     */
    public final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Resolved once from the file service; only the directory itself is recreated on demand, by
     * postDir.
     */
    private final File _postDir;
    private final File _imageListFile;
    private final File _pebbleFile;
    private final File _editInfoFile;
    
    /**
     * Used for string resources in run, for content streams of media Uris and for video
     * thumbnails.
     */
    private final Context context;
    private final CategoryManager categoryManager;
    /**
     * Queue that runs NetImpl and DeletePebbleNetImpl objects; its get and remove calls in
     * deletePebble and discardDeletePebble find entries through DeletePebbleNetImpl.equals.
     */
    private NetworkServiceImpl network;
    private ImageUploader imageUploader;
    private YoutubeService youtubeService;
    private PebbleServer pebbleServer;
    private UserDataCenterImpl userDataCenter;
    private LocationServiceImpl locationService;
    private AccountServiceImpl accountService;

    /**
     * The post in progress. It is read without the lock by postPebble and clean, so it is
     * volatile. It is set when a checked NetImpl is queued and reset to null wherever run or
     * canceled() reports DONE, so the next postPebble call starts a new post instead of joining a
     * finished one.
     */
    private volatile NetImpl currentPost = null;
    /**
     * Draft pebble, null when there is none; read and written only while holding the lock.
     */
    private Pebble mPebble;
    /**
     * Created lazily by images(); clean drops it so the next images() call builds a fresh list
     * from whatever the list file then holds.
     */
    private ImageListImpl mImages;
    
    /**
     * Only resolves files and loads the saved draft here; the media list is not read until the
     * first images() call.
     */
    public PostPebbleServiceImpl(ServiceCenterImpl services) {
        _postDir = services.getFileService().getInternalDir(POST_DIR);
        _imageListFile = services.getFileService().getInternalFile(POST_DIR, IMAGE_LIST);
        _pebbleFile = services.getFileService().getInternalFile(POST_DIR, PEBBLE);
        _editInfoFile = services.getFileService().getInternalFile(POST_DIR, EDIT_INFO);
        retrievePebble();
        this.context = services.getContext();
        this.categoryManager = CategoryManager.getInstance(this.context);
        this.network = services.getNetworkService();
        this.imageUploader = services.getImageUploader();
        this.youtubeService = services.getYoutubeService();
        this.pebbleServer = services.getPebbleServer();
        this.userDataCenter = services.getUserDataCenter();
        this.locationService = services.getLocationService();
        this.accountService = services.getAccountService();
    }

    /**
     * Creates the directory (one level, with mkdir) whenever it is missing, so files can be
     * written into it again after clean has emptied it; every file operation of ImageListImpl goes
     * through this call.
     */
    protected File postDir() {
        if (!_postDir.exists()) _postDir.mkdir();
        return _postDir;
    }
    
    protected File imageListFile() {
        return _imageListFile;
    }
    
    protected File pebbleFile() {
        return _pebbleFile;
    }
    
    @Override
    public Pebble getPebble() {
        // Reading under the lock means a caller never sees the field in the middle of a setPebble
        // or clean; the same Pebble object is handed out, not a copy.
        Pebble r;
        lock.lock();
        try {
            r = mPebble;
        } finally {
            lock.unlock();
        }
        return r;
    }
    
    /**
     * load pebble from assigned file with a lock
     */
    private void retrievePebble() {
        lock.lock();
        try {
            
            File file = pebbleFile();
            // No saved file means no draft, so getPebble will return null.
            if (!file.exists()) {
                mPebble = null;
                return;
            }
            
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The true flag matches the one setPebble passes when writing. If parsing fails
                // the exception is only logged and mPebble keeps its earlier value, which is null
                // when this runs from the constructor.
                mPebble = PebbleServer.pullPebble(new InputStreamReader(fis), true);
            } catch (Exception e) {
                Log.e(LOG_TAG, "PostPebbleServiceImpl.retrievePebble, failed to parse " + file.getName()
                        + "\n" + e.toString());
            } finally {
                // Close errors are ignored; the stream is closed on both the success and the
                // failure path.
                if (fis != null) try { fis.close(); } catch (Exception e) {}
            }
            
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void setPebble(Pebble p) {
        lock.lock();
        try {
            // The field is set before the file is touched, so even when the write below fails and
            // is only logged, getPebble returns p for the rest of this process.
            mPebble = p;
            File file = pebbleFile();
            if (p == null) {
                // A null pebble removes the file, so the next construction of this service starts
                // without a draft.
                file.delete();
            }
            else {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Overwrites the whole file with the XML form of p; the same true flag is used
                    // when retrievePebble reads it back.
                    PebbleServer.writeXml(new OutputStreamWriter(fos), p, true, null);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "PostPebbleServiceImpl.setPebble, failed to write " + file.getName()
                            + "\n" + e.toString());
                } finally {
                    if (fos != null) try { fos.close(); } catch (Exception e) {}
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public ImageListImpl images() {
        lock.lock();
        try {
            // Created under the lock, so threads calling images() for the first time at once all
            // get the same instance and the list file is read only once.
            if (mImages == null) {
                mImages = new ImageListImpl();
            }
            return mImages;
        }
        finally {
            lock.unlock();
        }
    }
    
    @Override
    public PebbleServer.EditInfo getEditInfo() {
        lock.lock();
        try {
            // A missing file is the normal case of a new post and yields null, which run and
            // pebbleServer.post then see as no edit info.
            if (!_editInfoFile.exists()) return null;
            FileInputStream fis = new FileInputStream(_editInfoFile);
            // The file is read in a single read sized by available() and then parsed as one JSON
            // object.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            JSONObject json = new JSONObject(new String(buffer));
            // tileId, uuid and token are required: a missing key or a malformed UUID throws, is
            // logged, and makes the method return null exactly as a missing file does.
            int tileId = json.getInt("tileId");
            String suuid = json.getString("uuid");
            UUID uuid = UUID.fromString(suuid);
            String token = json.getString("token");
            // save is optional and defaults to false, matching setEditInfo, which only writes it
            // when true.
            boolean save = json.optBoolean("save", false);
            return new PebbleServer.EditInfo(uuid, tileId, token, save);
        } catch (Exception e) {
            Log.e(LOG_TAG, "PostPebbleServiceImpl.getEditInfo, failed to read from file", e);
            return null;
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void setEditInfo(PebbleServer.EditInfo editInfo) {
        lock.lock();
        try {
            JSONObject json = new JSONObject();
            json.put("tileId", editInfo.tileId);
            json.put("uuid", editInfo.uuid.toString());
            json.put("token", editInfo.token);
            // Writing save only when true keeps the file minimal; both forms read back the same
            // through optBoolean with default false.
            if (editInfo.save) json.put("save", true);
            String str = json.toString();
            // The file is replaced as a whole. A null editInfo throws before the file is opened,
            // so the old file stays and the error is only logged.
            FileOutputStream fos = new FileOutputStream(_editInfoFile);
            fos.write(str.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "PostPebbleServiceImpl.setEditInfo, failed to save file", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public PostPebbleService.PostPebbleStatus postPebble(Callback<PostPebbleService.PostPebbleStatus> callback) {
        // currentPost is read once into cur, so a reset to null by the network thread between the
        // test and its use cannot change which post is joined.
        NetImpl cur = currentPost;
        if (cur == null) {
            // The NetImpl constructor checks the draft and already calls the callback once, with
            // READY or with DONE.
            cur = new NetImpl(callback);
            // A draft that fails the checks is DONE at once; it is returned so the caller can read
            // resultInfo, but it is never queued or kept as currentPost.
            if (cur.status != PostPebbleStatus.DONE) {
                currentPost = cur;
                network.add(cur);
            }
        }
        else {
            // Adding under the list's own monitor pairs with the snapshot copy made in call, so a
            // post that is notifying callbacks on another thread is not disturbed.
            synchronized (cur.callbacks) {
                cur.callbacks.add(callback);
            }
            // The joining callback is called right away, so it sees the current status without
            // waiting for the next progress event of the running post.
            callback.call("postPebble", cur);
        }
        return cur;
    }
    
    /**
     * id of an earlier upload of the video at uri; always null, so every video is uploaded
     */
    private String fetchVideoId(Uri uri) {
        return null;
    }
    
    /**
     * records the id of an uploaded video; does nothing yet
     */
    private void pushVideoId(Uri uri, String videoId) {
    }
    
    /**
     * delete all the post data, set current pebble to null and delete the whole post directory.
     */
    @Override
    public boolean clean() {
        boolean r = false;
        // Refuses while a post is running, because run keeps reading the image list and its files
        // until it finishes; the method then returns false and changes nothing.
        if (currentPost != null) Log.i(LOG_TAG, "PostPebbleServiceImpl.clean, do not clean when posting");
        else {
            
            lock.lock();
            try {
                
                // Both in-memory copies are dropped together with the files, so getPebble returns
                // null and the next images() call builds a new ImageListImpl.
                mPebble = null;
                mImages = null;
                
                // clean data stored in the internal post directory
                AndroidResetFactory.deleteAll(postDir());
                // postDir is called again so that the directory exists right after the deletion,
                // ready for new media.
                postDir();
                
                // clean captured data stored in external directory
                File sdcard = Environment.getExternalStorageDirectory();
                // Also clears a capture folder on external storage: only files ending in .dat are
                // removed, then the folder itself is deleted, which File.delete does only if the
                // folder is then empty.
                File f = new File(sdcard, "PetsNextDoor");
                if (f.exists() && f.isDirectory()) {
                    f = new File(f, "capture");
                    if (f.exists()) {
                        for (File file : f.listFiles()) {
                            if (file.getName().endsWith(".dat")) file.delete();
                        }
                        f.delete();
                    }
                }
                
            } finally {
                lock.unlock();
            }
            
            // True means the clean ran; it says nothing about whether each single delete
            // succeeded.
            r=true;
        }
        return r;
    }
    
    /**
     * One post attempt. The constructor checks and copies the draft; run later executes on a
     * network thread and walks through the states READY, UPLOAD_IMAGE, UPLOAD_VIDEO, UPLOAD_PEBBLE
     * and DONE. After every change it calls call(), which hands this object to each joined
     * callback so they read status, counters and result from it.
     */
    protected class NetImpl implements NetworkRunnable, PostPebbleService.PostPebbleStatus, NetProgress {
        
        /**
         * Guarded by its own monitor: postPebble adds to it from the caller's thread while call
         * copies it from the network thread.
         */
        final ArrayList<Callback<PostPebbleService.PostPebbleStatus>> callbacks = new ArrayList<Callback<PostPebbleStatus>>();
        /**
         * Set by cancel from another thread and polled by canceled() before each media entry and
         * before the final post.
         */
        private volatile boolean canceled;
        // 0 idle, 1 started, 2 uploading media, 3 posting, 4 done, 10 uploading a video
        private int status = NONE;
        // 1 ok, -1 invalid pebble or missing video, -2 failed, -3 refused or canceled
        private int resultCode = NONE;
        /**
         * Short message for the result, such as the failed check, the uploader's error reason or
         * ok; empty until a result is set.
         */
        private String resultInfo = "";
        /**
         * The HTTP POST in flight, recorded by httpStart so cancel and canceled() can abort it;
         * set back to null after each image upload.
         */
        private HttpPost post;
        /**
         * totalImages is the size of the list when run starts; postedImages is the index of the
         * entry being handled, used as the loop variable, so postedImages() and percent() follow
         * the loop.
         */
        private int totalImages, postedImages;
        /**
         * The checked copy of the draft; it stays null when the checks fail, which makes run
         * return at once.
         */
        private Pebble postPebble = null;
        /**
         * The pebble returned by the server after a successful post, or null on every other
         * outcome.
         */
        private Pebble postedPebble = null;
        /**
         * Set only while a video upload runs; cancel and the byte counters read it.
         */
        private YoutubeUploader youtubeUploader = null;
        /**
         * The thread blocked in requireAccount, kept so cancel can interrupt that wait.
         */
        private Thread requireAccountThread = null;
        
        
        /**
         * Runs on the thread that called postPebble, so the first notification below also reaches
         * the callback on that thread.
         */
        public NetImpl(Callback<PostPebbleStatus> callback) {
            super();
            this.callbacks.add(callback);
            
            // The first failing check wins, in the order missing pebble, empty title, unknown
            // category, missing location; its text becomes resultInfo.
            String err = null;
            
            // test pebble not null
            Pebble p = getPebble();
            if (p == null) err = "No pebble to post";
            
            // title should not be empty
            else if (p.title()==null || p.title().equals("")) err =  "Title missed";
            
            // category should be correct
            else if (categoryManager.getCategory(p.categoryId()) == null) err =  "Invalid category";
            
            // location should not be null
            else if (p.location() == null) err = "Location missed";
            
            // Only a pebble that passed every check gets a copy and the READY state; run refuses
            // anything else.
            if (err == null) {
                
                status = READY;
                resultCode = NONE;
                
                // post a copy of the pebble, so the current pebble remains as it is
                postPebble = new Pebble(null, 0, p.categoryId(), 0, null, p.author(), p.email(), p.url(), p.tel(),
                        p.address(), p.location(), p.title(), p.detail(), p.medias(), 0, 0);
                
                // Notifies before postPebble sets currentPost or queues this object, so callbacks
                // already see READY while nothing is running yet.
                this.call();
                                
            }
            else {
                
                // A failed check ends the attempt here: DONE with DATA_CHECK_FAILED and the
                // check's message.
                status = DONE;
                resultCode = DATA_CHECK_FAILED;
                resultInfo = err;
                postPebble = null;
                
                this.call();
            }
            
        }
        
        /**
         * Callbacks get this object and read status, resultCode and the counters themselves.
         * A snapshot of the callbacks is iterated, so postPebble may add callbacks meanwhile.
         */
        private void call() {
            
            // The copy is taken under the monitor and the callbacks run outside it, so a callback
            // may itself call postPebble and join without blocking.
            ArrayList<Callback<PostPebbleService.PostPebbleStatus>> snapshot;
            synchronized (this.callbacks) {
                snapshot = new ArrayList<Callback<PostPebbleService.PostPebbleStatus>>(this.callbacks);
            }
            // each callback should know what has changed by test them, 
            // that's why we give the callback a pointer of this object 
            for (Callback<PostPebbleService.PostPebbleStatus> callback : snapshot) {
                callback.call("postPebble", this);
            }
            
        }
        
        @Override
        public void cancel() {
            // The flag is set first, so the run loop stops at its next check even when no request
            // is active at this moment.
            canceled = true;
            
            if (post != null) {
                // Aborts the image upload or pebble post whose request was recorded through
                // httpStart.
                post.abort();
            }
            
            if (requireAccountThread != null) {
                // Wakes the network thread if it is still waiting for the user to log in.
                requireAccountThread.interrupt();
            }
            
            // abort a youtube upload unless nearly all of it has been sent already
            if (youtubeUploader != null && youtubeUploader.uploadRequest != null
                    && (youtubeUploader.totalBytes <=0 || youtubeUploader.totalBytes-youtubeUploader.uploadBytes >= 50000)){
                // Example: with totalBytes 1000000 and uploadBytes 960000 only 40000 bytes remain,
                // fewer than 50000, so the upload is left to finish; with 900000 sent, 100000
                // remain and it is aborted. A totalBytes of zero or less always leads to an abort.
                PostPebbleServiceImpl.this.youtubeService.cancel();
                youtubeUploader.uploadRequest.abort();
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable higher) {
            // Reports true for any higher runnable except while status is UPLOAD_PEBBLE, that is
            // once the final pebble request has begun.
            return status != UPLOAD_PEBBLE;
        }

        @Override
        public float priority() {
            // Lower than the 0.5 that DeletePebbleNetImpl reports.
            return 0.0F;
        }

        @Override
        public void httpStart(HttpUriRequest request) {
            // Only POST requests are kept; the image uploader and pebbleServer.post receive this
            // object as their progress listener and report their request through this method.
            if (request instanceof HttpPost) post = (HttpPost)request;
        }

        @Override
        public void progress(int uploadedBytes, int totalSize) {
            // nothing to do
            // postedImages/totalImages already recorded
        }

        @Override
        public void run(HttpClient httpClient) {
            
            // Guards against running an attempt that failed its checks (DONE and no copy) or one
            // that has already left READY.
            if (status != READY || postPebble == null) return;

            // make sure that user has logged in
            AccountService.AccountInfo account = null;
            try {
                // The thread is recorded before the blocking call so cancel can interrupt it; the
                // finally clears it even when requireAccount throws.
                requireAccountThread = Thread.currentThread();
                account = accountService.requireAccount(context.getString(R.string.account_required_message_login), httpClient);
            } finally {
                requireAccountThread = null;
            }
            // No account ends the post as USER_CANCELED; currentPost is released after the
            // notification so a later postPebble starts over.
            if (account == null) {
                
                status = DONE;
                resultCode = USER_CANCELED;
                resultInfo = "Account required";
                postedPebble = null;
                
                call();
                currentPost = null; 
                return;
            }
            
            // upload media files if needed
            ImageListImpl imgs = images();
            totalImages = imgs.size();
            ArrayList<Media> postMedias = new ArrayList<Media>(totalImages);
            // UPLOAD_IMAGE is announced only when there is media; with an empty list the status
            // goes straight from READY to UPLOAD_PEBBLE.
            if (totalImages > 0) {
                status = UPLOAD_IMAGE;
                
                call();
            }
            
            // True once beginUpload has granted the YouTube upload, so the finally below calls
            // endUpload exactly once however the loop is left, including by return.
            boolean youtubeUploadLocked = false;
            try {
            
                // Looping on the field itself lets callbacks see which entry is in work; after a
                // full loop postedImages equals totalImages, which percent relies on.
                for (postedImages = 0; postedImages < totalImages; postedImages++) {
                    
                    // test canceled
                    if (canceled()) return;
    
                    // An entry that already has a url, as stored by setUrl in an earlier attempt
                    // or added as a Media, is reused without uploading it again.
                    Media posted = imgs.getUrl(postedImages);
                    if (posted != null) {
                        postMedias.add(posted);
                        
                        call();
                    }
                    else {
                        
                        // the call is used here to notify postedImages
                        call();
    
                        // The local source of the entry; get gives null for an entry without a uri
                        // and Uri.EMPTY for a missing entry.
                        Uri uri = imgs.get(postedImages);
                        Media uploaded;
                        
                        // test if it is a video
                        if (VideoUtil.isVideo(uri)) {
                            
                            // test if we have uploaded it before
                            String videoId = fetchVideoId(uri);
                            
                            // get YoutubeVideoStatus of the file so it's sure that the file can be normally played
                            if (videoId != null) {
                                // a video that is reported unavailable is uploaded again
                                final YoutubeVideoStatus[] vsr = new YoutubeVideoStatus[1];
                                // vs.run executes on this thread and the callback's value is read
                                // right after it returns; a null value, as when the callback never
                                // fired, is treated as an available video.
                                YoutubeServiceImpl.VideoStatusImpl vs = new YoutubeServiceImpl.VideoStatusImpl(videoId, new Callback<YoutubeVideoStatus>() {
                                    @Override
                                    public void call(String key, YoutubeVideoStatus val) {
                                        vsr[0]=val;
                                    }
                                });
                                vs.run(httpClient);
                                // Only a status that exists and reports the video unavailable
                                // leads to a new upload.
                                if (vsr[0] == null || vsr[0].available) {
                                    // good, we can use it
                                }
                                else {
                                    // Clearing the id routes this entry into the upload branch
                                    // below.
                                    videoId = null;
                                }
                            }
                            
                            // upload a copy to youtube to get a video id for this video
                            if (videoId == null) {
                            
                                // used to remember we have begun uploading and will call endUpload for youtubeService
                                if (!youtubeUploadLocked) {
                                    // beginUpload is asked only once per run, before the first
                                    // video that needs uploading; a refusal ends the post as
                                    // USER_CANCELED with the message Canceled.
                                    youtubeUploadLocked = youtubeService.beginUpload(postPebble);
                                    if (!youtubeUploadLocked) {
                                        status = DONE;
                                        resultCode = USER_CANCELED;
                                        resultInfo = "Canceled";
                                        postedPebble = null;
                                        
                                        call();
                                        currentPost = null; 
                                        return;
                                    }
                                }
                                
                                // upload video to youtube
                                YoutubeUploader upload = new YoutubeUploader();
                                
                                // prepare metadata for the upload
                                lock.lock();
                                try {
                                    // try to parse the detail about the pet for filling videoInfo
                                    HashMap<String,String> attrs = new HashMap<String,String>();
                                    // TemplateUtil.split fills attrs with the pet fields found in
                                    // the detail and returns the remaining text, which feeds the
                                    // title, description and keywords below.
                                    String mainText = TemplateUtil.split(postPebble.detail(), Defs.PET_FIELDS, attrs, false);
                                    
                                    // Title is used when it has at least 3 characters, otherwise
                                    // Name; if both are missing Java string concatenation turns
                                    // the null into the text null before the fixed suffix.
                                    upload.title = attrs.get("Title")!=null && attrs.get("Title").length()>=3 ?
                                            attrs.get("Title") : attrs.get("Name");
                                    upload.title += " - Animal Compass";
                                    String cap = imgs.getCaption(postedImages);
                                    // Description is the caption on its own line, then the
                                    // remaining detail text cut to its first 300 characters plus
                                    // ... when longer (a 450-character text keeps 300), then fixed
                                    // promotional text.
                                    upload.description = (cap != null && cap.length()!=0 ? cap+"\n" : "") +
                                            (mainText != null && mainText.length() != 0 ?
                                            (mainText.length()>300 ? mainText.substring(0, 300)+"..." : mainText)+"\n" : "")+
                                            "For more cute and funny pets, download our iPhone and Android mobile apps. "+
                                            "\nVisit us at http://www.telvolor.example";
                                    // Category and base keywords are fixed for every video.
                                    upload.category = "Animals";
                                    upload.keywords = "pets,pet,animals,animal,funny pet videos,cute pets,pet videos";
                                    // Adds a dog or cat keyword when the pebble's category id
                                    // matches the configured id.
                                    if (postPebble.categoryId() == Config.DOG_CATEGORY_ID)
                                        upload.keywords += ",dog";
                                    else if (postPebble.categoryId() == Config.CAT_CATEGORY_ID)
                                        upload.keywords += ",cat";
                                    // Name and Kind are appended only when 3 to 19 characters
                                    // long: a Name of Rex (3) is added, Al (2) is not.
                                    if (attrs.get("Name") != null && attrs.get("Name").length() > 2
                                            && attrs.get("Name").length() < 20)
                                        upload.keywords += "," +attrs.get("Name");
                                    if (attrs.get("Kind") != null && attrs.get("Kind").length() > 2
                                            && attrs.get("Kind").length() < 20)
                                        upload.keywords += "," +attrs.get("Kind");
                                    
                                    // timestamped filename
                                    String time = new SimpleDateFormat("yyMMdd_hhmmss").format(new Date());
                                    // The file name is the current local time in the pattern
                                    // yyMMdd_hhmmss, with a fixed prefix and a .3gp suffix.
                                    upload.filename = "telvolor"+time+".3gp";
                                    
                                } finally {
                                    // Released before the stream is opened and the video sent, so
                                    // the long upload does not block edits of the draft from other
                                    // threads.
                                    lock.unlock();
                                }
                                try {
                                    // An unreadable Uri ends the post as DATA_CHECK_FAILED with
                                    // the message Video Not Found; endUpload is still called by
                                    // the outer finally.
                                    upload.data = context.getContentResolver().openInputStream(uri);
                                } catch (FileNotFoundException fnfe) {
                                    status = DONE;
                                    resultCode = DATA_CHECK_FAILED;
                                    resultInfo = "Video Not Found";
                                    postedPebble = null;
                                    
                                    call();
                                    currentPost = null;
                                    return;
                                }
                                
                                // do the upload
                                this.youtubeUploader = upload;
                                // UPLOAD_VIDEO lets callbacks read eachUploadedBytes and
                                // eachUploadedTotal from the uploader set just above.
                                status = UPLOAD_VIDEO;
                                try {
                                    // Each progress notification of the watched stream triggers
                                    // call(), so callbacks can redraw the byte progress of the
                                    // video.
                                    youtubeService.upload(upload, new WatchedInputStream.Listener() { @Override public void notify(int uploadedBytes) { call(); } });
                                } finally {
                                    // Runs even if the upload throws, so cancel never sees a
                                    // finished uploader and the status returns to UPLOAD_IMAGE.
                                    this.youtubeUploader = null;
                                    status = UPLOAD_IMAGE;
                                }
                                // Any code other than HTTP 201 Created fails the post: an uploader
                                // state of canceled maps to USER_CANCELED, every other state to
                                // NETWORK_FAILED, with stateInfo as the message.
                                if (upload.code != 201) {
                                    status = DONE;
                                    resultCode = "canceled".equals(upload.state) ? USER_CANCELED : NETWORK_FAILED;
                                    resultInfo = upload.stateInfo;
                                    postedPebble = null;
                                    
                                    call();
                                    currentPost = null;
                                    return;
                                }
                                
                                // Media arguments are caption, thumbnail and url; the thumbnail
                                // and watch URLs are both derived from the new video id, and a
                                // missing caption becomes an empty string.
                                String cap = imgs.getCaption(postedImages);
                                if (cap == null) cap = "";
                                uploaded = new Media(cap, YoutubeHelper.getThumbUrl(upload.videoId), YoutubeHelper.getYoutubeUrl(upload.videoId));
                                
                                // push the video to the record
                                pushVideoId(uri, upload.videoId); 
                                
                            } else /* videoId != null */ {
                                
                                // create Media
                                String cap = imgs.getCaption(postedImages);
                                if (cap == null) cap = "";
                                // Same Media shape as after an upload, built from the id that
                                // passed the status check.
                                uploaded = new Media(cap, YoutubeHelper.getThumbUrl(videoId), YoutubeHelper.getYoutubeUrl(videoId));
                                
                            }
                            
                        }
                        else /* is an image */ {
                            
                            // The tile id comes from the pebble's location and is sent with the
                            // category to the image uploader.
                            Tile tile = new Tile(postPebble.location());
                            ImageUploader.UploadResult result = imageUploader.upload(httpClient,
                                    tile.id(), postPebble.categoryId(), uri, context, NetImpl.this);
                            // Cleared after the upload so a later cancel does not abort a request
                            // that has already finished.
                            post = null;
                            // A failed image upload ends the post as NETWORK_FAILED with the
                            // uploader's errorReason.
                            if (!result.success) {
                                status = DONE;
                                resultCode = NETWORK_FAILED;
                                resultInfo = result.errorReason;
                                postedPebble = null;
                                
                                call();
                                currentPost = null;
                                return;
                            }
                            
                            // create Media
                            String cap = imgs.getCaption(postedImages);
                            if (cap == null) cap = "";
                            // Server thumbnail and full URL of the image; setUrl below stores them
                            // so a later attempt can skip this entry.
                            uploaded = new Media(cap, result.thmurl, result.url);
                            
                        }
                        
                        // check if video or other media files have been uploaded
                        if (uploaded != null) {
                            //   write images list, make sure the modification 
                            // will be uploaded to the server when it's successful
                            imgs.setUrl(postedImages, uploaded);
                            
                            // update the preview
                            postMedias.add(uploaded);
                            
                        }
                        
                        // record the current images process
                        call();
                        
                    }
                    
                }
                    
            }
            finally {
                
                // Paired with the successful beginUpload above, releasing the YouTube upload even
                // on early returns.
                if (youtubeUploadLocked) {
                    youtubeService.endUpload();
                }
                
            }
                
            // test canceled
            if (canceled()) return;
            
            // pre proc
            status = UPLOAD_PEBBLE;
            // From here on cancelable returns false, so the queue cannot cancel this post for a
            // higher runnable.
            call();
            
            // retrieve map location
            String address = null;
            try {
                // The callback puts the Address, or an empty string in place of null, into the
                // blocking item so that tryTake can hand it to this thread; it waits with a limit
                // of 15000 for that answer.
                final BlockingItem<Object> item = new BlockingItem<Object>();
                // The address may also come back directly from the call; that value is kept unless
                // the callback delivers an Address.
                Address adr = locationService.getAddressFromLocation(postPebble.location(), new Callback<Address>() {
                    @Override
                    public void call(String key, Address address) {
                        item.put(address != null ? address : "");
                    }
                });
                Object response = item.tryTake(15000L);
                // Only an Address from the callback replaces adr; an empty string or no answer
                // within the limit leaves the direct result.
                if (response instanceof Address) adr = (Address)response;
                // An empty public address counts as none, and any exception also leaves address
                // null; the draft's own address is then posted.
                address = adr==null ? null : LocationServiceImpl.getPublicAddress(adr);
                if ("".equals(address)) address = null;
            } catch (Exception e) {
                address = null;
            }
            
            // set necessary data here since we may post another pebble later
            lock.lock();
            Pebble postPebbleWithMedias;
            try {
                // prepare pebble for posting
                String author;
                // When the draft has no author, the account's display name is used.
                if (postPebble.author() == null || postPebble.author().length()==0) author = account.displayName;
                else author = postPebble.author();
                // The posted pebble carries the account uid, the resolved address or else the
                // draft's, and only the media uploaded or reused in this run; ratings start at
                // zero.
                postPebbleWithMedias = new Pebble(null, postPebble.tileId(), 
                        postPebble.categoryId(), 0, account.uid, 
                        author, postPebble.email(), postPebble.url(), postPebble.tel(),
                        address==null ? postPebble.address() : address, postPebble.location(), 
                        postPebble.title(), postPebble.detail(), postMedias, 0, 0);
            } finally {
                lock.unlock();
            }

            // pebbleServer.post
            PebbleServer.PostResult result = pebbleServer.post(httpClient,
                    postPebbleWithMedias,
                    getEditInfo(),
                    account.pblsid,
                    this);
            
            // Success stores the server's pebble as the result before callbacks are told.
            if (result.success) {
                status = DONE;
                resultCode = SUCCESS;
                resultInfo = "ok";
                postedPebble = result.pebble;
                
                // if it's edit, we should keep previous rating info
                if (getEditInfo() != null) {
                    // For an edit, the stored copy of the earlier post with the same uuid supplies
                    // its rating counts, and the result is rebuilt with them; without a stored
                    // copy the server's pebble is kept as is.
                    Pebble x = userDataCenter.getMyPostPebble(getEditInfo().uuid);
                    if (x != null) {
                        postedPebble = new Pebble(postedPebble.uuid(), postedPebble.tileId(), 
                                postedPebble.categoryId(), postedPebble.createTime(), postedPebble.uid(),
                                postedPebble.author(), postedPebble.email(), postedPebble.url(), postedPebble.tel(),
                                postedPebble.address(), postedPebble.location(), postedPebble.title(),
                                postedPebble.detail(), postedPebble.medias(),
                                x.ratingPositive(), x.ratingNegative());
                    }
                }
                
                // save token so user can edit the pebble later
                userDataCenter.putMyPost(postedPebble, result.token);
            
            }
            else {
                // A failed post keeps the draft and its media list, so a later postPebble can try
                // again and reuse uploaded entries.
                status = DONE;
                resultCode = NETWORK_FAILED;
                resultInfo = result.errorReason;
                postedPebble = null;
            }
            
            // notify callbacks
            call();
            
            // next time postPebble will start another post
            currentPost = null; 
            
        }
        
        /**
         * Called by run between steps. When the flag is set it aborts any recorded POST, marks
         * DONE with USER_CANCELED and tells run to return.
         */
        private boolean canceled() {
            if (canceled) {
                if (post != null) {
                    post.abort();
                    post = null;
                }
                status = DONE;
                resultCode = USER_CANCELED;
                resultInfo = "Canceled";
                
                // currentPost is cleared before the callbacks run, so a callback that calls
                // postPebble starts a new post instead of joining this one.
                currentPost = null;
                
                call();
                
                return true;
            }
            return false;
        }

        @Override
        public float percent() {
            // Each media entry weighs 100 and the final pebble post 5. Example: 3 entries with 2
            // handled and not DONE gives 200 / 305, about 0.66; after success postedImages is 3
            // and DONE adds 5, giving 305 / 305 = 1. A post that failed its checks has no entries
            // and reports 5 / 5 = 1.
            float base = totalImages * 100 + 5;
            float doneImages = postedImages * 100 + (status == DONE ? 5 : 0);
            return doneImages / base;
        }

        @Override
        public int postedImages() {
            return postedImages;
        }

        @Override
        public int totalImages() {
            return totalImages;
        }
        
        @Override
        public int eachUploadedBytes() {
            // Byte counts exist only while a video upload is running; in every other state both
            // counters are 0.
            return youtubeUploader != null ? youtubeUploader.uploadBytes : 0;
        }
        
        @Override
        public int eachUploadedTotal() {
            return youtubeUploader != null ? youtubeUploader.totalBytes : 0;
        }

        @Override
        public int status() {
            return status;
        }

        @Override
        public int resultCode() {
            return resultCode;
        }

        @Override
        public String resultInfo() {
            return resultInfo;
        }

        @Override
        public Pebble postedPebble() {
            return postedPebble;
        }
    
    }
    
    @Override
    public Lock lock() {
        return lock;
    }

    /**
     * Queued delete of one posted pebble. Equality rests on the pebble alone, so deletePebble can
     * detect a delete that is already queued and discardDeletePebble can remove it with a fresh
     * instance.
     */
    class DeletePebbleNetImpl implements NetworkRunnable, NetProgress {
        
        private Pebble pebble;
        private String token, url;
        private HttpDelete delete;
        private Callback<Boolean> callback;
        
        public DeletePebbleNetImpl(Pebble pebble, String token, Callback<Boolean> callback) {
            this.pebble = pebble;
            this.token = token;
            // The pebble's uuid string is the key passed to the callback with the result.
            this.url = pebble.uuidStr();
            this.callback = callback;
        }
        
        @Override
        public void httpStart(HttpUriRequest request) {
            // Only the DELETE request is kept, so cancel can abort it.
            if (request instanceof HttpDelete) this.delete = (HttpDelete)request;
        }

        @Override
        public void progress(int finishedBytes, int totalBytes) {
            // nothing to do or call
        }

        /**
         * Aborts only a request that has started and not yet finished; run clears it afterwards.
         */
        @Override
        public void cancel() {
            if (delete != null) delete.abort();
        }

        @Override
        public boolean cancelable(NetworkRunnable higher) {
            // Never gives way to a higher runnable.
            return false;
        }

        @Override
        public float priority() {
            // Higher than the 0.0 that NetImpl reports.
            return 0.5F;
        }

        @Override
        public void run(HttpClient httpClient) {
            // Without account info the session id is null and the delete is still sent with the
            // stored token.
            String pblsid = null;
            AccountService.AccountInfo ai = accountService.getAccountInfo();
            if (ai != null) pblsid = ai.pblsid;
            PebbleServer.DeleteResult dr = pebbleServer.delete(httpClient, pebble.uuid(), pebble.tileId(), 
                    pebble.categoryId(), token, pblsid, this);
            // Cleared once the request is over, so cancel does not abort a finished request.
            delete = null;
            if (dr.success) {
                // On success the local record of the post is removed before the callback gets
                // true.
                userDataCenter.removeMyPost(pebble.uuid());
                callback.call(url, true);
            }
            else {
                callback.call(url, false);
            }
        }
        
        @Override
        public boolean equals(Object x) {
            // Token and callback are ignored, so two deletes of the same pebble are equal whatever
            // callbacks they carry.
            return x instanceof DeletePebbleNetImpl && ((DeletePebbleNetImpl)x).pebble.equals(pebble);
        }
        
        @Override
        public int hashCode() {
            // Consistent with equals, since both use only the pebble.
            return pebble.hashCode();
        }
        
        public String toString() {
            return "delete pebble: uuid="+pebble.uuidStr();
        }
        
    }
    
    /**
     * Returns true only when a delete was queued by this call; otherwise the callback is never
     * called.
     */
    @Override
    public boolean deletePebble(Pebble p, Callback<Boolean> callback) {
        
        // deleting given pebble in the server, return true when the delete has been started
        
        boolean r = false;
        
        // Only posts with a stored, non-empty token, as saved by putMyPost after a successful
        // post, can be deleted.
        String token = userDataCenter.getMyPostToken(p.uuid());
        if (token != null && !"".equals(token)) {
            
            // begin pebble delete unless the same delete is already queued
        
            DeletePebbleNetImpl pn = new DeletePebbleNetImpl(p, token, callback);
            // An equal delete already in the queue makes this call return false; the new callback
            // is not attached to the queued delete.
            if (network.get(pn) == null) {
                
                r = true;
                network.add(pn);
            
            }
        
        }
        
        return r;
        
    }
    
    @Override
    public void discardDeletePebble(Pebble p, Callback<Boolean> callback) {
        // A null token and any callback are fine here, since equality looks only at the pebble.
        network.remove(new DeletePebbleNetImpl(p, null, callback));
    }
    
    
    
    /**
     * image lib impl
     *
     */
    protected class ImageListImpl implements ImageList {
        
        /**
         * Entries are JSON objects with the keys uri, original, caption, url, thumburl and thumb;
         * every change is written to the list file by flushList.
         */
        private JSONArray list;
        /**
         * Parallel to list, one slot per entry; a null slot or a cleared weak reference means the
         * thumbnail must be read from its file or made again.
         */
        private ArrayList<WeakReference<Bitmap>> thumbs;
        
        /**
         * Reads the list file under the lock; unreadable content is logged and replaced by an
         * empty list.
         */
        public ImageListImpl() {
            lock.lock();
            InputStream is = null;
            try {
                
                File file = imageListFile();
                if (file.exists()) {
                    try {
                        is = new FileInputStream(file);
                        // The whole file is read at once into a buffer sized by available().
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        list = new JSONArray(new String(buffer));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl, "
                                + "failed to read list from file " + file.getAbsolutePath());
                        list = new JSONArray();
                    } finally {
                        if (is != null) try { is.close(); } catch (Exception e) {}
                    }
                }
                else {
                    list = new JSONArray();
                }
                
            } finally {
                
                // In the finally so thumbs is always built to the same length as list, with null
                // placeholders, before the lock is released.
                int n = list.length();
                thumbs = new ArrayList<WeakReference<Bitmap>>(n);
                // make sure every item thumb place holder 
                for (int i = 0; i < n; i++) {
                    thumbs.add(null);
                }
            
                lock.unlock();
            }
        }
        
        @Override
        public int size() {
            lock.lock();
            try {
                // Counts every element of the array, including any that are not JSON objects.
                return list.length();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public Uri get(int location) {
            lock.lock();
            Uri r = null;
            try {
                // optJSONObject gives null for an index out of range, which yields Uri.EMPTY; an
                // entry without uri, such as one added as a Media, yields null; setThumb treats
                // both as having no stream.
                JSONObject o = list.optJSONObject(location);
                if (o == null) return Uri.EMPTY;
                else {
                    String uri = o.optString("uri", null);
                    if (uri == null) return null;
                    else {
                        try {
                            r = Uri.parse(uri);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.get, "
                                    + "failed to parse uri " + uri);
                            return Uri.EMPTY;
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
            return r;
        }

        @Override
        public Uri getOriginal(int location) {
            lock.lock();
            Uri r = null;
            try {
                JSONObject o = list.optJSONObject(location);
                if (o == null) return Uri.EMPTY;
                else {
                    // original falls back to uri; the fallback is written into the entry and
                    // flushed so later calls find it, and errors in that write are ignored.
                    String uri = o.optString("original", null);
                    if (uri == null) {
                        uri = o.optString("uri", null);
                        if (uri == null) return null;
                        try {
                            o.put("original", uri);
                            list.put(location, o);
                            flushList();
                        } catch (Exception e) {
                        }
                    }
                    try {
                        r = Uri.parse(uri);
                        return r;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.get, "
                                + "failed to parse uri " + uri);
                        return Uri.EMPTY;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Inserts a Bitmap (saved as a JPEG in the post directory), a Uri or a Media; any other
         * type, or a bitmap that could not be saved, adds nothing.
         */
        @Override
        public void add(int location, Parcelable object) {
            lock.lock();
            try {
                
                JSONObject jobj = null;
                
                if (object instanceof Bitmap) {
                    Bitmap bmp = (Bitmap)object;
                    
                    // at first find a usable new file name to save the bitmap
                    File file = null;
                    // Takes the first name from image-1 to image-99 that does not exist; if all
                    // exist the loop ends on image-99 and that file is overwritten.
                    for (int i = 1; i < 100; i++) {
                        String name = "image-"+i;
                        file = new File(postDir(), name);
                        if (!file.exists()) break;
                    }
                    
                    // attempt to open an OutputStream to specified file
                    // and save the bitmap, both metioned above could be failed
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        // JPEG at quality 75; a failed save deletes the partial file and nulls
                        // file, so no entry is added.
                        bmp.compress(CompressFormat.JPEG, 75, os);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                + ", failed to save bitmap:\n"+e.toString());
                        file.delete();
                        file = null;
                    } finally {
                        if (os != null) try { os.close(); } catch (Exception e) {}
                    }
                    
                    // add a related jsonobject representing this bitmap file to the list
                    if (file != null && file.exists()) {
                        try {
                            jobj = new JSONObject();
                            // uri and original both point at the saved file.
                            jobj.put("uri", Uri.fromFile(file).toString());
                            jobj.put("original", Uri.fromFile(file).toString());
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                    + ", unexpected json exception:\n"+e.toString());
                            jobj = null;
                        }
                    }
                }
                else if (object instanceof Uri) {
                    Uri uri = (Uri)object;
                    try {
                        jobj = new JSONObject();
                        // uri and original start equal; set with streamed false later changes only
                        // uri, so getOriginal still finds the first source.
                        jobj.put("uri", uri.toString());
                        jobj.put("original", uri.toString());
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                + ", unexpected json exception:\n"+e.toString());
                        jobj = null;
                    }
                }
                else if (object instanceof Media) {
                    Media m = (Media)object;
                    try {
                        jobj = new JSONObject();
                        // A Media entry has no local source; the thumb value null tells getThumb
                        // there is nothing to build from.
                        jobj.put("caption", m.caption());
                        jobj.put("url", m.url());
                        jobj.put("thumburl", m.thumb());
                        jobj.put("thumb", "null");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                + ", unexpected json exception:\n"+e.toString());
                        jobj = null;
                    }
                }
                
                if (jobj == null) return;
                
                // create a new json array with object inserted and 
                // use it to delete the previous JSONArray
                JSONArray newList = new JSONArray();
                // Rebuilding puts the new entry before the element at location, or at the end when
                // location is beyond the last index: for [A, B], location 1 gives [A, new, B] and
                // location 5 gives [A, B, new]. Elements that are not objects are dropped.
                int n = list.length();
                for (int i = 0; i < n; i++) {
                    if (i == location && jobj != null) {
                        newList.put(jobj);
                        jobj = null;
                    }
                    JSONObject ji = list.optJSONObject(i);
                    if (ji != null)
                        newList.put(ji);
                }
                if (jobj != null) {
                    newList.put(jobj);
                }
                list = newList;
                flushList();

                // insert an uncreated thumbnail for object
                thumbs.add(location, null);
                setThumb(location, object);
                
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void remove(int location) {
            lock.lock();
            try {
                
                // The array is rebuilt without the entry at location; only that entry's files are
                // touched.
                JSONArray newList = new JSONArray();
                int n = list.length();
                for (int i = 0; i < n; i++) {
                    
                    JSONObject jobj = list.optJSONObject(i);
                    
                    if (i == location) {
                        // delete uri file
                        try {
                            // The uri file is deleted only when it lies directly in the post
                            // directory, so shared media elsewhere is never removed.
                            Uri uri = Uri.parse(jobj.optString("uri", ""));
                            if ("file".equals(uri.getScheme())) {
                                File f = new File(uri.getPath());
                                if (f.getParentFile().equals(postDir())) {
                                    // since there may be system-wide images, only files of the post directory are deleted
                                    f.delete();
                                }
                            }
                        } catch (Exception e) {}
                        // delete original file
                        try {
                            Uri uri = Uri.parse(jobj.optString("original", ""));
                            if ("file".equals(uri.getScheme())) {
                                File f = new File(uri.getPath());
                                if (f.getParentFile().equals(postDir())) {
                                    // since there may be system-wide images, only files of the post directory are deleted
                                    f.delete();
                                }
                            }
                        } catch (Exception e) {}
                        // delete thumb and set array to null
                        thumbs.remove(i);
                        // list still holds the old array here, so deleteThumb(i) finds the removed
                        // entry's thumb file; that array is replaced right after the loop.
                        deleteThumb(i);
                    }
                    else if (jobj != null) {
                        newList.put(jobj);
                    }
                }
                list = newList;
                flushList();
                
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void set(int location, Parcelable object, boolean streamed) {
            lock.lock();
            try {
                
                // check if it is an addition
                if (location == size()) {
                    add(location, object);
                    return;
                }
                
                // check if it is an illegal location
                if (location > size()) return;
                
                // check if it is a video uri
                if (object instanceof Uri && VideoUtil.isVideo((Uri)object)) streamed = true;
                
                // remove previous related data and file
                JSONObject jobj = list.optJSONObject(location);
                // delete uri file
                try {
                    Uri uri = Uri.parse(jobj.optString("uri", ""));
                    if ("file".equals(uri.getScheme())) {
                        File f = new File(uri.getPath());
                        if (f.getParentFile().equals(postDir())) {
                            // since there may be system-wide images, only files of the post directory are deleted
                            f.delete();
                        }
                    }
                } catch (Exception e) {}
                // delete original file
                if (streamed) {
                    try {
                        Uri uri = Uri.parse(jobj.optString("original", ""));
                        if ("file".equals(uri.getScheme())) {
                            File f = new File(uri.getPath());
                            if (f.getParentFile().equals(postDir())) {
                                // since there may be system-wide images, only files of the post directory are deleted
                                f.delete();
                            }
                        }
                    } catch (Exception e) {}
                }
                // delete thumb and set array to null
                thumbs.set(location, null);
                // The thumb file is removed before the new content is stored; setThumb at the end
                // makes a new one.
                deleteThumb(location);
                
                // clear caption
                if (streamed) {
                    // The caption is kept when streamed is false.
                    jobj.remove("caption");
                }
                
                // clear media array
                jobj.remove("url");
                jobj.remove("thumburl");
                
                // set file
                if (object instanceof Bitmap) {
                    Bitmap bmp = (Bitmap)object;
                    
                    // at first find a usable new file name to save the bitmap
                    File file = null;
                    for (int i = 1; i < 100; i++) {
                        // Bitmaps of a streamed set use the image- names of add, others the
                        // image-m- names.
                        String name = (streamed ? "image-" : "image-m-")+i;
                        file = new File(postDir(), name);
                        if (!file.exists()) break;
                    }
                    
                    // attempt to open an OutputStream to specified file
                    // and save the bitmap, both metioned above could be failed
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        bmp.compress(CompressFormat.JPEG, 75, os);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                + ", failed to save bitmap:\n"+e.toString());
                        file.delete();
                        file = null;
                    } finally {
                        if (os != null) try { os.close(); } catch (Exception e) {}
                    }
                    
                    // modify tag to link to this bitmap file to the list
                    if (file != null && file.exists()) {
                        try {
                            jobj.put("uri", Uri.fromFile(file).toString());
                            // original is replaced only for a streamed set.
                            if (streamed) jobj.put("original", Uri.fromFile(file).toString());
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                    + ", unexpected json exception:\n"+e.toString());
                            jobj = null;
                        }
                    }
                }
                else if (object instanceof Uri) {
                    Uri uri = (Uri)object;
                    try {
                        jobj.put("uri", uri.toString());
                        if (streamed) jobj.put("original", uri.toString());
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                + ", unexpected json exception:\n"+e.toString());
                        jobj = null;
                    }
                }
                else if (object instanceof Media) {
                    Media m = (Media)object;
                    try {
                        // A Media replaces the whole entry object, so any uri and original keys of
                        // the old entry are gone.
                        jobj = new JSONObject();
                        jobj.put("caption", m.caption());
                        jobj.put("url", m.url());
                        jobj.put("thumburl", m.thumb());
                        jobj.put("thumb", "null");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.add"
                                + ", unexpected json exception:\n"+e.toString());
                        jobj = null;
                    }
                }
                
                if (jobj == null) return;
                try {
                    // put at an existing index overwrites that entry in place.
                    list.put(location, jobj);
                } catch (JSONException e) {
                    return;
                }
                flushList();

                // insert an uncreated thumbnail for object
                setThumb(location, object);
                
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * Called by run after an upload: removes the entry's local uri and original files that lie
         * in the post directory and its thumbnail, then stores the remote media; a null m clears
         * caption, url and thumburl instead.
         */
        public void setUrl(int location, Media m) {
            lock.lock();
            try {
                
                JSONObject jobj = list.optJSONObject(location);
                if (jobj == null) return;
                
                // remove previous related data and file
                // delete uri file
                try {
                    Uri uri = Uri.parse(jobj.optString("uri", ""));
                    if ("file".equals(uri.getScheme())) {
                        File f = new File(uri.getPath());
                        if (f.getParentFile().equals(postDir())) {
                            // since there may be system-wide images, only files of the post directory are deleted
                            f.delete();
                        }
                    }
                } catch (Exception e) {}
                // delete original file
                try {
                    Uri uri = Uri.parse(jobj.optString("original", ""));
                    if ("file".equals(uri.getScheme())) {
                        File f = new File(uri.getPath());
                        if (f.getParentFile().equals(postDir())) {
                            // since there may be system-wide images, only files of the post directory are deleted
                            f.delete();
                        }
                    }
                } catch (Exception e) {}
                // delete thumb and set array to null
                thumbs.set(location, null);
                // Removes the thumb file and key, so a later getThumb makes a thumbnail again.
                deleteThumb(location);
                
                // set media array
                try {
                    if (m == null) {
                        jobj.remove("caption"); // clear caption
                        jobj.remove("url");
                        jobj.remove("thumburl");
                    }
                    else {
                        jobj.put("caption", m.caption());
                        jobj.put("url", m.url());
                        jobj.put("thumburl", m.thumb());
                    }
                } catch (JSONException e) {}
                flushList();
                
            } finally {
                lock.unlock();
            }
        }
        
        @Override
        public Media getUrl(int location) {
            Media r = null;
            lock.lock();
            try {
                
                JSONObject jobj = list.optJSONObject(location);
                // Null for a missing entry or one without url; caption and thumb may be null in
                // the returned Media.
                if (jobj == null) return r;
                
                String caption = jobj.optString("caption", null);
                String url = jobj.optString("url", null);
                if (url == null) return r;
                String thumb = jobj.optString("thumburl", null);
                r = new Media(caption, thumb, url);
                
            } finally {
                lock.unlock();
            }
            return r;
        }

        @Override
        public String getCaption(int location) {
            String r = null;
            
            lock.lock();
            try {
                
                JSONObject jobj = list.optJSONObject(location);
                if (jobj == null) return r;
                
                // Null when the entry has no caption or does not exist.
                r = jobj.optString("caption", null);
                
            } finally {
                lock.unlock();
            }
            
            return r;
        }

        @Override
        public void setCaption(int location, String caption) {
            lock.lock();
            try {
                
                JSONObject jobj = list.optJSONObject(location);
                if (jobj == null) return;
                
                try {
                    // A null caption removes the key, so getCaption returns null for it again.
                    if (caption == null) {
                        jobj.remove("caption");
                    }
                    else {
                        jobj.put("caption", caption);
                    }
                } catch (JSONException e) {}
                
                flushList();
                
            } finally {
                lock.unlock();
            }
        }

        @Override
        public Bitmap getThumb(int location) {
            lock.lock();
            try {
                
                Bitmap r = null;
                
                // check if we have a cached bitmap
                WeakReference<Bitmap> cache = thumbs.get(location);
                if (cache != null && cache.get() != null) {
                    r = cache.get();
                }
                // check if thumb file exists
                else {
                    
                    JSONObject jobj = list.optJSONObject(location);
                    if (jobj == null) return r;
                    String thumb = jobj.optString("thumb", null);
                    // The stored value null means an earlier attempt found nothing to show, so
                    // null is returned without trying again.
                    if ("null".equals(thumb)) return r;
                    if (thumb != null) {
                        File file = new File(postDir(), thumb);
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file);
                            r = BitmapFactory.decodeStream(fis);
                            // A decoded file is cached weakly and returned at once; a decode error
                            // falls through to building a new thumbnail.
                            thumbs.set(location, new WeakReference<Bitmap>(r));
                            return r;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.getThumb, "
                                    + "failed to decode bitmap " + file.toString() + ":\n" + e.toString());
                        } finally {
                            if (fis != null) try { fis.close(); } catch (Exception e) {}
                        }
                    }
                    // no thumb
                    else {
                        Log.i(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.getThumb, "
                                + "no thumb info, create thumb now");
                    }
                    
                    // Reached when there is no thumb key or its file could not be read; setThumb
                    // builds, saves and caches a new one from the entry's uri.
                    r = setThumb(location, get(location));
                    
                }
                
                return r;
                
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * store JSONArray data to file
         */
        private void flushList() {
            
            // Reentrant locking lets every change method call this while it already holds the
            // lock. Write errors are ignored, so the file can lag behind the list in memory.
            lock.lock();
            try {
                File file = imageListFile();
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    String str = list.toString();
                    os.write(str.getBytes());
                } catch (Exception e) {
                } finally {
                    if (os != null) try { os.close(); } catch (Exception e) {}
                }
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * Builds the square thumbnail for an entry from a Bitmap, a video Uri or an image Uri,
         * saves it as a thumb-N JPEG, caches it weakly and records the file name, or the value
         * null when no image could be made, in the entry.
         */
        private Bitmap setThumb(int location, Parcelable object) {
            lock.lock();
            try {
                
                JSONObject jobj = list.optJSONObject(location);
                if (jobj == null) return null;
                
                Bitmap r = null;
                
                // determine origBmp
                Bitmap origBmp;
                if (object instanceof Bitmap) {
                    origBmp = (Bitmap)object;
                }
                // video
                else if (object instanceof Uri && VideoUtil.isVideo((Uri)object)) {
                    origBmp = VideoUtil.createVideoThumbnail(context, (Uri)object);
                }
                else if (object instanceof Uri) {
                    try {
                        Uri uri = (Uri)object;
                        InputStream is;
                        // Reference comparison with Uri.EMPTY matches the constant that get
                        // returns for a missing entry.
                        if (uri == null || uri == Uri.EMPTY) is = null;
                        else {
                            if ("content".equals(uri.getScheme()))
                                is = context.getContentResolver().openInputStream(uri);
                            else if ("file".equals(uri.getScheme()))
                                is = new FileInputStream(uri.getPath());
                            else is = null;
                        }
                        if (is == null) origBmp = null;
                        else {
                            // get original size
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            // The first pass decodes only the bounds; it consumes the stream, so
                            // the stream is opened again for the real decode.
                            BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                            // get original bitmap
                            if ("content".equals(uri.getScheme()))
                                is = context.getContentResolver().openInputStream(uri);
                            else if ("file".equals(uri.getScheme()))
                                is = new FileInputStream(uri.getPath());
                            // Example: a 1600 x 1200 image gives scale max(68/1600, 68/1200),
                            // about 0.0567; 1/scale is about 17.6, so the sample size is 16 and
                            // the decoded bitmap is 100 x 75.
                            Rect rect = new Rect(0, 0, opts.outWidth, opts.outHeight);
                            float scale = getScale(rect);
                            int sampleSize = getSampleSize(scale);
                            opts = new BitmapFactory.Options();
                            opts.inSampleSize = sampleSize;
                            origBmp = BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                        }
                    } catch (Exception e) {
                        origBmp = null;
                    }
                }
                else {
                    origBmp = null;
                }
                
                // An earlier thumb file is deleted and its name reused; without one a new name is
                // searched.
                try {
                    // delete previous thumb
                    String filename = jobj.optString("thumb", null);
                    File file = null;
                    if (filename != null) {
                        try {
                            file = new File(postDir(), filename);
                            file.delete();
                        } catch (Exception e) {}
                    }
                    jobj.remove("thumb");
                    
                    // find a free file name when there was no previous thumb
                    if (file == null) {
                        // Takes the first free name from thumb-1 to thumb-99, or thumb-99 itself
                        // when all are taken.
                        for (int i = 1; i < 100; i++) {
                            filename = "thumb-"+i;
                            file = new File(postDir(), filename);
                            if (!file.exists()) break;
                        }
                    }
                    
                    if (origBmp == null) {
                        // Nothing could be decoded, so the entry is marked with the value null,
                        // which stops getThumb from retrying.
                        jobj.put("thumb", "null");
                    } else {
                        OutputStream os = null;
                        try {
                            // compress the image
                            r = thumbScale(origBmp);
                            // Only a bitmap decoded here is recycled; a Bitmap passed in by the
                            // caller is left untouched.
                            if (origBmp != object) {
                                origBmp.recycle();
                                System.gc();
                            }
                            
                            // put Bitmap to weak thumbnail cache
                            thumbs.set(location, new WeakReference<Bitmap>(r));
                            
                            // create a new image in file
                            os = new FileOutputStream(file);
                            r.compress(CompressFormat.JPEG, 75, os);
                            // The file name is stored only after the JPEG has been written; a
                            // failure stores null instead.
                            jobj.put("thumb", filename);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.setThumb, "
                                    + "failed when compress and save the thumbnail:\n"+e.toString());
                            r = null;
                            jobj.put("thumb", "null");
                        } finally {
                            if (os != null) try { os.close(); } catch (Exception e) {}
                        }
                    }
                    
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.setThumb, "
                            + "json exception:\n"+e.toString());
                }
                // store the jobj with new thumb name 
                finally {
                    // The entry is written back and flushed whatever happened above, so its thumb
                    // value always matches this attempt.
                    if (jobj != null) {
                        try {
                            list.put(location, jobj);
                            flushList();
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.setThumb, "
                                    + "json exception:\n"+e.toString());
                        }
                    }
                }
                
                return r;
                
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * Entries without a thumb key are left alone; otherwise the file is deleted and the key
         * removed, so getThumb will build a new thumbnail.
         */
        private void deleteThumb(int location) {
            lock.lock();
            try {
                JSONObject jobj = list.optJSONObject(location);
                if (jobj == null) return;
                String filename = jobj.optString("thumb", null);
                if (filename == null) return;
                try {
                    File file = new File(postDir(), filename);
                    file.delete();
                    jobj.remove("thumb");
                    list.put(location, jobj);
                    flushList();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "PostPebbleServiceImpl.ImageListImpl.deleteThumb, "
                            + "failed to delete:\n"+e.toString());
                }
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * get the scale for drawing a bitmap on a canvas with width 68, to avoid 
         * unnecessary scaling operations
         */
        protected float getScale(Bitmap bmp) {
            return getScale(new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
        }
        
        /**
         * get the scale for drawing a picture with size on a canvas with width 68, to avoid 
         * unnecessary scaling operations. The size could be gotten without create Bitmap with
         * pixels, for example, from BitmapFactory.Options outWidth/outHeight
         */
        protected float getScale(Rect size) {
            // The larger ratio maps the shorter side to 68, and the cap at 1 means small images
            // are never enlarged. Example: 200 x 100 gives max(0.34, 0.68) = 0.68, so the
            // 100-pixel side becomes 68.
            float scale = Math.max(68f / size.width(), 68f / size.height());
            if (scale > 1) scale = 1;
            return scale;
        }
        
        /**
         * special method for creating a bitmap displayable on 68-width canvas from origBmp
         */
        protected Bitmap thumbScale(Bitmap origBmp) {
            float scale = getScale(origBmp);
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            
            // possibly crop into regular rectangles
            int n = Math.min(origBmp.getWidth(), origBmp.getHeight());
            int x = Math.max((origBmp.getWidth() - n) / 2, 0);
            int y = Math.max((origBmp.getHeight() - n) / 2, 0);
                   
            return Bitmap.createBitmap(origBmp, x, y, n, n, m, false);
        }
        
        /**
         * get an appropriate sampleSize for BitmaFactory.Options.inSampleSize
         * for loading a size-scaled bitmap to adapt to the scale
         */
        protected int getSampleSize(float scale) {
            // Picks the largest power of two, at most 16, not above 1/scale, so the decoded image
            // never falls below the size the thumbnail needs. Example: scale 0.3 gives 1/scale of
            // about 3.33 and a sample size of 2.
            float rs = 1 / scale;
            if (rs < 2) return 1;
            if (rs < 4) return 2;
            if (rs < 8) return 4;
            if (rs < 16) return 8;
            return 16;
        }
        
    }

}
