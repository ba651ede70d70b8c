/*
 * Checks the mobiliste screen. Pending local item changes are sent to the service before the list
 * is shown, the list loads its next page when its last row is drawn, and each row can change a
 * quantity, open its article, go into the colis or be deleted. Items marked in ItemDatabase act as
 * pending creates, updates and deletes, and serviceGet reads back what the service then holds. The
 * tests restart WebService so its items start from a known state, and they log in before starting
 * the root menu, because a logged-out list stays empty.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveza.sider.activities.ArticleActivity;
import com.zalveza.sider.activities.RootMenuActivity;
import com.zalveza.sider.adapters.MobilistAdapter;
import com.zalveza.sider.databases.ItemDatabase;
import com.zalveza.sider.databases.PackageDatabase;
import com.zalveza.sider.models.Item;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.service.WebService;

public class MobilisteTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an item with a fresh date; a null client id marks an item made while nobody was
	 * logged in.
	 */
	private static Item item(String code, int quantity, String clientId) {
		Item item = new Item();
		item.setArticleId(code);
		item.setQuantity(quantity);
		item.setClientId(clientId);
		item.updateDate();
		return item;
	}

	/**
	 * Waits until the list exists and has an adapter, and gives the list view itself.
	 */
	private ListView openMobiliste(RootMenuActivity root) {
		click(root, "Mobiliste");
		host.runUntil(() -> root.findViewById(R.id.mobilist) != null
				&& ((ListView) root.findViewById(R.id.mobilist)).getAdapter() != null, 10000);
		return (ListView) root.findViewById(R.id.mobilist);
	}

	@Test
	public void theMobilisteIsSentPagedEditedAndAddedToTheColis() throws Exception {
		WebService.restart();
		logIn("marie.dupont@mail.example", "lumiere42");
		ItemDatabase local = ItemDatabase.getInstance(app);
		local.markToCreate(item("004525", 4, null), null); // made while logged out
		local.markToUpdate(item("004512", 9, "1001"), "1001");
		local.markToDelete(item("004513", 2, "1001"), "1001");

		RootMenuActivity root = startRootMenu();
		ListView list = openMobiliste(root);
		MobilistAdapter adapter = (MobilistAdapter) list.getAdapter();
		// The first page holds 10 rows.
		assertEquals(10, adapter.getCount());
		// Both pages are read, because the sent changes may land on either one.
		String server = serviceGet("item?page=0") + serviceGet("item?page=1");
		assertTrue(server.contains("{\"codeArticle\":\"004512\",\"quantite\":9"));
		// The item marked for deletion must no longer be on the server.
		assertFalse(server.contains("\"004513\""));
		assertTrue(server.contains("{\"codeArticle\":\"004525\",\"quantite\":4"));

		// the last row asks for the next page
		adapter.getView(adapter.getCount() - 1, null, list);
		// The next page adds 3 rows, for 13 in all, and the set below checks that no article is
		// repeated.
		host.runUntil(() -> adapter.getCount() == 13, 5000);
		Set<String> codes = new HashSet<>();
		for (Item item : adapter.items) {
			codes.add(item.getArticleId());
		}
		assertEquals(13, codes.size());

		host.runUntil(() -> adapter.articles.containsKey("004512"), 10000); // rows on screen load their article
		// Finds the row position of article 004512 so that a fresh cell for it can be built and
		// its label read.
		int row = adapter.items.indexOf(adapter.items.stream().filter(i -> i.getArticleId().equals("004512")).findFirst().get());
		View cell = adapter.getView(row, null, list);
		assertEquals("Disjoncteur 16 A", ((TextView) cell.findViewById(R.id.tv_article_label)).getText().toString());

		EditText quantity = (EditText) find(cell, "9"); // ids are row positions in a cell
		// Typing 0 and confirming is expected to reach the server as quantity 1. The wait ends
		// once no update is pending for client 1001.
		quantity.setText("0");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.runUntil(() -> local.getEntitiesToUpdate("1001").length == 0, 5000);
		assertTrue(serviceGet("item?page=0").contains("{\"codeArticle\":\"004512\",\"quantite\":1"));

		find(cell, "Ajouter au colis").performClick();
		// After the edit above, article 004512 sits in the colis of client 1001 with quantity 1.
		assertEquals(1, PackageDatabase.getInstance(app).getItem("1001", "004512").getQuantity());

		find(cell, "Info").performClick();
		host.runUntil(() -> host.top() instanceof ArticleActivity, 5000);
		assertEquals("004512", text(host.top(), R.id.header_title));
		host.top().finish();
		host.runUntil(() -> host.top() == root, 5000);

		find(cell, "Supprimer").performClick();
		// The row disappears from the adapter at once, and the fixed run then lets the deletion
		// reach the server.
		assertEquals(12, adapter.getCount());
		host.runFor(1000);
		assertFalse((serviceGet("item?page=0") + serviceGet("item?page=1")).contains("\"004512\""));

		click(root, "Tout ajouter au colis");
		// The 12 remaining rows plus 004512, which was added earlier, give 13 colis entries.
		assertEquals(13, PackageDatabase.getInstance(app).getEntities("1001").size());

		// Refresh swaps in a new adapter that starts again from the first page of 10.
		root.findViewById(R.id.btn_refresh_mobilist).performClick();
		host.runUntil(() -> list.getAdapter() != adapter, 5000);
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void aPageThatFailedIsAskedAgain() {
		WebService.restart();
		logIn("marie.dupont@mail.example", "lumiere42");
		RootMenuActivity root = startRootMenu();
		ListView list = openMobiliste(root);
		MobilistAdapter adapter = (MobilistAdapter) list.getAdapter();
		WebService.stop();
		adapter.getView(adapter.getCount() - 1, null, list);
		host.runFor(1000);
		WebService.start();
		// A new login is needed because the service was started again.
		logIn("marie.dupont@mail.example", "lumiere42");
		adapter.getView(adapter.getCount() - 1, null, list);
		host.runUntil(() -> adapter.getCount() == 13, 5000);
	}

	@Test
	public void loggedOutTheListStaysEmpty() {
		RootMenuActivity root = startRootMenu();
		click(root, "Mobiliste");
		host.runFor(1500);
		ListView list = (ListView) root.findViewById(R.id.mobilist);
		assertNotNull(list);
		assertEquals(0, list.getCount());
	}
}
