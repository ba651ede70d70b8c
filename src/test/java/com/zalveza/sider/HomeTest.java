/*
 * Exercises the home section: looking up an article code typed in or scanned, the preview while
 * logged out and logged in, adding to the colis and the mobiliste, choosing an agency, code
 * errors, and the detail screen. typeCode submits the barcode field the way the keyboard's Done
 * key does. lookUp then waits until the expected label is shown.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.zalveza.sider.activities.ArticleActivity;
import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.activities.ScanArticleActivity;
import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.databases.ItemDatabase;
import com.zalveza.sider.databases.PackageDatabase;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.views.UrlImage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private void typeCode(RootMenuActivity root, String code) {
		EditText field = (EditText) root.findViewById(R.id.et_barcode);
		field.setText(code);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private void lookUp(RootMenuActivity root, String code, String label) {
		typeCode(root, code);
		// Waits up to 5 s for the label, then runs 100 ms more before the assertions.
		host.runUntil(() -> label.equals(text(root, R.id.tv_article_label)), 5000);
		host.runFor(100);
	}


	@Test
	public void lookupShowsThePreviewLoggedOutThenLoggedIn() {
		RootMenuActivity root = startRootMenu();
		lookUp(root, "4512", "Disjoncteur 16 A");
		// The typed code is shown padded to six digits and grouped by three, with a trailing
		// space.
		assertEquals("004 512 ", text(root, R.id.et_barcode));
		assertEquals("10", text(root, R.id.tv_sell_by_value));
		assertEquals("12.9€", text(root, R.id.tv_price_ht_value));
		assertEquals("0.0€", text(root, R.id.tv_deee_value));
		// Logged out, with quantity 1 and a DEEE of 0, the total equals the public price.
		assertEquals("12.9€", text(root, R.id.tv_total_th_value));
		ViewSwitcher price = (ViewSwitcher) root.findViewById(R.id.vs_price_auth);
		// Logged out, the price switcher shows a login button instead of the net price.
		assertEquals(R.id.btn_auth_2, price.getCurrentView().getId());
		assertTrue(root.findViewById(R.id.btn_add_to_package).isEnabled());
		UrlImage thumbnail = (UrlImage) root.findViewById(R.id.ui_thumbnail);
		host.runUntil(() -> thumbnail.getDrawable() != null, 5000);
		// The thumbnail is cached in the app files under the padded article id plus ".png".
		assertTrue(app.getFileStreamPath("004512.png").exists());

		// logging in from the home section shows the same article with the user's price
		click(root, "M'identifier");
		host.runUntil(() -> host.top() instanceof LoginActivity, 5000);
		host.runFor(100);
		connect((LoginActivity) host.top(), "marie.dupont@mail.example", "lumiere42", false);
		// After login the switcher moves to the net price, and the header shows the account's
		// company and agency.
		host.runUntil(() -> host.top() == root && "10.32".equals(text(root, R.id.tv_price_net_value)), 5000);
		assertEquals(R.id.tv_price_net_value, price.getCurrentView().getId());
		assertEquals("Dupont Électricité", text(root, R.id.auth_field_company_name));
		assertEquals("Lyon Gerland", text(root, R.id.btn_agency_availability));
		// Logging in also stores the agency stock into the article row.
		assertEquals(12, ((Article) articleInDatabase("004512")).getStockAgency());

		// an article of status 80 leads to its replacement
		lookUp(root, "4600", "Disjoncteur 32 A");
		assertEquals(View.VISIBLE, root.findViewById(R.id.article_replacement).getVisibility());
		// The field now shows the replacement's code.
		assertEquals("004 601 ", text(root, R.id.et_barcode));
	}

	/**
	 * Turns the checked exception into an AssertionError so that lambdas can call it.
	 */
	private Object articleInDatabase(String code) {
		try {
			return ArticleDatabase.getInstance(app).getEntity(code, -1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void addToColisAndMobilisteAndChooseTheAgency() throws Exception {
		logIn("marie.dupont@mail.example", "lumiere42");
		RootMenuActivity root = startRootMenu();
		lookUp(root, "4525", "Détecteur de fumée");
		EditText amount = (EditText) root.findViewById(R.id.tv_amount_value);
		amount.setText("3");
		amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// 3 x 15.92 = 47.76; startsWith allows for the extra digits a float product can print.
		assertTrue(text(root, R.id.tv_total_th_value).startsWith("47.76")); // 3 x 15.92 in float

		click(root, "Ajouter au colis");
		// With no row yet, the first add stores the quantity directly, without a dialog.
		assertEquals(3, PackageDatabase.getInstance(app).getItem("1001", "004525").getQuantity());
		AlertDialog add = dialogAfter(() -> click(root, "Ajouter au colis"));
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Ajouter
		host.runFor(50);
		// Positive adds the 3 to the existing 3; negative then replaces the row's quantity with 3.
		assertEquals(6, PackageDatabase.getInstance(app).getItem("1001", "004525").getQuantity());
		AlertDialog replace = dialogAfter(() -> click(root, "Ajouter au colis"));
		replace.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Remplacer
		host.runFor(50);
		assertEquals(3, PackageDatabase.getInstance(app).getItem("1001", "004525").getQuantity());

		click(root, "Ajouter à la mobiliste");
		// The wait ends when nothing is left to send and one item is stored, which means the add
		// has reached the service, as serviceGet confirms.
		host.runUntil(() -> ItemDatabase.getInstance(app).getEntitiesToCreate("1001").length == 0
				&& ItemDatabase.getInstance(app).countEntities("1001") == 1, 5000);
		assertTrue(serviceGet("item?page=1").contains("\"codeArticle\":\"004525\""));

		AlertDialog agencies = dialogAfter(() -> root.findViewById(R.id.btn_repo_selection).performClick());
		assertEquals("Villeurbanne", shadowOf(agencies).getItems()[1].toString());
		shadowOf(agencies).clickOnItem(1);
		// Picking the second agency reloads the article's stock for it and saves its code.
		host.runUntil(() -> ((Article) articleInDatabase("004525")).getStockAgency() == 6, 5000);
		assertEquals("D02", app.getSharedPreferences("sider_prefs", 0).getString("repoCode", ""));
	}

	@Test
	public void codeErrors() {
		RootMenuActivity root = startRootMenu();
		// A decimal or letters give the unknown-code message, seven digits give the length
		// message, and an unknown six-digit code gives the server's not-found message with the
		// code.
		String[][] cases = { { "12.5", "Code inconnu" }, { "abc", "Code inconnu" }, { "1234567", "Le code article compte six chiffres au plus." },
				{ "999999", "Article inconnu : 999999" } };
		for (String[] error : cases) {
			AlertDialog dialog = dialogAfter(() -> typeCode(root, error[0]));
			assertEquals(error[1], shadowOf(dialog).getMessage().toString());
		}
		host.runFor(100);
		// After failed lookups, neither add button is enabled.
		assertFalse(root.findViewById(R.id.btn_add_to_package).isEnabled());
		assertFalse(root.findViewById(R.id.btn_add_to_mobilist).isEnabled());
	}

	@Test
	public void anAgencyPickedWhileALookupFailsIsSaved() {
		logIn("marie.dupont@mail.example", "lumiere42");
		RootMenuActivity root = startRootMenu();
		lookUp(root, "4512", "Disjoncteur 16 A");
		typeCode(root, "999999");
		// The agency dialog is opened before the error arrives. The error dialog then becomes the
		// latest, yet a pick in the first dialog must still be saved.
		root.findViewById(R.id.btn_repo_selection).performClick(); // before the answer comes
		AlertDialog agencies = ShadowAlertDialog.getLatestAlertDialog();
		host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != agencies, 5000); // unknown article
		shadowOf(agencies).clickOnItem(1);
		assertEquals("D02", app.getSharedPreferences("sider_prefs", 0).getString("repoCode", ""));
	}

	@Test
	public void scanLooksTheScannedCodeUp() {
		RootMenuActivity root = startRootMenu();
		// The property names the image the camera reads. A frame with no barcode keeps the scanner
		// looking, and finally puts the barcode frame back for later tests.
		System.setProperty("sider.camera.frame", System.getProperty("stubs.data") + "/no-barcode.png");
		try {
			click(root, "Scanner");
			host.runUntil(() -> host.top() instanceof ScanArticleActivity, 5000);
			ScanArticleActivity scan = (ScanArticleActivity) host.top();
			host.runFor(1500);
			assertTrue(host.top() == scan); // it keeps looking
			// Back leaves without a result, so the field stays empty.
			scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			host.runUntil(() -> host.top() == root, 5000);
			assertEquals("", text(root, R.id.et_barcode));

			System.setProperty("sider.camera.frame", System.getProperty("stubs.data") + "/barcode.png");
			click(root, "Scanner");
			host.runUntil(() -> "Disjoncteur 16 A".equals(text(root, R.id.tv_article_label)), 5000);
			// A scanned code is shown as decoded, without the grouping that typed codes get.
			assertEquals("004512", text(root, R.id.et_barcode));
		} finally {
			System.setProperty("sider.camera.frame", System.getProperty("stubs.data") + "/barcode.png");
		}
	}

	@Test
	public void articleDetailShowsTheArticleWithTheQuantity() {
		RootMenuActivity root = startRootMenu();
		lookUp(root, "4514", "Interrupteur différentiel 40 A");
		((EditText) root.findViewById(R.id.tv_amount_value)).setText("2");
		((EditText) root.findViewById(R.id.tv_amount_value)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		click(root, "Détail");
		host.runUntil(() -> host.top() instanceof ArticleActivity, 5000);
		ArticleActivity detail = (ArticleActivity) host.top();
		host.runUntil(() -> text(detail, R.id.article_description).startsWith("Interrupteur"), 5000);
		assertEquals("Interrupteur différentiel 40 A 30 mA type AC.", text(detail, R.id.article_description));
		assertEquals("2", text(detail, R.id.tv_amount_value));
		// 96.0 for quantity 2 shows that the quantity extra reached the detail preview.
		assertEquals("96.0€", text(detail, R.id.tv_total_th_value));
		assertNotNull(withText(detail, "Sensibilité : 30 mA"));
		detail.findViewById(R.id.btn_header_back).performClick();
		host.runUntil(() -> host.top() == root, 5000);
	}
}
