/*
 * Abstract base for single-table SQLite stores of Resource models, where each row holds a pk, a
 * sync status and subclass-defined columns. A subclass supplies the database name, version,
 * creation SQL, table name, columns and business-id column, plus conversions to rows from cursors,
 * JSON, string arrays and resources. The constructor builds the open helper from those values. The
 * shared operations all work through that helper: counting, deleting by business id, paging,
 * lookup by business id or pk, listing ids by status, and marking, which sets a status and writes
 * through insertOrUpdate. Every method here that uses the helper's database directly is
 * synchronized on the instance.
 */
package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalveza.sider.models.Resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Database {
	private static final String TAG = Database.class.getSimpleName();
	
	/**
	 * Sync states kept in the status column. Rows loaded from the server are stored as UP_TO_DATE,
	 * and the mark methods set the other states.
	 */
	public static final int STATUS__TO_CREATE = 11;
	public static final int STATUS__TO_READ = 12;
	public static final int STATUS__TO_UPDATE = 13;
	public static final int STATUS__TO_DELETE = 14;
	public static final int STATUS__UP_TO_DATE = 15;

	protected static final String COL_PRIMARY_KEY = "pk";
	protected static final String COL_STATUS = "status";

	protected static final int NUM_COL_PRIMARY_KEY = 1;
	protected static final int NUM_COL_STATUS = 2;

	protected abstract String getDatabaseName();

	protected abstract int getDatabaseVersion();

	protected abstract String getCreationSQL();

	protected abstract String getTableName();

	protected abstract String[] getTableColumns();

	protected abstract String getBusinessIdColumn();
	
	/**
	 * Set once in the constructor and shared by every operation; subclasses also use it directly.
	 */
	protected SiderSQLiteOpenHelper helper;

	/**
	 * Called from the constructor, before the subclass constructor body runs. The subclasses here
	 * return static constants from these getters, so the values are already set at that point.
	 */
	protected SiderSQLiteOpenHelper createTable(Context context) {
		return new SiderSQLiteOpenHelper(context, getDatabaseName(), null,
				getDatabaseVersion(), getCreationSQL());
	}

	protected abstract Resource createResourceFromCursor(Cursor cursor);

	public abstract ContentValues createContentValuesFromJSONObject(
			JSONObject object) throws JSONException;

	public abstract ContentValues createContentValuesFromResource(
			Resource resource);

	public abstract ContentValues createContentValuesFromArray(String[] array);

	public abstract int insertOrUpdate(ContentValues cv);

	protected Database(Context context) {
		helper = createTable(context);
	}

	/**
	 * Closes the database file; the next access opens it again.
	 */
	public synchronized void close() {
		helper.close();
	}

	public boolean isEmpty() {
		return countEntities() == 0;
	}

	/**
	 * Counts rows with a COUNT query instead of loading them.
	 */
	public synchronized long countEntities() {
		SQLiteDatabase db = helper.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, getTableName());
		return count;
	}
	
	public long countEntities(String clientId) {
		return countEntities();
	}
	
	/**
	 * Matches rows by the business-id value found in cv. StringBuffer.append turns that value into
	 * text, so an Integer 4525 gives "4525".
	 */
	public synchronized void delete(ContentValues cv) {
		StringBuffer buf = new StringBuffer();
		String businessIdColumn = getBusinessIdColumn();
		buf.append(cv.get(businessIdColumn));
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete(getTableName(), businessIdColumn + " = ?", new String[]{buf.toString()});
		Log.d(TAG, count + " entity(ies) deleted");
	}
	
	/**
	 * Returns true only when at least one row was removed. A null id returns false without opening
	 * the database.
	 */
	public synchronized boolean delete(Object businessId) {
		boolean success = false;
		if(businessId != null){
			SQLiteDatabase db = helper.getWritableDatabase();
			int count = db.delete(getTableName(), getBusinessIdColumn() + " = ?", new String[]{businessId.toString()});
			Log.d(TAG, count + " entity(ies) deleted");
			success = count != 0;
		}
		return success;
	}
	
	/**
	 * Converts the resource to row values so that delete(ContentValues) can read its business id
	 * from them.
	 */
	public void deleteEntity(Resource entity) {
		ContentValues cv = createContentValuesFromResource(entity);
		delete(cv);
	}
	
	/**
	 * Removes every row of the table.
	 */
	public synchronized void deleteAll(String clientId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(getTableName(), null, null);
	}
	
	/**
	 * Loads the whole table with no ORDER BY and keeps one page in memory, so row order is
	 * whatever SQLite returns.
	 */
	public synchronized List<Resource> getEntities(int page, int perPage, String clientId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(getTableName(), getTableColumns(), null, null, null, null, null);
		return parsePaginatedContentWithCursor(c, page, perPage);
	}

	/**
	 * Reads every row into a list and closes the cursor even when a conversion throws. An empty
	 * cursor gives an empty list.
	 */
	protected List<Resource> parseContentWithCursor(Cursor cursor) {
		List<Resource> resources = new ArrayList<Resource>();
		try {
			if (cursor.moveToFirst()) {
				do {
					Resource resource = createResourceFromCursor(cursor);
					resource.setStatus(cursor.getInt(NUM_COL_STATUS));
					resources.add(resource);
					// Deplace le curseur suivant
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return resources;
	}

	protected List<Resource> parsePaginatedContentWithCursor(Cursor cursor,
			int page, int perPage) {
		List<Resource> resources = new ArrayList<Resource>();
		try {
			// Pages are zero-based. Example: page 2 with perPage 10 gives first 20. move(20) from
			// the start position before row 0 lands on row 19, and each moveToNext then reads rows
			// 20 to 29.
			int first = perPage * page;
			int count = 0;
			// A page that starts at or past the last row returns an empty list, and the finally
			// block still closes the cursor.
			if (cursor.getCount() == 0 || cursor.getCount() <= first) {
				return resources;
			}
			cursor.move(first);
			// moveToNext runs before the count test, so the loop stops after perPage rows or at
			// the end of the cursor, whichever comes first. A null resource is skipped but still
			// counts toward the page size.
			while (cursor.moveToNext() && count++ < perPage) {
				Resource resource = createResourceFromCursor(cursor);
				if (resource != null) {
					resource.setStatus(cursor.getInt(NUM_COL_STATUS));
					resources.add(resource);
				}
			}
		} finally {
			cursor.close();
		}

		return resources;
	}

	public synchronized String[] getBusinessIdsByStatus(int status) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String businessIdColumn = getBusinessIdColumn();
		Cursor cursor = db.query(getTableName(), new String[] { businessIdColumn },
				COL_STATUS + " = ?", new String[] { Integer.toString(status) },
				null, null, null);
		String[] array;
		try {
			// The array is sized from the row count, so when no row matches the result is a
			// zero-length array.
			array = new String[cursor.getCount()];
			int i = 0;
			if(array.length != 0 && cursor.moveToFirst()){
				do{
					array[i++] = cursor.getString(cursor.getColumnIndex(businessIdColumn));
				}while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return array;
	}

	public synchronized Resource getEntity(Object businessId, int pk) throws DatabaseException{
		Resource resource = null;
		// At least one key is required: a null business id together with a pk of 0 or below throws
		// DatabaseException.
		if(businessId == null && pk <= 0){
			throw new DatabaseException("You must provide the business id or the primary key");
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		
		if (businessId == null) {
			// Without a business id, the row is found by comparing pk with its decimal text, so pk
			// 7 matches only the row whose pk is 7.
			c = db.query(getTableName(), getTableColumns(), COL_PRIMARY_KEY + " LIKE \""
					+ Integer.toString(pk) + "\"", null, null, null, null);
		} else {
			// An exact match; a numeric column compares the id as a number, so "004525" finds
			// article 4525.
			c = db.query(getTableName(), getTableColumns(), getBusinessIdColumn()
					+ " = ?", new String[] { businessId.toString() }, null,
					null, null);
		}
		try {
			// No matching row returns null; when several rows match, the first one is used.
			if (c.getCount() != 0) {
				c.moveToFirst();
				resource = createResourceFromCursor(c);
				resource.setStatus(c.getInt(NUM_COL_STATUS));
			}
		} finally {
			c.close();
		}
		return resource;
	}
	
	/**
	 * Each mark method sets the status on the entity itself, then writes the row through the
	 * subclass's insertOrUpdate, which finds the row by that subclass's own key.
	 */
	public void markToCreate(Resource entity, String clientId) {
		entity.setStatus(Database.STATUS__TO_CREATE);
		insertOrUpdate(createContentValuesFromResource(entity));
	}

	public void markToDelete(Resource entity, String clientId) {
		entity.setStatus(Database.STATUS__TO_DELETE);
		insertOrUpdate(createContentValuesFromResource(entity));
	}

	public void markToUpdate(Resource entity, String clientId) {
		entity.setStatus(Database.STATUS__TO_UPDATE);
		insertOrUpdate(createContentValuesFromResource(entity));
	}

	public void markToRead(Resource entity, String clientId) {
		entity.setStatus(Database.STATUS__TO_READ);
		insertOrUpdate(createContentValuesFromResource(entity));
	}

	public void markUpToDate(Resource entity, String clientId) {
		entity.setStatus(Database.STATUS__UP_TO_DATE);
		insertOrUpdate(createContentValuesFromResource(entity));
	}

}
