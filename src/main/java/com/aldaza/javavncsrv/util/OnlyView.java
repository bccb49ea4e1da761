/*
 * Keeps one child of a RelativeLayout as the current one, shows it and sets every other child to
 * GONE. The switch can be plain or animated. currentChild starts as the first visible child,
 * picked at construction and again after inflation once the layout children exist. The setters
 * skip the work when asked for the child that is already current.
 */
package com.aldaza.javavncsrv.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class OnlyView extends RelativeLayout
{
    /**
     * Can be null when the layout has no children.
     */
    public View currentChild = null;

    public OnlyView(Context context, AttributeSet attrs)
    {
        this(context, attrs,0);
    }
    public OnlyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // No children exist yet at construction, so this usually leaves currentChild null;
        // onFinishInflate picks again.
        selectVisibleChild();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // A layout adds the children after the constructor has run.
        selectVisibleChild();
    }

    /**
     * Takes the first VISIBLE child. If none is visible, it keeps an existing current child, or
     * else falls back to child 0, which is null when the layout is empty.
     */
    public final void selectVisibleChild()
    {
        int cout = getChildCount();

        for(int i = 0; i < cout; i++)
        {
            View v = getChildAt(i);

            if( v.getVisibility() == VISIBLE )
            {
                currentChild = v;
                return;
            }
        }

        if( currentChild == null )
        {
            currentChild = getChildAt(0);
        }
    }

    /**
     * The chosen child grows from 60% size and full transparency to full size and opacity over 250
     * ms. A view that is not a child leaves currentChild unchanged but still hides every child.
     */
    public void setChildViewWithAnimal(View view)
    {
        // Returning early keeps a repeated call from hiding the other children or restarting the
        // animation.
        if( currentChild == view )
            return;

        int cout = getChildCount();

        for(int i = 0; i < cout; i++)
        {
            View v = getChildAt(i);

            if( v == view )
            {
                v.setVisibility(View.VISIBLE);
                currentChild = v;
                v.setScaleX(0.6f);
                v.setScaleY(0.6f);
                v.setAlpha(0.0f);
                ViewCompat.animate(v)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .alpha(1.0f)
                        .setDuration(250l)
                        .start();
            }
            else
                v.setVisibility(View.GONE);
        }
    }
    
    /**
     * Same selection as the animated version, but the view only changes its visibility.
     */
    public void setChildView(View view)
    {
        if( currentChild == view )
            return;

        int cout = getChildCount();

        for(int i = 0; i < cout; i++)
        {
            View v = getChildAt(i);

            if( v == view )
            {
                v.setVisibility(View.VISIBLE);
                currentChild = v;
            }
            else
                v.setVisibility(View.GONE);
        }
    }

    public View getChildView()
    {
        return currentChild;
    }

}
