/*
 * Checks the row rules behind the CSV imports. bulkInsertFromCSV drops the first line as a header
 * and skips rows that do not have three fields. createContentValuesFromArray gives null unless a
 * row has nine article fields or three INSEE fields. DataService runs one row operation per
 * Operation and reports each one finished, rejected rows included.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.models.Insee;
import com.zalveza.sider.processors.Operation;
import com.zalveza.sider.services.DataService;
import com.zalveza.sider.services.IDataServiceListener;
import com.zalveza.sider.utils.CSVReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateRulesTest extends SiderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void inseeImportSkipsTheHeaderAndRowsOfTheWrongLength() throws Exception {
		InseeDatabase insee = InseeDatabase.getInstance(app);
		// The columns are postal code, town and INSEE code: the row with Charly is stored under
		// 69390, with Charly read back by getCedex and 69046 by getInseeCode.
		insee.bulkInsertFromCSV(new CSVReader(new StringReader("codePostal,ville,codeInsee\n69390,Charly,69046\n69390,Millery,69133\n")));
		List<?> towns = insee.getEntities("69390");
		assertEquals(2, towns.size());
		assertEquals("Charly", ((Insee) towns.get(0)).getCedex());
		assertEquals("69046", ((Insee) towns.get(0)).getInseeCode());
		// The header is not stored, so its first field finds nothing.
		assertEquals(0, insee.getEntities("codePostal").size());

		// Here the one-field header line is dropped too, 75002 with a single field is skipped, and
		// the empty line adds nothing.
		insee.bulkInsertFromCSV(new CSVReader(new StringReader("header\n75001,Paris 1er,75101\n75002\n\n")));
		assertEquals(1, insee.getEntities("75001").size());
		assertEquals(0, insee.getEntities("75002").size());
	}

	@Test
	public void rowsOfTheWrongLengthGiveNoValues() {
		ArticleDatabase articles = ArticleDatabase.getInstance(app);
		// Lengths 8 and 10 give null, while the nine-field row below gives values.
		assertNull(articles.createContentValuesFromArray(new String[8]));
		assertNull(articles.createContentValuesFromArray(new String[10]));
		assertNotNull(articles.createContentValuesFromArray(new String[] { "1", "a", "b", "c", "", "0", "0", "1", "2.5" }));
		InseeDatabase insee = InseeDatabase.getInstance(app);
		assertNull(insee.createContentValuesFromArray(new String[] { "69001", "Lyon" }));
		assertNull(insee.createContentValuesFromArray(new String[4]));
		assertNotNull(insee.createContentValuesFromArray(new String[] { "69001", "Lyon 1er", "69381" }));
	}

	@Test
	public void rowOperationsWriteGoodRowsAndFinishForBadOnes() {
		DataService service = Robolectric.buildService(DataService.class).create().get();
		// onBind on a directly created service returns the binder, with no ServiceConnection
		// involved.
		DataService.DataServiceBinder binder = (DataService.DataServiceBinder) service.onBind(null);
		List<Operation> finished = new ArrayList<>();
		IDataServiceListener listener = new IDataServiceListener() {
			@Override
			public void operationStarted(Operation operation) {
			}

			@Override
			public void operationFinished(Operation operation) {
				finished.add(operation);
			}
		};
		// A good row, a one-field row and the good row again.
		for (String[] row : new String[][] { { "69007", "Lyon 7e", "69387" }, { "69009" }, { "69007", "Lyon 7e", "69387" } }) {
			Operation operation = new Operation((byte) 5, Operation.Priority.LOW);
			operation.setEntityAsArray(row);
			operation.setDatabase(InseeDatabase.getInstance(app));
			binder.startOperation(operation, listener);
		}
		// All three must report finished, the rejected one too; otherwise this wait runs out.
		host.runUntil(() -> finished.size() == 3, 5000);
		// the same postal and INSEE codes update the row instead of adding one
		assertEquals(1, InseeDatabase.getInstance(app).countEntities());
	}
}
