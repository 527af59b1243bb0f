package cz.dorrozo.borderlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores and loads the single background image used by the wallpaper.
 */
public class ImageProvider {

	public ImageProvider() {

	}

	/**
	 * Copies a file to the AppPrivate directory and resizes it for fullscreen wallpaper
	 *
	 * @param fileUri Uri of the file to be imported
	 * @param context Context of the app
	 * @throws IOException
	 */
	public void importFile(Uri fileUri, Context context) throws IOException {

		File dest = new File(context.getFilesDir() + File.separator + Constants.BACKGROUND_IMAGE_FILENAME);
		Bitmap inBitmap;
		Bitmap outBitmap;
		int displayWidth, displayHeight;

		Log.e("BL##", "Decode start: " + System.nanoTime());
		try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
			inBitmap = BitmapFactory.decodeStream(in);
		}
		Log.e("BL##", "Decode End: " + System.nanoTime());
		if (inBitmap == null) {
			throw new IOException("Cannot decode " + fileUri);
		}

		Point size = new Point();
		((Activity)context).getWindowManager().getDefaultDisplay().getRealSize(size);
		displayWidth = size.x;
		displayHeight = size.y;
		Log.e("BL##", String.format("DW: %d, OW: %d, DH: %d, OH: %d", displayWidth, inBitmap.getWidth(), displayHeight, inBitmap.getHeight()));
		// Images larger than the display are scaled and centre-cropped to exactly the display
		// size. Smaller ones are kept as they are and centred when drawn.
		if (displayWidth < inBitmap.getWidth() || displayHeight < inBitmap.getHeight()) {
			Log.e("BL##", "Image resized");
			outBitmap = ThumbnailUtils.extractThumbnail(inBitmap,displayWidth,displayHeight);
		} else {
			Log.e("BL##", "Image not resized");
			outBitmap = inBitmap;
		}

		// A write failure, including failure to open the file, is logged and passed on, and the
		// new-image flag then stays unset.
		try (FileOutputStream out = new FileOutputStream(dest)) {
			Log.e("BL##", "Compress start: " + System.nanoTime());
			if (!outBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("Cannot write " + dest);
			}
			Log.e("BL##", "Compress end: " + System.nanoTime());
			SharedPreferences prefs = context.getSharedPreferences("cz.dorrozo.borderlight", Context.MODE_PRIVATE);
			// The engine's listener reloads the image when this flag turns true, and then resets
			// it to false.
			prefs.edit().putBoolean(Constants.PREF_HAS_NEW_IMAGE, true).apply();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Loads background image from file under app's private directory or returns null if it does not exist
	 *
	 * @param context context of the app
	 * @return background image bitmap
	 */
	public Bitmap getImage(Context context) {
		// Returns null when there is no file. decodeFile also returns null for an undecodable
		// file.
		File imageFile = new File(context.getFilesDir() + File.separator + Constants.BACKGROUND_IMAGE_FILENAME);
		if (!imageFile.exists()) {
			return null;
		} else {
			return BitmapFactory.decodeFile(context.getFilesDir() + File.separator + Constants.BACKGROUND_IMAGE_FILENAME);
		}
	}

	/**
	 * Checks if background image already exists
	 * @param context context of the app
	 * @return Result of the check whether background image exists
	 */
	public boolean hasImage(Context context) {
		return new File(context.getFilesDir() + File.separator + Constants.BACKGROUND_IMAGE_FILENAME).exists();
	}

}
