// Stand-in for the ring progress view of extendsringprogressbarlib: a horizontal ProgressBar.
package com.github.yanjiabin.extendsringprogressbarlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RingProgressBar extends ProgressBar {
    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
