/*
 * Wraps an input stream to report progress. read and skip pass through to the wrapped stream, and
 * the byte counts they return feed one running total that goes to the listener.
 */
package org.telvolor.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped and reports the running total to a listener after each call
 * that moved the stream.
 */
public class WatchedInputStream extends FilterInputStream {
	public interface Listener {
		void notify(int uploadedBytes);
	}

	private final Listener listener;
	private int total;

	public WatchedInputStream(InputStream in, Listener listener) {
		super(in);
		this.listener = listener;
	}

	private void advance(long n) {
		// End of stream (-1) and reads of zero bytes are not counted and send no notice.
		if (n > 0) {
			total += n;
			listener.notify(total);
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0)
			advance(1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		advance(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		advance(skipped);
		return skipped;
	}
}
