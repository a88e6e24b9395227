/*
 * Single-method callback that receives Progress updates.
 */
package com.velnerix.net.listener;

import com.velnerix.net.Model.Progress;

public interface ProgressListener {

    void onProgress(Progress progress);

}
