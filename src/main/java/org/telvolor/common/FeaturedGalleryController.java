/*
 * Drives the featured strip on the main screen: a gallery of featured pebbles read from
 * FeaturedService, shown above the category bar. setVisibility shows or hides the frame,
 * optionally animated, and shifts the category bar and progress view down by the strip height
 * while it is shown. The adapter is created on the first show, and it is refreshed when the
 * service connects or reports a change. Gallery item views register with a ClientManager, so they
 * receive the same connect and disconnect calls as this controller. Visibility, fill state and
 * selection are saved to a Bundle and restored from it.
 */
package org.telvolor.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

import java.util.Collections;
import java.util.List;

import org.telvolor.android.MainActivity;
import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.FeaturedService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.utils.ClientManager;
import org.telvolor.widget.GalleryItem;
import org.telvolor.widget.ManagedGallery;

public class FeaturedGalleryController implements Client, org.telvolor.client.Callback<FeaturedService>,
        AdapterView.OnItemClickListener {
    private MainActivity context;

    private View frame;
    private View categoryBar;
    private View progress;
    private View loading;
    private Gallery gallery;
    
    private FeaturedService featuredService;

    private ImageAdapter adapter;

    /**
     * Starts false; setVisibility does nothing when asked for the value it already holds.
     */
    private boolean visible;
    // Whether gallery has been filled with data
    private boolean filled;
    /**
     * The animations are created on first use and then reused, so each keeps the strip height it
     * was built with.
     */
    private Animation animHide;
    private Animation animShow;
    private Animation animCBHide;
    private Animation animCBShow;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // Message 2 picks item 4 in landscape and item 2 otherwise, clamped to the last
                // index; for example, 3 items in landscape give min(4, 2) = 2.
                int i = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 4 : 2;
                gallery.setSelection(Math.min(i, adapter.getCount()-1), true);
            }
        }
    };
    /**
     * Gallery items are added as they are inflated, and they receive connect and disconnect
     * through this manager.
     */
    private final ClientManager clients = new ClientManager();

    public FeaturedGalleryController(MainActivity context) {
        this.context = context;
        frame = context.findViewById(R.id.featured);
        categoryBar = context.findViewById(R.id.category_bar);
        progress = context.findViewById(R.id.network_progress);
        loading = frame.findViewById(R.id.loading);
        gallery = (Gallery) frame.findViewById(R.id.gallery);
        gallery.setOnItemClickListener(this);
    }

    public void serviceConnect(ServiceCenter services) {
        featuredService = services.getFeaturedService();
        featuredService.addOnDataChangedListener(this, false);
        // Forwarding here gives already inflated items the new service as well.
        clients.serviceConnect(services);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void serviceDisconnect() {
        featuredService.removeOnDataChangedListener(this);
        featuredService = null;
        clients.serviceDisconnect();
    }

    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // The position indexes the same list the adapter counts; clicks are only possible after
        // setVisibility has attached the adapter.
        Pebble p = adapter.pebbles().get(position);
        context.showFeaturedPebble(p);
    }

    public void call(String key, FeaturedService val) {
        // Posted so that the refresh runs on the handler's thread, whatever thread the service
        // calls from.
        handler.post(new Runnable() {
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    class ImageAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public ImageAdapter() {
            layoutInflater = context.getLayoutInflater();
        }
        
        private List<Pebble> pebbles() {
            // Empty while disconnected, so the count is 0 and the loading view is shown.
            return featuredService == null ? Collections.<Pebble>emptyList() : featuredService.getFeaturedList();
        }

        public int getCount() {
            int count = pebbles().size();
            // Each time the gallery asks for the count, the loading view is toggled as a side
            // effect: it is visible only when there are no items.
            loading.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
            return count;
        }

        public Media getItem(int position) {
            Pebble p = pebbles().get(position);
            // A pebble without media yields null, which is passed to the item view as is.
            return p.medias() == null || p.medias().size() == 0 ?
                    null : p.medias().get(0);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused; only newly inflated items are added to the client
            // manager.
            GalleryItem gi = convertView instanceof GalleryItem ?
                    (GalleryItem) convertView : null;
            if (gi == null) {
                gi = (GalleryItem) layoutInflater.inflate(R.layout.gallery_item, parent, false);
                clients.add(gi);
            }
            // status 2 while the gallery is flinging, 0 otherwise
            gi.setStatus(gallery instanceof ManagedGallery && ((ManagedGallery)gallery).isFling() ?
                    2 : 0);
            gi.setMedia(getItem(position));
            // On the first view ever built, schedules the default selection 100 ms later; a
            // restored fill flag of true suppresses this.
            if (!filled) {
                handler.sendEmptyMessageDelayed(2, 100);
                filled = true;
            }
            return gi;
        }
    }
    
    public int getHeight() {
        return context.getResources().getDimensionPixelSize(R.dimen.featured_height);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisibility(boolean visible, boolean anim) {
        if (this.visible != visible) {
            this.visible = visible;
            // Height comes from the featured_height dimension and is used both for the margins and
            // for the animations.
            final int height = getHeight();
            if (visible) {
                frame.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) categoryBar.getLayoutParams();
                lp.topMargin = height;
                categoryBar.setLayoutParams(lp);
                lp = (FrameLayout.LayoutParams) progress.getLayoutParams();
                // The progress margin grows only when it is below the height, so repeated shows do
                // not add the height twice; for a height of 120, a margin of 10 becomes 130 on
                // show and 10 again on hide.
                if (lp.topMargin < height) {
                    lp.topMargin += height;
                    progress.setLayoutParams(lp);
                }
                if (anim) {
                    if (animShow ==  null) {
                        // Slides the strip down from one height above into place over 600 ms; the
                        // category bar uses the same offset and duration.
                        animShow = new TranslateAnimation(0, 0, -height, 0);
                        animShow.setDuration(600);
                    }
                    if (animCBShow ==  null) {
                        animCBShow = new TranslateAnimation(0, 0, -height, 0);
                        animCBShow.setDuration(animShow.getDuration());
                    }
                    frame.startAnimation(animShow);
                    categoryBar.startAnimation(animCBShow);
                }
                // The adapter is created only on the first show, so the gallery stays empty while
                // the strip has never been visible.
                if (adapter == null) {
                    adapter = new ImageAdapter();
                    gallery.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                frame.setVisibility(View.GONE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) categoryBar.getLayoutParams();
                // Hiding moves the bar back to the top, and the progress margin loses the height
                // only if it still includes it.
                lp.topMargin = 0;
                categoryBar.setLayoutParams(lp);
                lp = (FrameLayout.LayoutParams) progress.getLayoutParams();
                if (lp.topMargin >= height) {
                    lp.topMargin -= height;
                    progress.setLayoutParams(lp);
                }
                if (anim) {
                    if (animHide ==  null) {
                        animHide = new TranslateAnimation(0, 0, 0, -height);
                        animHide.setDuration(400);
                    }
                    if (animCBHide ==  null) {
                        // The bar has already moved up by the margin change, so it starts one
                        // height lower and slides up to 0 in step with the strip.
                        animCBHide = new TranslateAnimation(0, 0, height, 0);
                        animCBHide.setDuration(animHide.getDuration());
                    }
                    frame.startAnimation(animHide);
                    categoryBar.startAnimation(animCBHide);
                }
            }
            // Runs after every real change, whether it was animated or not.
            context.updateMapBounds();
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The key is absent when the strip was hidden at save time, so it defaults to false and
        // the strip is hidden.
        if (savedInstanceState.getBoolean("featuredVisible", false)) {
            setVisibility(true, false);
            // This is set after setVisibility, which does not touch it; true stops getView from
            // scheduling the default selection, so the saved index stays selected.
            filled = savedInstanceState.getBoolean("featuredFilled", false);
            if (filled) {
                int i = savedInstanceState.getInt("featuredIndex", 0);
                gallery.setSelection(i);
            }
        } else {
            setVisibility(false, false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written while hidden, which restore reads as hidden.
        if (isVisible()) {
            outState.putBoolean("featuredVisible", true);
            outState.putBoolean("featuredFilled", filled);
            if (filled) {
                outState.putInt("featuredIndex", gallery.getSelectedItemPosition());
            }
        }
    }
}
