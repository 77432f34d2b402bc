/*
 * Shows one pebble (a story with template fields, media, reviews and an edit history) in a
 * TabActivity whose detail, review and history tabs are built lazily by createTabContent and
 * switched only from code. The activity, its list adapters and several child views register with
 * mConnection as Client objects, take their services in serviceConnect and drop them in
 * serviceDisconnect, so most actions first check that a service is present. Posting a review,
 * deleting a review and deleting the pebble each report through a static status object that
 * outlives the activity instance: it is bound in onResume and onRestoreInstanceState, unbound in
 * onSaveInstanceState and onDestroy, and replays a result that arrived while unbound. Profile,
 * search, edit, location and delete actions hand control back to MainActivity through a result
 * code and finish(). Usage events go to FlurryAgent with the parameter map from describeFlurry.
 */
package org.telvolor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.PebbleHistoryClient;
import org.telvolor.client.PebbleHistoryService;
import org.telvolor.client.PostPebbleService;
import org.telvolor.client.ReviewClient;
import org.telvolor.client.ReviewService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.TranslateService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Review;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.BarcodeHelper;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.utils.TemplateUtil;
import org.telvolor.widget.DetailView;
import org.telvolor.widget.GalleryItem;
import org.telvolor.widget.HistoryListItem;
import org.telvolor.widget.LiteListView;
import org.telvolor.widget.PostReviewView;
import org.telvolor.widget.ReviewListItem;

/**
 * Implements TabContentFactory so each tab's view is inflated on demand by createTabContent, and
 * Client so the bound service center is delivered through serviceConnect.
 */
public class DetailActivity extends TabActivity implements TabHost.TabContentFactory, Client {
	/**
	 * Intent extra holding the Parcelable pebble; history navigation and rating updates write the
	 * current pebble back under this key, so getIntent() carries what is on screen.
	 */
	public static final String PEBBLE = "pebble";
	/**
	 * Set to the clicked history position; a value above zero hides edit and delete in
	 * onPrepareOptionsMenu. Position 0 stores 0, so the first history entry is treated like the
	 * current pebble there.
	 */
	public static final String HISTORY_INDEX = "historyIndex";
	public static final String TAB_NAME = "tabName";
	/**
	 * The three tab tags; dispatchKeyEvent, onPrepareOptionsMenu and the click handlers switch on
	 * these with setCurrentTabByTag.
	 */
	public static final String DETAIL = "detail";
	public static final String REVIEW = "review";
	public static final String HISTORY = "history";
	/**
	 * Largest number of reviews in the detail tab's preview list; with 7 loaded reviews the
	 * preview shows 3 of them plus a READ_ALL row.
	 */
	public static final int REVIEW_PREVIEW_COUNT = 3;
	/**
	 * Result extra set by checkFavouriteOn when the pebble became a favourite while this screen
	 * was open.
	 */
	public static final String ADD_FAVOURITE = "addFavourite";
	
	/**
	 * Managed dialog ids for showDialog and onCreateDialog; the static status classes use the
	 * in-progress and failure ids to close or report from outside the dialog code.
	 */
	private static final int DLG_POST_REVIEW = 1;
	private static final int DLG_POSTING = 2;
	private static final int DLG_POST_FAILED = 3;
	private static final int DLG_DELETING_REVIEW = 5;
	private static final int DLG_DELETE_REVIEW_FAILED = 6;
	private static final int DLG_DELETE_CONFIRM = 11;
	private static final int DLG_DELETING = 12;
	private static final int DLG_DELETE_FAILED = 13;
	
	// Placeholder items shown in the review and history lists.
	private static final Object LOADING = new Object();
	/**
	 * POST_REVIEW and READ_ALL appear only in PreviewReviewAdapter; like LOADING they are compared
	 * by identity, never by content.
	 */
	private static final Object POST_REVIEW = new Object();
	private static final Object READ_ALL = new Object();
	
	/**
	 * Passed to bindService and used as the registry of Client objects that receive the services
	 * once connected.
	 */
	private final ServiceCenterConnector mConnection = new ServiceCenterConnector();
	/**
	 * Created on the main thread, so runnables posted to it run on the UI thread; used to poll
	 * until a re-shown review dialog is visible.
	 */
	private final Handler mHandler = new Handler();
	
	private TabHost mTabHost;
	private BarcodeHelper mBarcode;
	private DetailView mDetailView;
	private View mFullImage;
	private Button mTranslateBtn;
	
	private View mMoreStories;
	/**
	 * Toggled from the options menu and cleared by Back on the review tab; while true a review
	 * click asks to delete it, and each ReviewListItem is drawn in delete mode.
	 */
	private boolean mIsDeleteReviewMode;
	/**
	 * Static so a pending operation survives the activity being recreated; each holds its result
	 * until some activity instance binds and applies it.
	 */
	static PostReviewStatus postReviewStatus = null;
	static DeleteReviewStatus deleteReviewStatus = null;
	
	/**
	 * Weak so setReview can refresh the dialog's view without keeping that view alive after the
	 * dialog is gone.
	 */
	private WeakReference<PostReviewView> mReviewView;
	private ListView mReviewList;
	private View mReviewEmpty;
	private ListView mHistoryList;
	private View mHistoryEmpty;
	private LiteListView mPreviewReviewList;
	private Gallery mGallery;
	private ListView mListGallery;
	
	private UserDataCenter mUserDataCenter;
	private ReviewService mReviewService;
	private PostPebbleService mPebbleService;
	private AccountService mAccountService;
	private TranslateService mTranslateService;
	private ReviewAdapter mReviewAdapter;
	private HistoryAdapter mHistoryAdapter;
	private PreviewReviewAdapter mPreviewReviewAdapter;
	private ImageAdapter mGalleryAdapter;
	
	/**
	 * Package-private so DeleteStatus can return it; replaced by HistoryAdapter.onItemClick and by
	 * rating updates in userDataListener.
	 */
	Pebble mPebble;
	/**
	 * Draft review kept across re-showing the post dialog and across saved instance state; cleared
	 * on a successful post or a cancelled dialog.
	 */
	private Review mReview;
	/**
	 * Non-null while a review delete is pending, which makes deleteReview ignore further requests;
	 * DeleteReviewStatus clears it.
	 */
	Review mDeletingReview;
	
