/*
 * Checks order rules directly on the models and on OrderDatabase, without opening any screen. It
 * covers how the statuses of an order's lines decide its label and colour, how its date is shown,
 * and how stored orders and their lines are read back per client. The status helper builds an
 * order from line statuses and returns the label that checkOrderStatus gives, after asserting the
 * colour it set on the text view.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveza.sider.databases.OrderDatabase;
import com.zalveza.sider.models.Order;
import com.zalveza.sider.models.OrderItem;
import com.zalveza.sider.models.Resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OrderRulesTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Each status becomes one line of quantity 1. The label serves as the assertion message, so a
	 * colour mismatch names the status involved.
	 */
	private String status(int color, String... statuses) {
		Order order = new Order();
		ArrayList<OrderItem> items = new ArrayList<>();
		for (String status : statuses) {
			items.add(new OrderItem("", "x", "1", 1, status));
		}
		order.setOrderItems(items);
		TextView text = new TextView(app);
		String label = order.checkOrderStatus(app, new RelativeLayout(app), text);
		assertEquals(label, app.getColor(color), text.getCurrentTextColor());
		return label;
	}

	@Test
	public void theHighestLineStatusWinsAndMixedDeliveryIsARemainder() {
		assertEquals("Livrée", status(R.color.sider_green, "LIVRE", "LIVRE"));
		// A status the rules do not know, here NC, gives the blue unknown label even next to a
		// known one.
		assertEquals("Statut inconnu", status(R.color.sider_blue, "PRET A EXPEDIER", "NC"));
		// One delivered line and one in preparation give the in-preparation label in red.
		assertEquals("En préparation", status(R.color.sider_red, "LIVRE", "EN COURS DE PREPARATION"));
		// a mixed order is a remainder whichever lines come last
		assertEquals("En préparation", status(R.color.sider_red, "EN COURS DE PREPARATION", "LIVRE", "LIVRE"));

		Order order = new Order();
		// The compact year-month-day form is rewritten as day/month/year, so 20261124 becomes
		// 24/11/2026.
		order.setOrderDate("20261124");
		assertEquals("24/11/2026", order.displayableOrderDate());
		// a date in another form, or none, is shown as it is
		order.setOrderDate("24/11/2026");
		assertEquals("24/11/2026", order.displayableOrderDate());
		order.setOrderDate(null);
		assertNull(order.displayableOrderDate());
	}

	/**
	 * Line i gets article code 00451 followed by i, label Article i and quantity i, so two lines
	 * give 004511 and 004512. Zero lines give an empty items array.
	 */
	private static JSONObject order(String number, String clientId, int lines) throws Exception {
		JSONArray items = new JSONArray();
		for (int i = 1; i <= lines; i++) {
			items.put(new JSONObject().put("codeArticle", "00451" + i).put("libelle", "Article " + i).put("quantite", i)
					.put("status", "LIVRE").put("tracking", ""));
		}
		return new JSONObject().put("orderNumber", number).put("orderDate", "20261124").put("idClient", clientId)
				.put("items", items);
	}

	@Test
	public void ordersAreStoredWithTheirLinesPerClient() throws Exception {
		OrderDatabase orders = OrderDatabase.getInstance(app);
		for (JSONObject json : new JSONObject[] { order("0009000001", "1001", 2), order("0009000002", "1001", 0),
				order("0009000003", "2001", 1) }) {
			orders.insertOrUpdate(orders.createContentValuesFromJSONObject(json));
		}
		// the same order again keeps one row and one line per article
		orders.insertOrUpdate(orders.createContentValuesFromJSONObject(order("0009000001", "1001", 2)));

		List<Resource> page = orders.getEntities(0, 10, "1001");
		assertEquals(2, page.size()); // the order without lines is left out
		Order first = (Order) page.get(0);
		assertEquals("0009000001", first.getOrderNumber());
		assertEquals(2, first.getOrderItems().size());
		// Lines come back in the order they were given: the second has label Article 2 and
		// quantity 2.
		assertEquals("Article 2", first.getOrderItems().get(1).getLabel());
		assertEquals(2, first.getOrderItems().get(1).getQuantity());

		// Deleting client 1001's orders leaves only the one order of client 2001.
		orders.deleteAll("1001");
		assertEquals(1, orders.countEntities());
	}
}
