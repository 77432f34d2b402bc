package org.telvolor.client;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

import java.util.concurrent.locks.Lock;

import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.net.PebbleServer;

public interface PostPebbleService {
	
	public void setPebble(Pebble pebble);
	
	/**
	 * 
	 * @return null if you didn't set one before or you cleaned the old pebble.
	 */
	public Pebble getPebble();
	
	public PebbleServer.EditInfo getEditInfo();
	
	public void setEditInfo(PebbleServer.EditInfo editInfo);
	
	/**
	 * Delete the pebble<br>
	 * 
	 * @param pebble
	 * @param callback(status)
	 */
	public boolean deletePebble(Pebble pebble, Callback<Boolean> callback);
	
	/**
	 * Discard the delete task.
	 * 
	 * @param pebble
	 * @param callback(status)
	 */
	public void discardDeletePebble(Pebble pebble, Callback<Boolean> callback);
	
	/**
	 * Start a task to post the Pebble.<br>
	 * @param callback(status) receives the post status.
	 */
	public PostPebbleStatus postPebble(Callback<PostPebbleStatus> callback);
	
	/**
	 * clean the edit info and set the status as READY
	 */
	public boolean clean();
	
	public Lock lock();
	
	/**
	 * Provides methods to edit the image list of a Pebble.
	 */
	public interface ImageList {
		
		public Uri getOriginal(int index);
		public Bitmap getThumb(int index);
		public String getCaption(int index);
		public void setCaption(int index, String caption);
		public void set(int index, Parcelable uri, boolean clean);
		public void add(int index, Parcelable uri);
		public void remove(int index);
		public int size();
		/**
		 * use this Uri to upload image, you should clean this file after uploaded.
		 * @param index
		 */
		public Uri get(int index);
		
		/**
		 * Get the original media url in the server<br>
		 * @param index
		 */
		public Media getUrl(int index);
	}
	
	/**
	 * Provides methods to get the edited image list.
	 */
	public ImageList images();
	
	public interface PostPebbleStatus {
		/**
		 * Negative codes are failures, 0 means nothing started, and 1 to 4 are the posting stages
		 * in order. UPLOAD_VIDEO is 10, outside that run.
		 */
		public final static int NONE = 0;
		public final static int USER_CANCELED = -3;
		public final static int NETWORK_FAILED = -2;
		public final static int DATA_CHECK_FAILED = -1;
		/**
		 * Same value as NONE, so the two cannot be told apart at runtime.
		 */
		public final static int NOT_READY = NONE;
		/**
		 * Ready to post.
		 */
		public final static int READY = 1;
		public final static int UPLOAD_IMAGE = 2;
		public final static int UPLOAD_PEBBLE = 3;
		public final static int DONE = 4;
		/**
		 * Same value as READY; after a post, READY and SUCCESS read identically.
		 */
		public final static int SUCCESS = READY;
		/**
		 * A range check such as status >= UPLOAD_IMAGE && status <= DONE leaves this stage out.
		 */
		public final static int UPLOAD_VIDEO = 10;
		
		public int status();
		public int resultCode();
		public String resultInfo();
		public Pebble postedPebble();
		public float percent();
		/**
		 * postedImages out of totalImages gives image progress, for example 2 of 5.
		 */
		public int postedImages();
		public int totalImages();
		public int eachUploadedBytes();
		public int eachUploadedTotal();
	}
}
