/*
 * Follows an order from the delivery address screen through its validation to sending it.
 * openAddress loads the town table from insee.csv, logs in and waits for the saved agency to
 * appear; validate and back move between the address and validation screens through host. The
 * validation tests start OrderValidationActivity directly, with either an address or an agency in
 * the intent, and fill the colis through PackageProvider. They read the outcome from the dialog,
 * from the colis left in PackageDatabase and from the orders the service returns.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zalveza.sider.activities.OrderAddressActivity;
import com.zalveza.sider.activities.OrderValidationActivity;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.databases.PackageDatabase;
import com.zalveza.sider.models.Address;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.OrderResponse;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.utils.CSVReader;
import com.zalveza.sider.views.OrderAddressRadioPreview;

import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.service.WebService;

public class OrderingTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();


	/**
	 * The town table is loaded before the screen opens, because typing a postal code looks towns
	 * up in it. The wait ends once the agency line names Gerland.
	 */
	private OrderAddressActivity openAddress() throws Exception {
		InseeDatabase.getInstance(app).bulkInsertFromCSV(new CSVReader(new InputStreamReader(app.getAssets().open("insee.csv"))));
		logIn("marie.dupont@mail.example", "lumiere42");
		OrderAddressActivity screen = host.start(OrderAddressActivity.class);
		host.runUntil(() -> text(screen, R.id.delivery_address_agency).endsWith("Gerland"), 5000);
		return screen;
	}

	/**
	 * Clicks Valider and gives the validation screen once it is on top of the stack.
	 */
	private OrderValidationActivity validate(OrderAddressActivity screen) {
		click(screen, "Valider");
		host.runUntil(() -> host.top() instanceof OrderValidationActivity, 5000);
		return (OrderValidationActivity) host.top();
	}

	/**
	 * Closes whatever is on top and waits until the address screen is back, so the same screen can
	 * be validated again with another choice.
	 */
	private void back(OrderAddressActivity screen) {
		host.top().finish();
		host.runUntil(() -> host.top() == screen, 5000);
	}

	private static void type(OrderAddressActivity screen, int field, String value) {
		((EditText) screen.findViewById(field)).setText(value);
	}

	@Test
	public void savedAgencyAndTypedAddresses() throws Exception {
		OrderAddressActivity screen = openAddress();
		android.view.ViewGroup saved = (android.view.ViewGroup) screen.findViewById(R.id.user_address_container);
		// The user has two saved addresses, and the first one is preselected.
		assertEquals(2, saved.getChildCount());
		assertTrue(((OrderAddressRadioPreview) saved.getChildAt(0)).isChecked());
		assertEquals("Retrait en agence : Lyon Gerland", text(screen, R.id.delivery_address_agency));
		assertTrue(withText(screen, "Dupont Électricité \n12 rue des Lilas \n \n \n69001 \nLyon 1er") != null);

		assertEquals("Dupont Électricité\n12 rue des Lilas\n69001 Lyon 1er", text(validate(screen), R.id.delivery_address));
		back(screen);

		screen.findViewById(R.id.btn_radio_delivery_address_agency).performClick();
		// Choosing the agency radio makes validation show the pick-up line instead of an address.
		assertEquals("Retrait en agence : Lyon Gerland", text(validate(screen), R.id.delivery_address));
		back(screen);

		screen.findViewById(R.id.btn_radio_delivery_address_text).performClick();
		// With the typed-address option chosen and every field empty, a dialog lists the four
		// required fields and the address screen stays on top.
		AlertDialog missing = dialogAfter(() -> click(screen, "Valider"));
		assertEquals("Ces champs doivent être remplis :\n - destinataire\n - adresse\n - ville\n - code postal",
				shadowOf(missing).getMessage().toString());
		assertTrue(host.top() == screen);

		// A postal code with a single town fills the city at once. One with several towns, here 4
		// for 69390, opens a chooser, and the item picked fills the city.
		type(screen, R.id.order_postal_code_field, "69001");
		assertEquals("Lyon 1er", text(screen, R.id.order_city_field));
		AlertDialog towns = dialogAfter(() -> type(screen, R.id.order_postal_code_field, "69390"));
		assertEquals(4, shadowOf(towns).getItems().length);
		shadowOf(towns).clickOnItem(1);
		assertEquals("Millery", text(screen, R.id.order_city_field));
		type(screen, R.id.order_recipient_field, "Chantier Millery");
		type(screen, R.id.order_address_line2_field, "Route de Lyon");
		assertEquals("Chantier Millery\nRoute de Lyon\n69390 Millery", text(validate(screen), R.id.delivery_address));
	}

	@Test
	public void agencyPickUpWithNoAgencyAsksForOne() {
		// The stored repoCode D99 replaces the saved agency before login. Choosing pick-up then
		// opens an agency list, and dismissing it leaves no agency, so validation is refused and
		// the screen stays.
		app.getSharedPreferences("sider_prefs", 0).edit().putString("repoCode", "D99").commit();
		logIn("marie.dupont@mail.example", "lumiere42");
		OrderAddressActivity screen = host.start(OrderAddressActivity.class);
		host.runFor(1000);
		AlertDialog agencies = dialogAfter(() -> screen.findViewById(R.id.btn_radio_delivery_address_agency).performClick());
		agencies.dismiss();
		AlertDialog alert = dialogAfter(() -> click(screen, "Valider"));
		assertEquals("Choisissez d'abord une agence.", shadowOf(alert).getMessage().toString());
		host.runFor(200);
		assertTrue(host.top() == screen);
	}

	/**
	 * An address goes into ADDRESS_BUNDLE; without one, an agency with the given code, named
	 * Villeurbanne, goes into REPO_CODE_BUNDLE. Only one of the two extras is ever set.
	 */
	private OrderValidationActivity openValidation(Address address, String agencyCode) {
		Intent intent = new Intent(app, OrderValidationActivity.class);
		if (address != null) {
			intent.putExtra(OrderValidationActivity.ADDRESS_BUNDLE, address);
		} else {
			com.zalveza.sider.models.Repository agency = new com.zalveza.sider.models.Repository();
			agency.setCode(agencyCode);
			agency.setAgencyName("Villeurbanne");
			intent.putExtra(OrderValidationActivity.REPO_CODE_BUNDLE, agency);
		}
		return host.start(intent);
	}

	/**
	 * Puts the article in the colis of client 1001 through the provider, matching the user logged
	 * in by each test.
	 */
	private void putInColis(String code, int quantity) {
		User user = new User();
		user.setClientId("1001");
		Item item = new Item();
		item.setArticleId(code);
		item.setQuantity(quantity);
		new PackageProvider(app, null).createUpdateItem(user, item);
	}

	/**
	 * Sets the internal reference and gives the dialog that follows the click on Valider.
	 */
	private AlertDialog send(OrderValidationActivity screen, String reference) {
		((EditText) screen.findViewById(R.id.internal_ref)).setText(reference);
		return dialogAfter(() -> click(screen, "Valider"));
	}

	@Test
	public void validationSendsTheOrderAndClearsTheColis() throws Exception {
		WebService.restart();
		logIn("marie.dupont@mail.example", "lumiere42");
		putInColis("004512", 2);
		// Pick-up at agency D02, which must reach the service as codeDepot.
		OrderValidationActivity screen = openValidation(null, "D02");
		assertEquals("Retrait en agence : Villeurbanne", text(screen, R.id.delivery_address));
		// The question-mark button explains the internal reference in its own dialog.
		AlertDialog help = dialogAfter(() -> click(screen, "?"));
		assertEquals("Référence interne", shadowOf(help).getTitle().toString());
		help.dismiss();

		AlertDialog done = send(screen, "CHANTIER 7");
		assertEquals("Votre commande n° 0009000101 est enregistrée.", shadowOf(done).getMessage().toString());
		// A registered order empties the colis.
		assertEquals(0, PackageDatabase.getInstance(app).getEntities("1001").size());
		String orders = serviceGet("order?page=0");
		assertTrue(orders.contains("{\"orderNumber\":\"0009000101\""));
		assertTrue(orders.contains("\"codeDepot\":\"D02\""));
		// Confirming the message returns to the root menu.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> host.top() instanceof RootMenuActivity, 5000);
	}

	@Test
	public void refusedUsedReferenceAndNetworkErrors() throws Exception {
		WebService.restart();
		logIn("marie.dupont@mail.example", "lumiere42");
		Address address = new Address();
		address.setRecipient("Chantier");
		address.setLine1("1 rue Neuve");
		address.setPostalCode("69001");
		address.setCity("Lyon 1er");
		OrderValidationActivity screen = openValidation(address, null);

		AlertDialog refused = send(screen, "VIDE"); // an empty colis
		assertEquals("La commande n'a pas pu être enregistrée.", shadowOf(refused).getMessage().toString());

		putInColis("004516", 5);
		// The reference REF-012 still gets order 0009000012 back as registered, and the colis is
		// emptied just as for a new order.
		AlertDialog used = send(screen, "REF-012");
		assertEquals("Votre commande n° 0009000012 est enregistrée.", shadowOf(used).getMessage().toString());
		assertEquals(0, PackageDatabase.getInstance(app).getEntities("1001").size());

		putInColis("004516", 5);
		// With the service stopped, the network error string is shown instead of an order number.
		WebService.stop();
		AlertDialog offline = send(screen, "HORS LIGNE");
		assertEquals(app.getString(R.string.network_error), shadowOf(offline).getMessage().toString());
	}

	@Test
	public void orderResponseReadsTheNumber() throws Exception {
		// buildWithData reads orderNumber from inside the data object, and the other key beside it
		// must not change the number read.
		OrderResponse response = new OrderResponse();
		response.buildWithData(new JSONObject().put("data", new JSONObject().put("orderNumber", "0009000101").put("004600", "x")));
		assertEquals("0009000101", response.getOrderNumber());
	}
}
