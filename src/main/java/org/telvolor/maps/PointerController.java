/*
 * Shows the pebble selected on the map in a pointer view and keeps a history of up to 32 selected
 * pebbles, which the previous and next buttons step through; stepping past the end picks a random
 * pebble near the view centre instead. New selections arrive from the pin overlay's listener,
 * which trims, dedupes and appends to the history. Service listeners keep that history current:
 * user-data updates replace cached entries, while a layer change or logout clears it.
 * serviceConnect must run before serviceDisconnect, and history survives recreation through the
 * save and restore bundle methods.
 */
package org.telvolor.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.telvolor.android.R;
import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.TileService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;
import org.telvolor.utils.AlertDialogs;

public class PointerController implements Client {
  
  /**
   * Selection history, oldest first; index is the position of the pebble now shown, and
   * selectedPebbleListener caps the list at 32 entries.
   */
  private final LinkedList<Pebble> cache = new LinkedList<Pebble>();
  private int index;
  private UserDataCenter userDataCenter;
  private TileService tileService;
  private AccountService accountService;

  private int layer = 102;
  private final Handler handler = new Handler();
  private Context context;
  private MapViewEx mapView;
  private Pointer pointer;
  private View prevBtn, nextBtn;
  private Random rnd = new Random(System.currentTimeMillis());
  
  public PointerController(MapViewEx mapView) {
    this.context = mapView.getContext();
    this.mapView = mapView;
    // Inflated without attaching so it can be added explicitly below; it stays hidden until a
    // pebble is set.
    this.pointer = (Pointer) LayoutInflater.from(context).inflate(R.layout.pointer, mapView, false);
    this.pointer.setOnClickListener(clickListener);
    this.pointer.setVisibility(View.GONE);
    mapView.addView(this.pointer);
    mapView.pinOverlay().selectedPebbleListener.addOnDataChangedListener(selectedPebbleListener, false);
    
    // The buttons are wired only when the host is an activity with a map_control group; previous
    // starts disabled because the history is empty.
    if(context instanceof Activity) {
      ViewGroup controlGroup = (ViewGroup) ((Activity)context).findViewById(R.id.map_control);
      if(controlGroup != null) {
        this.prevBtn = controlGroup.findViewById(R.id.map_prev);
        this.prevBtn.setEnabled(false);
        this.prevBtn.setOnClickListener(prevListener);
        this.nextBtn = controlGroup.findViewById(R.id.map_next);
        this.nextBtn.setOnClickListener(nextListener);
      }
    }
  }

  @Override
  public void serviceConnect(ServiceCenter services) {
    userDataCenter = services.getUserDataCenter();
    userDataCenter.addOnDataChangedListener(userDataChangedListener, false);
    tileService = services.getTileService();
    tileService.addOnDataChangedListener(tileChangedListener, false);
    accountService = services.getAccountService();
    accountService.addOnDataChangedListener(accountListener, false);
    pointer.serviceConnect(services);
  }
  
  @Override
  public void serviceDisconnect() {
    userDataCenter.removeOnDataChangedListener(userDataChangedListener);
    userDataCenter = null;
    tileService.removeOnDataChangedListener(tileChangedListener);
    tileService = null;
    accountService.removeOnDataChangedListener(accountListener);
    accountService = null;
    pointer.serviceDisconnect();
  }
  
  public Pointer getPointer() {
    return pointer;
  }

  /**
   * Set around setSelectedPebble in the button handlers so that selectedPebbleListener, if called
   * back during that call, ignores it and leaves the history uncut.
   */
  private boolean isChangingSelected = false;

  private final View.OnClickListener prevListener = new View.OnClickListener() {
    public void onClick(View v) {      
      // Steps back in history, e.g. index 3 becomes 2 and cache[2] is shown; the size check covers
      // a cache that shrank, as after a removal in reportUnavailablePebble.
      if(index > 0) {
        index--;
        if(index < cache.size()) {
          Pebble p = cache.get(index);
          isChangingSelected = true;
          mapView.pinOverlay().setSelectedPebble(p);
          isChangingSelected = false;
          pointer.setPebble(p);
          mapView.getController2().animateTo(p.location());
          prevBtn.setEnabled(index > 0);
        }
      } else {
        prevBtn.setEnabled(false);
      }
    }
  };

