/*
 * Full-screen activity that pages through the post service's images, one Flipper item per image
 * index. Its inner adapter bounds paging by the image count and, as a connector client, receives
 * the post service once the bound service connects. Until then, views show a null index. Caption
 * edits go through a dialog that writes to the service and updates visible pages. Remove, crop and
 * back return the current index in the launching intent with distinct result codes.
 */
package org.telvolor.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.PostPebbleService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.widget.Flipper;
import org.telvolor.widget.FlipperAdapter;
import org.telvolor.widget.FullsizeEditImageView;
import org.telvolor.youtube.VideoUtil;

public class BitmapViewer extends Activity {
  /**
   * Intent extra and saved-state key for the image position; also returned in the result intent.
   */
  public static final String INDEX = "index";
  public static final String EDIT_CAPTION = "editCaption";
  
  /**
   * Result codes returned by onOptionsItemSelected; they take resource id values, as the menu item
   * ids do.
   */
  public static final int RESULT_DELETE = R.string.post_add_caption;
  public static final int RESULT_CROP = R.string.post_crop_image2;

  private static final int DLG_EDIT_CAPTION = 1;
  
  /**
   * Items are image indexes. With 3 images, next of 1 is 2 and next of 2 is null; a null
   * neighbour, or no connected service, stops flipping in that direction.
   */
  private class Adapter implements FlipperAdapter<Integer>, Client {
    private PostPebbleService postService;

    @Override
    public void serviceConnect(ServiceCenter services) {
      postService = services.getPostPebbleService();
      // Refreshes views built before connection, which were given a null index.
      mFlipper.update();
    }

    @Override
    public void serviceDisconnect() {
      postService = null;
    }

    @Override
    public Integer getNextItem(Integer currentItem) {
      return postService != null && currentItem < postService.images().size() - 1 ? Integer.valueOf(currentItem + 1) : null;
    }

    @Override
    public Integer getPreviousItem(Integer currentItem) {
      return postService != null && currentItem > 0 ? Integer.valueOf(currentItem - 1) : null;
    }

