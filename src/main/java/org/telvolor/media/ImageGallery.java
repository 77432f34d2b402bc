package org.telvolor.media;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.telvolor.android.PostGreetingCard;
import org.telvolor.android.R;
import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.GreetingCardService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.CardInfo;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.ExternalStorageManager;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.utils.StringUtil;
import org.telvolor.widget.Flipper;
import org.telvolor.widget.FlipperAdapter;
import org.telvolor.widget.FullsizeMediaView;

/**
 * Full-screen pager over the medias of a pebble (IMAGE_GALLERY, with the PEBBLE and INDEX extras)
 * or over the user's top greeting cards (FETCH_TOP_GREETING_CARDS). The INDEX of the shown media
 * goes back to the caller.
 */
public class ImageGallery extends Activity {
  public static final String PEBBLE = "pebble";
  public static final String INDEX = "index";

  private static final int DLG_DOWNLOADING = 1;
  private static final int DLG_FAILED = 2;

  /** How long the caption and the buttons stay after a tap or a move. */
  private static final long SHOW_BUTTONS = 3000;

  /**
   * Items are indices into mMedias. Until the medias are known there are no neighbours.
   */
  private class Adapter implements FlipperAdapter<Integer> {
    @Override
    public Integer getNextItem(Integer currentItem) {
      return mMedias != null && currentItem < mMedias.size() - 1 ? Integer.valueOf(currentItem + 1) : null;
    }

    @Override
    public Integer getPreviousItem(Integer currentItem) {
      return mMedias != null && currentItem > 0 ? Integer.valueOf(currentItem - 1) : null;
    }

    @Override
    public View getView(Integer item, View convertView) {
      FullsizeMediaView view = convertView instanceof FullsizeMediaView ? (FullsizeMediaView) convertView : null;
      if (view == null) {
        view = (FullsizeMediaView) getLayoutInflater().inflate(R.layout.image_gallery_full_item, null);
        // The page loads its image through the services once connected.
        mConnection.add(view);
      }
      view.setMedia(mMedias == null || item >= mMedias.size() ? null : mMedias.get(item));
      return view;
    }

    @Override
    public void onMoved(Integer from, Integer to) {
      showButtons(to);
    }

    @Override
    public void onMoving(Integer from, Integer to) {
    }

    @Override
    public void onTap(Integer item) {
      showButtons(item);
    }

    @Override
    public void recycleView(View view) {
      if (view instanceof FullsizeMediaView) {
        ((FullsizeMediaView) view).setMedia(null);
      }
    }
  }

  /**
   * Keeps the card service for gotoCard; for the top cards it also loads the cards of the user's
   * e-mail address.
   */
  private final Client mCardClient = new Client() {
    @Override
    public void serviceConnect(ServiceCenter services) {
      mCardService = services.getGreetingCardService();
      if (mEmailHash == null && mPebble == null) {
        AccountService.AccountInfo ai = services.getAccountService().getAccountInfo();
        String email = getSharedPreferences("preferences", MODE_PRIVATE).getString("email", "");
        // The card sender saved by PostGreetingCard comes first, then the account's address.
        if (email.length() == 0 && ai != null && ai.email != null) {
          email = ai.email;
        }
        mEmailHash = StringUtil.MD5Encode(email.trim().toLowerCase());
        List<CardInfo> cards = mCardService.topList(mEmailHash, mCardsListener);
        if (cards == null) {
          showDialog(DLG_DOWNLOADING);
        } else {
          setCards(cards);
        }
      }
    }

    @Override
    public void serviceDisconnect() {
      if (mEmailHash != null) {
        mCardService.discardTopList(mEmailHash, mCardsListener);
      }
      mCardService = null;
    }
  };

  private final Callback<List<CardInfo>> mCardsListener = new Callback<List<CardInfo>>() {
    @Override
    public void call(String key, final List<CardInfo> val) {
      runOnUiThread(new Runnable() {
        public void run() {
          if (isFinishing()) {
            return;
          }
          try {
            dismissDialog(DLG_DOWNLOADING);
          } catch (Exception e) {
            // the dialog may not be showing
          }
          setCards(val);
        }
      });
    }
  };

