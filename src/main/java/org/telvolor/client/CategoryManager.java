/*
 * Abstract category lookup served through one lazily created CategoryManagerImpl per process.
 */
package org.telvolor.client;

import android.content.Context;

import java.util.List;

import org.telvolor.client.impl.CategoryManagerImpl;
import org.telvolor.data.Category;

public abstract class CategoryManager {
	
	private static CategoryManager instance = null;
	
	private static final String LOG_TAG = "pebkit";

	/**
	 * The first call creates the instance while locked on the LOG_TAG string; only that caller's
	 * context is used, and later contexts are ignored.
	 */
	public static CategoryManager getInstance(Context context) {
		synchronized (LOG_TAG) {
			if (instance == null) {
				instance = new CategoryManagerImpl(context);
			}
		}
		return instance;
	}
	
	public abstract List<Category> getCategories();
	
	public abstract List<Category> getSubCategories(Category category);
	
	public abstract Category getCategory(int id);

	public abstract Category defaultCategory();
	
	public abstract Category getMainCategory(Category category);
}
