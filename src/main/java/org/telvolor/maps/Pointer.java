/*
 * A map-anchored popup, positioned bottom-centre at a GeoPoint, that shows one pebble. Available
 * pebbles get the normal frame with thumbnail, rating, name and description; unavailable ones get
 * the snippet frame with a hint. setPebble fills the views and moves the anchor point. The popuped
 * state, taken from the pin overlay's preview state, switches the background and trims the hit
 * rectangle. onFinishInflate resolves the child views, so it must run before setPebble.
 */
package org.telvolor.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.HashMap;

import org.telvolor.android.MainActivity;
import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.utils.TemplateUtil;
import org.telvolor.widget.NetworkImageView;
import org.telvolor.widget.RatingBar;

public class Pointer extends FrameLayout implements Client {

    /**
     * One layout-params object is shared; setPebble replaces its point, which stays at
     * GeoPoint(0,0) until a pebble is set.
     */
    private MapView.LayoutParams mLP;
    private Drawable bgNormal, bgPopup;

    private boolean popuped;

    private View mFrameNormal;
    private NetworkImageView mImage;
    private TextView mName;
    private TextView mDesc;
    private RatingBar mRating;

    private View mFrameSnippet;
    private TextView mSnippet;
    private TextView mSnippetHint;

    private Pebble mPebble;

    public Pointer(Context context) {
        super(context);

        mLP = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                new GeoPoint(0, 0), android.view.Gravity.BOTTOM | android.view.Gravity.CENTER);
    }

    public Pointer(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLP = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                new GeoPoint(0, 0), android.view.Gravity.BOTTOM | android.view.Gravity.CENTER);
    }

    public Pointer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLP = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                new GeoPoint(0, 0), android.view.Gravity.BOTTOM | android.view.Gravity.CENTER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFrameNormal = findViewById(R.id.frame_normal);
        mFrameSnippet = findViewById(R.id.frame_snippet);

        mImage = (NetworkImageView) findViewById(R.id.pointer_thumb);
        mRating = (RatingBar) findViewById(R.id.pointer_rating);
        mName = (TextView) findViewById(R.id.pointer_name);
        mDesc = (TextView) findViewById(R.id.pointer_desc);

        mSnippet = (TextView) findViewById(R.id.pointer_snippet);
        mSnippetHint = (TextView) findViewById(R.id.pointer_snippet_hint);

        // Applies the shared params so the view is positioned by the map from the start.
        setLayoutParams(mLP);

        Resources res = getResources();
        bgNormal = res.getDrawable(R.drawable.popup_pointer);
        bgPopup = res.getDrawable(R.drawable.popup_pointer2);
        // Starts with the normal background, matching the initial popuped value of false.
        setBackgroundDrawable(bgNormal);
    }

    @Override
    public void serviceConnect(ServiceCenter services) {
        // Only the thumbnail view needs services.
        mImage.serviceConnect(services);
    }

    @Override
    public void serviceDisconnect() {
        mImage.serviceDisconnect();
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Trims the bottom of the reported hit rectangle; for example, a view spanning y 100..300
        // reports 100..230 when popuped and 100..260 otherwise.
        outRect.bottom -= popuped ? 70 : 40;
    }

    public void setPopuped(boolean p) {
        // The background is swapped only when the state actually changes.
        if (popuped != p) {
            popuped = p;
            setBackgroundDrawable(p ? bgPopup : bgNormal);
        }
    }

    public Pebble getPebble() {
        return mPebble;
    }

    public boolean isPreview() {
        MapViewEx map;

        // Finds the map through the parent view or the activity; with neither, it returns false.
        if (getParent() instanceof MapViewEx) {
            map = (MapViewEx) getParent();

        } else if (getContext() instanceof MainActivity) {
            map = ((MainActivity) getContext()).mMap;

        } else {
            return false;
        }

        return map.pinOverlay.isPreview(mPebble);
    }

    public void setPebble(Pebble p) {
        mPebble = p;
        // A null pebble resets every field and hides the view.
        if (p == null) {
            mFrameNormal.setVisibility(VISIBLE);
            mFrameSnippet.setVisibility(INVISIBLE);
            mImage.setImage(null);
            mRating.setRating(null);
            mName.setText(null);
            mDesc.setText(null);
            setVisibility(INVISIBLE);

        } else {
            if (p.available()) {
                mFrameNormal.setVisibility(VISIBLE);
                mFrameSnippet.setVisibility(INVISIBLE);
                mImage.setImage(p.firstThumbUrl());
                mRating.setRating(p.rating());

                HashMap<String, String> pairs = new HashMap<>();
                // split fills pairs from the detail text and returns the remaining story. The
                // description falls back in order: Title, story, Hobbies, then Kind and Age, for
                // example "cat, age 3", or an empty string when neither is present.
                String story = TemplateUtil.split(
                        p.detail(),
                        Defs.PET_FIELDS,
                        pairs, false);

                mName.setText(pairs.get("Name"));

                if (pairs.get("Title") != null && pairs.get("Title").length() > 0) {
                    mDesc.setText(pairs.get("Title"));

                } else if (story != null && story.length() > 0) {
                    mDesc.setText(story);

                } else if (pairs.get("Hobbies") != null && pairs.get("Hobbies").length() > 0) {
                    mDesc.setText(pairs.get("Hobbies"));

                } else {
                    String str = "";
                    if (pairs.get("Kind") != null && pairs.get("Kind").length() > 0) {
                        str += pairs.get("Kind") + ", ";
                    }
                    if (pairs.get("Age") != null && pairs.get("Age").length() > 0) {
                        str += "age " + pairs.get("Age");
                    }
                    mDesc.setText(str);
                }

                // Matches the background to whether the overlay shows a thumbnail for this pebble.
                setPopuped(isPreview());

                // Moving the anchor requires setting the params again for the map to reposition
                // the view.
                mLP.point = p.location();
                setLayoutParams(mLP);
                setVisibility(VISIBLE);

            } else {
                mFrameNormal.setVisibility(INVISIBLE);
                mFrameSnippet.setVisibility(VISIBLE);
                mImage.setImage(null);
                mSnippet.setText(p.title());
                mSnippetHint
                        .setText(p.deleted() ? R.string.unavailable_deleted : R.string.unavailable_sync);

                setPopuped(isPreview());

                mLP.point = p.location();
                setLayoutParams(mLP);
                setVisibility(VISIBLE);
                setVisibility(VISIBLE);
            }
        }
    }
}
