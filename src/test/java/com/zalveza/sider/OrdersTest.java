/*
 * Checks the orders section: the connected client's order list, its paging, its status labels and
 * colours, the detail screen with its tracking link, and the text shown when there are no orders.
 * openOrders opens the section from the sliding menu. Cells are built directly with the adapter's
 * getView, and their fields are read through the local text helper.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveza.sider.activities.OrderDetailActivity;
import com.zalveza.sider.activities.RootMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.service.WebService;

public class OrdersTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Waits only until the list view exists; callers wait for the rows themselves.
	 */
	private ListView openOrders(RootMenuActivity root) {
		root.getSlidingMenu().showMenu();
		click(root, "Commandes");
		host.runUntil(() -> root.findViewById(R.id.order_list) != null, 5000);
		return (ListView) root.findViewById(R.id.order_list);
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersArePagedWithTheirStatusAndOpenTheirDetail() {
		logIn("marie.dupont@mail.example", "lumiere42");
		RootMenuActivity root = startRootMenu();
		ListView list = openOrders(root);
		// The first page holds 10 orders.
		host.runUntil(() -> list.getCount() == 10, 5000);
		ListAdapter adapter = list.getAdapter();

		View first = adapter.getView(0, null, list);
		assertEquals("24/11/2026", text(first, R.id.order_date));
		assertEquals("0009000012", text(first, R.id.order_number));
		// An order whose lines are being delivered is labelled in green.
		assertEquals("En cours de livraison", text(first, R.id.order_status));
		assertEquals(app.getColor(R.color.sider_green), ((TextView) first.findViewById(R.id.order_status)).getCurrentTextColor());
		View mixed = adapter.getView(1, null, list); // a shipped line and one ready to ship
		// A shipped line next to one ready to ship gives the ready-to-ship label, in red rather
		// than green.
		assertEquals("Prête à expédier", text(mixed, R.id.order_status));
		assertEquals(app.getColor(R.color.sider_red), ((TextView) mixed.findViewById(R.id.order_status)).getCurrentTextColor());

		// the end of the list asks for the next page, again after a failure
		WebService.stop();
		// Drawing the last row while the service is down asks for the next page and fails. Drawing
		// it again later must retry and bring 2 more orders, for 12 in all.
		adapter.getView(9, null, list);
		host.runFor(1000);
		WebService.start();
		logIn("marie.dupont@mail.example", "lumiere42"); // the new stand-in knows no earlier token
		adapter.getView(9, null, list);
		host.runUntil(() -> list.getCount() == 12, 5000);

		// Clicking the first order opens its detail, titled with its order number and listing its
		// two lines.
		adapter.getView(0, null, list).performClick();
		host.runUntil(() -> host.top() instanceof OrderDetailActivity, 5000);
		OrderDetailActivity detail = (OrderDetailActivity) host.top();
		assertEquals("0009000012", text(detail, R.id.header_title));
		ListView lines = (ListView) detail.findViewById(R.id.order_list);
		assertEquals(2, lines.getCount());
		View line = lines.getAdapter().getView(1, null, lines);
		assertTrue(find(line, "Disjoncteur 20 A") != null && find(line, "2") != null);
		assertEquals("004513", text(line, R.id.order_number));
		assertEquals("En cours de livraison", text(line, R.id.order_status));
		// Suivi must hand an ACTION_VIEW intent with the tracking link to another app instead of
		// opening a screen of its own.
		find(line, "Suivi").performClick();
		host.runFor(100);
		Intent tracking = host.otherAppIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, tracking.getAction());
		assertEquals(Uri.parse("https://suivi.transport.example/colis/000900001201"), tracking.getData());

		detail.findViewById(R.id.btn_header_back).performClick();
		host.runUntil(() -> host.top() == root, 5000);
	}

	@Test
	public void noOrderTextWithoutOrdersAndAfterLogout() {
		// This account has no orders, so the no-order text shows and the list stays empty.
		logIn("anne.roux@mail.example", "ampere5");
		RootMenuActivity root = startRootMenu();
		ListView list = openOrders(root);
		host.runUntil(() -> root.findViewById(R.id.text_no_order).getVisibility() == View.VISIBLE, 5000);
		assertEquals(0, list.getCount());

		// The user changes while the section is open, and going home and back rebuilds the list
		// for the new user.
		logIn("marie.dupont@mail.example", "lumiere42");
		root.getSlidingMenu().showMenu();
		click(root, "Accueil");
		host.runFor(1000);
		ListView orders = openOrders(root);
		host.runUntil(() -> orders.getCount() == 10, 5000);
		assertEquals(View.GONE, root.findViewById(R.id.text_no_order).getVisibility());
		root.getSlidingMenu().showMenu();
		click(root, "Déconnexion");
		// Logout empties the list already on screen and shows the no-order text again, with no
		// wait needed.
		assertEquals(0, orders.getCount());
		assertEquals(View.VISIBLE, root.findViewById(R.id.text_no_order).getVisibility());
	}
}
