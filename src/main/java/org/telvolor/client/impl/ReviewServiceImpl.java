/*
 * Queues network jobs that post a rating, post a review, delete a review or fetch pages of reviews
 * for a pebble, and reports each outcome through a callback. Each public post or delete call
 * builds a job and adds it to the network service unless an equal job is already queued; the
 * discard calls build an equal job and hand it to network.remove. Jobs share the service's closed
 * flag, which they check when they run, and the reviewClients table, through which finished posts
 * and deletes update the review list a caller is showing. ReviewClientImpl keeps a paged review
 * list with per-row translation state, guarded by a read-write lock during fetch and update.
 */
package org.telvolor.client.impl;

import android.os.Handler;
import android.util.Log;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.android.R;
import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.ReviewClient;
import org.telvolor.client.ReviewService;
import org.telvolor.data.Pebble;
import org.telvolor.data.Rating;
import org.telvolor.data.Review;
import org.telvolor.net.NetProgress;
import org.telvolor.net.NetResult;
import org.telvolor.net.PebbleServer;
import org.telvolor.net.ReviewServer;
import org.telvolor.utils.CallbackListenerManager;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * close() only sets a flag; it does not cancel queued jobs, which instead see the flag in run and
 * answer their callback with null or false without contacting the server.
 */
public class ReviewServiceImpl implements ReviewService, Closeable {
	private static final String LOG_TAG = "pebkit";
	/**
	 * Number of reviews asked for per fetch; a page that comes back shorter than this marks the
	 * list as complete.
	 */
	private static final int REVIEW_NETWORK_RETRIEVE_SIZE = 20;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructed
	 * the service; used only to re-queue a review client after a delay.
	 */
	private final Handler handler = new Handler();
	private ServiceCenterImpl services;
	private NetworkServiceImpl network;
	private ReviewServer reviewServer;
	private PebbleServer pebbleServer;
	private UserDataCenterImpl userDataCenter;
	private TranslateServiceImpl translateService;
	private boolean closed;

	public ReviewServiceImpl(ServiceCenterImpl serviceCenter) {
		this.services = serviceCenter;
		this.network = serviceCenter.getNetworkService();
		this.reviewServer = serviceCenter.getReviewServer();
		this.pebbleServer = serviceCenter.getPebbleServer();
		this.userDataCenter = serviceCenter.getUserDataCenter();
		this.translateService = serviceCenter.getTranslateService();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		if (!isClosed()) {
			closed = true;
		}
	}

	/**
	 * Keyed by pebble uuid and holding the client most recently returned by requireReview for it;
	 * a later call for the same pebble replaces the entry.
	 */
	private final Hashtable<UUID, ReviewClientImpl> reviewClients = new Hashtable<UUID, ReviewClientImpl>();

	/**
	 * When closed, returns ReviewClient.EMPTY and registers nothing; otherwise builds a fresh
	 * client on each call, so an earlier client for the same pebble drops out of the table and its
	 * close() only logs.
	 */
	@Override
	public ReviewClient requireReview(Pebble pebble) {
		ReviewClient client;
		if (isClosed()) {
			client = ReviewClient.EMPTY;
		} else {
			client = new ReviewClientImpl(pebble.uuid(), pebble.tileId(),
					pebble.categoryId());
			reviewClients.put(pebble.uuid(), (ReviewClientImpl) client);
		}
		return client;
	}

