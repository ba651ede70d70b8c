/*
 * Keeps per-client article quantities in one SQLite table, keyed by article id plus client id,
 * with a status column that marks rows waiting to be created, updated or deleted remotely. Rows
 * arrive as ContentValues built from JSON or from Item objects and are written by insertOrUpdate,
 * which updates the matching row or inserts one and then reads back its pk. A null or empty client
 * id always selects the unowned rows (clientid is null), and setUserToOrphans later gives those
 * rows to a client. Reads either page through rows not marked to delete or select one exact
 * status.
 */
package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDatabase extends Database {

	private static final String TAG = ItemDatabase.class.getSimpleName();

	private static final String DATABASE_NAME = "items.db";
	private static final String TABLE_NAME = "item_table";

	private static final String COL_ARTICLEID = "articleid";
	private static final String COL_QUANTITY = "quantity";
	private static final String COL_UPDATE = "updatedate";
	private static final String COL_CLIENTID = "clientid";

	/**
	 * pk is assigned by SQLite as the row id; articleid is stored as an integer and updatedate as
	 * text.
	 */
	private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + "pk" + " INTEGER PRIMARY KEY" + ", "
			+ "status" + " INTEGER" + ", " + COL_ARTICLEID
			+ " INTEGER" + ", " + COL_QUANTITY + " INTEGER" + ", " + COL_UPDATE
			+ " TEXT" + ", " + COL_CLIENTID + " TEXT" + ");";

	private static final String[] TABLE_COLUMNS = new String[] { "pk",
			"status", COL_ARTICLEID, COL_QUANTITY, COL_UPDATE,
			COL_CLIENTID };

	private static ItemDatabase instance = null;

	/**
	 * The first caller's context builds the instance; contexts passed on later calls are ignored.
	 */
	public static ItemDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ItemDatabase(context);
		}
		return instance;
	}

	/**
	 * Protected rather than private so PackageDatabase can extend this class.
	 */
	protected ItemDatabase(Context context) {
		super(context);
	}

	@Override
	protected String getDatabaseName() {
		return ItemDatabase.DATABASE_NAME;
	}

	@Override
	protected int getDatabaseVersion() {
		return 1;
	}

	@Override
	protected String getCreationSQL() {
		return ItemDatabase.CREATION_SQL;
	}

	@Override
	protected String getTableName() {
		return ItemDatabase.TABLE_NAME;
	}

	@Override
	protected String[] getTableColumns() {
		return ItemDatabase.TABLE_COLUMNS;
	}

	@Override
	protected String getBusinessIdColumn() {
		return ItemDatabase.COL_ARTICLEID;
	}

	/**
	 * The article id string is parsed to an int, e.g. "0042" is stored as 42, so a non-numeric id
	 * throws NumberFormatException. No pk is put, so the row's pk is left to SQLite.
	 */
	@Override
	public ContentValues createContentValuesFromResource(Resource entity) {
		Item item = (Item) entity;
		ContentValues v = new ContentValues();
		v.put("status", item.getStatus());
		v.put(COL_ARTICLEID, Integer.parseInt(item.getArticleId()));
		v.put(COL_QUANTITY, item.getQuantity());
		v.put(COL_UPDATE, item.getUpdateDate());
		v.put(COL_CLIENTID, item.getClientId());
		return v;
	}

	/**
	 * Reverses createContentValuesFromResource: the stored int goes back through
	 * Article.getArticleIdAsString. Neither pk nor status is set on the item; PackageDatabase sets
	 * the status itself after this call.
	 */
	@Override
	protected Resource createResourceFromCursor(Cursor cursor) {
		Item item = new Item();
		String articleID=Article.getArticleIdAsString(cursor.getInt(cursor
						.getColumnIndex(COL_ARTICLEID)));
		item.setArticleId(articleID);
		item.setQuantity(cursor.getInt(cursor.getColumnIndex(COL_QUANTITY)));
		item.setUpdateDate(cursor.getString(cursor.getColumnIndex(COL_UPDATE)));
		item.setClientId(cursor.getString(cursor.getColumnIndex(COL_CLIENTID)));
		return item;
	}

	/**
	 * Maps the JSON keys codeArticle, quantite and idClient; getString and getInt throw
	 * JSONException when a key is missing.
	 */
	@Override
	public ContentValues createContentValuesFromJSONObject(JSONObject entity)
			throws JSONException {
		ContentValues v = new ContentValues();
		// Imported rows are up to date, a status none of the pending queries below select, so
		// they are never returned as pending create, update or delete.
		v.put("status", Database.STATUS__UP_TO_DATE);
		// The id goes in as text; insertOrUpdate reads it back with getAsInteger, which parses the
		// string.
		v.put(COL_ARTICLEID, entity.getString("codeArticle"));
		v.put(COL_QUANTITY, entity.getInt("quantite"));
		v.put(COL_CLIENTID, entity.getString("idClient"));

		// The date becomes whole seconds since the epoch, read in the device's default time zone,
		// e.g. 1,500,999 ms becomes "1500". When parsing fails, the column is left out, so an
		// update keeps the stored date and an insert leaves it null.
		if (entity.has("dateModification")) {
			String dateStr = entity.getString("dateModification");
			try {
				DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
				Date date = formater.parse(dateStr);
				v.put(COL_UPDATE, Long.toString(date.getTime() / 1000));
			} catch (ParseException e) {
				Log.e(TAG, "ParseException while parsing update date: "+dateStr, e);
			}
		}

		return v;
	}

	@Override
	public ContentValues createContentValuesFromArray(String[] entity) {
		// Not implemented
		throw new UnsupportedOperationException("Niguedouille: not implemented");
	}

	/**
	 * Counts the client's rows of every status, including rows that getEntities hides because they
	 * are marked to delete.
	 */
	@Override
	public synchronized long countEntities(String clientId) {
		Cursor cursor;

		if (null == clientId || clientId.equalsIgnoreCase("")) {
			cursor = helper.getReadableDatabase().query(getTableName(),
					new String[] { "pk" }, COL_CLIENTID+" is null",
					null, null, null, null);
		} else {
			cursor = helper.getReadableDatabase().query(getTableName(),
					new String[] { "pk" }, COL_CLIENTID+" = ?",
					new String[] { clientId }, null, null, null);
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Removes the client's rows outright, whatever their status, rather than marking them to
	 * delete.
	 */
	@Override
	public synchronized void deleteAll(String clientId) {
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			helper.getWritableDatabase().delete(getTableName(), COL_CLIENTID+" is null", null);
		} else {
			helper.getWritableDatabase().delete(getTableName(), COL_CLIENTID+" = ?", new String[] { clientId });
		}
	}

	/**
	 * Updates the rows for this article and client, inserts when none matched, then returns the pk
	 * of the first matching row. Example: article 42 for client "c1" not yet stored, so the update
	 * touches 0 rows, the insert adds one, and the query returns its new pk.
	 */
	@Override
	public synchronized int insertOrUpdate(ContentValues cv) {
		int articleId = cv.getAsInteger(ItemDatabase.COL_ARTICLEID);
		String clientId = cv.getAsString(ItemDatabase.COL_CLIENTID);
		String tableName = getTableName();
		SQLiteDatabase db = helper.getWritableDatabase();
		// The row of this article and client; a null or empty client matches the unowned row.
		String where;
		String[] whereArgs;
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			where = ItemDatabase.COL_ARTICLEID+" = ? AND "+ItemDatabase.COL_CLIENTID+" is null";
			whereArgs = new String[] { Integer.toString(articleId) };
		} else {
			where = ItemDatabase.COL_ARTICLEID+" = ? AND "+ItemDatabase.COL_CLIENTID+" = ?";
			whereArgs = new String[] { Integer.toString(articleId), clientId };
		}
		// Every matching row takes the new values, not only the first.
		int count = db.updateWithOnConflict(tableName, cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
		if (count == 0) {
			db.insert(tableName, null, cv);
		}

		// The pk is read back from that same row.
		Cursor c = db.query(tableName, new String[] { "pk" }, where, whereArgs, null, null, null);
		try {
			c.moveToFirst();
			return c.getInt(c.getColumnIndex("pk"));
		} finally {
			c.close();
		}
	}

	@Override
	public synchronized void delete(ContentValues cv) {
		// Only the article id and client id in cv are used; the other values are ignored.
		int articleId = cv.getAsInteger(ItemDatabase.COL_ARTICLEID);
		String clientId = cv.getAsString(ItemDatabase.COL_CLIENTID);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			count = db.delete(getTableName(), ItemDatabase.COL_ARTICLEID+" = ? AND "+ItemDatabase.COL_CLIENTID+" is null",
					new String[] { Integer.toString(articleId) });
		} else {
			count = db.delete(getTableName(), ItemDatabase.COL_ARTICLEID+" = ? AND "+ItemDatabase.COL_CLIENTID+" = ?",
					new String[] { Integer.toString(articleId), clientId });
		}

		Log.d(TAG, count + " item(s) deleted");
	}

	/**
	 * Every unowned row, whatever its status, gets this client id; a null clientId leaves them
	 * unowned.
	 */
	public synchronized void setUserToOrphans(String clientId) {
		ContentValues v = new ContentValues();
		v.put(ItemDatabase.COL_CLIENTID, clientId);

		int count = helper.getWritableDatabase().updateWithOnConflict(getTableName(),
				v, ItemDatabase.COL_CLIENTID+" is null", null,
				SQLiteDatabase.CONFLICT_REPLACE);

		Log.d(TAG, count + " items given to " + clientId);
	}

	@Override
	public synchronized List<Resource> getEntities(int page, int perPage, String clientId) {
		Cursor c;
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			// Rows marked to delete are hidden here, since they only wait for the web service (see
			// getEntitiesToDelete).
			c = helper.getReadableDatabase().query(getTableName(), TABLE_COLUMNS,
					ItemDatabase.COL_CLIENTID+" is null AND " + "status" +"  <> ?", new String[] {Integer.toString(Database.STATUS__TO_DELETE)}, null, null, null);
		} else {
			c = helper.getReadableDatabase().query(getTableName(), TABLE_COLUMNS,
					ItemDatabase.COL_CLIENTID+" = ? AND "+ "status" +" <> ?", new String[] {clientId, Integer.toString(Database.STATUS__TO_DELETE)}, null, null, null);
		}
		// Paging by page and perPage is done by the base class on the full result.
		return parsePaginatedContentWithCursor(c, page, perPage);
	}

	/**
	 * Unlike getEntities, this selects one exact status and returns a typed array, casting each
	 * parsed resource to Item.
	 */
	private synchronized Item[] getEntitesByStatus(String clientId, int status) {
		Cursor cursor;

		if (null == clientId || clientId.equalsIgnoreCase("")) {
			cursor = helper.getReadableDatabase().query(getTableName(), TABLE_COLUMNS,
					ItemDatabase.COL_CLIENTID+" is null AND "+"status"+" = ?",
					new String[] { Integer.toString(status) }, null, null, null);
		} else {
			cursor = helper.getReadableDatabase().query(getTableName(), TABLE_COLUMNS,
					ItemDatabase.COL_CLIENTID+" = ? AND "+"status"+" = ?",
					new String[] { clientId, Integer.toString(status) }, null, null, null);
		}

		List<Resource> resources = parseContentWithCursor(cursor);
		Item[] items = new Item[resources.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (Item) resources.get(i);
		}
		return items;
	}

	public Item[] getEntitiesToCreate(String clientId) {
		return getEntitesByStatus(clientId, Database.STATUS__TO_CREATE);
	}

	public Item[] getEntitiesToUpdate(String clientId) {
		return getEntitesByStatus(clientId, Database.STATUS__TO_UPDATE);
	}

	public Item[] getEntitiesToDelete(String clientId) {
		// getEntities skips these.
		return getEntitesByStatus(clientId, Database.STATUS__TO_DELETE);
	}

}
