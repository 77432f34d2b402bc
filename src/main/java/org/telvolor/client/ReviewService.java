/*
 * Declares asynchronous review and rating operations on a pebble; each post or delete takes a
 * Callback and returns a boolean, and each has a discard method taking the same pebble and
 * callback.
 */
package org.telvolor.client;

import org.telvolor.data.Pebble;
import org.telvolor.data.Rating;
import org.telvolor.data.Review;

public interface ReviewService {

	public static final int NEW_START_ID = -1;

	ReviewClient requireReview(Pebble pebble);
	
	boolean postReview(Pebble pebble, Review review, Callback<Review> callback);

	void discardPostReview(Pebble pebble, Callback<Review> callback);

	boolean deleteReview(Pebble pebble, Review review, Callback<Boolean> callback);

	void discardDeleteReview(Pebble pebble, Review review, Callback<Boolean> callback);

	boolean postRating(Pebble pebble, int newRating,
			Callback<Rating> callback);
	
	void discardPostRating(Pebble pebble, Callback<Rating> callback);
}
