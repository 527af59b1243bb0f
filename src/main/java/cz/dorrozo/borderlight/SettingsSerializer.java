/*
 * Converts the known settings to and from a compact clipboard string. serialize reads each listed
 * integer and boolean key, strips the common prefix, and joins the name:value pairs with
 * underscores. It then gzips the text and wraps its Base64 form in square brackets. deserialize
 * reverses these steps and writes only the keys it recognises, so the two key sets fix both what
 * is exported and what an import may change.
 */
package cz.dorrozo.borderlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SettingsSerializer {

    private static final String COMMON_PREFIX = "cz.dorrozo.borderlight.";

    private Context context;
    private SharedPreferences prefs;

    /**
     * These hold full key names, prefix included. Membership decides how a value is parsed on
     * import.
     */
    private Set<String> ints;
    private Set<String> booleans;

    public SettingsSerializer(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
        this.ints = new HashSet<>();
        this.booleans = new HashSet<>();

        ints.add("cz.dorrozo.borderlight.bordersize");
        ints.add("cz.dorrozo.borderlight.bordersizelockscreen");
        ints.add("cz.dorrozo.borderlight.cyclespeed");
        ints.add("cz.dorrozo.borderlight.imagedesaturationlocked");
        ints.add("cz.dorrozo.borderlight.imagedesaturationunlocked");
        ints.add("cz.dorrozo.borderlight.imagevisibilitylocked");
        ints.add("cz.dorrozo.borderlight.imagevisibilityunlocked");
        ints.add("cz.dorrozo.borderlight.notchfullnessbottom");
        ints.add("cz.dorrozo.borderlight.notchwidth");
        ints.add("cz.dorrozo.borderlight.notchheight");
        ints.add("cz.dorrozo.borderlight.notchradiusbottom");
        ints.add("cz.dorrozo.borderlight.notchradiustop");
        ints.add("cz.dorrozo.borderlight.radiusbottom");
        ints.add("cz.dorrozo.borderlight.radiustop");

        booleans.add("cz.dorrozo.borderlight.enablenotch");
        booleans.add("cz.dorrozo.borderlight.enableimage");
    }

    public String serialize() {
        return encode(serializeUnencoded());
    }

    public boolean deserialize(String serialized) {
        try {
            // Example: "bordersize:20_enablenotch:1" splits into two entries, giving
            // cz.dorrozo.borderlight.bordersize = 20 and cz.dorrozo.borderlight.enablenotch =
            // true.
            String[] entries = decode(serialized).split("_");
            SharedPreferences.Editor editor = prefs.edit();

            for(String s : entries) {
                String[] parts = s.split(":");
                // For a known key, a missing value makes parts[1] throw, and a non-numeric int
                // makes parseInt throw. Both reach the catch before apply, so no partial import is
                // stored.
                String key = COMMON_PREFIX + parts[0];

                // Names in neither set are skipped silently, so extra entries do not fail the
                // import.
                if(ints.contains(key)) {
                    int value = Integer.parseInt(parts[1]);
                    editor.putInt(key, value);
                }
                else if(booleans.contains(key)) {
                    // Any value other than "0" counts as true.
                    boolean value = !parts[1].equals("0");
                    // The image can only be enabled when an image has been imported
                    if(key.equals("cz.dorrozo.borderlight.enableimage")) {
                        // Without an imported image, the existing flag is kept instead of being
                        // overwritten.
                        if(new ImageProvider().hasImage(context)) {
                            editor.putBoolean(key, value);
                        }
                    }
                    else {
                        editor.putBoolean(key, value);
                    }
                }
            }
            editor.apply();
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String serializeUnencoded() {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        // HashSet iteration order is not fixed, so entry order can differ between exports;
        // deserialize does not depend on it. The first flag keeps a separator off the front.
        for(String s : ints) {
            if(!first) {
                sb.append('_');
            }
            first = false;
            sb.append(serializeInt(s));
        }

        // The int set always holds fourteen keys, so every boolean entry needs a leading
        // separator.
        for(String s : booleans) {
            sb.append('_');
            sb.append(serializeBoolean(s));
        }

        return sb.toString();
    }

    private String encode(String unencoded) {
        ByteArrayOutputStream bos;
        try {
            // The input length is only an initial capacity; the stream grows as needed.
            bos = new ByteArrayOutputStream(unencoded.length());
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(unencoded.getBytes());
            // Closing the gzip stream writes its trailer, so the compressed bytes must be taken
            // after close.
            gzip.close();
            byte[] compressed = bos.toByteArray();
            bos.close();
            // NO_WRAP keeps line breaks out of the Base64 text.
            return "[" + new String(Base64.encode(compressed, Base64.NO_WRAP)) + "]";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decode(String encoded) throws IOException {
        try {
            // Drops the first and last characters, which are the brackets added by encode.
            byte[] compressed = Base64.decode(encoded.substring(1, encoded.length()-1), Base64.NO_WRAP);
            ByteArrayInputStream is = new ByteArrayInputStream(compressed);
            GZIPInputStream gzip = new GZIPInputStream(is);
            StringBuilder string = new StringBuilder();
            byte[] data = new byte[32];
            int bytesRead;
            // Reads in 32-byte chunks until end of stream, appending each chunk as text.
            while ((bytesRead = gzip.read(data)) != -1) {
                string.append(new String(data, 0, bytesRead));
            }
            gzip.close();
            is.close();
            return string.toString();
        }
        catch(Exception e) {
            // Every failure, including bad Base64 or gzip data, surfaces as an IOException, which
            // deserialize catches.
            throw new IOException(e);
        }
    }

    private String serializeInt(String name) {
        String strippedName = name.replace(COMMON_PREFIX, "");
        // A key that was never stored exports as 0.
        String val = Integer.toString(prefs.getInt(name, 0));
        return strippedName + ":" + val;
    }

    private String serializeBoolean(String name) {
        String strippedName = name.replace(COMMON_PREFIX, "");
        String val;
        // Booleans are exported as 1 or 0, and a key that was never stored exports as 0.
        if(prefs.getBoolean(name, false)) {
            val = "1";
        }
        else {
            val = "0";
        }
        return strippedName + ":" + val;
    }

}
