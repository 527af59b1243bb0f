/*
 * Exercises MainSettingsActivity and the two sub-screens it opens, under Robolectric with native
 * graphics. Before each test, MainActivity runs first so the defaults are stored, and then the
 * settings screen is built. Helpers click views, read and set the clipboard, write a solid red PNG
 * to the cache dir, and build a clipboard string in the serialized-map format. The tests cover
 * seek bars and switches storing preferences, the image picker with cancel, cropping and failures,
 * copying settings and importing them back in both formats, and refusing unrelated or malformed
 * clipboard text.
 */
package cz.dorrozo.borderlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.util.Base64;
import android.widget.SeekBar;
import android.widget.Switch;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainSettingsActivityTest {

    /**
     * Kept so that tests can pause and resume the screen, which is when the image switch shows its
     * stored value again.
     */
    private ActivityController<MainSettingsActivity> controller;
    private MainSettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        // The intro writes the defaults before the settings screen is ever shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        controller = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        activity = controller.get();
        prefs = activity.getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void setClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("test", text));
    }

    private Uri imageFile(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Every call uses the same file name, so a later call overwrites the earlier picture.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private String legacySettings(HashMap<String, Object> settings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(settings);
        }
        // Java serialization of the map, Base64 encoded, after the BORDERLIGHT_SET prefix. This is
        // the second format import accepts, besides the bracketed text that the copy button
        // produces.
        return "BORDERLIGHT_SET" + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /** A serializable type that no settings map holds; it notes when it is read back. */
    static class Foreign implements Serializable {
        /**
         * Set only by readObject, so it turns true only if an importer actually deserializes a
         * Foreign.
         */
        static boolean read;

        /**
         * Java serialization calls this private hook whenever a Foreign is read from a stream.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    /** The seek bar shows the stored value, and moving it stores the new one. */
    private void assertSeekBarStores(Activity screen, int id, String pref) {
        SeekBar seekBar = screen.findViewById(id);
        assertEquals(prefs.getInt(pref, -1), seekBar.getProgress());
        // For a max of 100 this gives 51. setProgress fires the listener with fromUser false, and
        // the screens store the value anyway, which is what this checks.
        int moved = seekBar.getMax() / 2 + 1;
        seekBar.setProgress(moved);
        assertEquals(moved, prefs.getInt(pref, -1));
    }

    /** Clicks a text on the settings screen and starts the screen that it opens. */
    private <T extends Activity> T open(int textId, Class<T> screen) {
        click(textId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The started intent is passed to the new controller, so the sub-screen starts with
        // exactly what the settings screen sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void seekBarsShowAndStoreTheirSettings() {
        assertSeekBarStores(activity, R.id.seekBarSpeed, Constants.PREF_CYCLE_SPEED);
        assertSeekBarStores(activity, R.id.seekBarBorderSize, Constants.PREF_BORDER_SIZE);
        assertSeekBarStores(activity, R.id.seekBarBorderSizeLockscreen, Constants.PREF_BORDER_SIZE_LOCKSCREEN);
        assertSeekBarStores(activity, R.id.seekBarRadiusBottom, Constants.PREF_RADIUS_BOTTOM);
        assertSeekBarStores(activity, R.id.seekBarRadiusTop, Constants.PREF_RADIUS_TOP);
    }

    @Test
    public void notchSwitchShowsAndStoresTheSetting() {
        Switch notch = activity.findViewById(R.id.switchNotch);
        // Checked because of the default that MainActivity wrote in openSettings.
        assertTrue(notch.isChecked());
        notch.performClick();
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_NOTCH, true));
    }

    @Test
    public void imageSwitchWithoutImageOpensThePickerAndFollowsTheStoredValue() {
        Switch image = activity.findViewById(R.id.switchImage);
        assertFalse(image.isChecked());
        // No image file exists yet, so turning the switch on opens the picker and stores nothing.
        image.performClick();

        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainSettingsActivity.PICK_IMAGE, picker.requestCode);
        // Intent.createChooser keeps the wrapped request under EXTRA_INTENT.
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertEquals("Please select an image first.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, true));

        // The picker is cancelled: the switch turns back off when the screen resumes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // Resuming makes the switch show the stored false again.
        controller.pause().resume();
        assertFalse(image.isChecked());
    }

    @Test
    public void imageSwitchWithAnImportedImageStoresOnAndOff() throws Exception {
        // An empty file under the background image name is enough for the screen to count an image
        // as present.
        new File(activity.getFilesDir(), Constants.BACKGROUND_IMAGE_FILENAME).createNewFile();
        Switch image = activity.findViewById(R.id.switchImage);
        image.performClick();
        assertTrue(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, false));
        // With an image present, no picker is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        image.performClick();
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, true));
    }

    @Test
    public void pickedImageIsImportedCroppedToTheDisplayAndEnabled() throws Exception {
        ((Switch) activity.findViewById(R.id.switchImage)).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Point display = new Point();
        // getRealSize gives the full display size, which is the bound the import crops to.
        activity.getWindowManager().getDefaultDisplay().getRealSize(display);

        // Twice the display width and 10 taller than it, so both sides must be cut down to the
        // display.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(imageFile(display.x * 2, display.y + 10)));
        controller.pause().resume();

        // The stored image is looked up directly as bg.png.
        Bitmap stored = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "bg.png").getPath());
        assertEquals(display.x, stored.getWidth());
        assertEquals(display.y, stored.getHeight());
        // The centre pixel is still pure red, so the crop kept picture content.
        assertEquals(Color.RED, stored.getPixel(display.x / 2, display.y / 2));
        assertTrue(prefs.getBoolean(Constants.PREF_HAS_NEW_IMAGE, false));
        assertTrue(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, false));
        assertTrue(((Switch) activity.findViewById(R.id.switchImage)).isChecked());

        // A smaller image is kept as it is.
        new ImageProvider().importFile(imageFile(10, 20), activity);
        // 10 x 20 is smaller than the display on both sides, so it is stored unscaled. getImage
        // reads back what importFile wrote.
        stored = new ImageProvider().getImage(activity);
        assertEquals(10, stored.getWidth());
        assertEquals(20, stored.getHeight());
    }

    @Test
    public void pickerWithoutDataOrWithAFailureDisablesTheImage() throws Exception {
        prefs.edit().putBoolean(Constants.PREF_ENABLE_IMAGE, true).apply();
        // A RESULT_OK with no intent still counts as a failure and turns the image off.
        activity.onActivityResult(MainSettingsActivity.PICK_IMAGE, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, true));

        prefs.edit().putBoolean(Constants.PREF_ENABLE_IMAGE, true).apply();
        // A file Uri that points nowhere fails with the same result.
        activity.onActivityResult(MainSettingsActivity.PICK_IMAGE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, true));

        // A picked file that is no image fails the same way.
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        prefs.edit().putBoolean(Constants.PREF_ENABLE_IMAGE, true).apply();
        activity.onActivityResult(MainSettingsActivity.PICK_IMAGE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, true));
        // hasImage also reports false after the failed decode.
        assertFalse(new ImageProvider().hasImage(activity));
    }

    @Test
    public void notchSettingsScreenStoresItsSeekBarsAndCloses() {
        NotchSettingsActivity notch = open(R.id.showNotchSettings, NotchSettingsActivity.class);
        assertSeekBarStores(notch, R.id.seekBarNotchWidth, Constants.PREF_NOTCH_WIDTH);
        assertSeekBarStores(notch, R.id.seekBarNotchHeight, Constants.PREF_NOTCH_HEIGHT);
        assertSeekBarStores(notch, R.id.seekBarNotchRadiusTop, Constants.PREF_NOTCH_RADIUS_TOP);
        assertSeekBarStores(notch, R.id.seekBarNotchRadiusBottom, Constants.PREF_NOTCH_RADIUS_BOTTOM);
        assertSeekBarStores(notch, R.id.seekBarNotchFullness, Constants.PREF_NOTCH_FULLNESS_BOTTOM);
        notch.findViewById(R.id.closeNotchSettings).performClick();
        assertTrue(notch.isFinishing());
    }

    @Test
    public void imageSettingsScreenStoresItsSeekBarsAndCloses() {
        ImageSettingsActivity image = open(R.id.showImageSettings, ImageSettingsActivity.class);
        assertSeekBarStores(image, R.id.seekBarImageVisibilityLocked, Constants.PREF_IMAGE_VISIBILITY_LOCKED);
        assertSeekBarStores(image, R.id.seekBarImageVisibilityUnlocked, Constants.PREF_IMAGE_VISIBILITY_UNLOCKED);
        assertSeekBarStores(image, R.id.seekBarImageDesaturationLocked, Constants.PREF_IMAGE_DESATURATION_LOCKED);
        assertSeekBarStores(image, R.id.seekBarImageDesaturationUnlocked, Constants.PREF_IMAGE_DESATURATION_UNLOCKED);
        image.findViewById(R.id.closeImageSettings).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void copiedSettingsImportBackAndRestartTheScreen() {
        // Values apart from the defaults, so the round trip shows: 33 returns after being
        // overwritten with 5.
        prefs.edit().putInt(Constants.PREF_BORDER_SIZE, 33).putBoolean(Constants.PREF_ENABLE_NOTCH, false)
                .putBoolean(Constants.PREF_ENABLE_IMAGE, true).apply();
        click(R.id.copySettings);
        String copied = clipboardText();
        // The copied text is enclosed in square brackets, unlike the prefixed serialized format.
        assertTrue(copied.startsWith("[") && copied.endsWith("]"));
        assertEquals("Settings copied to clipboard!", ShadowToast.getTextOfLatestToast());

        prefs.edit().putInt(Constants.PREF_BORDER_SIZE, 5).putBoolean(Constants.PREF_ENABLE_NOTCH, true)
                .putBoolean(Constants.PREF_ENABLE_IMAGE, false).apply();
        click(R.id.importSettings);
        assertEquals("Settings successfully imported from clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals(33, prefs.getInt(Constants.PREF_BORDER_SIZE, 0));
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_NOTCH, true));
        // No image was imported, so the image stays off.
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_IMAGE, true));
        assertTrue(activity.isFinishing());
        // A successful import finishes this screen and starts MainSettingsActivity again.
        assertEquals(MainSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legacySettingsAreImported() throws Exception {
        HashMap<String, Object> legacy = new HashMap<>();
        legacy.put(Constants.PREF_RADIUS_TOP, 44);
        legacy.put(Constants.PREF_ENABLE_NOTCH, false);
        // Only two keys are given, so a partial map is enough for a successful import.
        setClipboard(legacySettings(legacy));
        click(R.id.importSettings);
        assertEquals("Settings successfully imported from clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals(44, prefs.getInt(Constants.PREF_RADIUS_TOP, 0));
        assertFalse(prefs.getBoolean(Constants.PREF_ENABLE_NOTCH, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherOrBrokenClipboardTextIsRefused() throws Exception {
        // Text with neither format marker gets its own message. Text that has a marker but cannot
        // be parsed gets the failure message below.
        setClipboard("hello");
        click(R.id.importSettings);
        assertEquals("Clipboard does not contain Borderlight settings!", ShadowToast.getTextOfLatestToast());

        setClipboard("[not settings]");
        click(R.id.importSettings);
        assertEquals("Failed to import settings!", ShadowToast.getTextOfLatestToast());

        setClipboard("BORDERLIGHT_SETbroken");
        click(R.id.importSettings);
        assertEquals("Failed to import settings!", ShadowToast.getTextOfLatestToast());

        // The legacy format reads only the types that settings hold.
        HashMap<String, Object> foreign = new HashMap<>();
        // A Foreign value under a real settings key.
        foreign.put(Constants.PREF_RADIUS_TOP, new Foreign());
        setClipboard(legacySettings(foreign));
        click(R.id.importSettings);
        assertEquals("Failed to import settings!", ShadowToast.getTextOfLatestToast());
        // Foreign.read still being false shows the object was never built, not merely discarded
        // after reading.
        assertFalse(Foreign.read);
        // Border size stays at the stored 20 and the screen stays open, so a failed import changes
        // nothing.
        assertEquals(20, prefs.getInt(Constants.PREF_BORDER_SIZE, 0));
        assertFalse(activity.isFinishing());
    }
}
