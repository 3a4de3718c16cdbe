/*
 * Loads the asset picture.png twice, once from assets and once from a copy on mounted external
 * storage. It prints each bitmap's pixel size beside its drawable's intrinsic size. Then it lays
 * both out in a 480 by 100 gallery of 100-pixel items and prints how many child views it made.
 */
package com.ralrorix.kuzai;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View.MeasureSpec;

import com.ralrorix.kuzai.bitmap.AssetBitmapLoader;
import com.ralrorix.kuzai.bitmap.SdCardBitmapLoader;
import com.ralrorix.kuzai.ui.ImageGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

/** Shows a picture from the assets and one from a file in a gallery. */
@RunWith(RobolectricTestRunner.class)
public class BitmapGalleryExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// SdCardBitmapLoader.loadBitmap returns null until storage reports mounted, as
		// BitmapGalleryTest checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = BitmapGalleryTest.copyPicture(activity.getExternalFilesDir(null));
		ArrayList items = new ArrayList();
		for (Object drawable : new Object[] { AssetBitmapLoader.loadDrawable(activity, "picture.png"),
				SdCardBitmapLoader.loadDrawable(activity, path) }) {
			BitmapDrawable loaded = (BitmapDrawable) drawable;
			items.add(loaded.getBitmap());
			System.out.println("bitmap " + loaded.getBitmap().getWidth() + "x" + loaded.getBitmap().getHeight()
					+ ", drawable " + loaded.getIntrinsicWidth() + "x" + loaded.getIntrinsicHeight());
		}
		ImageGallery gallery = new ImageGallery(activity, 100);
		gallery.setItems(items);
		// EXACTLY | size is makeMeasureSpec(size, EXACTLY) written out by hand.
		gallery.measure(MeasureSpec.EXACTLY | 480, MeasureSpec.EXACTLY | 100);
		gallery.layout(0, 0, 480, 100);
		// Counts the views laid out within the 480-pixel width, not the size of the list.
		System.out.println("gallery items shown: " + gallery.getChildCount());
	}
}
