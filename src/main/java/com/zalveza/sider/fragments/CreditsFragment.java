/*
 * Shows the bundled credits page in a WebView under a header title. It hides the loading indicator
 * once the page finishes, and it sends every link the user follows to an ACTION_VIEW activity
 * instead of loading it in place.
 */
package com.zalveza.sider.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalveza.sider.R;

public class CreditsFragment extends ContentMenuFragment {
    private static final String ASSET_CREDITS = "file:///android_asset/credits_fr.html";

    @Override
    protected View initFragment(final View v) {
        WebView wv = (WebView) v.findViewById(R.id.credits_wv);
        ((TextView) v.findViewById(R.id.header_title)).setText(getActivity().getString(R.string.credits_lowercase));
        wv.loadUrl(ASSET_CREDITS);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // v is the inflated root captured from initFragment, so the indicator is looked up
                // in this fragment's own layout.
                v.findViewById(R.id.credits_loading).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating, and the URL is handed to
                // whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

        });
        return v;
    }

    /**
     * Nothing here holds resources beyond the view, so nothing is released.
     */
    protected void destroyFragment() {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_credits;
    }
}
