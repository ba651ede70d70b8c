/*
 * Base class for the app's Robolectric tests. Before each test it starts the web service and a new
 * AndroidHost, which subclasses use to start activities and advance time with runUntil or runFor.
 * The helpers log in through UserProvider, read raw service answers with the connected user's
 * token and fill the login form. They also catch the next alert dialog and find or click views by
 * their shown text or content description.
 */
package com.zalveza.sider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.databases.UserDatabase;
import com.zalveza.sider.providers.UserProvider;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
		// The service is started before the host is built.
		WebService.start();
		host = new AndroidHost();
	}

	/** Logs in through UserProvider, as the splash does with a saved user. */
	protected void logIn(String email, String password) {
		Context app = RuntimeEnvironment.getApplication();
		// There is no listener, so completion is seen by polling the database for a connected
		// user.
		new UserProvider(app, null).setUser(email, password, null, null);
		host.runUntil(() -> UserDatabase.getInstance(app).getConnectedUser() != null, 5000);
	}

	/** What the web service answers the connected user for this REST path. */
	protected static String serviceGet(String path) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		// Needs a connected user: getConnectedUser returns null otherwise, and getToken then
		// throws NullPointerException.
		URLConnection connection = new URL("https://webservices.vendor.example/rest/" + path).openConnection();
		connection.setRequestProperty("Token", UserDatabase.getInstance(app).getConnectedUser().getToken());
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	protected void connect(LoginActivity login, String email, String password, boolean remember) {
		EditText emailField = (EditText) login.findViewById(R.id.email);
		shadowOf(login).setCurrentFocus(emailField); // the field the user typed in
		emailField.setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.autologin)).setChecked(remember);
		// The button is found by its label, like every click in these tests.
		click(login, "Se connecter");
	}

	/** The dialog that the action shows (progress dialogs aside). */
	protected AlertDialog dialogAfter(Runnable action) {
		// Reset first, so that a dialog left over from earlier is not taken for the new one.
		ShadowAlertDialog.reset();
		action.run();
		// A ProgressDialog is an AlertDialog subclass and may be the latest one first, so the wait
		// goes on until a different dialog appears.
		host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The root menu, once its menu has opened. */
	protected RootMenuActivity startRootMenu() {
		RootMenuActivity root = host.start(RootMenuActivity.class);
		// The root menu opens its menu at start, and the tests begin from that state.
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
		// A view that is not VISIBLE is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A TextView, including buttons and edit fields, is matched by its text, and any other
		// view by its content description, in both cases by exact equality.
		CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (label != null && text.equals(label.toString())) {
			return view;
		}
		// The search is depth first in child order, so the first match in layout order wins.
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
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
		// not found.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(Activity activity, String text) {
		withText(activity, text).performClick();
	}
}
