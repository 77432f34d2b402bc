/*
 * Draws the positive score of a Rating as icons. Scores below 150 show up to five copies of a
 * small unit icon. Higher scores map to one of eight level icons, and in list-all mode every level
 * icon up to the current one is shown in rows of four. setRating loads the level bitmap and
 * invalidates. onMeasure and onDraw both derive their layout from getItemCount and getItemLevel,
 * so the measured size and the drawing agree for the same rating.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.telvolor.android.R;
import org.telvolor.common.BitmapResFactory;
import org.telvolor.data.Rating;

public class RatingBar extends View {
	
	public final static int CROWN_RATING = 300;
	/**
	 * Each bitmap is drawn at its pixel size divided by this, using integer division, so a
	 * 33-pixel-wide icon takes 16 pixels.
	 */
	private final static int ICON_SCALE_FACTOR = 2;
	// Drawable resource ids per level, loaded as bitmaps
	private final static int[] LV = new int[] {
		R.drawable.ic_heart_16,
		R.drawable.ic_heart_big,
		R.drawable.ic_ribbon,
		R.drawable.ic_crown,
		
		R.drawable.ic_key,
		R.drawable.ic_ring,
		R.drawable.ic_diamond_star,
		R.drawable.ic_diamond,
		R.drawable.ic_castle,
	};
	
	/**
	 * When true and the level is above 1, drawing and measuring switch to one icon per level in
	 * rows of four instead of a single row.
	 */
	private boolean mListAll;
	/**
	 * mCenter takes priority over mLeft, because mLeft is only read from attributes when mCenter
	 * is false. With neither set, the single row is right-aligned.
	 */
	private boolean mCenter;
	private boolean mLeft;
	private Rating mRating;
	private Paint mPaint;
	private Bitmap mUnit;
	private int mUnitScaledWidth;
	private int mUnitScaledHeight;
	private Rect mUnitSrc;
	private RectF mUnitScaledDst;
	/**
	 * Bitmap for the current level plus its scaled size and rects; all are null or zero while the
	 * level is 0.
	 */
	private Bitmap mBig;
	private int mBigScaledWidth;
	private int mBigScaledHeight;
	private Rect mBigSrc;
	private RectF mBigScaledDst;
	
	public RatingBar(Context context) {
		this(context, null);
	}
	
	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read by position: 0 is the unit drawable, defaulting to ic_heart_16, 1 is
		// list-all, 2 is center and 3 is left.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RatingBar);
		int id = attributes.getResourceId(0, R.drawable.ic_heart_16);
		mUnit = BitmapResFactory.getBitmap(context, id);
		mUnitScaledWidth = (int) (mUnit.getWidth() / ICON_SCALE_FACTOR);
		mUnitScaledHeight = (int) (mUnit.getHeight() / ICON_SCALE_FACTOR);
		mUnitSrc = new Rect(0, 0, mUnit.getWidth(), mUnit.getHeight());
		mUnitScaledDst = new RectF(0, 0, mUnitScaledWidth, mUnitScaledHeight);
		mListAll = attributes.getBoolean(1, false);
		mCenter = attributes.getBoolean(2, false);
		if (!mCenter)
			mLeft = attributes.getBoolean(3, false);
		mPaint = new Paint();
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(false);
	}
	
	public void setRating(Rating rating) {
		mRating = rating;
		int l = getItemLevel();
		if (l == 0) {
			mBig = null;
			mBigScaledWidth = 0;
			mBigScaledHeight = 0;
			mBigSrc = null;
			mBigScaledDst = null;
		} else {
			// l is at least 1 here, so LV[0] is never loaded through this path.
			mBig = BitmapResFactory.getBitmap(getContext(), LV[l]);
			mBigScaledWidth = (int) (mBig.getWidth() / ICON_SCALE_FACTOR);
			mBigScaledHeight = (int) (mBig.getHeight() / ICON_SCALE_FACTOR);
			mBigSrc = new Rect(0, 0, mBig.getWidth(), mBig.getHeight());
			mBigScaledDst = new RectF(0, 0, mBigScaledWidth, mBigScaledHeight);
		}
		invalidate();
	}
	
	/**
	 * Maps the score to a level. Below 150 or with no rating it is 0; 150–199 is 1, 250 gives 2,
	 * 450 gives 3, and 4000 or more gives 8.
	 */
	protected int getItemLevel() {
		int l = 0;
		if (mRating != null) {
			int score = mRating.positive();
			if (score >= 150) {
				l = (score < 200 ? 1 :
					(score < 300 ? 2 :
					(score < 500 ? 3 :
					(score < 1000 ? 4 :
					(score < 2000 ? 5 :
					(score < 3000 ? 6 :
					(score < 4000 ? 7 : 8)))))));
			}
		}
		return l;
	}
	
	/**
	 * Below 150, one unit icon is shown per 25 points starting from 5: 4 gives 0, 60 gives 3 and
	 * 100–149 give 5. From 150 on, the count is 1, a single level icon.
	 */
	protected int getItemCount() {
		int c = 0;
		if (mRating != null) {
			int score = mRating.positive();
			if (score < 150) {
				c = score < 5 ? 0 :
					(score < 25 ? 1 :
					(score < 50 ? 2 :
					(score < 75 ? 3 :
					(score < 100 ? 4 : 5))));
			} else c = 1;
		}
		return c;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int c = getItemCount();
		if (c != 0) {
			int l = getItemLevel();
			// Level icons LV[1] to LV[l] are drawn at row i/4 and column i%4; l=6 puts four icons
			// on the first row and two on the second. Every icon is drawn with mBigSrc and
			// mBigScaledDst, which are sized from the current level's bitmap.
			if (mListAll && l > 1) {
				// Each row has at most 4 items
				canvas.save();
				canvas.translate(getPaddingLeft(), getPaddingTop());
				int xStartPosition; // Draw from center
				int numOfItemsInRow = l > 4 ? 4 : l;
				// Centres a full row of up to four icons. Later rows start at the same x, so they
				// line up under the first row from the left. For width 200, no padding, 20-pixel
				// icons and l=6, this gives (200-80)/2 = 60.
				xStartPosition = (getWidth() - getPaddingLeft() - getPaddingRight() - mBigScaledWidth * numOfItemsInRow) / 2;
				for (int i = 0; i < l; ++i) {
					// The x, y, row and col value doesn't need to be saved
					// and is local to this block as canvas is translated on
					// same row or col.
					int ix = i % 4;
					int iy = i / 4;
					canvas.save();
					int dx = xStartPosition + mBigScaledWidth * ix;
					int dy = mBigScaledHeight * iy;
					canvas.translate(dx, dy);
					canvas.drawBitmap(BitmapResFactory.getBitmap(getContext(), LV[i + 1]), mBigSrc, mBigScaledDst, mPaint);
					canvas.restore();
				}
				canvas.restore();
			} else {
				// Level 0 draws c unit icons. Any level of 1 or more reaching this branch draws
				// c=1 copy of mBig.
				Bitmap bmp = l == 0 ? mUnit : mBig;
				int bmpScaledWidth = l == 0 ? mUnitScaledWidth : mBigScaledWidth;
				int bmpScaledHeight = l == 0 ? mUnitScaledHeight : mBigScaledHeight;
				Rect bmpSrc = l == 0 ? mUnitSrc : mBigSrc;
				RectF bmpScaledDst = l == 0 ? mUnitScaledDst : mBigScaledDst;
				canvas.save();
				// The top padding is not used here; the row is centred vertically in the full view
				// height.
				canvas.translate(getPaddingLeft(), (getHeight() - bmpScaledHeight) / 2);
				if (mCenter) {
					// For width 100, no padding, 16-pixel units and c=3, the leftover space is 52.
					// Centring shifts by 26, while the default right alignment shifts by the full
					// 52.
					int dx = getWidth() - getPaddingLeft() - getPaddingRight() - bmpScaledWidth * c;
					canvas.translate(dx / 2, 0);
				} else if (!mLeft) {
					int dx = getWidth() - getPaddingLeft() - getPaddingRight() - bmpScaledWidth * c;
					canvas.translate(dx, 0);
				}
				for (int i = 0; i < c; i++) {
					canvas.drawBitmap(bmp, bmpSrc, bmpScaledDst, mPaint);
					canvas.translate(bmpScaledWidth, 0);
				}
				canvas.restore();
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;
		int wm, hm;
		int c = getItemCount();
		int l = getItemLevel();
		if (mListAll && l > 1) {
			w = 4 * mBigScaledWidth + getPaddingLeft() + getPaddingRight();
			wm = MeasureSpec.getMode(widthMeasureSpec);
			if (wm == MeasureSpec.EXACTLY) w = MeasureSpec.getSize(widthMeasureSpec);
			else if (wm == MeasureSpec.AT_MOST) w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
			
			h = (int) (mBigScaledHeight * ((l + 3) / 4)) + getPaddingTop() + getPaddingBottom();
			hm = MeasureSpec.getMode(heightMeasureSpec);
			if (hm == MeasureSpec.EXACTLY) h = MeasureSpec.getSize(heightMeasureSpec);
			else if (hm == MeasureSpec.AT_MOST) h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			
			setMeasuredDimension(w, h);
		} else if (l > 0) {
			w = c * mBigScaledWidth + getPaddingLeft() + getPaddingRight();
			wm = MeasureSpec.getMode(widthMeasureSpec);
			if (wm == MeasureSpec.EXACTLY) w = MeasureSpec.getSize(widthMeasureSpec);
			else if (wm == MeasureSpec.AT_MOST) w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
			
			h = mBigScaledHeight + getPaddingTop() + getPaddingBottom();
			hm = MeasureSpec.getMode(heightMeasureSpec);
			if (hm == MeasureSpec.EXACTLY) h = MeasureSpec.getSize(heightMeasureSpec);
			else if (hm == MeasureSpec.AT_MOST) h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			
			setMeasuredDimension(w, h);
		} else {
			w = 5 * mUnitScaledWidth + getPaddingLeft() + getPaddingRight();
			wm = MeasureSpec.getMode(widthMeasureSpec);
			if (wm == MeasureSpec.EXACTLY) w = MeasureSpec.getSize(widthMeasureSpec);
			else if (wm == MeasureSpec.AT_MOST) w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
			
			h = mUnitScaledHeight + getPaddingTop() + getPaddingBottom();
			hm = MeasureSpec.getMode(heightMeasureSpec);
			if (hm == MeasureSpec.EXACTLY) h = MeasureSpec.getSize(heightMeasureSpec);
			else if (hm == MeasureSpec.AT_MOST) h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			
			setMeasuredDimension(w, h);
		}
	}

}
