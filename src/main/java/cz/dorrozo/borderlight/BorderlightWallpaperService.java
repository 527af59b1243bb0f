/*
 * Draws a live wallpaper made of a gradient border that follows the screen outline, with rounded
 * corners and an optional top notch, over an optional tinted background image. Outside the outline
 * everything is filled black. onSurfaceChanged builds the paints, registers the preference
 * listener and builds the outline path. onVisibilityChanged starts a frame loop in which draw
 * re-posts itself through the handler for as long as the wallpaper is visible. Each frame reads
 * the lock state and blends border width, image brightness and image saturation between their
 * lockscreen and unlocked settings.
 */
package cz.dorrozo.borderlight;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.SurfaceHolder;
import android.view.animation.OvershootInterpolator;

public class BorderlightWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new BorderlightWallpaperEngine();
	}

	private class BorderlightWallpaperEngine extends Engine {
		private SharedPreferences prefs;
		private Paint borderPaint;
		private Paint blackFillPaint;
		/**
		 * Border outline, and its copy with an inverse fill type used to black out everything
		 * outside the outline; both are rebuilt by makePath.
		 */
		private Path path;
		private Path invPath;
		/**
		 * Portrait-oriented size: in landscape the surface's width and height are stored swapped,
		 * and draw rotates the canvas to match.
		 */
		private int surfaceWidth;
		private int surfaceHeight;
		private SweepGradient grad;
		private boolean rotated;
		private Paint imagePaint;
		private Bitmap backgroundImage;
		/**
		 * cm is overwritten with a saturation matrix each frame before darken's brightness scale
		 * is concatenated onto it.
		 */
		private ColorMatrix cm;
		private ColorMatrix darken;
		private ColorMatrixColorFilter colorFilter;
		private boolean visible;
		private SurfaceHolder holder;
		private SharedPreferences.OnSharedPreferenceChangeListener listener;

		private static final int ANIMATION_DELAY_MILLIS = 300;
		private static final int ANIMATION_MILLIS = 1000;
		private boolean locked;
		private static final int UNLOCK_ANIMATION_MILLIS = 500;
		private static final int UNLOCK_ANIMATION_FAST_MILLIS = 120;
		/**
		 * showTime and unlockTime hold System.nanoTime values, while the animation constants are
		 * in milliseconds.
		 */
		private long showTime = 0;
		private boolean unlockedInstantly;
		private long unlockTime = 0;

		private Runnable drawWallpaper = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};
		/**
		 * Bound to the looper of the thread that constructs the engine, so every frame runs on
		 * that thread.
		 */
		private Handler handler = new Handler();

		@Nullable
		@Override
		@RequiresApi(api = Build.VERSION_CODES.O_MR1)
		public WallpaperColors onComputeColors() {
			// Reports colours taken from the app icon, not from what is drawn.
			final Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			return WallpaperColors.fromBitmap(image);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			this.holder = surfaceHolder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, @SuppressWarnings("unused") int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// Swapping the sizes in landscape lets makePath always build a portrait outline; draw
			// turns it back with a -90° rotation.
			if (BorderlightWallpaperService.this.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE) {
				surfaceWidth = height;
				surfaceHeight = width;
				rotated = true;
			} else {
				surfaceWidth = width;
				surfaceHeight = height;
				rotated = false;
			}

			blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			blackFillPaint.setStyle(Paint.Style.FILL);
			blackFillPaint.setColor(Color.BLACK);
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Color.WHITE);
			imagePaint = new Paint();
			imagePaint.setColor(Color.WHITE);
			cm = new ColorMatrix();
			darken = new ColorMatrix();
			cm.postConcat(darken);
			colorFilter = new ColorMatrixColorFilter(cm);
			imagePaint.setColorFilter(colorFilter);

			// Starts and ends on blue so the sweep has no seam at 0°; draw rotates it around the
			// centre every frame.
			grad = new SweepGradient(surfaceWidth / 2, surfaceHeight / 2, new int[]{Color.BLUE, Color.RED, Color.GREEN, Color.BLUE}, null);


			borderPaint.setShader(grad);

			prefs = getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);

			// onSurfaceChanged can run more than once, so the previous listener is removed to keep
			// only one registered.
			if (listener != null) {
				prefs.unregisterOnSharedPreferenceChangeListener(listener);
			}
			listener =
				new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
						// Only geometry keys rebuild the path; border size, image and speed
						// settings are read afresh in every frame.
						if (s.equals(Constants.PREF_ENABLE_NOTCH) ||
							s.equals(Constants.PREF_RADIUS_TOP) ||
							s.equals(Constants.PREF_RADIUS_BOTTOM) ||
							s.equals(Constants.PREF_NOTCH_WIDTH) ||
							s.equals(Constants.PREF_NOTCH_HEIGHT) ||
							s.equals(Constants.PREF_NOTCH_RADIUS_TOP) ||
							s.equals(Constants.PREF_NOTCH_RADIUS_BOTTOM) ||
							s.equals(Constants.PREF_NOTCH_FULLNESS_BOTTOM)) {

							synchronized (this) {
								makePath();
							}
						}

						if (s.equals(Constants.PREF_HAS_NEW_IMAGE)) {
							if (prefs.getBoolean(Constants.PREF_HAS_NEW_IMAGE, false)) {
								// Set the value back to false before changing image, to avoid recursive calls
								prefs.edit().putBoolean(Constants.PREF_HAS_NEW_IMAGE, false).apply();
								updateBackgroundImage();
							}
						}
					}
				};

			prefs.registerOnSharedPreferenceChangeListener(listener);
			makePath();
			updateBackgroundImage();
		}

		private void makePath() {
			// The outline runs from -1 to w-1 on each axis, one pixel beyond every screen edge,
			// and is traced clockwise from the right edge just below the top-right corner.
			// Example: width 1080 with rt 40 gives w 1082, width 1002, and with notch pref 150 a
			// notchSize of 300 and partialWidth 351.
			float rt = prefs.getInt(Constants.PREF_RADIUS_TOP, 0);
			float rb = prefs.getInt(Constants.PREF_RADIUS_BOTTOM, 0);
			float nh = prefs.getInt(Constants.PREF_NOTCH_HEIGHT, 0);
			float notchSize = prefs.getInt(Constants.PREF_NOTCH_WIDTH, 0) * 2;
			float nrt = prefs.getInt(Constants.PREF_NOTCH_RADIUS_TOP, 0);
			float nrb = prefs.getInt(Constants.PREF_NOTCH_RADIUS_BOTTOM, 0);
			float notchFullness = prefs.getInt(Constants.PREF_NOTCH_FULLNESS_BOTTOM, 0) / 100.0f;

			float w = surfaceWidth + 2;
			float h = surfaceHeight + 2;

			float width = w - (rt + rt);
			float partialWidth = (width - notchSize) / 2.0f;

			// Fullness 100 gives radBottomStart 0, which puts the bottom notch curves' control
			// points at the corner point, like an ordinary rounded corner. Fullness 0 moves each
			// control point level with its curve's start point.
			float toFullnessInterpolation = 1.0f - notchFullness;
			float radBottomStart = toFullnessInterpolation * nrb;
			path = new Path();
			path.moveTo(w - 1, -1 + rt);
			path.rQuadTo(0, -rt, -rt, -rt);

			// The horizontal steps of the notch branch add up to -width, the same as the plain
			// edge, and its vertical steps cancel out, so the rest of the outline lines up either
			// way. The notch is skipped in landscape because the top edge is then drawn on the
			// screen's left side.
			if (!rotated && prefs.getBoolean(Constants.PREF_ENABLE_NOTCH, false)) {
				// Top edge with the notch cut out of its middle, drawn right to left
				path.rLineTo(-partialWidth + nrt, 0);
				path.rQuadTo(-nrt, 0, -nrt, nrt);
				path.rLineTo(0, nh - nrt - nrb);
				path.rQuadTo(-radBottomStart, nrb - radBottomStart, -nrb, nrb);
				path.rLineTo(-notchSize + nrb + nrb, 0);
				path.rQuadTo(-nrb + radBottomStart, -radBottomStart, -nrb, -nrb);
				path.rLineTo(0, -nh + nrt + nrb);
				path.rQuadTo(0, -nrt, -nrt, -nrt);
				path.rLineTo(-partialWidth + nrt, 0);
			} else {
				path.rLineTo(-(w - (rt + rt)), 0);
			}

			path.rQuadTo(-rt, 0, -rt, rt);
			path.rLineTo(0, h - (rt + rb));
			path.rQuadTo(0, rb, rb, rb);
			path.rLineTo(w - (rb + rb), 0);
			path.rQuadTo(rb, 0, rb, -rb);
			path.rLineTo(0, -(h - (rt + rb)));
			path.close();

			invPath = new Path(path);
			invPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		}

		private void draw() {
			if (visible) {
				updateLockState();

				Canvas canvas = holder.getSurface().lockHardwareCanvas();

				if (rotated) {
					Matrix howToRotate = new Matrix();
					// Rotating -90° and shifting down by surfaceWidth maps a portrait point (x, y)
					// to (y, surfaceWidth - x).
					howToRotate.preRotate(-90);
					howToRotate.postTranslate(0, surfaceWidth);
					canvas.setMatrix(howToRotate);
				}

				// Milliseconds since showing, minus a 300 ms delay; this is negative during the
				// delay, where the clamp pins it to 0. Example: 800 ms after showing gives 500, so
				// pr is 0.5 before the overshoot curve, which briefly goes above 1.
				int ela_unclamped = (int) ((System.nanoTime() - (showTime + ANIMATION_DELAY_MILLIS * 1000000l))/ 1000000l);
				int ela = Math.max(Math.min(ela_unclamped, ANIMATION_MILLIS), 0);
				float pr = ela / (float) ANIMATION_MILLIS;
				pr = new OvershootInterpolator().getInterpolation(pr);

				float borderWidth = lerp(prefs.getInt(Constants.PREF_BORDER_SIZE_LOCKSCREEN, 20), prefs.getInt(Constants.PREF_BORDER_SIZE, 20), unlockProgress()) * pr;

				// Each frame redraws everything from a fully cleared canvas.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				if (backgroundImage != null && prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, false)) {
					// Centres the image; a larger image gets negative offsets and is cropped
					// evenly on both sides.
					float offX = (surfaceWidth - backgroundImage.getWidth()) / 2;
					float offY = (surfaceHeight - backgroundImage.getHeight()) / 2;

					float visibilityLocked = prefs.getInt(Constants.PREF_IMAGE_VISIBILITY_LOCKED, 50) / 100.0f;
					float visibilityUnlocked = prefs.getInt(Constants.PREF_IMAGE_VISIBILITY_UNLOCKED, 50) / 100.0f;
					// Stored as desaturation, so the pref is inverted: 100 gives saturation 0
					// (grey) and 50 gives half saturation.
					float desaturationLocked = 1.0f - (prefs.getInt(Constants.PREF_IMAGE_DESATURATION_LOCKED, 50) / 100.0f);
					float desaturationUnlocked = 1.0f - (prefs.getInt(Constants.PREF_IMAGE_DESATURATION_UNLOCKED, 50) / 100.0f);

					float visibility = lerp(visibilityLocked, visibilityUnlocked, unlockProgress());
					float desaturation = lerp(desaturationLocked, desaturationUnlocked, unlockProgress());

					// setSaturation resets cm, so the concatenation below does not build up from
					// frame to frame.
					cm.setSaturation(desaturation);
					darken.setScale(visibility, visibility, visibility, 1);
					cm.postConcat(new ColorMatrix(darken));
					imagePaint.setColorFilter(new ColorMatrixColorFilter(cm));

					canvas.drawBitmap(backgroundImage, offX, offY, imagePaint);
				}

				// Higher speed means a smaller divisor. Default 10 gives div 11 and 11^1.3 ≈ 22.6,
				// which is about 44° of rotation per second. The unclamped time keeps the rotation
				// going after the grow animation ends.
				float div = 21 - prefs.getInt(Constants.PREF_CYCLE_SPEED, 10);
				float angle = (float) (ela_unclamped / Math.pow(div, 1.3));

				Matrix matrix = new Matrix();
				matrix.preRotate(angle, surfaceWidth / 2, surfaceHeight / 2);

				grad.setLocalMatrix(matrix);
				borderPaint.setStrokeWidth(borderWidth);

				// A stroke width of 0 would draw a hairline, so a border that has not yet grown in
				// is skipped entirely.
				if(borderWidth > 0.001f) {
					canvas.drawPath(path, borderPaint);
				}
				// Drawn after the border, so the black fill covers the stroke's outer half at the
				// rounded corners and the notch.
				canvas.drawPath(invPath, blackFillPaint);

				holder.getSurface().unlockCanvasAndPost(canvas);

				// Schedules the next frame; the loop ends once visible is false or the callback is
				// removed.
				handler.post(drawWallpaper);
			}
		}

		private void updateBackgroundImage() {
			ImageProvider provider = new ImageProvider();
			backgroundImage = provider.getImage(getApplicationContext());
		}

		/**
		 * Returns 0 while locked and 1 if the wallpaper was shown already unlocked. Otherwise the
		 * fraction ramps up over 120 ms if the unlock came within 200 ms of showing, else over 500
		 * ms. Example: 60 ms into the fast case gives 0.5.
		 */
		private float unlockProgress() {
			if (locked) {
				return 0.0f;
			}

			if (unlockedInstantly) {
				return 1.0f;
			}

			if (unlockTime - showTime < 200000000) {
				return Math.min(1.0f, ((System.nanoTime() - unlockTime) / 1000000l) / (float) UNLOCK_ANIMATION_FAST_MILLIS);
			} else {
				return Math.min(1.0f, ((System.nanoTime() - unlockTime) / 1000000l) / (float) UNLOCK_ANIMATION_MILLIS);
			}
		}

		private float lerp(float v0, float v1, float p) {
			// p = 0 gives v0 (the lockscreen value) and p = 1 gives v1.
			return (v1 - v0) * p + v0;
		}

		private void updateLockState() {
			final KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

			// unlockTime is set only on a locked-to-unlocked transition, so calling this every
			// frame does not restart the unlock animation.
			if (km.inKeyguardRestrictedInputMode()) {
				locked = true;
			} else if (locked) {
				locked = false;
				unlockTime = System.nanoTime();
			}

		}

		@Override
		public void onVisibilityChanged(boolean v) {
			visible = v;
			if (v) {
				showTime = System.nanoTime();
				updateLockState();

				// unlockTime is cleared here because unlockProgress returns 1 without reading it
				// once unlockedInstantly is set.
				unlockedInstantly = !locked;
				if (unlockedInstantly) {
					unlockTime = 0;
				}

				handler.post(drawWallpaper);
			} else {
				// Drops a pending frame so the loop stops while hidden.
				handler.removeCallbacks(drawWallpaper);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawWallpaper);
			if (listener != null) {
				prefs.unregisterOnSharedPreferenceChangeListener(listener);
			}
		}
	}
}
