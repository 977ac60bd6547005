package cyvazo.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class GraffitiView extends View implements View.OnTouchListener {
	private boolean												capturingView			= false;

	private Context												context;

	private Matrix												sourceMatrix;

	private Paint												sourcePaint;
	private Paint												blurLayerPaint;
	private Paint												overlayPaint;



	private Bitmap												sourceBitmap;
	/**
	 * Erasable blur layer, half the source's width and height; strokes cut into it through
	 * blurCanvas, and resetLayer replaces it with a fresh copy of smallBlurBitmap.
	 */
	private Bitmap												blurBitmap;
	/**
	 * After setImage, the untouched blur layer: resetLayer copies it back for undo and clearAll,
	 * and the compare view draws it in place of blurBitmap.
	 */
	private Bitmap												smallBlurBitmap;



	private Canvas												graffitiCanvas;
	private Bitmap												graffitiBitmap;

	private Matrix												blurMatrix;

	/**
	 * Committed strokes in order; the last redoSteps entries are undone but kept for redo until a
	 * new stroke drops them.
	 */
	private ArrayList<History>									history;
	/**
	 * Dots of the stroke in progress, cleared at each stroke start and copied into a History entry
	 * on commit.
	 */
	private ArrayList<Dot>										currentDots;



	/**
	 * Bounds the image is fitted inside, read once from preferences; layoutImage and rotateLayout
	 * fit the layer to them.
	 */
	private float												maxWidth;
	private float												maxHeight;
	private float												viewWidth;
	private float												viewHeight;



	/**
	 * Live view transform: offsets in view pixels, scale as view pixels per blur-layer pixel,
	 * rotation in degrees.
	 */
	private float												offsetX					= 0;
	private float												offsetY					= 0;
	private float												scale					= 1;
	private float												rotation				= 0;

	/**
	 * Transform as last laid out by layoutImage or rotateLayout; pinching out below baseScale,
	 * resetTransform and resetToBase return to these.
	 */
	private float												baseOffsetX				= 0;
	private float												baseOffsetY				= 0;
	private float												baseScale				= 1;
	private float												baseRotation			= 0;

	/**
	 * Set first to half the source size, then by layoutImage to the blur layer's own width and
	 * height, which are the same values rounded down to whole pixels.
	 */
	private float												imageHalfW;
	private float												imageHalfH;

	float														pressX;
	float														pressY;

	private Size												size;

	private float												lastRotation;

	private boolean												drawing;
	private boolean												dragging				= true;

	private float												brightness				= 0.0f;

	private ColorMatrixColorFilter								colorFilter;
	private ColorMatrix											colorMatrix;
	private int													filterType				= 1;
	/**
	 * Written into entry 18 of the blur layer's colour matrix, the alpha gain, so it sets how
	 * opaque the blur layer is.
	 */
	private float												paintAlpha				= 0.5f;

	private float												effectValue				= 1.0f;
	/**
	 * Effect strength per filter type, index 0..10, so switching filters brings back each one's
	 * own slider value.
	 */
	private float[]												effectValues;
	private float												warmR					= 0.0f;
	private float												warmG					= 0.0f;
	private float												warmB					= 0.0f;

	/**
	 * Every eraser dot is drawn through this canvas, so it must be rebuilt whenever blurBitmap is
	 * replaced.
	 */
	private Canvas												blurCanvas;



	private boolean												saveTime				= false;
	private boolean												memoryError				= false;

	float														touchX;
	float														touchY;
	/**
	 * In blur-layer pixels; initDrawing and setBlurEraserSize set it as a percentage of maxRadius,
	 * and onDraw multiplies it by scale for the cursor.
	 */
	private float												eraserRadius			= 20.0f;
	private int													eraserAlpha;
	private Paint												eraserPaint;
	private Paint												blurCursorPaint;
	private Paint												strokeCursorPaint;

	private Bitmap												cacheBitmap;

	/**
	 * Half the longer side of the blur layer; the eraser size slider is a percentage of it.
	 */
	private float												maxRadius;

	// 터치 다운과 업 판단
	private boolean												touchMove				= false;


	public final int											stateOff				= 0;
	public final int											stateOn					= 1;
	private Bitmap												viewCache;
	private boolean												flipX					= false;
	private boolean												flipY					= false;
	private int													scaleX					= 1;
	private int													scaleY					= 1;
	private float												downX;
	private float												downY;
	private float												pinchScale;
	private float												pinchDist;
	private float												midX;
	private float												midY;

	public final int											MODE_NONE				= 0;
	public final int											MODE_BLUR				= 1;
	public final int											MODE_DRAW				= 2;
	public final int											MODE_PHOTO				= 4;

	private int													touchMode				= MODE_NONE;
	private int													eraserType				= 0;

	/**
	 * Centre and rim colours of the radial gradients. For erase dots only their alpha matters,
	 * because DST_OUT keeps destination alpha times one minus source alpha; solidColors has the
	 * same centre and rim colour, so its dots have no soft edge, and blurColors fills the cursor.
	 */
	int[]														eraserColors			= { 0xAAFFFFFF, 0x00FFFFFF };
	int[]														blurColors				= { 0xFFEEEEEE, 0x55EEEEEE };
	int[]														solidColors				= { 0xFFFFFFFF, 0xFFFFFFFF };

	// 뷰 변형 배열 백업
	private float												dragOffsetX;
	private float												dragOffsetY;

	// 커서 숨김 처리
	private final Runnable										hideCursorRunnable		= new Runnable() {
		@Override
		public void run() {
			showCursor = false;
			invalidate();
		}
	};


	class Size {
		float	width;
		float	height;

		Size(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	// 지우개 원 안에 좌표
	public class Dot {
		/**
		 * Position and radius in blur-layer pixels, with the paint alpha and gradient colours in
		 * force when the dot was laid, so a replay draws it the same way.
		 */
		public int	x;
		public int	y;
		public int	radius;
		public int	type;
		public int	alpha;
		public float weight;
		public int[] colors;

		public Dot(int type, float weight, int x, int y, int alpha, int[] col, int radius)
		{
			this.weight = weight;
			this.x = x;
			this.y = y;
			this.type = type;
			this.alpha = alpha;
			this.radius = radius;
			this.colors = col;
		}
	}

	// 지우개 경로 데이터 그룹
	class History {
		public ArrayList<Dot>	dots;
		public float			value;

		public History(float val, ArrayList<Dot> line) {
			value = val;
			// Copied so that currentDots.clear() at the next stroke start doesn't empty this
			// entry.
			dots = new ArrayList<Dot>(line);
		}
	}


	/**
	 * setImage calls it with separate input and output bitmaps of equal size, radius 1 or the
	 * computed 1..8, and pyramidLevel 0 for the first two calls and 1 for the eight ping-pong
	 * calls.
	 */
	public native void nativeBlur(Bitmap in, Bitmap out, int radius, int pyramidLevel);

	static {
		// Loads the native library that must supply nativeBlur; System.loadLibrary throws
		// UnsatisfiedLinkError if it can't be found, so the class can't be initialised.
		System.loadLibrary("CyvaZo");
	}





	/**
	 * The context must be an AEdit, because later calls cast it; a failed load is reported to it
	 * by setImage and leaves the view without a blur layer.
	 */
	public GraffitiView(final Context c, Uri uri) {
		super(c);

		context = c;

		// 기본 해상도
		Resources resources = context.getResources();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Width and height each read one key for both the max bound and the view size; viewWidth
		// and viewHeight are overwritten by layoutImage once an image loads.
		maxWidth = sharedPreferences.getInt(resources.getString(R.string.set_view_width), 300);
		maxHeight = sharedPreferences.getInt(resources.getString(R.string.set_view_height), 300);
		viewWidth = sharedPreferences.getInt(resources.getString(R.string.set_view_width), 300);
		viewHeight = sharedPreferences.getInt(resources.getString(R.string.set_view_height), 300);
		viewHeightPref = sharedPreferences.getInt(resources.getString(R.string.set_view_height), 300);
		initPaints();
		setImage(uri);
		// An image that could not be read leaves no blur layer to draw on.
		if (blurBitmap != null)
			initDrawing();

		// baseRotation is still 0 here (its initial value, and layoutImage also sets 0), so the
		// first operand of each choice is used.
		pressX = (baseRotation == 0 ? imageHalfW : imageHalfH) * scale / 2;
		pressY = (baseRotation == 0 ? imageHalfH : imageHalfW) * scale / 3;
		setOnTouchListener(this);
	}


	// 지우개선 시작
	private void beginStroke(float x, float y) {
		// Maps a view point to blur-layer pixels: mirror it across the displayed image when
		// flipped, then take off the offset and divide by scale. effectiveScale * viewWidth equals
		// imageHalfW * scale, the displayed width, so with offsetX 10 and width 300 a touch at 60
		// mirrors to 260.
		float effectiveScale = scale / baseScale;
		float resolvedY = flipY ? viewHeight * effectiveScale - y + offsetY * 2 : y;
		float resolvedX = flipX ? effectiveScale * viewWidth - x + offsetX * 2 : x;
		strokeX = resolvedX / scale - offsetX / scale;
		strokeY = resolvedY / scale - offsetY / scale;
		lastX = 0;
		lastY = 0;
		currentDots.clear();
		// Shows the white outline cursor, without its fill, while the stroke is drawn.
		setCursorVisible(true, false);
		((AEdit) context).setEraserMenuVisibility(View.GONE);
	}

	// 지우개선 위치 소스
	private void addDot(int x, int y, MotionEvent event) {
		// A dot is laid only when it lies more than 0.6 × eraserRadius from the last one laid, so
		// dots overlap without piling up: with radius 50, points closer than 30 px are skipped. A
		// laid dot is cut from blurBitmap at once and recorded for replay; the cursor shader
		// follows the raw touch point either way.
		int dx = Math.abs(lastX - x);
		int dy = Math.abs(lastY - y);

		float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
		int[] colors;

		if (this.eraserType == 0) {
			colors = eraserColors;
		} else {
			colors = solidColors;
		}

		if (distance > eraserRadius * 0.6f) {
			eraserPaint.setAlpha(eraserAlpha);
			RadialGradient shader = new RadialGradient(x, y, eraserRadius, colors, null, Shader.TileMode.CLAMP);
			eraserPaint.setShader(shader);
			blurCanvas.drawCircle(x, y, eraserRadius, eraserPaint);
			currentDots.add(new Dot(0, 0, x, y, eraserAlpha, colors, Math.round(eraserRadius)));
			lastX = x;
			lastY = y;
		}

		touchX = event.getX();
		touchY = event.getY();

		updateBlurShader(touchX, touchY);

	}
	/**
	 * Accepts null or already recycled bitmaps, so callers may pass fields that were never set;
	 * each call also asks for a collection.
	 */
	private void recycleBitmap(Bitmap b)
	{
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
		System.gc();
	}

	private float	strokeX;
	private float	strokeY;


	private void moveStroke(MotionEvent event) {
		final float fullX = event.getX();
		final float fullY = event.getY();
		float effectiveScale = scale / baseScale;
		float resolvedY = flipY ? viewHeight * effectiveScale - fullY + offsetY * 2 : fullY;
		float resolvedX = flipX ? effectiveScale * viewWidth - fullX + offsetX * 2 : fullX;
		float dx = resolvedX / scale - offsetX / scale - strokeX;
		float dy = resolvedY / scale - offsetY / scale - strokeY;
		// 드래그 터치 거리 계산 하여 보간법 백터 값 산출
		float dis = (float) Math.sqrt((dx * dx) + (dy * dy));
		// Interpolates from the last point in steps of a fifth of the radius, at least 1 px. With
		// radius 50 and a 35 px move: step 10, round(3.5) = 4 points at 0, 8.75, 17.5 and 26.25 px
		// along; the end point is left for the next move. addDot then drops those within 30 px of
		// the last laid dot.
		float d = Math.max(eraserRadius / 5, 1);
		int checkDot = Math.round(dis / d);
		int cntDot = Math.max(checkDot, 1);

		// 비교 좌표 갯수 만큼 원 갯수 계산
		for (int i = 0; i < cntDot; i++) {
			addDot((int) (strokeX + i * dx / cntDot), (int) (strokeY + i * dy / cntDot), event);
		}
		// Keeps the unrounded end point, so fractional motion carries into the next move.
		strokeX = resolvedX / scale - offsetX / scale;
		strokeY = resolvedY / scale - offsetY / scale;
	}

	/**
	 * Uses each dot's stored alpha, colours and radius rather than the current eraser settings, so
	 * undo and redo reproduce every stroke as it was drawn.
	 */
	private void drawDots(ArrayList<Dot> dots) {
		for (Dot dot : dots) {
			eraserPaint.setAlpha(dot.alpha);
			RadialGradient shader = new RadialGradient(dot.x, dot.y, dot.radius, dot.colors, null, Shader.TileMode.CLAMP);
			eraserPaint.setShader(shader);
			blurCanvas.drawCircle(dot.x, dot.y, dot.radius, eraserPaint);
		}
	}
	/**
	 * Centred on the raw view-space touch point; rebuilt on each dot and on an alpha change.
	 */
	private void updateBlurShader(float x, float y) {
			RadialGradient shader = new RadialGradient(x, y, eraserRadius, blurColors, null, Shader.TileMode.CLAMP);
			blurCursorPaint.setShader(shader);
	}

	private void initPaints() {
		// There are eleven slots, one per filter 0..10 (buildColorMatrix leaves type 10 unfiltered).
		// setFilterType at the end reads them.
		effectValues = new float[11];

		for (int i = 0; i < effectValues.length; i++) {
			setDefaultEffectValue(i);
		}

		blurMatrix = new Matrix();
		sourceMatrix = new Matrix();

		sourcePaint = new Paint();
		sourcePaint.setDither(true);
		sourcePaint.setFilterBitmap(true);
		sourcePaint.setAntiAlias(true);

		blurLayerPaint = new Paint();
		blurLayerPaint.setDither(true);
		blurLayerPaint.setFilterBitmap(true);
		blurLayerPaint.setAntiAlias(true);

		overlayPaint = new Paint();
		overlayPaint.setDither(true);
		overlayPaint.setFilterBitmap(true);
		overlayPaint.setAntiAlias(true);

		// SCREEN only lightens what lies under it, and at alpha 10 the overlay copy of the blur
		// layer adds just a slight lightening.
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		overlayPaint.setAlpha(10);

		// Order matters here: resetWarmth builds colorMatrix, which resetPaintAlpha then reads.
		resetWarmth();

		resetPaintAlpha();

		resetBrightness();

		resetEffectValue();

		// Applies the starting filter type 1 through the same path the filter buttons use.
		setFilterType(filterType);

	}

	/**
	 * A negative scale mirrors the layer into negative coordinates, so a flip needs a shift by the
	 * displayed width or height to land back in place; the axis and sign depend on baseRotation.
	 * For baseRotation 0 and a 740 px wide layer at scale 0.4, flipX shifts right by 296.
	 */
	private void updateMatrices() {

		float imgOffsetX = 0; // 90, 180 ,270
		float imgOffsetY = 0;
		if (scaleX == -1) {
			if (baseRotation == 0) {
				imgOffsetX = imageHalfW * scale;
			} else if (baseRotation == 90) {
				imgOffsetY = imageHalfW * scale;
			} else if (baseRotation == 180) {
				imgOffsetX = imageHalfW * -1 * scale;
			} else if (baseRotation == 270) {
				imgOffsetY = imageHalfW * -1 * scale;
			}
		}
		if (scaleY == -1) {
			if (baseRotation == 0) {
				imgOffsetY = imageHalfH * scale;
			} else if (baseRotation == 90) {
				imgOffsetX = imageHalfH * -1 * scale;
			} else if (baseRotation == 180) {
				imgOffsetY = imageHalfH * -1 * scale;
			} else if (baseRotation == 270) {
				imgOffsetX = imageHalfH * scale;
			}
		}

		// Scale applies first, then rotation about the centre of the scaled layer, then the
		// offset; with no rotation or flip a layer point (x, y) lands at (offsetX + x * scale,
		// offsetY + y * scale).
		if (blurMatrix != null) {
			blurMatrix.reset();
			blurMatrix.preRotate(rotation, imageHalfW * scale / 2, imageHalfH * scale / 2);
			blurMatrix.preScale(scale * scaleX, scale * scaleY);
			blurMatrix.postTranslate(offsetX + imgOffsetX, offsetY + imgOffsetY);
		}
		if (sourceMatrix != null) {
			// The source is twice the layer's size, so half the scale gives the same on-screen
			// size; its pivot works out to the same point as the blur layer's, keeping both layers
			// aligned.
			float srcScale = scale / 2;

			sourceMatrix.reset();
			sourceMatrix.preRotate(rotation, imageHalfW * 2 * srcScale / 2, imageHalfH * 2 * srcScale / 2);
			sourceMatrix.preScale(scaleX * srcScale, srcScale * scaleY);
			sourceMatrix.postTranslate(imgOffsetX + offsetX, imgOffsetY + offsetY);
		}
	}

	private boolean isRightAngle() {
		return rotation % 90 == 0;
	}

	// 초기셋업
	private void initDrawing() {
		// imageHalfW and imageHalfH are the blur layer's size by now, so a 740 × 370 layer gives
		// maxRadius 370 and a starting eraserRadius, 50% of it, of 185 layer pixels.
		this.maxRadius = imageHalfW > imageHalfH ? imageHalfW : imageHalfH;
		this.maxRadius /= 2;
		this.eraserRadius = maxRadius / 100f * 50f;

		currentDots = new ArrayList<Dot>();
		history = new ArrayList<History>();

		blurCanvas = new Canvas(blurBitmap);

		touchX = baseRotation == 0 ? viewWidth / 2 : viewHeight / 2;
		touchY = baseRotation == 0 ? viewHeight / 2 : viewWidth / 2;

		eraserAlpha = 55;
		eraserPaint = new Paint();
		eraserPaint.setStyle(Paint.Style.FILL);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		eraserPaint.setAntiAlias(true);
		eraserPaint.setDither(true);

		blurCursorPaint = new Paint();
		blurCursorPaint.setStyle(Paint.Style.FILL);
		blurCursorPaint.setAntiAlias(true);
		blurCursorPaint.setDither(true);

		strokeCursorPaint = new Paint();
		strokeCursorPaint.setStyle(Paint.Style.STROKE);
		strokeCursorPaint.setAntiAlias(true);
		strokeCursorPaint.setDither(true);
		strokeCursorPaint.setColor(getResources().getColor(R.color.btn_save_coloraaa));
		strokeCursorPaint.setStrokeWidth(3.0f);

		updateBlurShader(touchX, touchY);

		// The cursor fill is 30 alpha steps stronger than the erase alpha, capped at 255: 55 gives
		// 85.
		int a = eraserAlpha + 30;
		if (a > 255)
			a = 255;
		blurCursorPaint.setAlpha(a);
		strokeCursorPaint.setAlpha(200);

		invalidate();
	}

	private void loadEffectValue(int type) {
		if (type < effectValues.length)
			effectValue = effectValues[type];
	}

	/**
	 * Defaults are 1.0, 1.1 and 1.2 for types 0 to 2 and 1.22 for the rest; 1.0 is the identity
	 * gain.
	 */
	private void setDefaultEffectValue(int type) {
		if (type < effectValues.length) {
			if (type == 0) {
				effectValues[type] = 1.0f;
			} else if (type == 1) {
				effectValues[type] = 1.1f;
			} else if (type == 2) {
				effectValues[type] = 1.2f;
			} else {
				effectValues[type] = 1.22f;
			}
		}
	}

	float[]	offsetPoint;

	// 화면 크기 셋업
	private void setImage(Uri uri) {
		float minRange = 3000;
		// 메모리를 계산해 처리해야 할 이미지 사이즈 범위 제외
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Shrinks the size bound by 10% steps until minRange² × 32 fits in about 30% of the memory
		// class. With 64 MB the budget is 20,132,640 bytes and the loop stops after thirteen
		// steps, near 763 px.
		int activityMemory = activityManager.getMemoryClass() * 1024 * 1024 / 100 * 30;
		while (minRange * minRange * 4 * 8 > activityMemory)
			minRange *= 0.9f;

		// 기존 비트맵 해제
		recycleBitmap(sourceBitmap);
		System.gc();
		lastRotation = rotation;
		offsetPoint = new float[] { 0, 0 };

		if (((AEdit) context).fromCropper) {
			sourceBitmap = BitmapLoader.loadCroppedBitmap(context, minRange);
		} else {
			// 알고리즘에 적합한 조정된 해상도 범위 안에 이미지 로드
			sourceBitmap = BitmapLoader.loadBitmap(context, uri, minRange);
		}

		// 이미지 로드 실패시
		if (sourceBitmap == null) {
			((AEdit) context).onImageLoadFailed();
		} else {

			// 이미지 확대필요시 작업
			if (sourceBitmap != null) {
				float imgWidth = sourceBitmap.getWidth();
				float imgHeight = sourceBitmap.getHeight();

				// 이미지 최대 사용가능 범위 값 저장
				float min = minRange > 740 ? 740 : minRange;
				// This is min divided by the shorter side, so the shorter side is scaled up to min.
				// A 400x200 image with min 740 is scaled by 3.7 to 1480x740. This happens only when
				// the longer side is below min.
				float maxSide = Math.max(min / Math.max(imgWidth, imgHeight), min / Math.min(imgWidth, imgHeight));

				// 불러온 이미지가 최대 사용 범위보다 작으면
				if (Math.max(imgWidth, imgHeight) < min) {
					// 이미지 리샘플링 후 스케일링
					sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(imgWidth * maxSide),
							Math.round(imgHeight * maxSide), true);

				}

				// 리소스처리 최대화를 위한 색상비트처리
				if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
					sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}

			// 이미지 절반 좌표 지역 변수 캐싱
			this.imageHalfW = sourceBitmap.getWidth() / 2f;
			this.imageHalfH = sourceBitmap.getHeight() / 2f;

			try {
				// The work buffers are a quarter of the source per side; (int) binds before / 2,
				// so a 1480 px wide source gives 740 / 2 = 370.
				smallBlurBitmap = Bitmap.createBitmap((int) imageHalfW / 2, (int) imageHalfH / 2, Bitmap.Config.ARGB_8888);
				blurBitmap = Bitmap.createBitmap((int) imageHalfW / 2, (int) imageHalfH / 2, Bitmap.Config.ARGB_8888);
				Bitmap newSourceTmp = Bitmap.createScaledBitmap(sourceBitmap, (int) imageHalfW / 2, (int) imageHalfH / 2, true);
				nativeBlur(newSourceTmp, smallBlurBitmap, 1, 0);
				// 이미지 크기에 따른 radius 계산, 1~8 범위로 제한
				int radius = (int) (Math.max(imageHalfW, imageHalfH) / 2) / 66;
				// For a 1480 × 740 source, max(740, 370) / 2 = 370 and 370 / 66 = 5.
				if (radius <= 0) {
					radius = 1;
				} else if (radius > 8) {
					radius = 8;
				}
				// 추가적인 블러 적용
				nativeBlur(smallBlurBitmap, blurBitmap, radius, 0);

				// Four round trips, eight passes in all, alternating the two buffers so each reads
				// the other's result; the last pass writes blurBitmap.
				for (int i = 0; i < 4; i++) {
					nativeBlur(blurBitmap, smallBlurBitmap, radius, 1);
					nativeBlur(smallBlurBitmap, blurBitmap, radius, 1);
				}

				// 블러 이미지 초기 사이즈로 되돌린 후 블러레이블러 연산처리를 위해 비트맵 확대
				// 기존 android.graphics 라이브러리 함수로 이미지 배율 처리 알고리즘
				blurBitmap = Bitmap.createScaledBitmap(blurBitmap, (int) imageHalfW, (int) imageHalfH, true);
				// blurBitmap now holds the blur at half the source size. smallBlurBitmap takes a
				// scaled copy of it as the untouched reference, and blurBitmap becomes a mutable
				// copy of that, which blurCanvas can draw into.
				smallBlurBitmap = Bitmap.createScaledBitmap(blurBitmap, (int) imageHalfW, (int) imageHalfH, true);
				blurBitmap = smallBlurBitmap.copy(Bitmap.Config.ARGB_8888, true);

			} catch (OutOfMemoryError ex) {
				// Without the whole blur layer the image can't be edited: the load has failed.
				blurBitmap = null;
				((AEdit) context).onImageLoadFailed();
				return;
			}

			// Runs only after both blur bitmaps exist, since it sizes everything from blurBitmap.
			layoutImage();

		}

	}

	/**
	 * The canvas must be recreated because the old one drew into the bitmap recycled here.
	 */
	private void resetLayer() {
		blurBitmap.recycle();
		blurBitmap = smallBlurBitmap.copy(Bitmap.Config.ARGB_8888, true);
		blurCanvas = new Canvas(blurBitmap);
	}

	/**
	 * A new stroke after undos discards the undone tail first: with 5 strokes and 2 undone,
	 * entries are removed until 3 remain, so redo can't bring them back.
	 */
	private void commitStroke() {
		if (redoSteps != 0) {
			int size = history.size();
			while (history.size() > size - redoSteps && history.size() != 0)
				history.remove((history.size() - 1));
			redoSteps = 0;
		}

		// Stored even if the stroke laid no dot, so it still counts as one undo step.
		history.add(new History(0, currentDots));
		((AEdit) context).setEraserHistoryButtons(false);
		((AEdit) context).setEraserMenuVisibility(View.VISIBLE);
		setCursorVisible(false, false);

	}
	/**
	 * Erasing can't be reversed in place, so undo rebuilds the layer: reset to the untouched blur,
	 * then redraw every stroke not undone. When all are undone the loop doesn't run, so the reset
	 * is done up front.
	 */
	private void replayStrokes() {
		if (redoSteps == history.size())
			resetLayer();

		for (int i = 0; i < history.size() - redoSteps; i++) {
			History h = history.get(i);
			if (i == 0)
				resetLayer();
			drawDots(h.dots);
		}
		invalidate();
	}
	/**
	 * Runs after redo has lowered redoSteps, so this index is the stroke just restored: with 5
	 * strokes and redoSteps going from 2 to 1, index 3. Drawing it on top is enough because
	 * erasing only adds.
	 */
	private void redoStroke() {
		History h = history.get((history.size() - redoSteps - 1));
		drawDots(h.dots);
		invalidate();
	}
	private void layoutImage() {
		// 보,길이 정렬 셋업
		this.imageHalfW = blurBitmap.getWidth();
		this.imageHalfH = blurBitmap.getHeight();

		size = new Size(imageHalfW, imageHalfH);

		// 초기 셋업시 회전값 초기화
		rotation = 0;
		// scale 길이 정렬 가로 세로 비교 작은 기준에서 배율 계산치
		scale = Math.min(maxWidth / imageHalfW, maxHeight / imageHalfH);

		// 이미지에서 뷰 측정크기 조정
		viewWidth = imageHalfW * scale;
		// A 740 × 370 layer in 300 × 300 bounds gets scale min(0.405, 0.811) = 0.405, so the view
		// becomes 300 × 150.
		viewHeight = imageHalfH * scale;

		// 두개의 이미지는 상/하, 좌/우 일치시키고 오른쪽 아래 방향으로 초기화
		offsetX = (viewWidth - (imageHalfW * scale)) / 2; // 가로 정렬
		// viewWidth was just set to imageHalfW * scale, so both offsets come out 0 and the layer
		// fills the view.
		offsetY = (viewHeight - (imageHalfH * scale)) / 2; // 세로 정렬

		// 뷰 좌표값 초기 백업 보관
		baseRotation = rotation;
		baseScale = scale;
		baseOffsetX = offsetX;
		baseOffsetY = offsetY;

		updateMatrices();
		recycleBitmap(graffitiBitmap);

		// 드로잉 관련 비트맵 최초 셋업
		try {
			graffitiBitmap = Bitmap.createBitmap(blurBitmap.getWidth(), blurBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ex) {
			memoryError = true;
			graffitiBitmap = null;
		}
		// Without its bitmap the canvas draws nowhere, so touches can still clear it.
		graffitiCanvas = graffitiBitmap == null ? new Canvas() : new Canvas(graffitiBitmap);
		// 그래피티 준비 배열 (배율 레이아웃 변경시 투명값을 줘야함)
		graffitiCanvas.drawColor(Color.argb(0, 0, 0, 0));

		// 캔버스 출력
		invalidate();

	}

	/**
	 * Restores this filter's stored strength and returns it as a 0..255 slider position: 1.1 gives
	 * (int) 25.5 = 25. Types from 10 up get the identity colour matrix, and from 11 up the
	 * previous effectValue is kept.
	 */
	public int setFilterType(int type) {
		filterType = type;
		loadEffectValue(filterType);
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
		return (int) ((effectValue - 1) * 255);
	}

	/**
	 * Snaps an off-axis angle to the nearest multiple of 90 (130 to 90, 140 to 180), or turns a
	 * further 90 if already on one. It doesn't rebuild the matrices; rotateLayout calls
	 * updateMatrices after it.
	 */
	public void rotate90() {
		if (rotation % 360 == 0) {
			rotation = 0;
		}
		if (isRightAngle()) {
			rotation += 90;
		} else {
			float mod = rotation % 90;
			if (mod > 45) {
				rotation += (90 - mod);
			} else {
				rotation -= mod;
			}
		}
		invalidate();
	}

	/**
	 * The source paint gets the matrix as built; only then is entry 18, the alpha row's alpha
	 * gain, set to paintAlpha for the blur layer, so paintAlpha fades only that layer. The alpha
	 * setters later patch entry 18 alone, relying on colorMatrix holding the current filter.
	 */
	public void updateColorFilter(int type, float brightness, float effectValue, float warmR, float warmG, float warmB) {
		if(colorMatrix != null) colorMatrix.reset();
		colorMatrix = buildColorMatrix(type, brightness, effectValue, warmR, warmG, warmB);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		sourcePaint.setColorFilter(colorFilter);

		float[] matrixValues = colorMatrix.getArray();
		matrixValues[18] = paintAlpha;
		colorMatrix.set(matrixValues);

		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		blurLayerPaint.setColorFilter(colorFilter);
	}

	/**
	 * Visible with touchDown takes the outline colour from a resource and fills it with the blur
	 * gradient; visible alone gives a white unfilled outline; hiding leaves the colour as it was.
	 */
	public void setCursorVisible(boolean visible, boolean touchDown) {
		if (visible && touchDown)
			strokeCursorPaint.setColor(getResources().getColor(R.color.btn_save_coloraaa));
		else if (visible)
			strokeCursorPaint.setColor(0xFFFFFFFF);

		showCursor = visible;
		cursorColored = touchDown;

		invalidate();

	}

	/**
	 * Uses the shared brightness and warmth; type must be 0..10 for the array lookup.
	 */
	public ColorFilter getColorFilter(int type) {
		// The type's own strength, read without changing the current filter's effectValue.
		ColorMatrix cm = buildColorMatrix(type, brightness, effectValues[type], warmR, warmG, warmB);
		return new ColorMatrixColorFilter(cm);
	}

	private ColorMatrix buildColorMatrix(int type, float brightness, float effectValue, float warmR, float warmG, float warmB) {
		ColorMatrix cm = new ColorMatrix();
		float a = 1; // plus alpha
		float l = 0.2f;
		float m = 0.7f;
		float h = 0.9f;

		// Rows are R, G, B, A of a 4×5 matrix: the diagonal is each channel's gain and the fifth
		// column its offset, brightness plus that channel's warmth. Types 0 and 1 scale all three
		// channels by effectValue; 2, 4 and 6 raise two channels by half the effect; 3 raises red
		// by 0.8 and green by 0.2 of it; 5 and 7 raise only blue or green; 8 weights them by 0.9,
		// 0.7 and 0.4. Any other type keeps the identity.
		switch (type) {
			case 0:
				cm.set(new float[] { a * effectValue, 0, 0, 0, brightness + warmR,
						0, a * effectValue, 0, 0, brightness + warmG, 0, 0,
						a * effectValue, 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 1:
				cm.set(new float[] { a * effectValue, 0, 0, 0, brightness + warmR,
						0, a * effectValue, 0, 0, brightness + warmG, 0, 0,
						a * effectValue, 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 2:
				// With effectValue 1.2, (1.2 - 1) / 2 + 1 gives a gain of 1.1.
				cm.set(new float[] { a * ((effectValue - 1) / 2 + 1), 0, 0, 0, brightness + warmR,
						0, a * ((effectValue - 1) / 2 + 1), 0, 0, brightness + warmG, 0, 0,
						a * 1, 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 3:
				cm.set(new float[] { a * ((effectValue - 1) * 0.8f + 1), 0, 0, 0, brightness + warmR,
						0, a * ((effectValue - 1) * l + 1), 0, 0, brightness + warmG, 0, 0,
						a * 1, 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 4:
				cm.set(new float[] { a * ((effectValue - 1) / 2 + 1), 0, 0, 0, brightness + warmR,
						0, a * 1, 0, 0, brightness + warmG, 0, 0,
						a * ((effectValue - 1) / 2 + 1), 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 5:
				cm.set(new float[] { a * 1, 0, 0, 0, brightness + warmR,
						0, a * 1, 0, 0, brightness + warmG, 0, 0,
						a * effectValue, 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 6:
				cm.set(new float[] { a * 1, 0, 0, 0, brightness + warmR,
						0, a * ((effectValue - 1) / 2 + 1), 0, 0, brightness + warmG, 0, 0,
						a * ((effectValue - 1) / 2 + 1), 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 7:
				cm.set(new float[] { a * 1, 0, 0, 0, brightness + warmR,
						0, a * effectValue, 0, 0, brightness + warmG, 0, 0,
						a * 1, 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 8:
				cm.set(new float[] { a * (h  * effectValue), 0, 0, 0, brightness + warmR,
						0, a * (m * effectValue), 0, 0, brightness + warmG, 0, 0,
						a * (0.4f * effectValue), 0, brightness + warmB, 0, 0, 0, 1, 0 });
				break;
			case 9:
				// Each colour row is the same weighted sum of R, G and B, so the output is grey;
				// effectValue scales only the red weight.
				cm.set(new float[] { (a * 0.298912f) * effectValue, a * 0.586611f, a * 0.114478f, 0, brightness + warmR,
						(a * 0.298912f) * effectValue, a * 0.586611f, a * 0.114478f, 0, brightness + warmG,
						(a * 0.298912f) * effectValue, a * 0.586611f, a * 0.114478f, 0, brightness + warmB,
						 0, 0, 0, 1, 0});
				break;
		}

		return cm;
	}
	
	public void flipHorizontal() {
		
		this.flipX = !flipX;
		if (flipX) {
			this.scaleX = -1;
		} else {
			this.scaleX = 1;
		}
		updateMatrices();
		invalidate();

	}

	/**
	 * Returns the mode it replaced so the caller can put it back.
	 */
	public int swapTouchMode(int type) {
		int previousMode = touchMode;
		touchMode = type;
		invalidate();
		return previousMode;
	}

	public void flipVertical() {
		this.flipY = !flipY;
		if (flipY) {
			this.scaleY = -1;
		} else {
			this.scaleY = 1;
		}
		updateMatrices();
		invalidate();


	}

	/**
	 * A rotation on a multiple of 90, such as one left by rotateLayout, is kept; only a free angle
	 * goes back to baseRotation.
	 */
	public void resetTransform() {
		if (!isRightAngle()) {
			this.rotation = baseRotation;
		}

		this.scale = baseScale;
		this.offsetX = baseOffsetX;
		this.offsetY = baseOffsetY;

		updateMatrices();
		invalidate();

	}

	/**
	 * Keeps the filter type and its strength.
	 */
	public void resetFilterState() {
		resetWarmth();
		resetPaintAlpha();
		resetBrightness();


	}

	public void resetWarmth() {
		warmR = 0.0f;
		warmG = 0.0f;
		warmB = 0.0f;
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
	}

	public void resetPaintAlpha() {
		paintAlpha = 0.5f;
		// This needs colorMatrix, which initPaints creates through resetWarmth before this runs.
		float[] a = colorMatrix.getArray();
		a[18] = paintAlpha;
		colorMatrix.set(a);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		blurLayerPaint.setColorFilter(colorFilter);
		invalidate();
	}

	private boolean	compOriginal	= false;

	public Bitmap getSaveImg() {

		Bitmap workingBitmap = null;

		try {
			// The output size is the base view size divided by baseScale / 2, which is the full
			// source size: 300 px at baseScale 0.405 gives about 1480 px.
			float outputScale = baseScale / 2;
			// Bitmap 생성
			workingBitmap = Bitmap.createBitmap(Math.round(viewWidth / outputScale), Math.round(viewHeight / outputScale), Bitmap.Config.ARGB_8888);
			// 캔버스 생성
			Canvas viewCanvas = new Canvas(workingBitmap);
			Matrix blurMatrix = new Matrix();

			// At the base transform drawScale is 2, enlarging the half-size blur layer to the full
			// source size, while the source's matrixScale is 1.
			float drawScale = this.scale / outputScale;

			// Flip shifts as in updateMatrices but in layer pixels; they are doubled below to
			// reach output pixels.
			float imgOffsetX = 0; // 90, 180 ,270
			float imgOffsetY = 0;
			if (scaleX == -1) {
				if (baseRotation == 0) {
					imgOffsetX = imageHalfW;
				} else if (baseRotation == 90) {
					imgOffsetY = imageHalfW;
				} else if (baseRotation == 180) {
					imgOffsetX = -1 * imageHalfW;
				} else if (baseRotation == 270) {
					imgOffsetY = imageHalfW * -1;
				}
			}
			if (scaleY == -1) {
				if (baseRotation == 0) {
					imgOffsetY = imageHalfH;
				} else if (baseRotation == 90) {
					imgOffsetX = imageHalfH * -1;
				} else if (baseRotation == 180) {
					imgOffsetY = imageHalfH * -1;
				} else if (baseRotation == 270) {
					imgOffsetX = imageHalfH;
				}
			}
			// 매트릭스 연결
			blurMatrix.preRotate(rotation, (imageHalfW * drawScale) / 2, (imageHalfH * drawScale) / 2);
			blurMatrix.preScale(scaleX * drawScale, scaleY * drawScale);
			blurMatrix.postTranslate((offsetX / outputScale) + imgOffsetX * 2, (offsetY / outputScale) + imgOffsetY * 2);
			Matrix sourceMatrix = new Matrix();
			float matrixScale = this.scale / 2 / outputScale;
			sourceMatrix.preRotate(rotation, (imageHalfW * drawScale) / 2, (drawScale * imageHalfH) / 2);
			sourceMatrix.preScale(scaleX * matrixScale, matrixScale * scaleY);
			sourceMatrix.postTranslate(imgOffsetX * 2 + (offsetX / outputScale), imgOffsetY * 2 + (offsetY / outputScale));

			viewCanvas.drawBitmap(sourceBitmap, sourceMatrix, sourcePaint);
			viewCanvas.drawBitmap(blurBitmap, blurMatrix, blurLayerPaint);
			// As on screen, filter 0 has no overlay.
			if (filterType != 0)
				viewCanvas.drawBitmap(blurBitmap, blurMatrix, overlayPaint);

		} catch (OutOfMemoryError e) {
			// If the full-size bitmap can't be allocated, a screen-size capture of the view is
			// returned instead, which may be null.
			e.getMessage();
			workingBitmap = getViewSS();
		}

		return workingBitmap;

	}

	// 연결 캔버스에 연결 처리
	@Override
	protected void onDraw(Canvas c) {
		try {
			if (blurBitmap != null && sourceBitmap != null) {
				// While a finger presses or pans outside draw mode, only the unfiltered source is
				// shown, with no blur layer.
				if (drawing) {
					c.drawBitmap(sourceBitmap, sourceMatrix, new Paint());

				} else if (compOriginal) {
					c.drawBitmap(sourceBitmap, sourceMatrix, sourcePaint);
					c.drawBitmap(smallBlurBitmap, blurMatrix, blurLayerPaint);
					if (filterType != 0)
						c.drawBitmap(blurBitmap, blurMatrix, overlayPaint);

				} else {
					c.drawBitmap(sourceBitmap, sourceMatrix, sourcePaint);
					c.drawBitmap(blurBitmap, blurMatrix, blurLayerPaint);
					if (filterType != 0)
						c.drawBitmap(blurBitmap, blurMatrix, overlayPaint);

					// The cursor sits in view coordinates and its radius follows the layer's
					// scale; the fill is drawn only while cursorColored is set.
					if (touchMode == MODE_DRAW && showCursor) {
						c.drawCircle(touchX, touchY, eraserRadius * scale * 0.7f, strokeCursorPaint);
						if (cursorColored)
							c.drawCircle(touchX, touchY, eraserRadius * scale * 0.7f, blurCursorPaint);
					}
				}
			}
		} catch (Exception e) {
		}
		super.onDraw(c);

	}

	// 외부 리사이즈 처리시 뷰캔버스 리사이즈
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Replaces the parent's measurement with the fitted image size, truncated to whole pixels,
		// so the view's size follows viewWidth and viewHeight whenever it is next measured.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int) viewWidth, (int) viewHeight);
	}

	// 뷰 크기 변경시 변경까지
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	/**
	 * Last laid dot in blur-layer pixels, for addDot's spacing test.
	 */
	int				lastX;
	int				lastY;
	/**
	 * How many strokes at the end of history are undone; 0 means none.
	 */
	private int		redoSteps;
	private boolean		showCursor  = false;
	private boolean		cursorColored  = false;
	private float	viewHeightPref;

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		int action = e.getAction() & MotionEvent.ACTION_MASK;

		final int pointerCount = e.getPointerCount();
		final int actionIndex = e.getActionIndex();


		// One finger pans when touchMove is set, erases in MODE_DRAW and otherwise shows the
		// original while pressed; two fingers pinch-zoom around their midpoint. Returning true on
		// ACTION_DOWN keeps the rest of the gesture coming.
		if (pointerCount == 1) {
			int touchState = e.getAction();
			if (touchMove) {
				midX = e.getX();
				midY = e.getY();
				switch (touchState) {
					case MotionEvent.ACTION_DOWN:
						drawing = true;
						dragging = true;
						downX = e.getX();
						downY = e.getY();
						// Stores the offset relative to the press point so the layer tracks the
						// finger: offset 10, pressed at 100 and moved to 130 gives offset 40.
						dragOffsetX = offsetX - downX;
						dragOffsetY = offsetY - downY;

						return true;
					case MotionEvent.ACTION_UP:
						drawing = false;

						if (dragging) {
							downX = e.getX() - offsetX;
							downY = e.getY() - offsetY;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (dragging) {
							offsetX = downX - (downX - midX) + dragOffsetX;
							offsetY = downY - (downY - midY) + dragOffsetY;

							updateMatrices();
							invalidate();
						}
						break;
				}
			} else {

				if (touchMode == MODE_DRAW) {
					final float x = e.getX();
					final float y = e.getY();
					// Strokes run only while dragging is set; a second finger clears it, so the
					// rest of that gesture neither extends nor commits the stroke.
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							dragging = true;
							beginStroke(x, y);
							invalidate();
							return true;
						case MotionEvent.ACTION_UP:
							if (dragging) {
								commitStroke();
							}
							invalidate();
							return true;
						case MotionEvent.ACTION_MOVE:
							if (dragging) {
								moveStroke(e);
								invalidate();
							}
							return true;
						default:
							return true;
					}

				}
				pressX = e.getX();
				pressY = e.getY();
				switch (touchState) {
					case MotionEvent.ACTION_DOWN:
						// Makes onDraw show the unfiltered source until ACTION_UP.
						drawing = true;
						invalidate();
						dragging = true;
						graffitiCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						return true;
					case MotionEvent.ACTION_UP:
						drawing = false;
						invalidate();

						if (dragging) {
							invalidate();
						}
						break;
				}
			}

		} else if (pointerCount == 2) {
			dragging = false;

			float distX = e.getX(0) - e.getX(1);
			float distY = e.getY(0) - e.getY(1);
			float dist = (float) Math.sqrt((distX * distX) + (distY * distY));

			midX = (e.getX(0) + e.getX(1)) / 2;
			midY = (e.getY(0) + e.getY(1)) / 2;

			switch (action) {
				case MotionEvent.ACTION_POINTER_DOWN:
					downX = (e.getX(0) + e.getX(1)) / 2;
					downY = (e.getY(0) + e.getY(1)) / 2;
					pinchScale = scale;
					pinchDist = dist;
					dragOffsetX = offsetX - downX;
					dragOffsetY = offsetY - downY;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					drawing = false;
					// Zooming out past the fitted size snaps back to the base scale and offsets;
					// otherwise the remaining finger, index 1 - actionIndex of the two, becomes
					// the pan anchor.
					if (scale < baseScale) {
						scale = baseScale;
						offsetX = baseOffsetX;
						offsetY = baseOffsetY;
						updateMatrices();
						invalidate();

					} else {
						downX = e.getX(1 - actionIndex) - offsetX;
						downY = e.getY(1 - actionIndex) - offsetY;
						invalidate();

					}

					if (touchMode == MODE_DRAW)
						((AEdit) context).setEraserMenuVisibility(View.VISIBLE);

					break;
				case MotionEvent.ACTION_MOVE:
					// Scale follows the change in spread, and the offset keeps the layer point
					// under the first midpoint under the moving one: pinchScale 0.4 with spread
					// 200 to 300 gives 0.6, and with offset 0 and midpoint 150 held, the offset
					// goes to 150 - 225 = -75.
					if (dist > 0 && pinchDist > 0) {
						float distRatio = dist / pinchDist;
						scale = pinchScale * distRatio;

						offsetX = downX - (downX - midX) + (dragOffsetX * distRatio);
						offsetY = downY - (downY - midY) + (dragOffsetY * distRatio);
					}

					updateMatrices();
					invalidate();
					break;
			}
		}
		return false;
	}


	/**
	 * The slider is inverted: alpha 200 gives an erase alpha of 55, and the cursor fill gets that
	 * plus 10, capped at 255.
	 */
	public void setBlurEraserAlpha(int alpha) {
		int maxAlpha = 255;

		int a = (maxAlpha - alpha);

		eraserAlpha = a;
		updateBlurShader(touchX, touchY);
		a += 10;
		if (a > maxAlpha)
			a = maxAlpha;

		blurCursorPaint.setAlpha(a);

		
		invalidate();
	}
	/**
	 * size is a percentage of maxRadius: 50 on a 740 × 370 layer gives 185 layer pixels. Strokes
	 * already made keep their own radius.
	 */
	public void setBlurEraserSize(float size) {
		eraserRadius = maxRadius / 100f * size;
		invalidate();

	}
	public void setTouchMove(boolean move) {
		touchMove = move;

	}
	public void setSeeCircle(boolean watchCircle) {
	}

	/**
	 * Moves the offsets by half the growth so the layer's centre stays put: 740 px wide from 0.4
	 * to 0.5 grows 296 to 370 and shifts offsetX left by 37.
	 */
	public void setMoveZoom(float scale) {
		float beforeScaleW = imageHalfW * this.scale;
		float beforeScaleH = imageHalfH * this.scale;

		this.scale *= scale;
		offsetX -= ((imageHalfW * this.scale) - beforeScaleW) / 2;
		offsetY -= ((imageHalfH * this.scale) - beforeScaleH) / 2;

		updateMatrices();
		invalidate();
	}

	public void setCompOriginal(boolean compOriginal) {
		this.compOriginal = compOriginal;
		invalidate();

	}

	public void setPaintAlphaP(int alpha) {
		paintAlpha = (float) alpha / 100;
		float[] a = colorMatrix.getArray();
		a[18] = paintAlpha;
		colorMatrix.set(a);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		blurLayerPaint.setColorFilter(colorFilter);
		invalidate();
	}

	@SuppressLint("NewApi")
	public void setBrightPaint(float progress) {
		// Progress 0..255 maps linearly onto a 0..40 offset: 255 gives 40, 127.5 the reset value
		// 20.
		float bRange = 40.0f;
		brightness = (progress / 255) * bRange;
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
	}

	@SuppressLint("NewApi")
	public void setBrightPaintP(float progress) {
		float bRange = 40.0f;
		brightness = (progress / 100) * bRange;
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
	}

	/**
	 * alpha 0..255 maps to 0..1; only entry 18 of the current matrix changes, so the filter itself
	 * stays as it is.
	 */
	public void setPaintAlpha(int alpha) {
		paintAlpha = (float) alpha / 255;
		float[] a = colorMatrix.getArray();
		a[18] = paintAlpha;
		colorMatrix.set(a);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		blurLayerPaint.setColorFilter(colorFilter);
		invalidate();
	}

	public void resetBrightness() {

		// 20 is the middle of the sliders' 0..40 range.
		brightness = 20;
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
	}

	public int resetEffectValue() {
		// Filter 2, for example, resets to 1.2 and returns 51.
		setDefaultEffectValue(filterType);
		// This indexes effectValues directly, so filterType must be below 11 here.
		effectValue = effectValues[filterType];
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);


		invalidate();
		return (int) ((effectValue - 1) * 255);
	}

	/**
	 * Progress 0..255 maps to a strength of 1..2, kept for this filter: 51 gives 1.2.
	 */
	public void setEffect(float progress) {
		float eRange = 1.0f;
		effectValue = (progress / 255) * eRange + 1;
		effectValues[filterType] = effectValue;
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
	}

	public void setEffectP(float progress) {
		effectValue = (progress / 100) * 1.0f + 1;
		effectValues[filterType] = effectValue;
		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
	}

	/**
	 * Centred on 127: above it red and green offsets rise and blue falls; below it red falls and
	 * green and blue rise. Progress 190 gives 63/127 ≈ 0.496, so red +19.8, green +5.0, blue
	 * -19.8; progress 0 gives red -40, green +10, blue +40.
	 */
	public void setWarmth(float progress) {
		float centre = 127f;
		float wRange = progress - centre;

		if (wRange == 0) {
			warmR = 0f;
			warmG = 0f;
			warmB = 0f;
		}
		else if (wRange > 0) {
			warmR = (wRange / centre) * 40; // r
			warmG = (wRange / centre) * 10; // g
			warmB = (wRange / centre) * -40; // b
		}
		else {
			warmR = (wRange / centre) * 40;
			warmR = Math.abs(warmR) * -1;
			warmG = Math.abs(wRange / centre) * 10;
			warmB = Math.abs(wRange / centre) * 40;
		}

		updateColorFilter(filterType, brightness, effectValue, warmR, warmG, warmB);
		invalidate();
	}


	/**
	 * Types 1 and 2 flip along screen axes; at baseRotation 90 or 270 the layer's axes are
	 * swapped, so the other flip is used. Other values do nothing.
	 */
	public void setFlip(int flipType) {
		switch (flipType) {
			case 1:
				if (baseRotation % 180 == 0)
					flipHorizontal();
				else
					flipVertical();
				break;
			case 2:
				if (baseRotation % 180 == 0)
					flipVertical();
				else
					flipHorizontal();
				break;
		}
	}

	public void setEraserType(int type) {
		eraserType = type;
	}

	public float getViewH() {
		return viewHeight;
	}

	public float getViewW() {
		return viewWidth;
	}

	/**
	 * Returns 20 when nothing is left to undo, 21 when this undid the last remaining stroke, and
	 * 10 otherwise.
	 */
	public int undo() {
		if (redoSteps < history.size()) {
			redoSteps++;
			replayStrokes();
			if (redoSteps == history.size())
				return 21;
			return 10;
		}
		return 20;
	}

	/**
	 * Returns 30 while more strokes can be redone and 40 once none remain, including when there
	 * was nothing to redo.
	 */
	public int redo() {
		if (redoSteps > 0) {
			redoSteps--;
			redoStroke();
			if (redoSteps == 0)
				return 40;
			return 30;
		}
		return 40;
	}

	/**
	 * Drops every stroke with its redo tail and restores the untouched blur.
	 */
	public void clearAll() {
		resetLayer();
		history.clear();
		redoSteps = 0;
		currentDots.clear();
		invalidate();
		((AEdit) context).setEraserHistoryButtons(true);
	}

	/**
	 * The view can't be used afterwards, since several methods cast context or draw the bitmaps
	 * cleared here.
	 */
	public void release() {
		context = null;

		recycleBitmap(graffitiBitmap);
		graffitiBitmap = null;

		recycleBitmap(blurBitmap);
		blurBitmap = null;

		recycleBitmap(cacheBitmap);
		cacheBitmap = null;

		recycleBitmap(viewCache);
		viewCache = null;

		recycleBitmap(sourceBitmap);
		sourceBitmap = null;

		recycleBitmap(smallBlurBitmap);
		smallBlurBitmap = null;

		graffitiCanvas = null;
		context = null;
	}

	// 90도 회전 후 뷰 크기 재배치
	public void rotateLayout() {
		// A square layer only rotates, as its view size doesn't change; otherwise the view is
		// refitted for the new angle.
		this.imageHalfW = blurBitmap.getWidth();
		this.imageHalfH = blurBitmap.getHeight();

		if (imageHalfW == imageHalfH) {
			rotate90();
			updateMatrices();
			invalidate();
		} else {
			size = new Size(imageHalfW, imageHalfH);

			// The check reads the current rotation before it advances: turns 90 to 180 and 270 to
			// 0 keep the layer's own proportions, while 0 to 90 and 180 to 270 swap them.
			if (baseRotation != 0 && rotation != 180) {
				rotation = baseRotation + 90;
				if (rotation == 360)
					rotation = 0;
				scale = Math.min(maxWidth / imageHalfW, maxHeight / imageHalfH);
				viewWidth = imageHalfW * scale;
				viewHeight = imageHalfH * scale;
				offsetX = (viewWidth - (imageHalfW * scale)) / 2;
				offsetY = (viewHeight - (imageHalfH * scale)) / 2;
				((AEdit) context).setPreviewSize((int) viewWidth, (int) viewHeight);
			} else {
				rotation = baseRotation + 90;
				if (rotation == 360)
					rotation = 0;
				// Sides swap: a 740 × 370 layer in 300 × 300 gets scale 0.405 and a 150 × 300
				// view. Rotation pivots on the layer's centre, so offsets (150 - 300) / 2 = -75
				// and (300 - 150) / 2 = 75 bring it back into the view.
				scale = Math.min(maxHeight / imageHalfW, maxWidth / imageHalfH);
				viewHeight = imageHalfW * scale;
				viewWidth = imageHalfH * scale;
				offsetX = (viewWidth - (imageHalfW * scale)) / 2;
				offsetY = (viewHeight - (imageHalfH * scale)) / 2;
				((AEdit) context).setPreviewSize((int) viewWidth, (int) viewHeight);
			}
			((AEdit) context).setPreviewSize((int) viewWidth, (int) viewHeight);

			// The new fit becomes the base that resets and the pinch snap-back return to.
			baseRotation = rotation;
			baseScale = scale;
			baseOffsetX = offsetX;
			baseOffsetY = offsetY;
			updateMatrices();
		}
	}

	/**
	 * Captures the view through the drawing cache at screen size; returns null if no cache could
	 * be made.
	 */
	public Bitmap getViewSS() { // 저장 이미지 리턴
		capturingView = true; // 캡쳐 온
		invalidate();
		recycleBitmap(viewCache);
		setDrawingCacheEnabled(true);
		viewCache = getDrawingCache();
		if (viewCache == null) {
			return null;
		}
		else {
			cacheBitmap = Bitmap.createBitmap(viewCache);
			setDrawingCacheEnabled(false); // 이미지저장이 끝난 후에 캡쳐를 하지 않기위해서
			capturingView = false; // 캡쳐 오프
			return cacheBitmap;
		}
	}

	public void setSaveTime(boolean value) {
		saveTime = value;
	}

	/**
	 * Unlike resetTransform, restores the base rotation whatever the current angle is.
	 */
	public void resetToBase() {
		rotation = baseRotation;
		scale = baseScale;
		offsetX = baseOffsetX;
		offsetY = baseOffsetY;
		updateMatrices();
		invalidate();

	}
}
