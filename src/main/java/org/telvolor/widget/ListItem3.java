/*
 * Fills the detail view of one Pebble. The image is loaded 600 ms after setPebble from the first
 * media URL. Each attribute is prefixed with spaces about as wide as the indent label, with a grey
 * N/A hint when empty. The address, rating and positive-rating text come from the pebble. Each
 * setPebble cancels any pending delayed image load first, so rapid switching only loads the latest
 * pebble's image. Service connection is forwarded only to the image view.
 */
package org.telvolor.widget;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.impl.LocationServiceImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.utils.StringUtil;
import org.telvolor.utils.TemplateUtil;

/**
 * List item in details view.
 */
public class ListItem3 extends FrameLayout implements Client {
	private NetworkImageView mImageView;
	private TextView mHeader, mName, mAge, mKind, mGender, mHobbies, mAddress;
	private RatingBar mRating;
	private TextView mRatingText;

	private Pebble mPebble;

	public ListItem3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListItem3(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mRating = (RatingBar) findViewById(R.id.detail_rating);
		mRatingText = (TextView) findViewById(R.id.detail_rating_text);
		mImageView = (NetworkImageView) findViewById(R.id.detail_full_image);
		mImageView.placeHolderEmptyId = R.drawable.place_holder_detail_compose_icon_empty;
		mImageView.placeHolderErrorId = R.drawable.place_holder_detail_compose_icon_error;
		mImageView.placeHolderLoadingId = R.drawable.place_holder_detail_compose_icon_empty;
		mHeader = (TextView) findViewById(R.id.detail_header);
		mName = (TextView) findViewById(R.id.detail_name);
		mAge = (TextView) findViewById(R.id.detail_age);
		mKind = (TextView) findViewById(R.id.detail_kind);
		mGender = (TextView) findViewById(R.id.detail_gender);
		mHobbies = (TextView) findViewById(R.id.detail_hobbies);
		// getIndentString reads mHeader's font, so mHeader must be looked up before this call; the
		// hint lines up N/A with the indented values.
		String indent = getIndentString();
		indent += getResources().getString(R.string.detail_na);
		mAge.setHint(indent);
		mKind.setHint(indent);
		mGender.setHint(indent);
		mHobbies.setHint(indent);
		mAddress = (TextView) findViewById(R.id.detail_address);
	}

	/*
	 * (non-Javadoc)
	 * @see org.telvolor.client.Client#serviceConnect(org.telvolor.client.ServiceCenter)
	 */
	@Override
	public void serviceConnect(ServiceCenter services) {
		mImageView.serviceConnect(services);
	}

	/*
	 * (non-Javadoc)
	 * @see org.telvolor.client.Client#serviceDisconnect()
	 */
	@Override
	public void serviceDisconnect() {
		mImageView.serviceDisconnect();
	}

	public void setStatus(int status) {
		mImageView.setStatus(status);
	}

	public void setPebble(Pebble p) {
		this.mPebble = p;
		// Cancels the previous pebble's delayed image load so a stale URL cannot overwrite the new
		// one.
		mHandler.removeCallbacksAndMessages(null);
		if (p == null) {
			mImageView.setImage(null);
			mName.setText(null);
			mAge.setText(null);
			mKind.setText(null);
			mGender.setText(null);
			mHobbies.setText(null);
			mAddress.setHint(null);
			mAddress.setText(null);
			mRating.setRating(null);
			mRatingText.setText(null);
		} else {
			String url;
			// Only the first media item's URL is used; with no media the image is cleared.
			if (p.medias() == null || p.medias().size() == 0)
				url = null;
			else
				url = ((Media) p.medias().get(0)).url();
			final String s = url;

			// set the image after a short delay
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (mImageView != null)
						mImageView.setImage(s);
				}
			}, 600);

			// indent the info attributes a little
			String indent = getIndentString();

			HashMap<String, String> map = new HashMap<String, String>();
			TemplateUtil.split(p.detail(), Defs.PET_FIELDS, map, false);

			// don't use grey hint if we have real value
			mName.setText(map.get("Name"));
			// Only real values get the indent prefix; null leaves the text empty so the indented
			// N/A hint shows.
			mAge.setText(map.get("Age") == null ? null : indent + map.get("Age"));
			mKind.setText(map.get("Kind") == null ? null : indent + map.get("Kind"));
			mGender.setText(map.get("Gender") == null ? null : indent + map.get("Gender"));
			mHobbies.setText(map.get("Hobbies") == null ? null : indent + map.get("Hobbies"));

			// address
			String addStr = p.address();
			// The result is compared by reference: a different object means the address was masked
			// and gets the hint prefix, while the same object is shown unchanged.
			String masked = LocationServiceImpl.maskAddress(addStr);
			if (addStr != masked)
				addStr = getContext().getString(R.string.reverse_geocoding_hint) + masked;
			mAddress.setText(addStr);
			// With no address text, the formatted location is shown as a hint instead.
			if (addStr != null && addStr.length() > 0)
				mAddress.setHint(null);
			else
				mAddress.setHint(StringUtil.formatLocation(p.location()));

			// rating
			mRating.setRating(p.rating());
			// For more than one positive rating, "%1" in the plural text is replaced by the count,
			// for example 5. Exactly one uses the singular text, and zero or less clears the text.
			if (p.ratingPositive() > 1) {
				String str = getResources().getText(R.string.detail_rating_text_plural).toString();
				str = str.replace("%1", String.valueOf(p.ratingPositive()));
				mRatingText.setText(str);
			} else if (p.ratingPositive() == 1) {
				String str = getResources().getText(R.string.detail_rating_text_singular).toString();
				mRatingText.setText(str);
			} else
				mRatingText.setText(null);
		}
	}

	public Pebble getPebble() {
		return mPebble;
	}

	public void setOdd(boolean odd) {
		setBackgroundColor(getContext().getResources().getColor(
				odd ? R.color.light_background : R.color.light_background2));
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that creates the view, so the
	 * delayed image load runs on that thread.
	 */
	private final Handler mHandler = new Handler();

	private String getIndentString() {
		// build enough spaces to cover the width of the indent text, plus two
		String indent = getContext().getText(R.string.detail_indents).toString();
		Paint paint = new Paint();
		paint.setTextSize(mHeader.getTextSize());
		paint.setTypeface(mHeader.getTypeface());
		float expected = paint.measureText(indent);
		float each = paint.measureText(" ");
		int count = (int) Math.ceil(expected / each) + 2;
		StringBuffer sb = new StringBuffer(count);
		for (int i = 0; i < count; i++)
			sb.append(' ');
		return sb.toString();
	}
}
