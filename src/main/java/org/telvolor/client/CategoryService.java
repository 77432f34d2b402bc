package org.telvolor.client;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.telvolor.common.Pin;
import org.telvolor.data.Category;
import org.telvolor.data.CategoryItem;

/**
 * To avoid overwriting a concurrent update, hold lock() across reading categories, editing and
 * commit.
 */
public interface CategoryService {
	
	/**
	 * Action names passed to listeners registered with addOnDataChangedListener.
	 */
	public final static String CATEGORY_CHANGED = "categoryChanged";
	public final static String FAVOURITE_CHANGED = "favouriteChanged";
	
	public void setFavouriteEnabled(boolean enabled);
	
	public boolean isFavouriteEnabled();
	
	/**
	 * 
	 * @param enabledOnly only the categories that are turned on
	 */
	public List<Category> categories(boolean enabledOnly);
	
	/**
	 * Always remember to commit after edit. If you think current version is not
	 * the latest version, you can call lock() first, then get current categories, then
	 * edit them. In this case, you should unlock the lock after commit.
	 * @see #categories
	 */
	CategoryItemEdit edit();
	
	/**
	 * Lock before update category info or favourite info, unlock after all.
	 */
	public Lock lock();
	
	/**
	 * 
	 * @param listener Callback with the following infos:<br>
	 * <ul>
	 * <li>{@link #CATEGORY_CHANGED} fires when the category list have been updated.</li>
	 * <li>{@link #FAVOURITE_CHANGED} fires when the favourite item list have been updated.</li>
	 * </ul>
	 * @param weakReference whether the listener is held weakly
	 */
	public void addOnDataChangedListener(Callback<CategoryService> listener, boolean weakReference);
	
	public void removeOnDataChangedListener(Callback<CategoryService> listener);
	
	/**
	 * 
	 * @return pin color of the given category
	 */
	public Pin getPinColor(int categoryId);
	
	/**
	 * Provides methods to edit the category info.<br>
	 * You should put the edited items and then commit them.
	 */
	public interface CategoryItemEdit {
		
		/**
		 * Get category info by category id
		 */
		public CategoryItem get(int categoryId);
		
		/**
		 * Put category info by category id.
		 */
		public CategoryItemEdit put(int categoryId, CategoryItem info);
		
		/**
		 * Applies all puts made on this editor. If lock() was taken before reading, unlock only
		 * after this returns.
		 */
		public void commit();
	}
}
