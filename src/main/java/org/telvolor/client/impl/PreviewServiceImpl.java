/*
 * Keeps a ranked sample of pebbles to show as previews on the bound map view, rebuilt on a
 * background thread. Category, tile and user-data events, and binding or unbinding a map view,
 * each put a value into the updater's blocking item. The thread then wakes, syncs categories from
 * the tile service, and for each fully downloaded block takes either a cached selection or a fresh
 * one sorted by score and thinned at random. The shared previews collection is refilled on each
 * pass and handed to data-changed listeners, while currentPreviews returns a read-only view of it.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.util.Log;

import com.google.android.maps.MapView;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.telvolor.android.R;
import org.telvolor.cache.mem.DefaultMemCache;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryService;
import org.telvolor.client.PreviewService;
import org.telvolor.common.Modes;
import org.telvolor.data.Category;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;
import org.telvolor.data.TilePebbles;
import org.telvolor.utils.BlockingItem;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.CrashReport;
import org.telvolor.youtube.YoutubeHelper;

public class PreviewServiceImpl implements PreviewService, Closeable {

	private static final String LOG_TAG = "pebkit";

	/**
	 * Low 26 bits set. Zoom shifted left by 26 (zoom 13 gives 872415232) is ORed with the masked
	 * tile id, which keeps the two fields apart.
	 */
	private static final int TID_MASK = (1 << (31 - 5)) - 1;
	// zoom level in the upper bits, head tile id in the lower 26 bits
	private static int encodeId(TileArea ta, int zoomLevel) {
		int tid = ta.headTileId();
		zoomLevel <<= (31 - 5);
		return zoomLevel | (tid & TID_MASK);
	}

	@Override
	public int currentZoomLevel() {
		// Falls back to 13 while no tile service is attached.
		return tileService == null ? 13 : tileService.currentZoomLevel();
	}

	@Override
	public Collection<Pebble> currentPreviews() {
		return unmodifiablePreviews;
	}

	private MapView mapView;
	@Override
	public void bindMapView(MapView mapView) {
		// A second bind drops the previous view first, and that unbind queues its own update.
		if ( this.mapView != null ) {
			Log.e(LOG_TAG, "PreviewServiceImpl.bindMapView, "
					+ "bind double map view");
			unbindMapView(this.mapView);
		}
		this.mapView = mapView;
		// The value put is not read by the updater; any put wakes it for a rebuild.
		this.updater.update.put(3);
	}

	@Override
	public void unbindMapView(MapView mapView) {
		if ( this.mapView != mapView ) {
			Log.e(LOG_TAG, "PreviewServiceImpl.unbindMapView, "
					+ "map view not match");
		}
		// Clears the binding even when the view passed in differs from the bound one.
		this.mapView = null;
		this.updater.update.put(3);
	}

	private final CallbackListenerManager<Collection<Pebble>> listeners =
			new CallbackListenerManager<Collection<Pebble>>(32);

	@Override
	public void addOnDataChangedListener(Callback<Collection<Pebble>>
			listener, boolean weakReference) {
		listeners.addOnDataChangedListener(listener, weakReference);
	}

	@Override
	public void removeOnDataChangedListener(Callback<Collection<Pebble>>
			listener) {
		listeners.removeOnDataChangedListener(listener);
	}

	private boolean closed;

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// A second call returns at once without touching the thread.
		if ( isClosed() )
			return;
		closed = true;
		updater.stopMe();
	}

	/**
	 * Cleared and refilled by the updater on each pass; this same instance is passed to listeners.
	 */
	private final TilePebbles previews = new TilePebbles(16);
	private final Collection<Pebble> unmodifiablePreviews = Collections
			.unmodifiableCollection(previews);
	private final Random rnd = new Random(System.currentTimeMillis());

	private CategoryServiceImpl categoryService;
	private TileServiceImpl tileService;
	private UserDataCenterImpl userDataCenter;
	private int thumbSize;

	/**
	 * Field initializers, including the updater and the three listener fields, run before this
	 * body, so they already exist when started and registered here.
	 */
	public PreviewServiceImpl(ServiceCenterImpl services) {
		updater.start();

		categoryService = services.getCategoryService();
		categoryService.addOnDataChangedListener(categoryListener, false);

		tileService = services.getTileService();
		tileService.addOnDataChangedListener(tileListener, false);

		userDataCenter = services.getUserDataCenter();
		userDataCenter.addOnDataChangedListener(userDataListener, false);

		Context context = services.getContext();
		thumbSize = context.getResources()
				.getDimensionPixelSize(R.dimen.preview_thumb_size);
	}

	private final Callback<CategoryService> categoryListener = new Callback<CategoryService>() {
		@Override
		public void call(String event, CategoryService data) {
			if ( "categoryChanged".equals(event) ) {
				updater.update.put(2);
			}
		}
	};

	private final Callback<TileArea> tileListener = new Callback<TileArea>() {
		@Override
		public void call(String event, TileArea ta) {
			updater.update.put(1);
		}
	};

	private final Callback<Pebble> userDataListener = new Callback<Pebble>() {
		@Override
		public void call(String event, Pebble data) {
			if ( "myPostAdded".equals(event) || "myPostChanged".equals(event) ) {
				// Drops every cached per-tile selection so the user's own new or edited post can
				// be scored in the next pass.
				updater.memory.clear();
				updater.update.put(2);
			}
		}
	};

	private static class PreviewUpdaterCrashReport extends CrashReport.CrashHandler {
		WeakReference<UpdateThread> updater;

		public PreviewUpdaterCrashReport(UpdateThread updater) {
			this.updater = new WeakReference<UpdateThread>(
					updater);
		}

		@Override
		public void dump(PrintStream out, Thread thread, Throwable ex) {
			UpdateThread owner = updater.get();
			ex.printStackTrace(out);
		}
	}

	private final UpdateThread updater = new UpdateThread();

	private final Comparator<Pebble> compareAlgo =
			new Comparator<Pebble>() {

		// higher score first
		@Override
		public int compare(Pebble p1, Pebble p2) {
			long l1 = score(p1);
			long l2 = score(p2);
			return l1 < l2 ? 1 : l1 > l2 ? -1 : 0;
		}

		// Pebbles with fewer than 10 positive ratings, or with no media list, score 0 and sort
		// last. Otherwise points are ratings capped at 100 minus 10, one per 60 detail characters
		// up to 60, and 16 per YouTube link or 8 per other media; each point adds an hour to
		// createTime. Example: 50 ratings, 600 characters and one YouTube link give 40+10+16 = 66,
		// so createTime plus 66 hours.
		private long score(Pebble p) {
			long l = 0;
			if ( p.ratingPositive() < 10 ) {
				return l;
			}
			long score = Math.min(p.ratingPositive(), 100) - 10;

			score += Math.min(60, Math.max(0, p.detail().length() / 60));

			if ( p.medias() != null ) {
				for ( Media m : p.medias() ) {
					score += YoutubeHelper.isYoutubeLink(m.url())
							? 16 : 8;
				}
				return l + p.createTime() + score * 3600*1000l;
			}

			return l;
		}
	};

	private class UpdateThread extends Thread {
		private boolean stop = false;
		public final BlockingItem<Integer> update = new BlockingItem<Integer>();
		public ArrayList<Category> categories = new ArrayList<Category>(4);

		/**
		 * Holds chosen previews per encoded tile and zoom id; sizeOf weighs an entry by its array
		 * length, so EMPTY entries weigh 0.
		 */
		public final DefaultMemCache<Integer, Pebble[]> memory =
				new DefaultMemCache<Integer, Pebble[]>(64, 5 * 60 * 1000l) {
			@Override
			protected int sizeOf(Object object) {
				return object instanceof Pebble[]
						? ((Pebble[]) object).length
						: 1;
			}
		};

		/**
		 * Shared marker for tiles with nothing to show, so they are not sorted again on later
		 * passes.
		 */
		public final Pebble[] EMPTY = new Pebble[0];

		public UpdateThread() {
			super("Preview Update Thread");
			new PreviewUpdaterCrashReport(this).register(this);
		}

		/**
		 * The interrupt wakes run from take or sleep, and run only leaves its loop once stop is
		 * true. Waits at most 2 s for the thread to end.
		 */
		public void stopMe() {
			stop = true;
			interrupt();
			try {
				join(2000);
			} catch ( InterruptedException ex ) {
				Log.e(LOG_TAG, "PreviewServiceImpl.Updater.stopMe, "
						+ "updater thread cannot stop");
			}
		}

		@Override
		public void run() {
			while ( true ) try {
				// Blocks until some event queues a value; the value itself is ignored.
				Integer integer = update.take();
				Thread.sleep(200);

				previews.clear();

				int zoomLevel = tileService.currentZoomLevel();
				Map<TileArea, TileServiceImpl.TileDownload> downloads =
						tileService.getTileDownload();

				// Categories are copied under the tile service's read lock; any change clears all
				// cached selections, since they were chosen under the old categories.
				tileService.readLock.lock();
				try {
					if ( !categories.equals(tileService.categories) ) {
						categories.clear();
						categories.addAll(tileService.categories);
						memory.clear();
					}
				} finally {
					tileService.readLock.unlock();
				}

				MapView mapView = PreviewServiceImpl.this.mapView;
				// With no map view, the pass ends with previews cleared and no listener call.
				if ( mapView == null )
					continue;
				for ( TileArea ta : tileService.currentBlocks() ) {
					TileServiceImpl.TileDownload td = downloads.get(ta);
					// Blocks whose download is missing or incomplete are skipped without caching,
					// so they are tried again next pass.
					if ( td == null || !td.containsAll() )
						continue;
					int id = encodeId(ta, zoomLevel);
					Pebble[] cached = memory.get(id);
					if ( cached != null ) {
						for ( Pebble p : cached )
							previews.add(p);
					} else {
						Collection<Pebble> pbs = (Collection<Pebble>) tileService
								.getTilePebble().get(ta);
						// A missing pebble collection is skipped without caching, while an empty
						// one is cached as EMPTY.
						if ( pbs == null )
							continue;
						else if ( pbs.isEmpty() ) {
							memory.put(id, EMPTY);
							continue;
						}
						ArrayList<Pebble> list =
								new ArrayList<Pebble>(pbs);
						// Pebbles with equal scores are all kept; the stable sort keeps their order
						// from pbs.
						Collections.sort(list, compareAlgo);

						// The count comes from the map view's own zoom, not from the tile service
						// zoom used in the id.
						int count = Modes.PREVIEWS[mapView.getZoomLevel()];
						ArrayList<Pebble> selects =
								new ArrayList<Pebble>(count);
						Iterator<Pebble> itr = list.iterator();
						// take the best-scored candidates, then drop random ones down to count
						for ( int n = count * 3; n > 0 && itr.hasNext(); --n )
							selects.add(itr.next());
						if ( selects.isEmpty() ) {
							memory.put(id, EMPTY);
							continue;
						}

						// Example: count 5 takes up to 15 top-scored pebbles, then removes random
						// ones until 5 remain.
						while ( selects.size() > count )
							selects.remove(rnd.nextInt(selects.size()));

						Pebble[] arr = selects
								.toArray(new Pebble[selects.size()]);
						memory.put(id, arr);
						previews.addAll(selects);
					}
				}
				// Called once per completed pass with the live previews collection.
				listeners.callAll("previewChanged", previews);
			} catch ( InterruptedException ex ) {
				// An interrupt without stop set goes back to waiting for the next update.
				if ( stop ) {
					break;
				}
			}
		}

	}

}
