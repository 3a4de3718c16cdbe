/*
 * Loads bitmaps from the app's asset folder and turns them into drawables scaled for the screen.
 * Each bitmap that decodes is kept in a static map keyed by its path, so later calls for that path
 * return the same instance. loadDrawable runs loadBitmap, then toDrawable. toDrawable reads the
 * screen density once and keeps it in a static field for every later call.
 */
package com.ralrorix.kuzai.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetBitmapLoader {
	
	/**
	 * Holds every bitmap decoded so far, keyed by asset path; nothing here removes entries, so
	 * they stay for the life of the class.
	 */
	private static  Map<String, Bitmap> bitmapCache = new HashMap<>();
	/**
	 * Zero means the screen density has not been read yet; the first toDrawable call fills it in.
	 */
	private static int density=0;
	public static Bitmap loadBitmap(Context context,String path) {		 
	    Bitmap bitmap=null;
	    if(bitmapCache.containsKey(path))
	    	bitmap = bitmapCache.get(path);
	    else
		{
	    	InputStream inputStream=null;
	    	try{
	    		inputStream=context.getAssets().open(path);
	    		bitmap = BitmapFactory.decodeStream(inputStream);
	    		bitmapCache.put(path, bitmap);
	    	}catch (OutOfMemoryError e) {
				e.printStackTrace();
				// When memory runs out, the result is null and the path stays uncached, so the
				// next call tries the decode again.
				bitmap = null;
			} 
	    	catch (IOException e) {
	    		// fall back to a blank placeholder, which is not cached
	    		bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565);	    	 
	    	}finally
			{
	    		if(inputStream != null){
	    			try {
	    				inputStream.close();	    				
	    			} catch (IOException e) {
	    				e.printStackTrace();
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
		// The target density works out to density squared over 240: at 480 dpi the scale is 2.0
		// and the target is 960, and at 160 dpi the scale is about 0.667 and the target truncates
		// to 106.
		drawable.setTargetDensity((int) (density * scale));
		return drawable;
	}
	

	public static Drawable loadDrawable(Context context,String path) {
		Bitmap bitmap=loadBitmap(context, path);
        return toDrawable(context, bitmap);
     
 }
}
