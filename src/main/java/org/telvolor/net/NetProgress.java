package org.telvolor.net;

import org.apache.http.client.methods.HttpUriRequest;

/** 
 * Network progress interface.
 */ 
public interface NetProgress {

	/**
	 * used to process online http operation
	 * @see ImageUploader 
	 * @see NetProgress#EMPTY 
	 */ 
	void progress(int CurrentBytes, int TotalBytes);
	
	/**
	 * Called before each HTTP attempt is executed; ImageUploader calls it again for every retry
	 * after a 410.
	 */
	void httpStart(HttpUriRequest httpRequest);
	
	/**
	 * an empty implements 
	 * @see NetProgress#EMPTY 
	 */ 
	public static NetProgress EMPTY = new NetProgress() {
		
		@Override
		public void progress(int CurrentBytes, int TotalBytes) {}

		@Override
		public void httpStart(HttpUriRequest httpRequest) {}
	};
}
