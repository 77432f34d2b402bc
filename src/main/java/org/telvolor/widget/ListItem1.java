/*
 * Fills an inflated list row from a Pebble. An available pebble shows its name, title and creation
 * date parsed from its detail text. Otherwise only its title appears in the snippet frame;
 * INVISIBLE keeps the hidden frame's space. A pin icon is then chosen from the special flag, the
 * category and favourite or own-post status.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.telvolor.android.R;
import org.telvolor.client.CategoryService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.Defs;
import org.telvolor.common.Pin;
import org.telvolor.data.Pebble;
import org.telvolor.utils.DateUtil;
import org.telvolor.utils.TemplateUtil;

public class ListItem1 extends FrameLayout {
	private View mFrameNormal, mFrameSnippet;
	private ImageView mImage;
	private TextView mTitle, mName, mDate, mSnippet;

	public ListItem1(Context context) {
		this(context, null);
	}

	public ListItem1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children are looked up once after inflation; setPebble needs them, so it must not be
		// called earlier.
		mFrameNormal = findViewById(R.id.frame_normal);
		mFrameSnippet = findViewById(R.id.frame_snippet);

		mImage = (ImageView) findViewById(R.id.list_image);
		mTitle = (TextView) findViewById(R.id.list_title);
		mName = (TextView) findViewById(R.id.list_name);
		mDate = (TextView) findViewById(R.id.list_date);
		mSnippet = (TextView) findViewById(R.id.list_snippet);
	}

	public void setPebble(Pebble p, CategoryService categoryService, UserDataCenter userDataCenter) {
		if (p.available()) {
			mFrameNormal.setVisibility(View.VISIBLE);
			mFrameSnippet.setVisibility(View.INVISIBLE);

			HashMap<String, String> map = new HashMap<String, String>();
			// The split fills the map from the detail template; a key that is missing gives null
			// and an empty text view.
			TemplateUtil.split(p.detail(), Defs.PET_FIELDS, map, false);

			mName.setText(map.get("Name"));
			mTitle.setText(map.get("Title"));
			mDate.setText(DateUtil.format(p.createTimeDate()));
		} else {
			mFrameNormal.setVisibility(View.INVISIBLE);
			mFrameSnippet.setVisibility(View.VISIBLE);
			mSnippet.setText(p.title());
		}

		// The special pin is used only when the pink flag is on and this pebble equals the special
		// one. Otherwise the category pin is used; with no services, color stays null and the icon
		// is cleared.
		Pin color = null;
		if (userDataCenter != null && userDataCenter.isSpecialPink()
				&& p.equals(userDataCenter.getSpecial()))
			color = Pin.special;
		else if (categoryService != null)
			color = categoryService.getPinColor(p.categoryId());

		if (color == null)
			mImage.setImageBitmap(null);
		else {
			// mark favourite or my-post item with star-like icon
			if (userDataCenter != null
					&& (userDataCenter.isFavourite(p.uuid()) || userDataCenter.isMyPost(p.uuid())))
				color = color.star;
			// The star variant, when chosen, replaces the base pin before its bitmap is drawn.
			mImage.setImageBitmap(color.bitmap(getContext()));
		}
	}

}
