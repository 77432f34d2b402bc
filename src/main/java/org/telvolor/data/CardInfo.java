/*
 * Represents a shared card: a media thumbnail and URL, plus a count, a share id (shid), an
 * optional message and an extra text. A card is built from a Pebble and its Media, where the extra
 * is rebuilt from the Pebble's pet fields. Cards can be written to and read from a card-info XML
 * element, and they can be parcelled. Caption is always null here, and no code here writes or
 * reads it.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.common.Defs;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.utils.TemplateUtil;
import org.telvolor.youtube.YoutubeHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CardInfo extends Media {
	/**
	 * This is a base estimate only. getCachedSize adds the lengths of the five strings on top.
	 */
	private static final int CACHE_BASE_SIZE = CacheSizes.sizeOfReference() * 5 + CacheSizes.sizeOfInt();
	
	public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
		public CardInfo createFromParcel(Parcel in) {
			return new CardInfo(in);
		}

		public CardInfo[] newArray(int size) {
			return new CardInfo[size];
		}
	};

	private int count;
	private String shid;
	private String message;
	private String extra;

	/**
	 * This static method hides Media.pullXml, so the class named at the call decides which parser
	 * runs. This one returns null rather than throwing on a non-card element.
	 */
	public static Media pullXml(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		return pullXml_2(parser);
	}
	
	public CardInfo(int count, String thumb, String url, String shid, String message, String extra) {
		super(null, thumb, url);
		this.count = count;
		this.shid = shid;
		this.message = message;
		this.extra = extra;
	}

	public CardInfo(Pebble pebble, Media media, String message) {
		// The card's Location defaults to the Pebble's own address.
		this(pebble, media, message, pebble.address());
	}
	
	public CardInfo(Pebble pebble, Media media, String message, String address) {
		super(null, media.thumb(), media.url());
		this.count = 0;
		this.shid = ShareUrlHelper.encodeShid(pebble.tileId(), pebble.categoryId(), pebble.uuid());
		this.message = message;
		Map<String, String> petFields = new HashMap<String, String>();
		// Splits the detail text by Defs.PET_FIELDS into a map. A field absent from the detail
		// comes back as null.
		TemplateUtil.split(pebble.detail(), Defs.PET_FIELDS, petFields, false);
		String name = petFields.get("Name");
		String kind = petFields.get("Kind");
		String age = petFields.get("Age");
		String gender = petFields.get("Gender");
		String hobbies = petFields.get("Hobbies");
		// A fresh map keeps only these seven keys. Any other field parsed from the detail is
		// dropped before join.
		petFields = new HashMap<String, String>();
		petFields.put("Name", name);
		petFields.put("Kind", kind);
		petFields.put("Age", age);
		petFields.put("Gender", gender);
		petFields.put("Hobbies", hobbies);
		petFields.put("Location", address);
		petFields.put("Title", pebble.title());
		this.extra = TemplateUtil.join(Defs.PET_FIELDS, petFields, "");
	}


	public int count() {
		return count;
	}

	public String shid() {
		return shid;
	}

	public String message() {
		return message;
	}

	public String extra() {
		return extra;
	}

	public void writeXml(XmlSerializer xs) throws IOException {
		xs.startTag(null, "card-info");
		xs.startTag(null, "media");
		// thmurl is left out when the thumb is null or empty. The type attribute is derived from
		// the URL rather than stored.
		if (thumb != null && !thumb.equals(""))
			xs.attribute(null, "thmurl", thumb);
		xs.attribute(null, "url", url);
		xs.attribute(null, "type", YoutubeHelper.isYoutubeLink(url) ? "video" : "image");
		xs.attribute(null, "shid", shid);
		xs.endTag(null, "media");

		// message is optional and is written only when non-null. extra is always written.
		if (message != null) {
			xs.startTag(null, "message");
			xs.text(message);
			xs.endTag(null, "message");
		}
		
		xs.startTag(null, "extra");
		xs.text(extra);
		xs.endTag(null, "extra");
		
		xs.endTag(null, "card-info");
	}

	public static CardInfo pullXml_2(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		// The parser must be positioned on the card-info start tag; otherwise the method returns
		// null without moving it.
		if (!xpp.getName().equals("card-info"))
			return null;

		int count = 0;
		String t = xpp.getAttributeValue(null, "count");
		// A missing or non-numeric count attribute leaves count at 0. Integer.parseInt throws
		// NumberFormatException on null as well.
		try {
			count = Integer.parseInt(t);
		} catch (NumberFormatException ex) {
		}

		String thumb = null;
		String url = null;
		String shid = null;
		String message = null;
		String extra = null;
		
		int eventType = xpp.getEventType();
		// The loop scans forward until the card-info end tag and builds the card there. If the
		// document ends first, the method returns null. nextText consumes a message or extra
		// element through its end tag.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("media".equals(xpp.getName())) {
					thumb = xpp.getAttributeValue(null, "thmurl");
					url = xpp.getAttributeValue(null, "url");
					shid = xpp.getAttributeValue(null, "shid");
				} else if ("message".equals(xpp.getName())) {
					message = xpp.nextText();
				} else if ("extra".equals(xpp.getName())) {
					extra = xpp.nextText();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("card-info".equals(xpp.getName())) {
					return new CardInfo(count, thumb, url, shid, message, extra);
				}
			}
			eventType = xpp.next();
		}
		return null;
	}

	/**
	 * The base fields start as null and are filled in by readFromParcel. caption is not parcelled,
	 * so it stays null.
	 */
	private CardInfo(Parcel in) {
		super(null, null, null);
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in the same order that readFromParcel reads them.
		out.writeInt(count);
		out.writeString(thumb);
		out.writeString(url);
		out.writeString(shid);
		out.writeString(message);
		out.writeString(extra);
	}

	private void readFromParcel(Parcel in) {
		count = in.readInt();
		thumb = in.readString();
		url = in.readString();
		shid = in.readString();
		message = in.readString();
		extra = in.readString();
	}

	@Override
	public int getCachedSize() {
		return CACHE_BASE_SIZE + 
			CacheSizes.sizeOfString(shid) +
			CacheSizes.sizeOfString(thumb) +
			CacheSizes.sizeOfString(url) +
			CacheSizes.sizeOfString(message) +
			CacheSizes.sizeOfString(extra);
	}
}
