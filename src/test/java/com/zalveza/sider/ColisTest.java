/*
 * Drives the colis screen end to end under Robolectric, using helpers from SiderTest such as
 * logIn, startRootMenu, click, dialogAfter and host. put writes items straight into
 * PackageDatabase. The screen is then opened and its footer totals, quantity editing, deletion,
 * agency choice and ordering are checked. The other tests cover the alert for an account that may
 * not order, merging the ownerless colis into the account after login (also when RootMenuActivity
 * was recreated in the meantime), and the button of an empty colis.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.activities.OrderAddressActivity;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.databases.PackageDatabase;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.PackageProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ColisTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * A null clientId stores the item with no owner, which makes it the colis seen while logged
	 * out.
	 */
	private void put(String clientId, String code, int quantity) {
		User user = null;
		if (clientId != null) {
			user = new User();
			user.setClientId(clientId);
		}
		Item item = new Item();
		item.setArticleId(code);
		item.setQuantity(quantity);
		new PackageProvider(app, null).createUpdateItem(user, item);
	}

	private ListView openColis(RootMenuActivity root) {
		click(root, "Colis");
		// The list exists only once the colis section has been built, so the test waits up to 5 s
		// for it.
		host.runUntil(() -> root.findViewById(R.id.package_list) != null, 5000);
		return (ListView) root.findViewById(R.id.package_list);
	}

	private static Button button(RootMenuActivity root) {
		return (Button) root.findViewById(R.id.btn_auth_compute_order);
	}

	/**
	 * The totals row is the adapter's last cell. getView builds it fresh, so it shows the current
	 * values.
	 */
	private static String footer(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		View cell = adapter.getView(adapter.getCount() - 1, null, list);
		return ((android.widget.TextView) cell.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search that checks the view itself, then its children in order. It returns the
	 * first match, or null when there is none.
	 */
	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The button reads "Commander" and is enabled once the totals are back. Tests wait for that
	 * after each change before reading the footer.
	 */
	private void waitForOrderButton(RootMenuActivity root) {
		host.runUntil(() -> button(root).isEnabled() && "Commander".equals(button(root).getText().toString()), 10000);
	}

	@Test
	public void totalsQuantityDeleteAgencyAndOrder() {
		put("1001", "004512", 2);
		put("1001", "004523", 1);
		put("1001", "004516", 10);
		logIn("marie.dupont@mail.example", "lumiere42");
		RootMenuActivity root = startRootMenu();
		ListView list = openColis(root);
		waitForOrderButton(root);
		// Three item rows plus the totals row.
		assertEquals(4, list.getAdapter().getCount());
		// 2 x 10.32 + 103.20 + 10 x 3.36 net, 15 shipping: public amount under 300
		assertEquals("157.44 €", footer(list, R.id.sub_total_ht));
		assertEquals("15.00 €", footer(list, R.id.total_shipping_cost));
		assertEquals("172.44 €", footer(list, R.id.total_ht));
		// VAT is 20 % of 172.44, which is 34.488 and shown rounded to 34.49. Adding it gives
		// 206.93.
		assertEquals("34.49 €", footer(list, R.id.total_tva));
		assertEquals("206.93 €", footer(list, R.id.total_ttc));
		assertEquals("2.50 €", footer(list, R.id.total_deee));

		// quantity: 0 becomes 1, then the totals come again
		View cell = list.getAdapter().getView(2, null, list);
		EditText quantity = first(cell, EditText.class);
		quantity.setText("0");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, PackageDatabase.getInstance(app).getItem("1001", "004516").getQuantity());
		waitForOrderButton(root);
		// 2 x 10.32 + 103.20 + 1 x 3.36 = 127.20.
		assertEquals("127.20 €", footer(list, R.id.sub_total_ht));

		long start = System.nanoTime();
		// Removes the 103.20 row, which leaves 20.64 + 3.36 = 24.00.
		find(list.getAdapter().getView(1, null, list), "Supprimer").performClick();
		// Half a second, in nanoseconds.
		assertTrue(System.nanoTime() - start < 500_000_000L); // the screen is not held up
		assertEquals(3, list.getAdapter().getCount());
		waitForOrderButton(root);
		assertEquals("24.00 €", footer(list, R.id.sub_total_ht));

		AlertDialog agencies = dialogAfter(
				() -> find(list.getAdapter().getView(0, null, list), "Choisissez une agence").performClick());
		// The second agency is saved under "repoCode" in "sider_prefs", and the subtotal stays the
		// same.
		shadowOf(agencies).clickOnItem(1);
		assertEquals("D02", app.getSharedPreferences("sider_prefs", 0).getString("repoCode", ""));
		waitForOrderButton(root);
		assertEquals("24.00 €", footer(list, R.id.sub_total_ht));

		button(root).performClick();
		host.runUntil(() -> host.top() instanceof OrderAddressActivity, 5000);
	}

	@Test
	public void anAccountThatMayNotOrderGetsTheInactiveAlert() {
		put("4001", "004516", 1);
		logIn("anne.roux@mail.example", "ampere5");
		RootMenuActivity root = startRootMenu();
		openColis(root);
		waitForOrderButton(root);
		AlertDialog alert = dialogAfter(() -> button(root).performClick());
		assertEquals("Commande impossible", shadowOf(alert).getTitle().toString());
		// The alert keeps the user on the root menu instead of moving to the address step.
		assertTrue(host.top() == root);
	}

	@Test
	public void theAnonymousColisIsMergedAfterLogin() {
		put(null, "004525", 2);
		put("1001", "004512", 1);
		RootMenuActivity root = startRootMenu();
		ListView list = openColis(root);
		// the anonymous row, at public price
		host.runUntil(() -> root.findViewById(R.id.tv_price_ht_value) != null
				&& "19.9€".equals(text(root, R.id.tv_price_ht_value)), 5000);
		// Logged out, only the ownerless item is listed, plus the totals row.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("M'identifier", button(root).getText().toString());
		assertTrue(button(root).isEnabled());

		button(root).performClick();
		host.runUntil(() -> host.top() instanceof LoginActivity, 5000);
		host.runFor(100);
		connect((LoginActivity) host.top(), "marie.dupont@mail.example", "lumiere42", false);
		waitForOrderButton(root);
		// After login both items belong to the account, the ownerless colis is empty, and the list
		// shows two rows plus totals.
		assertEquals(2, PackageDatabase.getInstance(app).getEntities("1001").size());
		assertEquals(0, PackageDatabase.getInstance(app).getEntities(null).size());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void theLoginResultMergesTheColisInARootMenuRecreatedMeanwhile() {
		put(null, "004525", 2);
		logIn("marie.dupont@mail.example", "lumiere42");
		// made again while the login screen was on top: created, not yet resumed
		RootMenuActivity root = Robolectric.buildActivity(RootMenuActivity.class).create().start().get();
		// A successful result delivered before any resume must still merge the ownerless item into
		// the account.
		shadowOf(root).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(1, PackageDatabase.getInstance(app).getEntities("1001").size());
		assertEquals(0, PackageDatabase.getInstance(app).getEntities(null).size());
	}

	@Test
	public void anEmptyColisKeepsTheButtonDisabledUntilLogout() {
		logIn("marie.dupont@mail.example", "lumiere42");
		RootMenuActivity root = startRootMenu();
		openColis(root);
		host.runFor(1000);
		// Logged in with nothing in the colis, the button stays disabled; after logout it turns
		// back into the enabled login prompt.
		assertFalse(button(root).isEnabled());
		root.getSlidingMenu().showMenu();
		click(root, "Déconnexion");
		assertTrue(button(root).isEnabled());
		assertEquals("M'identifier", button(root).getText().toString());
	}
}
