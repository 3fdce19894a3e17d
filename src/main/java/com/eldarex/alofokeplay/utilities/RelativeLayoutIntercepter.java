/*
 * A RelativeLayout whose onInterceptTouchEvent always returns true, so it claims every touch
 * sequence before its child views get it, and its own onTouchEvent handles the events.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutIntercepter extends RelativeLayout {

    public RelativeLayoutIntercepter(Context context) {
        this(context, null);
    }

    public RelativeLayoutIntercepter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here with null attributes and style 0.
     */
    public RelativeLayoutIntercepter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Utility.EldaRexLog("d","RelativeLayoutIntercepter","onInterceptTouchEvent");
        return true;
    }

}
