/*
 * Shows four seek bars that set how visible and how desaturated the background image is, each for
 * the locked and the unlocked screen. Each bar is kept in step with an integer in the app's
 * private preferences file. onCreate loads the layout and then hands every bar to
 * bindSeekBarToPref, which shows the stored value and writes every later change straight back. The
 * close text only finishes the screen.
 */
package cz.dorrozo.borderlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public class ImageSettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_settings);

        prefs = getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);

        bindSeekBarToPref(R.id.seekBarImageVisibilityLocked, "cz.dorrozo.borderlight.imagevisibilitylocked");
        bindSeekBarToPref(R.id.seekBarImageVisibilityUnlocked, "cz.dorrozo.borderlight.imagevisibilityunlocked");
        bindSeekBarToPref(R.id.seekBarImageDesaturationLocked, "cz.dorrozo.borderlight.imagedesaturationlocked");
        bindSeekBarToPref(R.id.seekBarImageDesaturationUnlocked, "cz.dorrozo.borderlight.imagedesaturationunlocked");

        TextView closeImageSettings = (TextView) findViewById(R.id.closeImageSettings);
        closeImageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void bindSeekBarToPref(int seekBarId, final String pref) {
        SeekBar seekBar = (SeekBar) findViewById(seekBarId);
        // A key that was never stored shows as 0. The progress is set before the listener is
        // attached, so this first value writes nothing back.
        seekBar.setProgress(prefs.getInt(pref, 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is stored, whether fromUser is true or not, so a progress set from
                // code is saved as well.
                prefs.edit().putInt(pref, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

}
