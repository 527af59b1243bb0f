/*
 * Checks the launcher activity under Robolectric. On first launch it stores default preferences
 * and animates its intro. Its button starts the system live-wallpaper chooser aimed at
 * BorderlightWallpaperService. Once this wallpaper is the active one, either at launch or when the
 * window gains focus again after the chooser, it starts MainSettingsActivity and finishes.
 * setOurWallpaper makes the app's service the current wallpaper through the shadowed
 * WallpaperManager.
 */
package cz.dorrozo.borderlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void setOurWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting a wallpaper component needs this permission, so it is granted on the shadow
        // application first.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(
                new ComponentName(app, BorderlightWallpaperService.class));
    }

    @Test
    public void introWritesDefaultsFadesInAndOpensTheChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
        assertEquals(10, prefs.getInt(Constants.PREF_CYCLE_SPEED, 0));
        assertEquals(158, prefs.getInt(Constants.PREF_NOTCH_WIDTH, 0));
        assertEquals(40, prefs.getInt(Constants.PREF_IMAGE_VISIBILITY_UNLOCKED, 0));
        assertTrue(prefs.getBoolean(Constants.PREF_ENABLE_NOTCH, false));

        // Four seconds of looper time lets the intro animations reach the end values checked
        // below: a white title raised by 50, a fully opaque button and a black window background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextView title = activity.findViewById(R.id.intro_title);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(-50f, title.getTranslationY(), 0.01f);
        assertEquals(1f, activity.findViewById(R.id.intro_button).getAlpha(), 0.01f);
        assertEquals(0xFF000000, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

        activity.findViewById(R.id.intro_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(activity, BorderlightWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // These are the enter and exit animations recorded when the chooser was started.
        assertEquals(R.anim.introfadein, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.introfadeout, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        // The screen stays open after starting the chooser, unlike the case where the wallpaper is
        // already set.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activeWallpaperAtLaunchOpensSettings() throws Exception {
        // Set before the activity is built, so the check already happens during setup.
        setOurWallpaper();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wallpaperChosenInTheChooserOpensSettingsOnFocus() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With another wallpaper active, gaining focus does nothing. After setOurWallpaper, the
        // same event opens settings, as when the user returns from the chooser.
        controller.windowFocusChanged(true);
        assertFalse(activity.isFinishing());

        setOurWallpaper();
        controller.windowFocusChanged(true);
        assertEquals(MainSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
