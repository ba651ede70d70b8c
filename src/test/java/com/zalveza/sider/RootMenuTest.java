/*
 * Drives RootMenuActivity's sliding menu through the SiderTest helpers. show opens the menu,
 * clicks a section by its shown label and waits until the content frame holds the expected
 * fragment with a view and the menu has closed. The first test walks every section and the menu
 * button. The second checks that the help and credits pages load their bundled HTML and send links
 * to another app.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.fragments.CreditsFragment;
import com.zalveza.sider.fragments.HelpFragment;
import com.zalveza.sider.fragments.HomeFragment;
import com.zalveza.sider.fragments.MobilistFragment;
import com.zalveza.sider.fragments.OrderFragment;
import com.zalveza.sider.fragments.PackageFragment;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class RootMenuTest extends SiderTest {

	private static Fragment content(RootMenuActivity root) {
		// Gives the fragment now in the content frame, or null while none has been added.
		return root.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void show(RootMenuActivity root, String section, Class<? extends Fragment> fragment) {
		root.getSlidingMenu().showMenu();
		// Sections are found by their shown French label, so renaming a menu entry breaks this
		// lookup.
		click(root, section);
		// All three conditions are needed: the fragment can already be in place before its view
		// exists or while the menu is still closing.
		host.runUntil(() -> fragment.isInstance(content(root)) && content(root).getView() != null
				&& !root.getSlidingMenu().isMenuShowing(), 5000);
	}

	@Test
	public void eachSectionShowsItsFragmentAndTheMenuButtonToggles() {
		RootMenuActivity root = startRootMenu();
		assertTrue(content(root) instanceof HomeFragment);

		show(root, "Colis", PackageFragment.class);
		show(root, "Mobiliste", MobilistFragment.class);
		show(root, "Commandes", OrderFragment.class);
		show(root, "Aide", HelpFragment.class);
		show(root, "Crédits", CreditsFragment.class);
		show(root, "Accueil", HomeFragment.class);

		View menuButton = root.findViewById(R.id.btn_menu);
		// Each click toggles the menu, so two clicks leave it closed again.
		menuButton.performClick();
		assertTrue(root.getSlidingMenu().isMenuShowing());
		assertEquals(View.VISIBLE, root.findViewById(R.id.menu_frame).getVisibility());
		menuButton.performClick();
		assertFalse(root.getSlidingMenu().isMenuShowing());

		// the section already shown only closes the menu
		Fragment home = content(root);
		// Clicking the section already shown keeps the same fragment instance, as assertSame
		// checks. runFor is used because no state change can be waited on.
		root.getSlidingMenu().showMenu();
		click(root, "Accueil");
		host.runFor(300);
		assertFalse(root.getSlidingMenu().isMenuShowing());
		assertSame(home, content(root));
	}

	/** The section's page is the bundled asset, and its link opens in another app. */
	private void checkPage(RootMenuActivity root, String section, Class<? extends Fragment> fragment, int webView,
			int spinner, String asset) throws Exception {
		show(root, section, fragment);
		WebView page = (WebView) content(root).getView().findViewById(webView);
		// The shadow records the last URL given to loadUrl, which must be the asset path.
		assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());

		String html;
		try (InputStream in = root.getAssets().open(asset); Scanner scanner = new Scanner(in, "UTF-8")) {
			// With the \A delimiter the whole stream is one token; an empty asset would make next
			// throw.
			html = scanner.useDelimiter("\\A").next();
		}
		// The first href in the page is the link the test follows.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());

		WebViewClient client = shadowOf(page).getWebViewClient();
		// Called by hand so that the fragment's page-finished code runs and hides its spinner.
		client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, content(root).getView().findViewById(spinner).getVisibility());
		// True means the client handled the link itself instead of the WebView; the intent it sent
		// is then the last one recorded by the host.
		assertTrue(client.shouldOverrideUrlLoading(page, link.group(1)));
		host.runFor(100);
		Intent opened = host.otherAppIntents().get(host.otherAppIntents().size() - 1);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(link.group(1)), opened.getData());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void helpAndCreditsShowTheirBundledPage() throws Exception {
		RootMenuActivity root = startRootMenu();
		checkPage(root, "Aide", HelpFragment.class, R.id.help_wv, R.id.help_loading, "help_fr.html");
		TextView title = (TextView) content(root).getView().findViewById(R.id.header_title);
		assertEquals(root.getResources().getDimension(R.dimen.small_font_size), title.getTextSize(), 0.01f);
		checkPage(root, "Crédits", CreditsFragment.class, R.id.credits_wv, R.id.credits_loading, "credits_fr.html");
	}
}
