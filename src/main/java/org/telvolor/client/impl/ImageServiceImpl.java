/*
 * Serves bitmaps from a two-level image cache and, on a miss, queues a URL download job on the
 * shared network service. Jobs compare equal by URL. When the network service returns a different
 * NetImpl for the same URL, the new callbacks are appended to that job instead of starting a
 * second download. The callback lists are shared between requesting threads and the download
 * thread. Each list is locked while it changes and copied before its callbacks run.
 */
package org.telvolor.client.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.LinkedList;

import org.telvolor.cache.image.ImageCache;
import org.telvolor.client.Callback;
import org.telvolor.client.ImageService;
import org.telvolor.net.NetProgress;
import org.telvolor.net.UrlDownloader;
import org.telvolor.youtube.YoutubeHelper;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class ImageServiceImpl implements ImageService, Closeable {


	/** Maximum size of images cache in filesystem **/
	private static final int PREFS_CAPACITY = 12 * 1000 * 1000;

	/** Maximum size of images cache in memory **/
	private static final int PREFS_MEM_CAPACITY = 64 * 1000;

	/** Lifetime of cached object in memory after it is not used **/
	private static final int PREFS_MEM_LIFETIME = 60000;

	private ImageCache mCache;

	private NetworkServiceImpl network;

	/**
	 * Set once by close and never reset; after that fetch and require return null.
	 */
	private boolean closed;

	public ImageServiceImpl(ServiceCenterImpl serviceCenter) {
		mCache =
			new ImageCache(serviceCenter.getContext(), PREFS_CAPACITY, PREFS_MEM_CAPACITY, PREFS_MEM_LIFETIME);
		network = serviceCenter.getNetworkService();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Makes close idempotent, so the cache is closed at most once.
		if (!isClosed()) {
			closed = true;
			mCache.close();
		}
	}

	@Override
	public Bitmap fetch(String url, boolean memoryCacheOnly) {
		if (closed) return null;
		// With memoryCacheOnly set, only the cache's memory layer is asked; otherwise the cache's
		// own get decides where to look.
		return memoryCacheOnly ? mCache.getMemoryCache().get(url) : mCache.get(url);
	}

	@Override
	public Bitmap require(String url, boolean isThumb, Callback<Bitmap> callback, Callback<Long> progressCallback) {
		if (closed) return null;
		Bitmap bmp = fetch(url, false);
		if (bmp == null) {
			// With neither callback, a miss just returns null and no download is queued.
			if (callback != null || progressCallback != null) {
				NetImpl net = new NetImpl(url, isThumb, callback, progressCallback);
				NetworkRunnable nr = network.add(net);
				// A different NetImpl back from add means an equal job for this URL is already
				// queued; the callbacks join it, the fresh job is dropped, and the existing job's
				// isThumb flag stays in force.
				if (nr != net && nr instanceof NetImpl) {
					net = (NetImpl) nr;
					if (callback != null) {
						synchronized (net.callbacks) {
							net.callbacks.addLast(callback);
						}
					}
					if (progressCallback != null) {
						synchronized (net.progressCallbacks) {
							net.progressCallbacks.addLast(progressCallback);
						}
					}
				}
			}
		}
		return bmp;
	}

	@Override
	public void discard(String url, Callback<Bitmap> callback, Callback<Long> progressCallback) {
		// Built only as a lookup key, since NetImpl equality depends on the URL alone.
		NetImpl net = new NetImpl(url, false, null, null);
		NetworkRunnable nr = network.get(net);
		if (nr != net && nr instanceof NetImpl) {
			net = (NetImpl) nr;
			synchronized (net.callbacks) {
				// A removed callback is called once with null so its owner sees the request end.
				// Losing the last bitmap callback removes the whole job, even if progress
				// callbacks remain.
				if (net.callbacks.remove(callback)) {
					callback.call(url, null);
					if (net.callbacks.size() == 0) {
						network.remove(net);
					}
				}
			}
			synchronized (net.progressCallbacks) {
				if (net.progressCallbacks.remove(progressCallback)) {
					progressCallback.call(url, null);
				}
			}
		}
	}


	/**
	 * One download per URL, holding every callback that waits for it.
	 */
	class NetImpl extends UrlDownloader implements NetworkRunnable, NetProgress {

		private final LinkedList<Callback<Bitmap>> callbacks;
		private final LinkedList<Callback<Long>> progressCallbacks;

		private final String url;
		private final boolean isThumb;
		private HttpGet get;

		private long current;
		private long length;
		private long startMs;

		public NetImpl(String url, boolean isThumb, Callback<Bitmap> callback, Callback<Long> progressCallback) {
			this.url = url;
			this.isThumb = isThumb;
			this.callbacks = new LinkedList<Callback<Bitmap>>();
			if (callback != null) callbacks.add(callback);
			this.progressCallbacks = new LinkedList<Callback<Long>>();
			if (progressCallback != null) progressCallbacks.add(progressCallback);
		}


		@Override
		public int bufferSize() {
			return 32000;
		}

		@Override
		public int maxSize() {
			return 512 * 1000;
		}

		@Override
		public File saveTo(String url) {
			// YouTube images get no cache file; other images get the cache file for this URL and
			// thumbnail flag.
			return YoutubeHelper.isYoutubeImage(url) ? null : mCache.getFile(url, isThumb);
		}

		/** YouTube images also count as handled when the server answers 404;
		 * other URLs use the default check.
		 * @see UrlDownloader#acceptStatus(StatusLine)
		 */
		@Override
		public boolean acceptStatus(StatusLine status) {
			boolean accept;
			if (YoutubeHelper.isYoutubeImage(url))
				switch (status.getStatusCode()) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_NOT_FOUND:
					accept = true;
					break;
				default:
					accept = false;
				}
			else {
				accept = super.acceptStatus(status);
			}
			return accept;
		}


		@Override
		public void progress(int current, int total) {
			this.current = current;
			this.length = total;
			// Packs both counts into one long, current in the high 32 bits and total in the low
			// 32. For example current 1000 and total 5000 give (1000 << 32) | 5000.
			long packed = current; packed <<= 32; packed |= total;
			LinkedList<Callback<Long>> targets;
			synchronized (progressCallbacks) {
				// The copy lets callbacks run without holding the lock, and require or discard can
				// change the list meanwhile without breaking the loop.
				targets = new LinkedList<Callback<Long>>(progressCallbacks);
			}
			for (Callback<Long> c : targets) {
				c.call(url, packed);
			}
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			// Kept so cancel can abort the request in flight; run clears it when the download
			// ends.
			get = request instanceof HttpGet ? (HttpGet) request : null;
		}

		@Override
		public void cancel() {
			if (get != null) {
				get.abort();
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			boolean result = false;
			if (!isThumb) { // Thumbnail downloads are never cancelled
				// A length of 32 or less, including 0 before any progress, makes a full-size
				// download always droppable.
				if (length <= 32) { // Size unknown or tiny
					result = true;
				} else if (length >= 8 * 1024) { // Only larger downloads get a time estimate
					long usedMs = System.currentTimeMillis() - startMs;
					// Linear estimate from the rate so far. For example, 2000 ms for 20000 of
					// 100000 bytes gives 2000 / 20000 * 80000 = 8000 ms, which is droppable. A
					// current of 0 with time elapsed divides to infinity, which also counts as
					// droppable.
					long remainMs = (long) ((float) usedMs / current * (length - current));
					if (remainMs < 0 || remainMs >= 6000) { // Estimated to need 6 s or more
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		public float priority() {
			// Thumbnails rank below full images; higher values run earlier.
			return isThumb ? 2 : 3;
		}

		@Override
		public void run(HttpClient httpClient) {
			// Start time for the estimate in cancelable.
			startMs = System.currentTimeMillis();
			UrlDownloader.DownloadResult result = download(httpClient, url, this);
			get = null;
			LinkedList<Callback<Bitmap>> targets;
			synchronized (callbacks) {
				targets = new LinkedList<Callback<Bitmap>>(callbacks);
			}
			if (result.success) {
				Bitmap bmp;
				// With no in-memory buffer the bitmap is read back through the cache. Otherwise
				// the first length bytes are decoded, and undecodable bytes give a null bitmap to
				// the callbacks.
				if (result.buffer == null) {
					bmp = mCache.get(url);
				} else {
					bmp = BitmapFactory.decodeByteArray(result.buffer, 0, result.length);
				}
				for (Callback<Bitmap> callback : targets) {
					callback.call(url, bmp);
				}
			} else {
				for (Callback<Bitmap> callback : targets) {
					callback.call(url, null);
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			// isThumb is ignored, so a thumbnail and a full request for one URL share one job.
			return (o instanceof NetImpl) && ((NetImpl) o).url.equals(url);
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}

		@Override
		public String toString() {
			return url;
		}

	}


}
