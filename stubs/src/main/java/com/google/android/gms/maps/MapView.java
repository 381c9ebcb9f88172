// Stand-in for the Maps SDK's MapView: a plain view that owns one GoogleMap, draws its markers
// as dots on a plain background and hands the map to getMapAsync callbacks on the main thread.
// The lifecycle calls do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            canvas.drawCircle(point.x, point.y, 8 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
