/*
 * Feeds an ImageGallery from a list of bitmaps. Each position becomes a square ImageView sized by
 * gallery.itemSize, and recycled views are reused when the gallery offers them. Each bitmap is
 * wrapped through AssetBitmapLoader.toDrawable for density scaling, and setItems replaces the list
 * and asks the gallery to redraw.
 */
package com.ralrorix.kuzai.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ralrorix.kuzai.bitmap.AssetBitmapLoader;

import java.util.ArrayList;
import java.util.List;

class ImageGalleryAdapter extends BaseAdapter {
	final ImageGallery gallery;
	/**
	 * getView casts each element to Bitmap, so the list must hold only Bitmap objects or null, or
	 * a ClassCastException follows.
	 */
	List items = new ArrayList();

    ImageGalleryAdapter(ImageGallery gallery) {
    	this.gallery=gallery;
    }
	
	public List getItems() {
		return items;
	}
	
    public void setItems(List items) {
		// The caller's list is stored directly, so later changes to it show up here but need
		// another notifyDataSetChanged call.
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different bitmap after setItems.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(gallery.getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new Gallery.LayoutParams(gallery.itemSize,gallery.itemSize));
        } else {
            // A recycled view already has its size and scale settings, so only its image is
            // replaced.
            imageView = (ImageView)convertView;
        }
        Bitmap bitmap=(Bitmap)items.get(position);
        imageView.setImageDrawable(AssetBitmapLoader.toDrawable(gallery.getContext(), bitmap));
        return imageView;
	}

}
