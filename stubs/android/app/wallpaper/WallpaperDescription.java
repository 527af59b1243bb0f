// Host stand-in, on the test class path only: Robolectric 4.18.1's WallpaperManager shadow names
// this Android 16 class, which android-all 15 lacks. It holds nothing; nothing here calls it.
package android.app.wallpaper;

/**
 * Declares no fields or methods, unlike the platform class of this name.
 */
public class WallpaperDescription {
}
