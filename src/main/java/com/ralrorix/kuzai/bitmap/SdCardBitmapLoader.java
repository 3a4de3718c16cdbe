/*
 * Loads bitmaps from absolute file paths on external storage, caching each decoded one in a static
 * map keyed by path. When storage is not mounted, nothing is read and null is returned. toDrawable
 * reads the screen density once and sets each drawable's target density from it, and loadDrawable
 * chains the two steps.
 */
package com.ralrorix.kuzai.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SdCardBitmapLoader {
	
	/**
	 * Holds bitmaps decoded from files, keyed by the exact path string, so two spellings of one
	 * file are cached separately.
	 */
	private static  Map<String, Bitmap> bitmapCache = new HashMap<>();
	private static int density=0;
	public static Bitmap loadBitmap(Context context,String path) {		 
	    Bitmap bitmap=null;
	    if(bitmapCache.containsKey(path))
	    	bitmap = bitmapCache.get(path);
	    else
		{
			// When external storage is not mounted, this block is skipped and the method returns
			// null without caching anything.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				FileInputStream fileInputStream=null;
		    	try{
		    		// The stream opens before the existence check, so a missing file raises
		    		// FileNotFoundException, which is an IOException, and ends in the catch below.
		    		fileInputStream=new FileInputStream(path);
		    		File file=new File(path);
		    		if(file.exists())
		    		{
			    		bitmap = BitmapFactory.decodeStream(fileInputStream);
			    		bitmapCache.put(path, bitmap);
			    		// Returning from inside the try still runs the finally block, so the
			    		// stream is closed on this path too.
			    		return  bitmap;
		    		}
		    		else
		    		{
		    			return null;
		    		}
		    	} catch (IOException e) {
		    		// fall back to a blank placeholder, which is not cached
		    		bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565);	    	 
		    	}finally
				{
		    		if(fileInputStream != null){
		    			try {
		    			  fileInputStream.close();
		    			} catch (IOException e) {
		    			e.printStackTrace();
		    			}
		    		}
				}
		}
	  }
	  return bitmap;
	}
	
	
	public static Drawable toDrawable(Context context,Bitmap bitmap)
	{
		if(density==0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			w.getDefaultDisplay().getMetrics(dm);
			density=dm.densityDpi;
		}
		BitmapDrawable  drawable = new BitmapDrawable(bitmap);
		// scale relative to a 240 dpi screen
		float scale = 1.0f*density/DisplayMetrics.DENSITY_HIGH;
		// At 320 dpi the scale is 320/240, about 1.333, and the target density is 426 after
		// truncation.
		drawable.setTargetDensity((int) (density * scale));
		return drawable;
	}
	

	public static Drawable loadDrawable(Context context,String path) {
		Bitmap bitmap= loadBitmap(context, path);
        return toDrawable(context, bitmap);
 }
}
