package com.zalveza.sider;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveza.sider.activities.RootMenuActivity;

import org.junit.Before;
import org.junit.runner.RunWith;

import stubs.host.AndroidHost;
import stubs.host.SiderTestRunner;
import stubs.service.WebService;

/**
 * Each test is a fresh app process on the Android host, with the web service stand-in running.
 */
@RunWith(SiderTestRunner.class)
public abstract class SiderTest {

	protected AndroidHost host;

	@Before
	public void startHost() {
		WebService.start();
		host = new AndroidHost();
	}

	/** The root menu, once its menu has opened. */
	protected RootMenuActivity startRootMenu() {
		RootMenuActivity root = host.start(RootMenuActivity.class);
		host.runUntil(() -> root.getSlidingMenu().isMenuShowing(), 5000);
		return root;
	}

	/** The first shown view whose text is this one. */
	protected static View withText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" in " + AndroidHost.describe(activity));
		}
		return view;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected void click(Activity activity, String text) {
		withText(activity, text).performClick();
	}
}
