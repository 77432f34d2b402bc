/*
 * A review-entry form for one Pebble, with an author field and a comment field. initReview
 * prefills the author from the private "preferences" store and clears the comment. validateReview
 * checks the comment, and getReview turns both fields into a Review. submit saves the author name
 * back when it has changed. onFinishInflate must run before any other method because it binds both
 * fields, and setPebble must be called before getReview.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.method.TextKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Pebble;
import org.telvolor.data.Review;
import org.telvolor.utils.StringUtil;

public class PostReviewView extends FrameLayout implements Client {
	
	private Pebble mPebble;
	private TextView mAuthor;
	private TextView mComment;
	
	public PostReviewView(Context context) {
		this(context, null);
	}

	public PostReviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both fields are looked up by id here, so every later method that touches mAuthor or
		// mComment depends on inflation having finished.
		mAuthor = (TextView) findViewById(R.id.post_review_author);
		mAuthor.setKeyListener(TextKeyListener.getInstance(true, TextKeyListener.Capitalize.WORDS));
		mComment = (TextView) findViewById(R.id.post_review_comment);
		mComment.setKeyListener(TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES));
	}

	public void serviceConnect(ServiceCenter services) {
	}
	
	public void serviceDisconnect() {
	}
	
	public void setPebble(Pebble pebble) {
		mPebble = pebble;
	}
	
	/**
	 * Wraps the message in a span coloured opaque black across its whole length, so the error
	 * popup draws its text in that colour instead of the default.
	 */
	private void setError(TextView tv, int stringId) {
		String estring = getContext().getText(stringId).toString();
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(0xFF000000);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		tv.setError(ssbuilder);
	}
	
	/**
	 * Only the comment is checked, against the bounds 1 and 500 given to
	 * StringUtil.validateLength. With mark true, an empty comment gets the empty message, any
	 * other failure gets the invalid message, and focus moves to the comment. With mark false, any
	 * shown error is cleared, but the result is still false.
	 */
	public boolean validateReview(boolean mark) {
		boolean result = true;
		View requestFocus = null;
		
		String comment = mComment.getText().toString();
		if (!StringUtil.validateLength(comment, 1, 500)) {
			if (mark) {
				setError(mComment, comment.length() == 0 ?
							R.string.post_review_empty_comment :
							R.string.post_review_invalid_comment);
				if (requestFocus == null) requestFocus = mComment;
			} else {
				mComment.setError(null);
			}
			result = false;
		}
		
		if (requestFocus != null) requestFocus.requestFocus();
		
		return result;
	}
	
	public Review getReview() {
		// mPebble must have been set through setPebble first; otherwise uuid() is called on null
		// and throws NullPointerException.
		return new Review(0, mPebble.uuid(), 1,
				          mAuthor.getText().toString(),
				          mComment.getText().toString(),
				          0, null, null);
	}
	
	public void setReview(Review review) {
		mAuthor.setText(review.author());
		mComment.setText(review.comment());
	}
	
	public void initReview() {
		final SharedPreferences prefs = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		final String author = prefs.getString("author", null);
		mComment.setText(null);
		// A saved name longer than one character moves focus straight to the comment. A
		// one-character name is still filled in but does not move focus.
		mAuthor.setText(author);
		// If the user already has the name, let user input comment right away
		if (author != null && author.length() > 1)
			mComment.requestFocus();
		mComment.setError(null);
	}
	
	public void submit() {
		// Names of two or more characters are stored, and only when they differ from the stored
		// value, so resubmitting the same name writes nothing. commit writes synchronously on the
		// calling thread.
		if (mAuthor.getText().length() > 1) {
			final String author = mAuthor.getText().toString();
			final SharedPreferences prefs = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
			if (!author.equals(prefs.getString("author", null))) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("author", author);
				edit.commit();
			}
		}
	}	
	
}
