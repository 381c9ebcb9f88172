package com.jd.jdsports.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.jd.jdsports.util.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A bitmap cache in memory and in a directory of the app's cache dir. The memory part is kept in
 * a retained fragment, so it lives across configuration changes.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private final LruCache<String, BitmapDrawable> memoryCache;
    private final File diskCacheDir;

    private ImageCache(ImageCacheConfig config) {
        memoryCache = new LruCache<String, BitmapDrawable>(config.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
        diskCacheDir = config.diskCacheDir;
    }

    /**
     * Returns the cache kept by the fragment manager, creating it on the first call.
     */
    public static ImageCache create(FragmentManager fragmentManager, ImageCacheConfig config) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(config);
        }
        return retainFragment.imageCache;
    }

    /**
     * The bitmap stored under key, from memory or else from disk; null when neither has it.
     */
    public Bitmap getBitmap(String key) {
        if (key == null) {
            return null;
        }
        BitmapDrawable drawable = memoryCache.get(key);
        if (drawable != null) {
            return drawable.getBitmap();
        }
        File file = fileFor(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Stores the bitmap in memory and, unless memoryOnly, on disk.
     */
    public void putBitmap(String key, BitmapDrawable value, boolean memoryOnly) {
        if (key == null || value == null) {
            return;
        }
        memoryCache.put(key, value);
        if (!memoryOnly && (diskCacheDir.isDirectory() || diskCacheDir.mkdirs())) {
            try {
                OutputStream out = new FileOutputStream(fileFor(key));
                try {
                    value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                DeviceUtil.logException(e);
            }
        }
    }

    /**
     * Releases the memory part; the disk part stays for the next use.
     */
    public void close() {
        memoryCache.evictAll();
    }

    private File fileFor(String key) {
        return new File(diskCacheDir, Integer.toHexString(key.hashCode()));
    }

    public static class ImageCacheConfig {
        private final int memCacheSizeKb;
        private final File diskCacheDir;

        /**
         * A memory cache of an eighth of the heap, and a disk cache in the directory name of the
         * app's cache dir.
         */
        public ImageCacheConfig(Context context, String name) {
            memCacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            diskCacheDir = new File(context.getCacheDir(), name);
        }
    }

    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
