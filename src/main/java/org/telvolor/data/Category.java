package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Node of the category tree: a main category has a null subcategory, a subcategory carries the
 * name of its main category in category(). Equality and hash use only the id.
 */
public class Category implements Parcelable {
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
	    public Category createFromParcel(Parcel in) {
	        return new Category(in);
	    }
	
	    public Category[] newArray(int size) {
	        return new Category[size];
	    }
	};

	private final int id;
	private final String category;
	private final String subcategory;
	private final String desc;
	private final String descExt;

	public Category(int id, String category, String subcategory, String desc, String descExt) {
		this.id = id;
		this.category = category;
		this.subcategory = subcategory;
		this.desc = desc;
		this.descExt = descExt;
	}

	private Category(Parcel in) {
		id = in.readInt();
		category = in.readString();
		subcategory = in.readString();
		desc = in.readString();
		descExt = in.readString();
	}

	public int id() {
		return id;
	}

	/**
	 * Name of the main category, for subcategories too.
	 */
	public String category() {
		return category;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof Category && ((Category) object).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public int describeContents() {
	    return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(category);
		out.writeString(subcategory);
		out.writeString(desc);
		out.writeString(descExt);
	}
}
