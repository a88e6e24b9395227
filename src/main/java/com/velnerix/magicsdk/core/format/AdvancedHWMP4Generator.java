package com.velnerix.magicsdk.core.format;

/**
 * The looping (clip-recording) kind of HWMP4Generator. MediaMuxer can't cut clips out of a file it
 * is still writing, so clip requests are refused here too and it records like HWMP4Generator.
 */
public class AdvancedHWMP4Generator extends HWMP4Generator {
}