	/**
	 * Both null when no translation is shown; a non-null mTranslateTitle means the translated text
	 * is displayed and switches the translate button to its "off" action.
	 */
	private String mTranslateBody;
	private String mTranslateTitle;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_content);

        View tabs = findViewById(android.R.id.tabs);
        // The tab bar is hidden; tabs change only through setCurrentTabByTag calls in this class.
        tabs.setVisibility(View.GONE);

        Intent intent = getIntent();
        if (intent != null) {
        	// mPebble stays null when the activity has no intent; describeFlurry, ImageAdapter and
        	// checkFavouriteOn handle that case.
        	mPebble = intent.getParcelableExtra(PEBBLE);
        }
        
        mBarcode = new BarcodeHelper(this);
        
        mTabHost = getTabHost();
        // Each tab uses this activity as its content factory, so createTabContent receives the tag
        // as its name.
        mTabHost.addTab(
        		mTabHost.newTabSpec(DETAIL)
        				.setIndicator(getString(R.string.detail_detail))
        				.setContent(this));
        mTabHost.addTab(
        		mTabHost.newTabSpec(REVIEW)
        				.setIndicator(getString(R.string.detail_review))
        				.setContent(this));
        mTabHost.addTab(
        		mTabHost.newTabSpec(HISTORY)
        				.setIndicator(getString(R.string.detail_history))
        				.setContent(this));

        // Registered before binding so the activity is among the clients when the connection
        // arrives.
        mConnection.add(this);
        bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onDestroy() {
    	// When finishing, no later instance will rebind, so the pending status drops its reference
    	// to this activity.
    	if (isFinishing()) {
    		if (postReviewStatus != null) {
    			postReviewStatus.unbind(this);
    		} else if (deleteStatus != null) {
    			deleteStatus.unbind(this);
    		}
    	}
        
    	// Clients are told explicitly because unbindService does not deliver onServiceDisconnected
    	// to the connection.
    	mConnection.serviceDisconnect();
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Sessions span the visible period: opened in onStart, closed in onStop.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
    /**
     * Base event parameters for every detail event; empty when no pebble is loaded, and callers
     * add event-specific keys such as "by" or "image0".
     */
    public HashMap<String, String> describeFlurry() {
    	HashMap<String, String> map = new HashMap<String, String>(3);
    	if (mPebble != null) {
    		map.put("category", mPebble.categoryIdHex());
    		map.put("rating", String.valueOf(mPebble.ratingPositive()));
    		map.put("medias", String.valueOf(mPebble.medias() == null ? 0 : mPebble.medias().size()));
    		map.put("hasVideo", String.valueOf(mPebble.hasVideo()));
    	}
    	return map;
    }

	/**
	 * Called by the TabHost the first time a tab's content is needed; each branch stores its views
	 * in fields used elsewhere, and an unknown name yields null.
	 */
	public View createTabContent(String name) {
    	View view = null;
    	if (DETAIL.equals(name)) {
    		view = getLayoutInflater().inflate(R.layout.detail, null);
    		mDetailView = (DetailView) view.findViewById(R.id.detail_view);
    		mDetailView.setOnAddressClickListener(addressClickListener);
    		
    		mTranslateBtn = (Button) mDetailView.findViewById(R.id.detail_translate);
    		mTranslateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts as a toggle: with no translation shown it requests one, otherwise it
					// clears the translation and restores the button label.
					if (mTranslateService != null) {
						if (mTranslateTitle == null) {
							String transText = null;
							if (mPebble != null) {
								HashMap<String, String> m = new HashMap<String, String>();
								// split returns the story body and fills m with the template
								// fields, including "Title".
								String story = TemplateUtil.split(mPebble.detail(), Defs.PET_FIELDS, m, false);
				        		String title = m.get("Title");
				            	if (title == null) title = "";
				            	// Title and story are joined by a blank line so translateListener
				            	// can split the translation back at the first "\n\n"; title "Rex"
				            	// and story "Good dog" give "Rex\n\nGood dog".
				            	transText = new StringBuilder().append(title).append("\n\n").append(story).toString();
				            }
				            if (transText != null) {
				            	// A null return is treated as work in progress and only shows a
				            	// toast; a non-null text is passed straight to translateListener
				            	// with the same key, as if it had arrived later.
				            	String txt = mTranslateService.translate(transText, translateListener);
				            	if (txt == null) {
				            		Toast.makeText(DetailActivity.this, R.string.translating, Toast.LENGTH_LONG).show();
				            	} else {
				            		translateListener.call(transText, txt);
				            	}
				            }
						} else {
							mTranslateTitle = null;
							mTranslateBody = null;
							mDetailView.setTranslation(null, null);
							mTranslateBtn.setText(R.string.detail_translate);
						}
					}
				}
    		});
    		
    		mConnection.add(mDetailView);
    		mDetailView.setPebble(mPebble);
    		// Reapplies a translation already held when this tab's view is rebuilt.
    		if (mTranslateTitle != null) {
    			mDetailView.setTranslation(mTranslateTitle, mTranslateBody);
    		}
    		
    		mFullImage = mDetailView.findViewById(R.id.detail_full_image);
    		// The full image is media 0, so it opens the gallery at index 0; gallery items open at
    		// position + 1. The request code is matched in onActivityResult.
    		mFullImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Defs.IMAGE_GALLERY);
					intent.putExtra(PEBBLE, mPebble);
					intent.putExtra("index", 0);
					startActivityForResult(intent, R.string.detail_menu_gallery);
					
					HashMap<String, String> map = describeFlurry();
					map.put("image0", String.valueOf(true));
					FlurryAgent.onEvent("detail.image", map);
				}
			});
    		
    		mMoreStories = mDetailView.findViewById(R.id.detail_more_story);
    		// Jumps to the history tab, whose list is the pebble's earlier versions.
    		mMoreStories.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTabByTag(HISTORY);
					FlurryAgent.onEvent("detail.history", describeFlurry());
				}
			});
    		
    		mPreviewReviewList = (LiteListView) mDetailView.findViewById(R.id.detail_preview_review);
    		
    		mGallery = (Gallery) view.findViewById(R.id.gallery);
    		mListGallery = (ListView) view.findViewById(R.id.list_gallery);
    		
    		// The preview list is wired only when the layout shows it; it shares mReviewAdapter
    		// with the review tab so both read the same ReviewClient, and whichever tab is built
    		// first creates that adapter.
    		if (mPreviewReviewList.getVisibility() != View.GONE) {
    			if (mReviewAdapter == null) {
        			mReviewAdapter = new ReviewAdapter();
            		mConnection.add(mReviewAdapter);
        		}
        		if (mPreviewReviewAdapter == null) {
            		// Registers itself as an observer of mReviewAdapter, so preview rows refresh
            		// whenever the review list changes.
            		mPreviewReviewAdapter = new PreviewReviewAdapter(mReviewAdapter);
            	}
        		mPreviewReviewList.setAdapter(mPreviewReviewAdapter);
        		mPreviewReviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mPreviewReviewAdapter.onClick(position);
					}
				});
    		}
    		
    		// One ImageAdapter serves both galleries; it reads mPebble on every call, so it stays
    		// valid when mPebble is replaced.
    		if (mGalleryAdapter == null) {
    			mGalleryAdapter = new ImageAdapter();
    		}
    		// The layout may contain only one of the two gallery views, hence the null checks on
    		// each use.
    		if (mGallery != null) mGallery.setAdapter(mGalleryAdapter);
    		if (mListGallery != null) mListGallery.setAdapter(mGalleryAdapter);
    		if (mGalleryClickListener == null) {
    			mGalleryClickListener = new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					Intent intent = new Intent(Defs.IMAGE_GALLERY);
    					intent.putExtra(PEBBLE, mPebble);
    					// Adapter positions skip media 0, so adding one turns the position into an
    					// index among all medias.
    					intent.putExtra("index", position + 1);
    					startActivityForResult(intent, R.string.detail_menu_gallery);
    					
    					HashMap<String, String> map = describeFlurry();
    					map.put("image0", String.valueOf(false));
    					FlurryAgent.onEvent("detail.image", map);
    				}
    			};
    		}
    		if (mGallery != null) mGallery.setOnItemClickListener(mGalleryClickListener);
    		if (mListGallery != null) mListGallery.setOnItemClickListener(mGalleryClickListener);
    		// In portrait the gallery starts at position min(count - 1, 2): 5 items select
    		// position 2, 2 items select position 1. With no items beyond the full image both
    		// galleries are hidden.
    		if (mGalleryAdapter.getCount() > 0) {
				Configuration cfg = getResources().getConfiguration();
				if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
					int initPos = Math.min(mGalleryAdapter.getCount() - 1, 2); 
					if (mGallery != null) mGallery.setSelection(initPos);
				}
			} else {
				if (mGallery != null) mGallery.setVisibility(View.GONE);
				if (mListGallery != null) mListGallery.setVisibility(View.GONE);
			}
    	} else if (REVIEW.equals(name)) {
    		view = getLayoutInflater().inflate(R.layout.review_list_frame, null);
    		mReviewList = (ListView) view.findViewById(R.id.list1);
    		mReviewEmpty = view.findViewById(R.id.empty);
    		
    		if (mReviewAdapter == null) {
    			mReviewAdapter = new ReviewAdapter();
        		mConnection.add(mReviewAdapter);
    		}
    		mReviewList.setAdapter(mReviewAdapter);
    		// ReviewAdapter is also the item click listener, which routes review rows to
    		// onReviewClick and ignores the loading row.
    		mReviewList.setOnItemClickListener(mReviewAdapter);
    		
    		view.findViewById(R.id.add_comment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DLG_POST_REVIEW);
					HashMap<String, String> map = new HashMap<String, String>(2);
					map = describeFlurry();
					map.put("fromPreviewReview", String.valueOf(false));
					FlurryAgent.onEvent("detail.postReview", map);
				}
			});
    		TextView reviewTitle = (TextView)view.findViewById(R.id.title);
    		HashMap<String, String> map = new HashMap<String, String>();
    		// The "Name" template field fills "%1" in the header string; a missing or empty name
    		// uses the header variant without a name.
    		TemplateUtil.split(mPebble.detail(), Defs.PET_FIELDS, map,
    				false);
    		if( (map.get("Name") != null) && (map.get("Name").length()> 0)){
    			String sh = getText(R.string.detail_review_header).toString();
    			sh = sh.replace("%1", map.get("Name"));
    			reviewTitle.setText(sh);
    		}else{
    			reviewTitle.setText(R.string.detail_review_header_null);
    		}
    	} else if (HISTORY.equals(name)) {
    		view = getLayoutInflater().inflate(R.layout.history_list_frame, null);
    		mHistoryList = (ListView) view.findViewById(R.id.list1);
    		mHistoryEmpty = view.findViewById(R.id.empty);
    		
    		if (mHistoryAdapter == null) {
    			mHistoryAdapter = new HistoryAdapter();
        		mConnection.add(mHistoryAdapter);
    		}
    		mHistoryList.setAdapter(mHistoryAdapter);
    		// HistoryAdapter handles its own clicks, loading the chosen version into the detail
    		// tab.
    		mHistoryList.setOnItemClickListener(mHistoryAdapter);
    		TextView reviewTitle = (TextView)view.findViewById(R.id.title);
    		HashMap<String, String> map = new HashMap<String, String>();
    		TemplateUtil.split(mPebble.detail(), Defs.PET_FIELDS, map,
    				false);
    		if( (map.get("Name") != null) && (map.get("Name").length()> 0)){
    			String sh = getText(R.string.detail_history_header).toString();
    			sh = sh.replace("%1", map.get("Name"));
    			reviewTitle.setText(sh);
    		}else{
    			reviewTitle.setText(R.string.detail_history_header_null);
    		}
    	}
		return view;
    }
    
    /**
     * Caches each service for the action handlers and listens for user data changes such as rating
     * updates.
     */
    public void serviceConnect(ServiceCenter services) {
    	mUserDataCenter = services.getUserDataCenter();
    	mReviewService = services.getReviewService();
    	mPebbleService = services.getPostPebbleService();
    	mAccountService = services.getAccountService();
    	mTranslateService = services.getTranslateService();
    	
    	mUserDataCenter.addOnDataChangedListener(userDataListener, false);
    	
    	Intent intent = getIntent();
    	// Records whether the pebble was a favourite on the first connection only;
    	// checkFavouriteOn later compares against this value.
    	if (mPebble != null && (intent.getExtras() == null || !intent.getExtras().containsKey("origFavouriteOn"))) {
    		intent.putExtra("origFavouriteOn", mUserDataCenter.isFavourite(mPebble.uuid()));
    	}
    }
    
    /**
     * The nulled fields are what the action handlers test to report that the service is not
     * available.
     */
    public void serviceDisconnect() {
    	mUserDataCenter.removeOnDataChangedListener(userDataListener);
    	
    	mUserDataCenter = null;
    	mReviewService = null;
    	mPebbleService = null;
    	mAccountService = null;
    	mTranslateService = null;
    }
    
    /**
     * True when the pebble's positive uid equals the signed-in account's uid, or when the user
     * data center lists its uuid as one of the user's posts; false otherwise, including when the
     * user data center is not connected.
     */
    public boolean isMyPebble() {
    	boolean result = true;
    	if (this.mPebble.uidInt() > 0 && mAccountService != null) {
    		AccountService.AccountInfo ai = mAccountService.getAccountInfo();
    		if (ai != null && this.mPebble.uid().equals(ai.uid)) {
    			return result;
    		}
    	}
    	if (mUserDataCenter == null || !mUserDataCenter.isMyPost(this.mPebble.uuid())) {
    		result = false;
    	}
    	return result;
    }
    
    /**
     * In delete mode a click confirms and deletes; otherwise the review's author or the pebble's
     * owner gets a choice of profile or delete, and anyone else goes straight to the profile.
     */
    public void onReviewClick(final Review review) {
		if (mIsDeleteReviewMode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
			builder.setTitle(R.string.detail_review_delete_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.detail_review_delete_message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteReview(review);
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					AlertDialogs.EMPTY_CLICK_LISTENER);
			builder.show();
		} else {
			boolean isMyPebble = isMyPebble();
			
			boolean isMyReview = false;
			// Only reviews with a positive uid belong to an account, so anonymous reviews never
			// count as the current user's.
			if (review.uidInt() > 0) {
				String myUid = null;
				if (mAccountService != null) {
					AccountService.AccountInfo ai = mAccountService.getAccountInfo();
					if (ai != null) {
						myUid = ai.uid;
					}
				}
				// With no account info myUid stays null and equals returns false.
				if (review.uid().equals(myUid)) {
					isMyReview = true;
				}
			}
			
			if (isMyReview || isMyPebble) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
				builder.setTitle(R.string.detail_review_title);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				String[] labels = new String[] {
						getString(R.string.detail_review_view_profile),
						getString(R.string.detail_review_delete) 
						};
				builder.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// A uid of 0 only shows the toast, since startProfileActivity does
							// nothing for such reviews.
							if (review.uidInt() == 0) {
								Toast.makeText(DetailActivity.this, R.string.detail_review_no_profile, Toast.LENGTH_SHORT).show();
							}
							startProfileActivity(review);
						} else {
							deleteReview(review);
						}
					}
				});
				builder.show();
			} else {
				startProfileActivity(review);
			}
		}
    }
    
    /**
     * Only one review delete runs at a time: a request made while mDeletingReview is set is
     * ignored.
     */
    public void deleteReview(Review review) {
    	if (mDeletingReview == null) {
    		mDeletingReview = review;
    		if (mReviewService == null) {
    			AlertDialogs.msgbox(DetailActivity.this, R.string.err_service_not_available);
    		} else {
    			// The status exists before the request is sent, and the progress dialog is shown
    			// before bind so that a result already stored can dismiss it.
    			deleteReviewStatus = new DeleteReviewStatus();
    			mReviewService.deleteReview(mPebble, mDeletingReview, deleteReviewStatus);
    			showDialog(DLG_DELETING_REVIEW);
    			deleteReviewStatus.bind(DetailActivity.this);
    			HashMap<String, String> map = new HashMap<String, String>(1);
    			map.put("isMyPebble", String.valueOf(isMyPebble()));
    			FlurryAgent.onEvent("review.delete", map);
    		}
    	}
    }
    
    /**
     * Does not open a profile itself; returns uid and name to MainActivity with RESULT_PROFILE and
     * closes this screen.
     */
    public void startProfileActivity(String uid, String name) {
    	Intent intent = new Intent();
		intent.putExtra("uid", uid);
		intent.putExtra("name", name);
		setResult(MainActivity.RESULT_PROFILE, intent);
		finish();
    }
    
    public void startProfileActivity(Review review) {
    	// Reviews without a positive uid have no profile, so nothing happens for them.
    	if (review.uidInt() > 0) {
    		startProfileActivity(review.uid(), review.author());
    		FlurryAgent.onEvent("review.profile");
    	}
    }
    
    @Override
    public boolean onSearchRequested() {
    	// Search is handed to MainActivity; returning false shows no search UI here.
    	setResult(MainActivity.RESULT_SEARCH);
    	finish();
    	return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Menu item ids reuse string resource ids, which lets onOptionsItemSelected switch on the
    	// same R.string constants.
    	menu.add(0, R.string.detail_menu_gallery, 0, R.string.detail_menu_gallery)
    			.setIcon(android.R.drawable.ic_menu_gallery);
    	SubMenu shareMenu =menu.addSubMenu(0, R.string.share, 0, R.string.share)
				.setIcon(android.R.drawable.ic_menu_share);
    	shareMenu.add(0, R.string.share_by_email, 0, R.string.share_by_email);
    	shareMenu.add(0, R.string.share_by_sms, 0, R.string.share_by_sms);
    	menu.add(0, R.string.detail_menu_review_post, 0, R.string.detail_menu_review_post)
				.setIcon(R.drawable.ic_menu_addcomment);
    	// Ownership may be unknown before services connect, so onPrepareOptionsMenu adds this item
    	// later if needed.
    	if (isMyPebble()) {
    		menu.add(0, R.string.detail_menu_review_delete, 0, R.string.detail_menu_review_delete)
    				.setIcon(R.drawable.ic_menu_delete_comment);
    	}
    	menu.add(0, R.string.detail_menu_new_story, 0, R.string.detail_menu_new_story)
				.setIcon(R.drawable.ic_menu_new_story);
    	menu.add(0, R.string.detail_menu_edit, 0, R.string.detail_menu_edit)
    			.setIcon(android.R.drawable.ic_menu_edit);
    	menu.add(0, R.string.detail_menu_delete, 0, R.string.detail_menu_delete)
    			.setIcon(android.R.drawable.ic_menu_delete);
    	menu.add(0, R.string.barcode, 0, R.string.barcode)
				.setIcon(R.drawable.ic_menu_show_barcode);
    	menu.add(0, R.string.mark_spam, 0, R.string.mark_spam)
    			.setIcon(R.drawable.ic_menu_mark_spam);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean isMyPebble = isMyPebble();
    	boolean inDetail = DETAIL.equals(mTabHost.getCurrentTabTag());
    	boolean inReview = REVIEW.equals(mTabHost.getCurrentTabTag());
    	boolean inHistory = HISTORY.equals(mTabHost.getCurrentTabTag());
    	
    	boolean hasGallery = false;
		if (mPebble != null && mPebble.medias() != null && mPebble.medias().size() > 0) {
			hasGallery = true;
		}
		
		boolean historyPebble = false;
		// A positive HISTORY_INDEX marks an older version, for which edit and delete are hidden.
		if (getIntent().getIntExtra(HISTORY_INDEX, 0) > 0) {
			historyPebble = true;
		}
		
    	menu.findItem(R.string.detail_menu_gallery)
    			.setVisible(inDetail && hasGallery);
    	menu.findItem(R.string.detail_menu_new_story)
    			.setVisible((inDetail || inHistory) && isMyPebble);
    	menu.findItem(R.string.detail_menu_edit)
    			.setVisible(inDetail && isMyPebble && !historyPebble);
    	menu.findItem(R.string.detail_menu_delete)
    			.setVisible(inDetail && isMyPebble && !historyPebble);
    	menu.findItem(R.string.share)
    			.setVisible(inDetail || inHistory);
    	menu.findItem(R.string.barcode)
    			.setVisible((inDetail || inHistory) && mBarcode.isBarcodeScannerInstalled());
    	menu.findItem(R.string.mark_spam)
    			.setVisible(inDetail && !isMyPebble);
    	// Added lazily because isMyPebble can become true after the menu was first created; the
    	// title shows whether selecting it enters or leaves delete mode.
    	if (isMyPebble) {
    		if (menu.findItem(R.string.detail_menu_review_delete) == null) {
    			menu.add(0, R.string.detail_menu_review_delete, 0, R.string.detail_menu_review_delete)
    					.setIcon(R.drawable.ic_menu_delete_comment);
    		}
    		menu.findItem(R.string.detail_menu_review_delete)
    				.setVisible(inReview);
    		menu.findItem(R.string.detail_menu_review_delete)
					.setTitle(mIsDeleteReviewMode ? R.string.detail_menu_review_stop_delete
							: R.string.detail_menu_review_delete);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.string.detail_menu_gallery:
			{
				Intent intent = new Intent(Defs.IMAGE_GALLERY);
				intent.putExtra(PEBBLE, mPebble);
				// The position is passed only when a gallery exists and reports a selection. Like
				// a gallery item click, it is shifted by one into an index of all medias.
				int position = -1; 
				if (mGallery != null)
					position = mGallery.getSelectedItemPosition();
				// When both gallery views exist, the list gallery's selection wins.
				if (mListGallery != null)
					position = mListGallery.getSelectedItemPosition();
				if (position != -1) {
					intent.putExtra("index", position + 1);
				}
				startActivityForResult(intent, R.string.detail_menu_gallery);
				
				HashMap<String, String> map = describeFlurry();
				map.put("image0", String.valueOf(true));
				FlurryAgent.onEvent("detail.image", map);
				handled = true;
			}
			break;
		case R.string.detail_menu_edit:
			if (mConnection.serviceCenter() == null || mUserDataCenter == null) {
				Toast.makeText(
						DetailActivity.this,
						R.string.err_service_not_available,
						Toast.LENGTH_SHORT).show();
				handled = true;
				break;
			}
			FlurryAgent.onEvent("detail.editStory", describeFlurry());
			// Editing needs the post token stored for the user's own post; without one the item is
			// consumed and nothing happens.
			String token = mUserDataCenter.getMyPostToken(mPebble.uuid());
			if (token == null) {
				handled = true;
				break;
			}
			// The post service is cleared, then filled with the pebble, every media in order and
			// the edit info; MainActivity acts on RESULT_EDIT.
			PostPebbleService postService = mConnection.serviceCenter()
					.getPostPebbleService();
			postService.clean();
			postService.setPebble(mPebble);
			if (mPebble.medias() != null) {
				int index = 0;
				for (Media media : mPebble.medias()) {
					postService.images().add(index++, media);
				}
			}
			PebbleServer.EditInfo edit = new PebbleServer.EditInfo(
					mPebble.uuid(), mPebble.tileId(), token);
			postService.setEditInfo(edit);
			setResult(MainActivity.RESULT_EDIT);
			finish();
			handled = true;
			break;
		case R.string.detail_menu_new_story:
			if (mConnection.serviceCenter() == null || mUserDataCenter == null) {
				Toast.makeText(
						DetailActivity.this,
						R.string.err_service_not_available,
						Toast.LENGTH_SHORT).show();
				handled = true;
				break;
			}
			FlurryAgent.onEvent("detail.newStory", describeFlurry());
			String myToken = mUserDataCenter.getMyPostToken(mPebble.uuid());
			if (myToken == null) {
				handled = true;
				break;
			}
			HashMap<String, String> pairs = new HashMap<String, String>();
			// The story body returned by split is not used: the detail is rebuilt from the
			// template fields minus "Title" with an empty story, so the new story starts with only
			// the pet fields.
			String detail = TemplateUtil.split(mPebble.detail(),
					Defs.PET_FIELDS, pairs, false);
			pairs.remove("Title");
			detail = TemplateUtil.join(Defs.PET_FIELDS, pairs, "");
			
			ArrayList<Media> medias = null;
			if (mPebble.medias() != null && mPebble.medias().size() != 0) {
				// Only the first media is carried into the new story.
				medias = new ArrayList<Media>(Arrays.asList(mPebble.medias().get(0)));
			}
			Pebble p = new Pebble(mPebble.uuid(), mPebble.tileId(),
					mPebble.categoryId(), mPebble.createTime(), mPebble.uid(),
					mPebble.author(), mPebble.email(), mPebble.url(), mPebble
							.tel(), mPebble.address(), mPebble.location(), "",
					detail, medias,
					mPebble.ratingPositive(), mPebble.ratingNegative());
			
			postService = mConnection.serviceCenter().getPostPebbleService();
			postService.clean();
			postService.setPebble(p);
			if (p.medias() != null) {
				int index = 0;
				for (Media media : p.medias()) {
					postService.images().add(index++, media);
				}
			}
			// Differs from the edit case only by the trailing true, which marks the post as a new
			// story on the same pebble.
			edit = new PebbleServer.EditInfo(mPebble.uuid(), mPebble.tileId(),
					myToken, true);
			postService.setEditInfo(edit);
			setResult(MainActivity.RESULT_EDIT);
			finish();
			handled = true;
			break;
		case R.string.detail_menu_delete:
			// The pebble is deleted only after the confirmation dialog's OK.
			showDialog(DLG_DELETE_CONFIRM);
			FlurryAgent.onEvent("detail.deleteStory", describeFlurry());
			handled = true;
			break;
		case R.string.detail_menu_review_post:
			// Switches to the review tab first so the new review appears in the full list behind
			// the dialog.
			mTabHost.setCurrentTabByTag(REVIEW);
			showDialog(DLG_POST_REVIEW);
			HashMap<String, String> map = describeFlurry();
			map.put("fromPreviewReview", String.valueOf(false));
			FlurryAgent.onEvent("detail.postReview", map);
			handled = true;
			break;
		case R.string.detail_menu_review_delete:
			// Toggles delete mode; notifying the adapter redraws every row with the new mode.
			if (mIsDeleteReviewMode) {
				mIsDeleteReviewMode = false;
				if (mReviewAdapter != null) mReviewAdapter.notifyDataSetChanged();
			} else {
				mIsDeleteReviewMode = true;
				if (mReviewAdapter != null) mReviewAdapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.detail_review_delete_hint, Toast.LENGTH_LONG).show();
				FlurryAgent.onEvent("detail.deleteReviewMode");
			}
			handled = true;
			break;
		case R.string.barcode:
			mBarcode.showUrl(mPebble.httpUrl());
			handled = true;
			break;
		case R.string.share_by_email:
			mDetailView.shareByEmail();
			map = describeFlurry();
			map.put("by", "email");
			FlurryAgent.onEvent("detail.share", map);
			handled = true;
			break;
		case R.string.share_by_sms:
			mDetailView.shareBySms();
			map = describeFlurry();
			map.put("by", "sms");
			FlurryAgent.onEvent("detail.share", map);
			handled = true;
			break;
		case R.string.mark_spam:
			markAsSpam();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * Sends a report built from the tile id, category id and uuid with the message "Spam - " plus
	 * the account's username or "guest"; no callback is passed, so the toast does not wait for the
	 * report.
	 */
	public void markAsSpam() {
    	ServiceCenter sc = mConnection.serviceCenter();
    	if (sc == null) {
    		Toast.makeText(this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	AccountService.AccountInfo ai = sc.getAccountService().getAccountInfo();
    	String username = ai == null ? null : ai.username;
    	String msg = new StringBuilder()
    			.append("Spam - ")
    			.append(username == null ? "guest" : username)
    			.toString();
    	sc.getUpdateService().reportInappropriate(
    			ShareUrlHelper.encodeShid(mPebble.tileId(), mPebble.categoryId(), mPebble.uuid()),
    			msg, null);
    	Toast.makeText(this, R.string.report_inappropriate_toast, Toast.LENGTH_LONG).show();
    }

	/**
	 * Managed dialogs are created once per id and reused by later showDialog calls, so the
	 * post-review view and its flag arrays persist across showings.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
		case DLG_POST_REVIEW:
			AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
			final PostReviewView postView = (PostReviewView) getLayoutInflater().inflate(R.layout.post_review, null);
			mReviewView = new WeakReference<PostReviewView>(postView);
			// Set when validation fails; the dialog closes after the button anyway, so onDismiss
			// reopens it.
			final boolean[] popupAgain = new boolean[1];
			// Set when the review is submitted, so onDismiss keeps the draft in mReview.
			final boolean[] submitted = new boolean[1];
			final AndroidUtils.SoftKeyboardController softKeyboardCtrl = AndroidUtils.getSoftKeyboardController(postView);  
			
			postView.setPebble(mPebble);
			// Pushes the saved draft into the new view.
			setReview(mReview);
			builder.setTitle(R.string.post_review_title);
			mConnection.add(postView);
			builder.setView(postView);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Review review = postView.getReview();
					// The draft is saved before validation so reopening the dialog keeps the
					// user's input.
					mReview = review;
					if (mReviewService == null) {
						AlertDialogs.msgbox(DetailActivity.this, R.string.err_service_not_available);
					} else if (postView.validateReview(false)) {
						postView.submit();
						postReviewStatus = new PostReviewStatus();
						mReviewService.postReview(mPebble, review, postReviewStatus);
						// Set before dismissDialog so the dismiss handling keeps the draft instead
						// of resetting it.
						submitted[0] = true;
						dismissDialog(DLG_POST_REVIEW);
						showDialog(DLG_POSTING);
						postReviewStatus.bind(DetailActivity.this);
					} else {
						popupAgain[0] = true;
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
			AlertDialog adlg = builder.create();
			adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (popupAgain[0]) {
						popupAgain[0] = false;
						showDialog(DLG_POST_REVIEW);
						// Polls every 200 ms until the reopened view is on screen, then validates
						// with true, which shows the validation errors.
						Runnable checkRunnable = new Runnable() {
							@Override
							public void run() {
								if (postView.isShown()) {
									postView.validateReview(true);
								} else {
									mHandler.postDelayed(this, 200);
								}
							}
						};
						mHandler.post(checkRunnable);
					} else {
						// A real close hides the keyboard and resets the draft, unless it was
						// submitted.
						softKeyboardCtrl.hide();
						if (submitted[0]) {
							submitted[0] = false;
						} else {
							setReview(null);
						}
					}
				}
			});
			dialog = adlg;
			break;
		case DLG_DELETING_REVIEW:
			progressDialog = new ProgressDialog(DetailActivity.this);
			dialog = progressDialog;
			progressDialog.setMessage(getText(R.string.detail_deleting_review));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// Cancelling asks the service to discard the pending delete, identified by the same
			// status object.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mReviewService != null && deleteReviewStatus != null) {
						mReviewService.discardDeleteReview(mPebble, mDeletingReview, deleteReviewStatus);
					}
				}
			});
			break;
		case DLG_DELETE_REVIEW_FAILED:
			dialog = AlertDialogs.msgbox(DetailActivity.this, R.string.detail_delete_review_failed, false);
			break;
		case DLG_POSTING:
			progressDialog = new ProgressDialog(DetailActivity.this);
			dialog = progressDialog;
			progressDialog.setMessage(getText(R.string.detail_posting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling discards the pending post registered with postReviewStatus.
					if (mReviewService != null && postReviewStatus != null) {
						mReviewService.discardPostReview(mPebble, postReviewStatus);
					}
				}
			});
			break;
		case DLG_POST_FAILED:
			dialog = AlertDialogs.msgbox(DetailActivity.this, R.string.detail_post_failed, false);
			break;
		case DLG_DELETE_CONFIRM:
			AlertDialog.Builder builder4 = new AlertDialog.Builder(DetailActivity.this);
			builder4.setMessage(R.string.detail_delete_comfirm);
			builder4.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mPebbleService == null) {
						AlertDialogs.msgbox(DetailActivity.this, R.string.err_service_not_available);
					} else {
						// Same order as deleteReview: status first, then the request, the progress
						// dialog and finally bind.
						deleteStatus = new DeleteStatus();
						mPebbleService.deletePebble(mPebble, deleteStatus);
						showDialog(DLG_DELETING);
						deleteStatus.bind(DetailActivity.this);
					}
				}
			});
			builder4.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
			dialog = builder4.create();
			break;
		case DLG_DELETING:
			progressDialog = new ProgressDialog(DetailActivity.this);
			dialog = progressDialog;
			progressDialog.setMessage(getText(R.string.detail_deleting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mPebbleService != null && deleteStatus != null) {
						mPebbleService.discardDeletePebble(mPebble, deleteStatus);
					}
				}
			});
			break;
		case DLG_DELETE_FAILED:
			dialog = AlertDialogs.msgbox(DetailActivity.this, R.string.detail_delete_failed, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Rebinds the pending status whenever the activity returns to the front.
	 */
	protected void onResume() {
		super.onResume();
		// A status whose result arrived while unbound applies it during bind, dismissing the
		// progress dialog and reporting the outcome.
		if (postReviewStatus != null) {
			postReviewStatus.bind(DetailActivity.this);
		} else if (deleteReviewStatus != null) {
			deleteReviewStatus.bind(DetailActivity.this);
		} else if (deleteStatus != null) {
			deleteStatus.bind(DetailActivity.this);
		}
	}
	
	protected void onRestoreInstanceState(Bundle state) {
		// Restores the draft, the pending review delete and any translation saved by
		// onSaveInstanceState.
		mReview = state.getParcelable("review");
		mDeletingReview = state.getParcelable("deletingReview");
		mTranslateTitle = state.getString("translateTitle");
		mTranslateBody = state.getString("translateBody");
		if (mTranslateTitle != null) {
			mDetailView.setTranslation(mTranslateTitle, mTranslateBody);
		}
		super.onRestoreInstanceState(state);
		if (postReviewStatus != null) {
			postReviewStatus.bind(DetailActivity.this);
		} else if (deleteReviewStatus != null) {
			deleteReviewStatus.bind(DetailActivity.this);
		} else if (deleteStatus != null) {
			deleteStatus.bind(DetailActivity.this);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Unbinding first means a result arriving while the activity is recreated is stored in the
		// status and replayed by the next bind.
		if (postReviewStatus != null) {
			postReviewStatus.unbind(DetailActivity.this);
		} else if (deleteReviewStatus != null) {
			deleteReviewStatus.unbind(DetailActivity.this);
		} else if (deleteStatus != null) {
			deleteStatus.unbind(DetailActivity.this);
		}
		super.onSaveInstanceState(outState);
		if (mReview != null)
			outState.putParcelable("review", mReview);
		if (mDeletingReview != null)
			outState.putParcelable("deletingReview", mDeletingReview);
		// The body is saved only together with the title, which marks that a translation is shown.
		if (mTranslateTitle != null) {
			outState.putString("translateTitle", mTranslateTitle);
			outState.putString("translateBody", mTranslateBody);
		}
	}
	
	/**
	 * Returns the pebble and its location in E6 integer degrees to MainActivity with
	 * RESULT_GOTO_LOCATION, plus ADD_FAVOURITE when it applies.
	 */
	private final View.OnClickListener addressClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra(DetailActivity.PEBBLE, mPebble);
			
			intent.putExtra("latitude", mPebble.location().getLatitudeE6());
			intent.putExtra("longitude", mPebble.location().getLongitudeE6());
			
			checkFavouriteOn(intent);
			
			setResult(MainActivity.RESULT_GOTO_LOCATION, intent);
			finish();
		}
	};
	
	/**
	 * True only when the pebble is a favourite now but was not when first recorded: not a
	 * favourite on opening then marked adds the extra; a favourite on opening adds nothing.
	 * Without services it counts as not a favourite.
	 */
	protected boolean checkFavouriteOn(Intent result) {
		boolean origFavouriteOn = getIntent().getBooleanExtra("origFavouriteOn", false);
		boolean favouriteOn;
		if (mPebble == null ||  mUserDataCenter == null) {
			favouriteOn = false;
		} else {
			favouriteOn = mUserDataCenter.isFavourite(mPebble.uuid());
		}
		if (favouriteOn && !origFavouriteOn) {
			result.putExtra(DetailActivity.ADD_FAVOURITE, true);
			return true;
		} else {
			return false;
		}
	}

	private final Callback<Pebble> userDataListener = new Callback<Pebble>() {
		@Override
		public void call(String key, final Pebble val) {
			// Ignores changes to any other pebble.
			if (mPebble == null || !mPebble.equals(val)) {
				return;
			}
			if("ratingChanged".equals(key)) {
				// Updates run on the UI thread because the rebuilt pebble is pushed into views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rebuilds the pebble with only the new rating counts; every other field
						// stays as shown, including a history version's content.
						mPebble = new Pebble(
								mPebble.uuid(),
								mPebble.tileId(),
								mPebble.categoryId(),
								mPebble.createTime(),
								mPebble.uid(),
								mPebble.author(),
								mPebble.email(),
								mPebble.url(),
								mPebble.tel(),
								mPebble.address(),
								mPebble.location(),
								mPebble.title(),
								mPebble.detail(),
								mPebble.medias(),
								val.ratingPositive(),
								val.ratingNegative());
						getIntent().putExtra(PEBBLE, mPebble);
						mDetailView.setPebble(mPebble);
						// Reapplied after setPebble so a shown translation remains visible.
						if (mTranslateTitle != null) {
							mDetailView.setTranslation(mTranslateTitle, mTranslateBody);
						}
					}
				});
			}
		}
	};
	
	private final Callback<String> translateListener = new Callback<String>() {
		@Override
		public void call(String key, final String val) {
			if (mTranslateService == null) return;
			// Rebuilds the key the same way as the translate button so a result for other text,
			// such as before switching to a history version, is dropped.
			String transText = null;
            if (mPebble != null) {
            	HashMap<String, String> m = new HashMap<String, String>();
            	String story = TemplateUtil.split(mPebble.detail(), Defs.PET_FIELDS, m, false);
        		String title = m.get("Title");
            	if (title == null) title = "";
            	transText = new StringBuilder().append(title).append("\n\n").append(story).toString();
            }
            if (transText == null || !transText.equals(key)) {
            	return;
            }
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (val == null) {
	            		Toast.makeText(DetailActivity.this, R.string.translate_failed, Toast.LENGTH_LONG).show();
	            	} else {
	            		// Splits at the first blank line: "Rex\n\nGood dog" gives title "Rex" and
	            		// body "Good dog"; with no separator the title is "" and the whole text is
	            		// the body. A null result shows the failure toast.
	            		int i = val.indexOf("\n\n");
	            		mTranslateTitle = i < 0 ? "" : val.substring(0, i);
	            		mTranslateBody = i < 0 ? val : val.substring(i + 2);
						mDetailView.setTranslation(mTranslateTitle, mTranslateBody);
						mTranslateBtn.setText(R.string.detail_translate_off);
	            	}
				}
			});
		}
	};
	
	/**
	 * Lists the loaded reviews followed by one LOADING row while more remain; rendering that row
	 * asks the client for the next page.
	 */
	public class ReviewAdapter extends BaseAdapter implements Client, AdapterView.OnItemClickListener {
		private ReviewClient client;
		private ReviewService service;
		private LayoutInflater layoutInflater = getLayoutInflater();
		
		public void serviceConnect(ServiceCenter services) {
			service = services.getReviewService();
			// The client is obtained for the current pebble; its change listener refreshes the
			// list on the UI thread, and requireMore starts the first load.
			client = service.requireReview(mPebble);
			client.listeners().addOnDataChangedListener(new Callback<Integer>() {
				@Override
				public void call(String key, Integer val) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ReviewAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}, false);
			client.requireMore();
			notifyDataSetChanged();
		}
		
		public void serviceDisconnect() {
			client.close();
			client = null;
			service = null;
			notifyDataSetChanged();
		}

		/**
		 * Counts under the client's read lock: 10 reviews with more available give 11 rows, the
		 * last being LOADING; none with all loaded gives 0 and shows the empty view.
		 */
		public int getCount() {
			if (client == null) {
				return 0;
			} else {
				client.lock().readLock().lock();
				try {
					int count = client.reviews().size();
					if (!client.isAll()) {
						++count;
					}
					if (mReviewEmpty != null) {
						mReviewEmpty.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
					}
					return count;
				} finally {
					client.lock().readLock().unlock();
				}
			}
		}

		/**
		 * Positions past the loaded reviews map to LOADING.
		 */
		public Object getItem(int position) {
			client.lock().readLock().lock();
			try {
				if (position < client.reviews().size()) {
					return client.reviews().get(position);
				}
			} finally {
				client.lock().readLock().unlock();
			}
			return LOADING;
		}

		public long getItemId(int position) {
			if (client == null) {
				return 0;
			} else {
				Object obj = getItem(position);
				if (obj instanceof Review) {
					return ((Review) obj).id();
				} else if (obj == LOADING) {
					return 0;
				} else {
					return -1;
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			
			if (obj == LOADING) {
				// Reaching the LOADING row while scrolling requests the next page, and the data
				// change listener then refreshes the list.
				client.requireMore();
			}
			
			View itemView = null;
			if (obj instanceof Review) {
				ReviewListItem rli = null;
				if (convertView instanceof ReviewListItem) {
					rli = (ReviewListItem) convertView;
					itemView = rli;
				}
				if (itemView == null) {
					rli = (ReviewListItem) layoutInflater.inflate(R.layout.review_list_item, parent, false);
					itemView = rli;
					// Each newly inflated row registers with mConnection; recycled rows keep their
					// registration and click listener and only receive the new review.
					mConnection.add(rli);
					View translateView = rli.findViewById(R.id.review_translate);
					if (translateView != null) {
						translateView.setOnClickListener(translateClickListener);
					}
				}
				rli.setReview((Review) obj);
				rli.setOdd(position % 2 == 0);
				rli.setDeleteMode(mIsDeleteReviewMode);
				View translateView = rli.findViewById(R.id.review_translate);
				if (translateView != null) {
					// The position tag tells translateClickListener which review to toggle.
					translateView.setTag(position);
				}
				if (translateView instanceof ImageView) {
					((ImageView)translateView).setImageResource(
							mReviewAdapter.client.isTranslated(position) ?
									R.drawable.translate_on :
									R.drawable.translate_off
							);
				}
			} else {
				itemView = layoutInflater.inflate(R.layout.review_list_loading, parent, false);
			}
			return itemView;
		}
		
        @Override
        public int getItemViewType(int position)
        {
        	// Type 0 for reviews and 1 for the loading row, matching getViewTypeCount so recycled
        	// views are offered only to rows of the same type.
        	Object obj = getItem(position);
        	if (obj instanceof Review) {
        		return 0;
        	} else {
        		return 1;
        	}
        }

        @Override
        public int getViewTypeCount()
        {
                return 2;
        }
        
        @Override
        public boolean hasStableIds()
        {
        	return true;
        }
        
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object obj = getItem(position);
        	if (obj instanceof Review) {
            	onReviewClick((Review) obj);
        	}
		}
	}
	
	/**
	 * Same paging scheme as ReviewAdapter over the pebble's history versions; clicking a version
	 * shows it in the detail tab.
	 */
	public class HistoryAdapter extends BaseAdapter implements Client, AdapterView.OnItemClickListener {
		private PebbleHistoryClient client;
		private PebbleHistoryService service;
		private LayoutInflater layoutInflater = getLayoutInflater();
		
		public void serviceConnect(ServiceCenter services) {
			service = services.getHistoryService();
			client = service.requireHistory(mPebble);
			client.listeners().addOnDataChangedListener(new Callback<Integer>() {
				@Override
				public void call(String key, Integer val) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HistoryAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}, false);
			client.requireMore();
			notifyDataSetChanged();
		}
		
		public void serviceDisconnect() {
			client.close();
			client = null;
			service = null;
			notifyDataSetChanged();
		}

		public int getCount() {
			if (client == null) {
				return 0;
			} else {
				client.lock().readLock().lock();
				try {
					// The empty view is shown only once loading has finished with no versions.
					if (client.isAll() && client.pebbles().isEmpty()){
						if (mHistoryEmpty != null) {
							mHistoryEmpty.setVisibility(View.VISIBLE);
						}
					}
					return client.pebbles().size() + (client.isAll() ? 0 : 1);
				} finally {
					client.lock().readLock().unlock();
				}
			}
		}

		public Object getItem(int position) {
			client.lock().readLock().lock();
			try {
				if (position < client.pebbles().size()) {
					return client.pebbles().get(position);
				}
			} finally {
				client.lock().readLock().unlock();
			}
			return LOADING;
		}

		public long getItemId(int position) {
			if (client == null) {
				return 0;
			} else {
				Object obj = getItem(position);
				if (obj instanceof Pebble) {
					// A version's creation time serves as its row id.
					return ((Pebble) obj).createTime();
				} else if (obj == LOADING) {
					return 0;
				} else {
					return -1;
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			
			if (obj == LOADING) {
				client.requireMore();
			}
			
			View itemView = null;
			if (obj instanceof Pebble) {
				HistoryListItem rli = null;
				if (convertView instanceof HistoryListItem) {
					rli = (HistoryListItem) convertView;
					itemView = rli;
				}
				if (itemView == null) {
					rli = (HistoryListItem) layoutInflater.inflate(R.layout.history_list_item, parent, false);
					itemView = rli;
					mConnection.add(rli);
				}
				rli.setPebble((Pebble) obj);
				rli.setOdd(position % 2 == 0);
			} else {
				itemView = layoutInflater.inflate(R.layout.history_list_loading, parent, false);
			}
			return itemView;
		}
		
        @Override
        public int getItemViewType(int position)
        {
        	Object obj = getItem(position);
        	if (obj instanceof Pebble) {
        		return 0;
        	} else {
        		return 1;
        	}
        }

        @Override
        public int getViewTypeCount()
        {
                return 2;
        }
        
        @Override
        public boolean hasStableIds()
        {
        	return true;
        }
        
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Builds a pebble from the clicked version: story, title, media and creation time from
			// the version; the pet fields Index, Name, Age, Kind, Gender and Hobbies, plus the
			// identity, contact and ratings, from the shown pebble.
			Object obj = getItem(position);
        	if (obj instanceof Pebble) {
        		Pebble p = (Pebble)obj;
        		HashMap<String, String> pairs0 = new HashMap<String, String>();
            	HashMap<String, String> pairs1 = new HashMap<String, String>();
    			TemplateUtil.split(mPebble.detail(), Defs.PET_FIELDS, pairs0, false);
    			final String story = TemplateUtil.split(p.detail(), Defs.PET_FIELDS, pairs1, false);
    			pairs1.put("Index", pairs0.get("Index"));
    			pairs1.put("Name", pairs0.get("Name"));
    			pairs1.put("Age", pairs0.get("Age"));
    			pairs1.put("Kind", pairs0.get("Kind"));
    			pairs1.put("Gender", pairs0.get("Gender"));
    			pairs1.put("Hobbies", pairs0.get("Hobbies"));
    			final String detail;
    			detail = TemplateUtil.join(Defs.PET_FIELDS, pairs1, story);
    			final Pebble cp = new Pebble(
    					mPebble.uuid(), 
    					mPebble.tileId(),
    					mPebble.categoryId(),
    					p.createTime(),
    					mPebble.uid(),
    					mPebble.author(),
    					mPebble.email(),
    					mPebble.url(),
    					mPebble.tel(),
    					mPebble.address(),
    					mPebble.location(),
    					p.title(),
    					detail,
    					p.medias(),
    					mPebble.ratingPositive(),
    					mPebble.ratingNegative()
    					);
    			// The intent is updated so menus and later results see the version and its history
    			// position.
    			getIntent().putExtra(DetailActivity.PEBBLE, cp);
    			getIntent().putExtra(DetailActivity.HISTORY_INDEX, position);
    			mPebble = cp;
    			mTranslateTitle = null;
    			mTranslateBody = null;
    			mDetailView.setPebble(cp);
    			// ImageAdapter reads mPebble directly, so notifying it is enough to show the new
    			// media.
    			mGalleryAdapter.notifyDataSetChanged();
    			boolean hasMedia = mGalleryAdapter.getCount() > 0;
    			if (mGallery != null) mGallery.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
    			if (mListGallery != null) mListGallery.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
    			mTabHost.setCurrentTabByTag(DETAIL);
    			if (mDetailView.getParent() instanceof ScrollView) {
    				((ScrollView)mDetailView.getParent()).scrollTo(0, 0);
    			}
    			FlurryAgent.onEvent("detail.goHistory", describeFlurry());
        	}
		}
	}

	/**
	 * Reads the shared ReviewAdapter's client and forwards its data changes through the observer,
	 * so it never loads reviews on its own.
	 */
	public class PreviewReviewAdapter extends BaseAdapter {
		private ReviewAdapter reviewAdapter;
		private LayoutInflater layoutInflater;
		private DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				PreviewReviewAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				PreviewReviewAdapter.this.notifyDataSetInvalidated();
			}
		};
		
		public PreviewReviewAdapter(ReviewAdapter adapter) {
			reviewAdapter = adapter;
			adapter.registerDataSetObserver(observer);
			layoutInflater = getLayoutInflater();
		}
		
		/**
		 * Rows: no client gives 1; no reviews gives 1 (POST_REVIEW when all loaded, LOADING
		 * otherwise); otherwise min(count, 3) + 1. 2 reviews give 3 rows ending in POST_REVIEW; 7
		 * give 4 rows ending in READ_ALL.
		 */
		public int getCount() {
			ReviewClient client = reviewAdapter.client;
			if (client == null) {
				return 1;
			} else {
				client.lock().readLock().lock();
				try {
					int count = client.reviews().size();
					if (count > 0) {
						return Math.min(count, REVIEW_PREVIEW_COUNT) + 1;
					} else if (client.isAll()) {
						return 1;
					} else {
						return 1;
					}
				} finally {
					client.lock().readLock().unlock();
				}
			}
		}

		public Object getItem(int position) {
			ReviewClient client = reviewAdapter.client;
			if (client == null) {
				return POST_REVIEW;
			} else {
				client.lock().readLock().lock();
				try {
					int count = client.reviews().size();
					if (count <= 0) {
						if (client.isAll()) {
							return POST_REVIEW;
						} else {
							return LOADING;
						}
					} else {
						int shown = Math.min(count, REVIEW_PREVIEW_COUNT);
						if (position < shown) {
							return client.reviews().get(position);
						} else if (count > REVIEW_PREVIEW_COUNT) {
							return READ_ALL;
						} else {
							return POST_REVIEW;
						}
					}
				} finally {
					client.lock().readLock().unlock();
				}
			}
		}

		public long getItemId(int position) {
			Object obj = getItem(position);
			// Placeholders get the fixed ids 0, 1 and 2; reviews use their own id.
			return obj == LOADING ? 0 :
					obj == READ_ALL ? 1 :
					obj == POST_REVIEW ? 2 :
					obj instanceof Review ? ((Review) obj).id() :
					-1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			
			if (obj == LOADING) {
				// As in ReviewAdapter, showing LOADING triggers the next page on the shared
				// client.
				reviewAdapter.client.requireMore();
			}
			
			View itemView = null;
			if (obj instanceof Review) {
				ReviewListItem rli = null;
				if (convertView instanceof ReviewListItem) {
					rli = (ReviewListItem) convertView;
					itemView = rli;
				}
				if (itemView == null) {
					rli = (ReviewListItem) layoutInflater.inflate(R.layout.preview_review_list_item, parent, false);
					itemView = rli;
					mConnection.add(rli);
					View translateView = rli.findViewById(R.id.review_translate);
					if (translateView != null) {
						translateView.setOnClickListener(translateClickListener);
					}
				}
				rli.setReview((Review) obj);
				View translateView = rli.findViewById(R.id.review_translate);
				if (translateView != null) {
					// Preview rows are reviews 0 to 2 in order, so the position tag is also a
					// valid index into the shared client's reviews.
					translateView.setTag(position);
				}
				if (translateView instanceof ImageView) {
					((ImageView)translateView).setImageResource(
							mReviewAdapter.client.isTranslated(position) ?
									R.drawable.translate_on :
									R.drawable.translate_off
							);
				}
			} else if (obj == LOADING) {
				itemView = layoutInflater.inflate(R.layout.preview_review_list_loading, parent, false);
			} else if (obj == POST_REVIEW) {
				itemView = layoutInflater.inflate(R.layout.preview_review_list_post, parent, false);
			} else {
				itemView = layoutInflater.inflate(R.layout.preview_review_list_read_all, parent, false);
			}
			return itemView;
		}
		
        @Override
        public int getItemViewType(int position) {
        	Object obj = getItem(position);
        	return obj instanceof Review ? 0 :
        			obj == LOADING ? 1 :
        			obj == POST_REVIEW ? 2 :
        			3;
        }

        @Override
        public int getViewTypeCount() {
                return 4;
        }
        
        @Override
        public boolean hasStableIds() {
        	return true;
        }
        
		/**
		 * Routes a preview row: POST_REVIEW opens the review tab with the post dialog, READ_ALL
		 * opens the review tab, a review goes to onReviewClick.
		 */
		public void onClick(int position) {
			Object obj = getItem(position);
			if (obj == POST_REVIEW) {
				mTabHost.setCurrentTabByTag(REVIEW);
            	showDialog(DLG_POST_REVIEW);
            	HashMap<String, String> map = describeFlurry();
            	map.put("fromPreviewReview", String.valueOf(true));
            	FlurryAgent.onEvent("detail.postReview", map);
			} else if (obj == READ_ALL) {
				mTabHost.setCurrentTabByTag(REVIEW);
				FlurryAgent.onEvent("detail.reviewList", describeFlurry());
			} else if (obj instanceof Review) {
            	onReviewClick((Review) obj);
        	}
		}
	}
	
	/**
	 * Sets the draft and, if the dialog's view is still alive, loads it; null resets the view with
	 * initReview.
	 */
	public void setReview(Review review) {
		mReview = review;
		PostReviewView view = (mReviewView == null) ? null : mReviewView.get();
		if (view != null) {
			if (review == null) {
				view.initReview();
			} else {
				view.setReview(review);
			}
		}
	}

	private final View.OnClickListener translateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the review position set in getView; the toast appears only when switching
			// translation on.
			if (v.getTag() instanceof Integer) {
				int index = (Integer)v.getTag();
				if (!mReviewAdapter.client.isTranslated(index)) {
					Toast.makeText(DetailActivity.this, R.string.translating, Toast.LENGTH_SHORT).show();
				}
				mReviewAdapter.client.toggleTranslate(index);
			}
		}
	};

	/**
	 * Result holder for a review post: result stays null while pending; call stores it and, if an
	 * activity is bound, applies it on the UI thread, otherwise bind applies it later. The methods
	 * are synchronized because call can arrive from another thread.
	 */
	static class PostReviewStatus implements Callback<Review> {
		DetailActivity activity;
		Boolean result;
		
		@Override
		public synchronized void call(String key, Review val) {
			this.result = val != null;
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// If unbound meanwhile, the stored result is applied by the next bind.
						if (activity == null) return;
						try {
							activity.dismissDialog(DLG_POSTING); 
						} catch (Exception ex) {
							// the dialog may not be showing
						}
						// Success clears the draft; failure shows the failure dialog and keeps the
						// draft in mReview.
						if (result) {
							activity.setReview(null);
						} else {
							activity.showDialog(DLG_POST_FAILED);
						}
						postReviewStatus = null;
					}
				});
			}
		}
		
		/**
		 * Applying here also clears the static field, so onResume and onRestoreInstanceState stop
		 * rebinding it.
		 */
		public synchronized void bind(DetailActivity d) {
			activity = d;
			if (result != null) {
				try {
					activity.dismissDialog(DLG_POSTING); 
				} catch (Exception ex) {
					// the dialog may not be showing
				}
				if (result) {
					activity.setReview(null);
				} else {
					activity.showDialog(DLG_POST_FAILED);
				}
				postReviewStatus = null;
			}
		}
		
		public synchronized void unbind(DetailActivity d) {
			activity = null;
		}
	}
	
	/**
	 * Same pattern for a review delete; a null callback value counts as failure.
	 */
	static class DeleteReviewStatus implements Callback<Boolean> {
		DetailActivity activity;
		Boolean result;
		
		@Override
		public synchronized void call(String key, Boolean val) {
			result = val == null ? false : val.booleanValue();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity == null) return;
						try {
							activity.dismissDialog(DLG_DELETING_REVIEW); 
						} catch (Exception ex) {
							// the dialog may not be showing
						}
						if (!result) {
							activity.showDialog(DLG_DELETE_REVIEW_FAILED);
						}
						// Clearing mDeletingReview lets deleteReview accept the next request.
						activity.mDeletingReview = null;
						deleteReviewStatus = null;
					}
				});
			}
		}
		
		public synchronized void bind(DetailActivity d) {
			activity = d;
			if (result != null) {
				try {
					activity.dismissDialog(DLG_DELETING_REVIEW); 
				} catch (Exception ex) {
					// the dialog may not be showing
				}
				if (!result) {
					activity.showDialog(DLG_DELETE_REVIEW_FAILED);
				}
				activity.mDeletingReview = null;
				deleteReviewStatus = null;
			}
		}
		
		public synchronized void unbind(DetailActivity d) {
			activity = null;
		}
	}
	
	/**
	 * Pending pebble delete, declared here next to its class.
	 */
	static DeleteStatus deleteStatus = null;
	static class DeleteStatus implements Callback<Boolean> {
		DetailActivity activity;
		Boolean result;
		
		@Override
		public synchronized void call(String key, Boolean val) {
			result = val == null ? false : val.booleanValue();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity == null) return;
						try {
							activity.dismissDialog(DLG_DELETING); 
						} catch (Exception ex) {
							// the dialog may not be showing
						}
						// On success the pebble is returned to MainActivity with RESULT_DELETED
						// and this screen finishes.
						if (result) {
							Intent intent = new Intent();
							intent.putExtra(PEBBLE, activity.mPebble);
							activity.setResult(MainActivity.RESULT_DELETED, intent);
							activity.finish();
						} else {
							activity.showDialog(DLG_DELETE_FAILED);
						}
						deleteStatus = null;
					}
				});
			}
		}
		
		public synchronized void bind(DetailActivity d) {
			activity = d;
			if (result != null) {
				try {
					activity.dismissDialog(DLG_DELETING); 
				} catch (Exception ex) {
					// the dialog may not be showing
				}
				if (result) {
					Intent intent = new Intent();
					intent.putExtra(PEBBLE, activity.mPebble);
					activity.setResult(MainActivity.RESULT_DELETED, intent);
					activity.finish();
				} else {
					activity.showDialog(DLG_DELETE_FAILED);
				}
				deleteStatus = null;
			}
		}
		
		public synchronized void unbind(DetailActivity d) {
			activity = null;
		}
	}
	
	/**
	 * Feeds both galleries with every media except the first, which is shown as the full image: 4
	 * medias give 3 items, position 0 being media 1; 0 or 1 medias give none.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater = getLayoutInflater();
		/**
		 * Reads the current mPebble on each call, so replacing mPebble only needs
		 * notifyDataSetChanged.
		 */
		private List<Media> medias() {
			return (mPebble == null || mPebble.medias() == null) ?
					Collections.<Media>emptyList() :
					mPebble.medias();
		}

		public int getCount() {
			return Math.max(medias().size() - 1, 0);
		}

		public Media getItem(int position) {
			return medias().get(position + 1);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			GalleryItem galleryItem = null;
			View itemView = null;
			if (convertView instanceof GalleryItem) {
				galleryItem = (GalleryItem) convertView;
				itemView = galleryItem;
			}
			if (itemView == null) {
				galleryItem = (GalleryItem) layoutInflater.inflate(R.layout.gallery_item, parent, false);
				itemView = galleryItem;
				// New gallery items register with mConnection, as list rows do.
				mConnection.add(galleryItem);
			}
			galleryItem.setMedia(getItem(position));
			return itemView;
		}
		
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }
        
        @Override
        public boolean hasStableIds() {
        	return true;
        }

	}
	/**
	 * Created on the first build of the detail tab and shared by both gallery views.
	 */
	private AdapterView.OnItemClickListener mGalleryClickListener;
	 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A locate result with coordinates other than (0, 0) asks the detail view for directions;
    	// (0, 0) counts as no location.
    	if (requestCode == R.string.locate && resultCode == RESULT_OK && data != null) {
    		int lat = data.getIntExtra("latitude", 0);
    		int lon = data.getIntExtra("longitude", 0);
    		if (lat != 0 || lon != 0) {
    			mDetailView.goDirection(new GeoPoint(lat, lon));
    		}
    	} else if (requestCode == R.string.detail_menu_gallery && data != null) {
			// The index of all medias comes back as a gallery position (media 0 is the full
			// image). Only a valid position is applied, and only to the horizontal gallery.
			int index = data.getIntExtra("index", -1) - 1;
			if (index >= 0 && index < mGalleryAdapter.getCount() && mGallery != null) {
				mGallery.setSelection(index, false);
			}
		} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Back on the detail tab finishes with the activity's intent, with ADD_FAVOURITE added
		// when it applies; on the review tab it first leaves delete mode, then returns to details;
		// on the history tab it returns to details.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (DETAIL.equals(mTabHost.getCurrentTabTag())) {
				Intent intent = getIntent();
				checkFavouriteOn(intent);
				setResult(RESULT_CANCELED, intent);
				finish();
			} else if (REVIEW.equals(mTabHost.getCurrentTabTag())) {
				if (mIsDeleteReviewMode) {
					mIsDeleteReviewMode = false;
					if (mReviewAdapter != null) mReviewAdapter.notifyDataSetChanged();
				} else {
					mTabHost.setCurrentTabByTag(DETAIL);
				}
			} else if (HISTORY.equals(mTabHost.getCurrentTabTag())) {
				mTabHost.setCurrentTabByTag(DETAIL);
			} else {
				handled = super.dispatchKeyEvent(event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
