/*
 * Shows the user's thumbs rating of one Pebble as a CheckBox that is checked for rating 1. The
 * stored rating is read from UserDataCenter once serviceConnect and setPebble have both run, in
 * either order. A user toggle posts the new value through ReviewService. The post reply and a
 * "ratingChanged" notice both re-read the stored value. mChanging keeps check changes made by code
 * from being posted.
 */
package org.telvolor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.telvolor.android.DetailActivity;
import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.ReviewService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.data.Pebble;
import org.telvolor.data.Rating;

/**
 * UserRating is the thumbs up/down indicator in the details page. This allows the user to
 * rate the pebble.
 *
 */

public class UserRating extends CheckBox implements Client, Callback<Pebble>, OnCheckedChangeListener {
    private UserDataCenter mUserData;
    /**
     * True only while setRating calls setChecked, so onCheckedChanged ignores that change instead
     * of posting it back.
     */
    private boolean mChanging;
    /**
     * Last value read from user data; any value but 1, such as -1 or 0, leaves the box unchecked.
     */
    private int mRating;
    private Pebble mPebble;
    private ReviewService mReviewService;

    /**
     * Message 1 asks for a re-read of the stored rating on the thread that created the view.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateRating();
            }
            super.handleMessage(msg);
        }
    };

    final private Callback<Rating> postRatingCallback = new Callback<Rating>() {
        @Override
        public void call(String key, final Rating val) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null reply means the post failed, so a toast is shown and the box goes
                    // back to the stored rating.
                    if (val == null) {
                        Toast.makeText(getContext(), getContext().getString(R.string.err_post_failed), Toast.LENGTH_SHORT).show();
                        updateRating();
                    }
                    else if (mPebble != null && mPebble.uuid() != null && mPebble.uuid().equals(val.uuid())) {
                        // Refreshes only when the reply's uuid matches the pebble still shown, so
                        // a late reply for an earlier pebble leaves the box alone.
                        updateRating();
                    }
                }
            });
        }
    };

    public UserRating(Context context) {
        this(context, null);
    }

    public UserRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void serviceConnect(ServiceCenter services) {
        mUserData = services.getUserDataCenter();
        mUserData.addOnDataChangedListener(this, false);
        mReviewService = services.getReviewService();
        updateRating();
    }

    @Override
    public void serviceDisconnect() {
        // Expects serviceConnect to have run first, since mUserData is used without a null check.
        mUserData.removeOnDataChangedListener(this);
        mUserData = null;
        mReviewService = null;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        mRating = rating;
        // Raised around setChecked so the resulting onCheckedChanged does nothing; for example
        // setRating(-1) unchecks the box without posting.
        mChanging = true;
        setChecked(rating == 1);
        mChanging = false;
    }

    protected void updateRating() {
        // Does nothing until both the service and the pebble are set.
        if (mUserData != null && mPebble != null) {
            int rating = mUserData.getRating(mPebble.uuid());
            setRating(rating);
        }
    }

    public void setPebble(Pebble pebble) {
        mPebble = pebble;
        updateRating();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Returning null keeps no checked state across recreation, so the box shows only what
        // updateRating later reads.
        super.onSaveInstanceState();
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked gives new 1 and old -1, and unchecked gives the reverse; old is the value
        // restored if the post cannot be sent.
        int oldRating = isChecked ? -1 : 1;
        int newRating = isChecked ? 1 : -1;
        if (!mChanging) {
            if (mPebble != null && mReviewService != null) {
                // A false return means the request was not accepted, so the box reverts; the
                // analytics event below is still logged.
                if (!mReviewService.postRating(mPebble, newRating, postRatingCallback)) {
                    Toast.makeText(getContext(), getContext().getString(R.string.err_rquest_reject), Toast.LENGTH_SHORT).show();
                    setRating(oldRating);
                }
                // When the view is hosted in DetailActivity, the event carries that activity's
                // description plus the positive or negative choice.
                if (getContext() instanceof DetailActivity) {
                    HashMap<String, String> map = ((DetailActivity)getContext()).describeFlurry();
                    map.put("rating", isChecked ? "positive" : "negative");
                    FlurryAgent.onEvent("detail.rating", map);
                }
                else {
                    FlurryAgent.onEvent("detail.rating");
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.err_service_not_available), Toast.LENGTH_SHORT).show();
                setRating(oldRating);
            }
        }
    }

    @Override
    public void call(String key, Pebble val) {
        // Keeps the incoming Pebble, which equals the current one, and posts message 1 so the
        // refresh runs on the handler's thread.
        if ("ratingChanged".equals(key) && val != null && val.equals(mPebble)) {
            mPebble = val;
            mHandler.sendEmptyMessage(1);
        }
    }
}
