/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): only the members this
 * project calls, written from its callers. It does not slide: a shown menu takes the screen less the
 * behind offset and the content moves aside. With mode LEFT_RIGHT and touch mode FULLSCREEN a
 * horizontal drag anywhere opens a menu or closes the open one; shadows and fade have no effect.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** Holds the content, the left menu and the right (secondary) menu; a menu is GONE until shown. */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mContent, mMenu, mSecondaryMenu;
	private int mOffset, mMode, mTouchMode;
	private float mDownX, mDownY;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View content) {
		mContent = content;
		addView(content, 0);
	}

	public void setMenu(int layout) {
		mMenu = addMenu(layout);
	}

	public void setSecondaryMenu(int layout) {
		mSecondaryMenu = addMenu(layout);
	}

	private View addMenu(int layout) {
		View menu = LayoutInflater.from(getContext()).inflate(layout, this, false);
		menu.setVisibility(GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return menu;
	}

	public void setBehindOffsetRes(int res) {
		mOffset = getResources().getDimensionPixelSize(res);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setShadowWidthRes(int res) {}

	public void setShadowDrawable(int res) {}

	public void setSecondaryShadowDrawable(int res) {}

	public void setFadeDegree(float degree) {}

	/** Closes the open menu; with none open, opens the left one. */
	public void toggle() {
		show(isOpen(mMenu) || isOpen(mSecondaryMenu) ? null : mMenu);
	}

	private boolean dragsMenus() {
		return mMode == LEFT_RIGHT && mTouchMode == TOUCHMODE_FULLSCREEN;
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		return dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getY() - mDownY);
	}

	/** Takes a horizontal drag from the views below, so that taps still reach them. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!dragsMenus()) return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			return false;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev);
	}

	/** A swipe to the left opens the right menu, to the right the left one; back the other way closes. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragsMenus()) return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && isSwipe(ev)) {
			boolean toLeft = ev.getX() < mDownX;
			if (isOpen(mMenu) || isOpen(mSecondaryMenu)) {
				if (toLeft == isOpen(mMenu)) show(null);
			} else show(toLeft ? mSecondaryMenu : mMenu);
		}
		return true;
	}

	private static boolean isOpen(View menu) {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	/** Shows the given menu (null: none) and moves the content aside by the menu's width. */
	private void show(View menu) {
		int width = Math.max(0, getWidth() - mOffset);
		for (View m : new View[] { mMenu, mSecondaryMenu }) {
			if (m == null) continue;
			LayoutParams lp = (LayoutParams) m.getLayoutParams();
			lp.leftMargin = m == mSecondaryMenu ? mOffset : 0;
			lp.rightMargin = m == mMenu ? mOffset : 0;
			m.setLayoutParams(lp);
			m.setVisibility(m == menu ? VISIBLE : GONE);
		}
		mContent.setTranslationX(menu == null ? 0 : menu == mMenu ? width : -width);
	}
}