    @Override
    public View getView(Integer item, View convertView) {
      // A convertView is reused only if it is an image view. New views join mConnection so they
      // get service callbacks too, and their text button opens the caption dialog.
      FullsizeEditImageView view = convertView instanceof FullsizeEditImageView ? (FullsizeEditImageView) convertView : null;
      if(view == null) {
        view = (FullsizeEditImageView) getLayoutInflater().inflate(R.layout.edit_image_full_item, null);
        mConnection.add(view);
        View btn = view.findViewById(R.id.text);
        if (btn != null) {
          btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              BitmapViewer.this.showDialog(DLG_EDIT_CAPTION);
            }
          });
        }
      }
      if(postService == null) {
        view.setIndex(null);
      } else {
        view.setIndex(item);
      }
      return view;
    }

    @Override
    public void onMoved(Integer from, Integer to) {
    }

    @Override
    public void onMoving(Integer from, Integer to) {
    }

    @Override
    public void onTap(Integer item) {
    }

    @Override
    public void recycleView(View view) {
      if(view instanceof FullsizeEditImageView) {
        ((FullsizeEditImageView)view).setIndex(null);
      }
    }
  }
  
  protected final ServiceCenterConnector mConnection = new ServiceCenterConnector();
  private Flipper<Integer> mFlipper;
  private Adapter mAdapter;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);

    mFlipper = new Flipper<Integer>(this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    mFlipper.setLayoutParams(params);
    mFlipper.setBackgroundColor(Color.BLACK);
    setContentView(mFlipper);
    
    mAdapter = new Adapter();
    mFlipper.setAdapter(mAdapter);
    
    final int position;
    // Fresh launch takes the position from the intent; recreation takes the saved position.
    if(savedInstanceState == null) {
      position = getIntent().getIntExtra(INDEX, 0);
    } else {
      position = savedInstanceState.getInt(INDEX, 0);
    }
    
    mFlipper.setCurrentItem(position);
    // Clients are added before bindService so each receives serviceConnect.
    mConnection.add(mAdapter);
    // Only on a fresh launch, so recreation does not reopen the dialog; it waits for connection
    // because the dialog reads and writes captions through postService.
    if(savedInstanceState == null && getIntent().getBooleanExtra(EDIT_CAPTION, false)) {
      mConnection.add(new Client() {
        public void serviceDisconnect() {
        }
        
        @Override
        public void serviceConnect(ServiceCenter services) {
          BitmapViewer.this.showDialog(DLG_EDIT_CAPTION);
          FlurryAgent.onEvent("gallery.editCaption");
        }
      });
    }
    
    bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    // Clients are told to disconnect before the binding is released.
    mConnection.serviceDisconnect();
    unbindService(mConnection);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    final Integer index = mFlipper.getCurrentItem();
    // A missing current item is saved as position 0.
    outState.putInt(INDEX, index == null ? 0 : index.intValue());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Analytics session spans onStart to onStop.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onStop() {
    FlurryAgent.onEndSession(this);
    super.onStop();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case DLG_EDIT_CAPTION:
      // The dialog is built once and reused by showDialog; onPrepareDialog refills its text each
      // time it is shown.
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setTitle(R.string.edit_caption_dlg_title);
      final View v = getLayoutInflater().inflate(R.layout.edit_caption_dialog, null);
      final EditText edit = (EditText) v.findViewById(android.R.id.text1);
      b.setView(edit);
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {          
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Without a connected service the edit is dropped; otherwise the caption is stored for
          // the current image and copied to every visible page showing it.
          if(mAdapter.postService != null) {
            final int index = mFlipper.getCurrentItem();
            final String caption = edit.getText().toString();
            mAdapter.postService.images().setCaption(mFlipper.getCurrentItem(), caption);
            setCaption(index, caption);
          }
        }
      });
      b.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
      dialog = b.create();
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
    case DLG_EDIT_CAPTION:
      final EditText edit = (EditText) dialog.findViewById(android.R.id.text1);
      if(edit != null) {
        if(mAdapter.postService != null) {
          // Prefills the current image's stored caption each time the dialog opens.
          final String caption = mAdapter.postService.images().getCaption(mFlipper.getCurrentItem());
          edit.setText(caption);
        }
      }
      break;
    }
    super.onPrepareDialog(id, dialog);
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // On back press the current position is put into the launching intent under RESULT_CANCELED,
    // so the caller still learns where the user stopped.
    if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      final Intent intent = getIntent();
      intent.putExtra(INDEX, mFlipper.getCurrentItem());
      setResult(Activity.RESULT_CANCELED, intent);
    }
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, R.string.post_add_caption, Menu.NONE, R.string.post_add_caption).setIcon(R.drawable.ic_menu_caption);
    menu.add(Menu.NONE, R.string.post_crop_image, Menu.NONE, R.string.post_crop_image).setIcon(android.R.drawable.ic_menu_crop);
    menu.add(Menu.NONE, R.string.post_remove_image, Menu.NONE, R.string.post_remove_image).setIcon(android.R.drawable.ic_menu_delete);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean cropable = false;
    try {
      int index = mFlipper.getCurrentItem();
      // Crop shows only when connected and the current image exists and is not video; any
      // exception, such as a missing index, leaves it hidden.
      cropable = mAdapter.postService != null && mAdapter.postService.images().get(index) != null && !VideoUtil.isVideo(mAdapter.postService.images().get(index));
    } catch(Exception e) {
      // ignore
    }
    menu.findItem(R.string.post_crop_image).setVisible(cropable);
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Remove and crop both finish with the index in the intent; the caller tells them apart by
    // result code.
    switch (item.getItemId()) {
    case R.string.post_remove_image:
      FlurryAgent.onEvent("gallery.remove");
      final Intent intent = getIntent();
      intent.putExtra(INDEX, mFlipper.getCurrentItem());
      setResult(RESULT_DELETE, intent);
      finish();
      return true;
    case R.string.post_crop_image:
      FlurryAgent.onEvent("gallery.crop");
      final Intent intent2 = getIntent();
      intent2.putExtra(INDEX, mFlipper.getCurrentItem());
      setResult(RESULT_CROP, intent2);
      finish();
      return true;
    case R.string.post_add_caption:
      showDialog(DLG_EDIT_CAPTION);
      FlurryAgent.onEvent("gallery.editCaption");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  private void setCaption(int index, String caption) {
    // Pages are matched by index because several flipper children may exist at once.
    for(int i = 0, n = mFlipper.getChildCount(); i < n; i++) {
      final View v = mFlipper.getChildAt(i);
      if(v instanceof FullsizeEditImageView &&
          ((FullsizeEditImageView)v).getIndex() == index) {
        ((FullsizeEditImageView)v).setCaption(caption);
      }
    }
  }
}
