/*
 * Starts UpdateDataService with one action byte per Intent and checks the article and INSEE tables
 * afterwards. Filling from the cache only acts on an empty article table. The two update actions
 * fill the tables and record one entry each in sider-db-prefs, after which the same file is not
 * applied again. With the service stopped, nothing is recorded or stored.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.databases.DatabaseException;
import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.services.UpdateDataService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.service.WebService;

public class UpdateDataServiceTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private void startAction(int action) {
		// The cast makes the extra a byte; an int extra under the same key would be of another
		// type.
		app.startService(new Intent(app, UpdateDataService.class).putExtra(UpdateDataService.ACTION, (byte) action));
	}

	private Article article(String code) {
		try {
			// Gives null for a missing code, which the tests assert on; codes are accepted with or
			// without leading zeros, so "9" finds "000009".
			return (Article) ArticleDatabase.getInstance(app).getEntity(code, -1);
		} catch (DatabaseException e) {
			// The checked exception is rethrown as an assertion failure, so the tests need not
			// declare it.
			throw new AssertionError(e);
		}
	}

	@Test
	public void cacheReplacesTheEmptyArticleDatabase() {
		startAction(UpdateDataService.ACTION__POPULATE_ARTICLES_DB);
		host.runFor(1500); // no reading while the file is copied
		assertEquals(3, ArticleDatabase.getInstance(app).countEntities());
		assertEquals("Prise 2P+T", article("004516").getArticleLabel());
	}

	@Test
	public void cacheLeavesADatabaseThatIsNotEmpty() {
		ContentValues row = ArticleDatabase.getInstance(app).createContentValuesFromArray(
				new String[] { "000009", "Vis", "Visserie", "", "", "0", "0", "100", "0.02" });
		ArticleDatabase.getInstance(app).insertOrUpdate(row);
		startAction(UpdateDataService.ACTION__POPULATE_ARTICLES_DB);
		host.runFor(1500);
		// The count stays at 1, so none of the cache's three rows came in over the existing one.
		assertEquals(1, ArticleDatabase.getInstance(app).countEntities());
		assertEquals("Vis", article("9").getArticleLabel());
	}

	@Test
	public void updatesFeedEachRowOnceAndSkipRowsOfTheWrongLength() {
		startAction(UpdateDataService.ACTION__UPDATE_ARTICLES_DB);
		startAction(UpdateDataService.ACTION__UPDATE_INSEE_DB);
		// Two prefs entries mean both actions recorded their file; the INSEE row is also waited
		// for so that the checks below see the filled table.
		host.runUntil(() -> app.getSharedPreferences("sider-db-prefs", 0).getAll().size() == 2
				&& InseeDatabase.getInstance(app).getEntities("69008").size() == 1, 15000);
		assertEquals("Télérupteur 16 A", article("004530").getArticleLabel());
		assertEquals(12.5f, article("004512").getPrice(), 0.001);
		assertEquals(Article.STATUS__REPLACED, article("004600").getArticleStatus());
		assertEquals("004601", article("004600").getArticleReplace());
		// Article 004531 must not exist after the update, while the three others do.
		assertNull(article("004531"));
		assertEquals(3, ArticleDatabase.getInstance(app).countEntities());
		assertEquals(2, InseeDatabase.getInstance(app).countEntities());

		// same Last-Modified: nothing is downloaded again
		ArticleDatabase.getInstance(app).delete("4530");
		startAction(UpdateDataService.ACTION__UPDATE_ARTICLES_DB);
		host.runFor(1500);
		assertNull(article("004530"));
	}

	@Test
	public void withoutNetworkTheUpdateEndsWithNothingRecorded() {
		WebService.stop();
		startAction(UpdateDataService.ACTION__UPDATE_INSEE_DB);
		host.runFor(1500);
		// Nothing is recorded, so a later run would try the download again.
		assertTrue(app.getSharedPreferences("sider-db-prefs", 0).getAll().isEmpty());
		assertFalse(InseeDatabase.getInstance(app).countEntities() > 0);
	}
}
