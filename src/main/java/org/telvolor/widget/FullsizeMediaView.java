/*
 * Extends the full-size view with three action overlays, for a greeting card, saving the image and
 * going to the card. They fade in and out together with the caption. Their buttons forward clicks
 * to the hosting ImageGallery, and each overlay auto-hides through its own message id on this
 * class's handler. setMedia routes the item's URL and caption into the parent, and the parent's
 * setCaption then calls the overridden show and hide methods.
 */
package org.telvolor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import org.telvolor.android.R;
import org.telvolor.data.CardInfo;
import org.telvolor.data.Media;
import org.telvolor.media.ImageGallery;
import org.telvolor.youtube.YoutubeHelper;

public class FullsizeMediaView extends FullsizeImageView {

    /**
     * The overlays are hidden with INVISIBLE, so they keep their layout space; the caption itself
     * uses GONE.
     */
    private View sendGreetingCard;
    private View saveImage;
    private View gotoPebble;
    
    /**
     * Also read by isImage and isCard to decide which overlays may appear.
     */
    private Media media;
	
    public FullsizeMediaView(Context context) {
        super(context);
    }
    
    public FullsizeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullsizeMediaView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sendGreetingCard = findViewById(R.id.greeting_card);
        // Each button does nothing unless the context is an ImageGallery activity.
        findViewById(R.id.greeting_card_btn).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (getContext() instanceof ImageGallery) {
                            ((ImageGallery)getContext()).sendGreetingCard();
                        }
                    }
                });
        saveImage = findViewById(R.id.save_image);
        findViewById(R.id.save_image_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getContext() instanceof ImageGallery) {
                            ((ImageGallery)getContext()).save();
                        }
                    }
                });
        gotoPebble = findViewById(R.id.goto_pebble);
        findViewById(R.id.goto_pebble_btn).setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof ImageGallery) {
                        ((ImageGallery)getContext()).gotoCard();
                    }
                }
            });
    }
    
    
    public Media getMedia() {
        return media;
    }
    
    public void setMedia(Media m) {
        media = m;
        // setCaption calls the overridden showCaption or hideCaption, so changing the media also
        // shows or hides the overlays.
        setImage(m==null?null:m.url());
        setCaption(m!=null?m.caption():null);
    }
    
    private boolean isImage() {
        // True for any non-YouTube media, so saving is offered for local and remote images but not
        // for YouTube links.
        return media != null && !YoutubeHelper.isYoutubeLink(media.url());
    }
    
    private boolean isCard() {
        // False for null media, because instanceof rejects null.
        return media instanceof CardInfo;
    }
    
    @Override
    public void showCaption() {
        super.showCaption();
        // The greeting-card overlay appears for every item, whatever its media type.
        if (sendGreetingCard.getVisibility() != View.VISIBLE) {
            sendGreetingCard.setVisibility(View.VISIBLE);
            sendGreetingCard.startAnimation(fadeIn);
        }
        if (saveImage.getVisibility() != View.VISIBLE && isImage()) {
            saveImage.setVisibility(View.VISIBLE);
            saveImage.startAnimation(fadeIn);
        }
        if (gotoPebble.getVisibility() != View.VISIBLE && isCard()) {
            gotoPebble.setVisibility(View.VISIBLE);
            gotoPebble.startAnimation(fadeIn);
        }
        // This handler is a separate field from the parent's private one; ids 1 to 3 here are the
        // overlays' auto-hides, and super already cancelled the caption's.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
    }
    
    @Override
    public void showCaption(long duration) {
        super.showCaption(duration);
        if (sendGreetingCard.getVisibility() != View.VISIBLE) {
            sendGreetingCard.setVisibility(View.VISIBLE);
            sendGreetingCard.startAnimation(fadeIn);
        }
        if (saveImage.getVisibility() != View.VISIBLE && isImage()) {
            saveImage.setVisibility(View.VISIBLE);
            saveImage.startAnimation(fadeIn);
        }
        if (gotoPebble.getVisibility() != View.VISIBLE && isCard()) {
            gotoPebble.setVisibility(View.VISIBLE);
            gotoPebble.startAnimation(fadeIn);
        }
        
        // Each overlay gets its own delayed hide with the same duration, and earlier pending hides
        // are dropped first.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, duration);
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, duration);
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, duration);
    }
    
    @Override
    public void hideCaption(boolean anim) {
        super.hideCaption(anim);
        // Each overlay is hidden only if it is visible, so hiding twice does not replay the fade.
        if (sendGreetingCard.getVisibility()==View.VISIBLE) {
            sendGreetingCard.setVisibility(View.INVISIBLE);
            if (anim) {
                sendGreetingCard.startAnimation(fadeOut);
            }
        }
        if (saveImage.getVisibility()==View.VISIBLE) {
            saveImage.setVisibility(View.INVISIBLE);
            if (anim) {
                saveImage.startAnimation(fadeOut);
            }
        }
        if (gotoPebble.getVisibility()==View.VISIBLE) {
            gotoPebble.setVisibility(View.INVISIBLE);
            if (anim) {
                gotoPebble.startAnimation(fadeOut);
            }
        }
    }
    
    /**
     * Each id hides one overlay with a fade, and only if it is still visible: 1 is the greeting
     * card, 2 is save and 3 is go to card.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (sendGreetingCard.getVisibility()==View.VISIBLE) {
                        sendGreetingCard.setVisibility(View.INVISIBLE);
                        sendGreetingCard.startAnimation(fadeOut);
                    }
                    break;
                }
                case 2: {
                    if (saveImage.getVisibility()==View.VISIBLE) {
                        saveImage.setVisibility(View.INVISIBLE);
                        saveImage.startAnimation(fadeOut);
                    }
                    break;
                }
                case 3: {
                    if (gotoPebble.getVisibility()==View.VISIBLE) {
                        gotoPebble.setVisibility(View.INVISIBLE);
                        gotoPebble.startAnimation(fadeOut);
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        };
    };
}