  protected final ServiceCenterConnector mConnection = new ServiceCenterConnector();
  private Flipper<Integer> mFlipper;
  private Pebble mPebble;
  private List<? extends Media> mMedias;
  private GreetingCardService mCardService;
  private String mEmailHash;

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.image_gallery);

    mFlipper = (Flipper<Integer>) findViewById(R.id.flipper);
    mFlipper.setAdapter(new Adapter());

    final int position;
    if (savedInstanceState == null) {
      position = getIntent().getIntExtra(INDEX, 0);
    } else {
      position = savedInstanceState.getInt(INDEX, 0);
    }

    // IMAGE_GALLERY shows the pebble's medias; the top cards come once the services connect.
    mPebble = getIntent().getParcelableExtra(PEBBLE);
    mMedias = mPebble == null ? null : mPebble.medias();
    mFlipper.setCurrentItem(position);
    mConnection.add(mCardClient);

    bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    mConnection.serviceDisconnect();
    unbindService(mConnection);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    final Integer index = mFlipper.getCurrentItem();
    outState.putInt(INDEX, index == null ? 0 : index.intValue());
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
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case DLG_DOWNLOADING:
      ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getText(R.string.greeting_card_downloading));
      pd.setIndeterminate(true);
      pd.setCancelable(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      dialog = pd;
      break;
    case DLG_FAILED:
      dialog = AlertDialogs.msgbox(this, R.string.greeting_card_failed, false);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
          finish();
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * A null or empty list shows the failure message, which closes the gallery.
   */
  private void setCards(List<CardInfo> cards) {
    if (cards == null || cards.size() == 0) {
      showDialog(DLG_FAILED);
    } else {
      mMedias = cards;
      mFlipper.setCurrentItem(0);
    }
  }

  private Media currentMedia() {
    Integer index = mFlipper.getCurrentItem();
    return mMedias == null || index == null || index >= mMedias.size() ? null : mMedias.get(index);
  }

  private void showButtons(Integer item) {
    for (int i = 0, n = mFlipper.getChildCount(); i < n; i++) {
      View v = mFlipper.getChildAt(i);
      if (v instanceof FullsizeMediaView && mMedias != null && item < mMedias.size()
          && ((FullsizeMediaView) v).getMedia() == mMedias.get(item)) {
        ((FullsizeMediaView) v).showCaption(SHOW_BUTTONS);
      }
    }
  }

  /**
   * Opens the card form for the shown media; a top card is sent again as it is.
   */
  public void sendGreetingCard() {
    Media media = currentMedia();
    if (media == null) {
      return;
    }
    CardInfo card = media instanceof CardInfo ? (CardInfo) media : new CardInfo(mPebble, media, null);
    Intent intent = new Intent(Defs.POST_GREETING_CARD);
    intent.putExtra(PostGreetingCard.CARD_INFO, card);
    startActivity(intent);
    FlurryAgent.onEvent("gallery.sendGreetingCard");
  }

  /**
   * Writes the shown image as a JPEG into the app's folder on the SD card.
   */
  public void save() {
    Media media = currentMedia();
    if (media == null || mConnection.serviceCenter() == null) {
      return;
    }
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, R.string.err_sdcard_not_available, Toast.LENGTH_SHORT).show();
      return;
    }
    final String url = media.url();
    Bitmap bmp = mConnection.serviceCenter().getImageService().require(url, false, new Callback<Bitmap>() {
      public void call(String key, final Bitmap val) {
        runOnUiThread(new Runnable() {
          public void run() {
            writeImage(url, val);
          }
        });
      }
    }, null);
    if (bmp != null) {
      writeImage(url, bmp);
    }
    FlurryAgent.onEvent("gallery.save");
  }

  private void writeImage(String url, Bitmap bmp) {
    if (bmp == null) {
      return;
    }
    File dir = new File(Environment.getExternalStorageDirectory(), ExternalStorageManager.EXT_DIR);
    dir.mkdirs();
    File file = new File(dir, StringUtil.MD5Encode(url) + ".jpg");
    try {
      FileOutputStream out = new FileOutputStream(file);
      try {
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
      } finally {
        out.close();
      }
      Toast.makeText(this, file.getPath(), Toast.LENGTH_SHORT).show();
    } catch (IOException e) {
      Toast.makeText(this, R.string.err_sdcard_not_available, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Hands the shown card to the card service, whose listener (the map) goes to its pebble, and
   * closes the gallery.
   */
  public void gotoCard() {
    Media media = currentMedia();
    if (media instanceof CardInfo && mCardService != null) {
      mCardService.gotoCard((CardInfo) media);
      FlurryAgent.onEvent("gallery.gotoCard");
      finish();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Back returns RESULT_CANCELED with the index of the shown media.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      final Intent intent = getIntent();
      intent.putExtra(INDEX, mFlipper.getCurrentItem());
      setResult(Activity.RESULT_CANCELED, intent);
    }
    return super.dispatchKeyEvent(event);
  }
}
