/*
 * Converts between text and QR code pictures with ZXing. encode renders a QR bit matrix as a
 * black-and-white bitmap. decode reads a code from an image file after scaling the file down.
 * decodeHints is shared with CaptureActivity, so camera frames and files are read the same way.
 */
package net.alnetro.linkus.zxing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes to and from pictures.
 */
public class QrCodeEncoder {
	// longest side a picture is decoded at
	private static final int MAX_DECODE_SIZE = 1024;

	/**
	 * Null when the text does not fit in a QR code.
	 */
	public static Bitmap encode(String text, int width, int height) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 keeps non-ASCII text intact, and a margin of 1 module keeps the border around the
		// code narrow.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			// The writer throws when the text is too long for any QR version.
			return null;
		}
		// The bitmap takes the matrix's dimensions, which can be larger than the requested size
		// when that size is too small for the code.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	public static Bitmap encodeAsBitmap(String text, int width, int height) {
		return encode(text, width, height);
	}

	/**
	 * How codes are read, by the scanner and from pictures alike.
	 */
	static Map<DecodeHintType, Object> decodeHints() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER makes the reader spend more time per image looking for a code.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		return hints;
	}

	private static Bitmap readBitmap(String path, BitmapFactory.Options options) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Text of the code in the picture file, or null when the file holds no readable code.
	 */
	public static String decode(String imagePath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass decodes no pixels and only fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		readBitmap(imagePath, options);
		int sample = 1;
		// Example: for a 4000 by 3000 picture the test sees 4000, then 2000 at sample 2, then 1000
		// at sample 4, which fits, so the picture is decoded at about 1000 by 750. A file the
		// bounds pass cannot read leaves both dimensions at -1, and sample stays 1.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = readBitmap(imagePath, options);
		// Null when BitmapFactory cannot read the file as a picture.
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), decodeHints()).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
