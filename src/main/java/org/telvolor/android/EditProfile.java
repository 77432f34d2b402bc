/*
 * An Android activity for editing a pet profile: a category radio group, text fields and one
 * profile image. It is started with the initial values as intent extras and returns the edited
 * values on that same intent. The image is chosen from the camera or the gallery, and the result
 * goes into the service center's post image list. Results that arrive before the service connects
 * are queued, then replayed in serviceConnect. verifyData guards every exit through OK, the menu
 * or the back key.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.telvolor.client.Client;
import org.telvolor.client.PostPebbleService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Config;
import org.telvolor.common.Defs;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.utils.StringUtil;
import org.telvolor.widget.FullsizeEditImageView;
import org.telvolor.widget.NetworkImageView;

public class EditProfile extends Activity
		implements Client, View.OnClickListener {

	/**
	 * These keys are used three ways: for the incoming intent extras, for the saved instance
	 * state, and for the result intent, so all three share one layout.
	 */
	public static final String CATEGORY = "category";
	public static final String NAME = "name";
	public static final String KIND = "kind";
	public static final String AGE = "age";
	public static final String GENDER = "gender";
	public static final String HOBBIES = "hobbies";
	public static final String AUTHOR = "author";
	public static final String IS_EDIT = "isEdit";
	public static final String VERIFY = "verify";

	private RadioButton mDog;
	private RadioButton mCat;
	private RadioButton mOther;
	private TextView mName;
	private TextView mKind;
	private View mChooseKind;
	private TextView mAge;
	private View mChooseAge;
	private TextView mGender;
	private View mChooseGender;
	private TextView mHobbies;
	private TextView mAuthor;
	private View mOk;
	private View mCancel;
	/**
	 * Shows entry 0 of postImages; updateImage0 drives it by index, not by bitmap.
	 */
	private FullsizeEditImageView mImage0;
	private PostPebbleService.ImageList postImages;

	private final ServiceCenterConnector mConnection = new ServiceCenterConnector();

	/**
	 * Each entry is {Integer requestCode, Integer resultCode, Intent data}, replayed
	 * first-in-first-out so the results keep their arrival order.
	 */
	private LinkedList<Object[]> activityResultQueue = new LinkedList<Object[]>();

		//onActivityResults received before serviceConnect will
		//be enqueued and handled after services acquired in serviceConnect


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_edit_profile_view);
		mDog = (RadioButton) findViewById(R.id.post_dog);
		mCat = (RadioButton) findViewById(R.id.post_cat);
		mOther = (RadioButton) findViewById(R.id.post_other);
		mName = (TextView) findViewById(R.id.post_name);
		mKind = (TextView) findViewById(R.id.post_kind);
		// The breed suggestions merge the dog, cat and other lists, so typing suggests any breed
		// whatever category is checked; the dialog in onPrepareDialog filters by category instead.
		if(mKind instanceof AutoCompleteTextView) {
			ArrayList<String> breedList = new ArrayList<String>();
			breedList.addAll(Arrays.asList(getResources().getStringArray(R.array.breed_dog_list)));
			breedList.addAll(Arrays.asList(getResources().getStringArray(R.array.breed_cat_list)));
			breedList.addAll(Arrays.asList(getResources().getStringArray(R.array.breed_other_list)));
			ArrayAdapter<String> kindListAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_dropdown_list, breedList.toArray(new String[]{}));
			((AutoCompleteTextView)mKind).setAdapter(kindListAdapter);
		}
		mChooseKind = findViewById(R.id.post_choose_kind);
		mChooseKind.setOnClickListener(this);
		mAge = (TextView) findViewById(R.id.post_age);
		mChooseAge = findViewById(R.id.post_choose_age);
		mChooseAge.setOnClickListener(this);
		mGender = (TextView) findViewById(R.id.post_gender);
		if(mGender instanceof AutoCompleteTextView) {
			ArrayAdapter<String> genderListAdapter = new ArrayAdapter<String>(this,
					R.layout.autocomplete_dropdown_list, (String[])getResources().getStringArray(R.array.gender_list));
			((AutoCompleteTextView)mGender).setAdapter(genderListAdapter);
		}
		mChooseGender = findViewById(R.id.post_choose_gender);
		mChooseGender.setOnClickListener(this);
		mHobbies = (TextView) findViewById(R.id.post_hobbies);
		mAuthor = (TextView) findViewById(R.id.post_author);
		mOk = findViewById(R.id.btn_ok);
		mOk.setOnClickListener(this);
		mCancel = findViewById(R.id.btn_cancel);
		mCancel.setOnClickListener(this);
		
		mImage0 = (FullsizeEditImageView) findViewById(R.id.post_image0);
        mImage0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfile.this);
                ArrayList<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>(2);
                HashMap<String, Object> listItem;
                
                listItem = new HashMap<String,Object>(2);
				// The camera entry must be added first, because the dialog listener below treats
				// position 0 as camera and any other position as gallery.
				listItem.put("label", getText(R.string.post_add_from_camera));
				listItem.put("icon", android.R.drawable.ic_menu_camera);
				menuList.add(listItem);
    
                listItem = new HashMap<String,Object>(2);
				listItem.put("label", getText(R.string.post_add_from_picture));
				listItem.put("icon", android.R.drawable.ic_menu_gallery);
				menuList.add(listItem);
				
                SimpleAdapter adapter = new SimpleAdapter(EditProfile.this, menuList,
						R.layout.icon_list_item,
						new String[] {"label", "icon"},
						new int[] {android.R.id.text1, R.id.image});
                
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
    	    			// Both choices pass true, so this image picker always replaces image 0
    	    			// rather than appending.
    	    			if(which == 0) {
    	    				addFromCamera(true);
    	    			} else {
    	    				addFromPicture(true);
    	    			}
					}
                };
                builder.setAdapter(adapter, cl);
                builder.show();
            }
        });

		mConnection.add(mImage0);

		NetworkImageView image = ((NetworkImageView) mImage0.findViewById(R.id.image));
		// The loading placeholder reuses the empty drawable, so a loading image and an empty slot
		// look the same.
		image.placeHolderEmptyId = R.drawable.place_holder_detail_ep_icon_empty;
		image.placeHolderErrorId = R.drawable.place_holder_detail_ep_icon_error;
		image.placeHolderLoadingId = R.drawable.place_holder_detail_ep_icon_empty;

        // After a restart the saved state wins over the launch extras, so edits made before a
        // rotation are not overwritten by the original values.
        Bundle source = savedInstanceState != null?savedInstanceState:getIntent().getExtras();
        int category = (source != null)?source.getInt(CATEGORY, 0):0;
		switch(category) {
		case Config.DOG_CATEGORY_ID:
			mDog.setChecked(true);
			break;
		case Config.CAT_CATEGORY_ID:
			mCat.setChecked(true);
			break;
		case Config.OTHER_CATEGORY_ID:
			mOther.setChecked(true);
			break;
		// Category 0, which onSaveInstanceState writes when no button is checked, lands here and
		// falls back to dog.
		default:
			mDog.setChecked(true);
			break;
		}
        
        if(source != null) {
        	
        	mName.setText(source.getString(NAME));
        	mKind.setText(source.getString(KIND));
        	mAge.setText(source.getString(AGE));
        	mGender.setText(source.getString(GENDER));
        	mHobbies.setText(source.getString(HOBBIES));
        	mAuthor.setText(source.getString(AUTHOR));
        }

		// Verification on launch runs only on first creation, so a recreated activity doesn't show
		// the errors again.
		if(savedInstanceState == null) {
			if(getIntent().getBooleanExtra(VERIFY, false)) {
				verifyData();
			}
		}

		mConnection.add(this);
		// BIND_AUTO_CREATE creates the service if it isn't already running.
		bindService(new Intent(Defs.SERVICE),
				mConnection, BIND_AUTO_CREATE);
	}


	@Override
	protected void onDestroy() {
		// Clears postImages before unbinding, so no later call uses the service's image list once
		// the connection is gone.
		mConnection.serviceDisconnect();
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(CATEGORY, mDog.isChecked()?Config.DOG_CATEGORY_ID:mCat.isChecked()?Config.CAT_CATEGORY_ID:mOther.isChecked()?Config.OTHER_CATEGORY_ID:0);
		outState.putString(NAME, mName.getText().toString());
		outState.putString(KIND, mKind.getText().toString());
		outState.putString(AGE, mAge.getText().toString());
		outState.putString(GENDER, mGender.getText().toString());
		outState.putString(HOBBIES, mHobbies.getText().toString());
		outState.putString(AUTHOR, mAuthor.getText().toString());

		
	}

    public void serviceConnect(final ServiceCenter services) {
		// Once the list is known, updateImage0 can show it, and queued results can be applied to
		// it.
		postImages = services.getPostPebbleService().images();
		updateImage0();
		// Replays each result deferred by onActivityResult; by now the connector reports a service
		// center, so none of them is queued again.
		while(!activityResultQueue.isEmpty()) {
			Object[] obj = activityResultQueue.removeFirst();
			onActivityResult(((Integer)obj[0]).intValue(),
							 ((Integer)obj[1]).intValue(),
							 (Intent)obj[2]);
		}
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

    public void serviceDisconnect() {
		postImages = null;
    }

    public void updateImage0() {
    	// While disconnected this does nothing; with images it shows index 0, and with an empty
    	// list it passes null to clear the view.
    	if(postImages != null) {
    		if(postImages.size() > 0) {
    			mImage0.setIndex(0);
    		} else {
    			mImage0.setIndex(null);
    		}
    	}
    }

	public void addFromCamera(boolean image0) {
		boolean needLegacyCamera = true;
		// On devices newer than Cupcake, the activity picks the output file itself and sends
		// ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT. Any exception while preparing it falls back to
		// the legacy capture intent below.
		if(!AndroidUtils.beforeCupcake()) {
			// Use new means to obtain image and save-to location.
			needLegacyCamera = false;
			try {
				 File root = Environment.getExternalStorageDirectory();
				 File appDir = new File(root, "PetsNextDoor");
				 // A plain file with the directory's name would block mkdir, so it is deleted
				 // first.
				 if(appDir.isFile()) {
					 appDir.delete();
				 }
				 if(!appDir.exists()) {
					 appDir.mkdir();
				 }
				 File captureDir = new File(appDir, "capture");
				 if(captureDir.isFile()) {
					 captureDir.delete();
				 }
				 if(!captureDir.exists()) {				 
					 captureDir.mkdir();
				 }
				 
				 SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
				 // The name is the current time in the pattern above plus ".dat", so two captures
				 // in the same second map to the same file.
				 String imageName = isoFormat.format(new Date()) + ".dat";
				 File saveFile = new File(captureDir, imageName);
				
				 Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 Uri saveUri = Uri.fromFile(saveFile);
				 // The target Uri is kept on the activity's own intent, because the camera result
				 // for this request doesn't carry it; onActivityResult reads it back under the
				 // camera2 request codes.
				 getIntent().putExtra("captureImageSaveUri", saveUri);
				 cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
				 // String resource IDs act as request codes, and they select the branch in
				 // onActivityResult: "camera2" for this path, plain "camera" for the legacy one,
				 // each in an image0 and an append variant.
				 startActivityForResult(cameraIntent, image0?R.string.post_image0_from_camera2:R.string.post_add_from_camera2);
			 }
			 catch(Exception e) {
				 needLegacyCamera = true;
			 }
		}
		if(needLegacyCamera) {
			Intent cameraIntent = new Intent(Defs.CAMERA_CAPTURE);
			startActivityForResult(cameraIntent, image0?R.string.post_image0_from_camera:R.string.post_add_from_camera);
		}
	}

	public void addFromPicture(boolean image0) {
		Intent pickerIntent = new Intent(Intent.ACTION_PICK);
		pickerIntent.setType("image/*");
		startActivityForResult(pickerIntent, image0?R.string.post_image0_from_picture:R.string.post_add_from_picture);
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		
		// Before the service connects there is no image list, so the result is queued and the
		// method returns without handling it.
		if(mConnection.serviceCenter() == null) {
			activityResultQueue.addLast(new Object[] {Integer.valueOf(requestCode),
													  Integer.valueOf(resultCode),
													  data});
			return;
		}

		if((requestCode == R.string.post_add_from_camera || requestCode == R.string.post_image0_from_camera) &&
		   resultCode == RESULT_OK &&
		   data != null &&
		   postImages != null) {
			// The legacy camera replies with its own action and a Uri in getData(). Any other
			// reply carries a Bitmap in the "data" extra.
			if(Defs.CAMERA_CAPTURE.getAction().equals(data.getAction())) {
				Uri saveUri = data.getData();
				if(requestCode == R.string.post_image0_from_camera) {
					// For image0 requests, entry 0 is replaced; other requests append at the end.
					postImages.set(0, saveUri, true);
				} else {
					postImages.add(postImages.size(), saveUri);
				}
			} else {
				Bitmap bp = data.getParcelableExtra("data");
				if(requestCode == R.string.post_image0_from_camera) {
					postImages.set(0, bp, true);
				} else {
					postImages.add(postImages.size(), bp);
				}
			}
			updateImage0();
			// The flag goes on the intent that confirmAndFinish and cancel both return, so the
			// caller learns of the image change on either path.
			getIntent().putExtra("image0Changed", true);

		} else if((requestCode == R.string.post_add_from_camera2 || requestCode == R.string.post_image0_from_camera2) &&
		   resultCode == RESULT_OK) {
			// Reads back the Uri stored by addFromCamera; the data intent is not consulted here,
			// and a missing Uri skips the list update.
			Uri saveUri = getIntent().getParcelableExtra("captureImageSaveUri");
			if(saveUri != null) {
				if(requestCode == R.string.post_image0_from_camera2) {
					postImages.set(0, saveUri, true);
				} else {
					postImages.add(postImages.size(), saveUri);
				}
			}
			updateImage0();
			getIntent().putExtra("image0Changed", true);

		} else if((requestCode == R.string.post_add_from_picture || requestCode == R.string.post_image0_from_picture) &&
				   resultCode == RESULT_OK &&
				   data != null &&
				   postImages != null) {
			Uri selectedImageUri = data.getData();
			if(requestCode == R.string.post_image0_from_picture) {
				postImages.set(0, selectedImageUri, true);
			} else {
				postImages.add(postImages.size(), selectedImageUri);
			}
			updateImage0();
			getIntent().putExtra("image0Changed", true);

		} else {
			// Results that are not OK or carry no data, and unknown request codes, go to the
			// superclass untouched.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onClick(final View view) {
		// A failed verifyData leaves the activity open with its field errors showing; these checks
		// are separate ifs, so each view is tested against every target.
		if(view == mOk && verifyData()) {
			confirmAndFinish();
		}
		if(view == mCancel) {
			// Cancel still returns the launching intent, so any "image0Changed" or capture extras
			// added earlier reach the caller.
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
		if(view == mKind || view == mChooseKind) {
			showDialog(DLG_KIND);
		}
		if(view == mAge || view == mChooseAge) {
			showDialog(DLG_AGE);
		}
		if(view == mGender || view == mChooseGender) {
			showDialog(DLG_GENDER);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item IDs reuse the label's string resource ID, which onOptionsItemSelected matches
		// below.
		menu.add(0, R.string.done, 0, R.string.done)
			.setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, R.string.revert, 0, R.string.revert)
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, R.string.edit_profile_add_icon, 0, R.string.edit_profile_add_icon)
			.setIcon(R.drawable.ic_menu_add_picture);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean menuHandled = true;
		switch (item.getItemId()) {
			case R.string.edit_profile_add_icon:
				// Each menu action goes through performClick on the matching view, so menu and
				// button share one code path.
				mImage0.performClick();
				break;
			case R.string.done:
				mOk.performClick();
				break;
			case R.string.revert:
				mCancel.performClick();
				break;
			default:
				menuHandled = super.onOptionsItemSelected(item);
		}
		return menuHandled;
	}

	private static final int DLG_KIND = 1;
	/**
	 * Created in onCreateDialog and refilled in onPrepareDialog; Android creates a managed dialog
	 * before its first prepare, so this field is set when onPrepareDialog uses it.
	 */
	private ArrayAdapter<String> mKindListAdapter;
	private static final int DLG_AGE = 2;
	private static final int DLG_GENDER = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch(id) {
		case DLG_KIND: {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.post_choose_kind);
			// Created empty; its entries depend on the checked category at the moment the dialog
			// opens, so they are filled in onPrepareDialog.
			mKindListAdapter = new ArrayAdapter<String>(this, R.layout.edit_profile_list_item, android.R.id.text1);
			builder.setAdapter(mKindListAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String breedName = (String)mKindListAdapter.getItem(which);
					mKind.setText(breedName);
					mKind.requestFocus();
					// Choosing the trailing empty entry clears the field and opens the soft
					// keyboard, so the user can type a value not in the list.
					if(breedName == null || breedName.length() == 0) {
						AndroidUtils.getSoftKeyboardController(mKind).show();
					}
				}
			});
			dlg = builder.create();
			break; }
		case DLG_AGE:
			{
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.post_choose_age);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.edit_profile_list_item, android.R.id.text1);
				// Age and gender lists don't depend on category, so they are filled once here,
				// plus an empty entry for free typing.
				for(String s: getResources().getStringArray(R.array.age_list)) {
					adapter.add(s);
				}
				adapter.add("");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String itemName = (String)adapter.getItem(which);
						mAge.setText(itemName);
						mAge.requestFocus();
						if(itemName == null || itemName.length() == 0) {
							AndroidUtils.getSoftKeyboardController(mAge).show();
						}
					}				
				});
				dlg = builder.create();
			}
			break;
		case DLG_GENDER:
			{
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.post_choose_gender);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.edit_profile_list_item, android.R.id.text1);
				for(String s: getResources().getStringArray(R.array.gender_list)) {
					adapter.add(s);
				}
				adapter.add("");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String itemName = (String)adapter.getItem(which);
						mGender.setText(itemName);
						mGender.requestFocus();
						if(itemName == null || itemName.length() == 0) {
							AndroidUtils.getSoftKeyboardController(mGender).show();
						}
					}				
				});
				dlg = builder.create();
			}
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		switch(id) {
		case DLG_KIND: {
			// The list is rebuilt on every show, so switching the category radio between openings
			// changes the choices. With no button checked, only the empty entry remains.
			mKindListAdapter.clear();
			String[] breedList;
			if(mDog.isChecked()) {
				breedList = getResources().getStringArray(R.array.breed_dog_list);
			} else if(mCat.isChecked()) {
				breedList = getResources().getStringArray(R.array.breed_cat_list);
			} else if(mOther.isChecked()) {
				breedList = getResources().getStringArray(R.array.breed_other_list);
			} else {
				breedList = new String[]{};
			}
			for(String breedName: breedList) {
				mKindListAdapter.add(breedName);
			}
			mKindListAdapter.add("");
			break; }
		}
		super.onPrepareDialog(id, dlg);
	}
	private long mLastVerified;


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// mLastVerified is set inside verifyData, so this captures the time of the
				// previous check, before this one overwrites it.
				long lastVerified = mLastVerified; //make sure we measure time elapsed during this verifyData
				if(verifyData()) {
					confirmAndFinish();
					return true;
				}
				// A failed back press more than 5000 ms after the previous check is consumed,
				// which leaves the errors on screen. A second press within 5 seconds cancels. The
				// field starts at 0, so the first press is always consumed.
				if(mLastVerified - lastVerified > 5000) return true;
				// Cancel finishes the activity, and the event then still reaches the superclass
				// below.
				mCancel.performClick();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void confirmAndFinish() {
		Intent intent = getIntent();
		// Uses the same category encoding as onSaveInstanceState, with 0 if no button is checked.
		intent.putExtra(CATEGORY, mDog.isChecked()?Config.DOG_CATEGORY_ID:mCat.isChecked()?Config.CAT_CATEGORY_ID:mOther.isChecked()?Config.OTHER_CATEGORY_ID:0);
		intent.putExtra(NAME, mName.getText().toString());
		intent.putExtra(KIND, mKind.getText().toString());
		intent.putExtra(AGE, mAge.getText().toString());
		intent.putExtra(GENDER, mGender.getText().toString());
		intent.putExtra(HOBBIES, mHobbies.getText().toString());
		intent.putExtra(AUTHOR, mAuthor.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setError(TextView tv, int errId) {
		String errorString = getText(errId).toString();
		// The error text is spanned in black over its full length, then shown through the
		// TextView's error popup.
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssb = new SpannableStringBuilder(errorString);
		ssb.setSpan(colorSpan, 0, errorString.length(), 0);
		tv.setError(ssb);
	}

	public boolean verifyData() {
		boolean verified = true;
		// Only the first failing field takes focus. Every failing field still gets its error, and
		// any failure makes the result false.
		View focus = null;
		if(mName.length() == 0) {
			if(focus == null) {
				focus = mName;
				focus.requestFocus();
			}
			setError(mName, R.string.post_invalid_name);
			verified = false;
		}
		// Kind, age, gender and hobbies are checked with StringUtil.validateLength at a limit of
		// 100, and author at 50. A false result marks the field with an error.
		if(!StringUtil.validateLength(mKind.getText().toString(), 100)) {
			if(focus == null) {
				focus = mKind;
				focus.requestFocus();
			}
			setError(mKind, R.string.post_invalid_header);
			verified = false;
		}
		if(!StringUtil.validateLength(mAge.getText().toString(), 100)) {
			if(focus == null) {
				focus = mAge;
				focus.requestFocus();
			}
			setError(mAge, R.string.post_invalid_header);
			verified = false;
		}
		if(!StringUtil.validateLength(mGender.getText().toString(), 100)) {
			if(focus == null) {
				focus = mGender;
				focus.requestFocus();
			}
			setError(mGender, R.string.post_invalid_header);
			verified = false;
		}
		if(!StringUtil.validateLength(mHobbies.getText().toString(), 100)) {
			if(focus == null) {
				focus = mHobbies;
				focus.requestFocus();
			}
			setError(mHobbies, R.string.post_invalid_header);
			verified = false;
		}
		if(!StringUtil.validateLength(mAuthor.getText().toString(), 50)) {
			if(focus == null) {
				// The author branch requests focus without recording it in focus.
				mAuthor.requestFocus();
			}
			setError(mAuthor, R.string.post_invalid_field_too_long);
			verified = false;
		}
		// An empty author is filled from the intent's AUTHOR extra after the checks, so this fill
		// never affects the returned result.
		if(mAuthor.length() == 0) {
			String remoteAuthor = getIntent().getStringExtra(EditProfile.AUTHOR);
			mAuthor.setText(remoteAuthor);
		}
		// Timestamp read by dispatchKeyEvent to tell a quick second back press from a first one.
		mLastVerified = System.currentTimeMillis();
		return verified;
	}
}
