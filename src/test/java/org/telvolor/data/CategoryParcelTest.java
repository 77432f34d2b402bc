/*
 * Writes a CategoryItem into a Parcel and reads it back through its CREATOR, checking that the
 * copy holds a new Category instance equal to the original, and that the item itself compares
 * equal.
 */
package org.telvolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvolor.common.Pin;

@RunWith(RobolectricTestRunner.class)
public class CategoryParcelTest {
	@Test
	public void categoryItemParcelRoundTripKeepsEqualCategory() {
		Category dog = new Category(0xaffe, "Dog", "Lost", "desc", "");
		CategoryItem item = new CategoryItem(dog, true, Pin.getPin(1));
		Parcel parcel = Parcel.obtain();
		try {
			item.writeToParcel(parcel, 0);
			// The read has to start at the beginning of the data just written.
			parcel.setDataPosition(0);
			CategoryItem copy = CategoryItem.CREATOR.createFromParcel(parcel);
			// A different instance that still compares equal: the category was rebuilt from the
			// parcel, not shared.
			assertNotSame(dog, copy.category());
			assertEquals(dog, copy.category());
			assertEquals(item, copy);
			assertEquals("Dog", copy.category().category());
		} finally {
			parcel.recycle();
		}
	}
}
