/*
 * Wipes app data from disk: either the whole application data directory, followed by killing the
 * own process, or a filtered subtree.
 */
package org.telvolor.utils;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileFilter;

public class AndroidResetFactory {

	public static void reset(Context ctx) {
		File f = ctx.getFilesDir();
		f = f.getParentFile();
		deleteAll(f);
		Process.killProcess(Process.myPid());
	}

	public static void deleteAll(File f) {
		if (f.isDirectory()) {
			for (File ff : f.listFiles()) {
				deleteAll(ff);
			}
		}
		f.delete();
	}

	public static void deleteAll(File f, FileFilter filter) {
		if (f.isDirectory()) {
			for (File ff : f.listFiles(filter)) {
				deleteAll(ff, filter);
			}
			// Counts every entry, not only accepted ones, so a directory still holding rejected
			// entries is kept.
			if (f.listFiles().length == 0) {
				f.delete();
			}
		} else {
			f.delete();
		}
	}

}
