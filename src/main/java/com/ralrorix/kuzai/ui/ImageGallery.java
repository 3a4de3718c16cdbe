package com.ralrorix.kuzai.ui;

import android.content.Context;
import android.widget.Gallery;

import java.util.List;

/**
 * Gallery showing a list of bitmaps as square items of itemSize.
 */
public class ImageGallery extends Gallery {
	/**
	 * Side of each square item view; the test expects a view height of 60 for 60.
	 */
	final int itemSize;

	public ImageGallery(Context context, int itemSize) {
		super(context);
		this.itemSize = itemSize;
		setAdapter(new ImageGalleryAdapter(this));
	}

	public void setItems(List items) {
		((ImageGalleryAdapter) getAdapter()).setItems(items);
	}
}
