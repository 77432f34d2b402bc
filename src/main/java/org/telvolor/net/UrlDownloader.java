/*
 * Downloads a URL with HTTP GET into memory or into a file, under a size cap and with progress
 * callbacks. download runs the request and checks the status through acceptStatus. It then streams
 * the body in 2048-byte reads into a ManagedOutputStream. That stream buffers in memory until it
 * passes bufferSize and then, if saveTo gives a file, copies the buffer there and keeps writing to
 * it. Subclasses tune this by overriding saveTo, bufferSize, maxSize and acceptStatus. Failures,
 * including exceptions and oversize bodies, come back as a DownloadResult instead of being thrown.
 */
package org.telvolor.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class UrlDownloader {

	/**
	 * Create a file object to save the downloaded content according to the download url.
	 * If use as object, only preload the content to memory and won't save to file, then return null 
	 */
	public File saveTo(String url) { 
		return null;
	}
		
	/**
	 * Byte count above which the body moves from memory to a file: 32000 here, since the sizes are
	 * counted in thousands of bytes.
	 */
	public int bufferSize() {return 32 * 1000;}
	
	/**
	 * Upper bound in bytes, 512000 by default, checked against both the declared content length
	 * and the bytes actually received.
	 */
	public int maxSize() {return 512 * 1000;}
	
	public boolean acceptStatus(StatusLine status) {
		return status.getStatusCode() == HttpStatus.SC_OK;
	}
	
	public DownloadResult download(HttpClient http, String url, NetProgress np) {
		boolean success = false;
		DownloadResult result;
		HttpGet httpget = new HttpGet(url);
		InputStream instream = null;
		HttpEntity httpe = null;
		if (np == null) {
			np = NetProgress.EMPTY;
		}
		try {
			np.httpStart(httpget);
			HttpResponse respone = http.execute(httpget);
			httpe = respone.getEntity();
			if (acceptStatus(respone.getStatusLine())) {
				instream = httpe.getContent();
				
				// An unknown (negative) length becomes 0; it only sizes the first memory buffer,
				// and progress then reports 0 as the total.
				int max =(int)httpe.getContentLength();
				if (max < 0) {
					max = 0;
				}
				ManagedOutputStream os = null;
				try {
					os = new ManagedOutputStream(url, max);
					byte buffer[] = new byte[2048];
					int r;
					while ((r = instream.read(buffer)) != -1) {
						os.write(buffer, 0, r);
						np.progress(os.length(), max);
					}
					byte[] bb = os.finish();
					success = true;
					result = new DownloadResult(url, os.getSaveTo(), os.length(), bb);
					
				} catch (OversizeException e) {
					// Aborting drops the connection so the rest of the body is not read; the
					// rethrow lands in the outer catch and becomes a failed result with status 0
					// whose reason holds the exception text.
					httpget.abort();
					throw e;
				} finally {
					// After success finish has already run, so close has nothing left to do; after
					// a failure any partly written file is deleted.
					if (os != null) {
						if (success) {
							os.close();
						} else {
							os.discard();
						}
					}
				}
			} else {
				result = new DownloadResult(url, false, respone.getStatusLine().getStatusCode(), respone.getStatusLine().getReasonPhrase());
			}
		} catch (Exception ex) {
			result = new DownloadResult(url, false, 0, ex.toString());
		} finally {
			// Closing the content and consuming the entity release the connection on every path;
			// errors while doing so are ignored.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
				}
			}
			if (httpe != null) {
				try {
					httpe.consumeContent();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	static class OversizeException extends IOException {
		public OversizeException() {
			super("too many data to download");
		}
	}
	
	/**
	 * Output sink that starts with a ByteArrayOutputStream and may switch once to a buffered file
	 * stream. saveToMemory records that saveTo(url) returned null, after which the data stays in
	 * memory for good; saveTo holds the file once one is in use.
	 */
	private class ManagedOutputStream extends OutputStream {
		public final String url;
		
		/**
		 * Raw file stream beneath the buffered one in stream, closed separately after it.
		 */
		private FileOutputStream os;
		private int size;
		
		// the buffer limit which, bellow the limit,
		// we will only use memory, otherwise we will 
		// try use file as buffer
		private final int bufferSize;
		
		private final int overSize;
		
		private OutputStream stream;
		private File saveTo;
		private boolean saveToMemory;
		
		
		/**
		 * Chooses the start mode from the declared size. Over maxSize fails at once, over
		 * bufferSize asks for a file right away, and anything else gets a memory buffer sized to
		 * the estimate. An estimate of 8 or less, which covers an unknown length, gets
		 * bufferSize()/2 bytes (16000 by default).
		 */
		ManagedOutputStream(String url, int estimateSize) throws IOException {
			this.url = url;
			this.size = 0;
			bufferSize = bufferSize();
			overSize = maxSize();
			
			if (estimateSize > overSize) {
				throw new OversizeException();
			} else if (estimateSize > bufferSize) {
				toSave();
				if (stream == null) {
					// no file to save to, keep the data in memory
					stream = new ByteArrayOutputStream(estimateSize);
				}
			} else {
				stream = new ByteArrayOutputStream(estimateSize <= 8?  bufferSize() /2 : estimateSize);
			}
		}
		
		public File getSaveTo() {
			return saveTo;
		}
		
		public int length() {
			return size;
		}
		
		/**
		 * If data have been saved to memory instead of file
		 */
		boolean inMemory() {
			return saveTo == null;
		}
		
		/**
		 * Switches to a file at most once: it copies what is buffered in memory into the file and
		 * sends later writes there, returning true only then. A null from saveTo(url) pins the
		 * data in memory instead. stream may still be null when called from the constructor.
		 */
		boolean toSave() throws IOException {
			boolean result = false;
			if (!saveToMemory && saveTo == null) {
				ByteArrayOutputStream bs = (ByteArrayOutputStream) stream;
				File saveFile = saveTo(url);
				if (saveFile == null) {
					saveToMemory = true;
				} else {
					FileOutputStream fileStream = new FileOutputStream(saveFile);
					OutputStream bufferedStream = new BufferedOutputStream(fileStream);
					if (bs != null) {
						bs.writeTo(bufferedStream);
					}
					os = fileStream;
					stream = bufferedStream;
					saveTo = saveFile;
					result = true;
				}
			}
			return result;
		}
		
		@Override
		public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
			if (saveTo == null && !saveToMemory) {
				if (size > bufferSize) { // save to file 
					toSave();
				}
			}
			size += count;
			if (size > overSize) {
				throw new OversizeException();
			}
			stream.write(buffer, offset, count);
		}
		
		@Override
		public synchronized void write(byte[] buffer) throws IOException {
			if (saveTo == null && !saveToMemory) {
				if (size > bufferSize) { // save to file 
					toSave();
				}
			}
			size += buffer.length;
			if (size > overSize) {
				throw new OversizeException();
			}
			stream.write(buffer);
		}
		
		@Override
		public synchronized void write(int oneByte) throws IOException {
			if (saveTo == null && !saveToMemory) {
				if (size > bufferSize) { // save to file 
					toSave();
				}
			}
			size ++;
			if (size > overSize) {
				throw new OversizeException();
			}
			stream.write(oneByte);
		}
		
		@Override
		public void close() throws IOException {
			// download calls finish and then close; this second finish sees stream cleared and
			// does nothing.
			finish();
		}
		
		/**
		 * 
		 * @return file content, only present if it requires the file to be in memory
		 * @throws IOException
		 */
		public byte[] finish() throws IOException {
			byte[] result = null;
			if (stream != null) {
				if (saveToMemory) {
					// This local os shadows the file-stream field of the same name.
					final ByteArrayOutputStream os = (ByteArrayOutputStream) stream;
					stream = null;
					result = os.toByteArray();
				} else if (saveTo == null) {
					try {
						saveTo = saveTo(url);
						if (saveTo == null) {
							saveToMemory = true;
							result = finish();
						} else {
							FileOutputStream fos = new FileOutputStream(saveTo);
							final ByteArrayOutputStream bs = (ByteArrayOutputStream) stream;
							bs.writeTo(fos);
							fos.close();
							stream = null;
							result = bs.toByteArray();
						}
					} catch (IOException ex) {
						// Clearing saveTo makes getSaveTo report no file and sends a later discard
						// down the in-memory branch.
						saveTo = null;
						throw ex;
					}
				} else {
					stream.flush();
					stream.close();
					os.flush();
					os.close();
					stream = null;
					os = null;
				}
			}
			return result;
		}
		
		/**
		 * discard unsaved data, whatever in file or in memory
		 */
		public void discard() throws IOException {
			if (stream != null) {
				if (saveTo == null) { // in memory
					stream = null;
				} else {
					try {
						stream.close();
						os.close(); // avoid leak
					} finally {
						saveTo.delete();
						stream = null;
						os = null;
					}
				}
			} 
		}
		
		@Override
		public void flush() throws IOException {
			stream.flush();
		}
		
	}
	
	/**
	 * Outcome of download. The first constructor records a failure with no data; the second
	 * records a status-200 success with the file, the byte count and whatever bytes finish
	 * returned.
	 */
	public static class DownloadResult extends NetResult {
		public final String url;
		public final File saveTo;
		public final int length;
		public final byte[] buffer;
			
		public DownloadResult(String url, boolean success, int statusCode, String errorReason) {
			super(success, statusCode, errorReason);
			this.url = url;
			this.saveTo = null;
			this.length = 0;
			this.buffer = null;
		}
		
		public DownloadResult(String url, File saveTo, int length, byte[] buffer) {
			super(true, HttpStatus.SC_OK, null);
			this.url = url;
			this.saveTo = saveTo;
			this.length = length;
			this.buffer = buffer;
		}
	
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("UrlDownload ").append(super.toString());
			if (success) {
				sb.append("url=").append(url).append('\n');
				sb.append("saveTo=").append(saveTo == null? "null" : saveTo.getAbsolutePath()).append('\n');
				sb.append("length=").append(length).append('\n');
				sb.append("buffer=").append(buffer == null ? "false": "true");
			}
			return sb.toString();
		}
	}
}
