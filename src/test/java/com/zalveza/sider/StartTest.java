/*
 * Runs a full cold start. A user is saved through UserProvider, then SplashActivity is started,
 * and the test waits until RootMenuActivity is on top and the splash has been destroyed. It then
 * checks that the INSEE table was filled, with four towns for one postal code, that the saved user
 * becomes connected, and that sider-db-prefs ends with two entries.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.activities.SplashActivity;
import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.databases.UserDatabase;
import com.zalveza.sider.providers.UserProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends SiderTest {

	@Test
	public void splashImportsInseeLogsTheSavedUserInAndOpensTheRootMenu() {
		Context app = RuntimeEnvironment.getApplication();
		new UserProvider(app, null).saveUser("marie.dupont@mail.example", "lumiere42", "C1001", "1001");

		Activity splash = host.start(SplashActivity.class);
		// Both conditions are needed: the root menu can be on top before the splash has finished
		// being destroyed.
		host.runUntil(() -> host.top() instanceof RootMenuActivity && splash.isDestroyed(), 15000);
		assertTrue(splash.isFinishing());

		assertEquals(4, InseeDatabase.getInstance(app).getEntities("69390").size());
		// The login may end after the root menu is shown, so it is waited for separately.
		host.runUntil(() -> UserDatabase.getInstance(app).getConnectedUser() != null, 5000);
		assertEquals("Marie", UserDatabase.getInstance(app).getConnectedUser().getFirstName());
		// the update service ran its three actions: both update files are recorded as read
		host.runUntil(() -> app.getSharedPreferences("sider-db-prefs", 0).getAll().size() == 2, 15000);
	}
}
