/*
 * Shows a spin set, a list of image URLs drawn one at a time as frames. loadFrames stores the
 * list, sets up the loader cache and requests every frame while reporting progress. tick and
 * advanceFrame then move the frame index by elapsed time and direction, and onDraw loads the URL
 * at that index into the view. The view must be created with an Activity context.
 */
package com.jd.jdsports.util.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.jd.jdsports.callbacks.RangeListener;
import com.jd.jdsports.util.DeviceUtil;

import java.io.File;
import java.util.List;

public class SpinningImageView extends AppCompatImageView {

  private List<String> framePaths;
  private AQuery imageLoader;
  private RangeListener progressListener;
  private Activity activity;
  private int frameCount = 0;
  private int direction = 1;
  private int frameIndex = 0;

  private long lastFrameTime = System.currentTimeMillis();
  private float spinsPerSec = 0;
  float frameIntervalMs;

  public SpinningImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The cast throws ClassCastException for any context that is not an Activity.
    activity = (Activity) context;
    initLoader();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Nothing is loaded from the list before loadFrames has run.
    if (framePaths != null) {
      String url = framePaths.get(frameIndex);
      imageLoader.id(this).image(url);
    }
  }

  private void initLoader() {
    imageLoader = new AQuery(activity, this);
  }

  public void loadFrames(List<String> paths, RangeListener progListener) {

    progressListener = progListener;
    // Assigned before initCache, which sizes the bitmap cache from this list.
    framePaths = paths;

    initCache();
    int i = 0;
    while (i < paths.size()) {
      // Reports the total and current index before each request; the listener must be non-null.
      progressListener.onRangeChanged(paths.size(), i);
      imageLoader.id(this).image(paths.get(i));
      i++;
    }
    frameCount = paths.size();
    invalidate();
  }

  private void initCache() {
    // loader limits, sized by the number of frames
    AjaxCallback.setNetworkLimit(8);
    // These setters are static, so they configure the loader classes rather than just this view's
    // loader.
    BitmapAjaxCallback.setCacheLimit(framePaths.size());
    BitmapAjaxCallback.setPixelLimit(588800);
    BitmapAjaxCallback.setMaxPixelLimit(602931200);

    String cacheLocation;
    boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!externalStorageAvailable && DeviceUtil.isExternalStorageRemovable()) {
      cacheLocation = activity.getCacheDir().getPath();
    }
    else {
      cacheLocation = DeviceUtil.getCacheDir(activity).getPath();
    }
    File cache = new File(cacheLocation + File.separator + "spinSet");
    AQUtility.setCacheDir(cache);
  }

  public void setSpinsPerSec(float sPS) {
    spinsPerSec = sPS;
  }

  public void setDirection(int i) {
    direction = i;
  }

  public void advanceFrame() {
    if (direction == -1) {
      if (frameIndex == 0) {
        // Both wraps cycle through indices 0 to frameCount-2; with 5 frames, forward goes
        // 0,1,2,3,0 and backward goes from 0 to 3.
        frameIndex = frameCount - 2;
      }
      else {
        frameIndex--;
      }
    }
    else if (direction == 1) {
      if (frameIndex + 1 == frameCount - 1) {
        frameIndex = 0;
      }
      else {
        frameIndex++;
      }
    }
  }

  public void tick() {

    long ticktime = System.currentTimeMillis();
    long dT = ticktime - lastFrameTime;

    // Float division: 1 spin per second over 20 frames gives 50 ms; at 0 spins the result is
    // infinite, so no frame advances.
    frameIntervalMs = (1000 / (spinsPerSec * frameCount));

    if (dT > frameIntervalMs) {
      advanceFrame();
      lastFrameTime = ticktime;
      // Each advance slows the spin by 0.04 spins per second, clamped at zero.
      spinsPerSec = (float) (spinsPerSec - .04);
      if (spinsPerSec < 0) {
        spinsPerSec = 0;
      }
    }
  }

  public void setFrameIndex(float val) {
    frameIndex = (int) val;
  }

  public int getNumberOfFrames() {
    return frameCount;
  }

  public int getCurrentFrame() {
    return frameIndex;
  }
}
