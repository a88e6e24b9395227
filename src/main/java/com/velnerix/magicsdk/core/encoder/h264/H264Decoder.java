/*
 * Base type for H.264 decoders, with a static factory that maps a type code to an implementation;
 * each subclass provides open, decode and close.
 */
package com.velnerix.magicsdk.core.encoder.h264;

public abstract class H264Decoder {
	/** default, resolved to DECODER_SIMPLE */
	public static final int DECODER_DEFAULT = 0;
	
	/** no decoder instance is created for this type */
	public static final int DECODER_ANDRID = 255;
	
	/** SimpleH264Decoder */
	public static final int DECODER_SIMPLE = 1;
	
	/** HeavyH264Decoder */
	public static final int DECODER_FFMPEG = 2;
	
	/** OpenH264Decoder */
	public static final int DECODER_OPENH264 = 3;
	
	public abstract boolean open(int w, int h);
	public abstract void close();
	public abstract int decode(byte[] in, int size, byte[] out);
	
	/**
	 * Type 0 is turned into DECODER_SIMPLE. Any code not listed also gets a SimpleH264Decoder, and
	 * DECODER_ANDRID returns null, so callers must check for null.
	 */
	public static H264Decoder getInstance(int type) {
		if (type == 0)
			type = DECODER_SIMPLE;
		
		H264Decoder dec = null;
		switch (type) {
		case DECODER_ANDRID:
			dec = null;
			break;
		case DECODER_OPENH264:
			dec = new OpenH264Decoder();
			break;
		case DECODER_FFMPEG:
			dec = new HeavyH264Decoder();
			break;
		case DECODER_SIMPLE:
		default:
			dec = new SimpleH264Decoder();
			break;
		}
		return dec;
	}
}
