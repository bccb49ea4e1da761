/*
 * Clips an ImageView's drawing to a rounded rectangle with an 8 dp corner radius.
 */
package com.aldaza.javavncsrv.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture with rounded corners.
 */
public class RoundCornerImageView extends ImageView
{
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundCornerImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // This is 8 dp in pixels, so at density 2 the radius is 16 px.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The path is rebuilt on every draw, so a new size is picked up. Clipping before
        // super.onDraw rounds the picture but not the background, which View draws earlier.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
