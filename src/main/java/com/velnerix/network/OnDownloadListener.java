/*
 * Download outcome callbacks: the saved file or a bare failure.
 */
package com.velnerix.network;

import java.io.File;

public interface OnDownloadListener {

    void onSuccess(File file);

    void onfailure();
}
