/*
 * Shows one inspiration image, centre-cropped, and paints product tags with pointer markers over
 * it on each draw. The constructor only picks a resized image URL, which callers read through
 * getImageUrl. While tags are visible, onDraw rebuilds a ProductTagView per tag from tagArray,
 * places it from percentage coordinates scaled by the inspiration's dimensions and records its hit
 * rectangle; the first draw also fires callback.onTap once. Touch events go to the same callback,
 * and the tag views and tags from the latest draw are exposed as two lists matched by index.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;

import com.shop.app.model.content.Inspiration;
import com.shop.app.model.content.ProductTag;
import com.shop.app.model.content.TagPosition;
import com.jd.jdsports.callbacks.TouchListener;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class InspirationImageView extends AppCompatImageView {

    private Inspiration inspiration;
    /**
     * Elements are read back as ProductTag objects, so the array must hold ProductTag instances,
     * not parsed JSON objects.
     */
    private JSONArray tagArray;
    /**
     * Filled together with inspirationTags in drawTags, so index i in one list matches index i in
     * the other.
     */
    private List<ProductTagView> tagViews;
    /**
     * Null until drawTags first runs with tags visible.
     */
    private List<ProductTag> inspirationTags;
    /**
     * Passed to each ProductTagView, where it multiplies the 155 px name width.
     */
    private float tagScale;
    private String inspirationId;

    private String imageUrl;
    /**
     * firstRun makes the first onDraw call callback.onTap once; setFirstRun(true) arms it again.
     */
    private boolean tagsAreVisible, firstRun;

    protected Context context;
    private TouchListener callback;

    public InspirationImageView(Context context, Inspiration inspiration, JSONArray tagArray, String inspirationId, int imageSize, float scale, TouchListener callback) {
        super(context);

        // Must be non-null before the first draw, since onDraw calls onTap without the null check
        // that onTouchEvent makes.
        this.callback = callback;
        setScaleType(ScaleType.CENTER_CROP);
        tagsAreVisible = true;
        firstRun = true;
        this.context = context;
        this.inspiration = inspiration;
        this.tagArray = tagArray;
        tagScale = scale;
        this.inspirationId = inspirationId;
        tagViews = new ArrayList<>();
        ResizedImageUrls resizedUrls;

        // Tablets pass imageSize as the third argument of ResizedImageUrls and phones as the
        // second, with 0 in the other.
        if (DeviceUtil.isTablet(context)) {
            resizedUrls = new ResizedImageUrls(inspiration.getTaggedImage(), 0, imageSize);
        } else {
            resizedUrls = new ResizedImageUrls(inspiration.getTaggedImage(), imageSize, 0);
        }

        imageUrl = resizedUrls.getSizedUrl();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tags are painted after super.onDraw so they sit over the image; with tags hidden
        // drawTags is skipped and the lists keep the last draw's contents.
        if (tagsAreVisible) {
            drawTags(canvas, tagArray);
        }

        // Cleared after the call, so onTap fires on the first draw only, not on each redraw.
        if (firstRun) {
            callback.onTap();
            firstRun = false;
        }
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean getTagsAreVisible() {
        return tagsAreVisible;
    }

    public void setTagsAreVisible(boolean tagsAreVisible) {
        this.tagsAreVisible = tagsAreVisible;
    }

    /**
     * For each tag, (x, y) starts as its percentage position in pixels. The switch then makes x
     * the tag's left edge and topDrawablePos its top, while leftDrawablePos and y become the
     * marker's left and top. The tag is first rendered into its own bitmap, which is then copied
     * onto the canvas at the computed spot.
     */
    private void drawTags(Canvas canvas, JSONArray tagArray) {
        // Replaced on each draw, so they hold only the tags of the latest draw.
        inspirationTags = new ArrayList<>();
        tagViews.clear();

        for (int i = 0; i < tagArray.length(); i++) {
            // Null entries are skipped; an element of any other type makes the cast throw
            // ClassCastException.
            ProductTag productTag = (ProductTag) tagArray.opt(i);

            if (productTag != null) {
                // E.g. a tag at 25% by 40% on an inspiration of 1000 by 800 gives x 250 and y 320.
                float x = percentToWidth(productTag.getX());
                float y = percentToHeight(productTag.getY());

                Paint p;
                p = new Paint();
                p.setColor(Color.WHITE);

                // Must be non-null, because switching on a null enum throws NullPointerException.
                TagPosition tagPosition = productTag.getPosition();

                final ProductTagView tagView = new ProductTagView(context);
                tagView.populate(productTag, tagScale);
                // A fresh view's measured sizes are 0, and 0 as a MeasureSpec means UNSPECIFIED,
                // so the tag measures to its content; laying it out at the origin then makes
                // getWidth and getHeight equal those sizes, which the switch relies on.
                tagView.measure(tagView.getMeasuredWidth(), tagView.getMeasuredHeight());
                tagView.layout(0, 0, tagView.getMeasuredWidth(), tagView.getMeasuredHeight());

                float leftDrawablePos = x;
                float topDrawablePos = y;

                // Raw pixel offsets, scaled by neither density nor tagScale: the marker is 50 px
                // square, 25 px is the usual shift from the point, and 16 px the shift used for
                // downward arrows.
                int markerWidth = 50;
                int horizontalMarkerOffset = 25;
                int verticalMarkerOffset = 25;
                int verticalXMarkerOffset = 16;
                int horizontalXMarkerOffset = 16;

                LayerDrawable markerDrawable = null;
                Bitmap markerBitmap;

                Bitmap bitmap = Bitmap.createBitmap(tagView.getMeasuredWidth(), tagView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                tagView.draw(c);

                // Worked with point (250, 320): topLeft puts the marker at (225, 295) and the
                // tag's top-left at (225, 345), below the arrow; topRight with a 160 px wide tag
                // moves the tag's left edge to 250 - 160 + 25 = 115, so the tag ends at 275.
                switch (tagPosition) {
                    case topLeft:
                        // Each arrow resource must inflate to a LayerDrawable for this cast to
                        // succeed.
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_up);

                        leftDrawablePos = x - horizontalMarkerOffset;
                        topDrawablePos = y + verticalMarkerOffset;
                        x -= horizontalMarkerOffset;
                        y -= verticalMarkerOffset;
                        break;
                    case topRight:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_up);
                        leftDrawablePos = x - horizontalMarkerOffset;
                        topDrawablePos = y + verticalMarkerOffset;
                        x -= tagView.getWidth();
                        x += horizontalMarkerOffset;
                        y -= verticalMarkerOffset;
                        break;

                    // Downward arrows put the tag above the point: with point (250, 320) and a 60
                    // px tall tag, bottomLeft puts the marker at (234, 304), the tag's left at 225
                    // and its top at 320 - 60 - 16 = 244.
                    case bottomLeft:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_down);
                        leftDrawablePos = x - horizontalXMarkerOffset;
                        topDrawablePos = y - tagView.getHeight() - verticalXMarkerOffset;
                        x -= horizontalMarkerOffset;
                        y -= verticalXMarkerOffset;
                        break;

                    case bottomRight:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_down);
                        leftDrawablePos = x - horizontalXMarkerOffset;
                        topDrawablePos = y - tagView.getHeight() - verticalXMarkerOffset;
                        x -= tagView.getWidth();
                        x += horizontalMarkerOffset;
                        y -= verticalXMarkerOffset;
                        break;
                    // Left arrows put the tag to the right of the point at x + 25; leftMiddle
                    // centres it vertically, e.g. a 60 px tag at point y 320 gets top 290 while
                    // the marker top is 295, the marker spanning 225 to 275 and the tag starting
                    // at 275.
                    case leftTop:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_left);
                        leftDrawablePos = x - horizontalMarkerOffset;
                        topDrawablePos = y - verticalMarkerOffset;
                        x += horizontalMarkerOffset;
                        y -= verticalMarkerOffset;
                        break;
                    case leftMiddle:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_left);

                        topDrawablePos = y - (tagView.getHeight() / 2);
                        leftDrawablePos = x - horizontalMarkerOffset;
                        x += horizontalMarkerOffset;
                        y -= verticalMarkerOffset;
                        break;
                    case leftBottom:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_left);

                        topDrawablePos = y - (tagView.getHeight()) + verticalMarkerOffset;

                        leftDrawablePos = x - horizontalMarkerOffset;
                        x += horizontalMarkerOffset;
                        y -= verticalMarkerOffset;
                        break;
                    // Right arrows end the tag 25 px left of the point, e.g. a 160 px tag at point
                    // x 250 spans 65 to 225, with the marker spanning 225 to 275.
                    case rightTop:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_right);
                        leftDrawablePos = x - horizontalMarkerOffset;
                        topDrawablePos = y - verticalMarkerOffset;
                        x -= tagView.getWidth();
                        x -= horizontalMarkerOffset;
                        y -= verticalMarkerOffset;
                        break;
                    case rightMiddle:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_right);

                        leftDrawablePos = x - horizontalMarkerOffset;

                        x -= tagView.getWidth();
                        x -= horizontalMarkerOffset;

                        topDrawablePos = y - (tagView.getHeight() / 2);

                        y -= verticalMarkerOffset;
                        break;
                    case rightBottom:
                        markerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.get_the_look_arrow_right);
                        leftDrawablePos = x - horizontalMarkerOffset;
                        x -= tagView.getWidth();
                        x -= horizontalMarkerOffset;
                        topDrawablePos = y - (tagView.getHeight()) + verticalMarkerOffset;

                        y -= verticalMarkerOffset;
                        break;
                }

                // the marker is drawn at the shifted point, the tag itself at topDrawablePos
                if (markerDrawable != null) {
                    // Reached only for a position the switch matched; otherwise only the tag is
                    // drawn, at the unshifted point.
                    markerDrawable.setBounds(0, 0, markerWidth, markerWidth);
                    markerBitmap = Bitmap.createBitmap(markerWidth, markerWidth, Bitmap.Config.ARGB_8888);
                    c = new Canvas(markerBitmap);
                    markerDrawable.draw(c);
                    canvas.drawBitmap(markerBitmap, leftDrawablePos, y, p);
                }

                // Hit rectangle in this view's coordinates, truncated to whole pixels, matching
                // where the tag bitmap is drawn on the next line.
                tagView.setRectBounds(new RectF((int) x, (int) topDrawablePos, (int) x + tagView.getWidth(), (int) topDrawablePos + tagView.getHeight()));
                canvas.drawBitmap(bitmap, x, topDrawablePos, p);
                // The two lists grow only here and together, keeping their indices aligned.
                tagViews.add(tagView);
                inspirationTags.add(productTag);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the image consumes the event, the parent is asked not to intercept the rest of the
        // gesture; the callback receives every event either way.
        boolean consumeTouch = super.onTouchEvent(event);

        if (consumeTouch) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (callback != null) {
            callback.onTouch(event);
        }

        return consumeTouch;
    }

    /**
     * Cleared and refilled in place on each draw, so a held reference sees the newest tag views.
     */
    public List<ProductTagView> getTagViews() {
        return tagViews;
    }

    /**
     * Replaced by a new list on each draw, so a caller holding an older list keeps the tags of
     * that earlier draw.
     */
    public List<ProductTag> getInspirationTags() {
        return inspirationTags;
    }

    public float percentToWidth(float f) {
        // Treats the inspiration's X and Y as its full width and height in pixels and f as a
        // percentage; e.g. 50 on a width of 720 gives 360.
        return inspiration.getX() * (f / 100f);
    }

    public float percentToHeight(float f) {
        return inspiration.getY() * (f / 100f);
    }

    public String getInspirationId() {
        return inspirationId;
    }

    public Inspiration getInspiration() {
        return inspiration;
    }
}