	/**
	 * Returns false without queueing when the stored rating already equals the requested one, or
	 * when an equal job is queued; because rating jobs compare by pebble only, a second rating for
	 * a pebble is refused while the first is pending.
	 */
	@Override
	public boolean postRating(Pebble pebble, int rating, Callback<Rating> callback) {
		boolean added;
		int oldRating = userDataCenter.getRating(pebble.uuid());
		if (oldRating == rating) {
			added = false;
		} else {
			NetworkRunnable pn = new PostRatingNetImpl(pebble, rating, callback);
			if (network.get(pn) != null) {
				added = false;
			} else {
				network.add(pn);
				added = true;
			}
		}

		return added;
	}
	@Override
	public void discardPostRating(Pebble pebble, Callback<Rating> callback) {
		// Rating 0 and this callback only build an object equal to the pending job, since equality
		// looks at the pebble alone.
		NetworkRunnable pn = new PostRatingNetImpl(pebble, 0, callback);
		network.remove(pn);
	}
	/**
	 * Review jobs also compare by pebble only, so a second review for the same pebble returns
	 * false while the first is still queued.
	 */
	@Override
	public boolean postReview(Pebble pebble, Review review, Callback<Review> callback) {
		boolean added;
		NetworkRunnable pn = new PostReviewNetImpl(pebble, review, callback);
		if (network.get(pn) != null) {
			added = false;
		} else {
			network.add(pn);
			added = true;
		}

		return added;
	}
	@Override
	public void discardPostReview(Pebble pebble, Callback<Review> callback) {
		NetworkRunnable pn = new PostReviewNetImpl(pebble, null, callback);
		network.remove(pn);
	}

	/**
	 * Delete jobs compare by pebble and review, so deletions of different reviews on one pebble
	 * can be queued together.
	 */
	@Override
	public boolean deleteReview(Pebble pebble, Review review, Callback<Boolean> callback) {
		boolean added;
		NetworkRunnable pn = new DeleteReviewNetImpl(pebble, review, callback);
		if (network.get(pn) != null) {
			added = false;
		} else {
			network.add(pn);
			added = true;
		}

		return added;
	}

	@Override
	public void discardDeleteReview(Pebble pebble, Review review, Callback<Boolean> callback) {
		NetworkRunnable pn = new DeleteReviewNetImpl(pebble, review, callback);
		network.remove(pn);
	}

	/**
	 * positive and negative are deltas, not totals: they move the pebble's counts from the rating
	 * stored when the job was built to the new one.
	 */
	class PostRatingNetImpl implements NetworkRunnable, NetProgress {
		Pebble pebble;
		int positive;
		int negative;
		int rating;
		private String url;
		Callback<Rating> callback;
		public PostRatingNetImpl(Pebble pebble, int rating, Callback<Rating> callback) {
			this.pebble = pebble;
			this.url = Rating.getUrl(pebble.uuid(), pebble.tileId(), pebble.categoryId());
			this.rating = rating;
			// Example: stored -1, new 1 gives negative = -1 and positive = 1; stored 0, new -1
			// gives only negative = 1. Values other than -1 and 1 add nothing.
			int oldRating = userDataCenter.getRating(pebble.uuid());
			switch (oldRating) {
			case -1:
				negative--;
				break;
			case 1:
				positive--;
				break;
			}
			switch (rating) {
			case -1:
				negative++;
				break;
			case 1:
				positive++;
				break;
			}
			this.callback = callback;
		}
		/**
		 * Set by httpStart while the request runs so cancel() can abort it, and cleared once the
		 * server call returns.
		 */
		HttpPost post;
		@Override
		public void httpStart(HttpUriRequest httpUriRequest) {
			if (httpUriRequest instanceof HttpPost) {
				post = (HttpPost) httpUriRequest;
			}
		}
		@Override
		public void progress(int progress, int max) {
		}
		@Override
		public void cancel() {
			if (post != null) {
				post.abort();
			}
		}
		@Override
		public boolean cancelable(NetworkRunnable other) {
			return false;
		}
		@Override
		public float priority() {
			return 0;
		}

