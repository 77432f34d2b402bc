/*
 * Builds nested directory and file paths under internal or external storage, creating any missing
 * intermediate directories. ManagedOutputStream writes to a memory buffer until more than 32 KiB
 * arrive, then moves the data to a uniquely named file in internal "tmp" and keeps writing there.
 * finish() writes the buffer to the destination or renames the temp file onto it, and discard()
 * drops the data. Closing the service empties "tmp", so any open streams must be finished or
 * discarded before that.
 */
package org.telvolor.client.impl;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.telvolor.utils.ExternalStorageManager;

public class FileServiceImpl extends ExternalStorageManager implements Closeable {

	private Context context;
	private boolean isClosed;
	
	public FileServiceImpl(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Each name adds one directory level, so getDir(root, "a", "b") returns root/a/b after
	 * creating a and b as needed. It throws if any level already exists as a regular file.
	 */
	public static File getDir(File parent, String ... dirs) {
		for (String name : dirs) {
			parent = new File(parent, name);
			if (!parent.exists()) {
				parent.mkdir();
			}
			if (!parent.isDirectory()) {
				throw new RuntimeException("FileServiceImpl.getDir, interrupted by file " + parent.getAbsolutePath());
			}
		}
		return parent;
	}
	
	public File getInternalDir(String ... dirs) {
		return getDir(context.getFilesDir(), dirs);
	}

	public File getExternalDir(String ... dirs) {
		// Returns null when the storage state from ExternalStorageManager is below READONLY.
		if (getState() < READONLY) {
			return null;
		}
		return getDir(getExternalDir(), dirs);
	}
	
	/**
	 * Every element except the last is a directory that is created if missing; the last is the
	 * file name and is not created. getFile(root, "tmp", "1a2b") creates root/tmp and returns
	 * root/tmp/1a2b. With no names it returns parent.
	 */
	public static File getFile(File parent, String ... dirsAndFile) {
		int n = dirsAndFile.length;
		if (n == 0) {
			return parent;
		}
		for (int i = 0; i < n-1; i++) {
			parent = new File(parent, dirsAndFile[i]);
			if (!parent.exists()) {
				parent.mkdir();
			}
			if (!parent.isDirectory()) {
				throw new RuntimeException("FileServiceImpl.getFile, interrupted by file " + parent.getAbsolutePath());
			}
		}
		
		return new File(parent, dirsAndFile[n - 1]);
	}

	public File getInternalFile(String ... dirsAndFile) {
		return getFile(context.getFilesDir(), dirsAndFile);
	}

	public File getExternalFile(String ... dirsAndFile) {
		if (getState() < READONLY) {
			return null;
		}
		return getFile(getExternalDir(), dirsAndFile);
	}
	
	public ManagedOutputStream getManagedOutputStream(File file, long estimateSize) {
		return new ManagedOutputStream(file, estimateSize);
	}
	
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Guards against a second call, which returns before the tmp directory is cleared again.
	 */
	public void close() {
		if (!isClosed) {
			isClosed = true;
		} else {
			return;
		}
		//clear tmp
		File tmp = getInternalDir("tmp");
		// Deletes each entry in internal tmp, including the temp file of any ManagedOutputStream
		// that was never finished.
		for (File t : tmp.listFiles()) {
			t.delete();
		}

		super.close();
	}
	
	public class ManagedOutputStream extends OutputStream {
		private File tmp;
		private File dest;
		private FileOutputStream fileStream;
		public static final long MAX_SIZE_IN_MEMORY = 32 * 1024; 
		/**
		 * Counts bytes only while the data is still in memory, and is reset to 0 once the data
		 * moves to the temp file.
		 */
		private long size; 
		private OutputStream stream;
		
		ManagedOutputStream(File dest, long estimateSize) {
			this.dest = dest;
			size = 0l;
			// An estimate above 32768 bytes opens the temp file at once; stream is still null
			// here, so toTmp has nothing to copy.
			if (estimateSize > MAX_SIZE_IN_MEMORY) {
				toTmp();
			} else {
				stream = new ByteArrayOutputStream(8*1024);				
			}
		}
		
		boolean inMemory() {
			return tmp == null;
		}
		
		/**
		 * transfer buffered data in memory to the tmp file
		 * @return false if already in the tmp file
		 */
		boolean toTmp() {
			if (tmp != null) return false;
			ByteArrayOutputStream memstream = (ByteArrayOutputStream)stream;
				
			//make a file
			int hid = (int)(System.currentTimeMillis() & ~0L);
			for (;;hid++) {
				File t = getInternalFile("tmp", Integer.toHexString(hid));
				if (!t.exists()) {
					tmp = t;
					break;
				}
			}
			//open tmp file stream
			try {
				fileStream = new FileOutputStream(tmp);
				stream = new BufferedOutputStream(fileStream);
			} catch (FileNotFoundException e) {
				throw new RuntimeException("FileServiceImpl.ManagedOutputStream, failed to open tmp file " + tmp.getAbsolutePath(), e);
			}
			// memstream is null when toTmp is called from the constructor.
			if (memstream != null) {
				try {
					memstream.writeTo(stream);
				} catch (IOException e) {
					throw new RuntimeException("FileServiceImpl.ManagedOutputStream, failed to trans data to tmp file "
							+ tmp.getAbsolutePath(), e);
				}
			}
			
			return true;
		}
		
		
		public synchronized void write(byte[] buffer, int offset, int count)
				throws IOException {
			// If the running total goes past the limit, the data moves to the temp file before
			// this write; for example, 30000 bytes already buffered plus a 3000-byte write gives
			// 33000, which is more than 32768, so these 3000 bytes go to the file.
			if (tmp == null) {
				size += (long)count;
				if (size > MAX_SIZE_IN_MEMORY) {
					toTmp();
					size = 0l;
				}
			}
			stream.write(buffer, offset, count);
		}

		public synchronized void write(byte[] buffer) throws IOException {
			if (tmp == null) {
				size += (long)buffer.length & 0xffffffffL;
				if (size > MAX_SIZE_IN_MEMORY) {
					toTmp();
					size = 0l;
				}
			} 
			stream.write(buffer);
		}

		public synchronized void write(int oneByte) throws IOException {
			if (tmp == null) {
				size++;
				if (size > MAX_SIZE_IN_MEMORY) {
					toTmp();
					size = 0l;
				}
			}
			stream.write(oneByte);
		}
		
		
		public void close() throws IOException {
			finish();
		}
		
		/**
		 * Afterwards stream is null, so a second finish() or close() does nothing.
		 */
		public void finish() throws IOException {
			if (stream != null) {
				if (tmp == null) {
					//no tmp file
					//write to the destination file
					FileOutputStream s = new FileOutputStream(dest);
					ByteArrayOutputStream memstream = (ByteArrayOutputStream)stream;
					memstream.writeTo(s);
					s.close();
					stream = null;
				} else {
					stream.flush();
					stream.close();
					fileStream.flush();
					fileStream.close();
					//move tmp file to the destination
					tmp.renameTo(dest);
					tmp = null;
					stream = null;
					fileStream = null;
				}
			}
			
		}
		
		/**
		 * Drops the memory buffer or closes and deletes the temp file; dest is never touched.
		 */
		public void discard() throws IOException {
			if (stream != null) {
				if (tmp == null) {
					//no tmp file
					stream = null;
				} else {
					stream.close();
					fileStream.close();
					tmp.delete();
					tmp = null;
					stream = null;
					fileStream = null;
				}
			}
		}
		
		public void flush() throws IOException {
			stream.flush();
		}
	}
}
