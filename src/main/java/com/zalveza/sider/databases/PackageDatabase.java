/*
 * Reuses all of ItemDatabase's schema, conversions and queries on its own database file and table:
 * since the inherited queries name the table through getTableName(), overriding the name, table
 * and CREATE statement points them at package_table. It adds a non-paged list and a single-item
 * lookup, and both set each item's status, which the inherited cursor conversion leaves unset. The
 * version, column list and business id column are inherited.
 */
package com.zalveza.sider.databases;

import android.content.Context;
import android.database.Cursor;

import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;

import java.util.ArrayList;
import java.util.List;

public class PackageDatabase extends ItemDatabase {

	private static final String DATABASE_NAME = "package.db";
	private static final String TABLE_NAME = "package_table";

	private static final String COL_ARTICLEID = "articleid";
	private static final String COL_QUANTITY = "quantity";
	private static final String COL_UPDATE = "updatedate";
	private static final String COL_CLIENTID = "clientid";

	private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + "pk" + " INTEGER PRIMARY KEY" + ", "
			+ "status" + " INTEGER" + ", " + COL_ARTICLEID
			+ " INTEGER" + ", " + COL_QUANTITY + " INTEGER" + ", " + COL_UPDATE
			+ " TEXT" + ", " + COL_CLIENTID + " TEXT" + ");";

	private static final String[] TABLE_COLUMNS = new String[] { "pk",
			"status", COL_ARTICLEID, COL_QUANTITY, COL_UPDATE, COL_CLIENTID
	};

	/**
	 * A separate static field from ItemDatabase's, so this singleton and that one never share an
	 * instance.
	 */
	private static PackageDatabase instance = null;

	public static PackageDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PackageDatabase(context);
		}
		return instance;
	}

	private PackageDatabase(Context context) {
		super(context);
	}

	@Override
	protected String getDatabaseName() {
		return DATABASE_NAME;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String getCreationSQL() {
		return CREATION_SQL;
	}

	/**
	 * Unlike the paged getEntities, this returns every row for the client, including rows marked to
	 * delete, and sets each status from the cursor.
	 */
	public synchronized List<Resource> getEntities(String clientId) {
		Cursor c;

		// A null or empty client id selects the unowned rows, as in ItemDatabase.
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			c = helper.getReadableDatabase().query(TABLE_NAME, TABLE_COLUMNS, COL_CLIENTID
					+ " is null", null, null, null, null);
		} else {
			c = helper.getReadableDatabase().query(TABLE_NAME, TABLE_COLUMNS, COL_CLIENTID
					+ " = ?", new String[] { clientId }, null, null, null);
		}

		List<Resource> resources = new ArrayList<Resource>();
		try {
			if (0 != c.getCount()) {
				// move(0) shifts by zero rows, leaving the cursor before the first row so the
				// loop's first moveToNext lands on row one.
				c.move(0);
				while (c.moveToNext()) {
					Resource resource = createResourceFromCursor(c);
					// column 1 of TABLE_COLUMNS is the status
					resource.setStatus(c.getInt(1));
					resources.add(resource);
				}
			}
		} finally {
			c.close();
		}

		return resources;
	}

	/**
	 * Returns the first row for this article and client with its status, or null when none exists.
	 * The article id string is compared with the integer column, and SQLite converts numeric text
	 * for that, so "42" matches 42.
	 */
	public synchronized Item getItem(String clientId, String articleId) {
		Cursor cursor;
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			cursor = helper.getReadableDatabase().query(TABLE_NAME, TABLE_COLUMNS,
					COL_ARTICLEID + " = ? AND " + COL_CLIENTID + " is null",
					new String[] { articleId }, null, null, null);
		} else {
			cursor = helper.getReadableDatabase().query(TABLE_NAME, TABLE_COLUMNS,
					COL_ARTICLEID + " = ? AND " + COL_CLIENTID + " = ?",
					new String[] { articleId, clientId }, null, null, null);
		}
		Item item = null;
		try {
			if (null != cursor && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				item = (Item) createResourceFromCursor(cursor);
				// Index 1 of TABLE_COLUMNS is the status column.
				item.setStatus(cursor.getInt(1));
			}
		} finally {
			cursor.close();
		}
		return item;
	}

}
