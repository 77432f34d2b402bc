/*
 * Limits reading from a wrapped stream to count bytes, tracking consumed bytes in current. The
 * single-byte read() enforces the limit and advances current. The bulk reads shrink the request
 * near the limit and go through InputStream's default loop, which calls read() once per byte.
 */
package org.telvolor.utils;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends InputStream
{
	private InputStream in;
	private int start;
	private int count;
	private int current;
	
	public InputStreamWrapper(InputStream in, int start, int count) {
		this.in = in;
		this.start = start;
		this.count = count;
	}
	
	@Override
	public int available() throws IOException {
		return Math.min(count, super.available());
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Example: count 10, current 8 and length 5 ask for only 2 bytes.
		return (current + length) < count ? super.read(buffer, offset, length) : super.read(buffer, offset, (count - current)); 
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return (current + buffer.length) < count ? super.read(buffer) : super.read(buffer, 0, (count - current)); 
	}

	@Override
	public int read() throws IOException {
		if (current >= count)
			return -1;
		int b = in.read();
		if (b >= 0)
			current++;
		return b;
	}

	@Override
	public synchronized void reset() throws IOException {
		// Returns the wrapped stream to its mark, skips start bytes, then counts from zero again.
		in.reset();
		in.skip(start);
		current = 0;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		byteCount = Math.min(byteCount, (count - current));
		long skipped = in.skip(byteCount);
		current += skipped;
		return skipped;
	}

	@Override
	public synchronized void mark(int readlimit) {
		readlimit = Math.min(readlimit, (count - current));
		in.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}
	
	
	
}
