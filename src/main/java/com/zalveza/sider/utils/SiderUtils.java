/*
 * Two view helpers: one walks a view tree to swap fonts, the other slides a message in from the
 * top of an activity's content area.
 */
package com.zalveza.sider.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.zalveza.sider.R;

public class SiderUtils {

	/**
	 * Custom panel font for every view elements
	 * @param view
	 * @param font
	 * @param bold
	 */
	public static void customizeFont(View view, Typeface font, Typeface bold) {
		// Recurses depth-first into every child, so nested layouts are covered; views that are
		// neither groups nor text views are left alone.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++) {
				customizeFont(group.getChildAt(i), font, bold);
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;

			// A text view with no typeface or a non-bold one gets the regular font; Button and
			// EditText count too, since they extend TextView.
			if (textView.getTypeface() != null && textView.getTypeface().isBold()) {
				textView.setTypeface(bold);
			}
			else {
				textView.setTypeface(font);
			}

		}
	}

	/**
	 * Launch a slide down then slide up animation to display a message
	 * @param currentActivity
	 * @param message
	 */
	public static void infoAnimation(Activity currentActivity, String message) {
		View v = currentActivity.getLayoutInflater().inflate(R.layout.toast_info, null);
		View viewRoot = currentActivity.findViewById(android.R.id.content);

		TextView tv = (TextView) v.findViewById(R.id.toast);
		tv.setText(message);

		((ViewGroup) viewRoot).addView(v);

		AnimationSet as = new AnimationSet(true);

		// Slides in from 100 px above over 500 ms; animUp waits 2000 ms and then slides back up,
		// so the message is on screen about 2.5 s.
		Animation animDown = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 
				0, 
				TranslateAnimation.ABSOLUTE, 
				0, 
				TranslateAnimation.ABSOLUTE, 
				-100,
				TranslateAnimation.ABSOLUTE, 
				0);
		animDown.setDuration(500);
		as.addAnimation(animDown);

		Animation animUp = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 
				0, 
				TranslateAnimation.ABSOLUTE, 
				0, 
				TranslateAnimation.ABSOLUTE, 
				0,
				TranslateAnimation.ABSOLUTE, 
				-100);
		animUp.setDuration(500);
		animUp.setStartOffset(2000);
		as.addAnimation(animUp);

		v.startAnimation(as);
		// Hidden at once, but a parent still draws a child that has a running animation, so the
		// message shows only while animating.
		v.setVisibility(View.INVISIBLE);
	}
}
