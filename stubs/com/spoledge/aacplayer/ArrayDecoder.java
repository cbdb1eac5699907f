// Stand-in for the com.spoledge.aacplayer library, which no registry serves.
package com.spoledge.aacplayer;

public class ArrayDecoder {
	public static final int DECODER_AAC = 1;

	/** Bits dos decodificadores disponíveis: só AAC, pelo JAAD. */
	public static int getFeatures() {
		return DECODER_AAC;
	}
}