  private final View.OnClickListener nextListener = new View.OnClickListener() {    
    public void onClick(View v) {
      // Inside the history, next moves forward one entry. At the end, a random pebble is selected
      // through the overlay without the guard flag, so selectedPebbleListener appends it as a new
      // history entry.
      if(index < cache.size() - 1) {
        index++;
        Pebble p = cache.get(index);
        isChangingSelected = true;
        mapView.pinOverlay().setSelectedPebble(p);
        isChangingSelected = false;
        pointer.setPebble(p);
        mapView.getController2().animateTo(p.location());
        prevBtn.setEnabled(index > 0);
      } else {
        Pebble p = selectOne();
        if(p != null) {
          mapView.pinOverlay().setSelectedPebble(p);
        }
      }
    }
  };

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Only an activity can start the detail screen; unavailable pebbles go to the report dialog
      // instead.
      if (!(context instanceof Activity) || pointer.getPebble() == null) return;
      
      if(!pointer.getPebble().available()) {
        reportUnavailablePebble(pointer.getPebble());
        return;
      }
      
      final Pebble p = pointer.getPebble();      
      // Analytics event recording the pebble's category, positive rating and whether it has video.
      HashMap<String, String> map = new HashMap<String, String>(5);
      map.put("category", p.categoryIdHex());
      map.put("rating", String.valueOf(p.ratingPositive()));
      map.put("hasVideo", String.valueOf(p.hasVideo()));
      FlurryAgent.onEvent("main.pebble", map);
      
