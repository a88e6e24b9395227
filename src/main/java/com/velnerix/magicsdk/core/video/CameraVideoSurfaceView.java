package com.velnerix.magicsdk.core.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.velnerix.magicsdk.core.Size;
import com.velnerix.magicsdk.core.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * 使用GLSurfaceView来展示视频源（相机）。
 *
 */
public class CameraVideoSurfaceView extends GLSurfaceView implements
		GLSurfaceView.Renderer{
    /**
     * 使用前置摄像头
     */
    public final static int CAMERA_FACING_FRONT = 1;
    /**
     * 使用后置摄像头
     */
    public final static int CAMERA_FACING_BACK = 0;
	
	/**
	 * Applied both to this view's GL context and to the video source, so both use the same ES
	 * version.
	 */
	private static final int EGLContextClientVersion = 2;
	private static final Log _log = Log.getLog("CameraVideoSurfaceView");
	
	private int cameraFacing;

	private EGL10 egl;
	
	private boolean surfaceHasCreated = false;
	private boolean needUpdateInSurfaceChange = true;

	private CameraVideoSource videoSource;
	
	private Size videoSize;
	
	public CameraVideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraVideoSurfaceView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// Must come before setRenderer, because GLSurfaceView rejects a client version change once
		// a renderer is set.
		setEGLContextClientVersion(EGLContextClientVersion);
		_log.i("init");
		
		// The view is its own renderer, so all Renderer callbacks below run on the GL thread.
		setRenderer(this);
	}
	
	/**
	 * 切换摄像头
	 * 
     * <p>必须在 {@link #startVideoSource(Size, int, int)} 之后（即一次 {@link #startVideoSource(Size, int, int)} 到 {@link #stopVideoSource()} 之间）调用
     * 
	 * @param cameraFacing
	 * 必须为 {@link #CAMERA_FACING_BACK} 或 {@link #CAMERA_FACING_FRONT}
	 * 
	 * @throws IllegalArgumentException 
     *  <ul><li>cameraFacing 不合法</li></ul>
	 */
	public void switchCameraFacing(int cameraFacing) throws IllegalArgumentException {
		if (cameraFacing != CAMERA_FACING_BACK && cameraFacing != CAMERA_FACING_FRONT) {
			throw new IllegalArgumentException("invalid cameraFacing");
		}
		
		if (videoSource != null) {
			videoSource.switchCamera(cameraFacing);
		}
	}
	
	/**
	 * 切换摄像头
     * <p>必须在 {@link #startVideoSource(Size, int, int)} 之后（即一次 {@link #startVideoSource(Size, int, int)} 到 {@link #stopVideoSource()} 之间）调用
     * <p>该函数会在摄像头{@link #CAMERA_FACING_BACK} 和 {@link #CAMERA_FACING_FRONT}之间切换。
	 *
	 */
	public void switchCamera() {
		if (videoSource != null) {
			videoSource.switchCamera();
		}
	}
	
	/**
	 * 设置预览视频旋转角度。
     * <p>必须在 {@link #startVideoSource(Size, int, int)} 之后（即一次 {@link #startVideoSource(Size, int, int)} 到 {@link #stopVideoSource()} 之间）调用
     * <p>该设置只能旋转硬件摄像头传回来的画面。
	 * @param previewRotation 必须为 0,90,180,270
	 */
	public void setPreviewRotation(int previewRotation) throws IllegalArgumentException {
        if (previewRotation != 0
                && previewRotation != 90
                && previewRotation != 180
                && previewRotation != 270) {
            throw new IllegalArgumentException("invalid previewRotation");
        }

        if (videoSource != null) {
			videoSource.setPreviewRotation(previewRotation);
		}
	}
	
	
	/**
	 * 启动视频数据源。
	 *
	 * @param videoSize 指定视频源宽度和高度，取决于你使用的摄像头分辨率，要是填写过大的数据，后面会被裁剪。
     *
	 * @param previewRotation 预览视频画面的旋转角度，必须为 0,90,180,270
	 * 该设置只能旋转硬件摄像头传回来的画面。
	 * 
	 * @param cameraFacing 使用前置摄像头，后置摄像头，必须为 {@link #CAMERA_FACING_BACK} 或 {@link #CAMERA_FACING_FRONT}
     *
     * <p>必须在 {@link #stopVideoSource()} 之后调用
	 * @return 返回创建的视频源对象
     *
	 * @throws RuntimeException 
	 * 没有调用 {@link #stopVideoSource()} 结束上次的视频源
     *
	 * @throws IllegalArgumentException 
	 *  <ul>
	 *  <li> videoSize 为 null 或者 <= 0</li>
	 *  <li> previewRotation 非法</li>
	 *  <li> cameraFacing 非法</li>
	 *  </ul>
	 */
	public VideoSource startVideoSource(Size videoSize, int previewRotation, int cameraFacing) throws RuntimeException, IllegalArgumentException{
		if (videoSize == null || videoSize.width <= 0 || videoSize.height <= 0) {
			_log.e("createVideoSource, invalid videoSize");
			throw new IllegalArgumentException("invalid videoSize");
		}
		if (previewRotation != 0
				&& previewRotation != 90
				&& previewRotation != 180
				&& previewRotation != 270) {
			throw new IllegalArgumentException("invalid previewRotation");
		}
		if (cameraFacing != CAMERA_FACING_BACK && cameraFacing != CAMERA_FACING_FRONT) {
			throw new IllegalArgumentException("invalid cameraFacing");
		}
		// Only one source at a time. stopVideoSource clears the field only when its queued event
		// runs, so a start right after a stop can still land here.
		if (videoSource != null) {
			throw new RuntimeException("invalid state, videoSource is not null, stop it before start a new one");
		}

		this.cameraFacing = cameraFacing;
		
		this.videoSize = new Size(videoSize);
		videoSource = CameraVideoSource.createInstance(previewRotation, cameraFacing);
				
		// Starting needs the GL thread's current EGL context, so it is queued there. Without a
		// surface yet, onSurfaceCreated starts it instead.
		if (surfaceHasCreated) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!videoSource.isRunning()) {
						startVideoSourceInt();
					}
				}
			});
		}
		
		return videoSource;
	}
	
	/**
	 * 停止视频数据源
	 */
	public void stopVideoSource() {
		// Teardown runs on the GL thread, so getVideoSource keeps returning the old object until
		// this event has run.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				stopVideoSourceInt();
			}
		});
	}
	
	/**
	 * 请求变更视频输出尺寸。
     * <p>必须在 {@link #startVideoSource(Size, int, int)} 之后（即一次 {@link #startVideoSource(Size, int, int)} 到 {@link #stopVideoSource()} 之间）调用
	 * @param videoSize 指定视频源宽度和高度，取决于你使用的摄像头分辨率，要是填写过大的数据，后面会被裁剪。
	 * @throws IllegalArgumentException 
	 * 
	 *  <ul><li>videoSize 为 null 或者 <= 0</li></ul>
	 */
	public void requestChangeVideoSize(final Size videoSize) throws IllegalArgumentException {
		//1.检查videoSize参数,抛出异常,退出函数
		if (videoSize == null || videoSize.width <= 0 || videoSize.height <= 0) {
			_log.e("createVideoSource, invalid videoSize");
			throw new IllegalArgumentException("invalid videoSize");
		}
		
		//2.在 GLSurfaceView 线程队列中执行函数
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// A request that reaches the GL thread after a stop is dropped. The stored size is
				// updated too, so a later startVideoSourceInt uses it.
				if (videoSource != null) {
					videoSource.requestChangeSize(videoSize);
					CameraVideoSurfaceView.this.videoSize = new Size(videoSize);
				}
			}
		});
	}

	/**
	 * 获取前一次 {@link #startVideoSource(Size, int, int)} 所返回的视频源对象，该对象在 {@link #startVideoSource(Size, int, int)} 或者 {@link #stopVideoSource()} 之后会变成无效对象。
	 * Gets the video source object returned by the previous {@link #startVideoSource(Size, int, int)}.
	 *
	 * <p>在 {@link #startVideoSource(Size, int, int)} 之后（即一次 {@link #startVideoSource(Size, int, int)} 到 {@link #stopVideoSource()} 之间）调用才有效，否则返回 null
	 * @return VideoSource or null
	 */
	public VideoSource getVideoSource() {
		return videoSource;
	} 
	
	private void startVideoSourceInt() {
		if (videoSource != null && !videoSource.isRunning()) {
			videoSource.setEGLContextClientVersion(EGLContextClientVersion);
			// Must run on the GL thread, where the current context is this view's context, which
			// the source shares.
			videoSource.setSharedEGLContext(egl().eglGetCurrentContext());
			if (!videoSource.start(videoSize)) {
				_log.e("failed in CameraVideoSource.start");
			} else {
				_log.i("CameraVideoSource.start()");
				// Before layout the view has no size, and onSurfaceChanged starts the camera
				// later.
				if (getWidth() > 0 && getHeight() > 0) {
					videoSource.startCamera(getWidth(), getHeight());
				}
			}
		}
	}
	
	/**
	 * The camera is stopped before the source is stopped and destroyed. Clearing the field lets
	 * startVideoSource accept a new source.
	 */
	private void stopVideoSourceInt() {
		if (videoSource != null) {
			videoSource.stopCamera();
			videoSource.stop();
			videoSource.destroy();
			videoSource = null;
		}	
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLSurfaceVideoSource.addCurrentToExcludeThread();
		
		// Runs for each new GL surface. A source created before the surface was ready starts here.
		if (videoSize != null && videoSource != null && !videoSource.isRunning()) {
			startVideoSourceInt();
		}
		
		surfaceHasCreated = true;
	}
	
	private EGL10 egl() {
		if (this.egl == null) {
			this.egl = (EGL10) EGLContext.getEGL();
		}
		return this.egl;
	}

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
		_log.i("onSurfaceChanged, %dx%d", width, height);
		if (videoSource != null) {
			// Covers a source not yet started and a camera stopped by surfaceDestroyed or onPause.
			// startCamera gets the view size, not the passed surface size.
			if (!videoSource.isRunning()) {
				startVideoSourceInt();
			} else if (videoSource.isCameraStoped()) {
				videoSource.startCamera(getWidth(), getHeight());
			}
		
			// When cleared through setNeedUpdateInSurfaceChange, surface size changes are not
			// forwarded to the source.
			if (needUpdateInSurfaceChange) {
				videoSource.onPreviewSurfaceChanged(width, height);
			}
		}
	}
    
    /**
     * 设置是否在 {@link #onSurfaceChanged(GL10, int, int)} 中更新视频源尺寸
     * @param needUpdate
     */
    public void setNeedUpdateInSurfaceChange(boolean needUpdate) {
    		needUpdateInSurfaceChange = needUpdate;
    }

	@Override
	public void onDrawFrame(GL10 gl) {
		if (videoSource != null) {
			videoSource.drawFrame(gl);
		}
	}

    
    @Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		
		CameraVideoSource source = videoSource;
		if (source != null) {
			// 应该放到GLSurfaceView线程中执行
			source.stopCamera();
		}
	}
    
    @Override
    public void onResume() {
    		super.onResume();
    		
    		// Before the first surface exists, onSurfaceCreated and onSurfaceChanged start the
    		// camera instead.
    		CameraVideoSource source = videoSource;
    		if (surfaceHasCreated && source != null) {
			source.startCamera(getWidth(), getHeight());
		}
    }

    @Override
    public void onPause() {
    		CameraVideoSource source = videoSource;
    		if (source != null) {
        		source.stopCamera(); // stop must call in ui thread, otherwise, it can't be called in surfaceDestroyed
        }
    	
		// The camera is stopped first, while the GL thread still runs, and only then is the GL
		// thread paused.
		super.onPause();
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		_log.i("surfaceCreated");
    	super.surfaceCreated(holder);
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
    		_log.i("onWindowVisibilityChanged");
		super.onWindowVisibilityChanged(visibility);
	}
}
