/*
 * Draws a robot cleaner's track onto a translucent SurfaceView layered above other views. Callers
 * pass the path points, the outline points and a finished flag through the setters, then call
 * drawTrack. drawTrack starts a background thread that clears the surface and fills and strokes
 * the outline. It then strokes the track in white, marks the first point with a start icon, and
 * marks the last point with an end icon once cleaning is finished. Draws share one lock because
 * the Path and Paint objects are reused.
 */
package net.alnetro.lexy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RobotCleanerTrackPoint;

/**
 * 绘制清扫轨迹界面
 */
public class CleanTrackView extends SurfaceView implements SurfaceHolder.Callback{
	
	private Path contentPath, outlinePath, outlineFillPath;
	private Paint paint;
	private SurfaceHolder holder;
	private List<RobotCleanerTrackPoint> trackPoints = new ArrayList<>();	// 轨迹点集合
	private List<RobotCleanerTrackPoint> contentPoints, outlinePoints;
	private boolean destroyed;
	private float progress = 0;
	/**
	 * Guards the shared paths, paint and point lists, so that overlapping drawTrack calls run one
	 * after another instead of mixing their path segments.
	 */
	private Object lock = new Object();
	private Bitmap startBitmap, endBitmap, chargingBitmap;
	private boolean cleanFinished;
	
	public CleanTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this constructor registers the holder callback and creates the paint, paths, lists and
	 * bitmaps that the draw thread reads.
	 */
	public CleanTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = this.getHolder();
		holder.addCallback(this);
		this.setZOrderOnTop(true);
		// Makes the surface translucent so that cleared pixels show the views beneath it.
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		contentPath = new Path();
		outlineFillPath = new Path();
		outlinePath = new Path();
		contentPoints = new ArrayList<>();
		outlinePoints = new ArrayList<>();
		startBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.btn_start);
		endBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.btn_end);
		chargingBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.btn_charging);
	}
	
	public CleanTrackView(Context context) {
		super(context);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("view", "surfaceChanged width=" + width + " height=" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		destroyed = true;
	}
	
	private void drawTrackAsync(final DrawFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("CleanTrackView", "Draw Track Thread Start!");
				synchronized (lock) {
				// Paths keep their segments between calls, so they are reset first; otherwise each
				// redraw would add to the old track.
				resetPaths();
				Canvas canvas = holder.lockCanvas();
				// lockCanvas can return null while the surface is not ready; in that case nothing
				// is drawn and the listener is not called.
				if (canvas != null) {
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					// Only contentPoints is checked, so outlinePoints must hold at least one point
					// whenever contentPoints is non-empty.
					if (null != contentPoints && contentPoints.size() > 0) {
						 // 绘制轨迹覆盖范围
						outlineFillPath.moveTo(outlinePoints.get(0).x, outlinePoints.get(0).y);
						for (RobotCleanerTrackPoint point : outlinePoints) {
							outlineFillPath.lineTo(point.x, point.y);
						}
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setColor(getResources().getColor(R.color.outline_bg));
						canvas.drawPath(outlineFillPath, paint);
						
						// 绘制轨迹覆盖范围轮廓
						outlinePath.moveTo(outlinePoints.get(0).x, outlinePoints.get(0).y);
						for (RobotCleanerTrackPoint point : outlinePoints) {
							outlinePath.lineTo(point.x, point.y);
						}
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(getResources().getColor(R.color.outline));
						canvas.drawPath(outlinePath, paint);
						
						// 绘制清扫轨迹
						contentPath.moveTo(contentPoints.get(0).x, contentPoints.get(0).y);
						for (RobotCleanerTrackPoint point : contentPoints) {
							contentPath.lineTo(point.x, point.y);
						}
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(Color.WHITE);
						canvas.drawPath(contentPath, paint);
						
						// Centers the icon on the point: a 40-pixel-wide bitmap at x=100 has its
						// left edge at 80. Odd sizes round down, so a width of 41 also gives 80.
						canvas.drawBitmap(startBitmap, contentPoints.get(0).x - startBitmap.getWidth()/2, 
								contentPoints.get(0).y - startBitmap.getHeight()/2, null);
						
						if (cleanFinished) {
							canvas.drawBitmap(endBitmap, contentPoints.get(contentPoints.size()-1).x - endBitmap.getWidth()/2, 
									contentPoints.get(contentPoints.size()-1).y - endBitmap.getHeight()/2, null);
						}
					}
					holder.unlockCanvasAndPost(canvas);
					if (null != listener) {
						// Runs on the background draw thread, not the UI thread.
						listener.onDrawFinished();
					}
				}
				}
			}
		}).start();
	}

	private void resetPaths() {
		contentPath.reset();
		outlineFillPath.reset();
		outlinePath.reset();
	}
	
	
	public void drawTrack(DrawFinishedListener listener) {
		drawTrackAsync(listener);
	}

	/**
	 * Keeps the caller's list itself, so the draw thread draws whatever the list holds when it
	 * runs.
	 */
	public void setContentPoints(List<RobotCleanerTrackPoint> contentPoints) {
		this.contentPoints = contentPoints;
	}
	public void setOutlinePoints(List<RobotCleanerTrackPoint> outlinePoints) {
		this.outlinePoints = outlinePoints;
	}
	
	/**
	 * When true, the next draw also places the end icon at the last track point.
	 */
	public void setCleanFinished(boolean cleanFinished) {
		this.cleanFinished = cleanFinished;
	}
	
	public static interface DrawFinishedListener {
		void onDrawFinished();
	}
}
