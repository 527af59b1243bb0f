/*
 * Settings screen for the wallpaper. Every control reads its initial state from the shared
 * preferences file and writes back on each change, so there is no separate save step. The image
 * switch turns on only once an image exists; otherwise it opens a content picker, whose result
 * arrives in onActivityResult, and onResume then syncs the switch with the stored flag. Export
 * copies SettingsSerializer output to the clipboard. Import accepts either that bracketed format
 * or an older prefixed Base64 object stream, and after a successful import the activity restarts
 * itself so all controls reload from the new values.
 */
package cz.dorrozo.borderlight;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainSettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read by onResume and every listener. The lifecycle guarantees
     * onCreate runs before any of them.
     */
    private SharedPreferences prefs;

    /**
     * Request code that onActivityResult uses to recognise the image picker's result.
     */
    public static final int PICK_IMAGE = 1;

    // The only types that a legacy settings map holds
    private static final List<String> LEGACY_SETTINGS_TYPES = Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.Boolean", "java.lang.Integer",
            "java.lang.Long", "java.lang.Float", "java.lang.Number");

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so after the picker returns, the switch picks up
        // whatever flag was stored. The listener is already attached at this point, so a change of
        // state runs it again; turning on re-checks that an image exists before writing.
        Switch imageSwitch = (Switch) findViewById(R.id.switchImage);
        imageSwitch.setChecked(prefs.getBoolean("cz.dorrozo.borderlight.enableimage", false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Same file name as the intro and SettingsSerializer. All three must agree for values to
        // be shared.
        prefs = getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);

        bindSeekBarToPref(R.id.seekBarSpeed, "cz.dorrozo.borderlight.cyclespeed");
        bindSeekBarToPref(R.id.seekBarBorderSize, "cz.dorrozo.borderlight.bordersize");
        bindSeekBarToPref(R.id.seekBarBorderSizeLockscreen, "cz.dorrozo.borderlight.bordersizelockscreen");
        bindSeekBarToPref(R.id.seekBarRadiusBottom, "cz.dorrozo.borderlight.radiusbottom");
        bindSeekBarToPref(R.id.seekBarRadiusTop, "cz.dorrozo.borderlight.radiustop");

        Switch notchSwitch = (Switch) findViewById(R.id.switchNotch);
        // The state is set before the listener is attached, so restoring it writes nothing.
        notchSwitch.setChecked(prefs.getBoolean("cz.dorrozo.borderlight.enablenotch", false));
        notchSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("cz.dorrozo.borderlight.enablenotch", isChecked).apply();
            }
        });

        Switch imageSwitch = (Switch) findViewById(R.id.switchImage);
        imageSwitch.setChecked(prefs.getBoolean("cz.dorrozo.borderlight.enableimage", false));
        imageSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning off writes at once. Turning on writes only when an image already exists.
                if(!isChecked) {
                    prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", isChecked).apply();
                }
                else {
                    if(new ImageProvider().hasImage(MainSettingsActivity.this)) {
                        prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", isChecked).apply();
                    }
                    else {
                        // No image yet, so the flag is not written here. The switch stays on until
                        // onActivityResult stores the outcome and onResume resyncs it.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select image"), PICK_IMAGE);
                        Toast.makeText(MainSettingsActivity.this, "Please select an image first.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        TextView showNotchText = (TextView) findViewById(R.id.showNotchSettings);
        showNotchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainSettingsActivity.this, NotchSettingsActivity.class);
                startActivity(intent);
            }
        });

        TextView showImageText = (TextView) findViewById(R.id.showImageSettings);
        showImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainSettingsActivity.this, ImageSettingsActivity.class);
                startActivity(intent);
            }
        });

        TextView copySettingsText = (TextView) findViewById(R.id.copySettings);
        copySettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // serialize returns null only when compression fails, which leads to the failure
                // toast below.
                SettingsSerializer ss = new SettingsSerializer(MainSettingsActivity.this);
                String export = ss.serialize();

                if(export != null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Borderlight settings", export);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MainSettingsActivity.this, "Settings copied to clipboard!", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(MainSettingsActivity.this, "Failed to export settings!", Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView importSettingsText = (TextView) findViewById(R.id.importSettings);
        importSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                try {
                    // A missing clip, an empty clip or a non-text item throws here. The catch
                    // below reports it as a failed import.
                    String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();

                    // Legacy format: prefix followed by a Base64 serialized map
                    if(clip.startsWith("BORDERLIGHT_SET")) {
                        // 15 is the length of the legacy prefix, so only the Base64 payload is
                        // passed on.
                        if(deserializePrefsOld(clip.substring(15))) {
                            Toast.makeText(MainSettingsActivity.this, "Settings successfully imported from clipboard", Toast.LENGTH_LONG).show();
                            // Finishing and restarting with the same intent rebuilds every control
                            // from the newly imported values.
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(MainSettingsActivity.this, "Failed to import settings!", Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(clip.startsWith("[") && clip.endsWith("]")) {
                        SettingsSerializer ss = new SettingsSerializer(MainSettingsActivity.this);
                        if(ss.deserialize(clip)) {
                            Toast.makeText(MainSettingsActivity.this, "Settings successfully imported from clipboard", Toast.LENGTH_LONG).show();
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(MainSettingsActivity.this, "Failed to import settings!", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(MainSettingsActivity.this, "Clipboard does not contain Borderlight settings!", Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception e) {
                    Toast.makeText(MainSettingsActivity.this, "Failed to import settings!", Toast.LENGTH_LONG).show();
                }

            }
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Any outcome other than a picked and successfully imported image writes enableimage as
        // false, so a cancelled or failed pick turns the option back off.
        switch(requestCode) {
            case PICK_IMAGE:
                if(resultCode == RESULT_OK){
                    if(imageReturnedIntent != null) {
                        try {
                            // The flag is set to true only when importFile returns without an
                            // IOException.
                            new ImageProvider().importFile(imageReturnedIntent.getData(), MainSettingsActivity.this);
                            prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", true).apply();
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", false).apply();
                        }
                    }
                    else {
                        prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", false).apply();
                    }
                }
                else {
                    prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", false).apply();
                }
                break;
            default:
                prefs.edit().putBoolean("cz.dorrozo.borderlight.enableimage", false).apply();
                break;
        }
    }

    /**
     * Progress is restored before the listener is attached, so setup causes no write, and a
     * missing key shows as 0. After that, every progress change, whether from the user or from
     * code, is stored immediately.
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

    /**
     * Reads the legacy export: Base64 text that decodes to a Java-serialized map from preference
     * keys to values, which are then written into the shared preferences file.
     */
    @SuppressWarnings("unchecked")
    public boolean deserializePrefsOld(String encodedPrefs) {
        SharedPreferences prefs = getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
        Map<String, ?> preferences;
        ObjectInputStream inputStream = null;
        ByteArrayInputStream byteArray = null;
        try {
            byteArray = new ByteArrayInputStream(Base64.decode(encodedPrefs, Base64.DEFAULT));
            // resolveClass is called for each class descriptor in the stream. Any name outside
            // LEGACY_SETTINGS_TYPES raises InvalidClassException, which the IOException catch
            // turns into a false result before any preference changes.
            inputStream = new ObjectInputStream(byteArray) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!LEGACY_SETTINGS_TYPES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a settings type");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A top-level object that is not a Map fails this cast with a ClassCastException. It
            // is not caught here and reaches the caller.
            preferences = (Map<String, ?>) inputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return false;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ex) {
                // ignore close exception
            }
            try {
                if(byteArray != null) byteArray.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        // Entries are only staged until commit, so an unknown value type throwing midway leaves
        // the stored preferences unchanged.
        SharedPreferences.Editor prefEdit = prefs.edit();
        for (Map.Entry<String, ?> entry : preferences.entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();

            // Each value is written with the putter for its runtime type under its original key.
            // Keys are not checked against the known settings, so every key in the map is stored.
            if (v instanceof Boolean)
                prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
            else if (v instanceof String)
                prefEdit.putString(key, ((String)v));
            else if (v instanceof Integer)
                prefEdit.putInt(key, ((Integer)v).intValue());
            else if (v instanceof Float)
                prefEdit.putFloat(key, ((Float)v).floatValue());
            else if (v instanceof Long)
                prefEdit.putLong(key, ((Long)v).longValue());
            else if (v instanceof Set<?>)
                prefEdit.putStringSet(key, ((Set<String>)v));
            else
                throw new IllegalArgumentException("Type " + v.getClass().getName() + " is unknown");
        }
        // commit writes synchronously and reports whether the write succeeded. That result decides
        // whether the import counts as successful.
        boolean rVal = prefEdit.commit();
        prefEdit.apply();
        return rVal;
    }

}
