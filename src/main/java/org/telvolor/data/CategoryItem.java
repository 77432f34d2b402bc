/*
 * Pairs a Category with an enabled flag and a pin colour, for caching and parcelling. The Category
 * is unmarshalled through a class loader that resolves Category by name. The pin is stored as its
 * id and looked up again with Pin.getPin.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.telvolor.common.Pin;

public class CategoryItem implements Parcelable, Cacheable {
	/**
	 * Resolves Category.class for readParcelable, and delegates to the parent loader for every
	 * other class name.
	 */
	private static final ClassLoader CATEGORY_CLASS_LOADER = new MyClassLoader(Category.class);
	public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
	    public CategoryItem createFromParcel(Parcel in) {
	        return new CategoryItem(in);
	    }
	
	    public CategoryItem[] newArray(int size) {
	        return new CategoryItem[size];
	    }
	};

	private static final int CACHE_SIZE = CacheSizes.sizeOfReference() * 2 + CacheSizes.sizeOfBoolean();
	
	private Category category;
	private boolean enabled;
	private Pin pinColor;
	
	public CategoryItem(Category category, boolean enabled, Pin pinColor) {
		this.category = category;
		this.enabled = enabled;
		this.pinColor = pinColor;
	}
	
	public Category category() {
		return category;
	}
	
	public boolean enabled() {
		return enabled;
	}
	
	public Pin pinColor() {
		return pinColor;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		// Objects with different hashes are rejected before the fields are compared.
		if (object != null && object.hashCode() == hashCode()) { 
			if (object instanceof CategoryItem) {
				CategoryItem ci = (CategoryItem) object;
				result = (category == null && ci.category == null || category != null && category.equals(ci.category)) &&
						enabled == ci.enabled &&
						(pinColor == null && ci.pinColor == null || pinColor != null && pinColor.equals(ci.pinColor));
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// The category id is ORed with the pin id shifted left 16 bits, and all bits are flipped
		// when disabled. For example, category 3 with pin 2 gives 0x20003 when enabled and
		// 0xFFFDFFFC when disabled.
		return ((category == null ? 0 : category.id()) | (pinColor == null ? 0 : pinColor.id()) << 16) ^ (enabled ? 0 : 0xFFFFFFFF);
	}

	private CategoryItem(Parcel in) {
	    readFromParcel(in);
	}
	
	public int describeContents() {
	    return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
	    out.writeParcelable(category, flags);
	    out.writeByte((byte) (enabled ? 1 : 0));
	    // A null pin is written as id 0. On reading, the pin is whatever Pin.getPin(0) returns.
	    out.writeInt(pinColor != null ? pinColor.id() : 0);
	}
	
	public void readFromParcel(Parcel in) {
	    category = in.readParcelable(CATEGORY_CLASS_LOADER);
	    enabled = in.readByte() == 1;
	    pinColor = Pin.getPin(in.readInt());
	}

	@Override
	public int getCachedSize() {
		// This is a fixed estimate that does not include the Category object's own size.
		return CACHE_SIZE;
	}
}
