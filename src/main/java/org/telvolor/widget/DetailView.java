/*
 * Renders one Pebble, a pet story entry, into a detail layout and offers actions that hand its
 * data to other apps. setPebble splits the pebble's detail text into named fields and fills the
 * child views. serviceConnect and serviceDisconnect wire the child widgets, a rating-change
 * listener and reverse geocoding to a ServiceCenter. Callbacks that may arrive off the UI thread
 * are posted through mHandler before they touch views. Every other method assumes onFinishInflate
 * has already looked up the child views. The action methods start intents and show a toast when no
 * app accepts them.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.telvolor.android.DetailActivity;
import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.Client;
import org.telvolor.client.LocationService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.client.impl.LocationServiceImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.utils.DateUtil;
import org.telvolor.utils.StringUtil;
import org.telvolor.utils.TemplateUtil;

/**
 * Acts as its own click listener for the author frame and address, and as the Callback that
 * receives reverse-geocoded addresses.
 */
public class DetailView extends LinearLayout
		implements Client, View.OnClickListener, Callback<Address> {
	/**
	 * Bound to the thread that constructs the view, so runnables posted here run there and can
	 * update views.
	 */
	private final Handler mHandler = new Handler();

	private RatingBar mRating;
	private TextView mRatingText;

	private UserRating mUserRating;
	private UserFavourite mUserFavourite;
	private NetworkImageView mImageView;

	private TextView mHeader;
	private TextView mName;
	private TextView mAge;
	private TextView mKind;
	private TextView mGender;
	private TextView mHobbies;
	private TextView mStoryTitle;
	private TextView mStoryBody;
	private TextView mMoreStory;
	private TextView mDate;
	private TextView mAddress;
	private TextView mAuthorText;
	private View mAuthorTitle;
	private View mAuthorFrame;
	private View mAuthorGoto;

	private CategoryManager mCategoryManager;
	private UserDataCenter mUserDataCenter;
	private LocationService mLocationService;
	/**
	 * The pebble being shown; the rating listener and geocoding callbacks compare their results
	 * against it.
	 */
	private Pebble mPebble;

	/**
	 * Handles only "ratingChanged" events for a pebble equal to the one shown. The new value
	 * replaces mPebble, and the stars and count are redrawn on the handler thread. For example,
	 * ratingPositive 3 puts "3" in place of %1 in the plural string, 1 uses the singular string,
	 * and 0 clears the text.
	 */
	private final Callback<Pebble> userRatingChangedListener = new Callback<Pebble>() {
		@Override
		public void call(String key, final Pebble val) {
			if ("ratingChanged".equals(key)) {
				if (val != null && val.equals(mPebble)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mPebble = val;
							mRating.setRating(val.rating());
							if (val.ratingPositive() > 1) {
								String str = getResources().getText(
										R.string.detail_rating_text_plural).toString();
								str = str.replace("%1", String.valueOf(val.ratingPositive()));
								mRatingText.setText(str);
							} else if (val.ratingPositive() == 1) {
								String str = getResources().getText(
										R.string.detail_rating_text_singular).toString();
								mRatingText.setText(str);
							} else {
								mRatingText.setText(null);
							}
						}
					});
				}
			}
		}
	};

	public DetailView(Context context) {
		this(context, null);
	}

	public DetailView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only the category manager is set here; service objects arrive later through
		// serviceConnect.
		mCategoryManager = CategoryManager.getInstance(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mRating = (RatingBar) findViewById(R.id.detail_rating);
		mRatingText = (TextView) findViewById(R.id.detail_rating_text);

		mUserRating = (UserRating) findViewById(R.id.detail_user_rating);
		mUserFavourite = (UserFavourite) findViewById(R.id.detail_user_favourite);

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
		mStoryTitle = (TextView) findViewById(R.id.detail_story_title);
		mStoryBody = (TextView) findViewById(R.id.detail_story_body);
		mMoreStory = (TextView) findViewById(R.id.detail_more_story);
		mDate = (TextView) findViewById(R.id.detail_date);
		mAddress = (TextView) findViewById(R.id.detail_address);
		mAddress.setOnClickListener(this);
		mAuthorText = (TextView) findViewById(R.id.detail_author_text);
		mAuthorFrame = findViewById(R.id.detail_author);
		mAuthorFrame.setOnClickListener(this);
		mAuthorGoto = findViewById(R.id.detail_author_goto);
		mAuthorTitle = findViewById(R.id.detail_author_title);

		// Every empty field shows the "n/a" text as its hint, pushed right by the same indent as
		// the filled values so both line up.
		String s = getIndentString();
		s = new StringBuilder(s).append(getResources().getString(R.string.detail_na)).toString();
		mAge.setHint(s);
		mKind.setHint(s);
		mGender.setHint(s);
		mHobbies.setHint(s);
	}

	@Override
	public void serviceConnect(ServiceCenter sc) {
		mUserRating.serviceConnect(sc);
		mUserFavourite.serviceConnect(sc);
		mUserDataCenter = sc.getUserDataCenter();
		mUserDataCenter.addOnDataChangedListener(userRatingChangedListener, false);

		mLocationService = sc.getLocationService();

		mImageView.serviceConnect(sc);

		updateUnknownAddress();
	}

	@Override
	public void serviceDisconnect() {
		mImageView.serviceDisconnect();

		mUserRating.serviceDisconnect();
		mUserFavourite.serviceDisconnect();

		mUserDataCenter.removeOnDataChangedListener(userRatingChangedListener);
		mUserDataCenter = null;

		mLocationService = null;
	}

	/**
	 * Runs only when a pebble is shown, a location service is connected and the pebble has no
	 * address text. A non-null result is handled at once through call, using the location's string
	 * as the key. This view is also passed as the Callback for results.
	 */
	protected void updateUnknownAddress() {
		if (getPebble() != null && mLocationService != null) {
			Pebble p = getPebble();
			if (p.address() == null || p.address().length() == 0) {
				Address addr = mLocationService.getAddressFromLocation(p.location(), this);
				if (addr != null) {
					call(p.location().toString(), addr);
				}
			}
		}
	}

	@Override
	public void call(String key, final Address val) {
		final Pebble pebble = getPebble();
		if (pebble != null && pebble.location() != null && val != null
				&& key.equals(pebble.location().toString())) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAddress.setHint(null);
					mAddress.setText(R.string.reverse_geocoding_hint);
					mAddress.append(LocationServiceImpl.getPublicAddress(val));
				}
			});
		}
	}

	public Pebble getPebble() {
		return mPebble;
	}
	/**
	 * Stores the pebble first, so getPebble and the callbacks see it. A null pebble blanks every
	 * field and hides the more-stories link. Either way, the method ends by trying to geocode a
	 * missing address.
	 */
	public void setPebble(Pebble p) {
		mPebble = p;
		if (p == null) {
			mImageView.setImage(null);
			mName.setText(null);
			mAge.setText(null);
			mKind.setText(null);
			mGender.setText(null);
			mHobbies.setText(null);
			mStoryTitle.setText(null);
			mStoryBody.setText(null);
			mMoreStory.setText(R.string.detail_read_all_stories);
			mMoreStory.setVisibility(GONE);
			mDate.setText(null);
			mAuthorText.setText(null);
			mAddress.setHint(null);
			mAddress.setText(null);
			mRating.setRating(null);
			mRatingText.setText(null);
			mUserRating.setPebble(null);
			mUserFavourite.setPebble(null);
		} else {
			final String s;
			// Only the first media item's URL is shown; no media means the image is set to null.
			if (mPebble.medias() == null || mPebble.medias().size() == 0)
				s = null;
			else
				s = ((Media) mPebble.medias().get(0)).url();
			// load the image a little later so the rest of the view shows first
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mImageView != null) {
						mImageView.setImage(s);
					}
				}
			}, 600);

			String indent = getIndentString();

			Map<String, String> map = new HashMap<String, String>();
			// Fills map with the named fields from Defs.PET_FIELDS and returns the remaining text,
			// which becomes the story body.
			String details = TemplateUtil.split(p.detail(), Defs.PET_FIELDS, map, false);

			mName.setText(map.get("Name"));
			// Each present value is prefixed with the indent; a missing one leaves the text null
			// so the indented "n/a" hint shows.
			mAge.setText(map.get("Age") == null ? null :
				new StringBuilder(indent).append(map.get("Age")).toString());
			mKind.setText(map.get("Kind") == null ? null :
				new StringBuilder(indent).append(map.get("Kind")).toString());
			mGender.setText(map.get("Gender") == null ? null :
				new StringBuilder(indent).append(map.get("Gender")).toString());
			mHobbies.setText(map.get("Hobbies") == null ? null :
				new StringBuilder(indent).append(map.get("Hobbies")).toString());
			mStoryTitle.setText(map.get("Title"));
			if (mStoryTitle instanceof MarqueeTextView)
				((MarqueeTextView) mStoryTitle).goMarquee();
			mStoryBody.setText(details);

			// Index is the story's position; the total count is Index + 1. For example, "2" gives
			// 3 and the extended text with 3 in place of %1. "0" hides the link, and a missing or
			// non-numeric Index leaves the count at 0 and shows the plain text.
			String idx = map.get("Index");
			mMoreStory.setVisibility("0".equals(idx) ? GONE : VISIBLE);
			int count = 0;
			try {
				count = Integer.parseInt(idx) + 1;
			} catch (Exception e) {}
			mMoreStory.setText(count > 1 ?
					getContext().getText(R.string.detail_read_all_stories_ex).toString()
						.replace("%1", String.valueOf(count)) :
					getContext().getText(R.string.detail_read_all_stories)
			);
			mDate.setText(DateUtil.format(p.createTimeDate()) + " ");
			mAuthorText.setText(p.author() == null || p.author().length() == 0
					? getContext().getText(R.string.detail_see_owner_profile) : p.author());
			// A positive uid means a profile can be opened: the frame becomes clickable with a
			// rounded background, padding and a go-to marker.
			mAuthorFrame.setEnabled(p.uidInt() > 0);
			mAuthorGoto.setVisibility(p.uidInt() > 0 ? VISIBLE : GONE);
			mAuthorFrame.setBackgroundResource(p.uidInt() > 0 ? R.drawable.btn_round_rect : 0);
			if (p.uidInt() > 0) mAuthorFrame.setPadding(9, 9, 9, 9);
			// The author block shows when there is a name or any non-zero uid, so a negative uid
			// shows it without making it clickable.
			boolean usr = (p.author() != null && p.author().length() != 0) || (p.uidInt() != 0);
			mAuthorFrame.setVisibility(usr ? VISIBLE : GONE);
			mAuthorTitle.setVisibility(usr ? VISIBLE : GONE);
			String address = p.address();
			String mask = LocationServiceImpl.maskAddress(address);
			// This is a reference comparison: only when maskAddress returns a different object is
			// the reverse-geocoding prefix added in front of the masked text.
			if (address != mask)
				address = new StringBuilder(getContext().getString(R.string.reverse_geocoding_hint))
						.append(mask).toString();
			mAddress.setText(address);
			// With no address text, the formatted coordinates appear as the hint until geocoding
			// supplies an address.
			if (address != null && address.length() > 0) {
				mAddress.setHint(null);
			} else {
				mAddress.setHint(StringUtil.formatLocation(p.location()));
			}
			String s2 = getContext().getString(R.string.detail_review_header);
			if (map.get("Name") != null &&
					map.get("Name").length() > 0) {
				s2 = s2.replace("%1", map.get("Name"));
			} else {
				s2 = getContext().getString(R.string.detail_review_header_null);
			}
			// Same rating display rules as the rating-change listener above.
			mRating.setRating(p.rating());
			if (p.ratingPositive() > 1) {
				String str = getResources().getText(
						R.string.detail_rating_text_plural).toString();
				str = str.replace("%1", String.valueOf(p.ratingPositive()));
				mRatingText.setText(str);
			} else if (p.ratingPositive() == 1) {
				String str = getResources().getText(
						R.string.detail_rating_text_singular).toString();
				mRatingText.setText(str);
			} else {
				mRatingText.setText(null);
			}
			mUserRating.setPebble(p);
			mUserFavourite.setPebble(p);
		}
		updateUnknownAddress();
	}

	/**
	 * Should be called from the UI thread. A null title restores the original story.
	 */
	public void setTranslation(final String t, final String b) {
		if (mPebble == null) {
			mStoryTitle.setText(t);
			mStoryBody.setText(b);
		} else {
			if (t == null) {
				Map<String, String> map = new HashMap<String, String>();
				// Re-splits the stored detail text, the same way setPebble does, to get back the
				// original title and body.
				String details = TemplateUtil.split(mPebble.detail(), Defs.PET_FIELDS, map, false);
				mStoryTitle.setText(map.get("Title"));
				if (mStoryTitle instanceof MarqueeTextView)
					((MarqueeTextView) mStoryTitle).goMarquee();
				mStoryBody.setText(details);
			} else {
				mStoryTitle.setText(t);
				mStoryBody.setText(b);
			}
		}
	}

	/**
	 * Builds a run of spaces about as wide as the indent template in the header's font, plus two
	 * extra. For example, a 50px template with a 4px space gives ceil(12.5) + 2 = 15 spaces. It
	 * needs mHeader, so it only works after onFinishInflate.
	 */
	private String getIndentString() {
		String tmpl = getContext().getText(R.string.detail_indents).toString();
		Paint p = new Paint();
		p.setTextSize(mHeader.getTextSize());
		p.setTypeface(mHeader.getTypeface());
		float size = p.measureText(tmpl);
		float as = p.measureText(" ");
		int iSize = (int) Math.ceil(size / as) + 2;
		StringBuffer sb = new StringBuffer(iSize);
		for (int i=0; i<iSize; ++i)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * Notified with this DetailView as the source when the address is tapped; null means address
	 * taps do nothing.
	 */
	private OnClickListener onAddressClickListener;
	public void setOnAddressClickListener(OnClickListener onClickListener) {
		onAddressClickListener = onClickListener;
	}

	@Override
	public void onClick(View v) {
		// Author taps open the profile; address taps are forwarded only when a listener is set.
		if (v == mAuthorFrame) {
			openProfile();
		} else if (v == mAddress && onAddressClickListener != null) {
			onAddressClickListener.onClick(this);
		}
	}

	public void openProfile() {
		// Only works inside a DetailActivity and for a pebble with a positive uid; each opening is
		// logged as a Flurry event.
		if (getContext() instanceof DetailActivity && mPebble != null && mPebble.uidInt() > 0) {
			DetailActivity activity = (DetailActivity) getContext();
			activity.startProfileActivity(mPebble.uid(), mPebble.author());
			FlurryAgent.onEvent("detail.profile");
		}
	}

	/**
	 * Opens the contact editor pre-filled with the author's name, email and phone, adding only the
	 * fields that are non-null. Without a pebble nothing happens.
	 */
	public void addContact() {
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
		Pebble pebble = getPebble();
		if (pebble != null) {
			if (pebble.author() != null)
				intent.putExtra(Contacts.Intents.Insert.NAME, pebble.author());
			if (pebble.email() != null)
				intent.putExtra(Contacts.Intents.Insert.EMAIL, pebble.email());
			if (pebble.tel() != null)
				intent.putExtra(Contacts.Intents.Insert.PHONE, pebble.tel());
			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	public void callTel() {
		Pebble pebble = getPebble();
		if (pebble != null && pebble.tel() != null && pebble.tel().length() != 0) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			try {
				intent.setData(Uri.parse("tel:" + pebble.tel()));
				getContext().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void goUrl() {
		Pebble pebble = getPebble();
		if (pebble != null && pebble.url() != null && pebble.url().length() != 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				String url = pebble.url();
				if (!(url.startsWith("http://") || url.startsWith("https://")))
					intent.setData(Uri.parse("http://" + pebble.url()));
				else
					intent.setData(Uri.parse(pebble.url()));
				getContext().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Body and subject are built from string templates filled with the pebble's data; the
	 * message/rfc822 type aims the intent at email apps.
	 */
	public void sendEmail() {
		Pebble pebble = getPebble();
		if (pebble != null && pebble.email() != null && pebble.email().length() != 0) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{pebble.email()});
			String text = StringUtil.fillForm(
					getContext(),
					R.string.reply_email_body,
					pebble
			);
			email.putExtra(Intent.EXTRA_TEXT, text);
			text = StringUtil.fillForm(
					getContext(),
					R.string.reply_email_title,
					pebble
			);
			email.putExtra(Intent.EXTRA_SUBJECT, text);
			email.setType("message/rfc822");
			try {
				getContext().startActivity(email);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Converts the E6 coordinates to degrees with up to six decimals. For example, latitudeE6
	 * 51500000 times 0.000001 gives 51.5, so the URI looks like "geo:51.5,…", plus "?z=" and the
	 * zoom when zoom is non-null.
	 */
	public void goMap(Integer zoom) {
		Pebble pebble = getPebble();
		if (pebble != null && pebble.location() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			StringBuffer sb = new StringBuffer("geo:");
			DecimalFormat df = new DecimalFormat("###.######");
			sb.append(df.format((double) pebble.location().getLatitudeE6() * 0.000001d));
			sb.append(",");
			sb.append(df.format((double) pebble.location().getLongitudeE6() * 0.000001d));
			if (zoom != null)
				sb.append("?z=" + zoom);
			try {
				intent.setData(Uri.parse(sb.toString()));
				getContext().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds a directions request from start to the pebble's location, both written as decimal
	 * degrees like in goMap; start must not be null.
	 */
	public void goDirection(GeoPoint start) {
		Pebble pebble = getPebble();
		if (pebble != null && pebble.location() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			StringBuffer sb = new StringBuffer("http://maps.google.com/maps?f=d&saddr=");
			DecimalFormat df = new DecimalFormat("###.######");
			sb.append(df.format((double) start.getLatitudeE6() * 0.000001d));
			sb.append(",");
			sb.append(df.format((double) start.getLongitudeE6() * 0.000001d));
			sb.append("&daddr=");
			GeoPoint end = pebble.location();
			sb.append(df.format((double) end.getLatitudeE6() * 0.000001d));
			sb.append(",");
			sb.append(df.format((double) end.getLongitudeE6() * 0.000001d));
			try {
				intent.setData(Uri.parse(sb.toString()));
				getContext().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same as sendEmail but with no recipient, using the share templates so the user picks who
	 * gets it.
	 */
	public void shareByEmail() {
		Pebble pebble = getPebble();
		if (pebble != null) {
			Intent email = new Intent(Intent.ACTION_SEND);
			String text = StringUtil.fillForm(
					getContext(),
					R.string.share_by_email_body,
					pebble
			);
			email.putExtra(Intent.EXTRA_TEXT, text);
			text = StringUtil.fillForm(
					getContext(),
					R.string.share_by_email_title,
					pebble
			);
			email.putExtra(Intent.EXTRA_SUBJECT, text);
			email.setType("message/rfc822");
			try {
				getContext().startActivity(email);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The sms_body extra and the mms-sms directory type open the messaging app with the filled-in
	 * text as a draft.
	 */
	public void shareBySms() {
		Pebble pebble = getPebble();
		if (pebble != null) {
			Intent sms = new Intent(Intent.ACTION_VIEW);
			String text = StringUtil.fillForm(
					getContext(),
					R.string.share_by_sms_body,
					pebble
			);
			sms.putExtra("sms_body", text);
			sms.setType("vnd.android-dir/mms-sms");
			try {
				getContext().startActivity(sms);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
