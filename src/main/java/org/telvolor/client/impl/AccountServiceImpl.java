/*
 * Keeps the user's account session in a private "account" preferences file and sends the user's
 * local favourites, own posts and ratings to the account server. Changes reported by
 * userDataCenter become feeds, which are appended to three persisted queues under queueLock. An
 * UpdateFeedsNetImpl task, run by networkService with an HttpClient, uploads those queues. A
 * successful login stores the session, queues existing local data when no account was stored
 * before, and then syncs, either at once or after that upload. SyncNetImpl flushes the queues
 * first, then fetches the private profile and replaces local ratings and pebbles with it. A failed
 * result with status 3 reopens the login screen, and listeners hear login, signup, logout, sync
 * and updateProfile events.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.telvolor.android.R;
import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.common.Config;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.data.PostFeed;
import org.telvolor.data.Profile;
import org.telvolor.data.RatingFeed;
import org.telvolor.net.AccountServer;
import org.telvolor.net.NetProgress;
import org.telvolor.net.NetResult;
import org.telvolor.utils.BlockingItem;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.youtube.YoutubeService;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class AccountServiceImpl implements AccountService {

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Holds the session (pblsid, uid, username), profile copies, lastSync and the three persisted
	 * feed queues, so clearing it ends the session and drops the queues together.
	 */
	private SharedPreferences aprefs;
	
	private ServiceCenterImpl serviceCenter;
	private AccountServer accountServer;
	private NetworkServiceImpl networkService;
	private UserDataCenterImpl userDataCenter;
	private UpdateServiceImpl updateService;
	private YoutubeService youtubeService;
	
	private CallbackListenerManager<AccountService> listeners;
	
	private final Handler handler = new Handler();
	/**
	 * Hands the outcome of the signup screen opened by requireAccount to the thread blocked there;
	 * requireAccountResult fills it.
	 */
	private final BlockingItem<String> requireAccountItem = new BlockingItem<String>();
	/**
	 * Holds, per thread, the pebble that a sync is currently applying, so userDataListener does
	 * not queue that change back to the server.
	 */
	private final ThreadLocal<Pebble> processingPebble = new ThreadLocal<Pebble>(); 
	
	/**
	 * Profile fetched during login, reused by the next SyncNetImpl run if that run starts within
	 * 10 seconds of cachedProfileMills; each run clears both fields.
	 */
	private Profile cachedProfile = null;
	private long cachedProfileMills = 0;

	public AccountServiceImpl(ServiceCenterImpl serviceCenter) {
		this.listeners = new CallbackListenerManager<AccountService>(32);
		
		this.serviceCenter = serviceCenter;
		this.context = serviceCenter.getContext();
		this.prefs = serviceCenter.getPrefs();
		this.aprefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		this.accountServer = serviceCenter.getAccountServer();
		this.networkService = serviceCenter.getNetworkService();
		this.userDataCenter = serviceCenter.getUserDataCenter();
		this.updateService = serviceCenter.getUpdateService();
		this.youtubeService = serviceCenter.getYoutubeService();

		// Local data changes reach userDataListener from here and become queued feeds.
		userDataCenter.addOnDataChangedListener(userDataListener, false);
	}
	
	@Override
	public boolean isLogined() {
		// Only the session id decides, so getAccountInfo can still return null here when username
		// or uid is missing.
		return aprefs.getString("pblsid", null) != null;
	}
	
	@Override
	public AccountService.AccountInfo getAccountInfo() {
		String username = aprefs.getString("username", null);
		String uid = aprefs.getString("uid", null);
		String pblsid = aprefs.getString("pblsid", null);
		if (username == null || uid == null || pblsid == null)
			return null;
		// displayName falls back to the username when no profile has been stored yet.
		String displayName = aprefs.getString("displayName", username);
		String email = aprefs.getString("email", null); 
		return new AccountService.AccountInfo(
			username, uid, displayName, email, pblsid
		);
	}
	
	@Override
	public void login() {
		login(false);
	}

	/**
	 * sessionExpire is passed as true after a server call returns status 3; the stored username,
	 * if any, goes along as an extra.
	 */
	public void login(boolean sessionExpire) {
		Intent i = new Intent(Defs.LOGIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (aprefs.contains("username")) {
			String username = aprefs.getString("username", null);
			i.putExtra("username", username);
		}
		if (sessionExpire)
			i.putExtra("sessionExpire", true);
		context.startActivity(i);
	}
	
	@Override
	public void signup() {
		Intent i = new Intent(Defs.SIGNUP);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public void logout() {
		// Clearing aprefs removes the session, identity, lastSync and the persisted feed queues in
		// one commit.
		aprefs.edit().clear().commit();
		prefs.edit()
			.remove("author")
			.remove("phone")
			.remove("email")
			.commit();
		// These are the same calls the sync makes with the profile's feeds, here made with null.
		userDataCenter.resetAllRating(null);
		userDataCenter.resetAllPebbles(null);
		
		queueLock.lock();
		try {
			// With queueLoaded false, the next queue access reloads from aprefs, which is now
			// empty.
			queueLoaded = false;
			queueDeleteFeeds = null;
			queuePostFeeds = null;
			queueRatingFeeds = null;
		}
		finally {
			queueLock.unlock();
		}
		
		serviceCenter.getPostPebbleService().clean();
		youtubeService.resetAccount();
		
		listeners.callAll("logout", this);
	}
	
	@Override
	public AccountService.AccountInfo requireAccount(String message, HttpClient httpClient) {
		AccountService.AccountInfo exists = getAccountInfo();
		// Returns at once when a full account is stored. Otherwise it opens the signup screen and
		// blocks the calling thread until an answer arrives, so the caller must not be the UI
		// thread.
		if (exists == null) {
			Intent i = new Intent(Defs.SIGNUP);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("requireAccount", true);
			i.putExtra("requireAccountMessage", message);
			context.startActivity(i);
			try {
				// Discards results left over from earlier prompts, so the take below waits for
				// this prompt's answer.
				while (requireAccountItem.peek() != null)
					requireAccountItem.take();
				requireAccountItem.take();
				// The result string itself is ignored and the stored account is read again, so a
				// signup that stored nothing yields null.
				return getAccountInfo();
			}
			catch (InterruptedException e) {
			}
			// Reached only after an interrupt while waiting.
			return null;
		}
		else 
			return exists;
	}
	
	public void requireAccountResult(String result) {
		requireAccountItem.put(result);
	}
	
	public void login(final String user, final String pass, final Callback<AccountServer.SessionResult> callback) {
		LoginNetImpl login = new LoginNetImpl(user, pass, callback);
		// Every LoginNetImpl compares equal to every other. When add returns a runnable other than
		// the one passed, the caller is told Canceled at once.
		NetworkRunnable r = networkService.add(login);
		if (r != login)
			callback.call("login", new AccountServer.SessionResult(false, 0, "Canceled"));
	}

	public void discardLogin(final Callback<AccountServer.SessionResult> callback) {
		// Credentials are not needed because equality ignores them, so this blank task matches the
		// pending login for removal.
		LoginNetImpl login = new LoginNetImpl(null, null, callback);
		networkService.remove(login);
	}

	public void signup(final String user, final String pass, final String email, final Callback<AccountServer.SessionResult> callback) {
		SignupNetImpl signup = new SignupNetImpl(user, pass, email, callback);
		NetworkRunnable r = networkService.add(signup);
		if (r != signup)
			callback.call("signup", new AccountServer.SessionResult(false, 0, "Canceled"));
	}

	public void discardSignup(final Callback<AccountServer.SessionResult> callback) {
		// Matches the pending signup the same way, since equality ignores every field.
		SignupNetImpl login = new SignupNetImpl(null, null, null, callback);
		networkService.remove(login);
	}

	@Override
	public void sync(boolean force) {
		String pblsid = aprefs.getString("pblsid", null);
		if (pblsid != null) {
			// Runs when forced, or when lastSync plus Config.SYNC_INTERVAL is already in the past.
			// A missing lastSync counts as 0, so the first sync is always due.
			if (force || aprefs.getLong("lastSync", 0) + Config.SYNC_INTERVAL < System.currentTimeMillis()) {
				// With no callback, the outcome reaches only listeners, and failures are handled
				// inside run.
				SyncNetImpl sync = new SyncNetImpl(pblsid, null);
				networkService.add(sync);
			}
		}
	}
	
	private final Callback<Pebble> userDataListener = new Callback<Pebble>() {
		@Override
		public void call(String key, Pebble val) {
			// Ignored when logged out. On a thread applying a sync, the pebble being applied is
			// skipped, so server data is not queued back to the server.
			if (val != null && !val.equals(processingPebble.get()) && isLogined()) {
				if ("ratingChanged".equals(key)) {
					// A stored rating of 1 becomes true in the feed, and any other rating becomes
					// false.
					pushRatingFeed(
						new RatingFeed(val, 
							userDataCenter.getRating(val.uuid()) == 1
						)
					);
				}
				else if ("favouriteAdded".equals(key) || "favouriteChanged".equals(key)) {
					pushPostFeed(new PostFeed(val, null));
				}
				else if ("myPostAdded".equals(key) || "myPostChanged".equals(key)) {
					// Own posts without a token are not queued.
					String token = userDataCenter.getMyPostToken(val.uuid());
					if (token != null)
						pushPostFeed(new PostFeed(val, token));
				}
				else if ("favouriteRemoved".equals(key) || "myPostRemoved".equals(key)) {
					// Removals are sent as share ids built from tile, category and uuid rather
					// than as pebbles.
					String shid = ShareUrlHelper.encodeShid(val.tileId(), val.categoryId(), val.uuid());
					pushDeleteFeed(shid);
				}
			}
		}
	};
	
	/**
	 * Pending feeds, each null when empty and never a zero-length array. aprefs holds the same
	 * content under the matching keys, and queueLoaded false means memory must be reloaded from
	 * there before use. queueLock is reentrant, so the push methods call loadQueue and saveQueue
	 * while already holding it.
	 */
	private String[] queueDeleteFeeds;
	private PostFeed[] queuePostFeeds;
	private RatingFeed[] queueRatingFeeds;
	private boolean queueLoaded;
	private final ReentrantLock queueLock = new ReentrantLock();

	/**
	 * Replaces the in-memory queues with the persisted ones, turning a missing key or an empty
	 * parsed list into null.
	 */
	private void loadQueue() {
		queueLock.lock();
		try {
			String postFeeds = aprefs.getString("queuePostFeeds", null);
			queuePostFeeds = postFeeds == null ? null : AccountServer.parsePostFeeds(postFeeds).toArray(new PostFeed[0]);
			if (queuePostFeeds != null && queuePostFeeds.length == 0)
				queuePostFeeds = null;
			
			String deleteFeeds = aprefs.getString("queueDeleteFeeds", null);
			queueDeleteFeeds = deleteFeeds == null ? null : AccountServer.parseDeletePostFeeds(deleteFeeds); 
			if (queueDeleteFeeds != null && queueDeleteFeeds.length == 0)
				queueDeleteFeeds = null;
			
			String ratingFeeds = aprefs.getString("queueRatingFeeds", null);
			queueRatingFeeds = ratingFeeds == null ? null : AccountServer.parseRatingFeeds(ratingFeeds).toArray(new RatingFeed[0]); 
			if (queueRatingFeeds != null && queueRatingFeeds.length == 0)
				queueRatingFeeds = null;
			
			queueLoaded = true;
		}
		finally {
			queueLock.unlock();
		}
	}

	/**
	 * Writes each queue, or removes its key when the queue is null, keeping aprefs in step with
	 * memory.
	 */
	private void saveQueue() {
		queueLock.lock();
		try {
			String postFeeds = queuePostFeeds == null ? null : AccountServer.join(queuePostFeeds);
			String deleteFeeds = queueDeleteFeeds == null ? null : AccountServer.join(queueDeleteFeeds);
			String ratingFeeds = queueRatingFeeds == null ? null : AccountServer.join(queueRatingFeeds);
			SharedPreferences.Editor edit = aprefs.edit();
			if (postFeeds == null)
				edit.remove("queuePostFeeds");
			else
				edit.putString("queuePostFeeds", postFeeds);
			if (deleteFeeds == null)
				edit.remove("queueDeleteFeeds");
			else
				edit.putString("queueDeleteFeeds", deleteFeeds);
			if (ratingFeeds == null)
				edit.remove("queueRatingFeeds");
			else
				edit.putString("queueRatingFeeds", ratingFeeds);
			edit.commit();
		}
		finally {
			queueLock.unlock();
		}
	}

	/**
	 * Appends to the end of the queue and persists it before starting an upload; a null or empty
	 * argument does nothing. Example: queue [A] with feeds B, C gives [A, B, C].
	 */
	public void pushPostFeed(PostFeed... feeds) {
		if (feeds != null && feeds.length != 0) {
			queueLock.lock();
			try {
				if (!queueLoaded)
					loadQueue();
				PostFeed[] newFeeds;
				// An empty queue simply adopts the caller's array.
				if (queuePostFeeds == null)
					newFeeds = feeds;
				else {
					newFeeds = new PostFeed[queuePostFeeds.length + feeds.length];
					System.arraycopy(queuePostFeeds, 0, newFeeds, 0, queuePostFeeds.length);
					System.arraycopy(feeds, 0, newFeeds, queuePostFeeds.length, feeds.length);
				}
				queuePostFeeds = newFeeds;
				saveQueue();
			}
			finally {
				queueLock.unlock();
			}
			// Called after the lock is released; updateFeeds takes the lock again itself.
			updateFeeds();
		}
	}
	
	/**
	 * Same append, persist and upload steps as pushPostFeed, for share ids to delete.
	 */
	public void pushDeleteFeed(String... feeds) {
		if (feeds != null && feeds.length != 0) {
			queueLock.lock();
			try {
				if (!queueLoaded)
					loadQueue();
				String[] newFeeds;
				if (queueDeleteFeeds == null)
					newFeeds = feeds;
				else {
					newFeeds = new String[queueDeleteFeeds.length + feeds.length];
					System.arraycopy(queueDeleteFeeds, 0, newFeeds, 0, queueDeleteFeeds.length);
					System.arraycopy(feeds, 0, newFeeds, queueDeleteFeeds.length, feeds.length);
				}
				queueDeleteFeeds = newFeeds;
				saveQueue();
			}
			finally {
				queueLock.unlock();
			}
			updateFeeds();
		}
	}
	
	/**
	 * Same append, persist and upload steps, for rating feeds.
	 */
	public void pushRatingFeed(RatingFeed... feeds) {
		if (feeds != null && feeds.length != 0) {
			queueLock.lock();
			try {
				if (!queueLoaded)
					loadQueue();
				RatingFeed[] newFeeds;
				if (queueRatingFeeds == null)
					newFeeds = feeds;
				else {
					newFeeds = new RatingFeed[queueRatingFeeds.length + feeds.length];
					System.arraycopy(queueRatingFeeds, 0, newFeeds, 0, queueRatingFeeds.length);
					System.arraycopy(feeds, 0, newFeeds, queueRatingFeeds.length, feeds.length);
				}
				queueRatingFeeds = newFeeds;
				saveQueue();
			}
			finally {
				queueLock.unlock();
			}
			updateFeeds();
		}
	}
	
	/**
	 * Queues an upload task only when logged in and at least one queue is non-empty. It loads
	 * first, so items persisted by an earlier run are seen.
	 */
	public void updateFeeds() {
		String pblsid = aprefs.getString("pblsid", null);
		if (pblsid != null) {
			queueLock.lock();
			try {
				if (!queueLoaded)
					loadQueue();
				if (queuePostFeeds != null || queueDeleteFeeds != null || queueRatingFeeds != null) {
					UpdateFeedsNetImpl save = new UpdateFeedsNetImpl(pblsid);
					networkService.add(save);
				}
			}
			finally {
				queueLock.unlock();
			}
		}
	}
	
	@Override
	public void addOnDataChangedListener(Callback<AccountService> listener, boolean weakReference) {
		listeners.addOnDataChangedListener(listener, weakReference);
	}

	@Override
	public void removeOnDataChangedListener(Callback<AccountService> listener) {
		listeners.removeOnDataChangedListener(listener);
	}

	/**
	 * Fetches the private profile and makes it the local state. It is also the Callback<Pebble>
	 * handed to updateService, which marks the pebble being applied.
	 */
	private class SyncNetImpl implements NetworkRunnable, NetProgress, Callback<Pebble> {

		private String pblsid;
		private Callback<AccountServer.ProfileResult> callback;
		private HttpGet get;
		/**
		 * Set only while the inline upload runs, so cancel can abort it.
		 */
		private UpdateFeedsNetImpl updateFeeds; 
		
		public SyncNetImpl(String pblsid, Callback<AccountServer.ProfileResult> callback) {
			this.pblsid = pblsid;
			this.callback = callback;
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpGet)
				this.get = (HttpGet)request;
		}

		@Override
		public void progress(int p, int t) {
		}

		@Override
		public void cancel() {
			if (updateFeeds != null) {
				updateFeeds.cancel();
				updateFeeds = null;
			}
			if (get != null) {
				get.abort();
				get = null;
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			return false;
		}

		@Override
		public float priority() {
			// Reports 2, above the 0 of the other tasks in this file.
			return 2f;
		}

		@Override
		public void run(HttpClient httpClient) {
			// Pending feeds go first so the profile fetched below already contains them. The
			// upload runs inline only when networkService holds no equal task for this pblsid.
			updateFeeds = new UpdateFeedsNetImpl(pblsid);
			if (networkService.get(updateFeeds) == null) {
				updateFeeds.run(httpClient);
			}
			updateFeeds = null;
			
			Profile cprofile;
			// A profile cached by login is reused within 10 seconds. If it was cached at 1000 ms,
			// a run at 9000 ms reuses it and a run at 12000 ms fetches it anew.
			if (System.currentTimeMillis() < (cachedProfileMills + 10000))
				cprofile = cachedProfile;
			else 
				cprofile = null;
			// Cleared either way, so a cached profile is used at most once.
			cachedProfile = null;
			cachedProfileMills = 0;
			
			final AccountServer.ProfileResult result = (cprofile == null) ? 
					accountServer.getPrivateProfile(httpClient, pblsid, this) :
					new AccountServer.ProfileResult(cprofile);
					
			if (result.success && result.profile != null) {
				Profile profile = result.profile;
				
				AccountService.AccountInfo ai = getAccountInfo();
				// A profile whose uid differs from the stored one is dropped: nothing is written
				// and no callback fires.
				if (ai != null && ai.uid.equals(profile.uid)) {
					aprefs.edit()
						.putLong("lastSync", System.currentTimeMillis())
						.putString("displayName", profile.displayName)
						.putString("email", profile.email)
					.commit();
					
					SharedPreferences.Editor pedit = prefs.edit();
					
					// author and email in the general prefs are filled only when empty, so
					// existing non-empty values are kept.
					String pauthor = prefs.getString("author", null);
					if (pauthor == null || pauthor.length() == 0)
						pedit.putString("author", profile.displayName);

					String pemail = prefs.getString("email", null);
					if (pemail == null || pemail.length() == 0)
						pedit.putString("email", profile.email);
					
					pedit.commit();
					
					// Local ratings and pebbles are replaced with the profile's feeds.
					userDataCenter.resetAllRating(profile.ratingFeeds);
					userDataCenter.resetAllPebbles(profile.postFeeds);
					
					if (callback != null)
						callback.call("sync", result);
					
					listeners.callAll("sync", AccountServiceImpl.this);
					
					prefs.edit().remove("lastSync").commit();
					// Passing this lets updateStart and updateEnd arrive at call below, which sets
					// the pebble that userDataListener skips.
					updateService.syncUserData(this);
				}
			}
			else {
				if (callback != null)
					callback.call("sync", result);
				// Status 3 reopens login with the expired-session flag. Any other positive status
				// shows the reason and logs out, while 0 or a negative status only reaches the
				// callback.
				if (result.statusCode == 3) {
					login(true);
				}
				else if (result.statusCode > 0) {
					String failedText = context.getText(R.string.sync_failed).toString();
					final String message = failedText.replace("%1", result.errorReason);
					// The toast is posted through handler, so it runs on the handler's thread
					// instead of the task's.
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					});
					logout();
				}
			}
		}
		
		@Override
		public boolean equals(Object o) {
			// Two syncs for the same session id are equal.
			return (o instanceof SyncNetImpl) && ((SyncNetImpl)o).pblsid.equals(pblsid);
		}

		@Override
		public int hashCode() {
			return pblsid.hashCode();
		}

		@Override
		public String toString() {
			return "Sync pblsid=" + pblsid;
		}

		@Override
		public void call(String key, Pebble val) {
			// While a pebble is between updateStart and updateEnd on this thread, userDataListener
			// ignores it.
			if ("updateStart".equals(key))
				processingPebble.set(val);
			else if ("updateEnd".equals(key))
				processingPebble.set(null);
		}
		
	}
	
	/**
	 * Uploads the three queues and removes from the persisted queues only what was sent
	 * successfully.
	 */
	private class UpdateFeedsNetImpl implements NetworkRunnable, NetProgress {

		private String pblsid;
		private HttpPost post;
		
		public UpdateFeedsNetImpl(String pblsid) {
			this.pblsid = pblsid;
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpPost)
				this.post = (HttpPost)request;
		}

		@Override
		public void progress(int p, int t) {
		}

		@Override
		public void cancel() {
			if (post != null) {
				post.abort();
				post = null;
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			return false;
		}

		@Override
		public float priority() {
			return 0f;
		}

		@Override
		public void run(HttpClient httpClient) {
			PostFeed[] postFeeds;
			String[] deleteFeeds;
			RatingFeed[] ratingFeeds;
			// Takes a snapshot and clears memory, but sets queueLoaded false, so aprefs still
			// holds every item until the upload succeeds. A failure leaves the items there for the
			// next try.
			queueLock.lock();
			try {
				if (!queueLoaded)
					loadQueue();
				postFeeds = queuePostFeeds;
				deleteFeeds = queueDeleteFeeds;
				ratingFeeds = queueRatingFeeds;
				queuePostFeeds = null;
				queueDeleteFeeds = null;
				queueRatingFeeds = null;
				queueLoaded = false;
			}
			finally {
				queueLock.unlock();
			}
			
			if (postFeeds == null && deleteFeeds == null && ratingFeeds == null)
				return;
			
			// Sent in the order posts, deletes, ratings. The first failure stops the rest, and
			// status 3 also reopens the login screen.
			if (postFeeds != null) {
				NetResult result = accountServer.savePostFeed(httpClient, pblsid, postFeeds, this);
				if (!result.success) {
					if (result.statusCode == 3)
						login(true);
					return;
				}
			}
			if (deleteFeeds != null) {
				NetResult result = accountServer.deletePostFeed(httpClient, pblsid, deleteFeeds, this);
				if (!result.success) {
					if (result.statusCode == 3)
						login(true);
					return;
				}
			}
			if (ratingFeeds != null) {
				NetResult result = accountServer.saveRatingFeed(httpClient, pblsid, ratingFeeds, this);
				if (!result.success) {
					if (result.statusCode == 3)
						login(true);
					return;
				}
			}
			// Reloads from aprefs, which may now hold feeds pushed during the upload, and removes
			// one matching entry per sent feed. Example: with snapshot [A, B] and C pushed
			// meanwhile, the persisted [A, B, C] becomes [C].
			queueLock.lock();
			try {
				if (!queueLoaded)
					loadQueue();
				if (postFeeds != null & queuePostFeeds != null) {
					LinkedList<PostFeed> postFeeds2 = new LinkedList<PostFeed>(Arrays.asList(queuePostFeeds));
					for (PostFeed feed: postFeeds) {
						postFeeds2.remove(feed);
					}
					queuePostFeeds = postFeeds2.isEmpty() ? null : postFeeds2.toArray(new PostFeed[postFeeds2.size()]);
				}
				if (deleteFeeds != null && queueDeleteFeeds != null) {
					LinkedList<String> deleteFeeds2 = new LinkedList<String>(Arrays.asList(queueDeleteFeeds));
					for (String feed: deleteFeeds) {
						deleteFeeds2.remove(feed);
					}
					queueDeleteFeeds = deleteFeeds2.isEmpty() ? null : deleteFeeds2.toArray(new String[deleteFeeds2.size()]);
				}
				if (ratingFeeds != null && queueRatingFeeds != null) {
					LinkedList<RatingFeed> ratingFeeds2 = new LinkedList<RatingFeed>(Arrays.asList(queueRatingFeeds));
					for (RatingFeed feed: ratingFeeds) {
						ratingFeeds2.remove(feed);
					}
					queueRatingFeeds = ratingFeeds2.isEmpty() ? null : ratingFeeds2.toArray(new RatingFeed[ratingFeeds2.size()]);
				}
				saveQueue();
				// A profile cached before this upload lacks these feeds: the next sync fetches it.
				cachedProfile = null;
			}
			finally {
				queueLock.unlock();
			}
			
			// Two seconds later another upload starts if anything is still queued, such as feeds
			// pushed during this one.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateFeeds();
				}
			}, 2000);
			
			// Signals a finished upload; syncAfterUpdated in LoginNetImpl waits for this key.
			listeners.callAll("updateProfile", AccountServiceImpl.this);
		}

		@Override
		public boolean equals(Object o) {
			return o == this || 
				( o instanceof UpdateFeedsNetImpl &&
				  ((UpdateFeedsNetImpl)o).pblsid.equals(pblsid) );
		}

		@Override
		public int hashCode() {
			return pblsid.hashCode();
		}

		@Override
		public String toString() {
			return "UpdateFeeds pblsid=" + pblsid;
		}

		
	}
	
	/**
	 * Logs in, stores the new session and decides whether local data is uploaded to the account.
	 */
	private class LoginNetImpl implements NetworkRunnable, NetProgress {

		private String user;
		private String pass;
		private Callback<AccountServer.SessionResult> callback;

		private HttpPost post;

		public LoginNetImpl(String user, String pass, Callback<AccountServer.SessionResult> callback) {
			this.user = user;
			this.pass = pass;
			this.callback = callback;
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpPost)
				post = (HttpPost)request;
		}

		@Override
		public void progress(int p, int t) {
		}

		@Override
		public void cancel() {
			if (post != null) {
				post.abort();
				post = null;
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			return false;
		}

		@Override
		public float priority() {
			return 0f;
		}

		@Override
		public void run(HttpClient httpClient) {
			AccountServer.SessionResult result = accountServer.login(httpClient, user, pass, this);
			if (result.success) {
				String olduid = aprefs.getString("uid", null);
				
				PostFeed[] pushPostFeeds = null;
				RatingFeed[] pushRatingFeeds = null;
				// With no stored uid, the local favourites, own posts and ratings are gathered to
				// be pushed to the new account.
				if (olduid == null) {
					LinkedList<PostFeed> postFeeds = new LinkedList<PostFeed>();
					{
						DataCursor<Pebble> c = userDataCenter.getFavourites();
						while (c.moveToNext()) {
							// addFirst reverses the cursor order, and own posts end up before
							// favourites.
							postFeeds.addFirst(new PostFeed(c.getData(), null));
						}
						c.close();
					}
					{
						DataCursor<Pebble> c = userDataCenter.getMyPosts();
						while (c.moveToNext()) {
							Pebble p = c.getData();
							postFeeds.addFirst(new PostFeed(p, userDataCenter.getMyPostToken(p.uuid())));
						}
						c.close();
					}
					ArrayList<RatingFeed> ratingFeeds = new ArrayList<RatingFeed>(); 
					{
						DataCursor<UserDataCenterImpl.UserRating> c = userDataCenter.getRatings();
						while (c.moveToNext()) {
							UserDataCenterImpl.UserRating r = c.getData();
							// Ratings with both tile and category 0 are skipped and never
							// uploaded.
							if (r.categoryId == 0 && r.tileId == 0)
								continue;
							String shid = ShareUrlHelper.encodeShid(r.tileId, r.categoryId, r.uuid);
							ratingFeeds.add(new RatingFeed(shid, r.rating == 1));
						}
						c.close();
					}
					pushPostFeeds = postFeeds.size() == 0 ? null : postFeeds.toArray(new PostFeed[postFeeds.size()]);
					pushRatingFeeds = ratingFeeds.size() == 0 ? null : ratingFeeds.toArray(new RatingFeed[ratingFeeds.size()]);
				}
				else if (!result.uid.equals(olduid)) {
					// A different account wipes the previous account's session and local data
					// before the new one is stored.
					logout();
				}

				AccountServer.ProfileResult profileResult = 
						accountServer.getPrivateProfile(httpClient, result.pblsid, this);
				
				// A failed profile fetch only leaves displayName and email unset; the login still
				// succeeds.
				final Profile profile = profileResult.success ? profileResult.profile : null;
				// The same account logging in again (after an expired session) keeps the feeds it
				// has not sent: they are read before the clear below and written back after it.
				boolean sameAccount = result.uid.equals(olduid);
				if (sameAccount && !queueLoaded)
					loadQueue();
				SharedPreferences.Editor edit = aprefs.edit();
				edit.clear();
				edit.putString("pblsid", result.pblsid);
				edit.putString("username", user);
				edit.putString("uid", result.uid);
				if (profile != null) {
					edit.putString("displayName", profile.displayName);
					edit.putString("email", profile.email);
					// Cached so that the sync started right after login can skip a second profile
					// request.
					cachedProfile = profile;
					cachedProfileMills = System.currentTimeMillis();
				}
				edit.commit();
				if (sameAccount)
					saveQueue();
				
				// The caller's callback runs before listeners and before any feed is pushed.
				callback.call("login", result);
				
				listeners.callAll("login", AccountServiceImpl.this);
				// When there is local data to upload, the sync waits until the upload reports
				// updateProfile. Otherwise it starts at once and may reuse the cached profile.
				if (pushPostFeeds != null || pushRatingFeeds != null) {
					addOnDataChangedListener(syncAfterUpdated, false);
					pushPostFeed(pushPostFeeds);
					pushRatingFeed(pushRatingFeeds);
				}
				else {
					sync(true);
				}
			}
			else {
				callback.call("login", result);
			}
		}
		
		/**
		 * One-shot listener: on the first updateProfile it removes itself, forces a sync and posts
		 * a toast.
		 */
		private final Callback<AccountService> syncAfterUpdated = new Callback<AccountService>() {
			@Override
			public void call(String key, AccountService val) {
				if ("updateProfile".equals(key)) { 
					removeOnDataChangedListener(this);
					sync(true);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, R.string.sync_account_data_added, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		
		@Override
		public boolean equals(Object o) {
			// Every login task equals every other and shares a constant hash, so discardLogin's
			// blank task matches the pending one.
			return o instanceof LoginNetImpl;
		}

		@Override
		public int hashCode() {
			return 63617;
		}

		@Override
		public String toString() {
			return "Login user=" + user;
		}

	}
	
	/**
	 * Works like LoginNetImpl, but creates the account with an email.
	 */
	private class SignupNetImpl implements NetworkRunnable, NetProgress {

		private String user;
		private String pass;
		private String email;
		private Callback<AccountServer.SessionResult> callback;

		private HttpPost post;

		public SignupNetImpl(String user, String pass, String email, Callback<AccountServer.SessionResult> callback) {
			this.user = user;
			this.pass = pass;
			this.email = email;
			this.callback = callback;
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpPost)
				post = (HttpPost)request;
		}

		@Override
		public void progress(int p, int t) {
		}

		@Override
		public void cancel() {
			if (post != null) {
				post.abort();
				post = null;
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			return false;
		}

		@Override
		public float priority() {
			return 0f;
		}

		@Override
		public void run(HttpClient httpClient) {
			AccountServer.SessionResult result = accountServer.signup(httpClient, user, pass, email, this);
			if (result.success) {
				String olduid = aprefs.getString("uid", null);
				
				PostFeed[] pushPostFeeds = null;
				RatingFeed[] pushRatingFeeds = null;
				if (olduid == null) {
					LinkedList<PostFeed> postFeeds = new LinkedList<PostFeed>();
					{
						DataCursor<Pebble> c = userDataCenter.getFavourites();
						while (c.moveToNext()) {
							postFeeds.addFirst(new PostFeed(c.getData(), null));
						}
						c.close();
					}
					{
						DataCursor<Pebble> c = userDataCenter.getMyPosts();
						while (c.moveToNext()) {
							Pebble p = c.getData();
							postFeeds.addFirst(new PostFeed(p, userDataCenter.getMyPostToken(p.uuid())));
						}
						c.close();
					}
					ArrayList<RatingFeed> ratingFeeds = new ArrayList<RatingFeed>(); 
					{
						DataCursor<UserDataCenterImpl.UserRating> c = userDataCenter.getRatings();
						while (c.moveToNext()) {
							UserDataCenterImpl.UserRating r = c.getData();
							if (r.categoryId == 0 && r.tileId == 0)
								continue;
							String shid = ShareUrlHelper.encodeShid(r.tileId, r.categoryId, r.uuid);
							ratingFeeds.add(new RatingFeed(shid, r.rating == 1));
						}
						c.close();
					}
					pushPostFeeds = postFeeds.size() == 0 ? null : postFeeds.toArray(new PostFeed[postFeeds.size()]);
					pushRatingFeeds = ratingFeeds.size() == 0 ? null : ratingFeeds.toArray(new RatingFeed[ratingFeeds.size()]);
				}
				else {
					// Any stored uid is logged out here, whatever the new uid is.
					logout();
				}

				SharedPreferences.Editor edit = aprefs.edit();
				edit.clear();
				edit.putString("pblsid", result.pblsid);
				edit.putString("username", user);
				edit.putString("uid", result.uid);
				edit.putString("email", email);
				edit.commit();
				
				// Unlike login, author and email in the general prefs are overwritten with the
				// signup values.
				edit = prefs.edit();
				edit.putString("author", user);
				edit.putString("email", email);
				edit.commit();
				
				callback.call("signup", result);
				
				listeners.callAll("signup", AccountServiceImpl.this);
				// Feeds are pushed at once, and no sync is started here.
				if (pushPostFeeds != null || pushRatingFeeds != null) {
					pushPostFeed(pushPostFeeds);
					pushRatingFeed(pushRatingFeeds);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, R.string.sync_account_data_added, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				callback.call("signup", result);
			}
		}
		
		@Override
		public boolean equals(Object o) {
			// All signup tasks are equal, as with login.
			return o instanceof SignupNetImpl;
		}

		@Override
		public int hashCode() {
			return 63618;
		}

		@Override
		public String toString() {
			return "Signup user=" + user;
		}

	}
	
}
