/*
 * Shows an image file on a SurfaceView and lets the user pan it, pinch-zoom it and draw red
 * strokes over it, then export the image with the strokes. Each change or touch step starts a
 * short thread that locks the surface canvas and draws a frame in three layers: the tiled
 * background, then the image through mImageMatrix, then the strokes. The image is decoded with a
 * sample size cached per canvas size. mImageMatrix maps bitmap pixels to screen pixels and is
 * shared by the renderer, the touch handlers and the fling threads. Finished strokes are stored in
 * bitmap space through its inverse, so they follow later pans and zooms. When a drag or pinch
 * ends, an effect thread continues the motion with decelerating MotionFunction kinematics and
 * undoes any step that breaks the bounds checks.
 */
package com.galravo.fax2mail.UI.Components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galravo.fax2mail.R;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Acts as its own Runnable: each new Thread(this) renders one frame, and the effect threads call
 * run() directly on their own thread. renderLock guards the state the setters change and also a
 * whole frame, so a frame never sees a half-applied setter.
 */
public class FaxEditSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable, View.OnTouchListener {

	/**
	 * Minimum width and height, in screen pixels, of the part of the mapped image that must stay
	 * inside the canvas for a pan step to be kept.
	 */
	private static final int MIN_IMAGE_BOUNDS = 100;
	private static final int MINIMAL_SCALING_FACTOR = 1;
	/**
	 * Relative zoom per pinch step: 0.04 gives a factor of 1.04 to enlarge or 0.96 to shrink, and
	 * it is also the end value of a pinch fling.
	 */
	private static final float SCALE_FACTOR = 4/100f;

	/**
	 * NONE leaves the matrix as the user left it and FIT fits the image to the canvas.
	 * FIT_SCALE_DOWN fits only an image the canvas cannot hold, and FIT_SCALE_UP only one it can
	 * hold.
	 */
	public static enum ScaleType {
		NONE, FIT, FIT_SCALE_DOWN, FIT_SCALE_UP
	};

	/**
	 * PREVIEW pans and zooms, DRAW records strokes, and PREVIEW_FIXED reapplies scale type and
	 * gravity on every frame. In PREVIEW_FIXED one-finger touches neither pan nor draw, because
	 * the touch handler has no case for that state.
	 */
	public static enum SurfaceState {
		PREVIEW, DRAW, PREVIEW_FIXED
	}

	private SurfaceHolder mSurfaceHolder = null;
	private Context mContext = null;
	
	/**
	 * Caches the decode sample size per canvas size. The comparator looks only at width, then
	 * height, so two clip rects of equal size at different offsets count as one key.
	 */
	private TreeMap<Rect, Integer> mRectImageSampler =  new TreeMap<Rect, Integer>(new Comparator<Rect>() {
		@Override public int compare(Rect o1, Rect o2) {
			if(o1.width() == o2.width())
				return o1.height() - o2.height();
			
			return o1.width() - o2.width();
		}
	});
	
	private File mSourceFile = null;

	/**
	 * Taken by every setter and by render and renderToBitmap, so each frame reads one consistent
	 * set of source, scale, gravity, background and strokes.
	 */
	private final Object renderLock = new Object();

	// Canvas objects
	private Paint mCanvasPaint = null;
	/**
	 * Only stored here; its repeating shader is built in _initCanvas when the surface is created.
	 */
	private Bitmap mCanvasBg = null;
	
	// Image objects
	private Bitmap mImageBitMap = null;
	/**
	 * Maps decoded-bitmap pixels to canvas pixels. Pans, zooms, fits and gravity all edit this one
	 * matrix, and committed strokes are kept in its source space.
	 */
	private Matrix mImageMatrix = new Matrix();
	private Paint mImagePaint = null;
	
	// Drawing objects
	private Paint mDrawingPaint = null;
	/**
	 * Stroke width in bitmap pixels; on screen it is scaled by the matrix, so a width of 3 at a
	 * zoom of 2 draws 6 pixels wide.
	 */
	private int DEFAULT_DRAWING_STROKE_WIDTH = 3;
	/**
	 * Finished strokes in bitmap coordinates. mDrawingPath holds the stroke under the finger, in
	 * screen coordinates, until it is committed.
	 */
	private Vector<Path> mDrawingPathSet = new Vector<Path>();
	private Path mDrawingPath = null;

	/**
	 * Set at the start of every frame and read by the fit, gravity and bounds checks, so those
	 * work against the last rendered canvas size.
	 */
	private Rect canvasClipBounds = null;

	ITouchEventHandler mTouchEventHandler = null;
	/**
	 * False until surfaceCreated and again after surfaceDestroyed; setters only start a render
	 * thread while it is true.
	 */
	private boolean isSurfaceCreated = false;
	
	private int mGravity = Gravity.NO_GRAVITY;
	private ScaleType mScaleType = ScaleType.NONE;
	private SurfaceState mState = SurfaceState.PREVIEW;

	private TranslationPostMotionEffect mTranslationEffect = null;
	private ScalePostMotionEffect mScaleMotionEffect = null;
	
