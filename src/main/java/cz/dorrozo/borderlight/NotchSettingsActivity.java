/*
 * Sub-screen for the notch shape: five seek bars each read and write one integer key in the shared
 * preferences file. The close text simply finishes back to the caller. Values are stored on every
 * change, so they are kept however the screen is left.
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

public class NotchSettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notch_settings);

        // Same file as the main settings screen, so values changed here show up there and in
        // exports.
        prefs = getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);

        bindSeekBarToPref(R.id.seekBarNotchWidth, "cz.dorrozo.borderlight.notchwidth");
        bindSeekBarToPref(R.id.seekBarNotchHeight, "cz.dorrozo.borderlight.notchheight");
        bindSeekBarToPref(R.id.seekBarNotchRadiusTop, "cz.dorrozo.borderlight.notchradiustop");
        bindSeekBarToPref(R.id.seekBarNotchRadiusBottom, "cz.dorrozo.borderlight.notchradiusbottom");
        bindSeekBarToPref(R.id.seekBarNotchFullness, "cz.dorrozo.borderlight.notchfullnessbottom");

        TextView closeNotchSettings = (TextView) findViewById(R.id.closeNotchSettings);
        closeNotchSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Progress is set before the listener is attached, so setup writes nothing, and a missing key
     * reads as 0. Each later change, from the user or from code, is applied immediately.
     */
    private void bindSeekBarToPref(int seekBarId, final String pref) {
        SeekBar seekBar = (SeekBar) findViewById(seekBarId);
        seekBar.setProgress(prefs.getInt(pref, 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
