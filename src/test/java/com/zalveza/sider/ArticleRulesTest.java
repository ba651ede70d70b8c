/*
 * Checks article storage rules against ArticleDatabase, and checks who owns colis items through
 * PackageProvider, using the application context under Robolectric. json builds a minimal server
 * article holding the four fields the database requires.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.databases.PackageDatabase;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.PackageProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ArticleRulesTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static JSONObject json(String code, String label) throws JSONException {
		return new JSONObject().put("codeArticle", code).put("libelleArticle", label).put("venduPar", 10)
				.put("deee", 0.5).put("prixPublic", 12.9).put("statut", 0);
	}

	@Test
	public void articleIdsAreStoredAsNumbersAndReadBackPadded() throws Exception {
		// Ids shorter than six digits are padded with zeros, so 42 gives "000042"; a seven-digit
		// id passes unchanged.
		assertEquals("000042", Article.getArticleIdAsString(42));
		assertEquals("1234567", Article.getArticleIdAsString(1234567));

		ArticleDatabase articles = ArticleDatabase.getInstance(app);
		int pk = articles.insertOrUpdate(articles.createContentValuesFromJSONObject(json("004512", "Disjoncteur")));
		// Looking up "4512" finds the row stored from "004512", because the id is kept as a number
		// and padded again when read.
		assertEquals("004512", ((Article) articles.getEntity("4512", -1)).getArticleId());
		// the same article again is updated in place
		assertEquals(pk, articles.insertOrUpdate(articles.createContentValuesFromJSONObject(json("4512", "Disjoncteur 16 A"))));
		assertEquals(1, articles.countEntities());
		Article article = (Article) articles.getEntity("004512", -1);
		assertEquals("Disjoncteur 16 A", article.getArticleLabel());
		// optional fields: no net price (NaN), no stock, empty texts
		assertEquals(0f, article.getNetPrice(), 0); // NaN, which the database keeps as NULL
		assertEquals(0, article.getStockAgency());
		assertEquals("", article.getDescription());
		assertNull(article.getImages());
	}

	@Test
	public void serverJsonNeedsPackSizeDeeePriceAndStatus() throws Exception {
		ArticleDatabase articles = ArticleDatabase.getInstance(app);
		// Each required field is removed in turn. createContentValuesFromJSONObject must throw
		// JSONException for each one, and fail is reached only if it does not.
		for (String required : new String[] { "venduPar", "deee", "prixPublic", "statut" }) {
			JSONObject json = json("000001", "Vis");
			json.remove(required);
			try {
				articles.createContentValuesFromJSONObject(json);
				fail(required + " is required");
			} catch (JSONException expected) {
				// required
			}
		}
		// Images and characteristics arrive as JSON text inside string fields, not as nested
		// arrays.
		JSONObject full = json("000002", "Spot").put("imagesSecondaires", "[\"a.png\",\"b.png\"]")
				.put("caracteristiques", "[{\"libelle\":\"Puissance\",\"valeur\":\"6 W\"}]").put("prixNet", 7.5);
		articles.insertOrUpdate(articles.createContentValuesFromJSONObject(full));
		Article article = (Article) articles.getEntity("2", -1);
		assertEquals(2, article.getImages().length);
		assertEquals("6 W", article.getInformations().get("Puissance"));
		assertEquals(7.5f, article.getNetPrice(), 0.001);
	}

	@Test
	public void colisItemsBelongToTheUserOrToNobody() {
		// A null listener is enough here, since the test only calls methods that return their
		// result directly.
		PackageProvider colis = new PackageProvider(app, null);
		User user = new User();
		user.setClientId("1001");
		Article article = new Article();
		article.setArticleId("004512");
		Item mine = new Item();
		mine.setArticleId("004512");
		mine.setQuantity(2);
		colis.createUpdateItem(user, mine);
		Item anonymous = new Item();
		anonymous.setArticleId("004512");
		anonymous.setQuantity(5);
		// The same article for no user is kept apart from the user's row.
		colis.createUpdateItem(null, anonymous);

		assertEquals(2, colis.getItem(user, article).getQuantity());
		assertEquals(5, colis.getItem(null, article).getQuantity());
		// The row with no owner is stored under the empty client id.
		assertEquals(5, PackageDatabase.getInstance(app).getItem("", "4512").getQuantity());
		// Clearing with null empties only the ownerless colis; the user's row stays.
		colis.clearPackage(null);
		assertEquals(0, colis.getPackage(null).size());
		assertEquals(1, colis.getPackage(user).size());
		// Changing only the id makes the same User see another, empty colis: items are keyed by
		// client id, not by the object.
		user.setClientId("2001");
		assertNull(colis.getItem(user, article));
	}
}