		@Override
		public void run(HttpClient client) {
			if (isClosed()) {
				callback.call(url, null);
			} else {
				PebbleServer.RatingResult rr;				
				String pblsid = null;
				// A rating is sent even without account info; the session id is then null.
				AccountService.AccountInfo info = services.getAccountService().getAccountInfo();
				if (info != null) {
					pblsid = info.pblsid;
				}
				rr = pebbleServer.updateRating(client, pebble.uuid(), pebble.tileId(), pebble.categoryId(), positive, negative, pblsid, this);
				post = null;
				// Local counts get the same deltas, clamped at zero: a pebble showing 0 positive
				// with a delta of -1 stays at 0.
				if (rr.success) {
					int ratingPositive = pebble.ratingPositive();
					int ratingNegative = pebble.ratingNegative();
					ratingPositive = Math.max(0, ratingPositive+positive);
					ratingNegative = Math.max(0, ratingNegative+negative);
					System.out.println("rating=" + ratingPositive + "," + ratingNegative);
					// A new Pebble carries the adjusted counts, and that object is what the user
					// data center stores along with the new rating.
					pebble = new Pebble(pebble.uuid(), pebble.tileId(), pebble.categoryId(), pebble.createTime(),
							pebble.uid(), pebble.author(), pebble.email(), pebble.url(), pebble.tel(),
							pebble.address(), pebble.location(), pebble.title(), pebble.detail(), pebble.medias(), ratingPositive, ratingNegative);
					userDataCenter.setRating(pebble, rating);
					userDataCenter.updateRating(pebble, null);
					// The callback receives the counts the server returned, not the locally
					// adjusted ones.
					callback.call(url, new Rating(rr.uuid, rr.negative, rr.positive));
				} else {
					callback.call(url, null);
				}
			}
		}
		@Override
		public boolean equals(Object obj) {
			// Matches on pebble alone, which is what makes the de-duplication in postRating and
			// discardPostRating work; hashCode agrees.
			return obj instanceof PostRatingNetImpl && ((PostRatingNetImpl) obj).pebble.equals(pebble);
		}
		@Override
		public int hashCode() {
			return pebble.hashCode();
		}
		@Override
		public String toString() {
			return "post rating: uuid=" + pebble.uuidStr() + ", rating=" + rating;
		}
	}

	class PostReviewNetImpl implements NetworkRunnable, NetProgress {
		Pebble pebble;
		Review review;
		private String url;
		Callback<Review> callback;
		public PostReviewNetImpl(Pebble pebble, Review review, Callback<Review> callback) {
			this.pebble = pebble;
			this.review = review;
			this.url = Review.getUrl(pebble.uuid(), pebble.tileId(), pebble.categoryId());
			this.callback = callback;
		}
		HttpPost post;
		/**
		 * Records the worker thread while requireAccount may block, so cancel() can interrupt it;
		 * the finally clears it so a later cancel cannot interrupt the thread after it moves on to
		 * other work.
		 */
		private Thread requireAccountThread = null;
		@Override
		public void httpStart(HttpUriRequest httpUriRequest) {
			if (httpUriRequest instanceof HttpPost) {
				post = (HttpPost) httpUriRequest;
			}
		}
		@Override
		public void progress(int progress, int max) {
		}
		@Override
		public void cancel() {
			if (post != null) {
				post.abort();
			}
			if (requireAccountThread != null) {
				requireAccountThread.interrupt();
			}
		}
		@Override
		public boolean cancelable(NetworkRunnable other) {
			return false;
		}
		@Override
		public float priority() {
			return 0.25f;
		}
		@Override
		public void run(HttpClient client) {
			if (isClosed()) {
				callback.call(url, null);
			} else {
				AccountService.AccountInfo info;
				try {
					requireAccountThread = Thread.currentThread();
					// A null account, for example when no login is obtained, ends the job with a
					// null review.
					info = services.getAccountService().requireAccount(services.getContext().getString(R.string.account_required_message_login), client);
				} finally {
					requireAccountThread = null;
				}
				if (info == null) {
					callback.call(url, null);
				} else {
					ReviewServer.PostResult result;
					String author = review.author();
					// An empty or missing author falls back to the account's display name.
					if (author == null || author.length() == 0) {
						author = info.displayName;
					}
					result = reviewServer.post(client, pebble.tileId(), pebble.categoryId(), pebble.uuid(), author, review.rating(), review.comment(), info.pblsid, this);
					post = null;
					if (result.success) {
						// With no live client registered, a new client is built from the result's
						// ids but not put in the table, so the insert reaches no listener.
						ReviewClientImpl reviewClient = reviewClients.get(pebble.uuid());
						if (reviewClient == null || reviewClient.isClosed()) {
							reviewClient = new ReviewClientImpl(result.uuid, result.tileId, result.categoryId);
						}
						reviewClient.putNewReview(result.review);
						callback.call(url, result.review);
					} else {
						callback.call(url, null);
					}
				}
			}
		}
		@Override
		public boolean equals(Object obj) {
			return obj instanceof PostReviewNetImpl && ((PostReviewNetImpl) obj).pebble.equals(pebble);
		}
		@Override
		public int hashCode() {
			return pebble.hashCode();
		}
		@Override
		public String toString() {
			return "post review: uuid=" + pebble.uuidStr() + ", rating=" + review.rating() + ", comment=" + review.comment();
		}
	}

