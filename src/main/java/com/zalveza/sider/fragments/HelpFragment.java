/*
 * Shows the bundled help page in a WebView. A named client class keeps the inflated root so it can
 * hide the loading indicator when the page finishes, and it sends tapped links to an ACTION_VIEW
 * activity. Before loading, the header title is resized from a dimension resource chosen by the
 * screen's density bucket.
 */
package com.zalveza.sider.fragments;

import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalveza.sider.R;

public class HelpFragment extends ContentMenuFragment {
    private static final String ASSET_HELP = "file:///android_asset/help_fr.html";

    /**
     * Inner, non-static class, so the startActivity call below is the enclosing fragment's method.
     */
    private class HelpClient extends WebViewClient{

        /**
         * Root of the fragment layout, which is searched for help_loading when the page finishes.
         */
        private View m_view;

        public HelpClient(View v) {
            m_view = v;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            m_view.findViewById(R.id.help_loading).setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    @Override
    protected View initFragment(View v) {
        WebView wv = (WebView) v.findViewById(R.id.help_wv);
        TextView helpTitle = (TextView) v.findViewById(R.id.header_title);

        // Only the exact low, medium, high and extra-high buckets match. Any other density, for
        // example 480 or 213 dpi, falls to default and keeps the text size set in the layout.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                // getDimension already returns density-scaled pixels, hence COMPLEX_UNIT_PX.
                // Medium and high share the small size.
                helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_font_size));
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_font_size));
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standard_font_size));
                break;
            case DisplayMetrics.DENSITY_LOW:
                helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_small_font_size));
                break;
            default:
                break;
        }

        helpTitle.setText(getActivity().getString(R.string.help_lowercase));

        wv.loadUrl(ASSET_HELP);
        wv.setWebViewClient(new HelpClient(v));
        return v;
    }

    protected void destroyFragment() {
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help;
    }
}
