package com.velnerix.widget.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velnerix.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Transparent SurfaceView that scrolls text right to left. Each frame is drawn into an off-screen
 * bitmap and then copied to the surface in one post.
 */
public class BulletScreenView extends SurfaceView {
	private static final String TAG = "BulletScreenView";
	private static final int Text_Max_Size = 30;
	private static final int Text_Min_Size = 20;
	private static final float Text_Max_Speed = 0.03f;
	private static final float Text_Min_Speed = 0.015f;
	private static final long NSEC_PER_MSEC = 1000000L;
	private static final int[] Text_Colors = { 0xFFFFFFFF, // White
			Color.parseColor("#3eb5d6"), // blue
			Color.parseColor("#fac293"),
	};
	private Random rnd;
	private volatile boolean isStop;
	private volatile int stopWait = 0;
	private volatile boolean isPaused;
	private volatile boolean destroyed = false;
	private List<TextInfo> texts = new ArrayList<TextInfo>();

	private int width, height;

	private Timer drawTimer;
	private Paint paint;

	private Bitmap memBitmap;
	private Canvas memCanvas;

	private Context mContext;

	public BulletScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public BulletScreenView(Context context) {
		this(context, null);
	}

	public BulletScreenView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		getHolder().addCallback(shCallback);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		isStop = false;
		isPaused = false;
	}

	private void create() {
		paint = new Paint();
		destroyed = false;
		if (drawTimer == null) {
			drawTimer = new Timer();
			// 1000 / 25 = 40 ms, about 25 frames per second. The first frame runs 1 s after the
			// surface is created.
			final long drawInterval = 1000 / 25;
			drawTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!destroyed) {
						// After stop(), frames keep running while stopWait > 0. That lets one
						// cleared frame be posted, because draw() decrements stopWait on each
						// stopped frame.
						if (isStop && stopWait <= 0) {
							return;
						}
						if (isPaused) {
							return;
						}
						if (getVisibility() != View.VISIBLE) {
							return;
						}
						draw();
					}
				}
			}, 1000, drawInterval);
		}
	}

	private synchronized void sizeChanged(int w, int h) {
		width = w;
		height = h;
		memBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		memCanvas = new Canvas(memBitmap);
	}

	private void destroy() {
		// destroyed is set under the holder lock, and doDraw() checks it under the same lock, so
		// no canvas is locked on a surface being torn down.
		synchronized (getHolder()) {
			destroyed = true;
		}
		drawTimer.cancel();
		drawTimer = null;
	}

	// 结果表示是否响应该操作
	public boolean putText(String text) {
		if (isStop) {
			return false;
		}
		if (isPaused) {
			return false;
		}
		// The timer thread iterates this list in draw(), so every access holds its monitor.
		synchronized (texts) {
			texts.add(new TextInfo(text, this.getContext()));
		}
		return true;
	}

	public void pause() {
		isPaused = true;
	}

	public void resume() {
		isPaused = false;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void start() {
		isStop = false;
	}

	public void stop() {
		isStop = true;
	}

	private SurfaceHolder.Callback shCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			create();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			sizeChanged(width, height);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			destroy();
		}
	};

	private boolean lastAtTop = false;

	private class TextInfo {
		public String text;
		public float x, y;
		public float size;
		public float speed;
		public int color;
		public float textWidth;
		public boolean atTop;

		public TextInfo(String str, Context context) {
			text = str;
			int posIdx = rnd.nextInt(Text_Colors.length);
			color = Text_Colors[posIdx];
			size = rnd.nextInt(Text_Max_Size - Text_Min_Size + 1) + Text_Min_Size;
			size = AndroidUtils.dip2px(context, size);
			x = 0f;
			// y is a fraction of the height from 0.08 up to about 0.41. atTop alternates, so
			// consecutive texts go near the top and near the bottom.
			y = (float) rnd.nextDouble() / 3 + 0.08f;
			atTop = lastAtTop;
			lastAtTop = !lastAtTop;
			// Speed is the fraction of the width moved per frame, 0.015 to 0.03. At 40 ms per
			// frame, crossing the width takes about 1.3 to 2.7 s.
			speed = (float) rnd.nextDouble()
					* (Text_Max_Speed - Text_Min_Speed) + Text_Min_Speed;
			textWidth = -1f;
		}
	}

	private boolean drawText(TextInfo ti) {
		paint.setColor(ti.color);
		paint.setTextSize(ti.size);
		paint.setTextAlign(Paint.Align.LEFT);

		if (!isPaused) {
			ti.x += ti.speed;
		}
		// ti.x counts from the right edge: 0 starts the text at the right edge, and 1 puts its
		// start at the left edge.
		float x = width - ti.x * width, y = height * ti.y;
		if (ti.atTop == false) {
			y = height - y;
			if (y + ti.size > height) {
				y -= ti.size;
			}
		}
		memCanvas.drawText(ti.text, x, y, paint);
		if (ti.textWidth < 0) {
			ti.textWidth = paint.measureText(ti.text);
		}
		// The text is done once its right end is more than 10 px past the left edge. Its width is
		// measured once, with the size set above.
		return x < -1 * ti.textWidth - 10;
	}

	private synchronized void draw() {
		memBitmap.eraseColor(0);
		memCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		if (!isStop) {
			synchronized (texts) {
				if (texts.size() > 0) {
					// The index advances only when nothing was removed, because removal shifts the
					// next text into slot i.
					for (int i = 0; i < texts.size();) {
						if (drawText(texts.get(i))) {
							texts.remove(i);
						} else {
							i++;
						}
					}
					stopWait = 1;
				} else {
					// With no texts, nothing is posted and the surface keeps its last frame.
					return;
				}
			}
		} else {
			stopWait--;
		}
		if (!destroyed) {
			Surface s = getHolder().getSurface();
			if (s != null && s.isValid()) {
				doDraw();
			}
		}
	}

	private void doDraw() {
		synchronized (getHolder()) {
			if (!destroyed) {
				Surface s = getHolder().getSurface();
				if (s == null || !s.isValid()) {
					return;
				}
				Canvas canvas = null;
				try {
					canvas = getHolder().lockCanvas();
					if (canvas != null) {// 绘制背景依次活动图画到虚拟画布，然后一次绘制到canvas
						// The surface is transparent, so it is cleared first to keep earlier
						// frames from showing through.
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						canvas.drawBitmap(memBitmap, 0, 0, null);
					}
				} finally {
					if (canvas != null) {
						try {
							getHolder().unlockCanvasAndPost(canvas);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
}
