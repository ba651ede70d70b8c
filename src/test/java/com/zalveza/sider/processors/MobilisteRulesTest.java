/*
 * Checks ItemDatabase's sync marks per client and the database writes of the collection and delete
 * processors. Items are marked to create, update or delete, or as up to date, for a client id, and
 * each getter returns only that client's rows with that mark.
 * GetCollectionProcessor.insertInDatabase replaces the stored rows with the server's.
 * DeleteProcessor.insertInDatabase removes the local row for some error codes.
 */
package com.zalveza.sider.processors;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalveza.sider.SiderTest;
import com.zalveza.sider.databases.ItemDatabase;
import com.zalveza.sider.databases.RepositoryDatabase;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MobilisteRulesTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static Item item(String code, String clientId) {
		Item item = new Item();
		// Short codes are read back padded to six digits: "1" becomes "000001".
		item.setArticleId(code);
		item.setQuantity(1);
		item.setClientId(clientId);
		return item;
	}

	private static User user(String clientId) {
		User user = new User();
		user.setClientId(clientId);
		return user;
	}

	@Test
	public void pendingItemsAndOwners() throws Exception {
		ItemDatabase items = ItemDatabase.getInstance(app);
		items.markToCreate(item("1", "1001"), "1001");
		items.markToUpdate(item("2", "1001"), "1001");
		items.markToDelete(item("3", "1001"), "1001");
		items.markUpToDate(item("4", "1001"), "1001");
		// A null client id stores a row with no owner.
		items.markToCreate(item("5", null), null);
		items.markToCreate(item("1", "2001"), "2001");

		assertEquals("000001", items.getEntitiesToCreate("1001")[0].getArticleId());
		assertEquals(1, items.getEntitiesToCreate("1001").length);
		assertEquals("000002", items.getEntitiesToUpdate("1001")[0].getArticleId());
		assertEquals("000003", items.getEntitiesToDelete("1001")[0].getArticleId());
		// rows waiting to be deleted are not listed
		assertEquals(3, items.getEntities(0, 10, "1001").size());
		assertEquals(4, items.countEntities("1001"));
		assertEquals(1, items.countEntities(null));
		// An empty client id finds the ownerless row, not the rows of 1001 or 2001.
		assertEquals(1, items.getEntitiesToCreate("").length);

		// the same article and client is updated in place
		items.markToUpdate(item("1", "1001"), "1001");
		assertEquals(0, items.getEntitiesToCreate("1001").length);
		assertEquals(2, items.getEntitiesToUpdate("1001").length);
		assertEquals(1, items.getEntitiesToCreate("2001").length);

		// Rows with no owner are given to 1001, so article 5 moves into 1001's create list.
		items.setUserToOrphans("1001");
		assertEquals(0, items.countEntities(null));
		assertEquals("000005", items.getEntitiesToCreate("1001")[0].getArticleId());

		// the key handed back is the row of that client
		int pk = items.insertOrUpdate(items.createContentValuesFromResource(item("1", "2001")));
		assertEquals("2001", ((Item) items.getEntity(null, pk)).getClientId());
	}

	private static JSONObject serverItem(String code) throws Exception {
		return new JSONObject().put("codeArticle", code).put("quantite", 2).put("dateModification", "2026-11-02 10:00:00");
	}

	@Test
	public void collectionsComePagedOrPlainAndFewerServerItemsPurgeTheLocalOnes() throws Exception {
		ItemDatabase items = ItemDatabase.getInstance(app);
		// Four up-to-date local rows that the server answer below does not contain.
		for (int code = 1; code <= 4; code++) {
			items.markUpToDate(item(String.valueOf(code), "1001"), "1001");
		}
		Operation page = new Operation((byte) 0);
		// The paged shape: data is an object carrying count, page, perPage and the items array.
		JSONObject paged = new JSONObject().put("data", new JSONObject().put("count", 2).put("page", 0).put("perPage", 10)
				.put("items", new JSONArray().put(serverItem("7")).put(serverItem("8"))));
		new GetCollectionProcessor(null, page).insertInDatabase(paged, items, page, user("1001"));
		// The four local rows are gone and the two server items are stored under the given user's
		// client id.
		assertEquals(2, items.countEntities("1001"));
		assertEquals("1001", ((Item) items.getEntities(0, 10, "1001").get(0)).getClientId());

		new GetCollectionProcessor(null, page).populateOperationFromResponse(page, paged);
		// The operation's count is taken from data.count, here 2.
		assertEquals(2, page.getCount());

		// a plain array counts as no element: what was stored goes, the array comes in
		RepositoryDatabase agencies = RepositoryDatabase.getInstance(app);
		Repository old = new Repository();
		old.setCode("D99");
		old.setAgencyName("Fermée");
		agencies.markUpToDate(old, null);
		// The plain shape: data is the array itself. D99 goes and D01 is stored, leaving one row.
		JSONObject plain = new JSONObject().put("data", new JSONArray()
				.put(new JSONObject().put("codeDepot", "D01").put("nomAgence", "Lyon Gerland")));
		new GetCollectionProcessor(null, page).insertInDatabase(plain, agencies, page, null);
		assertEquals(1, agencies.countEntities());
		assertEquals("D01", ((Repository) agencies.getEntities(0, 10, null).get(0)).getCode());
	}

	@Test
	public void deletionsTheServiceCannotDoRemoveTheLocalRow() throws Exception {
		ItemDatabase items = ItemDatabase.getInstance(app);
		String[] codes = { "ITEM_NOT_FOUND", "CONCURRENT_REQUEST", "ITEM_DELETED" };
		for (int i = 0; i < codes.length; i++) {
			Item item = item(String.valueOf(i + 1), "1001");
			items.markToDelete(item, "1001");
			Operation operation = new Operation((byte) 4);
			operation.setEntity(item);
			// ITEM_NOT_FOUND removes 000001 and CONCURRENT_REQUEST removes 000002, while
			// ITEM_DELETED leaves 000003 still marked to delete.
			new DeleteProcessor(null, operation).insertInDatabase(new JSONObject().put("code", codes[i]), items, operation,
					user("1001"));
		}
		Item[] left = items.getEntitiesToDelete("1001");
		assertEquals(1, left.length);
		assertEquals("000003", left[0].getArticleId());
	}
}
