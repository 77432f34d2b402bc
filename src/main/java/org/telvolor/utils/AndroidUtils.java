/*
 * Collects small platform helpers: an SDK check, the device's Android ID, this package's info, and
 * a soft-keyboard controller that drives the input method through reflection. The controller is a
 * Handler: show and hide requests are posted as messages and acted on 200 ms later on its looper,
 * and a show is retried until the input method reports active.
 */
package org.telvolor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Provide APIs which vary on Android versions.
 */
public class AndroidUtils {
	public interface SoftKeyboardController {
		void show();

		void hide();
	}

	private static class SoftKeyboardHandler extends Handler implements
			SoftKeyboardController {

		final View view;
		final boolean beforeCupcake;
		/**
		 * Number of show attempts since the last show or hide request.
		 */
		int count;

		@Override
		public void show() {
			sendEmptyMessage(1);
		}

		@Override
		public void hide() {
			sendEmptyMessage(3);
		}

		public SoftKeyboardHandler(View view) {
			this.beforeCupcake = beforeCupcake();
			this.count = 0;
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			// On SDK "1" or "2" every message is ignored, so the controller does nothing.
			if (!beforeCupcake) {
				switch (msg.what) {
				// Messages 1 and 3 are show and hide requests; each cancels pending attempts of
				// both kinds before scheduling its own, so the later request wins.
				case 1:
					count = 0;
					removeMessages(2);
					removeMessages(4);
					sendEmptyMessageDelayed(2, 200);
					break;
				case 2:
					if (this.view.isShown()) {
						try {
							Object obj = view.getContext().getSystemService(
									"input_method");
							Method method = obj.getClass().getDeclaredMethod(
									"showSoftInput", View.class, int.class);
							method.invoke(obj, view, 1);
							// Stops once showSoftInput has run twelve times: count values 0
							// through 10 pass, and the call made at 11 returns here.
							if (count++ > 10)
								return;
							method = obj.getClass().getDeclaredMethod(
									"isActive");
							if (((Boolean) method.invoke(obj)).booleanValue()) {
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
					// A view that is not shown is polled every 100 ms without using up the retry
					// count.
					sendEmptyMessageDelayed(2, 100);
					break;
				case 3:
					count = 0;
					removeMessages(2);
					removeMessages(4);
					sendEmptyMessageDelayed(4, 200);
					break;
				case 4:
					try {
						Object obj = view.getContext().getSystemService(
								"input_method");
						Method method = obj.getClass().getDeclaredMethod(
								"hideSoftInputFromWindow", IBinder.class,
								int.class);
						method.invoke(obj, view.getWindowToken(), 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public static boolean beforeCupcake() {
		return "2".equals(Build.VERSION.SDK) || "1".equals(Build.VERSION.SDK);
	}

	public static String androidId(Context contex) {
		String androidId;
		androidId = Settings.System.getString(contex.getContentResolver(),
				Settings.System.ANDROID_ID);
		return androidId;
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		// null when the package manager cannot find this package.
		return pinfo;
	}

	public static SoftKeyboardController getSoftKeyboardController(View view) {
		return new SoftKeyboardHandler(view);
	}
}
