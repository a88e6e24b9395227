package com.velnerix.magicsdk.core.encoder.h264;

/**
 * The OpenH264 decoder type. This build ships one native H.264 decoder, SimpleH264Decoder's, and
 * uses it for this type too.
 */
class OpenH264Decoder extends SimpleH264Decoder {
}
