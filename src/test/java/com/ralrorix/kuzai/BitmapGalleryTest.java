/*
 * Checks the two bitmap loaders and ImageGallery under Robolectric, all starting from the bundled
 * picture.png. The loader checks depend on caching: they change the density of the bitmap one call
 * returns and expect the drawable from a later call to show it. A missing name gives a fresh
 * 50-pixel-wide placeholder on each call.
 */
package com.ralrorix.kuzai;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.ralrorix.kuzai.bitmap.AssetBitmapLoader;
import com.ralrorix.kuzai.bitmap.SdCardBitmapLoader;
import com.ralrorix.kuzai.ui.ImageGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BitmapGalleryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void assetIsCachedAndScaledAndMissingOneIsNot() {
		// The expected 27 holds only if loadDrawable reuses this same cached Bitmap with density
		// 160.
		AssetBitmapLoader.loadBitmap(context, "picture.png").setDensity(160);
		assertEquals(27, AssetBitmapLoader.loadDrawable(context, "picture.png").getIntrinsicWidth());
		Bitmap missing = AssetBitmapLoader.loadBitmap(context, "missing.png");
		assertEquals(50, missing.getWidth());
		assertNotSame(missing, AssetBitmapLoader.loadBitmap(context, "missing.png"));
	}

	@Test
	public void fileIsLoadedWhileMountedAndMissingOneIsAPlaceholder() throws Exception {
		String path = copyPicture(context.getCacheDir());
		assertNull(SdCardBitmapLoader.loadBitmap(context, path));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SdCardBitmapLoader.loadBitmap(context, path).setDensity(160);
		assertEquals(27, SdCardBitmapLoader.loadDrawable(context, path).getIntrinsicWidth());
		// path + "x" names a file that does not exist.
		assertEquals(50, SdCardBitmapLoader.loadBitmap(context, path + "x").getWidth());
	}

	@Test
	public void galleryShowsBitmapsAsSquares() {
		ImageGallery gallery = new ImageGallery(context, 60);
		gallery.setItems(Arrays.asList());
		assertEquals(0, gallery.getCount());
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		gallery.setItems(Arrays.asList(bitmap, bitmap));
		// A 30 by 20 bitmap gets an item 60 high, which is the gallery's itemSize.
		assertEquals(60, gallery.getAdapter().getView(1, null, gallery).getLayoutParams().height);
	}

	static String copyPicture(File dir) throws Exception {
		File file = new File(dir, "copy.png");
		// Files.copy without options throws if copy.png already exists in dir.
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open("picture.png"), file.toPath());
		return file.getPath();
	}
}
