/*
 * Decodes images from content URIs in two passes, sampling down by a power of two, and scales
 * bitmaps down for passing between screens.
 */
package net.alnetro.linkus.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	// longest side of a decoded picture
	private static final int MAX_DECODE_SIZE = 1280;
	// longest side of a picture handed to another screen in an Intent
	private static final int MAX_ENCODE_SIZE = 320;

	/**
	 * Decodes the picture down-sampled so that its longest side stays near MAX_DECODE_SIZE.
	 */
	public static Bitmap decodeUri(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the size into outWidth and outHeight and decodes no pixels.
		options.inJustDecodeBounds = true;
		decode(context, uri, options);
		int sample = 1;
		// Doubles the sample while half the current size is still at least 1280: for 4000 px, 2000
		// qualifies and 1000 does not, so the sample is 2 and the result is 2000 px, always under
		// 2560.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_DECODE_SIZE) {
			sample *= 2;
		}
		// New options so that inJustDecodeBounds does not carry over into the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = decode(context, uri, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + uri);
		}
		return bitmap;
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		// Each pass opens its own stream, because the first pass uses the stream up.
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(uri.toString());
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * A copy small enough to travel in an Intent.
	 */
	public static Bitmap encode(Bitmap bitmap) {
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= MAX_ENCODE_SIZE) {
			// Small bitmaps are returned as the same object, not a copy.
			return bitmap;
		}
		// A 1280 by 960 bitmap gets scale 0.25 and becomes 320 by 240.
		float scale = (float) MAX_ENCODE_SIZE / longest;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}
}
