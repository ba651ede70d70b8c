/*
 * Base class for the menu content screens. onCreateView inflates the subclass's layout, applies
 * the two bundled Helvetica Neue typefaces through SiderUtils.customizeFont, and hands the view to
 * initFragment, whose return value becomes the fragment's view. onDestroyView runs the superclass
 * first and then destroyFragment, and onActivityResult forwards to activityResult, so subclasses
 * implement the four abstract hooks instead of the lifecycle methods. Other activities are started
 * through the host only when it is a RootMenuActivity.
 */
package com.zalveza.sider.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.utils.SiderUtils;

public abstract class ContentMenuFragment extends Fragment {
    public enum MenuEvent {
        LOGOUT
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout params the container would supply are not applied
        // to the root.
        View v = inflater.inflate(getLayoutId(), null);

        Typeface normalFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeue.ttf");
        Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        SiderUtils.customizeFont(v, normalFont, boldFont);

        return initFragment(v);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyFragment();
    }

    /**
     * Does nothing when the host is not a RootMenuActivity, including when getActivity returns
     * null, because instanceof is false for null.
     */
    public void startNextActivity(Intent i) {
        if (getActivity() instanceof RootMenuActivity) {
            RootMenuActivity root = (RootMenuActivity) getActivity();
            root.startActivity(i);
        }
    }

    /**
     * Same host check as startNextActivity, and the request code is passed to the activity
     * unchanged.
     */
    public void startNextActivityForResult(Intent i, int requestCode) {
        if (getActivity() instanceof RootMenuActivity) {
            RootMenuActivity root = (RootMenuActivity) getActivity();
            root.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Does nothing by default, and subclasses override it to react to menu events such as LOGOUT.
     */
    public void dispatchEvent(MenuEvent ev) {
    }

    protected abstract View initFragment(View v);

    protected abstract void destroyFragment();

    protected abstract void activityResult(int requestCode, int resultCode, Intent data);

    protected abstract int getLayoutId();
}