      Activity activity = (Activity) context;
      // The detail request carries the pebble and the map centre in microdegrees; R.string.detail
      // serves as the request code.
      Intent intent = new Intent(Defs.DETAIL);
      intent.putExtra("pebble", pointer.getPebble());
      GeoPoint center = mapView.getController2().getCenter();
      intent.putExtra("centerLatitude", center.getLatitudeE6());
      intent.putExtra("centerLongitude", center.getLongitudeE6());            
      activity.startActivityForResult(intent, R.string.detail);
    }
  };
  
  private final Callback<Pebble> selectedPebbleListener = new Callback<Pebble>() {
    @Override
    public void call(String key, Pebble val) {
      // Browser-style history: entries after index are dropped, an earlier copy of val is removed,
      // and val is appended, keeping at most 32 by dropping the oldest. For example, [A,B,C,D] at
      // index 1, selecting C gives [A,B,C] at index 2; selecting A then gives [B,C,A]. A null
      // selection only clears the pointer.
      if(!isChangingSelected) {
        pointer.setPebble(val);
        if(val != null) {
          while(cache.size() > index+1) {
            cache.removeLast();
          }
          cache.remove(val);
          cache.addLast(val);
          while(cache.size() > 32) {
            cache.removeFirst();
          }
          index = cache.size() - 1;
          mapView.getController2().animateTo(val.location());
          prevBtn.setEnabled(index > 0);
        }
      }
    }
  };

  private final Callback<Pebble> userDataChangedListener = new Callback<Pebble>() {    
    @Override
    public void call(final String key, final Pebble val) {
      // Posted to the handler made in the constructor, so cache and pointer changes run on that
      // thread; the local index shadows the history position field.
      handler.post(new Runnable() {
        public void run() {
          // indexOf matches by equals, so an updated copy replaces its stale entry; the pointer is
          // refreshed if it shows that pebble, or cleared when the key is myPostRemoved.
          final int index = cache.indexOf(val);
          if(index >= 0) {
            cache.set(index, val);
            final boolean eq = val != null && val.equals(pointer.getPebble());
            if(eq) {
              if("myPostRemoved".equals(key)) {
                pointer.setPebble(null);
              } else {
                pointer.setPebble(val);
              }
            }
          }
        }
      });
    }
  };

  public void reportUnavailablePebble(final Pebble p) {
    // A deleted pebble offers removal from favourites and own posts; any other unavailable pebble
    // gets a sync message only.
    if(p.deleted()) {
      AlertDialog.Builder b = new AlertDialog.Builder(context);
      b.setMessage(R.string.delete_unavailable_pebble_map);
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if(userDataCenter == null) {
            Toast.makeText(context, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
          } else {
            userDataCenter.removeFavourite(p.uuid());
            userDataCenter.removeMyPost(p.uuid());
            try {
              // Drops the history entry at the current position and steps back, clamped at 0; if
              // removal throws, as on an empty cache, index and pointer stay unchanged.
              cache.remove(index);
              index--;
              if(index < 0) {
                index = 0;
              }
              pointer.setPebble(null);
            } catch(Exception e) {
              // ignore silently
            }
          }
        }
      });
      b.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
      b.show();
    } else {
      AlertDialogs.msgbox(context, R.string.sync_unavailable_pebble_message);
    }
  }
  
  private final Callback<TileArea> tileChangedListener = new Callback<TileArea>() {
    @Override
    public void call(final String key, TileArea val) {
      if(tileService == null) return;
      final char layer = tileService.currentLayer();
      // The layer field is updated at once, so further tile changes on the same layer post
      // nothing; the clearing itself runs later on the handler thread.
      if(layer != PointerController.this.layer) {
        handler.post(new Runnable() {
          public void run() {
            cache.clear();
            index = 0;
            pointer.setPebble(null);
            prevBtn.setEnabled(false);
          }
        });                
        PointerController.this.layer = layer;
      }
    }
  };
  
  private final Callback<AccountService> accountListener = new Callback<AccountService>() {
    public void call(String key, AccountService val) {
      // Logout clears the history and pointer the same way a layer change does.
      if("logout".equals(key)) {
        handler.post(new Runnable() {
          public void run() {
            cache.clear();
            index = 0;
            pointer.setPebble(null);
            prevBtn.setEnabled(false);
          }
        });
      }
    }
  };
  
  /**
   * Holds the overlay's read lock while sampling. It makes up to 8 random picks of a pebble not in
   * history whose screen point, at the same index in points(), lies inside a copy of boundsCenter.
   * Failing that, it returns any random pebble; it returns null when there are none.
   */
  protected Pebble selectOne() {
    final PinOverlay po = mapView.pinOverlay();
    po.pebblesLock.readLock().lock();
    try {
      final List<Pebble> pebbles = po.pebbles();
      final int psize = pebbles.size();
      if(psize == 0) return null;
      final List<Point> points = po.points();
      final Rect bounds = new Rect(mapView.boundsCenter);
      Pebble p;
      for(int i = 0, n = 8; i < n; i++) {
        final int ri = rnd.nextInt(psize);
        p = pebbles.get(ri);
        if(!cache.contains(p)) {
          final Point pp = points.get(ri);
          if(bounds.contains(pp.x, pp.y)) {
            return p;
          }
        }
      }
      p = pebbles.get(rnd.nextInt(psize));
      return p;
    } finally {
      po.pebblesLock.readLock().unlock();
    }
  }

  /**
   * Reads the keys written by onSaveInstanceState; 102 is the same default layer the field starts
   * with.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    layer = savedInstanceState.getInt("pointerLayer", 102);
    final ArrayList<Pebble> cachedPebbles = savedInstanceState.getParcelableArrayList("pointerCache");
    cache.clear();
    cache.addAll(cachedPebbles);
    index = savedInstanceState.getInt("pointerIndex", 0);
    final Pebble p = savedInstanceState.getParcelable("pointerCurrent");
    pointer.setPebble(p);
    prevBtn.setEnabled(index > 0);
  }

  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("pointerLayer", layer);
    // Copied into an ArrayList because the bundle stores parcelable lists only as ArrayList.
    outState.putParcelableArrayList("pointerCache", new ArrayList<Pebble>(cache));
    outState.putInt("pointerIndex", index);
    final Pebble p = pointer.getPebble();
    outState.putParcelable("pointerCurrent", p);
  }
}
