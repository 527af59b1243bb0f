/*
 * Runs the live wallpaper engine under Robolectric with a fake surface whose canvas draws into an
 * in-memory bitmap, so each test can read back the pixels of a frame. setUp stores a fixed set of
 * border and notch preferences. show builds a fresh engine at a given size and makes it visible,
 * and drawAfter waits and then runs one queued main-looper task. The assert helpers sort pixels
 * into border, an exact colour or neither. The tests cover the border growing in, image blending
 * on the lock screen and when unlocked, landscape rotation, preference changes while running, and
 * the computed wallpaper colours.
 */
package cz.dorrozo.borderlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed so that Canvas drawing really changes the bitmap's pixels that
 * the asserts read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorderlightWallpaperServiceTest {

    /** Shown delay plus growth of the border, with room. */
    private static final long GROWN_MILLIS = 1500;
    /**
     * Opaque, with three different channels, so a blend or a desaturation shows up in the pixel
     * that is read back.
     */
    private static final int IMAGE_COLOR = Color.rgb(200, 100, 50);

    private SharedPreferences prefs;
    private WallpaperService.Engine engine;
    private Bitmap frame;

    /** The host's part: a surface whose frames are drawn into {@link #frame}. */
    private final Surface surface = new Surface() {
        // Every lock returns a new canvas over the current frame bitmap, so the engine draws
        // straight into what the asserts read. Posting does nothing.
        @Override
        public Canvas lockHardwareCanvas() {
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    };

    /**
     * Callbacks are never stored, so the tests call the engine's lifecycle methods themselves in
     * show. Both lockCanvas forms draw into the same bitmap, and the surface frame reports the
     * bitmap's size.
     */
    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return surface.lockHardwareCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return surface.lockHardwareCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, frame.getWidth(), frame.getHeight()); }
        @Override public Surface getSurface() { return surface; }
    };

    @Before
    public void setUp() {
        // This is the same preferences file the activities write, so values put here are the ones
        // the engine reads.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
        // apply updates the in-memory values at once, before the engine is built. Worth noting for
        // later asserts: the border is 40 when unlocked and 10 on the lock screen, the top radius
        // is 60 and the bottom radius is 0.
        prefs.edit()
                .putInt(Constants.PREF_CYCLE_SPEED, 10)
                .putInt(Constants.PREF_BORDER_SIZE, 40)
                .putInt(Constants.PREF_BORDER_SIZE_LOCKSCREEN, 10)
                .putInt(Constants.PREF_RADIUS_TOP, 60)
                .putInt(Constants.PREF_RADIUS_BOTTOM, 0)
                .putBoolean(Constants.PREF_ENABLE_NOTCH, true)
                .putInt(Constants.PREF_NOTCH_WIDTH, 30)
                .putInt(Constants.PREF_NOTCH_HEIGHT, 40)
                .putInt(Constants.PREF_NOTCH_RADIUS_TOP, 5)
                .putInt(Constants.PREF_NOTCH_RADIUS_BOTTOM, 10)
                .putInt(Constants.PREF_NOTCH_FULLNESS_BOTTOM, 50)
                .apply();
    }

    private void show(int width, int height) {
        engine = Robolectric.setupService(BorderlightWallpaperService.class).onCreateEngine();
        // The bitmap must exist before onCreate and onSurfaceChanged, because the holder's size
        // and canvases all come from it.
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        // Runs what creation posted to the main looper before visibility changes. From then on,
        // the tests step one frame at a time with drawAfter.
        shadowOf(Looper.getMainLooper()).idle();
        engine.onVisibilityChanged(true);
    }

    /** Runs the next frame once the given time has passed; draw() posts itself again each time. */
    private void drawAfter(long millis) throws InterruptedException {
        // The wait is real time, not looper time, so the border's growth, which GROWN_MILLIS is
        // sized for, has moved on by the time the frame runs.
        Thread.sleep(millis);
        // runOneTask runs exactly one queued task, so each call draws one frame.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void setLocked(boolean locked) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard shadow reports the locked state through this setter, so the next frame
        // drawn sees the change.
        shadowOf(keyguard).setinRestrictedInputMode(locked);
    }

    private Uri writeImage(int width, int height) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(IMAGE_COLOR);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the imported image keeps IMAGE_COLOR exactly.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The gradient mixes two of blue, red and green, so one channel is always empty. */
    private void assertBorder(int x, int y) {
        int c = frame.getPixel(x, y);
        int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
        int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
        // A gradient pixel such as (180, 0, 200) passes: min 0 < 10 and max 200 > 100. The image
        // colour (200, 100, 50) fails on min 50, black fails on max, and transparent fails on
        // alpha.
        assertTrue(String.format("(%d, %d) is %08x", x, y, c), Color.alpha(c) == 255 && min < 10 && max > 100);
    }

    private void assertPixel(int expected, int x, int y) {
        int c = frame.getPixel(x, y);
        String message = String.format("(%d, %d) is %08x", x, y, c);
        assertEquals(message, Color.alpha(expected), Color.alpha(c));
        // Colour channels may differ by 2 to allow for rounding in blending and scaling. Alpha
        // must match exactly.
        assertEquals(message, Color.red(expected), Color.red(c), 2);
        assertEquals(message, Color.green(expected), Color.green(c), 2);
        assertEquals(message, Color.blue(expected), Color.blue(c), 2);
    }

    @Test
    public void borderGrowsInAlongTheOutlineAroundTheNotch() throws Exception {
        show(200, 400);
        // The first frame right after becoming visible has no border yet at mid-height on the left
        // edge.
        drawAfter(0);
        assertPixel(Color.TRANSPARENT, 3, 200);

        drawAfter(GROWN_MILLIS);
        assertBorder(3, 200);
        assertBorder(198, 200);
        assertBorder(100, 396);
        // The square bottom corner has border, the rounded top corner is blacked out.
        assertBorder(1, 398);
        assertPixel(Color.BLACK, 1, 1);
        // The notch is cut out of the top edge and the border runs under it.
        assertPixel(Color.BLACK, 100, 3);
        // The points are checked below the notch at y 45 and beside it at x 65, given a notch 30
        // wide and 40 high from setUp.
        assertBorder(100, 45);
        assertBorder(65, 3);
        // No image preference is set in this test, so the centre stays transparent.
        assertPixel(Color.TRANSPARENT, 100, 200);
    }

    @Test
    public void lockScreenAndUnlockedBorderAndImage() throws Exception {
        // importFile takes an activity, and a freshly built MainSettingsActivity serves as that
        // argument.
        new ImageProvider().importFile(writeImage(200, 400),
                Robolectric.buildActivity(MainSettingsActivity.class).setup().get());
        prefs.edit()
                .putBoolean(Constants.PREF_ENABLE_IMAGE, true)
                .putInt(Constants.PREF_IMAGE_VISIBILITY_LOCKED, 100)
                .putInt(Constants.PREF_IMAGE_DESATURATION_LOCKED, 0)
                .putInt(Constants.PREF_IMAGE_VISIBILITY_UNLOCKED, 50)
                .putInt(Constants.PREF_IMAGE_DESATURATION_UNLOCKED, 100)
                .apply();
        // Locked before show, so the first grown frame uses the lock-screen values: full
        // visibility, no desaturation and a border of 10.
        setLocked(true);
        show(200, 400);

        drawAfter(GROWN_MILLIS);
        assertPixel(IMAGE_COLOR, 100, 200);
        // x = 15 still shows the image because the lock-screen border of 10 is thinner, while x =
        // 2 lies inside it.
        assertPixel(IMAGE_COLOR, 15, 200);
        assertBorder(2, 200);

        setLocked(false);
        drawAfter(0);
        drawAfter(600);
        // Half visible and fully desaturated: the luminance of the image colour, halved.
        int grey = Math.round((0.213f * 200 + 0.715f * 100 + 0.072f * 50) / 2);
        // Worked value: 42.6 + 71.5 + 3.6 = 117.7, halved to 58.85 and rounded to 59, so the pixel
        // should be (59, 59, 59).
        assertPixel(Color.rgb(grey, grey, grey), 100, 200);
        // Once unlocked, the border is 40 wide, so the same x = 15 now lies on the border.
        assertBorder(15, 200);
    }

    @Test
    public void landscapeIsDrawnRotatedWithoutTheNotch() throws Exception {
        // The qualifier is set before show, so the engine is created in landscape, matching the
        // 400 x 200 frame.
        RuntimeEnvironment.setQualifiers("+land");
        show(400, 200);
        drawAfter(GROWN_MILLIS);
        // The portrait top, with its rounded corners, is on the left.
        assertPixel(Color.BLACK, 1, 1);
        assertPixel(Color.BLACK, 1, 198);
        assertBorder(398, 1);
        assertBorder(398, 198);
        // The left edge at mid-height is border, and no black notch appears there even though
        // setUp enables the notch.
        assertBorder(3, 100);
        assertPixel(Color.TRANSPARENT, 200, 100);
    }

    @Test
    public void settingChangesRebuildTheOutlineAndReloadTheImage() throws Exception {
        // Built before the engine so that it can be passed to the later import.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        prefs.edit()
                .putBoolean(Constants.PREF_ENABLE_IMAGE, true)
                .putInt(Constants.PREF_IMAGE_VISIBILITY_UNLOCKED, 100)
                .putInt(Constants.PREF_IMAGE_DESATURATION_UNLOCKED, 0)
                .apply();
        show(200, 400);
        drawAfter(GROWN_MILLIS);
        assertPixel(Color.BLACK, 100, 3);
        // The image is enabled but none has been imported yet, so the centre stays transparent.
        assertPixel(Color.TRANSPARENT, 100, 200);

        prefs.edit().putBoolean(Constants.PREF_ENABLE_NOTCH, false).apply();
        new ImageProvider().importFile(writeImage(200, 400), settings);
        // The flag already reads false here, before the next frame is drawn.
        assertFalse(prefs.getBoolean(Constants.PREF_HAS_NEW_IMAGE, true));
        drawAfter(0);
        // A single further frame already shows the outline without the notch and the newly
        // imported image.
        assertBorder(100, 3);
        assertPixel(IMAGE_COLOR, 100, 200);
    }

    @Test
    public void wallpaperColorsComeFromTheIcon() {
        show(200, 400);
        // Checked right after show, before any frame is drawn, so the colours do not depend on
        // drawing. The expected colour is a fixed value, not one of the stored preferences.
        assertEquals(Color.rgb(0x20, 0x90, 0xE0), engine.onComputeColors().getPrimaryColor().toArgb());
    }
}
