package com.velnerix.bean;

import android.content.Intent;

import com.velnerix.magicsdk.core.format.VideoFormatter;

/**
 * What a start-recording message carries: the screen-capture permission intent, the output format
 * and the video being published.
 */
public class RecordParameterBean {
    public Intent intent;
    public VideoFormatter.VideoFormat format;
    public MediaBean event;

    public RecordParameterBean(Intent intent, VideoFormatter.VideoFormat format, MediaBean event) {
        this.intent = intent;
        this.format = format;
        this.event = event;
    }
}
