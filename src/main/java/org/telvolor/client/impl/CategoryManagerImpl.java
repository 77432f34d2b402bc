/*
 * Loads the category tree from the bundled categories XML into a main-category list, a
 * same-indexed list of subcategory lists, an id lookup covering both levels, and a
 * subcategory-to-main map. init builds everything in locals through a put-only map handed to the
 * parser, then picks a default and assigns the fields; the getters only read them.
 */
package org.telvolor.client.impl;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telvolor.android.R;
import org.telvolor.client.CategoryManager;
import org.telvolor.common.Config;
import org.telvolor.data.Category;
import org.telvolor.net.CategoryServer;
import org.xmlpull.v1.XmlPullParser;

public class CategoryManagerImpl extends CategoryManager {

	private ArrayList<Category> categories;
	private Category defaultCategory;
	private ArrayList<List<Category>> subcategories;
	private HashMap<Integer, Category> idMap;
	private HashMap<Category, Category> subMainMap;

	public CategoryManagerImpl(Context context) {
		init(context);
	}

	@Override
	public List<Category> getCategories() {
		return Collections.unmodifiableList(categories);
	}

	@Override
	public Category getCategory(int id) {
		return idMap.get(id);
	}

	@Override
	public Category defaultCategory() {
		return defaultCategory;
	}

	@Override
	public Category getMainCategory(Category subcategory) {
		// A main category maps to itself; an unknown category gets null from the map.
		if (categories.contains(subcategory))
			return subcategory;
		else
			return subMainMap.get(subcategory);
	}

	@Override
	public List<Category> getSubCategories(Category category) {
		// subcategories is indexed like categories, so a subcategory is first lifted to its main
		// category; if neither is found the result is an empty list.
		int index = categories.indexOf(category);
		if (index < 0) {
			Category mainc = getMainCategory(category);
			index = categories.indexOf(mainc);
		}
		return index < 0 ? Collections.EMPTY_LIST : Collections
				.unmodifiableList(subcategories.get(index));
	}

	public void init(Context context) {
		XmlPullParser parser = null;
		if (parser == null) {
			parser = context.getResources().getXml(R.xml.categories);
		}
		try {
			ArrayList<Category> ncategories = new ArrayList<Category>();
			ArrayList<List<Category>> nsubcategories = new ArrayList<List<Category>>();
			HashMap<Integer, Category> idmap = new HashMap<Integer, Category>();
			HashMap<Category, Category> smmap = new HashMap<Category, Category>();
			// collects main categories and their subcategories as the parser emits them
			Map<Category, List<Category>> kmap = new AbstractMap<Category, List<Category>>() {

				// Only put is supported; map operations that go through entrySet throw.
				public Set<java.util.Map.Entry<Category, List<Category>>> entrySet() {
					throw new UnsupportedOperationException();
				};

				@Override
				public List<Category> put(Category key,
						List<Category> value) {
					// Each put appends the main category and its subcategory list at the same
					// index; a repeated id overwrites the earlier idmap entry.
					ncategories.add(key);
					idmap.put(key.id(), key);
					nsubcategories.add(value);
					for (Category c : value) {
						idmap.put(c.id(), c);
						smmap.put(c, key);
					}
					return null;
				}
			};
			CategoryServer.pullCategoryList(parser, kmap);

			defaultCategory = null;
			Category firstCategory = null;
			// Searches subcategories only for Config.DEFAULT_CATEGORY_ID and stops both loops at
			// the first hit. It also keeps, as a fallback, the first subcategory whose id masked
			// with 0xffe equals 4094, such as 4094 or 4095. If neither exists, defaultCategory
			// stays null.
			for (List<Category> l : nsubcategories) {
				for (Category c : l) {
					if (c.id() == Config.DEFAULT_CATEGORY_ID) {
						defaultCategory = c;
						break;
					}
					if (firstCategory == null && (c.id()&0xffe)==4094)
						firstCategory = c;
				}
				if (defaultCategory != null)
					break;
			}
			if (defaultCategory == null)
				defaultCategory = firstCategory;

			// Fields are assigned only after parsing succeeds; any exception is rethrown as a
			// RuntimeException.
			categories = ncategories;
			subcategories = nsubcategories;
			idMap = idmap;
			subMainMap = smmap;
		} catch (Exception e) {
			throw new RuntimeException("malformed categories.xml in res");
		}
	}
}
