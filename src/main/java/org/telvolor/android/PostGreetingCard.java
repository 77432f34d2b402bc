/*
 * Builds a form for posting a greeting card: a list of sender, recipient and message rows that the
 * user fills in, then sends through the greeting card service obtained by binding to the service
 * center. The rows are plain views held in fields and handed out in a fixed order by the inner
 * Adapter. Each person row is either a read-only label view or an editable view, and is swapped to
 * the editable kind on click or on a failed check. Sending creates a static SendStatus that
 * outlives the activity; each new instance rebinds it in onResume or onRestoreInstanceState, so
 * the outcome dialog appears on whichever instance is live.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.GreetingCardService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.CardInfo;
import org.telvolor.data.Recipient;
import org.telvolor.net.GreetingCardServer;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.widget.LinearListView;
import org.telvolor.widget.SensitiveFrameLayout;

/**
 * Post a card.
 */
public class PostGreetingCard extends Activity implements Client,
		AdapterView.OnItemClickListener {
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; SendStatus dismisses the
	 * posting dialog when the result arrives.
	 */
	private static final int DLG_POSTING = 1;
	private static final int DLG_NO_RECIPIENT = 3;
	private static final int DLG_FAILED = 5;
	private static final int DLG_SUCCESS = 6;
	/**
	 * Intent extra key under which the launching code supplies the CardInfo; send and the posting
	 * dialog's cancel handler both read it back from getIntent().
	 */
	public static final String CARD_INFO = "cardInfo";

	/**
	 * Serves the form rows straight from the activity's fields, so a change to senderItem or
	 * recipientsItem only shows after notifyDataSetChanged.
	 */
	protected class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Six fixed rows: three headers, the sender, the add-recipient row and the message.
			// With two recipients the count is 8.
			int count = 6;
			count += recipientsItem == null ? 0 : recipientsItem.length;
			return count;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are not clickable; every other row reaches onItemClick.
			View v = getItem(position);
			return !(v == headSender || v == headRecipient || v == headMessage);
		}

		@Override
		public View getItem(int i) {
			// Rebuilt on each call so it always reflects the current fields. The order is header,
			// sender, header, recipients, add row, header, message, and onItemClick's position
			// arithmetic depends on it. With two recipients, position 5 is the add row and 7 is
			// the message.
			ArrayList<View> items = new ArrayList<View>();
			items.add(headSender);
			items.add(senderItem);
			items.add(headRecipient);
			if (recipientsItem != null) {
				items.addAll(Arrays.asList(recipientsItem));
			}
			items.add(addRecipient);
			items.add(headMessage);
			items.add(message);
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// Returns the stored row itself and ignores the recycled view, since each row is a
			// distinct pre-built view.
			return getItem(i);
		}
	}

	// prefs
	private SharedPreferences prefs;
	/**
	 * Forwards connect and disconnect events to this activity as a Client; bound in onCreate and
	 * unbound in onDestroy.
	 */
	private final ServiceCenterConnector mConnection = new ServiceCenterConnector();
	/**
	 * Null until serviceConnect and again after serviceDisconnect; send and the cancel handler
	 * skip the service while it is null.
	 */
	private GreetingCardService service;
	private SensitiveFrameLayout root;
	private LinearListView listView;
	private View headSender;
	private View headRecipient;
	private View headMessage;
	private View senderItem;
	/**
	 * Null until the first recipient is added or state is restored; every reader treats null as
	 * zero recipients.
	 */
	private View[] recipientsItem;
	private View addRecipient;
	private View message;
	private View bottomBar;
	private Adapter adapter;
	/**
	 * Set only on a fresh start, so serviceConnect may replace the sender loaded from preferences
	 * with the account's details.
	 */
	private boolean accountDelay;
	/**
	 * Account uid captured at connect time and copied into each request; null when no account info
	 * exists.
	 */
	private String accountUid;

	/**
	 * Carries a send result across activity instances: the service invokes call, and whichever
	 * activity is bound shows the outcome. All three methods are synchronized so a result arriving
	 * during bind or unbind is not lost.
	 */
	static class SendStatus implements Callback<Boolean> {
		PostGreetingCard activity;
		Boolean result;

		/**
		 * Called by core code when the send operation has been completed.
		 * 
		 * @param val
		 *            Whether the operation succeeded.
		 */
		@Override
		synchronized public void call(String notused, final Boolean val) {
			// Stored even when no activity is bound, so the next bind can report it.
			result = val;
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Checked again on the UI thread because unbind may run between posting
						// the Runnable and running it.
						if (activity == null) return;
						try {
							activity.dismissDialog(DLG_POSTING);
						} catch (Exception e) {
							// An exception here is normal as it happens if the
							// progress dialog is already hidden.
						}
						activity.showDialog(result.booleanValue() ? DLG_SUCCESS
								: DLG_FAILED);
						// Clears the shared static so later resumes do not show the result dialog
						// again.
						sendStatus = null;
					}
				});
			}
		}

		/**
		 * Binds this activity to the operation. Only one activity should be
		 * bound at any point in time.
		 * 
		 * @param activity
		 *            The activity to bind.
		 */
		synchronized public void bind(PostGreetingCard activity) {
			// If the result came in while no activity was bound, it is shown right away. send
			// calls showDialog before bind, so this path can also dismiss a progress dialog for a
			// fast result.
			this.activity = activity;
			// deal with the case where we have a result
			if (result != null) {
				try {
					activity.dismissDialog(DLG_POSTING);
				} catch (Exception e) {
					// An exception here is normal as it happens if the
					// progress dialog is already hidden.
				}
				activity.showDialog(result.booleanValue() ? DLG_SUCCESS
						: DLG_FAILED);
				sendStatus = null;
			}
		}

		/**
		 * Unbinds the activity from this operation. This is called by
		 * {@link PostGreetingCard#onDestroy()} and
		 * {@link PostGreetingCard#onSaveInstanceState} when necessary to remove
		 * any trace of the activity.
		 * 
		 * @param activity
		 *            The activity to unbind.
		 */
		synchronized public void unbind(PostGreetingCard activity) {
			// Only drops the link; a stored result stays for the next bind.
			this.activity = null;
		}
	}

	/**
	 * Static so a pending send survives the activity being destroyed and recreated; null when no
	 * send is running or after its result has been shown.
	 */
	static SendStatus sendStatus;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_greeting_card);

		// Sender name and email under "author" and "email" prefill the form, and are rewritten by
		// send once validation passes.
		prefs = getSharedPreferences("preferences",
				MODE_PRIVATE);
		root = (SensitiveFrameLayout) findViewById(R.id.greeting_card);
		root.setLayoutChangedListener(new SensitiveFrameLayout.LayoutChangedListener() {
			@Override
			public void onLayoutChanged(SensitiveFrameLayout view, int shownCount, int totalCount) {
				// Hides the bottom bar when the layout reports exactly two shown children, and
				// shows it for any other count.
				int visibility = shownCount == 2 ? View.GONE : View.VISIBLE;
				bottomBar.setVisibility(visibility);
				root.requestLayout();
			}
		});
		listView = (LinearListView) findViewById(R.id.list);

		LayoutInflater li = getLayoutInflater();

		// Header rows reuse the platform preference category layout, whose root is a TextView,
		// hence the casts.
		headSender = li.inflate(android.R.layout.preference_category, listView,
				false);
		((TextView) headSender).setText(R.string.greeting_card_head_sender);
		headRecipient = li.inflate(android.R.layout.preference_category,
				listView, false);
		((TextView) headRecipient).setText(R.string.greeting_card_head_recipient);
		headMessage = li.inflate(android.R.layout.preference_category,
				listView, false);
		((TextView) headMessage).setText(R.string.greeting_card_head_message);
		addRecipient = li.inflate(R.layout.card_add_recipient_list_item,
				listView, false);
		message = li.inflate(R.layout.card_message_edit_list_item, listView,
				false);

		bottomBar = findViewById(R.id.bottom_bar);

		// Rebuilds each person row in the mode it was saved in, using the keys written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString("senderName");
			String email = savedInstanceState.getString("senderEmail");
			if (savedInstanceState.getBoolean("senderIsEditing")) {
				senderItem = makeEditView(name, email);
			} else {
				senderItem = makeLabelView(name, email);
			}
			// Bundle.getInt returns 0 for an absent key, as when no recipients existed at save
			// time, leaving an empty array rather than null.
			recipientsItem = new View[savedInstanceState.getInt("recipientCount")];
			for (int i = 0; i < recipientsItem.length; i++) {
				name = savedInstanceState.getString("recipient" + i + "Name");
				email = savedInstanceState.getString("recipient" + i + "Email");
				if (savedInstanceState.getBoolean("recipient" + i + "IsEditing")) {
					recipientsItem[i] = makeEditView(name, email);
				} else {
					recipientsItem[i] = makeLabelView(name, email);
				}
			}
			setMessage(savedInstanceState.getString("message"));
			setCcToSender(savedInstanceState.getBoolean("ccToSender"));

		} else {
			// init the view with prefs value
			String name = prefs.getString("author", "");
			String email = prefs.getString("email", "");
			senderItem = makeLabelView(name, email);
			// Lets serviceConnect override an invalid preferences sender once the account is
			// known.
			accountDelay = true;
		}

		// Created only after senderItem is set, because getItem reads it.
		adapter = new Adapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		bottomBar.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						send();
					}

				});

		bottomBar.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});

		// get the service
		mConnection.add(this);
		// The connection arrives later through serviceConnect; until then service is null and send
		// posts nothing.
		bindService(new Intent(Defs.SERVICE), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Drops the service reference before unbinding so nothing uses it after teardown.
		mConnection.serviceDisconnect();
		unbindService(mConnection);
		// if we are exiting, we must unbind
		if (isFinishing()) {
			// Only a finishing activity discards the pending send; on recreation the static is
			// kept for the next instance to bind.
			if (sendStatus != null) {
				sendStatus.unbind(this);
				sendStatus = null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the activity's state
		outState.putBoolean("senderIsEditing", isEditing(senderItem));
		// The sender is saved under fixed keys and each recipient under index-based keys such as
		// recipient0Name, matching the reads in onCreate.
		String[] t = getNameEmail(senderItem);
		outState.putString("senderName", t[0]);
		outState.putString("senderEmail", t[1]);
		// With no recipients, recipientCount is not written and onCreate reads 0.
		if (recipientsItem != null) {
			outState.putInt("recipientCount", recipientsItem.length);
			for (int i = 0; i < recipientsItem.length; i++) {
				View r = recipientsItem[i];
				outState.putBoolean("recipient" + i + "IsEditing",
						isEditing(r));
				t = getNameEmail(r);
				outState.putString("recipient" + i + "Name", t[0]);
				outState.putString("recipient" + i + "Email", t[1]);
			}
		}
		outState.putString("message", getMessage());
		outState.putBoolean("ccToSender", ccToSender());
		// make sure the value item is unbound.
		if (sendStatus != null) {
			// Unbinding here keeps a result that arrives meanwhile from touching this instance;
			// the next instance binds in onRestoreInstanceState or onResume.
			sendStatus.unbind(this);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore value and bind the operation.
		if (sendStatus != null) {
			sendStatus.bind(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sendStatus != null) {
			sendStatus.bind(this);
		}
	}

	@Override
	public void serviceConnect(ServiceCenter services) {
		service = services.getGreetingCardService();
		AccountService.AccountInfo ai = services.getAccountService().getAccountInfo();
		accountUid = ai == null ? null : ai.uid;
		// Runs only on a fresh start with an invalid preferences sender. It first tries the
		// account's name and email, and if that still fails it opens the sender row for editing.
		if (accountDelay && !verifySender(false)) {
			if (ai != null) {
				senderItem = makeLabelView(ai.displayName, ai.email);
			}
			if (!verifySender(false)) {
				convertSender();
			}
		}
	}

	@Override
	public void serviceDisconnect() {
		service = null;
	}

	/**
	 * Validates the form, saves the sender to preferences, builds the card request and posts it,
	 * with a progress dialog shown until SendStatus reports back.
	 */
	private void send() {
		if (verifyAll()) {
			// save the recipient list
			String[] t = getNameEmail(senderItem);
			Recipient sender = new Recipient(t[0], t[1]);
			prefs.edit().putString("author", sender.name).putString("email",
					sender.email).commit();
			// retrieve sender and recipients
			Recipient[] recipients = new Recipient[] {};
			if (recipientsItem != null) {
				ArrayList<Recipient> list = new ArrayList<Recipient>(
						recipientsItem.length);
				for (int i = 0; i < recipientsItem.length; i++) {
					t = getNameEmail(recipientsItem[i]);
					// Rows with both fields empty are skipped; verifyAll has already rejected rows
					// with only one field filled, since either the name check or the email check
					// fails.
					if (!"".equals(t[0]) || !"".equals(t[1])) {
						list.add(new Recipient(t[0], t[1]));
					}
				}
				// toArray uses the empty array only as a type template and returns a correctly
				// sized one.
				recipients = list.toArray(recipients);
			}
			GreetingCardServer.CardRequest request = new GreetingCardServer.CardRequest();
			request.sender = sender;
			request.recipients = recipients;
			// fill in the other properties
			request.uid = accountUid;
			request.copyToSender = ccToSender();

			Intent myintent = getIntent();
			// The launching intent must carry a CardInfo extra; its fields are copied, together
			// with the current message text, into a new CardInfo.
			CardInfo extrainfo = (CardInfo) myintent.getParcelableExtra(CARD_INFO);

			request.cardInfo = new CardInfo(extrainfo.count(), extrainfo.thumb(),
					extrainfo.url(), extrainfo.shid(), getMessage(), extrainfo.extra());
			
			// If the service is not connected yet, nothing is posted and no dialog appears.
			if (service != null) {
				sendStatus = new SendStatus();
				service.postGreetingCard(request, sendStatus);
				// The dialog is shown before bind so a result already stored by a fast callback
				// can dismiss it inside bind.
				showDialog(DLG_POSTING);
				sendStatus.bind(this);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_POSTING: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getText(R.string.greeting_card_sending));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling asks the service to discard the card, passing only the intent's
					// CardInfo, then closes the form whether or not the service is connected.
					if (service != null && sendStatus != null) {
						GreetingCardServer.CardRequest request = new GreetingCardServer.CardRequest();
						Intent myintent = getIntent();
						request.cardInfo = (CardInfo) myintent.getParcelableExtra(CARD_INFO);
						service.discardGreetingCard(request, sendStatus);
					}
					PostGreetingCard.this.finish();
				}

			});
			dialog = pd;
		}
			break;
		case DLG_NO_RECIPIENT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.greeting_card_no_recipient);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The OK button goes straight to the contact picker.
							addRecipient();
						}
					});
			dialog = builder.create();
		}
			break;
		case DLG_FAILED:
			dialog = AlertDialogs.msgbox(this,
					R.string.greeting_card_send_failed, false);
			break;
		case DLG_SUCCESS: {
			dialog = AlertDialogs.msgbox(this,
					R.string.greeting_card_send_success, false);
			// Closing the success message also closes the form; the failure message leaves the
			// form open for another try.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					PostGreetingCard.this.finish();
				}
			});
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private String getMessage() {
		return ((TextView) message.findViewById(R.id.message)).getText()
				.toString();
	}

	private void setMessage(String text) {
		((TextView) message.findViewById(R.id.message)).setText(text);
	}

	private boolean ccToSender() {
		return ((CheckBox) message.findViewById(R.id.cc_to_sender)).isChecked();
	}

	private void setCcToSender(boolean checked) {
		((CheckBox) message.findViewById(R.id.cc_to_sender)).setChecked(checked);
	}

	/**
	 * Read-only row built on the platform two-line layout: name on the first line, email on the
	 * second, with a colored hint when the email is empty.
	 */
	private View makeLabelView(String name, String email) {
		View v = getLayoutInflater().inflate(
				android.R.layout.simple_list_item_2, listView, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(name);
		((TextView) v.findViewById(android.R.id.text2))
				.setHint(R.string.greeting_card_no_email);
		((TextView) v.findViewById(android.R.id.text2)).setHintTextColor(-56798);
		((TextView) v.findViewById(android.R.id.text2)).setText(email);
		return v;
	}

	/**
	 * Editable row; its layout root must carry the recipient_edit id, because isEditing relies on
	 * it.
	 */
	private View makeEditView(String name, String email) {
		View v = getLayoutInflater().inflate(
				R.layout.card_recipient_edit_list_item, listView, false);
		((TextView) v.findViewById(R.id.name)).setText(name);
		((TextView) v.findViewById(R.id.email)).setText(email);
		return v;
	}

	/**
	 * Tells the two row kinds apart by the root view id alone.
	 */
	private boolean isEditing(View v) {
		return v.getId() == R.id.recipient_edit;
	}

	/**
	 * Returns name and email as a two-element array from either row kind, reading the ids that
	 * belong to that kind.
	 */
	private String[] getNameEmail(View v) {
		if (isEditing(v)) {
			String name = ((TextView) v.findViewById(R.id.name)).getText()
					.toString();
			String email = ((TextView) v.findViewById(R.id.email)).getText()
					.toString();
			return new String[] { name, email };
		} else {
			String name = ((TextView) v.findViewById(android.R.id.text1))
					.getText().toString();
			String email = ((TextView) v.findViewById(android.R.id.text2))
					.getText().toString();
			return new String[] { name, email };
		}
	}

	/**
	 * Swaps a label sender row for an edit row with the same text; does nothing when the row is
	 * already editable.
	 */
	private void convertSender() {
		String[] t = getNameEmail(senderItem);
		if (!isEditing(senderItem)) {
			senderItem = makeEditView(t[0], t[1]);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same swap for recipient i; callers must read recipientsItem[i] again afterwards, since the
	 * slot may hold a new view.
	 */
	private void convertRecipient(int i) {
		View v = recipientsItem[i];
		String[] t = getNameEmail(v);
		if (!isEditing(v)) {
			recipientsItem[i] = makeEditView(t[0], t[1]);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the error message in opaque black by wrapping the whole string in a foreground color
	 * span before passing it to setError.
	 */
	private void setError(TextView tv, int rid) {
		String estring = getText(rid).toString();
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(0xFF000000);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		tv.setError(ssbuilder);
	}

	/**
	 * With notify false, as serviceConnect calls it, the check is silent and returns at the first
	 * failure without changing any view. With notify true, each failing field's row is made
	 * editable and marked with an error.
	 */
	private boolean verifySender(boolean notify) {
		boolean result = true;
		View requestFocus = null;
		String[] t = getNameEmail(senderItem);
		if (t[0].length() == 0) {
			result = false;
			if (notify) {
				convertSender();
				if (requestFocus == null) {
					requestFocus = senderItem.findViewById(R.id.name);
					requestFocus.requestFocus();
				}
				setError((TextView) senderItem.findViewById(R.id.name),
						R.string.greeting_card_invalid_sender_name);
			} else {
				return result;
			}
		}
		if (!Pattern.matches(
				"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
				t[1].toUpperCase().trim())) {
			result = false;
			if (notify) {
				convertSender();
				if (requestFocus == null) {
					senderItem.findViewById(R.id.email)
							.requestFocus();
				}
				setError((TextView) senderItem.findViewById(R.id.email),
						R.string.greeting_card_invalid_email);
			}
		}
		return result;
	}

	/**
	 * Checks every field rather than stopping early, so all invalid rows get their error marks in
	 * one pass.
	 */
	private boolean verifyAll() {
		boolean result = true;
		View requestFocus = null;
		if (!verifySender(true)) {
			result = false;
			// Setting requestFocus to the list when the sender fails keeps the recipient checks
			// from taking focus away from the sender.
			requestFocus = listView;
		}
		int recCount = 0;
		if (recipientsItem != null) {
			for (int i = 0; i < recipientsItem.length; i++) {
				View v = recipientsItem[i];
				String[] t = getNameEmail(v);
				// A recipient row with both fields empty is ignored and not counted.
				if (!"".equals(t[0]) || !"".equals(t[1])) {
					if (t[0].length() == 0) {
						result = false;
						convertRecipient(i);
						// Reads the row again because convertRecipient may have replaced it with
						// an editable view.
						v = recipientsItem[i];
						if (requestFocus == null) {
							requestFocus = v.findViewById(R.id.name);
							requestFocus.requestFocus();
						}
						setError((TextView) v.findViewById(R.id.name),
								R.string.greeting_card_invalid_recipient_name);
					}
					if (!Pattern.matches(
							"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", t[1]
									.toUpperCase().trim())) {
						result = false;
						convertRecipient(i);
						v = recipientsItem[i];
						if (requestFocus == null) {
							requestFocus = v.findViewById(R.id.email);
							requestFocus.requestFocus();
						}
						((TextView) v.findViewById(R.id.email))
								.setError(getText(R.string.greeting_card_invalid_email));
					}
					// Counted even when invalid, so the no-recipient dialog appears only when
					// every row is blank or there are no rows.
					recCount++;
				}
			}
		}
		// The dialog's OK button opens the contact picker.
		if (recCount == 0) {
			result = false;
			showDialog(DLG_NO_RECIPIENT);
		}
		return result;
	}

	private void addRecipient() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/person");
		// Request code 1 is the one onActivityResult checks for.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			int cId = -1;
			String name = null;
			String email = null;
			try {
				Uri mContacts = intent.getData();
				String cols[] = new String[] { "_id", "name" };
				// The first row of the picked contact gives its id and name; cId stays -1 if the
				// cursor is empty.
				Cursor c = managedQuery(mContacts, cols, null, null, null);
				if (c.moveToFirst()) {
					cId = c.getInt(0);
					name = c.getString(1);
				}
				if (cId != -1) {
					String[] projection = new String[] {
							android.provider.Contacts.ContactMethods.PERSON_ID,
							android.provider.Contacts.ContactMethods.KIND,
							android.provider.Contacts.ContactMethods.DATA };
					// Scans every contact method row and keeps the first whose person id matches
					// and whose kind is 1; if none matches, email stays null.
					Cursor contactEmailCursor = getContentResolver().query(
							android.provider.Contacts.ContactMethods.CONTENT_URI,
							projection, null, null, null);
					startManagingCursor(contactEmailCursor);
					if (contactEmailCursor.moveToFirst()) {
						do {
							long person = contactEmailCursor
									.getLong(contactEmailCursor
											.getColumnIndex(android.provider.Contacts.ContactMethods.PERSON_ID));
							int myKind = contactEmailCursor
									.getInt(contactEmailCursor
											.getColumnIndex(android.provider.Contacts.ContactMethods.KIND));
							if (person == cId && 1 == myKind) {
								email = contactEmailCursor
										.getString(contactEmailCursor
												.getColumnIndex(android.provider.Contacts.ContactMethods.DATA));
								break;
							}
						} while (contactEmailCursor.moveToNext());
					}
				}
			} catch (Exception e) {
				// we got an error looking for the result.
			}
			// Any failure during the lookup is swallowed. A contact id found before the failure
			// still adds a row, and with no id found nothing changes.
			if (cId != -1) {
				// Grows the recipient array by one and appends the picked contact as a label row,
				// e.g. from 2 rows to 3 with the new one last.
				View[] nlist = new View[recipientsItem == null ? 1
						: recipientsItem.length + 1];
				if (recipientsItem != null) {
					System
							.arraycopy(recipientsItem, 0, nlist, 0,
									recipientsItem.length);
				}
				nlist[nlist.length - 1] = makeLabelView(name, email);
				recipientsItem = nlist;
				adapter.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 1 is the sender row; clicking it makes it editable.
		if (position == 1) {
			convertSender();
		}
		// Recipients occupy positions 3 through 3+n-1. With n = 2, positions 3 and 4 map to
		// recipients 0 and 1, and position 5 is the add row.
		if (position >= 3
				&& position - 3 < (recipientsItem == null ? 0 : recipientsItem.length)) {
			int i = position - 3;
			convertRecipient(i);
		}
		if (position == 3 + (recipientsItem == null ? 0 : recipientsItem.length)) {
			addRecipient();
		}
	}

}
