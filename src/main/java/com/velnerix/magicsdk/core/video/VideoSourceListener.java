package com.velnerix.magicsdk.core.video;

import java.nio.ByteBuffer;

/**
 * Callbacks from a VideoSource. Capture errors can arrive at any time, because the camera may be
 * taken by another app.
 */
public interface VideoSourceListener {
	/**
	 * 当有视频数据捕获时回调
	 * 
	 * @param source 视频数据源
	 * @param picture 视频图像数据
	 * @param w 视频图像数据宽度
	 * @param h 视频图像数据高度
	 * @param textures 视频纹理
	 * @param textureWidth 纹理宽度
	 * @param textureHeight 纹理高度
	 * @return  true 表示使用该帧数据，false 则不使用该帧数据
	 */
	boolean onVideoFrame(VideoSource source, ByteBuffer picture, int w, int h, int[] textures, int textureWidth, int textureHeight);
	
	/**
	 * 当视频数据捕获失败时回调。
	 * 由于相机设备为非独占设备，所以你的应用可能会随时遇到捕获视频数据失败的问题。
	 * 
	 * @param source 
	 * @param errorCode
	 * {@link VideoSource#ERROR_FAILED_TO_OPEN_CAMERA} 捕获视频数据失败，无法打开相机（Sources 是 {@link CameraVideoSource} 时返回该错误码），你可以提示用户，现在有其他应用正在使用相机设备
	 * 
	 */
	void onVideoFrameCaptureError(VideoSource source, int errorCode);
}
