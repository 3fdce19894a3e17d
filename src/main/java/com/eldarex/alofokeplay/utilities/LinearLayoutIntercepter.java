/*
 * A LinearLayout that passes each touch event it receives, both while intercepting for its
 * children and in its own touch handling, to a GestureDetector, and returns false from both so it
 * never takes the touch away from the children. The detector's listener only logs taps, long
 * presses and show-press. Callers switch the look themselves: showPressDrawable applies the accent
 * background and white title text at once, and hidePressDrawable restores the black primary
 * background and accent title text 200 ms later. A SongObject and a listener are held for callers
 * through plain setters.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarex.alofokeplay.R;

/**
 * Container that passes its touch events to a gesture detector without consuming them,
 * and can show or hide a pressed background
 */
public class LinearLayoutIntercepter extends LinearLayout

{
	/**
	 * Built in initialize with the inner GestureListener, and fed every event given to
	 * onInterceptTouchEvent and onTouchEvent.
	 */
	private GestureDetector gestureDetector;
	int lastX = 0, lastY = 0;
	private boolean longClickDetect;
	private EldaRexCustomViewListener eldaRexCustomViewListener;
	private SongObject songObject;
	/**
	 * Distance in pixels, scaled for screen density, that a touch may move before the platform
	 * treats it as a scroll; read from ViewConfiguration in initialize.
	 */
	private int touchSlop;


	public LinearLayoutIntercepter(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initialize();
	}

	/**
	 * Chains through the two-argument constructor to the three-argument one, and initialize runs
	 * at each level, so the detector assigned last is the one kept.
	 */
	public LinearLayoutIntercepter(Context context) {
		this(context, null);

		initialize();
	}

	public LinearLayoutIntercepter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		initialize();
	}

	public boolean isLongClickDetect()
	{
		return longClickDetect;
	}

	public void setLongClickDetect(boolean longClickDetect)
	{
		this.longClickDetect = longClickDetect;
	}

	private void initialize() {
		// Set up the touch slop value
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();

		gestureDetector = new GestureDetector(getContext(), new GestureListener());
	}

	public void setEldaRexCustomViewListener(EldaRexCustomViewListener eldaRexCustomViewListener) {
		this.eldaRexCustomViewListener = eldaRexCustomViewListener;
	}


	public void setSongObject(SongObject songObject) {
		this.songObject = songObject;
	}

	public SongObject getSongObject() {
		return songObject;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false lets the event continue to the child views; the detector only observes
		// it.
		gestureDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// False reports the event as not handled here, so it is passed on to the parent.
		gestureDetector.onTouchEvent(event);
		return false;
	}

	/**
	 * Each callback only logs; the boolean ones return false and the others defer to the base
	 * class, so no gesture triggers an action here.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			Utility.EldaRexLog("d", "onSingleTapUp", "OK");
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			Utility.EldaRexLog("d", "onSingleTapConfirmed", "OK");
			return false;
		}


		@Override
		public void onLongPress(MotionEvent e) {

			super.onLongPress(e);

			Utility.EldaRexLog("d", "onLongPress", "OK");
		}

		@Override
		public void onShowPress(MotionEvent e) {

			Utility.EldaRexLog("d", "onShowPress", "OK");

			super.onShowPress(e);
		}
	}


	public void showPressDrawable()
	{
		// setBackground exists only from API 16, so releases up to and including it use
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
		{
			setBackgroundDrawable(getResources().getDrawable(R.drawable.shapecoloraccent));
		}
		else
		{
			setBackground(getResources().getDrawable(R.drawable.shapecoloraccent));
		}

		// Requires a descendant with id textViewTitle; the result is used without a null check.
		TextView textViewTitle = findViewById(R.id.textViewTitle);

		textViewTitle.setTextColor(Color.WHITE);
	}

	public void hidePressDrawable()
	{
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the UI thread.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
				{
					setBackgroundDrawable(getResources().getDrawable(R.drawable.shapecolorprimaryblack));
				}
				else
				{
					setBackground(getResources().getDrawable(R.drawable.shapecolorprimaryblack));
				}

				TextView textViewTitle = findViewById(R.id.textViewTitle);

				textViewTitle.setTextColor(getResources().getColor(R.color.colorAccent));

			}
		};

		// The reset runs 200 ms after the call, so a pressed look set just before stays visible
		// that long.
		handler.postDelayed(runnable, 200);
	}

}
