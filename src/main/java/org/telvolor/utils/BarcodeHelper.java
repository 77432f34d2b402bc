/*
 * Sends content to an external barcode encoder activity through one intent action, with the encode
 * type and the data carried as extras. Text, URLs, e-mail, phone numbers and SMS go as strings; a
 * location or a contact is packed into a Bundle. Each show method starts the activity and returns
 * false when no activity accepts the intent, which isBarcodeScannerInstalled can check in advance.
 */
package org.telvolor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;

/**
 * The helper against Barcode scanner
 */
public class BarcodeHelper {
	private final static String SHOW_BARCODE_INTENT = "com.google.zxing.client.android.ENCODE";
	/**
	 * Extra keys for up to three phone numbers, used in order; showContact drops any beyond the
	 * third.
	 */
	private final static String[] PHONE_KEYS = { Contacts.Intents.Insert.PHONE,
			Contacts.Intents.Insert.SECONDARY_PHONE,
			Contacts.Intents.Insert.TERTIARY_PHONE };
	/**
	 * Extra keys for up to three e-mail addresses, used in the same way as the phone keys.
	 */
	private final static String[] EMAIL_KEYS = { Contacts.Intents.Insert.EMAIL,
			Contacts.Intents.Insert.SECONDARY_EMAIL,
			Contacts.Intents.Insert.TERTIARY_EMAIL };
	private Context context;

	public BarcodeHelper(Context context) {
		this.context = context;
	}

	public boolean isBarcodeScannerInstalled() {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		ResolveInfo ri = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return ri != null;
	}

	public boolean showText(String text) {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		intent.putExtra("ENCODE_DATA", text);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean showUrl(String url) {
		// URLs are encoded with the plain text type.
		return showText(url);
	}

	public boolean showEmail(String email) {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		intent.putExtra("ENCODE_TYPE", "EMAIL_TYPE");
		intent.putExtra("ENCODE_DATA", email);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean showPhone(String phone) {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		intent.putExtra("ENCODE_TYPE", "PHONE_TYPE");
		intent.putExtra("ENCODE_DATA", phone);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean showSms(String sms) {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		intent.putExtra("ENCODE_TYPE", "SMS_TYPE");
		intent.putExtra("ENCODE_DATA", sms);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean showLocation(GeoPoint point) {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		intent.putExtra("ENCODE_TYPE", "LOCATION_TYPE");
		Bundle bundle = new Bundle();
		// Coordinates are held in microdegrees, so dividing by 1E6 gives degrees: a latitude of
		// 37,500,000 becomes 37.5f.
		bundle.putFloat("LAT", ((float) point.getLatitudeE6()) / 1E6f);
		bundle.putFloat("LONG", ((float) point.getLongitudeE6()) / 1E6f);
		intent.putExtra("ENCODE_DATA", bundle);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean showContact(String name, String[] phones, String[] emails,
			String postal) {
		Intent intent = new Intent(SHOW_BARCODE_INTENT);
		intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
		Bundle bundle = new Bundle();
		// An empty or null name returns false before anything is started.
		if (TextUtils.isEmpty(name)) {
			return false; // contacts without a name are not shown
		}
		bundle.putString("name", name);
		// Pairs each phone with the key at the same index; with four phones only the first three
		// are sent.
		for (int i = 0, n = Math.min(PHONE_KEYS.length, phones.length); i < n; i++) {
			bundle.putString(PHONE_KEYS[i], phones[i]);
		}
		for (int i = 0, n = Math.min(EMAIL_KEYS.length, emails.length); i < n; i++) {
			bundle.putString(EMAIL_KEYS[i], emails[i]);
		}
		if (postal != null)
			bundle.putString("postal", postal);
		intent.putExtra("ENCODE_DATA", bundle);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean showContact(String name, String phone, String email,
			String postal) {
		// A null phone or e-mail becomes an empty array, so no key is written for it.
		return showContact(name, phone == null ? new String[0]
				: new String[] { phone }, email == null ? new String[0]
				: new String[] { email }, postal);
	}
}