	/**
	 * Sends the account's session id if one exists, else null; unlike posting a review, it does
	 * not ask for a login.
	 */
	class DeleteReviewNetImpl implements NetworkRunnable, NetProgress {
		Pebble pebble;
		Review review;
		private String url;
		Callback<Boolean> callback;
		public DeleteReviewNetImpl(Pebble pebble, Review review, Callback<Boolean> callback) {
			this.pebble = pebble;
			this.review = review;
			this.url = Review.getUrl(pebble.uuid(), pebble.tileId(), pebble.categoryId());
			this.callback = callback;
		}
		HttpDelete delete;
		@Override
		public void httpStart(HttpUriRequest httpUriRequest) {
			if (httpUriRequest instanceof HttpDelete) {
				delete = (HttpDelete) httpUriRequest;
			}
		}
		@Override
		public void progress(int progress, int max) {
		}
		@Override
		public void cancel() {
			if (delete != null) {
				delete.abort();
			}
		}
		@Override
		public boolean cancelable(NetworkRunnable other) {
			return false;
		}
		@Override
		public float priority() {
			return 0.25f;
		}
		@Override
		public void run(HttpClient client) {
			if (isClosed()) {
				callback.call(url, false);
			} else {
				NetResult pp;
				AccountService.AccountInfo info = services.getAccountService().getAccountInfo();
				pp = reviewServer.delete(client, pebble.tileId(), pebble.categoryId(), pebble.uuid(), review.id(), info == null ? null : info.pblsid, this);
				delete = null;
				if (pp.success) {
					// Same fallback as posting: a stand-alone client is created when no live one
					// is registered, so only a registered client shows the removal.
					ReviewClientImpl reviewClient = reviewClients.get(pebble.uuid());
					if (reviewClient == null || reviewClient.isClosed()) {
						reviewClient = new ReviewClientImpl(pebble.uuid(), pebble.tileId(), pebble.categoryId());
					}
					reviewClient.removeReview(review);
					callback.call(url, true);
				} else {
					callback.call(url, false);
				}
			}
		}
		/**
		 * Compares pebble and review, and hashCode combines both with XOR so equal jobs hash
		 * alike.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean ret;
			if (obj == this) {
				ret = true;
			} else if (obj instanceof DeleteReviewNetImpl) {
				DeleteReviewNetImpl q = (DeleteReviewNetImpl) obj;
				ret = q.pebble.equals(pebble) && q.review.equals(review);
			} else {
				ret = false;
			}
			return ret;
		}
		@Override
		public int hashCode() {
			return pebble.hashCode() ^ review.hashCode();
		}
		@Override
		public String toString() {
			return "delete review: uuid=" + pebble.uuidStr() + ", id=" + review.id();
		}
	}

	/**
	 * reviews and extras are parallel lists of equal length: an extras slot is null when the row
	 * is untranslated, a TranslateCallback while a translation is pending, or a translated Review
	 * copy; sindex is the server offset of the next page and sall is true once no more pages are
	 * expected.
	 */
	class ReviewClientImpl implements ReviewClient, NetworkRunnable, ReviewServer.GetProgress {
		final UUID uuid;
		final int tileId;
		final int categoryId;
		boolean isBusy;
		int sindex;
		boolean sall;
		final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		final ArrayList<Review> reviews = new ArrayList<Review>();
		final ArrayList<Object> extras = new ArrayList<Object>();
		/**
		 * Read-only view that swaps in the translated copy where one exists; it takes no lock
		 * itself, so readers are expected to hold lock().
		 */
		final AbstractList<Review> reviewList = new AbstractList<Review>() {
			@Override
			public int size() {
				return reviews.size();
			}
			@Override
			public Review get(int location) {
				return extras.get(location) instanceof Review ? (Review) extras.get(location) : reviews.get(location);
			}
		};
		/**
		 * Listeners get -1 when closed or a fetch fails, 0 when a fetch starts, the number of new
		 * reviews after a page, and 1 after a single insert, removal or translation change.
		 */
		final CallbackListenerManager<Integer> callbacks = new CallbackListenerManager<Integer>(32);
		final String url;
		public ReviewClientImpl(UUID uuid, int tileId, int categoryId) {
			this.uuid = uuid;
			this.tileId = tileId;
			this.categoryId = categoryId;
			this.url = Review.getUrl(uuid, tileId, categoryId);
		}
		boolean closed;
		public boolean isClosed() {
			return closed;
		}
		@Override
		public void close() {
			// Leaves the network queue only if a fetch is pending, and removes the table entry
			// only if it still points at this client.
			if (!isClosed()) {
				closed = true;
				if (isBusy()) {
					network.remove(ReviewClientImpl.this);
				}
				if (reviewClients.get(uuid) == this) {
					reviewClients.remove(uuid);
				} else {
					Log.e(LOG_TAG, "ReviewServiceImpl.ReviewClientImpl.close, i'm a wild client");
				}
			}
		}
		public String url() {
			return url;
		}
		public int size() {
			return reviewList.size();
		}
		@Override
		public boolean isAll() {
			return sall;
		}
		@Override
		public boolean isBusy() {
			return isBusy;
		}
		@Override
		public ReadWriteLock lock() {
			return lock;
		}
		HttpGet get;
		@Override
		public void requireMore() {
			if (!isAll()) {
				if (!isBusy()) {
					network.add(this);
					isBusy = true;
				}
			}
		}
		@Override
		public List<Review> reviews() {
			return reviewList;
		}
		@Override
		public boolean isTranslated(int index) {
			return extras.get(index) instanceof Review;
		}
		/**
		 * Null starts a translation, a translated copy reverts to the original and notifies, and a
		 * pending callback leaves the row as it is.
		 */
		@Override
		public void toggleTranslate(int index) {
			if (extras.get(index) == null) {
				Review review = reviews.get(index);
				if (review.comment() != null) {
					TranslateCallback callback = new TranslateCallback(index);
					// The slot holds the callback before the request goes out, so an answer
					// that comes back at once still finds it.
					extras.set(index, callback);
					// A non-null return is an immediate answer and goes through the same callback
					// as a later one.
					String result = translateService.translate(review.comment(), callback);
					if (result != null) {
						callback.call(review.comment(), result);
					}
				}
			} else if (extras.get(index) instanceof Review) {
				extras.set(index, null);
				callbacks.callAll(url, 1);
			}
		}
		@Override
		public CallbackListenerManager<Integer> listeners() {
			return callbacks;
		}
		@Override
		public void cancel() {
			if (get != null) {
				get.abort();
			}
		}
		@Override
		public boolean cancelable(NetworkRunnable other) {
			return true;
		}
		@Override
		public float priority() {
			return 1;
		}
		/**
		 * isBusy is cleared only after the server call returns, so requireMore cannot queue a
		 * second fetch in the meantime.
		 */
		@Override
		public void run(HttpClient client) {
			if (isClosed()) {
				callbacks.callAll(url, -1);
			} else {
				callbacks.callAll(url, 0);
				ReviewServer.GetResult result = reviewServer.get(client, tileId, categoryId, uuid, sindex, REVIEW_NETWORK_RETRIEVE_SIZE, this);
				isBusy = false;
				get = null;
				if (result.success) {
					boolean overlap = false;
					// Fetched reviews already in the list are dropped under the read lock; the
					// rest are appended under the write lock with one null extras slot each,
					// keeping the two lists aligned.
					ArrayList<Review> listToAdd = new ArrayList<Review>(Arrays.asList(result.reviews));
					ListIterator<Review> itr = listToAdd.listIterator();
					lock.readLock().lock();
					try {
						while (itr.hasNext()) {
							Review review = itr.next();
							if (reviews.contains(review)) {
								itr.remove();
								overlap = true;
							}
						}
					} finally {
						lock.readLock().unlock();
					}
					lock.writeLock().lock();
					try {
						reviews.addAll(listToAdd);
						for (int ii = 0, nn = listToAdd.size(); ii < nn; ii++) {
							extras.add(null);
						}
					} finally {
						lock.writeLock().unlock();
					}
					// The offset advances by what the server returned, duplicates included.
					// Example: 20 asked, 13 returned gives sindex += 13 and sall = true; 20
					// returned leaves sall unchanged.
					sindex += result.reviewsCount();
					sall |= result.reviewsCount() < REVIEW_NETWORK_RETRIEVE_SIZE;

					// The retry first runs after 500 ms and re-checks every 1000 ms while the
					// client is still queued; isBusy is set so requireMore does not add it again,
					// and listeners hear nothing until a later page adds reviews.
					if (overlap && listToAdd.size() == 0) {
						// everything fetched was already known locally;
						// put back in network later
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (network.get(ReviewClientImpl.this) == null) {
									network.add(ReviewClientImpl.this);
								} else {
									handler.postDelayed(this, 1000);
								}
							}
						}, 500);
						isBusy = true;
					} else {
						callbacks.callAll(url, listToAdd.size());
					}
				} else {
					// A failed fetch marks the list complete, so requireMore stops asking.
					sall = true;
					callbacks.callAll(url, -1);
				}
			}
		}
		@Override
		public void review(Review review) {
		}
		@Override
		public void httpStart(HttpUriRequest httpUriRequest) {
			if (httpUriRequest instanceof HttpGet) {
				get = (HttpGet) httpUriRequest;
			}
		}
		@Override
		public void progress(int progress, int max) {
		}
		/**
		 * Ignored for another pebble's review; the new row goes first with a null extras slot, and
		 * sindex grows by one so the next page's offset allows for the extra server-side item.
		 */
		public void putNewReview(Review review) {
			if (uuid.equals(review.uuid())) {
				if (isClosed()) {
					callbacks.callAll(url, -1);
				} else {
					lock.writeLock().lock();
					try {
						reviews.add(0, review);
						extras.add(0, null);
					} finally {
						lock.writeLock().unlock();
					}
					sindex++;
					callbacks.callAll(url, 1);
				}
			}
		}
		/**
		 * sindex drops by one even when the review was not in the local list, but never below 0.
		 */
		public void removeReview(Review review) {
			if (uuid.equals(review.uuid())) {
				if (isClosed()) {
					callbacks.callAll(url, -1);
				} else {
					lock.writeLock().lock();
					try {
						int i = reviews.indexOf(review);
						if (i >= 0) {
							reviews.remove(i);
							extras.remove(i);
						}
					} finally {
						lock.writeLock().unlock();
					}
					if (sindex > 0) {
						sindex--;
					}
					callbacks.callAll(url, 1);
				}
			}
		}
		
		/**
		 * Bound to a row index; an answer is used only if the client is open, the slot still holds
		 * this callback and the row's comment still equals the text that was sent, so a row
		 * shifted by an insert or removal is not overwritten. A null translation returns the row
		 * to untranslated, and a non-null one stores a copy of the review with only its comment
		 * replaced.
		 */
		class TranslateCallback implements Callback<String> {
			final int index;
			public TranslateCallback(int index) {
				this.index = index;
			}
			@Override
			public void call(String original, String translated) {
				if (!closed) {
					if (extras.get(index) == this) {
						Review review = reviews.get(index);
						if (review.comment() != null && review.comment().equals(original)) {
							if (translated == null) {
								extras.set(index, null);
							} else {
								extras.set(index,
										new Review(review.id(), review.uuid(),
												review.rating(), review.author(),
												translated, review.createTime(),
												review.uid(), review.avatar()));
							}
							callbacks.callAll(url, 1);
						}
					}
				}
			}
		}
	}
}
