/*
 * Lists pebbles for a list of ids, loading them in pages. setShids resets the adapter to a new id
 * list under a key. While ids remain, one trailing placeholder row is shown, and building it
 * triggers requireMore, which asks ProfileService for the next incrementAmount ids. The callback
 * runs on the handler's thread: it appends results and advances the cursor, or marks failure and
 * shows a retry dialog. The status is 0 when idle, 1 while a request is pending and -1 after a
 * failure.
 */
package org.telvolor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.telvolor.android.R;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.ProfileService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Pebble;
import org.telvolor.utils.AlertDialogs;

public class IncrememtalAdapter2 extends ListAdapter2 {
    protected String key;
    protected ArrayList<String> shids;
    protected ArrayList<Pebble> list;
    /**
     * Index into the ids of the next id to request; it advances by the number of pebbles returned,
     * not by the number requested.
     */
    protected int cursor;
    /**
     * Only status 0 lets the placeholder start a load, so after a failure no request is made until
     * the dialog's retry calls requireMore.
     */
    protected int status = 0;

    private AlertDialog failedDialog;

    private final Handler handler = new Handler();
    private final org.telvolor.client.Callback<List<Pebble>> callback = new org.telvolor.client.Callback<List<Pebble>>() {
        public void call(final String key, final List<Pebble> val) {
            handler.post(new Runnable() {
                public void run() {
                    if (profileService == null) { return; }
                    if (!isLoading()) { return; }
                    // A result is dropped when the service is gone, no request is pending, or it
                    // belongs to a key replaced by setShids since the request.
                    if (!key.equals(IncrememtalAdapter2.this.key)) { return; }
                    if (val == null) {
                        status = -1;
                        if (failedDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.search_retry_title);
                            builder.setMessage(R.string.search_retry_message);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setPositiveButton(R.string.retry,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            requireMore();
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
                            failedDialog = builder.create();
                        }
                        failedDialog.show();
                    } else {
                        if (list == null) {
                            list = new ArrayList<Pebble>(val.size());
                        }
                        // False here, so all results are kept; when filtering, unavailable pebbles
                        // are skipped but still count toward the cursor.
                        if (filterUnavailable()) {
                            for (Pebble p : val) {
                                if (p.available()) {
                                    list.add(p);
                                }
                            }
                        } else {
                            list.addAll(val);
                        }
                        // If 20 ids are requested from cursor 0 and 18 pebbles come back, the
                        // cursor becomes 18, and the next request starts at index 18.
                        cursor += val.size();
                        status = 0;
                    }
                    notifyDataSetChanged();
                }
            });
        }
    };
    private LayoutInflater layoutInflater;
    private ProfileService profileService;

    public IncrememtalAdapter2(Context c, CategoryManager categoryManager) {
        super(c, categoryManager);
        layoutInflater = LayoutInflater.from(c);
    }

    public boolean filterUnavailable() {
        return false;
    }

    public int incrementAmount() {
        return 20;
    }

    public void serviceConnect(ServiceCenter services) {
        super.serviceConnect(services);
        profileService = services.getProfileService();
        notifyDataSetChanged();
    }

    public void serviceDisconnect() {
        super.serviceDisconnect();
        profileService = null;
    }

    public boolean isLoading() {
        return status == 1;
    }

    public boolean isFailed() {
        return status == -1;
    }

    public List<Pebble> pebbles() {
        return list;
    }

    public List<String> shids() {
        return shids;
    }

    public void setShids(String key, List<String> ids) {
        this.key = key;
        this.shids = new ArrayList<String>(ids);
        cursor = 0;
        list = null;
        status = 0;
        notifyDataSetChanged();
    }

    public int getCount() {
        int i = list == null ? 0 : list.size();
        // One extra row for the placeholder while ids remain; for example, 40 ids with 20 loaded
        // give 21 rows.
        return hasMore() ? ++i : i;
    }

    public Pebble getItem(int i) {
        return (list == null || i >= list.size()) ? null : list.get(i);
    }

    public long getItemId(int i) {
        Pebble p = getItem(i);
        // The placeholder row gets the negated position as its id.
        return p == null ? -i : super.getItemId(i);
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        Pebble p = getItem(position);
        // Real pebbles use view type 0 and the placeholder uses type 1, matching getViewTypeCount
        // of 2.
        return p == null ? 1 : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Pebble p = getItem(position);
        if (p == null) {
            // Only the idle status requests more; while loading or after a failure the placeholder
            // is shown without a new request.
            if (status == 0) {
                requireMore();
            }
            view = layoutInflater.inflate(R.layout.search_list_loading, parent, false);
        } else {
            view = super.getView(position, convertView, parent);
        }
        return view;
    }

    public boolean hasMore() {
        return shids != null && cursor < shids.size();
    }

    public void requireMore() {
        if (profileService == null) { return; }
        if (isLoading()) { return; }
        if (shids == null) { return; }

        ArrayList<String> requires = new ArrayList<String>(incrementAmount());
        // With the cursor at 40 and 45 ids, this collects ids 40 to 44, which is 5 ids.
        for (int i = cursor, n = Math.min(cursor + incrementAmount(), shids.size()); i < n; i++) {
            String shid = shids.get(i);
            requires.add(shid);
        }
        // Nothing is sent and the status stays unchanged when the cursor is already at the end.
        if (requires.size() != 0) {
            profileService.getPebbleList(key, requires, callback);
            status = 1;
            notifyDataSetChanged();
        }
    }

    public Bundle saveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putInt("cursor", cursor);
        // Only the cursor and the loaded pebbles are stored; the key, the ids and the status are
        // not.
        bundle.putParcelableArrayList("list", list);
        return bundle;
    }

    public void restoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            cursor = bundle.getInt("cursor");
            list = bundle.getParcelableArrayList("list");
            notifyDataSetChanged();
        }
    }
}
