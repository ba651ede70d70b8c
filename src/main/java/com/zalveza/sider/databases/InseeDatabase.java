/*
 * Stores postal code, cedex and INSEE code triples in their own SQLite table, filled in bulk from
 * a CSV file and queried by postal code. Rows enter through bulkInsertFromCSV, which turns each
 * three-field line into values inside one transaction. They can also enter through insertOrUpdate,
 * which treats the postal code plus INSEE code pair as the row's identity. getEntities returns
 * every row for one postal code, while the base class's business-id operations match on the cedex
 * column. One instance is kept in a static field and returned by getInstance.
 */
package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalveza.sider.models.Insee;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.utils.CSVReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InseeDatabase extends Database {

	private static final String DATABASE_NAME = "insee.db";
	private static final String TABLE_NAME = "insee_table";
	private static final String COL_POSTALCODE = "postalcode";
	private static final String COL_CEDEX = "cedex";
	private static final String COL_INSEECODE = "inseecode";
	private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + COL_PRIMARY_KEY + " INTEGER PRIMARY KEY, " + COL_STATUS
			+ " INTEGER, " + COL_POSTALCODE + " TEXT, " + COL_CEDEX + " TEXT, "
			+ COL_INSEECODE + " TEXT" + ");";

	private static final String[] TABLE_COLUMNS = { COL_PRIMARY_KEY,
			COL_STATUS, COL_POSTALCODE, COL_CEDEX, COL_INSEECODE };

	private static InseeDatabase instance = null;
	
	/**
	 * Creates the instance on first call and returns the same one afterwards; the context passed
	 * on later calls is not used.
	 */
	public static InseeDatabase getInstance(Context context){
	    if(instance == null){
	        instance = new InseeDatabase(context);
	    }
	    return instance;
	}
	
	private InseeDatabase(Context context) {
		super(context);
	}

	@Override
	protected String getDatabaseName() {
		return DATABASE_NAME;
	}

	@Override
	protected int getDatabaseVersion() {
		return 1;
	}

	@Override
	protected String getCreationSQL() {
		return CREATION_SQL;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getTableColumns() {
		return TABLE_COLUMNS;
	}

	/**
	 * Rebuilds an Insee from the current row, looking up each column by name.
	 */
	@Override
	protected Resource createResourceFromCursor(Cursor cursor) {
		Insee insee = new Insee();
		insee.setPostalCode(cursor.getString(cursor
				.getColumnIndex(COL_POSTALCODE)));
		insee.setCedex(cursor.getString(cursor.getColumnIndex(COL_CEDEX)));
		insee.setInseeCode(cursor.getString(cursor.getColumnIndex(COL_INSEECODE)));
		return insee;
	}

	@Override
	public ContentValues createContentValuesFromJSONObject(JSONObject entity)
			throws JSONException {
		throw new UnsupportedOperationException("Niguedouille: not implemented");
	}

	@Override
	public ContentValues createContentValuesFromResource(Resource entity) {
		Insee insee = (Insee) entity;
		ContentValues v = new ContentValues();
		v.put(COL_STATUS, insee.getStatus());
		v.put(COL_POSTALCODE, insee.getPostalCode());
		v.put(COL_CEDEX, insee.getCedex());
		v.put(COL_INSEECODE, insee.getInseeCode());
		return v;
	}

	@Override
	public ContentValues createContentValuesFromArray(String[] entity) {
		// A line must have exactly three fields, in the order postal code, cedex, INSEE code. Any
		// other count returns null.
		if (entity.length != 3) {
			return null;
		}
		ContentValues v = new ContentValues();
		v.put(COL_STATUS, Database.STATUS__UP_TO_DATE);
		v.put(COL_POSTALCODE, entity[0]);
		v.put(COL_CEDEX, entity[1]);
		v.put(COL_INSEECODE, entity[2]);
		return v;
	}

	public synchronized List<Resource> getEntities(String postalCode) {
		List<Resource> resources = new ArrayList<Resource>();
		SQLiteDatabase db = helper.getReadableDatabase();

		// The argument stays text and the column is TEXT, so the match is an exact string
		// comparison. A code with leading zeros such as "01000" must be given with its zeros.
		Cursor c = db.query(TABLE_NAME, TABLE_COLUMNS, COL_POSTALCODE + " = ?",
				new String[] { String.valueOf(postalCode) }, null, null, null);
		try {
			if (c.getCount() != 0) {
				// move(0) leaves the cursor before the first row, so the loop's moveToNext starts
				// at row 0. An empty result returns an empty list.
				c.move(0);
				while (c.moveToNext()) {
					Resource resource = createResourceFromCursor(c);
					resource.setStatus(c.getInt(NUM_COL_STATUS));
					resources.add(resource);
				}
			}
		} finally {
			c.close();
		}

		return resources;
	}

	@Override
	public synchronized int insertOrUpdate(ContentValues cv) {
		// The postal code and INSEE code together identify the row, so two rows with the same
		// postal code but different INSEE codes stay separate.
		String postalCode = cv.getAsString(COL_POSTALCODE);
		String inseeCode = cv.getAsString(COL_INSEECODE);
		SQLiteDatabase db = helper.getWritableDatabase();

		int count = db.updateWithOnConflict(TABLE_NAME, cv, COL_POSTALCODE
				+ " = ? AND "+COL_INSEECODE+" = ?", new String[] { postalCode, inseeCode },
				SQLiteDatabase.CONFLICT_REPLACE);

		// When no row had that pair, the values go in as a new row.
		if (count == 0) {
			db.insert(TABLE_NAME, null, cv);
		}

		// Returns the pk of the first row holding the pair after the write.
		Cursor c = db.query(TABLE_NAME, new String[] { COL_PRIMARY_KEY },
				COL_POSTALCODE + " = ? AND "+COL_INSEECODE+" = ?", new String[] { postalCode, inseeCode },
				null, null, null);
		int pk;
		try {
			c.moveToFirst();
			pk = c.getInt(c.getColumnIndex(COL_PRIMARY_KEY));
		} finally {
			c.close();
		}
		return pk;
	}

	/**
	 * All rows go in one transaction. A line without three fields, such as a blank one, is
	 * skipped; any exception skips setTransactionSuccessful, so no row of the file is kept.
	 */
	public void bulkInsertFromCSV(CSVReader csvData) throws SQLException, IOException{
		// Skip the header line
		csvData.readNext();
		// The header is read before the transaction opens. With only a header line, the loop ends
		// at once and an empty transaction commits.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			String[] nextLine;
			while ((nextLine = csvData.readNext()) != null) {
				ContentValues values = createContentValuesFromArray(nextLine);
				// insertOrThrow is used rather than insert, so a failed row throws instead of
				// returning -1.
				if (values != null)
					db.insertOrThrow(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Cedex is the business id, so delete(Object), getEntity and getBusinessIdsByStatus match and
	 * return cedex values.
	 */
	@Override
	protected String getBusinessIdColumn() {
		return COL_CEDEX;
	}

}
