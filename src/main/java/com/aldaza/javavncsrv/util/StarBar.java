/*
 * Draws three five-pointed stars, gold up to the current mark and grey after it. A touch sets the
 * mark from the third of the width it lands in. The listener is called only when a touch changes
 * the whole-star mark; setStarMark called from code redraws but never calls it.
 */
package com.aldaza.javavncsrv.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three stars; a touch or a drag across them sets the mark from 1 to 3.
 */
public class StarBar extends View
{
    public interface OnStarChangeListener
    {
        void onStarChange(float mark);
    }

    private static final int STAR_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final float starSize;
    /**
     * 0 shows every star grey. A star lights whenever its index is below the mark, so a mark of
     * 1.5 lights two stars.
     */
    private float starMark = 0;
    private OnStarChangeListener listener;

    public StarBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        starSize = 36 * context.getResources().getDisplayMetrics().density;
    }

    public void setStarMark(float mark)
    {
        starMark = mark;
        invalidate();
    }

    public float getStarMark()
    {
        return starMark;
    }

    public void setOnStarChangeListener(OnStarChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Asks for 1.5 star widths per star. At density 2 a star is 72 px, so the request is 324 x
        // 72 unless the parent fixes the size.
        setMeasuredDimension(resolveSize((int) (starSize * STAR_COUNT * 1.5f), widthMeasureSpec),
                resolveSize((int) starSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cell = getWidth() / (float) STAR_COUNT;
        // Each star fits within the smaller of its third of the width and the view's height.
        float outer = Math.min(cell, getHeight()) / 2;
        for (int i = 0; i < STAR_COUNT; i++)
        {
            // 已选中的星为金色，未选中的为灰色
            paint.setColor(i < starMark ? Color.parseColor("#FFB400") : Color.parseColor("#D8D8D8"));
            star.reset();
            for (int p = 0; p < 10; p++)
            {
                // Ten points 36 degrees apart, starting straight up, alternate between the outer
                // radius and 0.4 of it for the inner corners.
                double angle = Math.PI / 5 * p - Math.PI / 2;
                float r = p % 2 == 0 ? outer : outer * 0.4f;
                float x = cell * i + cell / 2 + (float) (r * Math.cos(angle));
                float y = getHeight() / 2f + (float) (r * Math.sin(angle));
                if (p == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            canvas.drawPath(star, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
        {
            // At width 300, a touch at x 270 gives 270 / 100 = 2, which is mark 3. An x beyond
            // either end is clamped to 1 or 3.
            int mark = (int) (event.getX() / (getWidth() / (float) STAR_COUNT)) + 1;
            mark = Math.max(1, Math.min(STAR_COUNT, mark));
            // This compares an int with a float, so a fractional mark set from code always differs
            // and the first touch is reported.
            if (mark != starMark)
            {
                setStarMark(mark);
                if (listener != null)
                {
                    listener.onStarChange(mark);
                }
            }
            // Consuming DOWN keeps MOVE events coming, so a drag updates the mark; UP and other
            // events go to View.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
