/*
 * Installs a process-wide uncaught-exception handler that writes a text crash report for the
 * failing thread, then hands the exception to the default handler that was set before. Threads
 * registered with a CrashHandler get that handler's dump output; others get a plain stack trace.
 * initialize must run before a crash for anything to be written; isAvailable, getReport and
 * deleteReport then manage the saved file.
 */
package org.telvolor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.WeakHashMap;

public class CrashReport {
	/**
	 * Half a day, 12 hours, after which a saved report is stale.
	 */
	public static final long EXPIRE_DURATION = DateUtils.DAY_IN_MILLIS >> 1;
	public static int versionCode = 0;
	public static String androidId = null;
	public static File reportFile;
	/**
	 * Weak keys let entries for unreachable threads drop out.
	 */
	private static final WeakHashMap<Thread, CrashHandler> crashHandlers = new WeakHashMap<Thread, CrashHandler>();
	/**
	 * Captured before the static block below replaces the default, since static initializers run
	 * in textual order.
	 */
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();
	private static final CrashHandler unknownCrashHandler = new CrashHandler() {

		@Override
		public void dump(PrintStream out, Thread thread, Throwable ex) {
			ex.printStackTrace(out);
		}

	};
	private static final Thread.UncaughtExceptionHandler myHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			CrashHandler handler = crashHandlers.get(thread);
			if (handler == null)
				handler = unknownCrashHandler;
			handler.uncaughtException(thread, ex);
		}
	};

	static {
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	public static void initialize(Context context) {
		// Runs once; later calls do nothing while reportFile is set. If the preference disables
		// reports, reportFile stays null and crashes are only passed on.
		if (reportFile == null) {
			// enable crash report by default
			SharedPreferences prefs = context.getSharedPreferences("preferences", 0);
			if (!prefs.getBoolean("disableCrashReport", false)) {
				versionCode = AndroidUtils.getPackageInfo(context).versionCode;
				androidId = AndroidUtils.androidId(context);
				reportFile = new File(context.getFilesDir(), "CrashReport.txt");
			}
		}
	}

	public static boolean isAvailable() {
		boolean available = false;
		if (reportFile != null && reportFile.exists()) {
			long lastModified = reportFile.lastModified();
			// Example: a file last modified 13 hours ago is deleted and reported as unavailable.
			if (System.currentTimeMillis() - lastModified > EXPIRE_DURATION) {
				reportFile.delete();
			} else {
				available = true;
			}
		}
		return available;
	}

	public static String getReport() {
		if (reportFile == null)
			return null;
		try {
			FileInputStream fis = new FileInputStream(reportFile);
			if (fis.available() > 64000) // too large
				return null;
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
			return new String(buf);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean deleteReport() {
		return reportFile == null ? false : reportFile.delete();
	}

	public static abstract class CrashHandler implements
			Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				if (reportFile != null) {
					PrintStream out = new PrintStream(reportFile);
					out.println("ANDROID CLIENT CRASH REPORT");
					out.println("CLIENT VERSION: " + versionCode);
					out.println("BUILD SDK: " + Build.VERSION.SDK);
					out.println("BUILD RELEASE: " + Build.VERSION.RELEASE);
					if (CrashReport.androidId != null) {
						out.println("ANDROID ID: " + androidId);
					}
					out.println("CRASH TIME: " + new Date().toGMTString());
					out.println("CRASH THREAD: " + thread.getName());
					out.println();
					this.dump(out, thread, ex);
					out.close();
				}
			} catch (Throwable e) {
				if (defaultHandler != null)
					defaultHandler.uncaughtException(thread, ex);
				return;
			}
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}

		abstract public void dump(PrintStream out, Thread thread, Throwable ex);

		/**
		 * The handler is used only when this thread's exception reaches the installed default
		 * handler.
		 */
		public void register(Thread t) {
			crashHandlers.put(t, this);
		}
	}
}
