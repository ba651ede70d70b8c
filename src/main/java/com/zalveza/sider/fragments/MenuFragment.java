/*
 * Builds the side menu. It inflates the menu layout, applies the two bundled Helvetica Neue
 * typefaces, and tells the host that the home button is the current section. The host is cast to
 * RootMenuActivity without a check, so this fragment must be attached to that activity.
 */
package com.zalveza.sider.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.utils.SiderUtils;

public class MenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu, null);
		
		Typeface normalFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeue.ttf");
		Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
		SiderUtils.customizeFont(v, normalFont, boldFont);

		View currentSection = v.findViewById(R.id.menu_home_btn);
		((RootMenuActivity) getActivity()).setCurrentSection(currentSection);

		return v;
	}
}
