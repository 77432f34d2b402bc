package org.telvolor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import org.telvolor.client.CategoryManager;
import org.telvolor.common.Defs;
import org.telvolor.data.Category;

/**
 * Asks for a name or a kind to search for and returns the search list's intent, SEARCH_NAME with
 * KEYWORD or SEARCH_KIND with KIND (a category id in hex), which the caller starts.
 */
public class Search extends Activity {

	public static final String KEYWORD = "keyword";
	public static final String KIND = "kind";

	private TextView mName;
	private List<Category> mCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mName = (TextView) findViewById(R.id.search_by_name);
		mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchByName();
				return true;
			}
		});
		findViewById(R.id.search_go_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchByName();
			}
		});

		mCategories = CategoryManager.getInstance(this).getCategories();
		String[] names = new String[mCategories.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mCategories.get(i).category();
		}
		ListView kinds = (ListView) findViewById(R.id.search_by_kind);
		kinds.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		kinds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Defs.SEARCH_KIND);
				intent.putExtra(KIND, Integer.toHexString(mCategories.get(position).id()));
				setResult(RESULT_OK, intent);
				finish();
				FlurryAgent.onEvent("search.kind");
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * A name shorter than two characters is refused with an error on the field.
	 */
	private void searchByName() {
		String keyword = mName.getText().toString().trim();
		if (keyword.length() < 2) {
			mName.setError(getText(R.string.search_error_too_short));
			return;
		}
		Intent intent = new Intent(Defs.SEARCH_NAME);
		intent.putExtra(KEYWORD, keyword);
		setResult(RESULT_OK, intent);
		finish();
		FlurryAgent.onEvent("search.name");
	}
}
