/*
 * Drives the login, logout and token-renewal flows through the real activities and checks what
 * they leave in UserDatabase, UserProvider and OrderDatabase. Each test starts the root menu,
 * opens the login screen from the sliding menu with openLogin, and signs in through the inherited
 * connect helper, whose last argument is the remember-me box. The outcome is read from the screen
 * stack held by host, from the dialogs shown, and from the connected user stored in the database.
 * WebService is stopped, started or restarted in between to produce network errors and unknown
 * tokens.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.databases.OrderDatabase;
import com.zalveza.sider.databases.UserDatabase;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.UserProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.service.WebService;

public class LoginTest extends SiderTest {

	/**
	 * Application context shared by the databases and providers that the assertions read.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Needs a root menu that is already started; it opens the login entry from the sliding menu
	 * and waits until the login screen is on top of the stack.
	 */
	private LoginActivity openLogin(RootMenuActivity root) {
		root.getSlidingMenu().showMenu();
		click(root, "Connexion");
		host.runUntil(() -> host.top() instanceof LoginActivity, 5000);
		host.runFor(100); // laid out, so that a field can take the focus
		return (LoginActivity) host.top();
	}


	/**
	 * Reads the connected user afresh on each call, so assertions see the state left by the latest
	 * login or logout; it gives null when nobody is connected.
	 */
	private User connectedUser() {
		return UserDatabase.getInstance(app).getConnectedUser();
	}

	@Test
	public void loginClosesTheScreenAndRememberMeSavesOrErasesTheUser() {
		// Credentials are saved before the screen opens, so it should come up with the e-mail
		// filled in and remember-me checked.
		UserProvider saved = new UserProvider(app, null);
		saved.saveUser("marie.dupont@mail.example", "lumiere42", "C1001", "1001");
		RootMenuActivity root = startRootMenu();
		LoginActivity login = openLogin(root);
		assertEquals("marie.dupont@mail.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
		// Connecting with remember-me unchecked must erase the saved user, which the null e-mail
		// below checks.
		connect(login, "marie.dupont@mail.example", "lumiere42", false);
		host.runUntil(() -> host.top() == root, 5000);
		assertTrue(login.isDestroyed());
		assertEquals("1001", connectedUser().getClientId());
		// The logged-in user arrives with both of the addresses the service holds for client 1001.
		assertEquals(2, connectedUser().getAddresses().size());
		assertNull(saved.getSavedUserEmail());
		assertEquals(View.VISIBLE, root.findViewById(R.id.logout).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.login).getVisibility());

		// After logging out, the same user connects again with remember-me checked, so the e-mail
		// and account code must be saved once more.
		root.getSlidingMenu().showMenu();
		click(root, "Déconnexion");
		connect(openLogin(root), "marie.dupont@mail.example", "lumiere42", true);
		host.runUntil(() -> host.top() == root, 5000);
		assertEquals("marie.dupont@mail.example", saved.getSavedUserEmail());
		assertEquals("C1001", saved.getSavedUserAccount());
	}

	@Test
	public void loginErrors() {
		RootMenuActivity root = startRootMenu();
		LoginActivity login = openLogin(root);

		// Each error comes back as a dialog and leaves the login screen open, so the same activity
		// is reused for the next attempt.
		AlertDialog wrong = dialogAfter(() -> connect(login, "marie.dupont@mail.example", "faux", false));
		assertEquals("Identifiant ou mot de passe incorrect", shadowOf(wrong).getMessage().toString());

		AlertDialog suspended = dialogAfter(() -> connect(login, "luc.bernard@mail.example", "tension3", false));
		assertEquals("Ce compte est suspendu. Contactez votre agence.", shadowOf(suspended).getMessage().toString());
		// Neither refused attempt may leave a connected user behind.
		assertNull(connectedUser());

		// With the service down, the generic network error string is expected; the service is
		// started again right after, so the next cases can reach it.
		WebService.stop();
		AlertDialog network = dialogAfter(() -> connect(login, "marie.dupont@mail.example", "lumiere42", false));
		assertEquals(app.getString(R.string.network_error), shadowOf(network).getMessage().toString());
		WebService.start();

		// This user has two accounts, so a chooser lists them. The item containing Chauffage is
		// picked whatever its position, and its client id 2002 must become the connected one.
		AlertDialog accounts = dialogAfter(() -> connect(login, "paul.martin@mail.example", "cuivre7", false));
		CharSequence[] items = shadowOf(accounts).getItems();
		assertEquals(2, items.length);
		int chauffage = items[0].toString().contains("Chauffage") ? 0 : 1;
		shadowOf(accounts).clickOnItem(chauffage);
		host.runUntil(() -> host.top() == root, 5000);
		assertEquals("2002", connectedUser().getClientId());
	}

	@Test
	public void lostPasswordShowsTheServiceMessage() {
		LoginActivity login = openLogin(startRootMenu());
		AlertDialog popup = dialogAfter(() -> click(login, "Mot de passe oublié ?"));
		((EditText) popup.findViewById(R.id.et_email)).setText("marie.dupont@mail.example");
		((EditText) popup.findViewById(R.id.et_client_code)).setText("C1001");
		AlertDialog answer = dialogAfter(() -> popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		assertEquals("Un nouveau mot de passe a été envoyé à marie.dupont@mail.example",
				shadowOf(answer).getMessage().toString());
	}

	@Test
	public void logoutDisconnectsErasesAndTellsTheSection() throws Exception {
		RootMenuActivity root = startRootMenu();
		connect(openLogin(root), "marie.dupont@mail.example", "lumiere42", true);
		// It also waits for the greeting, so the home section has refreshed before logout is
		// tested.
		host.runUntil(() -> host.top() == root && withText(root, "Marie Dupont ") != null, 5000);
		// An order for this client is stored directly, so the zero count below proves that logout
		// clears the order table.
		OrderDatabase.getInstance(app).insertOrUpdate(OrderDatabase.getInstance(app).createContentValuesFromJSONObject(
				new org.json.JSONObject().put("orderNumber", "0009000001").put("idClient", "1001").put("items", new org.json.JSONArray())));

		root.getSlidingMenu().showMenu();
		click(root, "Déconnexion");
		// No condition marks the end of the logout, so a short fixed run lets it complete.
		host.runFor(100);
		assertNull(connectedUser());
		assertNull(new UserProvider(app, null).getSavedUserEmail());
		assertEquals(0, OrderDatabase.getInstance(app).countEntities());
		assertEquals(View.VISIBLE, root.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.logout).getVisibility());
		// the home section shows the signed-out state again
		withText(root, "Non connecté");
	}

	@Test
	public void anExpiredTokenLogsTheSavedUserInAgainAndRetries() {
		RootMenuActivity root = startRootMenu();
		connect(openLogin(root), "marie.dupont@mail.example", "lumiere42", true);
		host.runUntil(() -> host.top() == root, 5000);
		// The old token is kept to show that the retry went through a fresh login and did not
		// reuse it.
		String oldToken = connectedUser().getToken();

		WebService.restart(); // it knows no token any more
		root.getSlidingMenu().showMenu();
		// Opening the orders sends a request with the token the service no longer knows; the list
		// fills only if the app logs the saved user in again and repeats the call.
		click(root, "Commandes");
		host.runUntil(() -> ((android.widget.ListView) root.findViewById(R.id.order_list)) != null
				&& ((android.widget.ListView) root.findViewById(R.id.order_list)).getCount() > 0, 10000);
		assertTrue(!oldToken.equals(connectedUser().getToken()));
	}
}
