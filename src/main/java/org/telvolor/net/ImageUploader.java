/*
 * Uploads one image to a server chosen per tile pair (xid, yid) as a multipart POST, and reads the
 * image URL and thumbnail URL from the XML reply. Raw bytes, a Bitmap or a Uri can be passed in,
 * and all three end in the byte-array upload. The Bitmap path shrinks the image to fit a 480x320
 * box and re-encodes it as JPEG. The Uri path decodes content or file images, falls back to a
 * subsampled decode after an OutOfMemoryError, and sends file bytes unchanged when they already
 * fit. The byte path checks the size limit, gets the host from the subclass's RoutingManager, and
 * retries after a routing reply.
 */
package org.telvolor.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.telvolor.utils.StringUtil;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ImageUploader is a helper class to upload image data to the server  
 */
public abstract class ImageUploader {

	/**
	 * Tag for the debug and warning log lines below.
	 */
	private static final String LOG_TAG = "pebkit";

	/**
	 * success, statusCode and errorReason come from NetResult; url and thmurl are set only by the
	 * success constructor.
	 */
	public static class UploadResult extends NetResult{
		
		/** 
		 * the original image url 
		 */ 
		public final String url;
		/** 
		 * the image's thumbmail url 
		 */ 
		public final String thmurl;
		
		/**
		 * Failure constructor; both URLs stay null.
		 */
		private UploadResult(boolean aStatus, int aStatusCode, String aReason){
			super(aStatus, aStatusCode, aReason);
			this.url = null;
			this.thmurl = null;
		}

		/**
		 * Success constructor; the status is fixed at 200 and the reason is null.
		 */
		private UploadResult(String url, String thmurl) {
			super(true, 200, null);
			this.url = url;
			this.thmurl = thmurl;
		}
		
		/**
		 * URLs are appended only on success, after the parent's "success" line.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Upload ").append(super.toString());
			if (this.success) {
				sb.append("url=").append(this.url).append('\n');
				sb.append("thmurl=").append(this.thmurl);
			}
			return sb.toString();
		}
	}
	
	/**
	 * Asked for the host on each upload attempt, and handed the routing body when the server
	 * answers with the routing status.
	 */
	public abstract RoutingManager getRoutingManager();
	
	/** 
	 * the upload limited length 
	 */ 
	protected boolean validUploadData(byte[] data) {
		// Strictly below 524288 bytes; data of exactly 512*1024 bytes is rejected, and data must
		// be non-null.
		if (data.length < 512 * 1024) {
			return true;
		} else { 
			Log.d(LOG_TAG, "upload data size > 512k, data.length=" + data.length);
			return false;
		}
	}

