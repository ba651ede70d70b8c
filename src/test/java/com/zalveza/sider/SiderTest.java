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

	/** Logs in through UserProvider, as the splash does with a saved user. */
	protected void logIn(String email, String password) {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		new com.zalveza.sider.providers.UserProvider(app, null).setUser(email, password, null, null);
		host.runUntil(() -> com.zalveza.sider.databases.UserDatabase.getInstance(app).getConnectedUser() != null, 5000);
	}

	/** What the web service answers the connected user for this REST path. */
	protected static String serviceGet(String path) throws java.io.IOException {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		java.net.URLConnection connection = new java.net.URL("https://webservices.vendor.example/rest/" + path).openConnection();
		connection.setRequestProperty("Token", com.zalveza.sider.databases.UserDatabase.getInstance(app).getConnectedUser().getToken());
		try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	protected void connect(com.zalveza.sider.activities.LoginActivity login, String email, String password, boolean remember) {
		android.widget.EditText emailField = (android.widget.EditText) login.findViewById(R.id.email);
		org.robolectric.Shadows.shadowOf(login).setCurrentFocus(emailField); // the field the user typed in
		emailField.setText(email);
		((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
		((android.widget.CheckBox) login.findViewById(R.id.autologin)).setChecked(remember);
		click(login, "Se connecter");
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

	/** In a view tree, the first shown view with this text (or description), or null. */
	protected static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (label != null && text.equals(label.toString())) {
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

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(Activity activity, String text) {
		withText(activity, text).performClick();
	}
}
