package org.telvolor.client;

import android.graphics.Bitmap;

public interface ImageService {
	
	
	/**
	 * Pixels requested through require with isThumb true can later be read back here.
	 */
	public Bitmap fetch(String url, boolean memoryCacheOnly);
	
	/**
	 * 
	 * @param url
	 * @param isThumb decide if cache this pixels as thumb, if isThumb is true, you can get this pixels
     * 	by invoking fetch method later.
	 * @param bitmapCallback using for receive a bitmap
	 * @param longCallback get if require successfully. If not
	 * 		use null.
	 * @return cached bitmap or null.
	 */
	public Bitmap require(String url, boolean isThumb, Callback<Bitmap> bitmapCallback, Callback<Long> longCallback);
	
	/**
	 * Discard requires of some url.
	 * @param url
	 * @param bitmapCallback using for receive a bitmap
	 * @param longCallback the same as same parameter of {@link #require}.
	 */
	public void discard(String url, Callback<Bitmap> bitmapCallback, Callback<Long> longCallback);
}
