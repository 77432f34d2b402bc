package org.telvolor.utils;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.telvolor.data.Pebble;

/**
 * Helper functions to parse and construct internal encoding for
 * pebble shar URL's.
 */
public class ShareUrlHelper 
{
	
	private static final String PBOX_SHARE_URL = "petsnextdoor://share?shid="; 
	private static final String WEB_SHARE_URL = "http://pets.share.example/share?shid="; 
	
	/**
	 * Entry 64 is '=', used only as padding by encode; decoding maps it to -1 and skips it.
	 */
	private static final char[] ENCODE_TABLE =
	    ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
	    "abcdefghijklmnopqrstuvwxyz" +
	    "0123456789-_=").toCharArray();

	private static final byte[] DECODE_TABLE = new byte[256];
	static {
	    int i;

	    for (i = 0; i < 256; i++) {
	    	DECODE_TABLE[i] = (byte)(-1);
	    }
	    for (i = 'A'; i <= 'Z'; i++) {
	    	DECODE_TABLE[i] = (byte)(i - 'A');
	    }
	    for (i = 'a'; i <= 'z'; i++) {
	    	DECODE_TABLE[i] = (byte)(i + 26 - 'a');
	    }
	    for (i = '0'; i <= '9'; i++) {
	    	DECODE_TABLE[i] = (byte)(i + 52 - '0');
	    }
	    DECODE_TABLE['-'] = 62;
	    DECODE_TABLE['_'] = 63;
	}
	
	/**
	 * Encodes ids needed to recreate a share URL as a URL safe string.
	 * 
	 * @param tileId required
	 * @param categoryId required
	 * @param clientId required
	 * @return share id string
	 */
    public static String encodeShid(int tileId, int categoryId, UUID clientId) 
    {
		// Two ints plus two longs: 4 + 4 + 8 + 8 = 24 bytes, which encode to exactly 32 characters
		// with no padding.
		ByteBuffer bb = ByteBuffer.allocate(24);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(tileId);
		bb.putInt(categoryId);
		bb.putLong(clientId.getMostSignificantBits());
		bb.putLong(clientId.getLeastSignificantBits());
		return new String(encode(bb.array()));
    }
	
	/**
	 * Returns a share URL that corresponds to the given ids.
	 * 
	 * @param tileId tile id
	 * @param categoryId category id
	 * @param clientId client id
	 * @return web share url
	 */
    public static String encodeHttpUrl(int tileId, int categoryId, UUID clientId) 
    {
    	return WEB_SHARE_URL + encodeShid(tileId, categoryId, clientId);
    }
	
	/**
	 * Returns a pebble box: URL that corresponds to the given ids.
	 * 
	 * @param tileId tile id
	 * @param categoryId category id
	 * @param clientId client id
	 * @return pbox share url
	 */
    public static String encodePebbleUrl(int tileId, int categoryId, UUID clientId) 
    {
    	return PBOX_SHARE_URL + encodeShid(tileId, categoryId, clientId);
    }
	
	/**
	 * Decodes a share id into its component parts
	 * 
 	 * @param shid sharre id
     * @return a pebble with the id, tile id and category id set
     * @throws MalformedURLException if the string is malformed
	 */
	public static Pebble decodeShid(String shid) throws MalformedURLException
	{
		byte[] bytes;
		try {
			// Any failure here, including a null shid, is reported as MalformedURLException.
			bytes = decode(shid.toCharArray());
		}
		catch (Exception e) {
			throw new MalformedURLException("invalid shid: " + shid);
		}
		
		// Characters outside the alphabet are skipped, so a 32-character shid containing any of
		// them yields fewer than 24 bytes and is rejected here.
		if (bytes.length != 24) {
			throw new MalformedURLException("invalid shid length: " + shid);
		}

		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		int tileId = bb.getInt();
		int categoryId = bb.getInt();
		long msb = bb.getLong();
		long lsb = bb.getLong();
		UUID pebbleId = new UUID(msb, lsb);
        // Only the id, tile id and category id carry data; every other field is null or zero.
        Pebble pebble = new Pebble(
        	pebbleId, 
        	tileId, 
        	categoryId, 
        	0L, 
        	null, 
        	null, 
        	null, 
        	null, 
        	null, 
        	null, 
        	null, 
        	null, 
        	null, 
        	null, 
        	0, 
        	0
        );
		return pebble;
	}
	
	/**
	 * Decodes a pebble box URL into its component parts
	 * 
     * @param url this is expected to look like this:<br>
     *         petsnextdoor://share?shid=xxx
     * @return a pebble with the id, tile id and category id set
     * @throws MalformedURLException if the string is malformed
	 */
	public static Pebble decodeUrl(String url) throws MalformedURLException
	{
		// Only the first "shid=" counts; everything before it is ignored.
		int i = url.indexOf("shid=");
		if (i < 0) {
			throw new MalformedURLException("malformed url: " + url);
		}
		String shid = url.substring(i + 5 /* length of match */);
		// 32 characters is the encoded length of the 24-byte shid; trailing text such as further
		// query parameters is cut off below.
		if (shid.length() < 32) {
			throw new MalformedURLException("malformed url: " + url);
		}
		if (shid.length() > 32) {
			shid = shid.substring(0, 32);
		}
		return decodeShid(shid);
	}
	
    private static byte[] decode(char[] data) 
    {
    	// 	Count produces len of output, str[] contains chars to process
    	int tempLen = data.length;
    	for (int ix = 0; ix < data.length; ix++) {
    		// The range test must come first, since a char above 0xff would index past the end of
    		// DECODE_TABLE.
    		if ((data[ix] > 0xff) || DECODE_TABLE[data[ix]] < 0) {
    			--tempLen; // Ignore non-valid chars and padding
    		}
    	}
    	// Calculate required length:
    	//	-- 3 bytes for every 4 valid base64 chars
    	//	-- plus 2 bytes if there are 3 extra base64 chars,
    	//			or plus 1 byte if there are 2 extra.

		int len = (tempLen / 4) * 3;
		// Each valid character carries 6 bits. Example: 32 characters give 24 bytes; 30 give 21 +
		// 1 = 22; a single leftover character adds nothing.
		if ((tempLen % 4) == 3) {
			len += 2;
		}
		if ((tempLen % 4) == 2) {
			len += 1;
		}
    	
    	byte[] out = new byte[len];

		int shift = 0; 	// # of excess bits stored in accum
		int accum = 0; 	// excess bits
		
		int index = 0;
    	for (int ix = 0; ix < data.length; ix++) 
    	{
    		int value = (data[ix] > 0xff) ? -1 : DECODE_TABLE[data[ix]];

    	    if (value >= 0) 
    	    { 
    	  		// accum is never cleared; old bits overflow off the top of the int, but only the
    	  		// low 21 bits are ever read.
    	  		accum <<= 6; 		// Prepare for the new six bits of data
    			shift += 6;			// We have six more excess bits
    			accum |= value; 	// Append six bits of data

    			if (shift >= 8) 
    			{ 
    		    	// If there are at least eight
                    // extra bits, prepare to shift
                    // them out.
    				shift -= 8;
    		    	// Create a new 8-bit byte from the
                    // 6 bits of data we already have
                    // together with enough of the
                    // extra bits to make a full byte.
    				out[index++] = (byte)((accum >> shift) & 0xff);
    	   		}    	    
    	    }
    	}
    	if (index != out.length) {
    		throw new RuntimeException(index + " instead of " + out.length + ")");
    	}
    	return out;
    }

    /**
     * Translates the specified byte array into base64 string.
     * @param data the byte array.
     * @return the translated base64 string.
     */
    public static char[] encode(byte[] data) 
    {
    	// Example: 24 bytes give 32 characters; 25 bytes give 36, ending in two '=' characters.
    	char[] out = new char[((data.length + 2) / 3) * 4];
		//
		//	3 bytes encode to 4 chars.  Output is always an even
		//  multiple of 4 characters.
		//

    	for (int i = 0, index = 0; i < data.length; i += 3, index += 4) 
    	{
    		boolean quad = false;
    		boolean trip = false;

    		// The mask undoes sign extension of negative bytes.
    		int val = (0xff & (int)data[i]);
    		val <<= 8;
    		if ((i + 1) < data.length) {
    			val |= (0xff & (int)data[i+1]);
    			trip = true;
    		}
    		val <<= 8;
    		if ((i + 2) < data.length) {
    			val |= (0xff & (int)data[i+2]);
    			quad = true;
    		}

    		// trip and quad record whether the second and third input bytes exist; missing ones
    		// become '=' (index 64).
    		out[index+3] = ENCODE_TABLE[(quad ? (val & 0x3F) : 64)];
    		val >>= 6;
    		out[index+2] = ENCODE_TABLE[(trip ? (val & 0x3F) : 64)];
        	val >>= 6;
        	out[index+1] = ENCODE_TABLE[val & 0x3F];
        	val >>= 6;
        	out[index] = ENCODE_TABLE[val & 0x3F];
    	}

    	return out;
    }
    
}
