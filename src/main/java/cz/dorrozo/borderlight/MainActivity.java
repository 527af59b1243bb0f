/*
 * Entry screen that chooses between an intro and the settings screen. If the current live
 * wallpaper comes from this package, it forwards straight to MainSettingsActivity and finishes.
 * Otherwise it writes default values for every setting into the shared preferences file and plays
 * a staged fade-in. It then offers a button that opens the system live wallpaper chooser with
 * BorderlightWallpaperService preselected. When the user returns from the chooser and the window
 * regains focus, the same package check runs again and forwards to the settings screen if the
 * wallpaper was applied.
 */
package cz.dorrozo.borderlight;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

public class MainActivity extends AppCompatActivity {

    /**
     * Becomes true only on the intro path, after the defaults are written. onWindowFocusChanged
     * checks it, so an instance that already forwarded in onCreate does not start the settings
     * screen a second time.
     */
    boolean m_setup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_setup = false;
        boolean active = false;

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        // getWallpaperInfo returns null when the current wallpaper is not a live wallpaper, so the
        // null check has to come before the package comparison.
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if(info != null) {
            if(wallpaperManager.getWallpaperInfo().getPackageName().equals(getPackageName())) {
                active = true;
            }
        }

        if(active) {
            Intent intent = new Intent(this, MainSettingsActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            // These writes replace any stored values every time the intro is shown, so a new
            // wallpaper always starts from the same defaults. The file name and keys must match
            // those read by MainSettingsActivity and SettingsSerializer.
            SharedPreferences prefs = getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("cz.dorrozo.borderlight.cyclespeed", 10);
            editor.putInt("cz.dorrozo.borderlight.bordersize", 20);
            editor.putInt("cz.dorrozo.borderlight.bordersizelockscreen", 20);
            editor.putInt("cz.dorrozo.borderlight.radiusbottom", 76);
            editor.putInt("cz.dorrozo.borderlight.radiustop", 96);
            editor.putBoolean("cz.dorrozo.borderlight.enablenotch", true);
            editor.putBoolean("cz.dorrozo.borderlight.enableimage", false);
            editor.putInt("cz.dorrozo.borderlight.notchwidth", 158);
            editor.putInt("cz.dorrozo.borderlight.notchheight", 80);
            editor.putInt("cz.dorrozo.borderlight.notchradiustop", 28);
            editor.putInt("cz.dorrozo.borderlight.notchradiusbottom", 50);
            editor.putInt("cz.dorrozo.borderlight.notchfullnessbottom", 82);
            editor.putInt("cz.dorrozo.borderlight.imagevisibilitylocked", 100);
            editor.putInt("cz.dorrozo.borderlight.imagevisibilityunlocked", 40);
            editor.putInt("cz.dorrozo.borderlight.imagedesaturationlocked", 0);
            editor.putInt("cz.dorrozo.borderlight.imagedesaturationunlocked", 50);
            editor.apply();
            m_setup = true;

            // Timeline: the background fades in from 300 to 1300 ms. The title then fades and
            // rises from 1300 to 2300 ms, and the button fades in from 2300 to 3300 ms.
            AnimatorSet anim = new AnimatorSet();

            // ArgbEvaluator interpolates each channel, alpha included, so the decor view goes from
            // transparent to opaque black instead of blending the raw integers.
            ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(
                getWindow().getDecorView(),
                "backgroundColor",
                new ArgbEvaluator(),
                0x00000000,
                0xFF000000);

            backgroundColorAnimator.setInterpolator(new DecelerateInterpolator());
            backgroundColorAnimator.setStartDelay(300);
            backgroundColorAnimator.setDuration(1000);

            ObjectAnimator textColorAnimator = ObjectAnimator.ofObject(
                findViewById(R.id.intro_title),
                "textColor",
                new ArgbEvaluator(),
                0x00000000,
                0xFFFFFFFF).setDuration(1000);

            // Given a single value, the animator starts from the view's current translationY, so
            // the title ends 50 px above its layout position.
            ObjectAnimator textTranslateAnimator = ObjectAnimator.ofFloat(
                findViewById(R.id.intro_title),
                "translationY",
                -50).setDuration(1000);

            ObjectAnimator buttonColorAnimator = ObjectAnimator.ofFloat(
                findViewById(R.id.intro_button),
                "alpha",
                0,
                1).setDuration(1000);

            // after() and with() place each animator relative to another in the set. The first
            // animator's 300 ms start delay still shifts the whole chain.
            anim.play(backgroundColorAnimator);
            anim.play(textColorAnimator).after(backgroundColorAnimator);
            anim.play(textTranslateAnimator).with(textColorAnimator);
            anim.play(buttonColorAnimator).after(textColorAnimator);
            anim.start();

            // The chooser is started without requesting a result. Whether the wallpaper was
            // applied is therefore detected in onWindowFocusChanged.
            findViewById(R.id.intro_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(MainActivity.this, BorderlightWallpaperService.class));
                    startActivity(intent);
                    overridePendingTransition(R.anim.introfadein, R.anim.introfadeout);
                }
            });
        }

        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds, so the black
        // background also extends behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back here once the live wallpaper chooser closes. If this package's
        // wallpaper is now set, the intro is replaced by the settings screen.
        if(hasFocus) {
            if (m_setup) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                WallpaperInfo info = wallpaperManager.getWallpaperInfo();
                if(info != null) {
                    if(wallpaperManager.getWallpaperInfo().getPackageName().equals(getPackageName())) {
                        Intent intent = new Intent(this, MainSettingsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }


}
