package net.alnetro.linkus.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeEncoderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File save(Bitmap bitmap) throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void aSavedCodeReadsBackAsItsTextAndAPlainPictureAsNull() throws Exception {
		String text = "LID=a1b2@vendor.example|设备";
		assertEquals(text, QrCodeEncoder.decode(save(QrCodeEncoder.encode(text, 300, 300)).getPath()));

		Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		assertNull(QrCodeEncoder.decode(save(blank).getPath()));
	}
}
