/*
 * Renders one Pebble as a list row with a thumbnail loaded through a NetworkImageView. The row has
 * three states: a null pebble gives an empty normal row, an available pebble gives a thumbnail,
 * name, body text and rating, and anything else gives the title with a deleted or sync hint. The
 * body text combines kind, age, title and up to 100 characters of the story. Service connection is
 * forwarded to the image view, and the category service and user data center are kept until
 * disconnect.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.telvolor.android.R;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.CategoryService;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.BitmapResFactory;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.utils.TemplateUtil;

/**
 * List item with image loading ability, which loads image from thumbnail URL.
 * <p>
 * The view needs to react to {@link #serviceConnect(ServiceCenter)} and
 * {@link #serviceDisconnect()} to perform image loading properly.
 */
public class ListItem2 extends FrameLayout implements Client {
	private View mFrameNormal, mFrameSnippet;
	private NetworkImageView mImage;
	private TextView mTitle, mName, mSnippet, mSnippetHint;
	private RatingBar mRating;
	/**
	 * Keeps the last pebble passed to setPebble, including null, for getPebble.
	 */
	private Pebble mPebble;

	private CategoryService categoryService;
	private UserDataCenter userDataCenter;
	private CategoryManager categoryManager;

	public ListItem2(Context context) {
		this(context, null);
	}

	public ListItem2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Obtained once per view from the shared getInstance call.
		categoryManager = CategoryManager.getInstance(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFrameNormal = findViewById(R.id.frame_normal);
		mFrameSnippet = findViewById(R.id.frame_snippet);

		mImage = (NetworkImageView) findViewById(R.id.list_image);
		mTitle = (TextView) findViewById(R.id.list_title);
		mName = (TextView) findViewById(R.id.list_name);
		mRating = (RatingBar) findViewById(R.id.list_rating);
		mSnippet = (TextView) findViewById(R.id.list_snippet);
		mSnippetHint = (TextView) findViewById(R.id.list_snippet_hint);
		// These placeholder drawables are what the image view shows for no URL, a failed load and
		// a load in progress.
		mImage.placeHolderEmptyId = R.drawable.place_holder_empty_trans;
		mImage.placeHolderErrorId = R.drawable.place_holder_error_trans;
		mImage.placeHolderLoadingId = R.drawable.place_holder_loading_trans;
	}

	@Override
	public void serviceConnect(ServiceCenter services) {
		// The image view needs the services to load thumbnails, so they are forwarded before being
		// stored here.
		mImage.serviceConnect(services);
		this.categoryService = services.getCategoryService();
		this.userDataCenter = services.getUserDataCenter();
	}

	@Override
	public void serviceDisconnect() {
		mImage.serviceDisconnect();
		this.categoryService = null;
		this.userDataCenter = null;
	}

	public void setStatus(int status) {
		mImage.setStatus(status);
	}

	public void setPebble(Pebble p) {
		this.mPebble = p;
		if (p == null) {
			// null pebble: show an empty normal item
			mFrameNormal.setVisibility(View.VISIBLE);
			mFrameSnippet.setVisibility(View.INVISIBLE);

			// The URL is cleared and the empty placeholder bitmap is then set directly, as in the
			// unavailable branch.
			mImage.setImage(null);
			mImage.setImageBitmap(BitmapResFactory.getBitmap(getContext(),
					R.drawable.place_holder_empty));
			mTitle.setText(null);
			mName.setText(null);
			mRating.setRating(null);
		} else if (p.available()) {
			// Normal item
			mFrameNormal.setVisibility(View.VISIBLE);
			mFrameSnippet.setVisibility(View.INVISIBLE);

			mImage.setImage(p.firstThumbUrl());
			// The video badge applies only when the image view is a GalleryItem.
			if (mImage instanceof GalleryItem) {
				GalleryItem gi = (GalleryItem) mImage;
				gi.setVideoBadge(p.hasVideo());
			}

			HashMap<String, String> map = new HashMap<String, String>();
			// Besides filling the map, split returns the remaining story text that is used in the
			// body.
			String story = TemplateUtil.split(p.detail(), Defs.PET_FIELDS, map, false);

			mName.setText(map.get("Name"));
			String bodyText = assembleListItemBodyText(map, story);
			// Falls back to the pebble title when there is no kind, age, title or story.
			if (bodyText.length() == 0)
				bodyText = p.title();
			mTitle.setText(bodyText);
			mRating.setRating(p.rating());
		} else {
			// Unavailable pebble: show its title only
			mFrameNormal.setVisibility(View.INVISIBLE);
			mFrameSnippet.setVisibility(View.VISIBLE);

			mImage.setImage(null);
			mImage
					.setImageBitmap(BitmapResFactory.getBitmap(getContext(),
							R.drawable.place_holder_empty));
			mSnippet.setText(p.title());
			// The hint text depends on the deleted flag: deleted pebbles get the deleted text, and
			// all others get the sync text.
			mSnippetHint.setText(p.deleted() ? R.string.unavailable_deleted
					: R.string.unavailable_sync);
		}
	}

	/*
	 * assemble the text that shows under mName. takes account of available
	 * fields.
	 */
	private String assembleListItemBodyText(HashMap<String, String> map, String story) {
		// Empty strings become null, so each field is later checked with a single null test.
		String kind = map.get("Kind");
		if (kind == null || kind.length() == 0) {
			kind = null;
		}
		String age = map.get("Age");
		if (age == null || age.length() == 0) {
			age = null;
		} else {
			// check if age is just a number
			try {
				// A numeric age gets a suffix: "1" gives "1 year old" and "3" gives "3 years old".
				// Zero or negative numbers stay as written, and a non-number such as "puppy"
				// throws and is kept unchanged.
				int intAge = Integer.parseInt(age);
				if (intAge == 1) {
					age = "1 year old";
				} else if (intAge > 1) {
					age = Integer.toString(intAge) + " years old";
				}
			} catch (Exception e) {
			}
		}
		String title = map.get("Title");
		if (title == null || title.length() == 0) {
			title = null;
		}
		StringBuilder bodyText = new StringBuilder();
		if (kind != null) {
			bodyText.append(kind);
		}
		if (age != null) {
			if (bodyText.length() > 0) {
				bodyText.append(", ");
			}
			bodyText.append(age);
		}
		// The newline ends the kind/age line only when that line has text.
		if (bodyText.length() > 0) {
			bodyText.append("\n");
		}
		if (title != null) {
			bodyText.append(title);
		}
		if (story != null && story.length() > 0) {
			if (title != null) {
				bodyText.append(" - ");
			}
			// Long stories are cut at 100 characters. For example, Kind "Cat", Age "2", Title
			// "Lost" and story "Seen near park" give "Cat, 2 years old\nLost - Seen near park".
			if (story.length() > 100) {
				bodyText.append(story, 0, 100);
			} else {
				bodyText.append(story);
			}
		}
		return bodyText.toString();
	}

	public Pebble getPebble() {
		return mPebble;
	}

	public void setOdd(boolean odd) {
		// Alternates between two background colours by row parity.
		setBackgroundColor(getContext().getResources().getColor(
				odd ? R.color.light_background : R.color.light_background2));
	}
}