	/**
	 * Uploads the raw image data; the other upload methods end up here.
	 * On HTTP 410 the routing is refreshed and the upload is retried.
	 */ 
	public UploadResult upload(HttpClient http, int xid, int yid, byte[] data, NetProgress progress) {
		UploadResult rs;
		// Oversized data fails with status 0 before any network call.
		if (!this.validUploadData(data)) {
			rs = new UploadResult(false, 0, "INVALID UPLOAD DATA");
		} else {
			// A null listener is replaced by the no-op one, so the calls below need no null
			// checks.
			if (progress == null)
				progress = NetProgress.EMPTY;
			// The same third argument goes to parseRouting below, so routing is looked up and
			// refreshed under the same key.
			String server = this.getRoutingManager().getServer(xid, yid, 65); 
			String uploadhost = "http://" + server;
			// The path is "/image/f", then the tile id of xid, then yid in lowercase hex; for
			// example, yid 255 becomes "ff".
			String url = uploadhost + "/image/f" 
					+ StringUtil.hexTileId(xid) + "/" + Integer.toHexString(yid);
			HttpPost post = new HttpPost(url);
			InputStream ins = null;
			HttpEntity body = null;
			HttpEntity postdata = null;
			try {
				progress.httpStart(post);
				// An empty filename makes setPostImage use its default name.
				postdata = this.setPostImage(post, data, "");
				HttpResponse response = http.execute(post);
				body = response.getEntity();
				// Integer division makes every code from 200 to 299 count as success.
				if (response.getStatusLine().getStatusCode() / 100 == 2) { // 2xx
					ins = body.getContent();
					Reader input = new InputStreamReader(ins);
					// A 2xx body without a closed image element still ends as a failure that
					// carries this HTTP code.
					rs = pullUploadResult(input, response.getStatusLine());
				} else if (response.getStatusLine().getStatusCode() == RoutingManager.ROUTING_STATUS_CODE) {
					ins = body.getContent();
					boolean isOk = this.getRoutingManager().parseRouting(xid, yid, 65, server, ins);
					if (isOk) {
						rs = this.upload(http, xid, yid, data, progress);
					} else {
						rs = new UploadResult(false, 0, "Routing error");
					}
				} else {
					// Any other status gives a failure with the server's code and reason phrase.
					rs = new UploadResult(false, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}
			} catch (Exception e) {
				// ClientProtocolException, IOException
				rs = new UploadResult(false, 0, e.toString());
			} finally {
				// Closes the stream, the response entity and the request entity one by one, each
				// ignoring its own IOException, so one failure does not skip the rest.
				if (ins != null) {
					try {
						ins.close();
					} catch (IOException e) {}
				}
				if (body != null) {
					try {
						body.consumeContent();
					} catch (IOException e) {}
				}
				if (postdata != null) {
					try {
						postdata.consumeContent();
					} catch (IOException e) {}
				}
			}
		}
		return rs;
	}

	/**
	 * upload the bitmap file 
	 */ 
	public UploadResult upload(HttpClient http, int xid, int yid, Bitmap bitmap, NetProgress progress) {
		// scaleBitmap may return a new bitmap. Only that copy is recycled here, so the caller's
		// bitmap stays usable.
		Bitmap b = this.scaleBitmap(bitmap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
		// Quality comes from jepgQuality(), which subclasses may override; the JPEG still has to
		// pass the 512K check.
		b.compress(Bitmap.CompressFormat.JPEG, this.jepgQuality(), baos);
		if (b != bitmap)
			b.recycle();
		byte[] data = baos.toByteArray();
		UploadResult rs = this.upload(http, xid, yid, data, progress);
		try {
			baos.close();
		} catch (IOException e) {}
		return rs;
	}

	/**
	 * upload Image local file 
	 */ 
	public UploadResult upload(HttpClient http, int xid, int yid, Uri fileuri, Context ctx, NetProgress progress) {
		UploadResult rs = null;
		// Uri.EMPTY is compared by reference.
		if (fileuri == null || fileuri == Uri.EMPTY) {
			rs = new UploadResult(false, 0, "Failed to upload image, image is empty");
		} else if ("content".equals(fileuri.getScheme())) {
			// the image is from media gallery app
			Bitmap bitmap = null;
			// try to decode and COMPRESS the bitmap
			try {
				// First attempt: decode the whole image, then shrink it. The full-size decode is
				// recycled as soon as a smaller copy exists.
				InputStream ins = ctx.getContentResolver().openInputStream(fileuri);
				Bitmap decoded = BitmapFactory.decodeStream(ins);
				if (decoded == null) {
					rs = new UploadResult(false, 0, "Malformed image, please remove or select new");
					return rs;
				} else {
					Bitmap b = this.scaleBitmap(decoded);
					if (decoded != b) {
						decoded.recycle();
					}
					bitmap = b;
				}
			} catch (IOException e) {
				rs = new UploadResult(false, 0, "Failed to load image from " + fileuri.toString() + "\n" + e.getLocalizedMessage());
				return rs;
			} catch (OutOfMemoryError e) {
				Log.w(LOG_TAG, "ImageUploader.upload, OutOfMemoryError on " + fileuri.toString()
						+ ", try SAFE MODE");
				// After OutOfMemoryError, bitmap stays null, which sends control to the subsampled
				// decode below.
				System.gc();
			}
			
			// try to decode and SCALE the bitmap
			if (bitmap == null) { 
				try {
					InputStream ins = ctx.getContentResolver().openInputStream(fileuri);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// get raw width and height	
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, only outWidth and outHeight are filled in. The
					// stream is used up, so it is reopened for the real decode.
					bitmap = BitmapFactory.decodeStream(ins, null, options);
					// reset on stream
					ins.close();
					ins = ctx.getContentResolver().openInputStream(fileuri);
					Rect orect = new Rect(0, 0, options.outWidth, options.outHeight);
					// For example, a 3000x2000 image gives scale min(480/3000, 320/2000) = 0.16,
					// so the sample size is 4. That decodes about 750x500, and scaleBitmap then
					// brings it to 480x320.
					float scale = getScale(orect);
					int decodersize = getSampleSize(scale);
					options = new BitmapFactory.Options();
					options.inSampleSize = decodersize;
					bitmap = BitmapFactory.decodeStream(ins, null, options);
					ins.close();
				} catch (IOException e) {
					rs = new UploadResult(false, 0, "Failed to load image from " + fileuri.toString() + "\n" + e.getLocalizedMessage());
					return rs;
				} catch (OutOfMemoryError e) {
					Log.w(LOG_TAG, "ImageUploader.upload, OutOfMemoryError on " + fileuri.toString());
					rs = new UploadResult(false, 0, "Out of memory when load image from " + fileuri.toString());
					return rs;
				}
				if (bitmap == null) {
					rs = new UploadResult(false, 0, "Malformed image, please remove or select new");
					return rs;
				} else {
					// Subsampling only divides by powers of two, so scaleBitmap makes the final
					// fit to the box.
					Bitmap b = this.scaleBitmap(bitmap);
					if (bitmap != b) {
						bitmap.recycle();
						bitmap = b;
					}
				}
			}
			// upload user choose image
			rs = this.upload(http, xid, yid, bitmap, progress);
			// This method owns the bitmap it decoded; the Bitmap overload recycles only its own
			// scaled copy.
			bitmap.recycle();
			bitmap = null;
			System.gc();
		} else if ("file".equals(fileuri.getScheme())) {
			// compress true means the decoded bitmap is uploaded as new JPEG; false means the
			// file's bytes are sent unchanged.
			boolean compress = true;
			Bitmap bitmap = null;
			BitmapFactory.Options options;
			// try to decode and COMPRESS the bitmap
			do {
				// do/while(false) lets break skip all decoding once the raw bytes are chosen.
				float scale = 0;
				try {
					File xfile = new File(fileuri.getPath());
					// Files under 40000 bytes are sent as they are, without decoding. A missing
					// file goes on to the else branch, where FileInputStream throws and the method
					// returns a failure.
					if (xfile.exists() && xfile.length() < 40000) {
						compress = false;
						scale = 1;
					} else {
						InputStream ins = new FileInputStream(fileuri.getPath());
						options = new BitmapFactory.Options();
						// get raw width and height	
						options.inJustDecodeBounds = true;
						bitmap = BitmapFactory.decodeStream(ins, null, options);
						ins.close();
						Rect orect = new Rect(0, 0, options.outWidth, options.outHeight);
						// A scale above 0.99 means the image already fits; for example, 480x320
						// gives 1, so the file is sent raw.
						scale = getScale(orect);
						if (isSuitable(scale))
							compress = false;
					}
					if (!compress)
						break;
				} catch (IOException e) {
					rs = new UploadResult(false, 0, "Failed to load image from " + fileuri.toString() + "\n" + e.getLocalizedMessage());
					return rs;
				}
				try {
					Bitmap decoded = BitmapFactory.decodeStream(new FileInputStream(fileuri.getPath()));
					if (decoded == null) {
						rs = new UploadResult(false, 0, "Malformed image, please remove or select new");
						return rs;
					} else {
						Bitmap b = this.scaleBitmap(decoded);
						// The same bitmap coming back means it already fits, so it is dropped and
						// the raw file bytes are uploaded instead.
						if (decoded == b) {
							decoded.recycle();
							bitmap = b = null;
							compress = false;
						} else {
							decoded.recycle();
							bitmap = b;
						}
					}
				} catch (IOException e) {
					rs = new UploadResult(false, 0, "Failed to load image from " + fileuri.toString() + "\n" + e.getLocalizedMessage());
					return rs;
				} catch (OutOfMemoryError e) {
					// bitmap stays null here, so the subsampled decode below runs, using the scale
					// from the bounds pass.
					Log.w(LOG_TAG, "ImageUploader.upload, OutOfMemoryError on " + fileuri.toString()
							+ ", try SAFE MODE");
				}
				
				// try to decode and SCALE the bitmap
				if (bitmap == null) { 
					try {
						InputStream ins = new FileInputStream(fileuri.getPath());
						int decodersize = this.getSampleSize(scale);
						options = new BitmapFactory.Options();
						options.inSampleSize = decodersize;
						bitmap = BitmapFactory.decodeStream(ins, null, options);
						if (bitmap == null) {
							rs = new UploadResult(false, 0, "Malformed image, please remove or select new");
							return rs;
						} else {
							Bitmap b = this.scaleBitmap(bitmap);
							if (bitmap != b) {
								bitmap.recycle();
								bitmap = b;
							}
						}
						ins.close();
					} catch (IOException e) {
						rs = new UploadResult(false, 0, "Failed to load image from " + fileuri.toString() + "\n" + e.getLocalizedMessage());
						return rs;
					} catch (OutOfMemoryError e) {
						Log.w(LOG_TAG, "ImageUploader.upload, OutOfMemoryError on " + fileuri.toString());
						rs = new UploadResult(false, 0, "Out of memory when load image from " + fileuri.toString());
						return rs;
					}
				}
			} while (false);

			// upload user choose image
			if (compress) {
				rs = this.upload(http, xid, yid, bitmap, progress);
				bitmap.recycle();
				bitmap = null;
				System.gc();
			} else {
				// The buffer is sized from available() and filled by a single read. A read error
				// gives a failure, and upload still enforces the 512K limit.
				byte[] data = null;
				FileInputStream in = null;
				try {
					in = new FileInputStream(fileuri.getPath());
					data = new byte[in.available()];
					in.read(data);
				} catch (IOException e) {
					data = null;
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {}
				}
				if (data != null) {
					rs = this.upload(http, xid, yid, data, progress);
				} else {
					rs = new UploadResult(false, 0, "Failed to load image from " + fileuri.toString());
				}
				data = null;
				System.gc();
			}
		} else {
			// unknown protocol
			rs = new UploadResult(false, 0, "Failed to upload image, unknown image uri "
				+ fileuri.toString());
		}

		return rs;
	}

	/**
	 * Given a normal size and limit size
	 * @param bitmap the original bitmap
	 * @return the Scale of the bitmap
	 */
	protected float getScale(Bitmap bitmap) {
		Rect orect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return getScale(orect);
	}
	
	/**
	 * Given a normal size and limit size
	 * @param orect the original bitmap's rect
	 * @return the Scale of the bitmap
	 */
	protected float getScale(Rect orect) {
		// Fits the image into a 480x320 box turned to match it: a wider image uses 480 wide by 320
		// high, and a square or taller one uses 320 by 480. For example, 640x960 gives
		// min(320/640, 480/960) = 0.5.
		float scale;
		if (orect.width() > orect.height()) {
			// 480x320
			// w/h
			scale = Math.min(480.f / orect.width(), 320.f / orect.height());
		} else {
			// 320x480
			// h/w
			scale = Math.min(320.f / orect.width(), 480.f / orect.height());
		}
		// Capped at 1 so that small images are never enlarged.
		if (scale > 1) {
			scale = 1;
		}
		return scale;
	}

	/**
	 * Given BitmapFactory.Options's inSampleSize
	 * @param scale: from function getScale
	 */
	protected int getSampleSize(float scale) {
		// Picks the largest power of two not above 1/scale, capped at 16, so the decoded image is
		// still at least the target size apart from rounding. For example, scale 0.3 gives 3.33,
		// which picks 2, and scale 0 gives infinity, which picks 16.
		int smallersize;
		scale = 1/scale;
		if (scale < 2) {
			smallersize = 1;
		} else if (scale < 4) {
			smallersize = 2;
		} else if (scale < 8) {
			smallersize = 4;
		} else if (scale < 16) {
			smallersize = 8;
		} else {
			smallersize = 16;
		}
		return smallersize;
	}

	/**
	 * @return Whether the bitmap is small enough to upload without scaling
	 */
	protected boolean isSuitable(float scale) {
		// A scale above 0.99, meaning the image is within about 1% of the box, counts as fitting.
		return scale > 0.99f;
	}
	
	/**
	 * @return Whether the bitmap is small enough to upload without scaling
	 */
	protected boolean isSuitable(Bitmap bitmap) {
		return isSuitable(getScale(bitmap));
	}
	
	/**
	 * Scale bitmap to fit the upload size 
	 * @param bitmap the bitmap to be scaled
	 * @return the new scaled bitmap if bitmap is too large or bitmap
	 * @see getScale
	 */
	protected Bitmap scaleBitmap(Bitmap bitmap) {
		// Sizes are truncated by the int cast; for example, 1000x800 gives scale min(0.48, 0.4) =
		// 0.4, so 400x320.
		if (!isSuitable(bitmap)) {
			float scale = getScale(bitmap);
			return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
					(int) (bitmap.getHeight() * scale), false);
		}
		return bitmap;
	}
	
	/**
	 * default jepg quality is 75% 
	 * @return the JPEG quality
	 */ 
	protected int jepgQuality() {
		return 75;
	}
	
	/**
	 * set post data
	 * @param post
	 * @param image
	 * @param filename
	 * @return post entiety
	 */ 
	protected HttpEntity setPostImage(HttpPost post, byte[] image, String filename) {
		// A null or empty filename falls back to the default name.
		if (filename == null || "".equals(filename)) {
			filename = "uploadimage.jpg";
		}
		// 1000 spare bytes leave room for the boundary lines and part headers around the image.
		ByteArrayBuffer postdata = new ByteArrayBuffer(image.length + 1000);
		final String CRLF = "\r\n";
		// In the body the delimiter is "--" followed by the boundary from the header; the closing
		// delimiter adds a trailing "--".
		final String BOUNDARY = "--------PebKitUploadBoundary------";
		String contenttype = "multipart/form-data; boundary=------PebKitUploadBoundary------";
		post.setHeader("Content-Type", contenttype);
		String disposition = "Content-Disposition: form-data; name=\"imagefile\"; filename="
				+ "\"" + filename + "\"";
		String imagecontenttype = "Content-Type: image/jpg";
		String imagetransferencoding = "Content-Transfer-Encoding: binary";
		// Add imagefile
		postdata.append(BOUNDARY.toCharArray(), 0, BOUNDARY.length());
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		postdata.append(disposition.toCharArray(), 0, disposition.length());
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		postdata.append(imagecontenttype.toCharArray(), 0, imagecontenttype.length());
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		postdata.append(imagetransferencoding.toCharArray(), 0, imagetransferencoding.length());
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		postdata.append(image, 0, image.length);
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		postdata.append(BOUNDARY.toCharArray(), 0, BOUNDARY.length());
		postdata.append("--".toCharArray(), 0, "--".length());
		postdata.append(CRLF.toCharArray(), 0, CRLF.length());
		// The whole body is held in memory. It is returned so that upload can release it in its
		// finally block.
		ByteArrayEntity postbody = new ByteArrayEntity(postdata.toByteArray());
		post.setEntity(postbody);
		return postbody;
	}

	/**
	 * Helper function - pull the eventType from a report
	 * @param input the reader with the XML report
	 * @param httpStatus
	 * @return the upload result
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	static UploadResult pullUploadResult(Reader input, StatusLine httpStatus)
			throws XmlPullParserException, IOException {
		// Android's pull parser reads the reply through the given reader.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(input);
		return pullUploadResult(xpp, httpStatus);
	}

	/**
	 * Helper function - pull the eventType from a report
	 * @param xpp XmlPullParser has been setInput(Reader)
	 * @param httpStatus
	 * @return the upload result
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	static UploadResult pullUploadResult(XmlPullParser xpp, StatusLine httpStatus)
			throws XmlPullParserException, IOException {
		// Remembers the attributes of the latest image start tag and returns at the first image
		// end tag; a missing attribute gives null.
		int eventType;
		String url = null;
		String thmurl = null;
		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("image")) {
					url = xpp.getAttributeValue(null, "url");
					thmurl = xpp.getAttributeValue(null, "thmurl");
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("image")) {
					return new UploadResult(url, thmurl);
				}
			}
			eventType = xpp.next();
		}

		// The reply ended without a closed image element, so the result is a failure that carries
		// the HTTP status, even a 2xx one.
		return new UploadResult(false, httpStatus.getStatusCode(), httpStatus
				.getReasonPhrase());
	}

}
