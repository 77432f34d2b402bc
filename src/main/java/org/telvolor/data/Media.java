/*
 * Stores a caption, a thumbnail URL and a media URL. The media can be written as a media XML
 * element, read back from one, and parcelled. The parser requires caption and url and treats the
 * thumbnail as optional. The reported cache size grows with the string lengths.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Media implements Parcelable, Cacheable {
	private static final int CACHE_BASE_SIZE = CacheSizes.sizeOfReference() * 3;
	
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	protected String caption;
	protected String thumb;
	protected String url;

	public Media(String caption, String thumb, String url) {
		this.caption = caption;
		this.thumb = thumb;
		this.url = url;
	}

	public String caption() {
		return caption;
	}

	public String thumb() {
		return thumb;
	}

	public String url() {
		return url;
	}

	public void writeXml(XmlSerializer xs) throws IOException {
		xs.startTag(null, "media");
		// caption is written even when null. thmurl is left out when the thumb is null or empty.
		xs.attribute(null, "caption", caption);
		if (thumb != null && !thumb.equals(""))
			xs.attribute(null, "thmurl", thumb);
		xs.attribute(null, "url", url);
		xs.endTag(null, "media");
	}

	public static Media pullXml(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		// The parser must be positioned on the media start tag.
		if (!parser.getName().equals("media")) {
			throw new XmlPullParserException("<media> tag not found");
		}

		String caption = parser.getAttributeValue(null, "caption");
		String thumb = parser.getAttributeValue(null, "thmurl");
		String url = parser.getAttributeValue(null, "url");

		int eventType = parser.getEventType();
		// The loop skips ahead to the end tag at the start tag's depth, passing over any child
		// elements. This leaves the parser on the media end tag, or at the end of the document.
		int tagDepth = parser.getDepth();
		do {
			if (eventType == XmlPullParser.END_TAG
					&& parser.getDepth() == tagDepth)
				break;
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		// These checks run after the element has been consumed, so the parser is already past
		// media when an exception is thrown.
		if (caption == null)
			throw new XmlPullParserException("<media caption=?");
		if (url == null)
			throw new XmlPullParserException("<media url=?");

		return new Media(caption, thumb, url);
	}

	private Media(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(caption);
		out.writeString(thumb);
		out.writeString(url);
	}

	/**
	 * The read order must match writeToParcel.
	 */
	private void readFromParcel(Parcel in) {
		caption = in.readString();
		thumb = in.readString();
		url = in.readString();
	}

	@Override
	public int getCachedSize() {
		return CACHE_BASE_SIZE + 
			CacheSizes.sizeOfString(caption) + 
			CacheSizes.sizeOfString(thumb) +
			CacheSizes.sizeOfString(url);		
	}
}
