/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no package registry serves.
 * Written from RootMenuActivity's calls only: a frame that holds the menu ("behind") under the
 * content ("above"); showing the menu slides the content right, leaving the behind offset of it
 * on screen. Touch dragging, shadow and fade are not played.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean menuShowing;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		above.removeAllViews();
		above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		showMenu(true);
	}

	/**
	 * animate is ignored and the content jumps at once, where the library's SlidingMenu scrolls it
	 * over smoothly when animate is true.
	 */
	public void showMenu(boolean animate) {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		placeContent();
	}

	public void showContent() {
		showContent(true);
	}

	/**
	 * animate is ignored here too: the menu closes at once.
	 */
	public void showContent(boolean animate) {
		menuShowing = false;
		behind.setVisibility(View.GONE);
		placeContent();
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeContent();
	}

	private void placeContent() {
		// The menu keeps the screen but the behind offset, which stays the content's.
		behind.setPadding(0, 0, behindOffset, 0);
		above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		placeContent();
	}

	// Dragging, shadow and fade are not played: these settings change nothing on screen.

	public void setSlidingEnabled(boolean enabled) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setFadeDegree(float degree) {
	}
}
