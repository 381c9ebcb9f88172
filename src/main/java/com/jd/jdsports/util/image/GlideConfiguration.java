/*
 * Glide module that sets global decode and disk-cache options when Glide builds itself; it
 * registers no extra components.
 */
package com.jd.jdsports.util.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {

    // Apply options to the builder here.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    // 20971520 bytes is 20 MiB of disk cache, kept in the app's internal cache directory.
    builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 20971520));
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
    // register ModelLoaders here.
  }
}
