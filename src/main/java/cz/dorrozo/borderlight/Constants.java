/*
 * Holds the preference keys and the image file name shared by the wallpaper engine and
 * ImageProvider.
 */
package cz.dorrozo.borderlight;

/**
 * Keys into the "cz.dorrozo.borderlight" preferences file. Sizes are read as int pixels and
 * visibility and desaturation as percents.
 */
public class Constants {
	/**
	 * Corner radii that makePath uses for the two top and the two bottom corners of the outline.
	 */
	public static final String PREF_RADIUS_TOP = "cz.dorrozo.borderlight.radiustop";
	public static final String PREF_RADIUS_BOTTOM = "cz.dorrozo.borderlight.radiusbottom";
	public static final String PREF_BORDER_SIZE = "cz.dorrozo.borderlight.bordersize";
	public static final String PREF_BORDER_SIZE_LOCKSCREEN = "cz.dorrozo.borderlight.bordersizelockscreen";
	/**
	 * Read with a default of 10; the rotation step is the elapsed milliseconds divided by (21 -
	 * value)^1.3, so higher values spin faster.
	 */
	public static final String PREF_CYCLE_SPEED = "cz.dorrozo.borderlight.cyclespeed";
	public static final String PREF_ENABLE_IMAGE = "cz.dorrozo.borderlight.enableimage";
	public static final String PREF_IMAGE_VISIBILITY_LOCKED = "cz.dorrozo.borderlight.imagevisibilitylocked";
	public static final String PREF_IMAGE_VISIBILITY_UNLOCKED = "cz.dorrozo.borderlight.imagevisibilityunlocked";
	public static final String PREF_IMAGE_DESATURATION_LOCKED = "cz.dorrozo.borderlight.imagedesaturationlocked";
	public static final String PREF_IMAGE_DESATURATION_UNLOCKED = "cz.dorrozo.borderlight.imagedesaturationunlocked";
	/**
	 * ImageProvider sets this to true after saving a new image; the engine resets it to false and
	 * then reloads the image.
	 */
	public static final String PREF_HAS_NEW_IMAGE = "cz.dorrozo.borderlight.hasnewimage";
	public static final String PREF_ENABLE_NOTCH = "cz.dorrozo.borderlight.enablenotch";
	/**
	 * makePath doubles this value to get the full notch width.
	 */
	public static final String PREF_NOTCH_WIDTH = "cz.dorrozo.borderlight.notchwidth"; //this is actually distance from center to edge
	public static final String PREF_NOTCH_HEIGHT = "cz.dorrozo.borderlight.notchheight";
	public static final String PREF_NOTCH_RADIUS_BOTTOM = "cz.dorrozo.borderlight.notchradiusbottom";
	public static final String PREF_NOTCH_RADIUS_TOP = "cz.dorrozo.borderlight.notchradiustop";
	/**
	 * A percent that controls where the notch's bottom curves place their control points.
	 */
	public static final String PREF_NOTCH_FULLNESS_BOTTOM = "cz.dorrozo.borderlight.notchfullnessbottom";
	/**
	 * Resolved against the app's files directory, both when importing and when loading.
	 */
	public static final String BACKGROUND_IMAGE_FILENAME = "bg.png";
}
