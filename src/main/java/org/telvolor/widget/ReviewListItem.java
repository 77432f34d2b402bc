/*
 * One row in a review list showing the author, comment, creation date and avatar, with a delete
 * control toggled by setDeleteMode. Service connection is passed on to the avatar image view.
 * setOdd switches between two background colours so adjacent rows alternate.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Review;
import org.telvolor.utils.DateUtil;

public class ReviewListItem extends FrameLayout implements Client {

	private Review mReview;
	
	private View   mDelete;
	private NetworkImageView   mImage;
	private TextView  mAuthor;
	private TextView  mComment;
	private TextView  mDate;

	public ReviewListItem(Context context) {
		this(context, null);
	}
	
	public ReviewListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		// Child views are bound here; setReview and setDeleteMode read them, so they only work
		// after inflation.
		mDelete = findViewById(R.id.review_delete);
		mImage = (NetworkImageView) findViewById(R.id.list_image);
		mAuthor = (TextView) findViewById(R.id.review_author);
		mComment = (TextView) findViewById(R.id.review_comment);
		mDate = (TextView) findViewById(R.id.review_date);
		
		mImage.placeHolderEmptyId = R.drawable.place_holder_avatar;
	}

	public void serviceConnect(ServiceCenter services) {
		// The null check covers a connect or disconnect arriving before onFinishInflate has bound
		// the image view.
		if (mImage != null)
			mImage.serviceConnect(services);
	}
	
	public void serviceDisconnect() {
		if (mImage != null)
			mImage.serviceDisconnect();
	}
	
	public void setDeleteMode(boolean delete) {
		mDelete.setVisibility(delete ? View.VISIBLE : View.GONE);
	}
	
	public Review review() {
		return mReview;
	}
	
	/**
	 * Passing null blanks every field. A null or empty author shows the anonymous string, and the
	 * date is formatted by DateUtil.
	 */
	public void setReview(Review r) {
		mReview = r;
		if (r == null) {
			if (mImage != null) mImage.setImage(null);
			mAuthor.setText(null);
			mDate.setText(null);
			mComment.setText(null);			
		} else {
			if (mImage != null) mImage.setImage(r.avatar());
			if (r.author() == null || r.author().length() == 0)
				mAuthor.setText(R.string.anonymous);
			else mAuthor.setText(r.author());
			mDate.setText(DateUtil.format(r.createTimeDate()));
			mComment.setText(r.comment());
		}
	}
	
	public void setOdd(boolean odd) {
		// Odd rows get light_background and even rows get light_background2.
		setBackgroundColor(getContext().getResources().getColor(
				odd ? R.color.light_background : R.color.light_background2));
	}

}
