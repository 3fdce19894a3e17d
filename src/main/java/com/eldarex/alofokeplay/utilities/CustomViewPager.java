/*
 * ViewPager that tracks each touch gesture to tell horizontal paging from taps, vertical drags and
 * long presses, and shows a per-song context menu. dispatchTouchEvent passes every event to the
 * superclass first, then handles down, move and up. On down it records the start point and the
 * child under the finger and arms a one-second runnable that sets longClick. On move, a horizontal
 * drag past touchSlop marks scrolling and stops parents from intercepting. On up it resets this
 * state and returns false. onTouchEvent and onInterceptTouchEvent also report releases as not
 * handled. onCreateContextMenu reads the child index stored on down.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.eldarex.alofokeplay.R;

public class CustomViewPager extends ViewPager {
    /**
     * Set to true by the runnable once a press has lasted one second without scrolling; cleared on
     * each down and up.
     */
    private boolean longClick;
    private boolean isScrolling = false;
    /**
     * Down point in view coordinates, not shifted by the scroll offset.
     */
    int lastX=0;
    int lastY=0;
    int lastActionX=0;
    int lastActionY=0;
    /**
     * Index of the child last found under a down; -1 until the first down.
     */
    int lastChild=-1;
    /**
     * Distance in pixels a touch may move before it counts as a drag, scaled to the display by
     * ViewConfiguration.
     */
    private int touchSlop;
    private LinearLayoutIntercepter lastLayout;

    /**
     * Created without a Looper, so the runnable runs on the thread that built the view.
     */
    private final Handler handler = new Handler();
    /**
     * Runs one second after ACTION_DOWN. While scrolling it only removes itself; otherwise it sets
     * longClick to true.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            if (isScrolling) {
                handler.removeCallbacks(runnable);
            } else {
                longClick = true;
            }
        }
    };

    public CustomViewPager(Context context) {
        super(context);
        initialize();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(this.getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        try {
            // With lastChild still -1, getChildAt returns null; that or any other failure is
            // caught, and nothing is added to the menu.
            View child = getChildAt(lastChild);
            SongObject selectedObject = (SongObject) child.getTag();
            selectedObject.showSongOptions(getContext(), menu);
        } catch (Exception ex) {

        }
    }

    private void clearLayouts() {

    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Utility.EldaRexLog("d", "onInterceptTouchEvent", String.valueOf(ev.getAction()));

        // Releases are never intercepted and never reach the superclass, so the pager cannot take
        // over a gesture on its last event.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The superclass sees every event once, first. A release is then reported as not handled.
        boolean handled = super.onTouchEvent(ev);
        if (ev!=null)
        {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                return false;
            }
        }
        return handled;
    }

    private ImageButton getSelectedImageButton(int X,int Y)
    {
        for (int i=0;i<this.getChildCount();i++)
        {
            RelativeLayout child = (RelativeLayout)this.getChildAt(i);
            // X must already include the scroll offset, because child bounds are in the pager's
            // scrolled coordinates.
            if (X>child.getLeft() && X<child.getRight() && Y>child.getTop() && Y<child.getBottom())
            {
                // Counts as the options button only near the bottom edge, e.g. if GetDIP returns
                // 80 and the child bottom is 800, Y from 721 to 799 matches.
                if (Math.abs(Y-child.getBottom())<Utility.GetDIP(getContext(),40)) {
                    return (ImageButton) getChildAt(i).findViewById(R.id.imageButtonOptions);
                }
            }
        }

        return null;
    }

    private LinearLayoutIntercepter getSelectedLinearLayoutInterceptor(int X,int Y)
    {
        LinearLayoutIntercepter layout = null;

        return layout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The superclass handles paging on every event, and its return value is ignored.
        super.dispatchTouchEvent(ev);

        if (ev != null) {

            // Adds getScrollX so points match child bounds, e.g. scroll 1080 and a touch at x 200
            // give 1280.
            LinearLayoutIntercepter layout = getSelectedLinearLayoutInterceptor(this.getScrollX() + (int) ev.getX(), (int) ev.getY());
            ImageButton buttonLayer = getSelectedImageButton(this.getScrollX() + (int) ev.getX(), (int) ev.getY());

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                isScrolling = false;

                // The child under the finger is the one whose tag the context menu shows.
                for (int i = 0; i < this.getChildCount(); i++) {
                    View child = this.getChildAt(i);
                    // Only x is checked, and the last matching child wins.
                    if (this.getScrollX() + lastX > child.getLeft() && this.getScrollX() + lastX < child.getRight()) {
                        lastChild = i;
                    }
                }

                if (layout != null) {
                    layout.dispatchTouchEvent(ev);
                }
                // The long-press timer starts on each down; moves, the up and the runnable itself
                // cancel it.
                handler.postDelayed(runnable, 1000);
                longClick = false;
            }
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Deltas are measured from the down point, not from the previous move.
                float deltaX = lastX - ev.getX();
                float deltaY = lastY - ev.getY();

                lastActionX = (int) ev.getX();
                lastActionY = (int) ev.getY();

                if (Math.abs(deltaX) > touchSlop) {
                    isScrolling = true;
                    // Once a horizontal drag passes the slop, parents may no longer intercept, so
                    // the pager keeps the swipe.
                    requestDisallowInterceptTouchEvent(true);
                    Utility.EldaRexLog("w", "ViewPager", String.format("Horizontal Scroll x=%f | y=%f", deltaX, deltaY));
                } else {
                    if (Math.abs(deltaY) > touchSlop) {
                        // A vertical drag cancels the pending long press, and parents may
                        // intercept again so they can scroll.
                        handler.removeCallbacks(runnable);
                    }
                    requestDisallowInterceptTouchEvent(false);
                    Utility.EldaRexLog("w", "ViewPager", String.format("Vertical Scroll x=%f | y=%f", deltaX, deltaY));

                }

            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (isScrolling == false && buttonLayer==null && layout != null) {
                    if (longClick == false) {
                        if (layout.isLongClickDetect() == false) {
                            layout.showPressDrawable();
                            layout.performClick();
                            layout.hidePressDrawable();
                        } else {
                            float deltaX = lastX - ev.getX();
                            float deltaY = lastY - ev.getY();

                            if (Math.abs(deltaX)<touchSlop && Math.abs(deltaY)<touchSlop) {
                                layout.setLongClickDetect(false);
                            }
                        }
                    } else {
                        layout.performLongClick();
                    }
                }

                // Resets the timer, flags and parent interception so the next gesture starts
                // clean.
                handler.removeCallbacks(runnable);
                longClick = false;
                requestDisallowInterceptTouchEvent(false);
                isScrolling = false;
                return false;
            }
        }
        // Every event other than a release is reported as handled.
        return true;
    }
}
