package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the song carousels, whose pages are narrower than the pager. A fling carries on as
 * far as its velocity would scroll the pages and settles on the nearest page there, instead of
 * moving one page at a time. Taps reach the pages' own views (HorizontalPageViewAdapter).
 */
public class VelocityViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private GestureDetector gestureDetector;
    private OverScroller scroller;
    private float flingVelocityX;

    public VelocityViewPager(Context context) {
        super(context);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    flingVelocityX = velocityX;
                }
                return false;
            }
        });
    }

    /** FieldsAdapter clears the listener when it lets go of a pager; no tap is reported through it. */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        flingVelocityX = 0;
        if (getAdapter() != null) {
            gestureDetector.onTouchEvent(ev);
        }
        boolean handled = super.dispatchTouchEvent(ev);

        // The pager has already chosen the next page in the fling's direction; a faster fling
        // moves on to the page where the scroll would come to rest.
        if (flingVelocityX != 0 && getAdapter() != null && getAdapter().getCount() > 0) {
            scroller.fling(getScrollX(), 0, (int) -flingVelocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            int target = Math.min(pageAt(scroller.getFinalX() - getPaddingLeft()), getAdapter().getCount() - 1);
            scroller.abortAnimation();

            boolean further = flingVelocityX < 0 ? target > getCurrentItem() : target < getCurrentItem();
            if (further) {
                setCurrentItem(target, true);
            }
        }
        return handled;
    }

    /**
     * The page at a horizontal offset from the start of the first page: the first page whose
     * middle lies beyond the offset. Gives the page count when the offset is past them all.
     */
    private int pageAt(int offset) {
        PagerAdapter adapter = getAdapter();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float left = 0;
        int position = 0;

        while (position < adapter.getCount()) {
            float size = width * adapter.getPageWidth(position) + getPageMargin();
            if (offset < left + size / 2) {
                break;
            }
            left += size;
            position++;
        }
        return position;
    }
}
