package com.velnerix.widget.video;

import android.content.Context;

/**
 * VideoView that draws on a TextureView (Android 4.0 and above), so it can move and scroll with a list.
 */
public class VideoTextureView extends VideoView {
    public VideoTextureView(Context context) {
        super(context, true);
    }
}
