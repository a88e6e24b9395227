/*
 * Native-backed decoder: open stores the handle, decode passes the input and output arrays
 * straight to native code, and close frees the handle and zeroes it so a second close does
 * nothing.
 */
package com.velnerix.magicsdk.core.encoder.h264;

import com.velnerix.magicsdk.core.util.Log;

class SimpleH264Decoder extends H264Decoder {
	private Log log = Log.getLog("SimpleH264Decoder", 4);
	private long nativeCtx = 0;

	@Override
	public boolean open(int width, int height) {
		boolean ret = true;
		nativeCtx = nativeOpen(width, height);

		if (nativeCtx == 0) {
			log.e("failed in nativeInit");
			ret = false;
		}
		return ret;
	}

	@Override
	public void close() {
		if (nativeCtx != 0) {
			nativeClose(nativeCtx);
			nativeCtx = 0;
		}
	}

	@Override
	public int decode(byte[] inBuffer, int dataSize, byte[] outBuffer) {
		// Returns -1 before open, after close, or when open failed.
		if (nativeCtx == 0)
			return -1;

		return nativeDecode(nativeCtx, inBuffer, dataSize, outBuffer);
	}

	private native long nativeOpen(int width, int height);
	private native int nativeDecode(long nativeCtx, byte[] srcData,
			int srcSize, byte[] outBuffer);
	private native void nativeClose(long nativeCtx);
}
