/*
 * Decodes an image file into a Bitmap of a requested width in three steps: a bounds-only pass
 * reads the pixel size, a power-of-two sample size shrinks the real decode, and a filtered rescale
 * reaches the exact width. The constructor does all the work, and getScaled only hands back the
 * result.
 */
package com.raltaro.dorado;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * An image file scaled to a given width, keeping its aspect ratio. A large photo is first decoded
 * at a reduced size, so that it fits in memory.
 */
public class BitmapScaler {
	private Bitmap scaled;

	public BitmapScaler(File file, int width) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills outWidth and outHeight but allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);

		// The largest power of two that still leaves the decoded image at least width wide.
		options.inSampleSize = 1;
		// Example: outWidth 1000 and width 320 give 1000/2 = 500 >= 320, so the sample size
		// becomes 2; then 1000/4 = 250 < 320 stops the loop, and the image decodes 500 wide.
		while(options.outWidth / (options.inSampleSize * 2) >= width)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if(bitmap == null)
			throw new IOException("Cannot read the image " + file);

		// The height keeps the decoded aspect ratio: 500×375 at width 320 gives 375*320/500 = 240.
		// Math.max keeps a very flat image at least one pixel high.
		scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
	}

	public Bitmap getScaled() {
		return scaled;
	}
}
