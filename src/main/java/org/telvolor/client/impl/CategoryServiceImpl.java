/*
 * Keeps up to four category slots, each a category with an enabled flag and a pin colour, and
 * persists the enabled flags and a favourites flag in shared preferences. Slots are loaded at
 * construction and changed through an Edit that batches puts until commit. After each change they
 * are compacted into an array of filled slots and an array of enabled ones. Two live list views
 * and getPinColor read those arrays under the read lock, and listeners are notified by string key.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.CategoryService;
import org.telvolor.common.Config;
import org.telvolor.common.Pin;
import org.telvolor.data.Category;
import org.telvolor.data.CategoryItem;
import org.telvolor.utils.CallbackListenerManager;

public class CategoryServiceImpl implements CategoryService {

	public static final int COUNT = 4;
	
	protected final CallbackListenerManager<CategoryService> listeners = new CallbackListenerManager<CategoryService>(
			16);

	private CategoryManager categoryManager;
	private SharedPreferences prefs;
	/**
	 * Indexed 0 to 3; the constructor fills slots 0 to 2, and slot 3 stays null until an Edit puts
	 * it.
	 */
	private CategoryItem[] citems = new CategoryItem[COUNT];

	private volatile boolean favouriteEnabled;

	/**
	 * Every path taking both locks takes prefsLock before citemLock's write lock, so the two are
	 * never acquired in opposite orders.
	 */
	private ReentrantLock prefsLock = new ReentrantLock();
	private ReentrantReadWriteLock citemLock = new ReentrantReadWriteLock();
	/**
	 * citems2 packs the non-null slots from index 0 and citems3 the enabled ones; the counts mark
	 * the valid entries, and slots past them are nulled.
	 */
	private CategoryItem[] citems2 = new CategoryItem[COUNT];
	private CategoryItem[] citems3 = new CategoryItem[COUNT];
	private int citems2count = 0, citems3count = 0;
	/**
	 * get checks the index against the current count under the read lock, but size reads the count
	 * unlocked. Callers needing size and elements to agree can hold lock() around both, since the
	 * reentrant read lock still lets get run inside.
	 */
	private List<Category> categoriesAll = new AbstractList<Category>() {
		public Category get(int location) {
			citemLock.readLock().lock();
			try {
				if (location < citems2count) {
					return citems2[location].category();
				} else
					throw new IndexOutOfBoundsException();
			} finally {
				citemLock.readLock().unlock();
			}
		}

		@Override
		public int size() {
			return citems2count;
		}
	};
	private List<Category> categoriesEnb = new AbstractList<Category>() {
		public Category get(int location) {
			citemLock.readLock().lock();
			try {
				if (location < citems3count) {
					return citems3[location].category();
				} else
					throw new IndexOutOfBoundsException();
			} finally {
				citemLock.readLock().unlock();
			}
		}

		@Override
		public int size() {
			return citems3count;
		}
	};

	private static final String PREFS = "category";

	public CategoryServiceImpl(ServiceCenterImpl serviceCenter) {
		Context context = serviceCenter.getContext();
		categoryManager = CategoryManager.getInstance(context);
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		retrievePrefs();
	}

	// rebuilds the compacted lists of all items and of enabled items
	private void updateCitems() {
		citemLock.writeLock().lock();
		try {
			// Example: slots {dog enabled, null, other disabled, null} give citems2 = [dog, other]
			// with count 2 and citems3 = [dog] with count 1.
			citems2count = 0;
			citems3count = 0;
			for (int i = 0; i < COUNT; i++) {
				CategoryItem ci = citems[i];
				if (ci != null) {
					citems2[citems2count++] = ci;
					if (ci.enabled())
						citems3[citems3count++] = ci;
				}
			}

			for (int i = citems2count; i < COUNT; i++)
				citems2[i] = null;
			for (int i = citems3count; i < COUNT; i++)
				citems3[i] = null;
		} finally {
			citemLock.writeLock().unlock();
		}
	}

	private void retrievePrefs() {
		prefsLock.lock();
		citemLock.writeLock().lock();
		try {
			Category cdog = categoryManager.getCategory(Config.DOG_CATEGORY_ID);
			Category ccat = categoryManager.getCategory(Config.CAT_CATEGORY_ID);
			Category cother = categoryManager.getCategory(Config.OTHER_CATEGORY_ID);
			// A missing key reads as true, so each category starts enabled.
			boolean edog = prefs.getBoolean("dogEnabled", true);
			boolean ecat = prefs.getBoolean("catEnabled", true);
			boolean eother = prefs.getBoolean("otherEnabled", true);
			citems[0] = new CategoryItem(cdog, edog, Config.COLOR1);
			citems[1] = new CategoryItem(ccat, ecat, Config.COLOR2);
			citems[2] = new CategoryItem(cother, eother, Config.COLOR3);
			favouriteEnabled = prefs.getBoolean("favouriteEnabled", true);
			// updateCitems takes the write lock again, which the reentrant lock allows because
			// this thread already holds it.
			updateCitems();
		} finally {
			citemLock.writeLock().unlock();
			prefsLock.unlock();
		}
	}

	@Override
	public List<Category> categories(boolean enabledOnly) {
		return enabledOnly ? categoriesEnb : categoriesAll;
	}

	@Override
	public Lock lock() {
		return citemLock.readLock();
	}

	private class Edit implements CategoryItemEdit {
		private boolean setAny = false;
		private boolean[] sets = new boolean[COUNT];
		private CategoryItem[] items = new CategoryItem[COUNT];

		public void commit() {
			// Without any put, commit does nothing and fires no event.
			if (!setAny)
				return;
			prefsLock.lock();
			citemLock.writeLock().lock();
			try {
				SharedPreferences.Editor editor = prefs.edit();
				for (int i = 0; i < COUNT; i++) {
					if (!sets[i])
						continue;
					CategoryItem item = items[i];
					// An item lacking a category or pin colour clears the slot.
					if (item != null
							&& (item.category() == null || item.pinColor() == null)) {
						item = null;
					}
					citems[i] = item;
					String enableKey;
					switch (i) {
					case 0:
						enableKey = "dogEnabled";
						break;
					case 1:
						enableKey = "catEnabled";
						break;
					case 2:
						enableKey = "otherEnabled";
						break;
					// Slot 3 has no preference key, so its change stays in memory only.
					default:
						continue;
					}
					if (item == null) {
						// Removing the key makes the next load read the default true.
						editor.remove(enableKey);
					} else {
						editor.putBoolean(enableKey, item.enabled());
					}
				}
				editor.commit();
				updateCitems();
			} finally {
				citemLock.writeLock().unlock();
				prefsLock.unlock();
			}
			// Listeners run after both locks are released.
			listeners.callAll("categoryChanged", CategoryServiceImpl.this);
		}

		public CategoryItem get(int i) {
			citemLock.readLock().lock();
			try {
				// Returns the committed item, not one pending in this edit.
				return citems[i];
			} finally {
				citemLock.readLock().unlock();
			}
		}

		public CategoryItemEdit put(int i, CategoryItem item) {
			// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException; the last put for a
			// slot wins.
			setAny = true;
			sets[i] = true;
			items[i] = item;
			return this;
		}
	}

	@Override
	public CategoryItemEdit edit() {
		return this.new Edit();
	}

	@Override
	public Pin getPinColor(int categoryId) {
		citemLock.readLock().lock();
		try {
			for (int i = 0; i < citems2count; i++) {
				CategoryItem ci = citems2[i];
				if (ci.category() != null && ci.category().id() == categoryId)
					return ci.pinColor();
			}
			// Scans filled slots whether enabled or not; an id with no slot gets Pin.special.
			return Pin.special;
		} finally {
			citemLock.readLock().unlock();
		}
	}

	@Override
	public boolean isFavouriteEnabled() {
		return favouriteEnabled;
	}

	@Override
	public void setFavouriteEnabled(boolean enable) {
		// Only a real change writes the preference and fires "favouriteChanged".
		if (favouriteEnabled != enable) {
			favouriteEnabled = enable;
			prefsLock.lock();
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("favouriteEnabled", enable);
				editor.commit();
				updateCitems();
			} finally {
				prefsLock.unlock();
			}
			listeners.callAll("favouriteChanged", this);
		}
	}

	@Override
	public void addOnDataChangedListener(
			Callback<org.telvolor.client.CategoryService> listener,
			boolean weakReference) {
		listeners.addOnDataChangedListener(listener,
				weakReference);
	}

	@Override
	public void removeOnDataChangedListener(
			Callback<org.telvolor.client.CategoryService> listener) {
		listeners.removeOnDataChangedListener(listener);
	}
}
