/*
 * Loads remote images three ways: Glide straight into an ImageView, Glide into a bitmap target
 * that wraps the result with BitmapUtils.toDrawable, and a synchronous HttpURLConnection download
 * decoded with BitmapFactory. Both Glide paths ignore null or empty URLs, disable animation and
 * store transformed results in the disk cache as JPEG at the shared jpegQuality. downloadBitmap
 * does network I/O on the calling thread and turns every failure it catches into null.
 */
package com.jd.jdsports.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.gif.GifResourceEncoder;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResourceEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	/**
	 * Mutable and shared, it is read each time a request builds its encoder, so a change affects
	 * only later loads; the value must suit Bitmap.compress, which takes 0 to 100.
	 */
	public static int jpegQuality = 80;
	
	public static void loadImage(
			final Context context, 
			final String url, 
			final ImageView view) {
		if(url == null || url.equals("")) return;
		
		// Encoder that stores cached results as JPEG at jpegQuality
		GifBitmapWrapperResourceEncoder key = new GifBitmapWrapperResourceEncoder(
				new BitmapEncoder(
						Bitmap.CompressFormat.JPEG, 
						jpegQuality),
				new GifResourceEncoder(
						Glide.get(context).getBitmapPool()));
		
		// With DiskCacheStrategy.RESULT the transformed output, not the source, is cached, which
		// is why the encoder above decides the on-disk format.
		Glide.with(context)
        .load(url)
        .dontAnimate()
        .encoder(key)
        .diskCacheStrategy(DiskCacheStrategy.RESULT)
        .into(view);
		
	}
	
	/**
	 * Loads into a plain target instead of the view so the bitmap can be wrapped by
	 * BitmapUtils.toDrawable, which may return a RecyclingBitmapDrawable.
	 */
	public static void loadBitmapImage(
			final Context context, 
			final String url, 
			final ImageView screenView) {
		if(url == null || url.equals("")) return;
		final BitmapEncoder key = new BitmapEncoder(
				Bitmap.CompressFormat.JPEG, 
				jpegQuality);
		Glide.with(context)
		.load(url)
		.asBitmap()
		.dontAnimate()
		.encoder(key)
		.diskCacheStrategy(DiskCacheStrategy.RESULT)
		.into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(
					final Bitmap bitmap, 
					final GlideAnimation<? super Bitmap> glideAnimation) {
				if(bitmap != null) {
					// Clearing first means a RecyclingImageView releases the old drawable before
					// the new one is marked in use.
					screenView.setImageDrawable(null);
					screenView.setImageDrawable(BitmapUtils.toDrawable(bitmap, context.getResources()));
				}
			}
		});
	}
	
	public static Bitmap downloadBitmap(String imageUrl) {
		URL url;
	    HttpURLConnection urlConnection = null;
	    // A malformed URL or a failure to open leaves urlConnection null, so the method falls
	    // through to return null.
	    try {
	            url = new URL (imageUrl);
	            urlConnection = (HttpURLConnection) url.openConnection();
	    } catch (IOException e1) { }
	    
	    if(urlConnection != null){
	        urlConnection.setAllowUserInteraction(false);
	        // Connect and read each get 30,000 ms; a timeout throws and is turned into null below.
	        urlConnection.setConnectTimeout(1000 * 30); // 30 s.
            urlConnection.setReadTimeout(1000 * 30);
            urlConnection.setChunkedStreamingMode(0);   
            InputStream is = null;
            Bitmap bm;
            try {
                urlConnection.connect();
                // Any status other than 200 disconnects and returns null.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) { urlConnection.disconnect(); return null; }
            } catch (Exception ex) {
                urlConnection.disconnect();
                return null;
            }
            try {
                try {
                    is = urlConnection.getInputStream();
                    // decodeStream returns null for data it cannot decode, so a 200 response can
                    // still yield null.
                    bm = BitmapFactory.decodeStream(new BufferedInputStream(is));
                    if (is == null) return bm;
                } catch (OutOfMemoryError e1) {
                    if (is != null) {
                        is.close();
                        urlConnection.disconnect();
                    }
                    return null;
                } catch (Throwable t) {
                    if (is != null) {
                        is.close();
                        urlConnection.disconnect();
                    }
                    throw t;
                }
                is.close();
                urlConnection.disconnect();
                return bm;
            } catch (Exception ex) {
                urlConnection.disconnect();
                return null;
            }
	    }
	    return null;
	}
}
