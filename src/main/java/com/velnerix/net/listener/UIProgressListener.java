/*
 * UI progress callbacks for start, update and finish that ProgressHandler subclasses invoke.
 */
package com.velnerix.net.listener;

import com.velnerix.net.Model.Progress;

public interface UIProgressListener {

    //需要显示ui的使用UIProgressListener
    void onUIProgress(Progress progress);

    void onUIStart();

    void onUIFinish();

}
