/*
 * Checks that with external storage mounted read-only, the image cache reports the READONLY state
 * and still stores a bitmap and returns it from the internal cache.
 */
package org.telvolor.cache.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.telvolor.utils.ExternalStorageManager;

/** Where downloaded images are kept and read back, by the state of the external storage. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	@Test
	public void aReadOnlyCardKeepsImagesInTheInternalCacheAndReadsThemFromThere() {
		// The storage state is set before the cache is built; the state check below shows that the
		// cache picked it up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication(), 1 << 20, 1 << 16, 60000);
		assertEquals(ExternalStorageManager.READONLY, cache.getState());
		String url = "http://s1.server.example/image/1";
		// A 200 by 150 ARGB bitmap must be stored even though the card cannot be written.
		assertTrue(cache.put(url, Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
		assertNotNull(cache.get(url));
		cache.close();
	}
}
