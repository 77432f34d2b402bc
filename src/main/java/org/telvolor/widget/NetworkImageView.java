/*
 * An ImageView that shows the image for a URL through an ImageService obtained in serviceConnect,
 * filling the gaps with loading, empty or error placeholder bitmaps. mImageRetrieve tracks the
 * request: null when nothing is outstanding, false while an asynchronous request waits on
 * imageCallback, and true once an image or placeholder for the URL is final. require() starts
 * loading when the view is attached or requireBeforeAttach is set, and discard() cancels a waiting
 * request. Attach, detach, URL changes, status changes and service connect or disconnect drive
 * these two, and replies are posted to mHandler and ignored unless the request is still pending
 * for the same URL.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.telvolor.android.R;
import org.telvolor.cache.image.ImageCache;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.ImageService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.BitmapResFactory;

public class NetworkImageView extends ImageView implements Client {

	/**
	 * NONE asks the service for the image, while FROM_CACHE and FROM_MEMORY only call fetch
	 * synchronously, passing whether the status is FROM_MEMORY.
	 */
	public static final int NONE = 0;

	public static final int FROM_CACHE = 1;

	public static final int FROM_MEMORY = 2;

	private ImageService imageService;

	private boolean mAttached;

	private int status;

	private String mImageUrl;

	public boolean isThumb;

	public boolean filterBitmap;

	public boolean requireBeforeAttach;

	protected Boolean mImageRetrieve;

	private Bitmap mBitmap;

	/**
	 * True while the shown bitmap is a placeholder; scaleType then holds the scale type to restore
	 * for a real image.
	 */
	private boolean currentPlaceholder;

	private ImageView.ScaleType scaleType;

	private Handler mHandler = new Handler();

	public int placeHolderLoadingId = R.drawable.place_holder_loading;

	public int placeHolderEmptyId = R.drawable.place_holder_empty;

	public int placeHolderErrorId = R.drawable.place_holder_error;

	public boolean showProgress;

	public float progressY = 0.75f;

	public float progressW = 0.8f;

	private int progressCurrent;
	private int progressTotal;

	/**
	 * A reply is applied only while the view is attached and still waiting (mImageRetrieve false)
	 * for the same URL; when the view is detached, the reply only clears mImageRetrieve. A null
	 * bitmap shows the error placeholder only for thumbnails; otherwise mImageRetrieve stays
	 * false.
	 */
	private final Callback<Bitmap> imageCallback = new Callback<Bitmap>() {

		@Override
		public void call(final String key, final Bitmap val) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mAttached) {
						mImageRetrieve = null;
					} else if (!Boolean.FALSE.equals(mImageRetrieve)
							|| !key.equals(mImageUrl)) {

					} else if (val == null) {
						if (isThumb) {
							Bitmap bmp = BitmapResFactory.getBitmap(
									getContext(), placeHolderErrorId);
							setBitmap(bmp, true);
							mImageRetrieve = true;
						}
					} else {
						setBitmap(val, false);
						mImageRetrieve = true;
					}
				}
			});
		}

	};

	private final Callback<Long> progressCallback = new Callback<Long>() {

		@Override
		public void call(final String key, final Long val) {
			// Progress updates pass the same pending and same-URL checks as image replies before
			// they reach setProgress.
			if (val != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!Boolean.FALSE.equals(mImageRetrieve)
								|| !key.equals(mImageUrl)) {
						} else {
							// High 32 bits hold the current count, low 32 bits the total
							setProgress((int) (val >>> 32), (int) (long) val);
						}
					}
				});
			}
		}
	};

	public NetworkImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.NetworkImageView);
		// Attributes are read by index in the order of the NetworkImageView styleable, and
		// filterBitmap defaults to isThumb.
		isThumb = typedArray.getBoolean(0, true);
		filterBitmap = typedArray.getBoolean(1, isThumb);
		requireBeforeAttach = typedArray.getBoolean(2, false);
		showProgress = typedArray.getBoolean(3, false);
		progressY = typedArray.getFloat(4, progressY);
		progressW = typedArray.getFloat(5, progressW);
		typedArray.recycle();
	}

	public NetworkImageView(final Context context) {
		this(context, null);
	}

	/**
	 * Switching into a placeholder saves the current scale type and uses CENTER; switching back to
	 * a real image restores the saved type.
	 */
	public void setBitmap(Bitmap bmp, boolean isPlaceholder) {
		if (currentPlaceholder != isPlaceholder) {
			if (isPlaceholder) {
				scaleType = getScaleType();
				setScaleType(ImageView.ScaleType.CENTER);
			} else {
				setScaleType(scaleType);
			}
		}
		// The previous bitmap is recycled only if it was a real image and ImageCache does not
		// report it as a thumbnail; placeholders are never recycled here.
		if (!currentPlaceholder && mBitmap != null && !ImageCache.isThumb(mBitmap)) {
			mBitmap.recycle();
		}
		currentPlaceholder = isPlaceholder;
		mBitmap = bmp;
		setImageBitmap(bmp);
		if (filterBitmap) {
			if (getDrawable() instanceof BitmapDrawable) {
				((BitmapDrawable) getDrawable()).setFilterBitmap(true);
			}
		}
	}

	/**
	 * Returns true when it set a bitmap. With a URL it acts only while mImageRetrieve is null, so
	 * repeated calls do not issue duplicate requests.
	 */
	protected boolean require() {
		boolean result = false;
		if (imageService == null) {
			mImageRetrieve = null;
		} else if (mAttached || requireBeforeAttach) {
			if (mImageUrl == null) {
				Bitmap bmp = BitmapResFactory.getBitmap(getContext(),
						placeHolderEmptyId);
				setBitmap(bmp, true);
				mImageRetrieve = true;
				result = true;
			} else if (mImageUrl != null && mImageRetrieve == null) {
				Bitmap bmp;
				// Store statuses read synchronously and leave mImageRetrieve null, so a later
				// switch back to NONE makes require() ask again.
				if (status == FROM_MEMORY || status == FROM_CACHE) {
					bmp = imageService.fetch(mImageUrl, status == FROM_MEMORY);
					mImageRetrieve = null;
				} else {
					bmp = imageService.require(mImageUrl, isThumb,
							imageCallback, showProgress ? progressCallback
									: null);
					// A bitmap returned at once is final (true); otherwise false marks the request
					// as pending, and the loading placeholder shows until imageCallback answers.
					mImageRetrieve = bmp != null;
				}
				if (bmp == null) {
					bmp = BitmapResFactory.getBitmap(getContext(),
							placeHolderLoadingId);
					setBitmap(bmp, true);
				} else {
					setBitmap(bmp, false);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Cancels the service request only when one is pending, detaching both callbacks, and returns
	 * whether it did. Every path leaves mImageRetrieve null, so the next require() starts over.
	 */
	protected boolean discard() {
		boolean result = false;
		if (imageService == null) {
			mImageRetrieve = null;
		} else if (mImageUrl != null && Boolean.FALSE.equals(mImageRetrieve)) {
			imageService.discard(mImageUrl, imageCallback, progressCallback);
			mImageRetrieve = null;
			result = true;
		} else {
			mImageRetrieve = null;
		}
		return result;
	}

	@Override
	public void serviceConnect(final ServiceCenter services) {
		imageService = services.getImageService();
		require();
	}

	@Override
	public void serviceDisconnect() {
		discard();
		imageService = null;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * A change to a store status cancels any pending request first. Any change then calls
	 * require(), which for NONE issues a full request.
	 */
	public void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
			switch (status) {
			case FROM_CACHE:
				discard();
				break;
			case FROM_MEMORY:
				discard();
				break;
			default:
				break;
			}
			require();
		}
	}

	public void setImage(final String url) {
		if (url == null && mImageUrl == null || url != null
				&& url.equals(mImageUrl)) {

		} else {
			discard();
			mImageUrl = url;
			boolean shown = require();

			// Clear the old content if we didn't get something for the new url.
			if (!shown || mImageRetrieve == null && currentPlaceholder) {
				setImageDrawable(null);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		require();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
		discard();
	}

	/**
	 * Stores the counts and redraws; onDraw paints the bar only while the request is pending and
	 * current is below total.
	 */
	protected void setProgress(int current, int total) {
		progressCurrent = current;
		progressTotal = total;
		invalidate();
	}

	private Paint defaultPaint = null;

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap throws on Android, so nothing is drawn until a new bitmap is
		// set.
		if (null != mBitmap && mBitmap.isRecycled()) {
		} else {
			Drawable bg = getBackground();
			// With CENTER_CROP, the image is clipped to the box inside the background's reported
			// padding.
			if (getScaleType() == ImageView.ScaleType.CENTER_CROP && bg != null) {
				Rect r = new Rect();
				if (bg.getPadding(r)) {
					int w = getWidth();
					int h = getHeight();
					canvas.clipRect(r.left, r.top, w - r.right, h - r.bottom);
				}
			}
			super.onDraw(canvas);
			if (showProgress && Boolean.FALSE.equals(mImageRetrieve)
					&& progressCurrent < progressTotal) {
				// Example: width 200, height 100, the default 0.8 and 0.75, and 30 of 120 loaded
				// give w=160, x=20, y=75 and a 40 px fill; the outline spans y 73 to 77 and the
				// fill spans y 74 to 76.
				float pw = progressTotal <= 0 ? 1.0f : progressCurrent
						/ (float) progressTotal;
				int y = (int) (getHeight() * progressY);
				int w = (int) (getWidth() * progressW);
				int x = (getWidth() - w) / 2;
				int pww = (int) (w * pw);
				if (defaultPaint == null) {
					defaultPaint = new Paint();
					defaultPaint.setAntiAlias(false);
					defaultPaint.setStrokeWidth(0);
				}
				defaultPaint.setStyle(Paint.Style.STROKE);
				defaultPaint.setColor(0xff000000);
				canvas.drawRect(new Rect(x, y - 2, x + w, y + 2),
						defaultPaint);
				defaultPaint.setStyle(Paint.Style.FILL);
				defaultPaint.setColor(0xffcccccc);
				canvas.drawRect(new Rect(x, y - 1, x + pww, y + 1),
						defaultPaint);
			}
		}
	}

}
