package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.eldarex.alofokeplay.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ListView whose rows can be dragged to a new place by their move handle (R.id.imageViewMove). A
 * row moves only while its handle is shown, and it only trades places with neighbours that show
 * one too, so rows without a handle (headers, footer, fixed songs) stay where they are. Each move
 * is applied both to the adapter's list and to the list given in setCustomFields, so positions
 * from the view index either alike. When the finger lifts after a move, the listener gets the
 * moved object.
 */
public class DynamicListView extends ListView {

    public interface DynamicListViewListener {
        void OnReorderFields(RootObject object);
    }

    private ArrayList<Object> customFields;
    private DynamicListViewListener dynamicListViewListener;

    private int startPosition = INVALID_POSITION;
    private int mobilePosition = INVALID_POSITION;
    private View mobileView;
    private Bitmap hoverBitmap;
    private int hoverLeft;
    private int hoverTop;
    private int hoverStartTop;
    private int downY;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomFields(ArrayList<Object> customFields) {
        this.customFields = customFields;
    }

    public void setDynamicListViewListener(DynamicListViewListener dynamicListViewListener) {
        this.dynamicListViewListener = dynamicListViewListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A press on a shown move handle starts a drag; the rest of the gesture comes to
        // onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getAdapter() instanceof FieldsAdapter) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(R.id.imageViewMove);

            if (handle != null && handle.isShown() && row.getWidth() > 0 && row.getHeight() > 0) {
                Rect handleRect = new Rect();
                handle.getDrawingRect(handleRect);
                offsetDescendantRectToMyCoords(handle, handleRect);

                if (handleRect.contains(x, y)) {
                    startDrag(position, row, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mobilePosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                hoverTop = hoverStartTop + (int) ev.getY() - downY;
                swapWithNeighbour();
                scrollAtEdges();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    private void startDrag(int position, View row, int y) {
        startPosition = position;
        mobilePosition = position;
        downY = y;
        hoverLeft = row.getLeft();
        hoverTop = row.getTop();
        hoverStartTop = hoverTop;

        // The row is drawn above the list as it follows the finger, and its slot is left empty.
        hoverBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(hoverBitmap));
        mobileView = row;
        mobileView.setVisibility(INVISIBLE);

        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    private void endDrag() {
        int from = startPosition;
        int to = mobilePosition;

        if (mobileView != null) {
            mobileView.setVisibility(VISIBLE);
        }
        mobileView = null;
        startPosition = INVALID_POSITION;
        mobilePosition = INVALID_POSITION;
        if (hoverBitmap != null) {
            hoverBitmap.recycle();
            hoverBitmap = null;
        }
        invalidate();

        if (from != to && dynamicListViewListener != null) {
            dynamicListViewListener.OnReorderFields((RootObject) getAdapter().getItem(to));
        }
    }

    /**
     * Trades places with the row below or above once the dragged row's centre passes that row's
     * centre, if that row can move too.
     */
    private void swapWithNeighbour() {
        int hoverCenter = hoverTop + (hoverBitmap != null ? hoverBitmap.getHeight() / 2 : 0);
        View below = getChildAt(mobilePosition + 1 - getFirstVisiblePosition());
        View above = getChildAt(mobilePosition - 1 - getFirstVisiblePosition());

        if (below != null && canMove(below) && hoverCenter > below.getTop() + below.getHeight() / 2) {
            swap(mobilePosition, mobilePosition + 1);
        }
        else if (above != null && canMove(above) && hoverCenter < above.getTop() + above.getHeight() / 2) {
            swap(mobilePosition, mobilePosition - 1);
        }
    }

    private boolean canMove(View row) {
        View handle = row.findViewById(R.id.imageViewMove);
        return handle != null && handle.getVisibility() == VISIBLE;
    }

    private void swap(int from, int to) {
        FieldsAdapter<?> adapter = (FieldsAdapter<?>) getAdapter();
        ArrayList<?> adapterFields = adapter.getCustomFields();

        // The adapter keeps its own copy of the list, so both are reordered.
        Collections.swap(adapterFields, from, to);
        if (customFields != null && customFields != adapterFields) {
            Collections.swap(customFields, from, to);
        }
        mobilePosition = to;
        adapter.notifyDataSetChanged();
    }

    private void scrollAtEdges() {
        if (hoverBitmap == null) {
            return;
        }
        int step = hoverBitmap.getHeight() / 2;

        if (hoverTop < 0 && canScrollList(-1)) {
            smoothScrollBy(-step, 0);
        }
        else if (hoverTop + hoverBitmap.getHeight() > getHeight() && canScrollList(1)) {
            smoothScrollBy(step, 0);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // Rows are rebound and recycled on every layout; the empty slot follows the dragged
        // object to its current position.
        if (mobilePosition != INVALID_POSITION) {
            if (mobileView != null) {
                mobileView.setVisibility(VISIBLE);
            }
            mobileView = getChildAt(mobilePosition - getFirstVisiblePosition());
            if (mobileView != null) {
                mobileView.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverBitmap != null) {
            canvas.drawBitmap(hoverBitmap, hoverLeft, hoverTop, null);
        }
    }
}
