/*
 * Keeps a list of featured pebbles and loads it lazily on the first getFeaturedList call. A cached
 * featured.xml under five minutes old is parsed in the background by LocalTask; otherwise a
 * FeaturedNetImpl download is queued on the network service. Both paths store the result in
 * featuredList and then notify listeners with "featuredChanged", so callers get an empty list at
 * first and must read again after the callback. A failed download retries after one second until
 * close() is called.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.photostream.UserTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.telvolor.client.Callback;
import org.telvolor.client.FeaturedService;
import org.telvolor.data.Pebble;
import org.telvolor.net.NetProgress;
import org.telvolor.net.PebbleServer;
import org.telvolor.net.RoutingManagerImpl;
import org.telvolor.net.UrlDownloader;
import org.telvolor.utils.CallbackListenerManager;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class FeaturedServiceImpl implements FeaturedService, Closeable {

	private static final String LOG_TAG = "pebkit";
	
	private CallbackListenerManager<FeaturedService> listeners = new CallbackListenerManager<FeaturedService>(32);
	/**
	 * Set once a load has been started, so every later call returns featuredList as it is and does
	 * not start another load.
	 */
	private boolean inited;
	private boolean closed;
	private RoutingManagerImpl routingManager;
	private NetworkServiceImpl networkService;
	/**
	 * Starts empty and is only replaced by a non-null parsed list.
	 */
	private List<Pebble> featuredList = Collections.emptyList();
	private Context context;
	/**
	 * Created with no looper argument, so it posts the delayed retries to the thread that built
	 * this service.
	 */
	private Handler handler = new Handler();
	private Random rnd;
	
	public FeaturedServiceImpl(ServiceCenterImpl services) {
		context = services.getContext();
		routingManager = services.getRoutingManager();
		networkService = services.getNetworkService();
		// Used only to pick one of the ten featured pages for each download.
		rnd = new Random(System.currentTimeMillis());
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		// A fresh FeaturedNetImpl can serve as the removal key because equals treats every
		// instance as equal, so it matches whichever download is queued.
		if (!isClosed()) {
			closed = true;
			//cancel network thread
			networkService.remove(new FeaturedNetImpl());
		}
	}
	
	protected File getFile() {
		return context.getFileStreamPath("featured.xml");
	}
	
	/**
	 * Get Featured list from cache or local file or server
	 */
	public List<Pebble> getFeaturedList() {
		if (inited) {
			return featuredList == null ? Collections.<Pebble>emptyList() : featuredList;
		}
		File file = getFile();
		// A file older than 300*1000 ms is deleted and the code falls through to the network path;
		// a newer file is parsed by LocalTask instead.
		if (file.exists()) {
			//check timestamp
			if (file.lastModified() + 300*1000l < System.currentTimeMillis()) {
				//too old, set net task
				file.delete();
			} else {
				//try local service
				(new LocalTask()).execute(file);
				inited = true;
			}
		} 
		// Reached when there was no cache file or it was just deleted as stale.
		if (!inited) {
			//try network server
			networkService.add(new FeaturedNetImpl());
			inited = true;
		}
		//always empty at first time
		return Collections.emptyList();
	}

	public void addOnDataChangedListener(Callback<FeaturedService> listener,
			boolean weakReference) {
		listeners.addOnDataChangedListener(listener, weakReference);
	}

	public void removeOnDataChangedListener(Callback<FeaturedService> listener) {
		listeners.removeOnDataChangedListener(listener);
	}
	
	/**
	 * Downloads one featured page into the same featured.xml path that LocalTask reads, then
	 * parses it into featuredList.
	 */
	class FeaturedNetImpl extends UrlDownloader implements NetworkRunnable, NetProgress {
		HttpGet get;
		
		public int bufferSize() {
			return 32*1000;
		}
		
		public int maxSize() {
			return 200*1000;
		}

		public File saveTo(String url) {
			return FeaturedServiceImpl.this.getFile();
		}
		
		/**
		 * Keeps the GET so cancel() can abort a request that is in flight.
		 */
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpGet) {
				get = (HttpGet)request;
			}
		}

		public void progress(int percentage, int status) {
			//nothing
		}

		public void cancel() {
			if (get != null) {
				get.abort();
				get = null;
			}
		}

		public boolean cancelable(NetworkRunnable higherPriorityRunnable) {
			return false;
		}

		public float priority() {
			// Evaluates to 1.0.
			return 100 / 100f;
		}

		public void run(HttpClient httpClient) {
			// nextInt(10) returns 0..9, so the page number is 1..10; a draw of 0 gives
			// ".../featured/1".
			String url = "http://" + routingManager.getRandomServer() + "/featured/" + String.valueOf(rnd.nextInt(10) + 1);
			//downloaded
			DownloadResult result = download(httpClient, url, this);
			if (result.success) {
				try {
					// The download result is either held in memory (buffer) or written to saveTo,
					// and the code parses whichever one is present.
					InputStream ins = result.buffer == null ? 
							new FileInputStream(result.saveTo) :
								new ByteArrayInputStream(result.buffer);
					Reader input = new InputStreamReader(ins);
					List<Pebble> list = PebbleServer.pullPebbleList(input, null);
					input.close();
					ins.close();	
					// A null parse leaves the previous list in place, but listeners are still
					// notified below.
					if (list != null) {
						featuredList = list;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "FeaturedServiceImpl.FeaturedNetImpl, failed to load the downloaded list", e);
					// Deletes the unparseable download so it is not read later as a cached list.
					result.saveTo.delete();
				}
			} else {
				//retry after a delay
				handler.postDelayed(new Runnable() {
					public void run() {
						// Checked when the delayed retry fires, so a close() during the one-second
						// wait ends the retry chain.
						if (!isClosed()) {
							networkService.add(FeaturedNetImpl.this);
						}
					}
				}, 1000l);
			}
			// Runs on success, on parse failure, and before a scheduled retry alike.
			listeners.callAll("featuredChanged", FeaturedServiceImpl.this);
		}
		
		public boolean equals(Object obj) {
			return obj instanceof FeaturedNetImpl;
		}
		
		public int hashCode() {
			return this.getClass().hashCode();
		}
		
		public String toString() {
			return "FeaturedNetImpl";
		}
	}
	
	/**
	 * Parses the cached file in doInBackground and then applies the result in onPostExecute.
	 */
	class LocalTask extends UserTask<File, Void, List<Pebble>> {

		@Override
		public List<Pebble> doInBackground(File... params) {
			//null to use network
			List<Pebble> featuredList = null;
			File file = params[0];
			try {
				InputStream ins = new FileInputStream(file);
				Reader input = new InputStreamReader(ins);
				List<Pebble> list = PebbleServer.pullPebbleList(input, null);
				// An empty list is turned into null so that an empty cache leads to a network
				// fetch.
				featuredList = list.size() == 0 ? null : list;
				input.close();
				ins.close();
			} catch (Exception e) { 
				Log.e(LOG_TAG, "FeaturedServiceImpl.LocalTask, failed to load from local file", e);
				// Removes a file that cannot be read, so a later load does not parse it again.
				file.delete();
			}
			return featuredList;	
		}
		
		@Override
		public void onPostExecute(List<Pebble> list) {
			// Null means the file was empty or unreadable, and the service falls back to the
			// network unless it has been closed.
			if (list == null) {
				if (!isClosed()) {
					networkService.add(new FeaturedNetImpl());
				}
			} else {
				featuredList = list;
			}
			listeners.callAll("featuredChanged", FeaturedServiceImpl.this);
		}
	}
	
}
