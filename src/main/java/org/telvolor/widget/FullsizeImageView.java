/*
 * Shows one media item full screen with an optional caption. Remote images and YouTube thumbnails
 * load through the inner NetworkImageView, while content and file URIs are decoded off the UI
 * thread by LocalImageTask and down-sampled with getScale and getSampleSize. YouTube links and
 * local videos get a watch button. When the layout has an error view, the video's availability is
 * requested from the YouTube service; the answer arrives in call and is posted to handler, which
 * also hides the caption after a delay. serviceConnect must come after onFinishInflate, because it
 * uses the inflated image view.
 */
package org.telvolor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.photostream.UserTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.youtube.VideoUtil;
import org.telvolor.youtube.YoutubeHelper;
import org.telvolor.youtube.YoutubeService;
import org.telvolor.youtube.YoutubeVideoStatus;

/**
 * 完整视图
 * 
 * 支持网络图片和本地图片，支持youtube图片和本地照片和视频
 * 
 * 支持添加说明文字
 */
public class FullsizeImageView extends FrameLayout implements Client,org.telvolor.client.Callback<YoutubeVideoStatus>{
	
    private NetworkImageView networkImageView;
    private TextView captionView;
    private View youtubeBtn;
    private TextView youtubeError;
    /**
     * The local decode that is currently running. Each setImage call cancels and replaces it, and
     * onPostExecute clears it, so a task that finishes late can tell it is no longer current.
     */
    private LocalImageTask task;
    
    /**
     * The video id whose status is awaited. It is cleared once a matching answer is posted, on
     * disconnect, or when a new image is set, so call drops answers for any other id.
     */
    private String requestedVideoId;
    /**
     * Null while disconnected. setImage checks this before asking for a status, and serviceConnect
     * repeats any request made while it was null.
     */
    private YoutubeService youtubeService;
    
    protected Animation fadeIn;
    protected Animation fadeOut;

    public FullsizeImageView(Context context) {
        super(context);
    }

    public FullsizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullsizeImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void serviceConnect(ServiceCenter services) {
        networkImageView.serviceConnect(services);
        youtubeService = services.getYoutubeService();
        // A request recorded by setImage before the service arrived is issued here.
        if (requestedVideoId!=null) {
            youtubeService.getVideoStatus(requestedVideoId, this);
        }
    }

    @Override
    public void serviceDisconnect() {
        networkImageView.serviceDisconnect();
        if (requestedVideoId!=null) {
            // Only a request that is still pending is withdrawn, because call clears the id once
            // it has been answered.
            youtubeService.discardVideoStatus(requestedVideoId, this);
            requestedVideoId = null;
        }
        youtubeService = null;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_slow);
        
        networkImageView = (NetworkImageView) findViewById(R.id.image);
        // The loading and empty states share one large placeholder; errors get their own.
        networkImageView.placeHolderLoadingId = R.drawable.place_holder_empty_big;
        networkImageView.placeHolderEmptyId = R.drawable.place_holder_empty_big;
        networkImageView.placeHolderErrorId = R.drawable.place_holder_error_big;
        
