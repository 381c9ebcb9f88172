/*
 * Static bitmap helpers that share no state. One picks a power-of-two decode sample size from an
 * image's known bounds, one wraps a bitmap in a drawable suited to the platform level, one creates
 * a uniquely named JPEG file in the public pictures folder, and one cuts a rectangle from an
 * in-memory bitmap by re-encoding it. calculateInSampleSize expects options whose outWidth and
 * outHeight are already filled in.
 */
package com.jd.jdsports.util.image;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;

import com.jd.jdsports.util.DeviceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtils {
    public static int calculateInSampleSize(
    		BitmapFactory.Options options, 
    		int reqWidth, 
    		int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // Trace for a 4000x3000 image and a 500x500 request: the halves are 2000x1500, and the
        // loop doubles the sample to 2 and then 4, stopping when 500 > 500 fails. The pixel
        // estimate is then 12,000,000/4 = 3,000,000 against a cap of 500,000, so it halves three
        // times and the result is 32.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            while (((halfHeight / inSampleSize) > reqHeight) &&
                    ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
            
            // The second loop keeps halving the pixel estimate and doubling the sample until the
            // estimate is no more than twice the requested area.
            long totalPixels = width * height / inSampleSize;
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            
            while (totalPixels > totalReqPixelsCap) {
                totalPixels /= 2;
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
	
	public static BitmapDrawable toDrawable(
			final Bitmap bitmap, 
			final Resources res) {
        if (bitmap != null) {
            // A null bitmap yields null. Below Honeycomb the RecyclingBitmapDrawable is used so
            // its bitmap can be recycled once nothing holds it.
            if (DeviceUtil.hasHoneycomb()) {
                return new BitmapDrawable(res, bitmap);
            } else {
                return new RecyclingBitmapDrawable(res, bitmap);
            }
        }
        return null;
    }
	
	public static File createImageFile() throws IOException {
	    // createTempFile appends a unique number after the timestamp prefix, so two calls in the
	    // same second still get distinct files; an unwritable directory surfaces as IOException.
	    String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    return File.createTempFile(
	            imageFileName,  
	            ".jpg",         
	            storageDir      
	        );
	}
	
	@TargetApi(10)
	public static Bitmap decodeRegion(
			final Bitmap bitmap, 
			final BitmapFactory.Options options, 
			final Rect rect) {
		Bitmap bm = null;
		// BitmapRegionDecoder needs API 10, so older devices get null. The bitmap is compressed to
		// JPEG at quality 100 in memory and the rect is decoded from that, with the given options.
		// An IOException returns null because bm is still unset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	            byte[] bt = bos.toByteArray();

	            InputStream in = new ByteArrayInputStream(bt);
	            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
				bm = decoder.decodeRegion(rect, options);
				decoder.recycle();
				in.close();
				return bm;
			} catch (IOException e1) {
				return bm;
			}
		}
		return bm;
	}
}