	/**
	 * Euclidean length of (dx, dy), used as the span between two fingers.
	 */
	private static float getPointsDistance( float dx, float dy) {
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Builds a scale effect centred on the given point and waits delay ms on the calling thread.
	 * It then sets the end value to plus or minus SCALE_FACTOR and starts the effect. The wait
	 * counts as the motion time, so a longer delay gives a slower velocity.
	 */
	private void executeTestScale(long delay, float holdPoint_X, float holdPoint_Y, boolean isEnlargeMode) {
		ScalePostMotionEffect localScaler = new ScalePostMotionEffect(5e-07f, 1.0f);
        localScaler.getMotionFunction().setStartValue(0f);
        localScaler.setCenterX(holdPoint_X);
        localScaler.setCenterY(holdPoint_Y);
        
		SystemClock.sleep(delay);
		localScaler.getMotionFunction().setEndValue(isEnlargeMode?SCALE_FACTOR:-SCALE_FACTOR);
        localScaler.start();
	}
	
	/**
	 * Midpoint of two coordinates, used as the pinch centre.
	 */
	private static float getMiddlePoint( float x1, float x2) {
		return x1 + (x2 - x1) / 2;
	}

	public FaxEditSurface(Context context) {
		super(context);
		_init(context, null);
	}

	public FaxEditSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context, attrs);
	}

	public FaxEditSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init(context, attrs);
	}

	/**
	 * Unlike the other setters it does not start a render; the new state takes hold on the next
	 * frame or touch.
	 */
	public void setState(SurfaceState state) {
		synchronized (renderLock) {
			this.mState = state;
		}
	}

	/**
	 * Each of these setters stores its value under renderLock and then starts a fresh render
	 * thread if the surface exists. Otherwise the value waits for the first frame that
	 * surfaceCreated starts.
	 */
	public void setScaleType(ScaleType scaleType) {
		synchronized (renderLock) {
			this.mScaleType = scaleType;
		}
		if (isSurfaceCreated)
			new Thread(FaxEditSurface.this).start();
	}

	public void setSourceFile(File file) {
		synchronized (renderLock) {
			this.mSourceFile = file;
		}
		if (isSurfaceCreated)
			new Thread(FaxEditSurface.this).start();
	}

	public void clearDrawing() {
		synchronized (renderLock) {
			this.mDrawingPathSet.clear();
		}
		if (isSurfaceCreated)
			new Thread(FaxEditSurface.this).start();
	}

	public void setGravity(int gravity) {
		synchronized (renderLock) {
			this.mGravity = gravity;
		}
		if (isSurfaceCreated)
			new Thread(FaxEditSurface.this).start();
	}

	public void setScaleAndGravity(ScaleType scaleType, int gravity) {
		synchronized (renderLock) {
			this.mScaleType = scaleType;
			this.mGravity = gravity;
		}
		if (isSurfaceCreated)
			new Thread(FaxEditSurface.this).start();
	}

	/**
	 * Decodes the resource and hands it to the Bitmap overload; a decode error is logged and the
	 * old background is kept.
	 */
	public void setBackgroundBitmap(int mCanvasBgRes) {
		try {
			setBackgroundBitmap(BitmapFactory.decodeResource(getResources(), mCanvasBgRes));
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to set background resource", e);
		}
	}

	/**
	 * Takes effect only when _initCanvas next builds the shader, which happens in surfaceCreated.
	 */
	public void setBackgroundBitmap(Bitmap mCanvasBg) {
		synchronized (renderLock) {
			this.mCanvasBg = mCanvasBg;
		}
	}

	private void _init(Context context, AttributeSet attrs) {
		this.mContext = context;
		this.mSurfaceHolder = this.getHolder();
		// RGB_565 matches the config renderToBitmap uses for the exported copy.
		this.mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		this.mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		this.mSurfaceHolder.addCallback(this);

		// Before ECLAIR only the single-pointer handler is used, since pinching needs the
		// pointer-index MotionEvent calls the other handler makes.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion < Build.VERSION_CODES.ECLAIR)
			mTouchEventHandler = new TouchEventHandler_AL4();
		else
			mTouchEventHandler = new TouchEventHandler_AL5_Plus();

		TypedArray a = null;
		if (attrs != null) {
			try {
				// Enum attributes are read as indices into values(), in the order background,
				// state, scale, gravity. An index out of range throws, and the catch logs it,
				// leaving the later attributes unread.
				a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FaxEditSurface, 0, 0);
				// Cached back ground bitmap
				setBackgroundBitmap(a.getResourceId(R.styleable.FaxEditSurface_tileBackground, -1));
				// Surface state
				setState(SurfaceState.values()[a.getInteger(R.styleable.FaxEditSurface_surfaceState, 0)]);
				// Scale
				setScaleType(ScaleType.values()[a.getInteger(R.styleable.FaxEditSurface_scaleType, 0)]);
				// Gravity
				mGravity = a.getInteger(R.styleable.FaxEditSurface_imageGravity, 0);
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE, "Unable to process type attributes", e);
			} finally {
				if (a != null)
					a.recycle();
			}
		}
	}

	/**
	 * Called from surfaceCreated before the first render thread starts, so the paints exist when a
	 * frame is drawn. Without a background bitmap, mCanvasPaint stays null and renderBackground
	 * draws nothing.
	 */
	private void _initCanvas() {
		// Create image paint
		mImagePaint = new Paint();
		mImagePaint.setAntiAlias(true);

		// Create drawing paint
		mDrawingPaint = new Paint();
		mDrawingPaint.setAntiAlias(true);
		mDrawingPaint.setColor(Color.RED);
		mDrawingPaint.setStyle(Paint.Style.STROKE);
		mDrawingPaint.setStrokeWidth(DEFAULT_DRAWING_STROKE_WIDTH);

		// iF canvas bg is set, assign it to canvas paint
		if (mCanvasBg != null) {
			// REPEAT on both axes tiles the bitmap over the whole canvas when drawPaint fills it.
			Shader mBgShader = new BitmapShader(mCanvasBg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			mCanvasPaint = new Paint();
			mCanvasPaint.setShader(mBgShader);
		}
	}

	/**
	 * The image is recycled and dropped, and decoded again on the next render. The background is
	 * kept, and _initCanvas makes its paint again when the surface is created again.
	 */
	private void _destroyCanvas() {
		if (mImageBitMap != null)
			mImageBitMap.recycle();
		mImageBitMap = null;

		mCanvasPaint = null;
	}

	/**
	 * Returns the bitmap's bounds mapped through mImageMatrix into canvas space, or an empty rect
	 * at the origin when no bitmap is decoded.
	 */
	private RectF getBitmapRectF() {
		RectF bitmapRect = new RectF(0, 0, 0, 0);
		if (mImageBitMap == null)
			return bitmapRect;

		mImageMatrix.mapRect(bitmapRect, new RectF(0, 0, mImageBitMap.getWidth(), mImageBitMap.getHeight()));
		return bitmapRect;
	}

	/**
	 * roundOut widens to whole pixels, so 10.2..99.6 becomes 10..100.
	 */
	private Rect getBitmapRect() {
		RectF  sourceRect = getBitmapRectF();
		Rect destRect = new Rect();
		sourceRect.roundOut(destRect);
		return destRect;
	}

	/**
	 * Runs on every frame before gravity. setScale replaces the whole matrix, dropping any pan,
	 * and gravity then positions the image again.
	 */
	private void correctImageMatrixForScaleType() {
		if (mImageBitMap == null)
			return;

		ScaleType correctedScale = mScaleType;
		Rect bitmapBounds = new Rect(0, 0, mImageBitMap.getWidth(),  mImageBitMap.getHeight());

		// The cases fall through deliberately: each FIT_* check either breaks or goes on to FIT.
		// Scale-down fits a bitmap that the canvas can't hold, scale-up one that it holds.
		switch (correctedScale) {
		case FIT_SCALE_DOWN:
			if (canvasClipBounds.contains(bitmapBounds))
				break;
			correctedScale = ScaleType.FIT;
		case FIT_SCALE_UP:
			if (correctedScale == ScaleType.FIT_SCALE_UP && !canvasClipBounds.contains(bitmapBounds))
				break;
			correctedScale = ScaleType.FIT;
		case FIT:
			// Example with a 1080x1920 canvas: a 540x1200 bitmap fits both ways, so factors 2 and
			// 1.6 give max 2 and a 1080x2400 image. A 2160x1200 bitmap is too wide, so factors 0.5
			// and 1.6 give min 0.5 and a 1080x600 image.
			float xFactor = (float) canvasClipBounds.width() / bitmapBounds.width();
			float yFactor = (float) canvasClipBounds.height() / bitmapBounds.height();
			if (canvasClipBounds.width() >= bitmapBounds.width() && canvasClipBounds.height() >= bitmapBounds.height())
				mImageMatrix.setScale(Math.max(xFactor, yFactor), Math.max(xFactor, yFactor));
			else
				mImageMatrix.setScale(Math.min(xFactor, yFactor), Math.min(xFactor, yFactor));
			break;
		default:
			break;
		}

		// Outside PREVIEW_FIXED the scale type is used once, so later frames keep the user's pans
		// and zooms instead of snapping back to the fit.
		if (mState != SurfaceState.PREVIEW_FIXED)
			mScaleType = ScaleType.NONE;
	}

	/**
	 * Shifts the mapped image by the offset that centres it on each axis whose center flag is set;
	 * NO_GRAVITY leaves the matrix alone.
	 */
	private void correctImageMatrixForGravity() {
		if (mGravity == Gravity.NO_GRAVITY)
			return;

		Rect drawMatrixRect = getBitmapRect();
		float dX = 0, dY = 0;
		// CENTER_HORIZONTAL and CENTER_VERTICAL are bit flags, and CENTER has both. Example: a
		// 1080-wide canvas and an 800-wide mapped image at x = 0 give dX = 140.
		if ((mGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL)
			dX = (canvasClipBounds.width() - drawMatrixRect.width()) / 2f - drawMatrixRect.left;

		if ((mGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL)
			dY = (canvasClipBounds.height() - drawMatrixRect.height()) / 2f - drawMatrixRect.top;

		mImageMatrix.postTranslate(dX, dY);

		// Gravity is cleared after one use for the same reason as the scale type, except in
		// PREVIEW_FIXED. The shift counts the image's current offset, so repeated renders stay
		// centered.
		if (mState != SurfaceState.PREVIEW_FIXED)
			mGravity = Gravity.NO_GRAVITY;
	}

	/**
	 * Runs on each render thread and also directly on the effect threads; any exception is logged
	 * and the frame is dropped.
	 */
	public void run() {
		try {
			Canvas mCanvas = mSurfaceHolder.lockCanvas();
			render(mCanvas);
			mSurfaceHolder.unlockCanvasAndPost(mCanvas);
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Failed to render: " + e);
		}
	}

	private void renderBackground(Canvas canvas) {
		if (mCanvasPaint != null)
			canvas.drawPaint(mCanvasPaint);
	}

	/**
	 * Decodes again only as the existing comment below describes, then applies the scale and
	 * gravity corrections and draws through the matrix. Any failure, such as a missing source
	 * file, is logged and the image is skipped for this frame.
	 */
	private void renderImage(Canvas canvas) {
		Rect mTempRect = new Rect();
		BitmapFactory.Options mBmpOpt = new BitmapFactory.Options();
		try {
			// The file is decoded again only when no bitmap is held or the canvas size is new. A
			// new size first reads bounds alone, then decodes with the cached sample size. Each
			// pass opens and closes a fresh stream because the bounds pass has used up the first.
			if (mImageBitMap == null || !mRectImageSampler.containsKey(canvasClipBounds)) {
				Bitmap tmpBmp = null;
				if(!mRectImageSampler.containsKey(canvasClipBounds)) {
					mBmpOpt.inJustDecodeBounds = true;
					try (InputStream in = prepareImageInputStream()) {
						tmpBmp = BitmapFactory.decodeStream(in, mTempRect, mBmpOpt);
					}
					// The cached sample size is never below 1.
					mRectImageSampler.put(canvasClipBounds, Math.max(Utils.calculateInSampleSize(mBmpOpt, canvasClipBounds), MINIMAL_SCALING_FACTOR));
				}
				mBmpOpt.inJustDecodeBounds = false;
				mBmpOpt.inSampleSize = mRectImageSampler.get(canvasClipBounds);
				if(tmpBmp != null)
					tmpBmp.recycle();
				try (InputStream in = prepareImageInputStream()) {
					mImageBitMap = BitmapFactory.decodeStream(in, mTempRect, mBmpOpt);
				}
			}

			correctImageMatrixForScaleType();
			correctImageMatrixForGravity();
			canvas.drawBitmap(mImageBitMap, mImageMatrix, new Paint());
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Error rendering image", e);
		}
	}

	/**
	 * The in-progress stroke is in screen coordinates, so its width is scaled by MSCALE_X to match
	 * committed strokes, which are drawn through the matrix at the base width. Example: a zoom of
	 * 1.5 and a width of 3 round to 5. skipMapping draws committed strokes in bitmap space for the
	 * export.
	 */
	private void renderDrawing(Canvas canvas, boolean skipMapping) {
		if (mDrawingPath != null) {
			float matrixValues[] = new float[9];
			mImageMatrix.getValues(matrixValues);
			int scaledDrawingStrokeWidth = Math.round(matrixValues[Matrix.MSCALE_X] * DEFAULT_DRAWING_STROKE_WIDTH);

            mDrawingPaint.setStrokeWidth(scaledDrawingStrokeWidth);
			canvas.drawPath(mDrawingPath, mDrawingPaint);
		}

		if (mDrawingPathSet.size() == 0)
			return;

		mDrawingPaint.setStrokeWidth(DEFAULT_DRAWING_STROKE_WIDTH);
		
		// setMatrix comes last on this canvas, so the background and image drawn earlier are
		// unaffected.
		if (!skipMapping)
			canvas.setMatrix(mImageMatrix);

		for (int i = 0; i < mDrawingPathSet.size(); i++) {
			if (mDrawingPathSet.get(i) != null) {
				canvas.drawPath(mDrawingPathSet.get(i), mDrawingPaint);
			}
		}
	}

	/**
	 * Starts a stroke at the touch point in screen coordinates; it is drawn but not committed
	 * until ACTION_UP.
	 */
	private void prepareNewDrawing(float x, float y) {
		if (mDrawingPathSet == null)
			mDrawingPathSet = new Vector<Path>();

		mDrawingPath = new Path();
		mDrawingPath.moveTo(x, y);
	}

	/**
	 * Appends a quadratic segment with the previous touch point as control point and the current
	 * one as end point.
	 */
	private void addPointToDrawing(float prevX, float prevY, float touchX, float touchY) {
		mDrawingPath.quadTo(prevX, prevY, touchX, touchY);
	}

	/**
	 * The path is added first and then transformed in place by the inverted matrix, so the stored
	 * stroke is in bitmap coordinates and follows later pans and zooms. Clearing mDrawingPath
	 * stops the screen-space pass in renderDrawing.
	 */
	private void commitLastPath() {
		mDrawingPathSet.add(mDrawingPath);
		// apply transformation
		Matrix mTempMatrix = new Matrix();
		mImageMatrix.invert(mTempMatrix);
		mDrawingPath.transform(mTempMatrix);

		// clear the current path
		mDrawingPath = null;
	}

	/**
	 * Holds renderLock for the whole frame. The clip bounds are taken first because the image
	 * corrections and bounds checks read them.
	 */
	private void render(Canvas canvas) {
		try {
			synchronized (renderLock) {
				canvasClipBounds = canvas.getClipBounds();
				renderBackground(canvas);
				renderImage(canvas);
				renderDrawing(canvas, false);
			}
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE, "Unable to render to canvas", e);
		}
	}

	/**
	 * Exports the decoded bitmap with committed strokes at the bitmap's own resolution. The copy
	 * is recycled whether compress succeeds or throws, and the return value is compress's.
	 */
	public boolean saveToStream(OutputStream os, Bitmap.CompressFormat format, int quality) throws IOException {
		Bitmap tmpBitmap = null;
		try {
			tmpBitmap = renderToBitmap();
			return tmpBitmap.compress(format, quality, os);
		} finally {
			if (tmpBitmap != null)
				tmpBitmap.recycle();
		}
	}

	/**
	 * Copies the decoded bitmap rather than the screen, so background, pan and zoom are left out.
	 * It needs a decoded image, and mImageBitMap is only set by a render.
	 */
	private Bitmap renderToBitmap() {
		Bitmap copy = null;
		synchronized (renderLock) {
			copy = mImageBitMap.copy(Bitmap.Config.RGB_565, true);
			Canvas mCanvas = new Canvas(copy);
			renderDrawing(mCanvas, true);
		}
		return copy;
	}

	/**
	 * Opens a new stream on each call; callers close it through try-with-resources.
	 */
	private InputStream prepareImageInputStream() throws IOException {
		return new FileInputStream(mSourceFile);
	}

	/**
	 * Keeps a pan only if the mapped image overlaps the canvas by at least 100 by 100 pixels.
	 * Example: an image dragged until only 80 pixels remain visible horizontally is rejected, and
	 * the caller restores the matrix.
	 */
	private boolean isValidTransfer() {
		Rect intersection = getBitmapRect();
		if (!intersection.setIntersect(intersection, canvasClipBounds))
			return false;
		
		if(intersection.width() < MIN_IMAGE_BOUNDS || intersection.height() < MIN_IMAGE_BOUNDS)
			return false;
		
		return true;
	}

	/**
	 * Returns true for a false argument. Callers pass true when a step shrinks the image, so
	 * shrinking stops once the mapped image would be smaller than the canvas in both height and
	 * width; enlarging is not limited here.
	 */
	private boolean isValidScale(boolean isEnlargeMode) {
		Rect bIntersection = getBitmapRect();
		if(!isEnlargeMode)
			return true;

		if(!(bIntersection.height() >= canvasClipBounds.height() || bIntersection.width() >= canvasClipBounds.width()))
			return false;
		
		return true;
	}

	/**
	 * Builds the paints before the first render thread and then attaches the touch listener.
	 * Setters start their own redraws only after the flag is set.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void surfaceCreated(SurfaceHolder holder) {
		_initCanvas();
		new Thread(FaxEditSurface.this).start();
		this.setOnTouchListener(this);
		isSurfaceCreated = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Releases the decoded image but keeps the sample-size cache; the next render decodes the file
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		_destroyCanvas();
		isSurfaceCreated = false;
	}

	// -------------------------------------------
	// Touch handling methods
	// -------------------------------------------

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public boolean onTouch(View v, MotionEvent event) {
		// Delegates to the handler picked in _init by SDK level.
		return mTouchEventHandler.handleEvent(v, event);
	}

	private interface ITouchEventHandler {
		boolean handleEvent(View view, MotionEvent event);
	}

	/**
	 * Tracks the first two pointers and switches between drag and pinch. In PREVIEW a drag pans
	 * the matrix and a pinch scales it, with a fling or zoom effect started on release. In DRAW a
	 * drag extends the current stroke.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private class TouchEventHandler_AL5_Plus implements ITouchEventHandler {

		private final int ACTION_UNDEF = 0;
		private final int ACTION_DRAG = 1;
		private final int ACTION_SCALE = 2;

		/**
		 * ACTION_DRAG or ACTION_SCALE selects what ACTION_MOVE does; it is reset to ACTION_UNDEF
		 * on ACTION_UP.
		 */
		private int mCurrentAction = ACTION_UNDEF;
		private float previousX;
		private float previousY;

		/**
		 * Coordinates of pointers 0 and 1 from the current event; with one pointer, the second
		 * slot keeps an older value.
		 */
		private float[] currentX = new float[2];
		private float[] currentY = new float[2];

		/**
		 * prevTowPointsDistance is the span at the last accepted pinch step, and
		 * startTowPointsDistance is the span when the second finger went down.
		 */
		private float prevTowPointsDistance = 0f;
		private float startTowPointsDistance = 0f;
		
		private float deltaX;
		private float deltaY;

		public boolean handleEvent(View v, MotionEvent event) {

			for (int i = 0; i < event.getPointerCount() && i < 2; i++) {
				currentX[i] = event.getX(i);
				currentY[i] = event.getY(i);
			}

			float matrixValues[] = new float[9];
			mImageMatrix.getValues(matrixValues);
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				VayoLog.log(Level.INFO, "ACTION_DOWN");
				
				// A new touch stops any running fling and records the start point and time from
				// which the fling velocity is later measured.
				if(mTranslationEffect != null) 
					mTranslationEffect.stopEffect();
				
				mTranslationEffect = new TranslationPostMotionEffect();
				mTranslationEffect.getXMotion().setStartValue(currentX[0]);
				mTranslationEffect.getYMotion().setStartValue(currentY[0]);
				
				if(mScaleMotionEffect != null)
					mScaleMotionEffect.stopEffect();
				
				switch (mState) {
				case DRAW:
					prepareNewDrawing(currentX[0], currentY[0]);
					// falls through: drawing also tracks the drag
				case PREVIEW:
					previousX = currentX[0];
					previousY = currentY[0];
					mCurrentAction = ACTION_DRAG;
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				VayoLog.log(Level.INFO, "ACTION_UP");
				switch (mState) {
				case DRAW:
					commitLastPath();
					break;
				case PREVIEW:
					switch (mCurrentAction) {
					case ACTION_DRAG:
						// setEndValue turns the drag into a velocity over the elapsed time, and
						// start launches the fling thread.
						if(mTranslationEffect != null) {
							mTranslationEffect.getXMotion().setEndValue(currentX[0]);
							mTranslationEffect.getYMotion().setEndValue(currentY[0]);
							mTranslationEffect.start();
						}
						break;
					case ACTION_SCALE:
						if(mScaleMotionEffect != null) {
							mScaleMotionEffect.start();
						}
						break;
					}
					break;
				}
				mCurrentAction = ACTION_UNDEF;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				VayoLog.log(Level.INFO, "ACTION_POINTER_DOWN");
				if(mScaleMotionEffect != null)
					mScaleMotionEffect.stopEffect();
				
				if (event.getPointerCount() == 2) {
					// Only the second finger starts a pinch; a third one does not reset it.
					startTowPointsDistance = prevTowPointsDistance= getPointsDistance(currentX[0] - currentX[1], currentY[0] - currentY[1]);
					mCurrentAction = ACTION_SCALE;

					if(mScaleMotionEffect != null) {
						mScaleMotionEffect.stopEffect();
						mScaleMotionEffect.interrupt();
					}

					// A new effect object is made for each pinch, since a Thread can be started
					// only once. Its end value is set on ACTION_POINTER_UP, and it starts on
					// ACTION_UP.
					mScaleMotionEffect = new ScalePostMotionEffect(0.05f/10000f, 5f);
					mScaleMotionEffect.getMotionFunction().setStartValue(0f);
					mScaleMotionEffect.setCenterX(getMiddlePoint(currentX[0], currentX[1]));
					mScaleMotionEffect.setCenterY(getMiddlePoint(currentY[0], currentY[1]));
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				VayoLog.log(Level.INFO, "ACTION_POINTER_UP");
				if (event.getPointerCount() < 3) {
					if(mScaleMotionEffect != null) {
						
						// The positions still include the lifting finger, so this compares the
						// final span with the starting one: wider gives a zoom-in fling, narrower
						// a zoom-out.
						float endScale = getPointsDistance(currentX[0] - currentX[1], currentY[0] - currentY[1]) > startTowPointsDistance ? SCALE_FACTOR : -SCALE_FACTOR;
						mScaleMotionEffect.getMotionFunction().setEndValue(endScale);
						mCurrentAction = ACTION_SCALE;
					}
					else {
						if (event.getPointerCount() == 1)
							mCurrentAction = ACTION_DRAG; 
						else
							mCurrentAction = ACTION_UNDEF;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				VayoLog.log(Level.INFO, "ACTION_MOVE");
				switch (mCurrentAction) {
				case ACTION_UNDEF:
					break;
				case ACTION_DRAG:
					switch (mState) {
					case DRAW:
						addPointToDrawing(previousX, previousY, currentX[0], currentY[0]);
						previousX = currentX[0];
						previousY = currentY[0];
						new Thread(FaxEditSurface.this).start();
						break;
					case PREVIEW:
						Matrix tmpSavePoint = new Matrix(mImageMatrix);
						deltaX = currentX[0] - previousX; deltaY = currentY[0] - previousY;
						// A move with no change resets the fling's start point and time, so a
						// pause before release ends in a slow fling or none.
						if(mTranslationEffect != null && deltaX == 0f && deltaY == 0f) {
							mTranslationEffect.getXMotion().setStartValue(currentX[0]);
							mTranslationEffect.getYMotion().setStartValue(currentY[0]);
						}
						
						mImageMatrix.postTranslate(deltaX, deltaY);

						// On rejection previousX and previousY are kept, so the next move's delta
						// is measured from the last accepted point.
						if (isValidTransfer()) {
							previousX = currentX[0];
							previousY = currentY[0];
							new Thread(FaxEditSurface.this).start();
						}
						else mImageMatrix.set(tmpSavePoint);
						break;
					}
					break;
				case ACTION_SCALE:

					// A move of the finger left after a pinch does not scale against the lifted one.
					if(mState == SurfaceState.DRAW || event.getPointerCount() < 2)
						break;

						Matrix tmpSavePoint = new Matrix(mImageMatrix);
						float currentTowPointDiff = getPointsDistance(currentX[0] - currentX[1], currentY[0] - currentY[1]);
						// Steps only when the span has changed by more than 5 pixels. Each step
						// scales by a fixed 1.04 or 0.96 about the finger midpoint, so a span
						// going from 200 to 210 enlarges the image by 4 percent.
						if (Math.abs(prevTowPointsDistance - currentTowPointDiff) > 5) {
							float scaleFactor = (prevTowPointsDistance < currentTowPointDiff) ? SCALE_FACTOR: -SCALE_FACTOR;
							mImageMatrix.postScale(1 + scaleFactor, 1 + scaleFactor, getMiddlePoint(currentX[0], currentX[1]), getMiddlePoint(currentY[0], currentY[1]));
							if (isValidScale(scaleFactor < 0)) {
								prevTowPointsDistance = currentTowPointDiff;
								new Thread(FaxEditSurface.this).start();
							} else
								mImageMatrix.set(tmpSavePoint);
						}
					break;
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Single-pointer handler for SDKs before ECLAIR, which only pans. preTranslate applies the
	 * move in bitmap space, so the shift on screen is the finger delta times the current scale.
	 */
	private class TouchEventHandler_AL4 implements ITouchEventHandler {
		private float previousX = 0f;
		private float previousY = 0f;

		public boolean handleEvent(View v, MotionEvent event) {
			float dX = 0, dY = 0;
			float touchX = event.getX();
			float touchY = event.getY();

			float matrixValues[] = new float[9];
			mImageMatrix.getValues(matrixValues);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				previousX = touchX;
				previousY = touchY;
				break;
			case MotionEvent.ACTION_MOVE:
				dX = touchX - previousX;
				dY = touchY - previousY;

				mImageMatrix.preTranslate(dX, dY);
				mImageMatrix.getValues(matrixValues);

				previousX = touchX;
				previousY = touchY;
				new Thread(FaxEditSurface.this).start();
				break;
			}
			return true;
		}
	}

	
	/**
	 * Base for the effect threads. Each loop measures the milliseconds since the last step and
	 * passes them to runEffectStep, until stopEffect is called or a step returns false. stop
	 * starts as true and is cleared only when run begins.
	 */
	private abstract class AbstractPostMotionEffect extends Thread {
        private AtomicBoolean stop = new AtomicBoolean(true);
        private long lastActionTime = System.currentTimeMillis();

		private long dt = 0;

		protected abstract boolean runEffectStep(long dt);
            
        public void stopEffect() { stop.set(true); }
        public boolean isStopped() { return stop.get(); }

        @Override
        public void run() {
            lastActionTime = System.currentTimeMillis();
			dt = 0;
            stop.set(false);

            // When less than a millisecond has passed, the loop spins without stepping, so a step
            // never receives a dt of 0.
            while (!isStopped()) {
                dt = System.currentTimeMillis() - lastActionTime;
                if(dt == 0)
                    continue;

                lastActionTime = System.currentTimeMillis();

				if(!runEffectStep(dt))
					break;
            }
        }
    }
	
	 /**
	  * Continues a drag on both axes. Each axis decelerates at 0.001 pixels per ms squared and
	  * keeps its measured velocity, and a fling that would last under 10 ms does not run.
	  */
	 private class TranslationPostMotionEffect extends AbstractPostMotionEffect {
		 private MotionFunction mXMotion = new MotionFunction(0.001f, 1f, 10);
		 private MotionFunction mYMotion = new MotionFunction(0.001f, 1f, 10);
		
		 @Override
		public boolean runEffectStep(long dt) {
			 // Ends when neither axis has time left; an axis that has finished adds 0.
			 if(!mXMotion.hasNextPosition() && !mYMotion.hasNextPosition()) {
	                return false;
	            }

			 mXMotion.setDT(dt);
			 mYMotion.setDT(dt);
	            
	            float dX = 0f;
	            if(mXMotion.hasNextPosition())
	            	dX = mXMotion.getPositionDelta();

	            float dY = 0f;
	            if(mYMotion.hasNextPosition())
	            	dY = mYMotion.getPositionDelta();
	            	
	            Matrix tmpSavePoint = new Matrix(mImageMatrix);
                mImageMatrix.postTranslate(dX, dY);
                // A step that leaves too little of the image visible is undone and ends the fling.
                if(!isValidTransfer()) {
                	mImageMatrix.set(tmpSavePoint);
                	return false;
                }
                
                // Renders on this thread rather than starting another, so frames follow the steps
                // in order.
                FaxEditSurface.this.run();
	            return true; 
		}
		
		public MotionFunction getXMotion() {
			return mXMotion;
		}
		
		public MotionFunction getYMotion() {
			return mYMotion;
		}
	 }
	 
	/**
	 * Continues a pinch. The motion value is a relative scale change, applied each step as a
	 * factor of 1 plus the delta about the pinch centre.
	 */
	private class ScalePostMotionEffect extends AbstractPostMotionEffect {
        private float centerX = 0f;
        private float centerY = 0f;

		private final MotionFunction motionFunction;
        private ScalePostMotionEffect(float acceleration, float velocityAdjustment) { motionFunction = new MotionFunction(acceleration, velocityAdjustment, 0); }

        public void setCenterX(float centerX) { this.centerX = centerX; }
        public void setCenterY(float centerY) { this.centerY = centerY; }
        public MotionFunction getMotionFunction() {return motionFunction; }

        @Override
        protected boolean runEffectStep(long dt) {
            if(!motionFunction.hasNextPosition()) {
                return false;
            }

            motionFunction.setDT(dt);
            float scaleFactor = motionFunction.getPositionDelta();
            Matrix tmpSavePoint = new Matrix(mImageMatrix);
            mImageMatrix.postScale(1+ scaleFactor, 1+ scaleFactor, centerX, centerY);

            if(!isValidScale(scaleFactor < 0)) {
                mImageMatrix.set(tmpSavePoint);
                return false;
            }

            FaxEditSurface.this.run();
            return true;
        }
    }
	
	/**
	 * Decelerating one-dimensional motion. setStartValue marks a position and time, and
	 * setEndValue turns the displacement into a velocity per millisecond. It also computes
	 * extreme, the time at which the deceleration brings the motion to rest. Each step then
	 * returns the distance covered in dt at the current velocity.
	 */
	private class MotionFunction {
        private float 	startValue = 0f;
        private float 	endValue = 0f;
        private long 	downTime = 0;
        private long 	upTime = 0;
        private float 	velocity = 0;
        private long 	extreme = 0;
        private long 	elapsed = 1;
        private long	dt = 1;

        private float	acceleration = 0.001f;
        private float   velocityAdjustment  = 1f;

        private long minimal_extreme = Long.MIN_VALUE;

        private MotionFunction(float acceleration, float velocityAdjustment, long extreme) {
           this.acceleration = acceleration;
           this.velocityAdjustment = velocityAdjustment;
           this.minimal_extreme = extreme;
        }

        public void setStartValue(float startValue) {
            long current = System.currentTimeMillis();
            this.startValue = startValue;
            downTime = current;
            upTime = downTime;
            velocity = 0;
            extreme = 0;
        }

        /**
         * Example: start 100 and end 400, 150 ms apart, with adjustment 1 give 2 pixels per ms;
         * with acceleration 0.001, extreme is then 2000 ms.
         */
        public void setEndValue(float endValue) {
            this.endValue = endValue;
            upTime = System.currentTimeMillis();
            velocity = calcVelocity(startValue, this.endValue);
            VayoLog.log(Level.INFO, "M v[" + velocity + "] s[" + startValue + "] e[" + endValue + "] t[" + (downTime - upTime) + "]");
            extreme = calcExtreme(velocity);
        }

        private float calcVelocity(float sval, float eval) {
            return (eval - sval)/(upTime - downTime) * velocityAdjustment;
        }

        /**
         * The time to rest is never negative, since getA has the opposite sign of the velocity;
         * below minimal_extreme it becomes 0 and no step runs.
         */
        private long calcExtreme(float velocity) {
            long t = Math.round(-velocity/getA());
            if(Math.abs(t) < minimal_extreme)
                return 0;
            return t;
        }

        private float getA() {
            return (velocity > 0) ? -acceleration : acceleration;
        }

        public float getVelocity()  { return velocity; }
        public float getExtreme() { return extreme; }
        public void setDT(long dt) { this.dt = dt; }

        /**
         * True while one more step fits before rest, or while both start and end values are 0.
         */
        public boolean hasNextPosition() {
            return (startValue == 0 && endValue == 0) || (elapsed + dt) <= extreme;
        }

        /**
         * Advances elapsed and returns the position at that time, measured from endValue under
         * constant deceleration.
         */
        public float getNextPosition()  {
            elapsed += dt;
            return endValue + velocity*elapsed + getA()*elapsed*elapsed/2f;
        }

        /**
         * Advances elapsed, then returns the velocity at that time multiplied by dt. Example:
         * velocity 2, acceleration 0.001, elapsed 1000 and dt 16 give (2 - 1) * 16 = 16 pixels.
         */
        public float getPositionDelta() {
            elapsed += dt;
            if(extreme == Long.MAX_VALUE)
                return 0f;

            return (velocity + (getA()*elapsed))*dt;
        }
    }
}
