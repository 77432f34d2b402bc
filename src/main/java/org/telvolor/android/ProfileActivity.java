/*
 * Shows a user's profile as three tabs of lists: posts, favorites and positive ratings. onCreate
 * builds a list and empty-view frame for each tab and restores the profile and adapter state from
 * a saved instance bundle or from a bundle passed in the launching intent. It then binds to the
 * service, and serviceConnect fills the lists. For the signed-in user's own profile, the adapters
 * read local user data and refresh on change events. For any other uid, the profile is fetched
 * through ProfileService and its feeds are split into id lists for each adapter. Picking an
 * available item ends the activity with a result carrying the state bundle, so the caller can
 * reopen it where it was.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.Client;
import org.telvolor.client.ProfileService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.client.impl.UserDataCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.common.IncrememtalAdapter2;
import org.telvolor.common.IncrememtalAdapter3;
import org.telvolor.data.Pebble;
import org.telvolor.data.PostFeed;
import org.telvolor.data.Profile;
import org.telvolor.data.RatingFeed;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.utils.ShareUrlHelper;

public class ProfileActivity extends TabActivity
        implements Client, TabHost.TabContentFactory, AdapterView.OnItemClickListener {

    /**
     * Dialog id passed to showDialog when a profile load fails and matched again in
     * onCreateDialog.
     */
    private static final int DLG_PROFILE_FAIL = 1;

    /**
     * Intent extra key for the uid whose profile is shown; isMyProfile compares it with the
     * signed-in account.
     */
    public static final String UID = "uid";

    /**
     * Intent extra key for a name that is read from the launching intent and copied into the
     * item-click result.
     */
    public static final String NAME = "name";

    /**
     * Intent extra key for a bundle written by saveState; when present, onCreate restores the
     * profile, lists, scroll positions and tab from it.
     */
    public static final String SAVED_STATE = "savedState";

    private TabHost mTabHost;

    /**
     * These three arrays use index 0 for posts, 1 for favorites and 2 for ratings;
     * createTabContent, saveState and the adapters' empty-view updates all rely on this order.
     */
    private View[] mViews = new View[3];

    private ListView[] mListViews = new ListView[3];

    private FrameLayout[] mEmptyViews = new FrameLayout[3];

    private MyPostAdapter mMyPostAdapter;

    private FavoriteAdapter mFavoriteAdapter;

    private RatingAdapter mRatingAdapter;

    private LayoutInflater mInflater;

    /**
     * Hands the service center to the activity and the three adapters once bound; isMyProfile and
     * the delete dialog also query it.
     */
    private final ServiceCenterConnector mConnection = new ServiceCenterConnector();

    private UserDataCenter userDataCenter;

    /**
     * Records whether userDataChangedListener was registered, so serviceDisconnect removes it only
     * when it was added and only once.
     */
    private boolean userDataListened;

    private Bundle savedState;

    private String uid;

    private ProfileService profileService;

    /**
     * Stays null until another user's profile arrives or is restored; serviceConnect and
     * serviceDisconnect test it to tell whether a request is still pending.
     */
    private Profile profile;

    /**
     * May be called off the UI thread, so all work is posted to it. A null value means the load
     * failed and the retry dialog is shown unless the activity is destroyed. For the own profile,
     * the lists come from user data, so the feed ids are not used.
     */
    private final Callback<Profile> profileCallback = new Callback<Profile>() {
        public void call(final String uid, final Profile val) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (val == null) {
                        if (!isDead) {
                            showDialog(DLG_PROFILE_FAIL);
                        }
                    } else {
                        ProfileActivity.this.profile = val;
                        setTitle(isMyProfile() ? getString(R.string.my_profile)
                                : getString(R.string.profile_title).replace("%1", val.displayName));
                        if (!isMyProfile()) {
                            // Posts get feeds with a non-empty token and favorites get the rest;
                            // for example, feeds with tokens "a", "" and null give one post id and
                            // two favorite ids.
                            List<String> shids = getShidsP(profile.postFeeds);
                            mMyPostAdapter.setShids(MY_POST + profile.uid, shids);
                            shids = getShidsF(profile.postFeeds);
                            mFavoriteAdapter.setShids(FAVORITE + profile.uid, shids);
                            shids = getShidsR(profile.ratingFeeds);
                            mRatingAdapter.setShids(RATING + profile.uid, shids);
                        }
                    }
                }
            });
        }
    };

    /**
     * Registered only for the own profile; "ratingChanged" matches both conditions, so it
     * refreshes both the favorites and the posts lists.
     */
    private final Callback<Pebble> userDataChangedListener = new Callback<Pebble>() {
        public void call(String type, Pebble pebble) {
            if ("favouriteAdded".equals(type) || "favouriteRemoved".equals(type)
                    || "favouriteChanged".equals(type) || "ratingChanged".equals(type)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mFavoriteAdapter.update();
                    }
                });
            }
            if ("myPostAdded".equals(type) || "myPostRemoved".equals(type)
                    || "myPostChanged".equals(type) || "ratingChanged".equals(type)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mMyPostAdapter.update();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = getLayoutInflater();
        Resources res = getResources();
        Configuration config = res.getConfiguration();

        // Landscape tabs get a text-only indicator; portrait tabs also get an icon.
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        setContentView(R.layout.tab_content);

        uid = getIntent().getStringExtra(UID);

        // Each pass inflates its own frame and shows a loading view as the list's empty view until
        // an adapter's update or setShids swaps in a text.
        for (int i = 0; i < 3; i++) {
            View view = mInflater.inflate(R.layout.list_frame_ex, null);
            ListView listView = (ListView) view.findViewById(R.id.list1);
            FrameLayout emptyView = (FrameLayout) view.findViewById(R.id.empty);

            mViews[i] = view;
            mListViews[i] = listView;
            mEmptyViews[i] = emptyView;

            listView.setEmptyView(emptyView);
            listView.setOnItemClickListener(this);
            listView.setLongClickable(true);

            if (i == 0) {
                mMyPostAdapter = new MyPostAdapter();
                listView.setAdapter(mMyPostAdapter);
                mMyPostAdapter.connect(listView);
            } else if (i == 1) {
                mFavoriteAdapter = new FavoriteAdapter();
                listView.setAdapter(mFavoriteAdapter);
                mFavoriteAdapter.connect(listView);
            } else {
                mRatingAdapter = new RatingAdapter();
                listView.setAdapter(mRatingAdapter);
                mRatingAdapter.connect(listView);
            }

            inflateLoading(emptyView);
        }

        // State from recreation takes precedence over the bundle passed in the intent.
        if (savedInstanceState == null) {
            savedState = getIntent().getBundleExtra(SAVED_STATE);
        } else {
            savedState = savedInstanceState;
        }
        if (savedState != null) {
            this.profile = savedState.getParcelable("profile");
            if (this.profile != null) {
                // Replays the restored profile through the callback to set the title and ids
                // without a new request; before the service is bound, isMyProfile returns false,
                // so the id path runs.
                profileCallback.call(uid, profile);
            }
            // getBundle yields null for a missing key, which is what the own-profile adapters
            // saved; a missing scroll key reads as 0, the top of the list.
            mMyPostAdapter.restoreInstanceState(savedState.getBundle("myPosts"));
            mFavoriteAdapter.restoreInstanceState(savedState.getBundle("favorites"));
            mRatingAdapter.restoreInstanceState(savedState.getBundle("ratings"));
            mListViews[0].setSelection(savedState.getInt("myPostsScroll"));
            mListViews[1].setSelection(savedState.getInt("favoritesScroll"));
            mListViews[2].setSelection(savedState.getInt("ratingsScroll"));
        }

        TabHost tabHost = getTabHost();
        mTabHost = tabHost;
        View tabs = tabHost.getTabWidget();
        tabs.setBackgroundColor(getResources().getColor(R.color.tab_background));

        TabHost.TabSpec tabSpec;

        tabSpec = tabHost.newTabSpec("myPost");
        if (isLandscape) {
            tabSpec.setIndicator(getString(R.string.profile_list_my_post));
        } else {
            tabSpec.setIndicator(getString(R.string.profile_list_my_post), res.getDrawable(R.drawable.ic_tab_mypost));
        }
        // Tab content is built lazily by createTabContent, with this activity as the factory.
        tabSpec.setContent(this);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("favorite");
        if (isLandscape) {
            tabSpec.setIndicator(getString(R.string.profile_list_favorite));
        } else {
            tabSpec.setIndicator(getString(R.string.profile_list_favorite), res.getDrawable(R.drawable.ic_tab_favourite));
        }
        tabSpec.setContent(this);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("rating");
        if (isLandscape) {
            tabSpec.setIndicator(getString(R.string.profile_list_rating));
        } else {
            tabSpec.setIndicator(getString(R.string.profile_list_rating), res.getDrawable(R.drawable.ic_tab_featured));
        }
        tabSpec.setContent(this);
        tabHost.addTab(tabSpec);

        // Applied only after all three tabs exist, because selecting by tag needs the tag to be
        // registered.
        if (savedState != null) {
            mTabHost.setCurrentTabByTag(savedState.getString("tabTag"));
        }

        // Registers the activity and all three adapters with the connector before binding, so each
        // is told when the service connects and disconnects.
        mConnection.add(this);
        mConnection.add(mMyPostAdapter);
        mConnection.add(mFavoriteAdapter);
        mConnection.add(mRatingAdapter);

        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Set in onDestroy, so a failure callback that arrives late shows no dialog on a finished
     * activity.
     */
    private boolean isDead;

    @Override
    protected void onDestroy() {
        // Disconnects explicitly before unbinding, so the listener and any pending profile request
        // are dropped while the service references are still set.
        mConnection.serviceDisconnect();
        unbindService(mConnection);

        isDead = true;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * Used both for instance state and for the result of an item click; its keys must match the
     * ones onCreate reads.
     */
    protected void saveState(Bundle bundle) {
        bundle.putParcelable("profile", profile);
        bundle.putParcelable("myPosts", mMyPostAdapter.saveInstanceState());
        bundle.putParcelable("favorites", mFavoriteAdapter.saveInstanceState());
        bundle.putParcelable("ratings", mRatingAdapter.saveInstanceState());
        bundle.putInt("myPostsScroll", mListViews[0].getFirstVisiblePosition());
        bundle.putInt("favoritesScroll", mListViews[1].getFirstVisiblePosition());
        bundle.putInt("ratingsScroll", mListViews[2].getFirstVisiblePosition());
        bundle.putString("tabTag", mTabHost.getCurrentTabTag());
    }

    //==============================================================================================
    /**
     * {@implements Client#serviceConnect(ServiceCenter)
     */
    public void serviceConnect(ServiceCenter services) {

        profileService = services.getProfileService();
        userDataCenter = services.getUserDataCenter();

        // Requests the profile only when none was restored. A non-null return is a cached copy,
        // delivered at once through the callback; otherwise the callback arrives later.
        if (!isMyProfile() && profile == null) {
            profile = profileService.getProfile(uid, profileCallback);
            if (profile != null) {
                // Cached & Available
                profileCallback.call(uid, profile);
            }
        }

        // For the own profile, no request is made; the adapters read local user data, and this
        // listener keeps the lists current.
        if (isMyProfile()) {
            userDataCenter.addOnDataChangedListener(userDataChangedListener, false);
            userDataListened = true;
            setTitle(getString(R.string.my_profile));
        }
    }

    /**
     * {@implements Client#serviceDisconnect()
     */
    public void serviceDisconnect() {

        if (userDataListened) {
            userDataCenter.removeOnDataChangedListener(userDataChangedListener);
            userDataListened = false;
        }

        // Mirrors the condition in serviceConnect and cancels the request only while no profile
        // has arrived.
        if (!isMyProfile() && profile == null) {
            profileService.discardProfile(uid, profileCallback);
        }

        profileService = null;
        userDataCenter = null;
    }

    //==============================================================================================
    /**
     * {@implements TabHost.TabContentFactory#createTabContent}
     */
    public View createTabContent(String tag) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("tab", tag);
        FlurryAgent.onEvent("list.createTab", params);
        // Any tag other than "myPost" or "favorite" falls through to the ratings view.
        return "myPost".equals(tag) ? mViews[0] :
                "favorite".equals(tag) ? mViews[1] : mViews[2];
    }

    private void inflateLoading(FrameLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            mInflater.inflate(R.layout.empty_view_loading, layout, true);
        }
    }

    /**
     * str is a string resource id; once the profile is loaded, "%1" in it is replaced by the
     * display name, otherwise the text is shown unchanged.
     */
    private void inflateText(FrameLayout layout, int str) {
        if (layout != null) {
            layout.removeAllViews();
            FrameLayout fl = (FrameLayout) mInflater.inflate(R.layout.empty_view_text, layout, true);
            TextView tv = (TextView) fl.getChildAt(0);
            if (profile != null) {
                String text = getString(str);
                text = text.replace("%1", profile.displayName);
                tv.setText(text);
            } else {
                tv.setText(str);
            }
        }
    }

    /**
     * Only Pebble items react. Unavailable ones are reported. Available ones finish the activity
     * with result RESULT_FIRST_USER + 1, carrying the uid, name, saved state and the item. The
     * analytics event still runs after finish, which only schedules the close.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        if (obj instanceof Pebble) {
            Pebble p = (Pebble) obj;
            if (!p.available()) {
                reportUnavailablePebble(p);
            } else {
                Intent intent = new Intent();
                intent.putExtra(UID, uid);
                intent.putExtra(NAME, getIntent().getStringExtra(NAME));
                Bundle state = new Bundle();
                saveState(state);
                intent.putExtra(SAVED_STATE, state);
                intent.putExtra("pebble", p);
                setResult(Activity.RESULT_FIRST_USER + 1, intent);
                finish();
                HashMap<String, String> params = new HashMap<String, String>(3);
                params.put("category", p.categoryIdHex());
                params.put("rating", String.valueOf(p.ratingPositive()));
                params.put("hasVideo", String.valueOf(p.hasVideo()));
                FlurryAgent.onEvent("profile.click", params);
            }
        }
    }

    /**
     * A deleted item offers removal from both favourites and own posts; any other unavailable item
     * only shows a message.
     */
    public void reportUnavailablePebble(final Pebble p) {
        if (p.deleted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.delete_unavailable_pebble_list);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The service may have disconnected by the time the button is pressed, so
                    // availability is checked at click time.
                    if (mConnection.serviceCenter() == null) {
                        Toast.makeText(ProfileActivity.this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
                    } else {
                        mConnection.serviceCenter().getUserDataCenter().removeFavourite(p.uuid());
                        mConnection.serviceCenter().getUserDataCenter().removeMyPost(p.uuid());
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
            builder.show();
        } else {
            AlertDialogs.msgbox(this, R.string.sync_unavailable_pebble_message);
        }
    }


    /**
     * Returns true only when the service is bound, account info exists and its uid equals this
     * profile's uid, so it is false before serviceConnect.
     */
    public boolean isMyProfile() {
        boolean found = false;
        if (mConnection.serviceCenter() != null) {
            AccountService.AccountInfo ai = mConnection.serviceCenter().getAccountService().getAccountInfo();
            if (ai != null && ai.uid.equals(uid)) {
                found = true;
            }
        }
        return found;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false launches no search here; the caller is told through RESULT_SEARCH
        // instead.
        setResult(MainActivity.RESULT_SEARCH);
        finish();
        return false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The framework creates this dialog once per id and reuses it for later showDialog calls.
        if (id == DLG_PROFILE_FAIL) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.profile_retry_title);
            builder.setMessage(R.string.profile_retry_message);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The return value is ignored; the retry relies on profileCallback to deliver
                    // the answer.
                    profileService.getProfile(uid, profileCallback);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Not cancelable, so the user must choose retry or cancel, and cancel closes the
            // activity.
            builder.setCancelable(false);
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the string resource id as the item id, so the same constant finds the item in
        // onPrepareOptionsMenu and onOptionsItemSelected.
        menu.add(0, R.string.post_pebble, 0, R.string.post_pebble)
                .setIcon(R.drawable.ic_menu_post_pebble);
        return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked each time the menu opens, so the post item shows only on the own profile once
        // the service is bound.
        menu.findItem(R.string.post_pebble).setVisible(isMyProfile());
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.post_pebble) {
            // Returns the original launch intent, so the caller still has the uid and extras.
            setResult(MainActivity.RESULT_POST, getIntent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the ids of feeds whose token is null or empty; a null list gives an immutable empty
     * list.
     */
    private List<String> getShidsF(List<PostFeed> postFeeds) {
        List<String> result;
        if (postFeeds == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<String>(postFeeds.size());
            for (PostFeed pf : postFeeds) {
                if (pf.token == null || pf.token.length() == 0) {
                    result.add(pf.shid);
                }
            }
        }
        return result;
    }

    /**
     * The inverse of getShidsF: keeps only the ids of feeds with a non-empty token.
     */
    private List<String> getShidsP(List<PostFeed> postFeeds) {
        List<String> result;
        if (postFeeds == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<String>(postFeeds.size());
            for (PostFeed pf : postFeeds) {
                if (pf.token != null && pf.token.length() > 0) {
                    result.add(pf.shid);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the id of every rating feed, in order; a null list gives an empty list.
     */
    private List<String> getShidsR(List<RatingFeed> ratingFeeds) {
        List<String> result;
        if (ratingFeeds == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<String>(ratingFeeds.size());
            for (RatingFeed rf : ratingFeeds) {
                result.add(rf.shid);
            }
        }
        return result;
    }

    /**
     * Prefixes joined with the uid to name each adapter's id list, for example "myPost" plus the
     * uid.
     */
    private static final String MY_POST = "myPost";
    private static final String FAVORITE = "favorite";
    private static final String RATING = "rating";

    /**
     * Posts tab: fills from local user data on the own profile and from profile feed ids through
     * setShids otherwise.
     */
    class MyPostAdapter extends IncrememtalAdapter3 {

        public MyPostAdapter() {
            super(ProfileActivity.this, CategoryManager.getInstance(ProfileActivity.this));
        }

        @Override
        public void serviceConnect(ServiceCenter services) {
            super.serviceConnect(services);
            // A null list means nothing was loaded or restored, so restored data is not
            // overwritten on reconnect.
            if (list == null) {
                update();
            }
        }

        /**
         * Does nothing for another user's profile or while the service is unbound.
         */
        public void update() {
            if (isMyProfile() && userDataCenter != null) {
                DataCursor<Pebble> c = userDataCenter.getMyPosts();
                list = new ArrayList<Pebble>(c.getCount());
                while (c.moveToNext()) {
                    list.add(c.getData());
                }
                c.close();
                cursor = Integer.MAX_VALUE;
                notifyDataSetChanged();
                // The empty text is set after loading, so the loading view is replaced even when
                // there are no posts.
                inflateText(mEmptyViews[0], R.string.my_profile_none_my_post);
            }
        }

        @Override
        public void setShids(String name, List<String> shids) {
            super.setShids(name, shids);
            // Non-null ids mean profile data arrived, so the empty view switches from loading to
            // the "none" text.
            if (shids != null) {
                inflateText(mEmptyViews[0], R.string.profile_none_my_post);
            }
        }

        @Override
        public Bundle saveInstanceState() {
            // The own profile saves nothing, so restore receives null and the list is reread from
            // user data on connect.
            return isMyProfile() ? null : super.saveInstanceState();
        }

    }

    class FavoriteAdapter extends IncrememtalAdapter2 {

        public FavoriteAdapter() {
            super(ProfileActivity.this, CategoryManager.getInstance(ProfileActivity.this));
        }

        /**
         * Favorites and ratings return true here; the posts adapter does not override it.
         */
        @Override
        public boolean filterUnavailable() {
            return true;
        }

        @Override
        public void serviceConnect(ServiceCenter services) {
            super.serviceConnect(services);
            // Same guard as the posts tab: loads only when no list was restored.
            if (list == null) {
                update();
            }
        }

        public void update() {
            // Only the own profile reads favourites from local user data; other profiles arrive
            // through setShids.
            if (isMyProfile() && userDataCenter != null) {
                DataCursor<Pebble> c = userDataCenter.getFavourites();
                list = new ArrayList<Pebble>(c.getCount());
                while (c.moveToNext()) {
                    list.add(c.getData());
                }
                c.close();
                cursor = Integer.MAX_VALUE;
                notifyDataSetChanged();
                // Swaps the loading view for the own-profile "none" text, even when the list is
                // empty.
                inflateText(mEmptyViews[1], R.string.my_profile_none_favorite);
            }
        }

        @Override
        public void setShids(String name, List<String> shids) {
            super.setShids(name, shids);
            if (shids != null) {
                inflateText(mEmptyViews[1], R.string.profile_none_favorite);
            }
        }

        @Override
        public Bundle saveInstanceState() {
            // Same as the posts tab: the own profile saves nothing and reloads on connect.
            return isMyProfile() ? null : super.saveInstanceState();
        }

    }

    class RatingAdapter extends IncrememtalAdapter2 {

        public RatingAdapter() {
            super(ProfileActivity.this, CategoryManager.getInstance(ProfileActivity.this));
        }

        @Override
        public boolean filterUnavailable() {
            return true;
        }

        @Override
        public void serviceConnect(ServiceCenter services) {
            super.serviceConnect(services);
            if (list == null) {
                update();
            }
        }

        public void update() {
            if (isMyProfile() && userDataCenter != null) {
                // The cast requires the user data center to be UserDataCenterImpl, since
                // getRatings is read from that class.
                UserDataCenterImpl userData = (UserDataCenterImpl) userDataCenter;
                org.telvolor.utils.DataCursor<UserDataCenterImpl.UserRating> c = userData.getRatings();
                ArrayList<String> shids = new ArrayList<String>(c.getCount());
                while (c.moveToNext()) {
                    // only positive ratings are listed
                    if (c.getData().rating == 1) {
                        UserDataCenterImpl.UserRating r = c.getData();
                        // Each rating becomes an id through ShareUrlHelper, so own ratings use the
                        // same setShids path as another user's rating feeds.
                        shids.add(ShareUrlHelper.encodeShid(r.tileId, r.categoryId, r.uuid));
                    }
                }
                c.close();
                // The fixed name "myRatings" is used instead of a uid-based name. The override
                // first shows the other-profile "none" text, and the next line replaces it.
                setShids("myRatings", shids);
                inflateText(mEmptyViews[2], R.string.my_profile_none_rating);
            }
        }

        @Override
        public void setShids(String name, List<String> shids) {
            super.setShids(name, shids);
            // Only non-null ids replace the loading view with the "none" text for another user's
            // ratings.
            if (shids != null) {
                inflateText(mEmptyViews[2], R.string.profile_none_rating);
            }
        }
    }

}
