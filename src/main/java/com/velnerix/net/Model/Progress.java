package com.velnerix.net.Model;

/**
 * Upload or download progress passed to ProgressListener and UIProgressListener.
 */
public class Progress {
}
