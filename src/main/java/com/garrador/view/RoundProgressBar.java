/*
 * Draws a circular progress ring on a SurfaceView from a background thread. The constructor reads
 * colours and ring width from resources and prepares two stroke paints, one for the full ring and
 * one for the progress arc. surfaceCreated derives the ring geometry from the view width and
 * starts a DrawLoop thread that repaints continuously while isProgressRunnable is true.
 * surfaceDestroyed clears that flag so the loop ends. Callers move the arc through setProgress,
 * and the loop reads the value on each frame.
 */
package com.garrador.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.garrador.utils.FileUtils;

/**
 * 自定义圆形进度条
 */
public class RoundProgressBar extends SurfaceView implements SurfaceHolder.Callback {

	private Paint paintOut;// 圆的画笔属性
	private Paint paintProgress;

	private int roundColor;// 圆环颜色
	private int roundProgressColor;// 圆环进度颜色
	private float roundWidth;// 圆环的宽度
	private int max;// 进度的最大值
	private int progress;
	private int centre; // 获取中心点坐标
	private int radius; // 获取半径
	private RectF rect;// 用于定义的圆弧的形状和大小的界限
	private int colorForBg;// 背景色
	
	public static final int STROKE = 0;
	public static final int FILL = 1;
	/**
	 * Volatile because the UI thread writes it in the surface callbacks while the draw thread
	 * reads it on every loop pass.
	 */
	private volatile boolean isProgressRunnable;
	
	private SurfaceHolder mSurfaceHolder;

	public RoundProgressBar(Context context) {
		this(context, null);
		
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		// Media-overlay Z order places this surface above ordinary SurfaceViews in the same
		// window.
		this.setZOrderMediaOverlay(true);
		paintOut = new Paint();
		paintProgress = new Paint();
		Resources res = context.getResources();
		// 从资源中获取颜色和宽度
		roundColor = res.getColor(FileUtils.getResIdByTypeAndName("color", "htjc_round_color"));
		roundProgressColor = res.getColor(FileUtils.getResIdByTypeAndName("color", "htjc_progress_color"));
		WindowManager mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		mWm.getDefaultDisplay().getMetrics(metric);
		// The integer resource is multiplied by the display density, e.g. 4 at density 2.0 gives a
		// ring 8 px wide.
		roundWidth = res.getInteger(FileUtils.getResIdByTypeAndName("integer", "htjc_round_width"))*metric.density;
		// Progress is measured against 400 unless setMax changes it.
		max = 400;
		colorForBg = res.getColor(FileUtils.getResIdByTypeAndName("color","htjc_main_bg"));
		// 设置空心圆
		paintOut.setStyle(Paint.Style.STROKE);
		paintOut.setStrokeWidth(roundWidth);
		paintOut.setColor(roundColor); // 设置圆环的颜色
		paintOut.setAntiAlias(true); // 消除锯齿
		// 设置进度圆弧
		paintProgress.setStyle(Paint.Style.STROKE);
		paintProgress.setStrokeWidth(roundWidth);
		paintProgress.setColor(roundProgressColor); // 设置进度的颜色
		paintProgress.setAntiAlias(true); // 消除锯齿
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.setProgressRunnable(true);
		centre = getWidth() / 2; // 获取圆心的x坐标
		// Half the stroke is subtracted so the stroke stays inside the view: width 200 and ring
		// width 8 give centre 100, radius 96 and a rect from 4 to 196. The same centre is used for
		// x and y, so the ring occupies the top square whose side equals the width.
		radius = (int) (centre - roundWidth / 2); // 圆环的半径
		rect = new RectF(centre - radius, centre - radius, centre + radius,
				centre + radius); // 用于定义的圆弧的形状和大小的界限
		// One new draw thread is started each time the surface is created; it loops while
		// isProgressRunnable is true, until the surface is destroyed.
		new Thread(new DrawLoop()).start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.setProgressRunnable(false);
	}
	
	class DrawLoop implements Runnable {

		@Override
		public void run() {
			while (isProgressRunnable()) {
				try {
					// Each pass paints a whole frame: background, full ring, then the progress arc
					// starting at the top (-90 degrees) and sweeping clockwise.
					Canvas canvas = mSurfaceHolder.lockCanvas();
					canvas.drawColor(colorForBg);
					canvas.drawCircle(centre, centre, radius, paintOut);
					// Sweep uses integer arithmetic: progress 100 of max 400 gives 360*100/400 =
					// 90 degrees, a quarter ring.
					canvas.drawArc(rect, -90, 360 * progress / max, false,
                                   paintProgress);
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {

				}
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Thread.currentThread().getName();
	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 获取进度.需要同步
	 */
	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Values above max are clamped, e.g. 500 with max 400 stores 400; negative values are
		// rejected with an exception.
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;

		}
	}

	public int getCircleColor() {
		return roundColor;
	}

	/**
	 * The paint is updated directly, so the next frame of the draw loop already uses the new
	 * colour.
	 */
	public void setCircleColor(int circleColor) {
		this.roundColor = circleColor;
		paintOut.setColor(circleColor);
	}

	public int getCircleProgressColor() {
		return roundProgressColor;
	}

	public void setCircleProgressColor(int circleProgressColor) {
		this.roundProgressColor = circleProgressColor;
		paintProgress.setColor(circleProgressColor);
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	/**
	 * Only the paints change here; radius and rect were computed in surfaceCreated and keep the
	 * old width until the surface is created again.
	 */
	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
		paintOut.setStrokeWidth(roundWidth);
		paintProgress.setStrokeWidth(roundWidth);
	}

	public boolean isProgressRunnable() {
		return isProgressRunnable;
	}

	public void setProgressRunnable(boolean isProgressRunnable) {
		this.isProgressRunnable = isProgressRunnable;
	}

}
