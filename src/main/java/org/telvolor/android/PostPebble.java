/*
 * Runs the screen for composing a pet story and posting it, or editing one that already exists.
 * The draft itself is held by the post service. onCreate builds the views and binds the service,
 * and serviceConnect then restores the draft into the fields, replays any queued activity results
 * and runs any deferred image check. Profile fields travel in mBundle, the location in mAddress
 * and mLocation, and media in the service's image list; item 0 is shown by mImage0 and the rest by
 * ImageAdapter. getPebble packs all of it for upload. The static PostStatus relays upload progress
 * to whichever instance is currently bound.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.method.TextKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.LocationService;
import org.telvolor.client.PostPebbleService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.impl.LocationServiceImpl;
import org.telvolor.client.impl.NetworkRunnable;
import org.telvolor.common.Config;
import org.telvolor.common.Defs;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.utils.StringUtil;
import org.telvolor.utils.TemplateUtil;
import org.telvolor.widget.DetailView;
import org.telvolor.widget.FullsizeEditImageView;
import org.telvolor.widget.GalleryItem;
import org.telvolor.widget.NetworkImageView;
import org.telvolor.widget.SensitiveFrameLayout;
import org.telvolor.youtube.VideoUtil;

public class PostPebble extends Activity implements Client {
    
    /**
     * Extra key under which the posted pebble is stored on this activity's own intent when the
     * upload succeeds. The tell-friend button reads it back, and the same intent is returned to
     * the caller with RESULT_POSTED.
     */
    public static final String POSTED_PEBBLE = "postedPebble";
    
    /**
     * Result code handed to the caller after a successful post. It is a resource id, so it is a
     * positive number and cannot clash with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_POSTED = R.string.post_pebble_edit;
    
    /**
     * Ids for showDialog/onCreateDialog. Each id is built once by onCreateDialog and then reused,
     * which is why the posting dialog is cached in mPostingDialog.
     */
    private static final int DLG_POSTING = 1;
    
    private static final int DLG_POST_SUCCESS = 2;
    
    private static final int DLG_POST_FAIL = 5;
    
    private static final int DLG_POST_FAIL_DATA = 6;
    
    private static final int DLG_POST_FAIL_NETWORK = 7;
    
    private static final int DLG_BEFORE_POST = 9;
    
    private static final int DLG_TITLE_AND_BODY_MISSING = 10;
    
    /**
     * Minimum gap between two login prompts in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000,
     * which is three hours.
     */
    public static final long LOGIN_RECOMMANDED_INTERVAL = 3 * 60 * 60 * 1000;
    
    private static final int DLG_LOGIN_RECOMMANDED = 20;
    
    private static final int DLG_IMAGE_MISSING = 14;
    
    private static final int DLG_TOO_MUCH_IMAGES = 15;
    
    private static final int DLG_DISCARD_PEBBLE = 25;
    
    /**
     * Static, so an upload in progress outlives the activity instance that started it. A recreated
     * instance rebinds to it in onRestoreInstanceState or onResume, and PostStatus.exec clears it
     * once the upload reaches DONE.
     */
    static PostStatus postStatus;
    
    /**
     * Sentinel for "no location". A Pebble always carries a GeoPoint, so getPebble writes (0,0) in
     * place of null and setPebble turns (0,0) back into null.
     */
    private static final GeoPoint EMPTY_LOCATION = new GeoPoint(0, 0);
    
    /**
     * Set once the service has discarded the draft, so onPause does not write the on-screen fields
     * back into the service afterwards.
     */
    private boolean mDiscard;
    /**
     * Set when validateImages runs before the service has delivered the image list. serviceConnect
     * then repeats the check once the list exists.
     */
    private boolean validateImagesRequested;
    
    /**
     * Connects the bound service to every registered Client. Its serviceCenter() being null means
     * the service is not connected yet.
     */
    private final ServiceCenterConnector mConnection;
    private PostPebbleService postService;
    private LocationService locationService;
    private AccountService accountService;
    private SharedPreferences mPrefs;
    /**
     * Profile fields (category, name, kind, age, gender, hobbies) plus author. It is passed to and
     * replaced by the profile editor, and read by getPebble, validateData and savePersonalInfo.
     */
    private Bundle mBundle;
    
    private TextView mLocate;
    private TextView mName;
    private TextView mStoryTitle;
    private AndroidUtils.SoftKeyboardController mSoftKeyboardCtrl;
    private TextView mStory;
    private TextView mEditProfile;
    private View mAddImage;
    /**
     * Chosen point, or null when no location is set. setLocation keeps mAddress null whenever this
     * is null.
     */
    private GeoPoint mLocation;
    
    // gallery
    private ViewGroup mGalleryFrame;
    private SensitiveFrameLayout mSensitiveFrame;
    private Gallery mGallery;
    private ListView mListGallery;
    private ImageAdapter mAdapter;
    private View mAddMorePicText;
    /**
     * Large view for image 0, the main photo. ImageAdapter.notifyDataSetChanged points it at index
     * 0 whenever the first list item changes.
     */
    private FullsizeEditImageView mImage0;
    private TextView mImage0Hud;
    private TextView mImage0Text;
    
    private ProgressDialog mPostingDialog;
    
    /**
     * Address text that goes with mLocation. It can be null or empty while a point is set, in
     * which case reverse geocoding only fills the hint or display text.
     */
    private String mAddress;
    
    /**
     * Results that arrive before the service connects, each stored as {requestCode, resultCode,
     * data}. serviceConnect replays them in arrival order after the draft has been restored.
     */
    private LinkedList<Object[]> activityResultQueue;
    
    public PostPebble() {
        super();
        mConnection = new ServiceCenterConnector();
        activityResultQueue = new LinkedList<Object[]>();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires each control to a handler, registers the image view, the adapter and this activity
        // with the connector, and then binds the service. Nothing that needs the service runs
        // here; that work waits for serviceConnect.
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.post);
        
        mPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
        
        mName = (TextView) findViewById(R.id.post_name);
        
        mStoryTitle = (TextView) findViewById(R.id.post_title);
        mSoftKeyboardCtrl = AndroidUtils.getSoftKeyboardController(mStoryTitle);
        // Sets sentence capitalisation on the title field explicitly when the activity is being
        // restored, or on platforms older than Cupcake.
        if (savedInstanceState != null || AndroidUtils.beforeCupcake()) {
            mStoryTitle.setKeyListener(TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES));
        }
        
        mStory = (TextView) findViewById(R.id.post_story);
        
        mEditProfile = (TextView) findViewById(R.id.post_edit_profile);
        // Opens the profile editor with a copy of the current profile fields. The "isEdit" flag is
        // sent only when the service holds edit info, meaning an existing story is being changed.
        mEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PostPebble.this, EditProfile.class);
                i.putExtras(mBundle);
                if (postService != null && postService.getEditInfo() != null) {
                    i.putExtra("isEdit", true);
                }
                startActivityForResult(i, R.string.edit_profile);
            }
        });
        
        mLocate = (TextView) findViewById(R.id.post_address);
        // Opens the location picker. When a point is already chosen, its E6 coordinates are sent;
        // otherwise the map centre passed in by whoever launched this screen, if any, is sent. The
        // launcher's zoom level is forwarded in both cases.
        mLocate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(Defs.PICK_LOCATION);
                Intent freshInfo = getIntent();
                Bundle extras = freshInfo.getExtras();
                i.putExtra("address", mAddress);
                if (location() == null) {
                    if (extras != null
                        && extras.containsKey("centerLatitude")
                        && extras.containsKey("centerLongitude")) {
                        i.putExtra("centerLatitude", extras.getInt("centerLatitude"));
                        i.putExtra("centerLongitude", extras.getInt("centerLongitude"));
                    }
                } else {
                    i.putExtra("latitude", location().getLatitudeE6());
                    i.putExtra("longitude", location().getLongitudeE6());
                }
                if (extras != null && extras.containsKey("centerZoomLevel")) {
                    i.putExtra("centerZoomLevel", extras.getInt("centerZoomLevel"));
                }
                startActivityForResult(i, R.id.post_location);
            }
        });
        
        mAddImage = findViewById(R.id.post_add_image);
        mAddImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (verifyBeforeAddImage()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostPebble.this);
                    
                    // Video choices appear only once at least one item exists. Index 0 is
                    // therefore always filled with a photo before any video can be added.
                    final boolean video = mAdapter.postImages != null
                                          && mAdapter.postImages.size() > 0;
                    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
                    Map<String, Object> item = new HashMap<String, Object>(2);
                    item.put("label", getText(R.string.post_add_from_camera));
                    item.put("icon", android.R.drawable.ic_menu_camera);
                    list.add(item);
                    if (video) {
                        item = new HashMap<String, Object>(2);
                        item.put("label", getText(R.string.post_add_video_from_camera));
                        item.put("icon", R.drawable.ic_menu_camera_video2);
                        list.add(item);
                    }
                    item = new HashMap<String, Object>(2);
                    item.put("label", getText(R.string.post_add_from_picture));
                    item.put("icon", android.R.drawable.ic_menu_gallery);
                    list.add(item);
                    if (video) {
                        item = new HashMap<String, Object>(2);
                        item.put("label", getText(R.string.post_add_video_from_gallery));
                        item.put("icon", R.drawable.ic_menu_camera_video);
                        list.add(item);
                    }
                    
                    SimpleAdapter adapter = new SimpleAdapter(PostPebble.this,
                        list,
                        R.layout.icon_list_item,
                        new String[] { "label", "icon" },
                        new int[] { android.R.id.text1, R.id.image });
                    
                    // Maps the tapped row back to an action. With video rows the order is camera
                    // photo (0), camera video (1), gallery photo (2), gallery video (3); without
                    // them it is camera (0), gallery (1).
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (video) {
                                if (which == 0) {
                                    addFromCamera(false);
                                } else if (which == 1) {
                                    addVideoFromCamera();
                                } else if (which == 2) {
                                    addFromPicture(false);
                                } else {
                                    addVideoFromGallery();
                                }
                            } else {
                                if (which == 0) {
                                    addFromCamera(false);
                                } else {
                                    addFromPicture(false);
                                }
                            }
                        }
                    });
                    
                    builder.show();
                }
            }
        });
        
        mImage0 = (FullsizeEditImageView) findViewById(R.id.post_image0);
        // Tapping the main image offers to replace image 0, and also to crop it when the service
        // list has a URI at index 0.
        mImage0.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (verifyBeforeAddImage()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostPebble.this);
                    
                    boolean cropable = false;
                    if (postService != null && postService.images().size() > 0) {
                        Uri uri = postService.images().get(0);
                        if (uri != null) {
                            cropable = true;
                        }
                    }
                    final boolean cropable0 = cropable;
                    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
                    Map<String, Object> item;
                    // The crop row is inserted first, so every later index shifts by one when it
                    // is present. The click handler below tests the same cropable0 flag for that
                    // reason.
                    if (cropable0) {
                        item = new HashMap<String, Object>(2);
                        item.put("label", getText(R.string.post_crop_image));
                        item.put("icon", android.R.drawable.ic_menu_crop);
                        list.add(item);
                    }
                    item = new HashMap<String, Object>(2);
                    item.put("label", getText(R.string.post_add_from_camera));
                    item.put("icon", android.R.drawable.ic_menu_camera);
                    list.add(item);
                    item = new HashMap<String, Object>(2);
                    item.put("label", getText(R.string.post_add_from_picture));
                    item.put("icon", android.R.drawable.ic_menu_gallery);
                    list.add(item);
                    
                    SimpleAdapter adapter = new SimpleAdapter(PostPebble.this,
                        list,
                        R.layout.icon_list_item,
                        new String[] { "label", "icon" },
                        new int[] { android.R.id.text1, R.id.image });
                    
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cropable0) {
                                if (which == 0) {
                                    cropImage(0);
                                } else if (which == 1) {
                                    addFromCamera(true);
                                } else {
                                    addFromPicture(true);
                                }
                            } else {
                                if (which == 0) {
                                    addFromCamera(true);
                                } else {
                                    addFromPicture(true);
                                }
                            }
                        }
                    });
                    
                    builder.show();
                }
            }
        });
        // Registered so the image view can reach the service through the shared connector once it
        // connects.
        mConnection.add(mImage0);
        
        mImage0Hud = (TextView) findViewById(R.id.post_image0_hud);
        mImage0Text = (TextView) findViewById(R.id.post_image0_text);
        
        // Uses the compose screen's own drawables as the empty, error and loading placeholders of
        // the main image.
        NetworkImageView niv0 = (NetworkImageView) mImage0.findViewById(R.id.image);
        niv0.placeHolderEmptyId = R.drawable.place_holder_detail_compose_icon_empty;
        niv0.placeHolderErrorId = R.drawable.place_holder_detail_compose_icon_error;
        niv0.placeHolderLoadingId = R.drawable.place_holder_detail_compose_icon_empty;
        
        mGallery = (Gallery) findViewById(R.id.post_gallery);
        mListGallery = (ListView) findViewById(R.id.post_list_gallery);
        mAdapter = new ImageAdapter();
        // The layout may provide a Gallery, a ListView or both. Whichever exists is fed by the
        // same adapter, which also handles taps and long presses.
        if (mGallery != null) {
            mGallery.setAdapter(mAdapter);
            mGallery.setOnItemClickListener(mAdapter);
            mGallery.setOnItemLongClickListener(mAdapter);
        }
        if (mListGallery != null) {
            mListGallery.setAdapter(mAdapter);
            mListGallery.setOnItemClickListener(mAdapter);
            mListGallery.setOnItemLongClickListener(mAdapter);
        }
        mGalleryFrame = (ViewGroup) findViewById(R.id.post_gallery_frame);
        View child = findViewById(R.id.post_pebble);
        if (child instanceof SensitiveFrameLayout) {
            mSensitiveFrame = (SensitiveFrameLayout) child;
            mSensitiveFrame.setLayoutChangedListener(new SensitiveFrameLayout.LayoutChangedListener() {
                @Override
                public void onLayoutChanged(SensitiveFrameLayout view, int layout, int oldLayout) {
                    // In layout mode 2 the strip of extra images is hidden; in any other mode it
                    // is shown. The frame is then asked to lay itself out again.
                    int visibility = (layout == 2 ? View.GONE
                                                  : View.VISIBLE);
                    mGalleryFrame.setVisibility(visibility);
                    mSensitiveFrame.requestLayout();
                }
            });
        }
        mAddMorePicText = findViewById(R.id.post_add_more_pic);
        
        // The adapter and this activity get serviceConnect callbacks. BIND_AUTO_CREATE starts the
        // service if it is not running.
        mConnection.add(mAdapter);
        mConnection.add(this);
        bindService(new Intent(Defs.SERVICE), mConnection, BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saves the on-screen draft into the service on every pause, so it survives leaving the
        // screen. This is skipped after a discard and while the service is disconnected.
        if (!mDiscard && postService != null) {
            postService.setPebble(getPebble());
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Starts an analytics session for this screen; onStop ends it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        
        super.onStop();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res;
        // In edit mode a Back press is consumed here and replaced by the discard-confirmation
        // dialog. Every other key event goes through normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && event.getKeyCode() == KeyEvent.KEYCODE_BACK
            && postService != null
            && postService.getEditInfo() != null) {
            showDialog(DLG_DISCARD_PEBBLE);
            res = true;
        } else {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }
    
    @Override
    protected void onDestroy() {
        // The upload status is detached only when the activity is really finishing. On a
        // configuration change the static postStatus must stay reachable so the next instance can
        // rebind.
        if (isFinishing() && postStatus != null) {
            postStatus.unbind(PostPebble.this);
        }
        
        // Clears the service references in every registered client before unbinding, so no
        // callback touches the dying activity.
        mConnection.serviceDisconnect();
        unbindService(mConnection);
        super.onDestroy();
    }
    
    public GeoPoint location() {
        return mLocation;
    }
    
    /**
     * set location fill address and hint strings
     */
    public void setLocation(String address, GeoPoint p) {
        // Drops the address whenever the point is null, so text is never kept without coordinates.
        // There are three outcomes: address text shown; point cleared, showing the "locate" label;
        // or point only, showing formatted coordinates as a hint and starting reverse geocoding.
        if (p == null) {
            address = null;
        }
        mAddress = address;
        mLocation = p;
        if (address != null && address.length() != 0) {
            // addresss specified is valid
            mLocate.setHint(null);
            mLocate.setText(address);
        } else if (p == null) {
            // location clear
            mLocate.setHint(null);
            mLocate.setText(R.string.locate);
        } else {
            // address clear but have valid geopoint
            mLocate.setHint(StringUtil.formatLocation(p));
            mLocate.setText(null);
            
            if (locationService != null) {
                // The service may answer at once with a cached address, or later through
                // addressCallback. A synchronous answer is passed to the same callback using the
                // point's string as the key, so both paths end in one place.
                Address a = locationService.getAddressFromLocation(p, addressCallback);
                if (a != null) {
                    addressCallback.call(p.toString(), a);
                }
            }
        }
        
        // clear error
        if (mLocation != null) {
            // Once a point exists, the field leaves the focus-in-touch mode that validateData
            // switched on and loses its error marker.
            mLocate.setFocusableInTouchMode(false);
            mLocate.setError(null);
        }
    }
    
    protected boolean verifyBeforeAddImage() {
        boolean result;
        // Refuses once the list holds Config.MAX_PICTURE items or more, and shows the too-many
        // dialog. With no list yet, adding is allowed.
        if (mAdapter.postImages != null && mAdapter.postImages.size() >= Config.MAX_PICTURE) {
            showDialog(DLG_TOO_MUCH_IMAGES);
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Asks a camera app for a photo. image0 chooses between replacing item 0 and appending, which
     * is encoded in the request code. From Cupcake on, the photo is written to a file this
     * activity names, and the older Defs.CAMERA_CAPTURE intent is used only when both attempts
     * below throw.
     */
    public void addFromCamera(boolean image0) {
        HashMap<String, String> param = new HashMap<String, String>(0);
        param.put("image0", String.valueOf(image0));
        param.put("type", "pictureFromCamera");
        FlurryAgent.onEvent("post.media", param);
        if (!AndroidUtils.beforeCupcake()) {
            try {
                File sdcard = Environment.getExternalStorageDirectory();
                File petsNextDoorDir = new File(sdcard, "PetsNextDoor");
                // A plain file sitting where the directory should be is deleted first, so that
                // mkdir can create the directory in its place.
                if (petsNextDoorDir.isFile()) {
                    petsNextDoorDir.delete();
                }
                if (!petsNextDoorDir.exists()) {
                    petsNextDoorDir.mkdir();
                }
                File captureDir = new File(petsNextDoorDir, "capture");
                if (captureDir.isFile()) {
                    captureDir.delete();
                }
                if (!captureDir.exists()) {
                    captureDir.mkdir();
                }
                // The file name is a timestamp of the form year-month-day_hour.minute.second plus
                // ".dat". Two captures within the same second would therefore share one name.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
                String fileName = format.format(new Date()) + ".dat";
                File captureFile = new File(captureDir, fileName);
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = Uri.fromFile(captureFile);
                // The target URI is stored on this activity's own intent because the camera result
                // need not return it; onActivityResult reads it back from there.
                getIntent().putExtra("captureImageSaveUri", uri);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                
                // First tries the built-in camera activity by explicit class name. If starting it
                // throws, the catch repeats the same steps with only the action set.
                capture.setClassName("com.android.camera", "com.android.camera.Camera");
                startActivityForResult(capture, image0 ? R.string.post_image0_from_camera2
                                                      : R.string.post_add_from_camera2);
                return;
            } catch (Exception e) {
                // retry without naming the camera activity
                try {
                    File sdcard = Environment.getExternalStorageDirectory();
                    File petsNextDoorDir = new File(sdcard, "PetsNextDoor");
                    if (petsNextDoorDir.isFile()) {
                        petsNextDoorDir.delete();
                    }
                    if (!petsNextDoorDir.exists()) {
                        petsNextDoorDir.mkdir();
                    }
                    File captureDir = new File(petsNextDoorDir, "capture");
                    if (captureDir.isFile()) {
                        captureDir.delete();
                    }
                    if (!captureDir.exists()) {
                        captureDir.mkdir();
                    }
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
                    String fileName = format.format(new Date()) + ".dat";
                    File captureFile = new File(captureDir, fileName);
                    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(captureFile);
                    getIntent().putExtra("captureImageSaveUri", uri);
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(capture, image0 ? R.string.post_image0_from_camera2
                                                          : R.string.post_add_from_camera2);
                    return;
                } catch (Exception e2) {
                }
            }
        }
        // Reached before Cupcake or when both attempts threw. It uses the first-generation request
        // codes, whose result carries either a URI or a bitmap.
        Intent capture = new Intent(Defs.CAMERA_CAPTURE);
        startActivityForResult(capture, image0 ? R.string.post_image0_from_camera
                                              : R.string.post_add_from_camera);
    }
    
    /**
     * Picks an existing image from any app that handles ACTION_PICK for image types. The result is
     * a content URI, handled in onActivityResult.
     */
    public void addFromPicture(boolean image0) {
        HashMap<String, String> param = new HashMap<String, String>(0);
        param.put("image0", String.valueOf(image0));
        param.put("type", "pictureFromGallery");
        FlurryAgent.onEvent("post.media", param);
        
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        
        startActivityForResult(i, (image0 ? R.string.post_image0_from_picture
                                         : R.string.post_add_from_picture));
    }
    
    /**
     * Same as addFromPicture, but for video types. The result is checked against the size limit
     * before it is added.
     */
    public void addVideoFromGallery() {
        HashMap<String, String> param = new HashMap<String, String>(0);
        param.put("type", "videoFromGallery");
        FlurryAgent.onEvent("post.media", param);
        
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("video/*");
        
        startActivityForResult(i, R.string.post_add_video_from_gallery);
    }
    
    public void addVideoFromCamera() {
        HashMap<String, String> param = new HashMap<String, String>(0);
        param.put("type", "videoFromCamera");
        FlurryAgent.onEvent("post.media", param);
        
        try {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Tries the built-in video camera by class name first, then falls back to any handler
            // of ACTION_VIDEO_CAPTURE.
            i.setClassName("com.android.camera", "com.android.camera.VideoCamera");
            startActivityForResult(i, R.string.post_add_video_from_camera);
        } catch (Exception e) {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(i, R.string.post_add_video_from_camera);
        }
    }
    
    /**
     * Returns true when a video may be attached. Device models whose name starts with "Droid" skip
     * the check entirely. Otherwise a video under 10,000,000 bytes passes, and any larger size, or
     * a failure while reading it, shows the too-big message and returns false.
     */
    private boolean checkVideoSize(Uri uri) {
        boolean ok = true;
        String model = Build.MODEL;
        if (model != null && model.startsWith("Droid")) {
            return ok;
        }
        
        // check for video size limit
        int size = 0;
        try {
            InputStream ins = getContentResolver().openInputStream(uri);
            // The size is taken from InputStream.available() on the opened stream.
            size = ins.available();
            ins.close();
            if (size < 10000000) {
                return ok;
            }
        } catch (Exception e) {
            // do nothing
        }
        // Converts bytes to megabytes with two decimals: 12,345,678 / 10000 = 1234 (integer
        // division), and 1234 / 100.0 = 12.34. A read failure leaves size at 0, so the message
        // then reports 0.0.
        float mb = size / 10000 / 100.0f;
        String str = getString(R.string.attach_video_too_big);
        str = str.replace("%1", String.valueOf(mb));
        AlertDialogs.msgbox(this, str);
        ok = false;
        return ok;
    }
    
    public void viewImage(int i) {
        viewImage(i, false);
    }
    
    /**
     * The viewer receives only the index and finds the image itself. editCaption opens it in
     * caption-editing mode, and the result returns under post_view_image.
     */
    public void viewImage(int i, boolean editCaption) {
        if (mAdapter.postImages != null) {
            Intent in = new Intent(Defs.BITMAP_VIEWER.getAction());
            in.putExtra("index", i);
            if (editCaption) {
                in.putExtra("editCaption", true);
            }
            startActivityForResult(in, R.string.post_view_image);
        }
    }
    
    /**
     * Starts the system crop activity on item i with a 3:2 frame for landscape images and 2:3
     * otherwise. File URIs are decoded into a bitmap and sent inline. Content URIs go to a crop
     * that writes a file, from Cupcake on, and fall back to the inline-data crop.
     */
    public void cropImage(int i) {
        if (mAdapter.postImages != null) {
            FlurryAgent.onEvent("post.crop");
            
            Uri uri = null;
            Bitmap bmp = null;
            boolean landscape = false;
            if (i >= 0 && i < mAdapter.postImages.size()) {
                uri = mAdapter.postImages.getOriginal(i);
            }
            if (uri != null) {
                if ("file".equals(uri.getScheme())) {
                    try {
                        bmp = BitmapFactory.decodeFile(uri.getPath());
                        float width = bmp.getWidth();
                        float height = bmp.getHeight();
                        float ratio = width / height;
                        // Landscape means wider than 1.08:1. For example, 640×480 gives 1.33, so
                        // the frame is 3:2; 480×640 gives 0.75, so the frame is 2:3.
                        landscape = (ratio > 1.08f);
                    } catch (Throwable e) {
                    }
                    // After decoding, the file URI is discarded, so from here on a file image is
                    // handled only through bmp and its "data" extra.
                    uri = null;
                }
                if (uri != null && "content".equals(uri.getScheme())) {
                    try {
                        InputStream ins = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads only the header to get the dimensions, without loading the pixels
                        // into memory.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(ins, null, options);
                        ins.close();
                        float width = options.outWidth;
                        float height = options.outHeight;
                        float ratio = width / height;
                        landscape = (ratio > 1.08f);
                    } catch (Exception e) {
                    }
                }
            }
            if (uri != null || bmp != null) {
                // This path needs a content URI. It asks the crop activity to write into a fresh
                // file in the crop directory, using the same name and directory rules as the
                // camera capture.
                if (uri != null && !AndroidUtils.beforeCupcake()) {
                    try { // start crop-2
                        File sdcard = Environment.getExternalStorageDirectory();
                        File petsNextDoorDir = new File(sdcard, "PetsNextDoor");
                        if (petsNextDoorDir.isFile()) {
                            petsNextDoorDir.delete();
                        }
                        if (!petsNextDoorDir.exists()) {
                            petsNextDoorDir.mkdir();
                        }
                        File captureDir = new File(petsNextDoorDir, "crop");
                        if (captureDir.isFile()) {
                            captureDir.delete();
                        }
                        if (!captureDir.exists()) {
                            captureDir.mkdir();
                        }
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
                        String fileName = format.format(new Date()) + ".dat";
                        File captureFile = new File(captureDir, fileName);
                        Intent capture = new Intent("com.android.camera.action.CROP");
                        capture.setType("image/*");
                        capture.setData(uri);
                        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                        capture.putExtra("aspectX", (landscape ? 3 : 2));
                        capture.putExtra("aspectY", (landscape ? 2 : 3));
                        capture.putExtra("noFaceDetection", true);
                        // The crop result does not say which item was cropped, so the index is
                        // kept on this activity's own intent until the result arrives.
                        getIntent().putExtra("imageIndex", i);
                        startActivityForResult(capture, R.string.post_crop_image2);
                        return;
                    } catch (Exception e) {
                    } // end crop-2
                }
                // Fallback crop: it returns the cropped bitmap in the result's "data" extra
                // instead of writing a file.
                Intent capture = new Intent("com.android.camera.action.CROP");
                capture.setType("image/*");
                if (uri != null) {
                    capture.setData(uri);
                } else {
                    capture.putExtra("data", bmp);
                }
                capture.putExtra("return-data", true);
                capture.putExtra("aspectX", (landscape ? 3 : 2));
                capture.putExtra("aspectY", (landscape ? 2 : 3));
                capture.putExtra("noFaceDetection", true);
                getIntent().putExtra("imageIndex", i);
                try {
                    startActivityForResult(capture, R.string.post_crop_image);
                } catch (Exception e) {
                    Toast.makeText(PostPebble.this, R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when neither a usable URI nor a decoded bitmap was found, for example
                // when decoding the file failed.
                AlertDialogs.msgbox(this, R.string.err_crop_reject);
            }
        }
    }
    
    /**
     * Ignores indexes outside the list. Removing index 0 makes the next item the main image,
     * because notifyDataSetChanged rebinds mImage0.
     */
    public void removeImage(int i) {
        FlurryAgent.onEvent("post.remove");
        if (mAdapter.postImages != null && i >= 0 && i < mAdapter.postImages.size()) {
            mAdapter.postImages.remove(i);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Every branch needs the service's image list or draft, so results that arrive before the
     * connection are queued and replayed by serviceConnect. Request codes are resource ids, which
     * keeps them distinct from one another.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent info) {
        // done in serviceConnect()
        if (mConnection.serviceCenter() == null) {
            activityResultQueue.addLast(new Object[] { requestCode, resultCode, info });
            return;
        }
        
        // Accepted profile edit: the returned extras become the new profile. The pebble is then
        // rebuilt and applied again so the name and the other fields refresh from it.
        if (requestCode == R.string.edit_profile && resultCode == RESULT_OK && info != null
            && info.getExtras() != null) {
            // info should contain correct extras data
            mBundle = info.getExtras();
            Pebble p = getPebble();
            setPebble(p);
            
            if (info.getBooleanExtra("image0Changed", false)) {
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == R.string.edit_profile
                 && info != null && info.getExtras() != null) {
            
            // Even when the profile editor is cancelled, it may have changed image 0, so the main
            // image is refreshed if the editor says it did.
            if (info.getBooleanExtra("image0Changed", false)) {
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == R.id.post_location && resultCode == RESULT_OK && info != null
                 && info.getExtras() != null) {
            Bundle extras = info.getExtras();
            // intent may not contain location info
            GeoPoint p = null;
            if (extras.containsKey("latitude") && extras.containsKey("longitude")) {
                p = new GeoPoint(extras.getInt("latitude"), extras.getInt("longitude"));
            }
            // The picker's zoom level, 13 when absent, is kept on this activity's own intent.
            getIntent().putExtra("zoomLevel", extras.getInt("zoomLevel", 13));
            String text = extras.getString("address");
            setLocation(text, p);
        }
        else if ((requestCode == R.string.post_add_from_camera
                      || requestCode == R.string.post_image0_from_camera)
                     && resultCode == RESULT_OK && info != null && mAdapter.postImages != null) {
            // An older-style capture either answers with the CAMERA_CAPTURE action and a URI, or
            // carries a bitmap in its "data" extra. Replacing item 0 goes through set(0, …, true);
            // other captures are appended at the end.
            if (Defs.CAMERA_CAPTURE.getAction().equals(info.getAction())) {
                Uri uri = info.getData();
                if (requestCode == R.string.post_image0_from_camera) {
                    mAdapter.postImages.set(0, uri, true);
                } else {
                    mAdapter.postImages.add(mAdapter.postImages.size(), uri);
                }
            } else {
                Bitmap bmp = (Bitmap) info.getParcelableExtra("data");
                if (requestCode == R.string.post_image0_from_camera) {
                    mAdapter.postImages.set(0, bmp, true);
                } else {
                    mAdapter.postImages.add(mAdapter.postImages.size(), bmp);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
        else if ((requestCode == R.string.post_add_from_camera2 || requestCode == R.string.post_image0_from_camera2)
                     && resultCode == RESULT_OK) {
            // The capture target was chosen when the camera was launched. If no file appeared
            // there, a content URI returned by the camera is used instead, when one is given.
            Uri saveUri = getIntent().getParcelableExtra("captureImageSaveUri");
            if (saveUri != null) {
                try {
                    File f = new File(saveUri.getPath());
                    if (!f.exists()) {
                        Uri data = null;
                        if (info != null) {
                            data = info.getData();
                        }
                        if (data != null && "content".equals(data.getScheme())) {
                            saveUri = data;
                        }
                    }
                } catch (Exception e) {
                }
                // These request codes are accepted without checking that info is present or that
                // the list exists, unlike the other branches.
                if (requestCode == R.string.post_image0_from_camera2) {
                    mAdapter.postImages.set(0, saveUri, true);
                } else {
                    mAdapter.postImages.add(mAdapter.postImages.size(), saveUri);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
        else if ((requestCode == R.string.post_add_from_picture || requestCode == R.string.post_image0_from_picture)
                     && resultCode == RESULT_OK && info != null && mAdapter.postImages != null) {
            Uri uri = info.getData();
            // add to list
            if (requestCode == R.string.post_image0_from_picture) {
                mAdapter.postImages.set(0, uri, true);
            } else {
                mAdapter.postImages.add(mAdapter.postImages.size(), uri);
            }
            // notfiy adapter
            mAdapter.notifyDataSetChanged();
        }
        else if (requestCode == R.string.post_add_video_from_gallery
                 && resultCode == RESULT_OK && info != null && mAdapter.postImages != null) {
            Uri uri = info.getData();
            // A video is stored at index size, the end of the list, and only after it passes the
            // size check.
            if (checkVideoSize(uri)) {
                mAdapter.postImages.set(mAdapter.postImages.size(), uri, true);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == R.string.post_add_video_from_camera
                 && resultCode == RESULT_OK && info != null && mAdapter.postImages != null) {
            Uri uri = info.getData();
            if (checkVideoSize(uri)) {
                mAdapter.postImages.set(mAdapter.postImages.size(), uri, true);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == R.string.post_crop_image
                 && resultCode == RESULT_OK && info != null && mAdapter.postImages != null) {
            Bitmap image = info.getParcelableExtra("data");
            // The index saved by cropImage, with -1 when it is missing. The extra is removed once
            // a bitmap is applied, so a stale index cannot be reused.
            int i = getIntent().getIntExtra("imageIndex", -1);
            if (image != null && i >= 0) {
                if (i < mAdapter.postImages.size()) {
                    mAdapter.postImages.set(i, image, false);
                    mAdapter.notifyDataSetChanged();
                }
                getIntent().removeExtra("imageIndex");
            }
        }
        else if (requestCode == R.string.post_crop_image2
                 && resultCode == RESULT_OK && info != null && mAdapter.postImages != null) {
            int i = getIntent().getIntExtra("imageIndex", -1);
            try {
                // The crop that writes a file reports the output path through the result's action
                // string. The path is used only if that file exists.
                Uri saveUri = Uri.parse(info.getAction());
                File f = new File(saveUri.getPath());
                if (f.exists()) {
                    mAdapter.postImages.set(i, saveUri, false);
                    mAdapter.notifyDataSetChanged();
                    getIntent().removeExtra("imageIndex");
                }
            } catch (Exception e) {
                // crop-2 impossible, use default approach
                Bitmap image = info.getParcelableExtra("data");
                // Used when the action could not be parsed into a file; it falls back to an inline
                // bitmap, as in the basic crop.
                if (image != null && i >= 0) {
                    if (i < mAdapter.postImages.size()) {
                        mAdapter.postImages.set(i, image, false);
                        mAdapter.notifyDataSetChanged();
                    }
                    getIntent().removeExtra("imageIndex");
                }
            }
        }
        else if (requestCode == R.string.post_view_image && info != null && mAdapter.postImages != null) {
            // Only indexes that are still in range are acted upon. The viewer's result code
            // chooses the follow-up action.
            int index = info.getIntExtra("index", -1);
            if (mAdapter.postImages != null && index >= 0 && index < mAdapter.postImages.size()) {
                switch (resultCode) {
                case RESULT_OK:
                    break;
                case RESULT_CANCELED:
                    // Gallery position p shows item p + 1, so selecting index - 1 scrolls the
                    // strip to the image that was just viewed.
                    if (mGallery != null && index > 1) {
                        mGallery.setSelection(index - 1, false);
                    }
                    break;
                case R.string.post_add_caption:
                    removeImage(index);
                    break;
                case R.string.post_crop_image2:
                    cropImage(index);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, info);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item ids reuse the title string ids, and onOptionsItemSelected switches on the
        // same values.
        menu.add(0, R.string.post_post, 0, R.string.post_post).setIcon(android.R.drawable.ic_menu_send);
        menu.add(0, R.string.post_add_photo, 0, R.string.post_add_photo).setIcon(R.drawable.ic_menu_attachment);
        menu.add(0, R.string.post_discard, 0, R.string.post_discard).setIcon(android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Posting passes through three gates in order: service available, form valid, and all
        // images still present. If both title and story are empty, the user is first asked to
        // confirm; otherwise the consent warning comes first. Both dialogs end in uploadNow.
        case R.string.post_post:
            if (postService == null) {
                Toast.makeText(this, R.string.err_service_not_available, Toast.LENGTH_LONG).show();
            } else if (validateData()) {
                if (validateImages()) {
                    CharSequence title = mStoryTitle.getText();
                    CharSequence story = mStory.getText();
                    if (title.length() == 0 && story.length() == 0) {
                        showDialog(DLG_TITLE_AND_BODY_MISSING);
                    } else {
                        showDialog(DLG_BEFORE_POST);
                    }
                }
            }
            break;
        case R.string.post_add_photo:
            // Opens the same source chooser as the add-image button, including its check on the
            // image limit.
            mAddImage.performClick();
            break;
        case R.string.post_discard:
            cleanup(true);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Hides the keyboard, pushes the current fields into the service and stores the author. It
     * then starts the upload with a fresh PostStatus. The dialog is shown before bind because bind
     * calls exec at once, and exec writes into mPostingDialog.
     */
    public void uploadNow() {
        mSoftKeyboardCtrl.hide();
        
        Pebble p = getPebble();
        postService.setPebble(p);
        savePersonalInfo();
        
        postStatus = new PostStatus();
        postService.postPebble(postStatus);
        showDialog(DLG_POSTING);
        postStatus.bind(PostPebble.this);
    }
    
    /**
     * Colours the whole error message black before attaching it to the field.
     */
    private void setError(TextView tv, int postErrId) {
        String estring = getText(postErrId).toString();
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
        ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
        tv.setError(ssbuilder);
    }
    
    /**
     * Checks the image, then the profile name, then the address length (at most 100), then the
     * location. Each failed check marks its field, and focus goes to the first failing one. The
     * image check is skipped while the service is disconnected.
     */
    public boolean validateData() {
        boolean result = true;
        
        View focusTarget = null;
        String name = mBundle == null ? null : mBundle.getString("name");
        
        if (postService != null
            && postService.images().size() < 1) {
            // With no images, the hud is hidden and the hint text under the main image is shown.
            mImage0Hud.setVisibility(View.INVISIBLE);
            mImage0Text.setVisibility(View.VISIBLE);
            if (focusTarget == null) {
                focusTarget = mImage0;
            }
            result = false;
        }
        if (name == null || name.length() == 0) {
            mEditProfile.setFocusableInTouchMode(true);
            setError(mEditProfile, R.string.post_invalid_profile);
            if (focusTarget == null) {
                focusTarget = mEditProfile;
            }
            result = false;
        }
        if (!StringUtil.validateLength(mAddress, 100)) {
            mLocate.setFocusableInTouchMode(true);
            setError(mLocate, R.string.post_invalid_field_too_long);
            if (focusTarget == null) {
                focusTarget = mLocate;
            }
            result = false;
        }
        if (mLocation == null) {
            mLocate.setFocusableInTouchMode(true);
            // When both location checks fail, this message replaces the one set above, because
            // both are set on the same field.
            setError(mLocate, R.string.post_invalid_location);
            if (focusTarget == null) {
                focusTarget = mLocate;
            }
            result = false;
        }
        
        if (focusTarget != null) {
            focusTarget.requestFocus();
        }
        return result;
    }
    
    /**
     * Asks the service to discard the draft. On success mDiscard stops onPause from saving the
     * fields back, and goback finishes the screen with RESULT_CANCELED. A refusal only shows a
     * toast.
     */
    public void cleanup(boolean goback) {
        if (postService == null) {
            Toast.makeText(this, R.string.err_service_not_available, Toast.LENGTH_LONG).show();
        } else if (postService.clean()) {
            mDiscard = true;
            
            if (goback) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            Toast.makeText(this, R.string.err_rquest_reject, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Builds the upload object. The profile fields and the title are merged into the detail text
     * by TemplateUtil.join, followed by the story. The subject is the name, " - ", and the title;
     * it becomes "Untitled" when the title is empty, so name "Rex" with no title gives "Rex -
     * Untitled".
     */
    protected Pebble getPebble() {
        int categoryId = mBundle == null ? 0 : mBundle.getInt("category", 0);
        HashMap<String, String> p = new HashMap<String, String>();
        String name = mBundle == null ? null : mBundle.getString("name");
        p.put("Name", name);
        String kind = mBundle == null ? null : mBundle.getString("kind");
        p.put("Kind", kind);
        String age = mBundle == null ? null : mBundle.getString("age");
        p.put("Age", age);
        String gender = mBundle == null ? null : mBundle.getString("gender");
        p.put("Gender", gender);
        String hobbies = mBundle == null ? null : mBundle.getString("hobbies");
        p.put("Hobbies", hobbies);
        String author = mBundle == null ? null : mBundle.getString("author");
        
        String title = mStoryTitle.getText().toString();
        p.put("Title", title);
        String story = mStory.getText().toString();
        String address = mAddress;
        StringBuilder sb = new StringBuilder();
        if (name != null && name.length() != 0) {
            sb.append(name).append(" - ");
        }
        sb.append(title == null || title.length() == 0 ? "Untitled" : title);
        String subject = sb.toString();
        
        String detail = TemplateUtil.join(Defs.PET_FIELDS, p, story);
        
        Pebble pebble = new Pebble(
            null,
            0,
            categoryId,
            0l,
            null,
            author,
            null,
            null,
            null,
            address,
            location() == null ? EMPTY_LOCATION : location(),
            subject,
            detail,
            null,
            0,
            0
        );
        return pebble;
    }
    
    protected void setPebble(Pebble p) {
        if (p == null) {
            mBundle = new Bundle();
            mName.setText(null);
            mStoryTitle.setText(null);
            mStory.setText(null);
            setLocation(null, null);
        } else {
            mBundle = new Bundle();
            HashMap<String, String> kvs = new HashMap<String, String>();
            // The reverse of getPebble: it takes the profile fields and the title out of the
            // detail text into kvs and returns the remaining story text.
            String story = TemplateUtil.split(p.detail(), Defs.PET_FIELDS, kvs, false);
            String name = kvs.get("Name");
            mName.setText(name);
            if (name != null && name.length() > 0) {
                mEditProfile.setError(null);
            }
            
            mBundle.putInt("category", p.categoryId());
            mBundle.putString("name", kvs.get("Name"));
            mBundle.putString("kind", kvs.get("Kind"));
            mBundle.putString("age", kvs.get("Age"));
            mBundle.putString("gender", kvs.get("Gender"));
            mBundle.putString("hobbies", kvs.get("Hobbies"));
            
            mStoryTitle.setText(kvs.get("Title"));
            mStory.setText(story);
            
            mBundle.putString("author", p.author());
            GeoPoint geo = p.location();
            // (0,0) is the "no location" sentinel written by getPebble, so it is cleared rather
            // than shown as a real point.
            if (EMPTY_LOCATION.equals(geo)) {
                geo = null;
            }
            setLocation(p.address(), geo);
        }
    }
    
    /**
     * Starts an empty draft whose only field is the author, taken from the signed-in account's
     * display name, or null. It requires a connected service.
     */
    protected void initPebble() {
        mBundle = new Bundle();
        AccountService.AccountInfo ai = mConnection.serviceCenter().getAccountService().getAccountInfo();
        mBundle.putString("author", ai == null ? null : ai.displayName);
    }
    
    protected void savePersonalInfo() {
        SharedPreferences.Editor editor = mPrefs.edit();
        String author = mBundle == null ? null : mBundle.getString("author");
        // An author is stored only when it has at least two characters; otherwise the stored value
        // stays as it was.
        if (author != null && author.length() > 1) {
            editor.putString("author", author);
        }
        editor.commit();
    }
    
    /**
     * Recommends logging in, at most once per LOGIN_RECOMMANDED_INTERVAL.
     */
    protected void loginRecommanded() {
        // The time is recorded before the dialog is shown, so dismissing the dialog still counts.
        // A stored 0 (never prompted) always passes: the current time minus 0 is far above
        // 10,800,000.
        long now = System.currentTimeMillis();
        if (now - mPrefs.getLong("loginRecommanded", 0) > LOGIN_RECOMMANDED_INTERVAL) {
            mPrefs.edit().putLong("loginRecommanded", now).commit();
            showDialog(DLG_LOGIN_RECOMMANDED);
        }
    }
    
    /**
     * Removes every item whose media no longer exists, and shows one dialog if any were removed.
     * Without a list yet, it returns true and defers the check to serviceConnect.
     */
    public boolean validateImages() {
        boolean result = true;
        if (mAdapter.postImages != null) {
            for (int i = 0; i < mAdapter.postImages.size(); i++) {
                Uri uri = mAdapter.postImages.get(i);
                if (!exists(uri)) {
                    mAdapter.postImages.remove(i);
                    // Steps back one so the item that slid into slot i after removal is checked as
                    // well. For example, if items 1 and 2 are both missing, removing 1 moves 2
                    // into slot 1, which is then tested.
                    i--;
                    result = false;
                }
            }
            if (!result) {
                mAdapter.notifyDataSetChanged();
                showDialog(DLG_IMAGE_MISSING);
            }
        } else {
            // It returns true even though nothing was checked; the deferred check in
            // serviceConnect may still remove items later.
            result = true;
            validateImagesRequested = true;
        }
        return result;
    }
    
    private boolean exists(Uri uri) {
        boolean result = true;
        // Null, Uri.EMPTY and any scheme other than content or file count as existing. Uri.EMPTY
        // is compared by identity.
        if (uri != null && uri != Uri.EMPTY) {
            if ("content".equals(uri.getScheme())) {
                try {
                    InputStream ins = getContentResolver().openInputStream(uri);
                    if (ins != null) {
                        ins.close();
                    }
                } catch (FileNotFoundException e) {
                    // Only a "not found" answer from the content resolver counts as missing. Any
                    // other I/O error leaves the item in place.
                    result = false;
                } catch (IOException e) {
                }
            } else if ("file".equals(uri.getScheme())) {
                File f = new File(uri.getPath());
                result = f.exists();
            }
        }
        return result;
    }
    
    @Override
    public void serviceConnect(ServiceCenter services) {
        // The four steps run in a set order: fetch the services and maybe recommend a login; set
        // the title for edit or new mode; restore or start the draft; then replay queued results
        // and the deferred image check. The results must come after the draft, because a profile
        // result replaces mBundle.
        postService = services.getPostPebbleService();
        locationService = services.getLocationService();
        accountService = services.getAccountService();
        
        if (!accountService.isLogined()) {
            loginRecommanded();
        }
        
        if (postService.getEditInfo() != null) {
            // In edit mode the title comes from the edit info's save flag; a new story gets a
            // left-hand icon instead.
            setTitle(postService.getEditInfo().save ? R.string.post_pebble_new_story : R.string.post_pebble_edit);
        } else {
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_btn_round_plus_small);
        }
        
        Pebble pebble = postService.getPebble();
        if (pebble == null) {
            initPebble();
        } else {
            setPebble(pebble);
        }
        
        // handle backed activity call
        while (!activityResultQueue.isEmpty()) {
            // Re-enters onActivityResult, which now sees a connected service and handles each
            // result in full.
            Object[] obj = activityResultQueue.removeFirst();
            onActivityResult((Integer) obj[0], (Integer) obj[1], (Intent) obj[2]);
        }
        if (validateImagesRequested) {
            validateImages();
            validateImagesRequested = false;
        }
    }
    
    @Override
    public void serviceDisconnect() {
        // Clears the service references, so handlers that check for null show "service not
        // available" instead of calling a dead service.
        postService = null;
        locationService = null;
        accountService = null;
    }
    
    /**
     * Receives reverse-geocoding answers, possibly off the UI thread. An answer is shown only if
     * it belongs to the current point, compared as strings, and the user has not typed an address.
     * Answers for points chosen earlier are dropped.
     */
    private final Callback<Address> addressCallback = new Callback<Address>() {
        @Override
        public void call(final String key, final Address val) {
            if (key != null && mLocation != null && val != null
                && (mAddress == null || mAddress.length() <= 0) && key.equals(mLocation.toString())) {
                PostPebble.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLocate.setHint(null);
                        mLocate.setText(R.string.reverse_geocoding_hint);
                        mLocate.append(LocationServiceImpl.getPublicAddress(val));
                    }
                });
            }
        }
    };
    
    /**
     * Builds each dialog once per id. Later showDialog calls reuse the same instance, so listeners
     * in here must read fields at click time rather than capture values.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        case DLG_POSTING: {
            ProgressDialog pd = new ProgressDialog(this);
            dlg = pd;
            pd.setIndeterminate(true);
            pd.setMessage(getText(R.string.post_posting_ready));
            pd.setCancelable(true);
            // Cancelling the progress dialog does not stop anything directly; it sends the cancel
            // key to PostStatus, which cancels the running upload if it can.
            pd.setOnCancelListener(new OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (postStatus != null) {
                        postStatus.call("__cancel__", null);
                    }
                }
            });
            // Cached so PostStatus.exec can change the progress text, and so onResume knows
            // whether the dialog was ever built.
            mPostingDialog = pd;
            break; }
        case DLG_POST_SUCCESS: {
            Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.post_success_title);
            builder.setMessage(R.string.post_success_message);
            // Both buttons clear the draft without leaving via cleanup, then return RESULT_POSTED
            // with the intent that holds the posted pebble, and finish.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cleanup(false);
                    setResult(RESULT_POSTED, getIntent());
                    finish();
                }
            });
            builder.setNegativeButton(R.string.tell_friend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sharing failures, including a null pebble, are ignored so the screen still
                    // closes.
                    try {
                        Pebble p = getIntent().getParcelableExtra(POSTED_PEBBLE);
                        DetailView tmp = new DetailView(PostPebble.this);
                        try {
                            tmp.setPebble(p);
                        } catch (NullPointerException e) {
                        }
                        tmp.shareByEmail();
                    } catch (Exception e) {
                    }
                    cleanup(false);
                    setResult(RESULT_POSTED, getIntent());
                    finish();
                }
            });
            builder.setCancelable(false);
            dlg = builder.create();
            break; }
        // Three failure ids share one builder; only the message text differs.
        case DLG_POST_FAIL:
        case DLG_POST_FAIL_DATA:
        case DLG_POST_FAIL_NETWORK: {
            Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.post_fail_title);
            if (id == DLG_POST_FAIL_DATA) {
                builder.setMessage(R.string.post_fail_data);
            } else if (id == DLG_POST_FAIL_NETWORK) {
                builder.setMessage(R.string.post_fail_network);
            } else {
                builder.setMessage(R.string.post_fail);
            }
            builder.setNegativeButton(android.R.string.ok, AlertDialogs.EMPTY_CLICK_LISTENER);
            dlg = builder.create();
            break; }
        case DLG_LOGIN_RECOMMANDED: {
            Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_recommanded_title);
            builder.setMessage(R.string.login_recommanded_message);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (accountService == null) {
                        Toast.makeText(PostPebble.this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
                    } else {
                        accountService.login();
                    }
                }
            });
            builder.setNeutralButton(R.string.signup, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (accountService == null) {
                        Toast.makeText(PostPebble.this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
                    } else {
                        accountService.signup();
                    }
                }
            });
            builder.setNegativeButton(R.string.dismiss, AlertDialogs.EMPTY_CLICK_LISTENER);
            dlg = builder.create();
            break; }
        case DLG_BEFORE_POST: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning_important);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // Inflated against the gallery frame only for layout parameters; false keeps it
            // unattached, since the dialog owns the view.
            View warning = getLayoutInflater().inflate(R.layout.warning_parental_permission, mGalleryFrame, false);
            builder.setView(warning);
            builder.setPositiveButton(R.string.cont, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    uploadNow();
                }
            });
            builder.setNegativeButton(R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
            dlg = builder.create();
            break; }
        case DLG_TITLE_AND_BODY_MISSING: {
            // ask users to add story title or story text
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.post_title_and_story_missing_title);
            dlgBuilder.setMessage(R.string.post_title_and_story_missing_message);
            dlgBuilder.setIcon(android.R.drawable.ic_dialog_info);
            // OK posts anyway with the empty title and story; Cancel returns focus to the title
            // field.
            dlgBuilder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    uploadNow();
                }
            });
            dlgBuilder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mStoryTitle.requestFocus();
                }
            });
            dlg = dlgBuilder.create();
            break; }
        case DLG_IMAGE_MISSING:
            dlg = AlertDialogs.msgbox(this, R.string.post_image_missing, false);
            break;
        case DLG_TOO_MUCH_IMAGES:
            dlg = AlertDialogs.msgbox(this, R.string.post_too_much_images, false);
            break;
        case DLG_DISCARD_PEBBLE: {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.post_discard_pebble_title);
            dlgBuilder.setMessage(R.string.post_discard_pebble_message);
            dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            // Confirms leaving edit mode by discarding the draft through cleanup.
            dlgBuilder.setPositiveButton(android.R.string.yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cleanup(true);
                    finish();
                }
            });
            dlgBuilder.setNegativeButton(android.R.string.no, AlertDialogs.EMPTY_CLICK_LISTENER);
            dlg = dlgBuilder.create();
            break; }
        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The activity is detached before its state is saved, so no progress update reaches it
        // while it is being torn down.
        if (postStatus != null) {
            postStatus.unbind(PostPebble.this);
        }
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Reattaches to an upload still running from an earlier instance; bind redraws the
        // progress at once.
        if (postStatus != null) {
            postStatus.bind(PostPebble.this);
        }
    }
    
    @Override
    protected void onResume() {
        // Images may have been deleted while the screen was in the background, so the list is
        // checked each time the screen resumes.
        validateImages();
        
        super.onResume();
        
        // Reattaches to a running upload. The progress dialog is shown again only if this instance
        // has never built it.
        if (postStatus != null) {
            postStatus.bind(PostPebble.this);
            
            if (mPostingDialog == null) {
                showDialog(DLG_POSTING);
            }
        }
    }
    
    /**
     * Feeds the extra-image strip, every item after index 0, and keeps the main image view in step
     * with item 0 whenever it is notified. It also handles taps (open viewer) and long presses
     * (caption, crop or remove). Adapter position p always stands for list index p + 1.
     */
    public class ImageAdapter extends BaseAdapter implements Client,
                                             OnItemClickListener,
                                             OnItemLongClickListener {
        
        /**
         * The first-item object last shown in mImage0, compared by identity to avoid rebinding the
         * same item.
         */
        private Object image0;
        private LayoutInflater layoutInflater;
        public PostPebbleService postService;
        public PostPebbleService.ImageList postImages;
        
        public ImageAdapter() {
            super();
            layoutInflater = getLayoutInflater();
        }
        
        @Override
        public void serviceConnect(ServiceCenter services) {
            // Takes the image list from the service and redraws, which also binds item 0 into
            // mImage0.
            postService = services.getPostPebbleService();
            postImages = postService.images();
            notifyDataSetChanged();
        }
        
        @Override
        public void serviceDisconnect() {
            // Drops the list so that getCount returns 0 and mImage0 is cleared on the redraw.
            postService = null;
            postImages = null;
            notifyDataSetChanged();
        }
        
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            
            // Item 0 is the stored media object, or its URL when the list has none. If the item is
            // missing while one was shown, mImage0 is cleared. A new item is bound at index 0 and
            // its hint overlays are hidden; an identical item is left as it is.
            Object item = null;
            if (postImages != null && postImages.size() > 0) {
                item = postImages.get(0);
                if (item == null) {
                    item = postImages.getUrl(0);
                }
            }
            if ((item != null) || (image0 != null)) {
                if (item == null || item != image0) {
                    mImage0.setIndex(item == null ? null : 0);
                    if (item != null) {
                        mImage0Hud.setVisibility(View.INVISIBLE);
                        mImage0Text.setVisibility(View.INVISIBLE);
                    }
                    
                    image0 = item;
                }
            }
        }
        
        /**
         * Also shows the "add more" hint only when exactly one item exists, that is, when the main
         * image is set and the strip is empty.
         */
        @Override
        public int getCount() {
            if (mAddMorePicText != null && postImages != null) {
                mAddMorePicText.setVisibility(postImages.size() == 1 ? View.VISIBLE : View.GONE);
            }
            // Index 0 is left out of the strip, so 3 items give 2 positions, and 0 or 1 item gives
            // 0.
            return postImages == null ? 0 : Math.max(postImages.size() - 1, 0);
        }
        
        @Override
        public Object getItem(int position) {
            if (postImages == null) {
                return null;
            }
            // Falls back to the item's URL when no media object is stored for that slot.
            Object obj = postImages.get(position + 1);
            if (obj == null) {
                obj = postImages.getUrl(position + 1);
            }
            return obj;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = null;
            Object o = getItem(position);
            // Media items get a GalleryItem registered with the connector so it can load through
            // the service. Other items show the list's thumbnail and a video badge when the URI is
            // a video.
            if ((o instanceof Media)) {
                GalleryItem gi = null;
                if ((convertView instanceof GalleryItem)) {
                    gi = (GalleryItem) convertView;
                    iv = gi;
                }
                if (iv == null) {
                    gi = (GalleryItem) layoutInflater.inflate(R.layout.gallery_item, parent, false);
                    iv = gi;
                    mConnection.add(gi);
                }
                gi.setMedia((Media) o);
            } else {
                if (convertView instanceof ImageView) {
                    iv = (ImageView) convertView;
                }
                if (iv == null) {
                    iv = (ImageView) layoutInflater.inflate(R.layout.gallery_item, parent, false);
                }
                Bitmap bmp = postImages.getThumb(position + 1);
                iv.setImageBitmap(bmp);
                if (iv instanceof GalleryItem) {
                    boolean video = false;
                    try {
                        Uri uri = postImages.get(position + 1);
                        video = VideoUtil.isVideo(uri);
                    } catch (Exception e) {
                    }
                    ((GalleryItem) iv).setVideoBadge(video);
                }
            }
            return iv;
        }
        
        @Override
        public int getItemViewType(int position) {
            // URIs and everything else use separate recycle pools, matching the two types counted
            // by getViewTypeCount.
            return getItem(position) instanceof Uri ? 0 : 1;
        }
        
        @Override
        public int getViewTypeCount() {
            return 1 + 1;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the viewer on list index position + 1, skipping image 0, which is not in the
            // strip.
            viewImage(position + 1);
        }
        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            boolean cropable = false;
            try {
                // Crop is offered only for a non-video URI. Any failure, such as a disconnected
                // service, just leaves crop out of the menu.
                Uri uri = postService.images().get(position + 1);
                if (uri != null && !VideoUtil.isVideo(uri)) {
                    cropable = true;
                }
            } catch (Exception e) {
            }
            final boolean cropable0 = cropable;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(PostPebble.this);
            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
            Map<String, Object> item = new HashMap<String, Object>(2);
            item.put("label", getText(R.string.post_add_caption));
            item.put("icon", R.drawable.ic_menu_caption);
            list.add(item);
            if (cropable) {
                item = new HashMap<String, Object>(2);
                item.put("label", getText(R.string.post_crop_image));
                item.put("icon", android.R.drawable.ic_menu_crop);
                list.add(item);
            }
            item = new HashMap<String, Object>(2);
            item.put("label", getText(R.string.post_remove_image));
            item.put("icon", android.R.drawable.ic_menu_delete);
            list.add(item);
            
            SimpleAdapter adapter = new SimpleAdapter(PostPebble.this,
                list,
                R.layout.icon_list_item,
                new String[] { "label", "icon" },
                new int[] { android.R.id.text1, R.id.image });
            
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rows are caption (0), crop (1, only if cropable) and remove (last), so row 1
                    // means remove when there is no crop row.
                    if (which == 0) {
                        viewImage(position + 1, true);
                    } else if (which == 1) {
                        if (cropable0) {
                            cropImage(position + 1);
                        } else {
                            removeImage(position + 1);
                        }
                    } else if (which == 2) {
                        removeImage(position + 1);
                    }
                }
            });
            builder.show();
            return true;
        }
    }
    
    /**
     * Receives upload progress from the service and turns it into progress text or a result dialog
     * on whichever activity is bound. Updates that arrive while no activity is bound are only
     * stored; the latest one is replayed by bind through exec.
     */
    static class PostStatus implements Callback<PostPebbleService.PostPebbleStatus> {
        
        /**
         * The activity currently shown, or null between unbind and bind. Every call site passes
         * the current instance.
         */
        PostPebble activity;
        
        /**
         * Latest status from the service. It is kept across unbinding so a rebound activity can
         * show where the upload stands.
         */
        PostPebbleService.PostPebbleStatus status;
        
        /**
         * Runs on the UI thread. Each status maps to a progress message; DONE instead closes the
         * progress dialog, shows the outcome, logs it and clears both references, so the next bind
         * does nothing.
         */
        void exec() {
            if (activity != null && status != null) {
                CharSequence msg = null;
                switch (status.status()) {
                case PostPebbleService.PostPebbleStatus.NONE:
                    msg = activity.getText(R.string.post_posting);
                    break;
                case PostPebbleService.PostPebbleStatus.READY:
                    msg = activity.getText(R.string.post_posting_ready);
                    break;
                case PostPebbleService.PostPebbleStatus.UPLOAD_IMAGE:
                    String imageMessage = activity.getText(R.string.post_posting_image).toString();
                    // Counts from one for display: with 0 of 3 images posted, the text reads image
                    // 1 of 3.
                    imageMessage = imageMessage.replace("%1", String.valueOf(status.postedImages() + 1));
                    imageMessage = imageMessage.replace("%2", String.valueOf(status.totalImages()));
                    msg = imageMessage;
                    break;
                case PostPebbleService.PostPebbleStatus.UPLOAD_PEBBLE:
                    msg = activity.getText(R.string.post_posting_pebble);
                    break;
                case PostPebbleService.PostPebbleStatus.DONE:
                    // posting finished
                    try {
                        // The dialog may already be gone, for example after the user cancelled it,
                        // so a failure to dismiss it is ignored.
                        activity.dismissDialog(DLG_POSTING);
                    } catch (Exception e) {
                        // the posting dialog may already be gone
                    }
                    HashMap<String, String> param = new HashMap<String, String>(1);
                    String resultCode = null;
                    switch (status.resultCode()) {
                    case PostPebbleService.PostPebbleStatus.SUCCESS:
                        activity.getIntent().putExtra(POSTED_PEBBLE, status.postedPebble());
                        activity.showDialog(DLG_POST_SUCCESS);
                        resultCode = "success";
                        break;
                    case PostPebbleService.PostPebbleStatus.DATA_CHECK_FAILED:
                        activity.showDialog(DLG_POST_FAIL_DATA);
                        resultCode = "dataCheckFailed";
                        break;
                    case PostPebbleService.PostPebbleStatus.NETWORK_FAILED:
                        activity.showDialog(DLG_POST_FAIL_NETWORK);
                        resultCode = "networkFailed";
                        break;
                    case PostPebbleService.PostPebbleStatus.USER_CANCELED:
                        Toast.makeText(activity, R.string.post_canceled, Toast.LENGTH_LONG).show();
                        resultCode = "canceled";
                        break;
                    default:
                        activity.showDialog(DLG_POST_FAIL);
                        resultCode = "failed";
                    }
                    // Clearing the static reference ends the upload's link to the activity, so
                    // onResume no longer reopens the progress dialog.
                    status = null;
                    postStatus = null;
                    param.put("code", resultCode);
                    FlurryAgent.onEvent("post.result", param);
                    return;
                case PostPebbleService.PostPebbleStatus.UPLOAD_VIDEO:
                    if (status.eachUploadedTotal() > 0) {
                        String str = activity.getText(R.string.post_posting_video2).toString();
                        // Bytes shown in thousands using integer division: 2,500,000 of 4,000,000
                        // bytes reads 2500 of 4000.
                        str = str.replace("%1", String.valueOf(status.eachUploadedBytes() / 1000));
                        str = str.replace("%2", String.valueOf(status.eachUploadedTotal() / 1000));
                        msg = str;
                    } else {
                        msg = activity.getText(R.string.post_posting_video);
                    }
                    break;
                }
                // The dialog exists only if showDialog(DLG_POSTING) has run in this instance;
                // otherwise the message is computed but not shown.
                if (activity.mPostingDialog != null) {
                    activity.mPostingDialog.setMessage(msg);
                }
            }
        }
        
        @Override
        public void call(String key, final PostPebbleService.PostPebbleStatus val) {
            if ("__cancel__".equals(key)) {
                // Cancels only when the status object is also the running network task; otherwise
                // the cancel is ignored.
                if (status instanceof NetworkRunnable) {
                    ((NetworkRunnable) status).cancel();
                }
            } else {
                if (val != null) {
                    status = val;
                }
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exec();
                        }
                    });
                }
            }
        }
        
        /**
         * Attaches an activity and redraws at once with the stored status.
         */
        public synchronized void bind(PostPebble d) {
            activity = d;
            exec();
        }
        
        /**
         * The argument is not compared; any unbind detaches whichever activity is bound.
         */
        public synchronized void unbind(PostPebble d) {
            activity = null;
        }
    }
}
