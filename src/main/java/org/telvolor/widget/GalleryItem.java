/*
 * A gallery thumbnail cell built on NetworkImageView. It marks itself as a thumbnail, loads the
 * media item's thumb URL and, for YouTube thumbnail URLs, draws a black backdrop once the image
 * has been retrieved and a video badge in the bottom-right corner inside the padding.
 */
package org.telvolor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.telvolor.android.R;
import org.telvolor.common.BitmapResFactory;
import org.telvolor.data.Media;
import org.telvolor.youtube.YoutubeHelper;

public class GalleryItem extends NetworkImageView {
    
    private Media mMedia;
    
    private boolean videoBadge;
    /**
     * Shared by every item and loaded on the first badged draw.
     */
    static Bitmap videoBadgeBitmap;
    
    private Paint paint;
    
    public GalleryItem(Context context) {
        this(context, null);
    }

    public GalleryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor delegates here, so every instance is flagged as a
        // thumbnail.
        isThumb = true;
    }
    
    public Media media() {
        return mMedia;
    }
    
    public void setMedia(Media value) {
        mMedia = value;
        setImage(value==null?null:value.thumb());
    }
    
    public void setImage(String url) {
        super.setImage(url);
        // A null URL, or one not recognised as a YouTube image, removes the badge.
        setVideoBadge(url!=null && YoutubeHelper.isYoutubeImage(url));
    }
    
    public void setVideoBadge(boolean visible) {
        videoBadge = visible;
        invalidate();
    }
    
    protected void onDraw(Canvas canvas) {
        // Boolean.TRUE.equals treats a null retrieval state as not retrieved yet, so the backdrop
        // is skipped until the image has arrived.
        if (videoBadge && Boolean.TRUE.equals(mImageRetrieve)) {
            if (paint==null) {
                paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
            }
            // The +1 on the right and bottom stretches the fill one pixel past the padded edge.
            canvas.drawRect(new Rect(getPaddingLeft(), getPaddingTop(),
                    getWidth()-getPaddingRight()+1,
                    getHeight()-getPaddingBottom()+1), paint);
        }
        super.onDraw(canvas);
        if (videoBadge) {
            if (videoBadgeBitmap==null) {
                videoBadgeBitmap = BitmapResFactory.getBitmap(getContext(),
                        R.drawable.ic_video_badge);
            }
            // For example, width 100, right padding 4 and a 20-pixel badge give x = 76, so the
            // badge sits flush against the padding.
            int x = getWidth()-getPaddingRight()-videoBadgeBitmap.getWidth();
            int y = getHeight()-getPaddingBottom()-videoBadgeBitmap.getHeight();
            // paint is still null if the backdrop was never drawn; Canvas.drawBitmap accepts a
            // null paint.
            canvas.drawBitmap(videoBadgeBitmap, x, y, paint);
        }
    }
}