        captionView = (TextView) findViewById(R.id.text);
        youtubeBtn = findViewById(R.id.youtube_watch);
        youtubeError = (TextView) findViewById(R.id.youtube_error);
    }
    
    public void setImage(final String url) {
        if (task!=null) {
            task.cancel(false);
            task = null;
        }
        // The layout has no watch button here, so even a YouTube link is loaded as a plain image
        // URL.
        if (youtubeBtn == null) {
            networkImageView.setImage(url);
        } else {
            if (YoutubeHelper.isYoutubeLink(url)) {
                String videoId = YoutubeHelper.parseVideoId(url);
                // A link whose video id cannot be parsed leaves the image view with a null URL.
                networkImageView.setImage(videoId==null?null:
                    YoutubeHelper.getFullsizeImageUrl(videoId));
                youtubeBtn.setVisibility(View.VISIBLE);
                youtubeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YoutubeHelper.watchVideo(getContext(), url);
                        FlurryAgent.onEvent("gallery.playYoutube");
                    }
                });
            } else {
                networkImageView.setImage(url);
                youtubeBtn.setVisibility(View.INVISIBLE);
                youtubeBtn.setOnClickListener(null);
            }
        }
        if (youtubeError!=null) {
            youtubeError.setText(null);
            youtubeError.setVisibility(View.GONE);
            requestedVideoId = null;
            // Removes any answer for the previous item that is already queued, so its error cannot
            // appear under this one.
            handler.removeMessages(MSG_CALL_BACK);
            if (YoutubeHelper.isYoutubeLink(url)) {
                requestedVideoId = YoutubeHelper.parseVideoId(url);
                // If the service is not connected yet, serviceConnect sends this request later
                // using requestedVideoId.
                if (youtubeService!=null) {
                    youtubeService.getVideoStatus(requestedVideoId, this);
                }
            }
        }
    }
    
    public void setImage(final Uri uri) {
        if (task!=null) {
            task.cancel(false);
            task = null;
        }
        // The network view is given no URL; the decoded bitmap is set later in onPostExecute.
        networkImageView.setImage(null);
        task = new LocalImageTask();
        task.execute(uri);
        
        if (youtubeBtn!=null) {
            if (VideoUtil.isVideo(uri)) {
                youtubeBtn.setVisibility(View.VISIBLE);
                youtubeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoUtil.watchVideo(getContext(), uri);
                        FlurryAgent.onEvent("gallery.playVideo");
                    }
                });
            } else {
                youtubeBtn.setVisibility(View.INVISIBLE);
                youtubeBtn.setOnClickListener(null);
            }
        }

        // Local URIs never query the YouTube service, so only the error view is reset here.
        if (youtubeError!=null) {
            youtubeError.setText(null);
            youtubeError.setVisibility(View.GONE);
            requestedVideoId = null;
            handler.removeMessages(MSG_CALL_BACK);
        }
    }

    @Override
    public void call(String key, YoutubeVideoStatus val) {
        // Answers for any other id are ignored. Clearing the id afterwards means only the first
        // matching answer is shown.
        if (requestedVideoId!=null && requestedVideoId.equals(key)) {
            // The status travels as the message object, and the view is updated on the handler's
            // thread.
            handler.sendMessage(handler.obtainMessage(MSG_CALL_BACK, val));
            requestedVideoId = null;
        }
    }
    
    
    public boolean hasCaption() {
        // True only for non-empty text other than "untitled" in any letter case.
        return captionView.length()!=0 && !"untitled".equalsIgnoreCase(captionView.getText().toString());
    }
    
    public void setCaption(String caption) {
        if (captionView!=null) {
            captionView.setText(caption);
            // Null, empty or "untitled" captions are hidden at once, without the fade.
            if (caption==null || caption.length()==0 ||
                    "untitled".equalsIgnoreCase(caption)) {
                hideCaption(false);
            } else {
                showCaption();
            }
        }
    }
    
    public void showCaption() {
        if (captionView!=null) {
            if (captionView.getVisibility()!=View.VISIBLE && captionView.getText().length()>0) {
                captionView.setVisibility(View.VISIBLE);
                captionView.startAnimation(fadeIn);
            }
            // Cancels a pending automatic hide (message 1 is MSG_HIDE_CAPTION), so the caption
            // stays until it is hidden explicitly.
            handler.removeMessages(1);
        }
    }
    
    public void showCaption(long duration) {
        if (captionView!=null) {
            // Uses hasCaption, so "untitled" text is not faded in here.
            if (captionView.getVisibility()!=View.VISIBLE && hasCaption()) {
                captionView.setVisibility(View.VISIBLE);
                captionView.startAnimation(fadeIn);
            }
            handler.removeMessages(1);
            // Repeated calls restart the timer, so the caption hides duration milliseconds after
            // the latest call.
            handler.sendEmptyMessageDelayed(1, duration);
        }
    }
    
    public void hideCaption(boolean anim) {
        if (captionView!=null && captionView.getVisibility()==View.VISIBLE) {
            // A MSG_HIDE_CAPTION still in the queue does nothing later, because the handler acts
            // only when the caption is visible.
            captionView.setVisibility(View.GONE);
            if (anim) {
                captionView.startAnimation(fadeOut);
            }
        }
    }
    
    
    /**
     * Decodes a local URI in the background into a bitmap no larger than needed. It returns null
     * for empty, unreadable or unsupported URIs, and that null is still passed to setBitmap.
     */
    private class LocalImageTask extends UserTask<Uri, Void, Bitmap> {
        @Override
        public Bitmap doInBackground(Uri... params) {
            
            Bitmap bmp = null;
            Uri uri = params[0];
            // Uri.EMPTY is matched by reference, not by equals.
            if (uri==null || uri==Uri.EMPTY) {
                return null;
            } else if (VideoUtil.isVideo(uri)) {
                bmp = VideoUtil.createVideoThumbnail(getContext(), uri);
            } else if ("content".equals(uri.getScheme())) {
                try {
                    InputStream ins = getContext().getContentResolver().openInputStream(uri);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // The first pass reads only the dimensions into outWidth and outHeight and
                    // allocates no pixels.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(ins, null, opt);
                    ins.close();

                    // The first stream was consumed by the bounds pass, so the URI is opened again
                    // for the real decode.
                    ins = getContext().getContentResolver().openInputStream(uri);
                    Rect size = new Rect(0, 0, opt.outWidth, opt.outHeight);
                    float dst = getScale(size);
                    // For example, 1920x1080 gives scale 0.25, and getSampleSize turns that into
                    // 4, which decodes about 480x270.
                    int sampleSize = getSampleSize(dst);
                    
                    opt = new BitmapFactory.Options();
                    opt.inSampleSize = sampleSize;
                    bmp = BitmapFactory.decodeStream(ins, null, opt);
                    ins.close();
                } catch (IOException e) {
                    bmp = null;
                } catch (OutOfMemoryError e) {
                    bmp = null;
                }
            } else if ("file".equals(uri.getScheme())) {
                InputStream ins;
                try {
                    ins = new FileInputStream(uri.getPath());
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(ins, null, opt);
                    ins.close();

                    ins = new FileInputStream(uri.getPath());
                    Rect size = new Rect(0, 0, opt.outWidth, opt.outHeight);
                    float dst = getScale(size);
                    int sampleSize = getSampleSize(dst);
                    
                    opt = new BitmapFactory.Options();
                    opt.inSampleSize = sampleSize;
                    bmp = BitmapFactory.decodeStream(ins, null, opt);
                    ins.close();
                } catch (IOException e) {
                    bmp = null;
                } catch (OutOfMemoryError e) {
                    bmp = null;
                }
            }

            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Only the current task may set the bitmap; the result of a task replaced by a later
            // setImage is dropped.
            if (task==this) {
                networkImageView.setBitmap(result, false);
                task = null;
            }
        }
    }

    
    private static final int MSG_HIDE_CAPTION = 1;
    private static final int MSG_CALL_BACK = 10;
    
    /**
     * Created during construction, so its messages run on the looper of the thread that built the
     * view.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_CAPTION: {
                    if (captionView.getVisibility()==View.VISIBLE) {
                        captionView.setVisibility(View.GONE);
                        captionView.startAnimation(fadeOut);
                    }
                    break;
                }
                case MSG_CALL_BACK: {
                    if (msg.obj!=null) {
                        YoutubeVideoStatus status = (YoutubeVideoStatus) msg.obj;
                        // The error text is shown only for unavailable videos. MSG_CALL_BACK is
                        // sent only after setImage found a non-null youtubeError.
                        if (!status.available) {
                            youtubeError.setText(status.error);
                            youtubeError.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        };
    };
    
    
    
    /**
     * @return  scale: [0 - 1]
     */
    protected float getScale(Bitmap bmp) {
        // Measures the bitmap's own width and height with the rectangle version.
        return getScale(new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
    }
    
    /**
     * @return  scale: [0 - 1]
     */
	protected float getScale(Rect actual) {
		float dst;
		// Landscape images are fitted into 480x320, while portrait and square ones are fitted into
		// 320x480, keeping the smaller of the two ratios.
		if (actual.width()>actual.height()) {
		    dst = Math.min(480.0f/actual.width(),
		                    320.0f/actual.height());
		} else {
            dst = Math.min(320.0f/actual.width(),
                            480.0f/actual.height());
		}
		// Capped at 1 so small images are never scaled up.
		if (dst>1) {
		    dst = 1;
		}
		return dst;
	}

	/**
	 * @return base : 2^n
	 */
	protected int getSampleSize(float dst) {
		float rs = 1/dst;
		// Picks the largest power of two not above 1/dst, up to 16. For example, dst 0.3 gives rs
		// 3.33 and a result of 2, while dst 0.05 gives rs 20 and a result of 16. Any rs below 2,
		// including negative values, gives 1.
		return (rs<2)?1:(rs<4)?2:(rs<8)?4:(rs<16)?8:16;
	}

}
