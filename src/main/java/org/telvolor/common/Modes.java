/*
 * Parallel lookup tables of 25 entries each, indexed the same way: a span value, a layer character
 * and a preview count per index. `LAYER_CHARS` lists the eight distinct layer characters in order,
 * and `LAYER_ATOM_CHAR` is the layer of the last index.
 */
package org.telvolor.common;

public class Modes
{
	/**
	 * Each span is a power of four matched to its layer character: `'1'` is 4^7 = 0x4000, `'3'` is
	 * 4^6, down to `'f'` at 4^0 = 1. The position in `LAYER_CHARS` is k, and the span is 4^(7−k).
	 */
	static public final int[] SPANS = {
		0x4000, 0x4000, 0x4000, 0x4000, // 1,1,1,1
		0x1000, 0x1000, 0x0400, 0x0400, // 3,3,5,5
		0x0100, 0x0100, 0x0040, 0x0040, // 7,7,9,9
		0x0010, 0x0010, 0x0004, 0x0004, // b,b,d,d
		0x0001, 0x0001, 0x0001, 0x0001, // f,f,f,f
		0x0001, 0x0001, 0x0001, 0x0001, // f,f,f,f
		0x0001, // f
	};

	static public final char[] LAYERS = {

	'1', '1', '1', '1', // 1,1,1,1
			'3', '3', '5', '5', // 3,3,5,5
			'7', '7', '9', '9', // 7,7,9,9
			'b', 'b', 'd', 'd', // b,b,d,d
			'f', 'f', 'f', 'f', // f,f,f,f
			'f', 'f', 'f', 'f', // f,f,f,f
			'f', // f
	};

	static public final char[] LAYER_CHARS = {
			'1', '3', '5', '7', '9', 'b', 'd', 'f'
	};

	/**
	 * `LAYERS[24]`, which is `'f'`.
	 */
	static public final char LAYER_ATOM_CHAR = LAYERS[SPANS.length - 1];

	// preview mode
	static public final int[] PREVIEWS = {
			1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 6, 8, 10, 10, 10, 10, 10
	};
}
