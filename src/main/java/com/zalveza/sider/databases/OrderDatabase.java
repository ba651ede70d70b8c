/*
 * Stores orders and their order lines in two tables of one SQLite database, one row per order and
 * one row per line, linked by the order number text. The line values pass between calls through
 * the itemCV field: createContentValuesFromJSONObject or createContentValuesFromResource fill it,
 * and the following insertOrUpdate writes those lines after the order row, so the conversion must
 * come right before the insert. Reading an order back through createResourceFromCursor queries its
 * lines by order number, and an order with no stored lines comes back as null.
 */
package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveza.sider.models.Order;
import com.zalveza.sider.models.OrderItem;
import com.zalveza.sider.models.Resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDatabase extends Database {

	private static final String DATABASE_NAME = "order.db";
	private static final String TABLE_NAME = "order_table";
	private static final String TABLE_NAME_ORDER_ITEMS = "order_items_table";

	private static final String COL_ORDER_DATE = "orderDate";
	private static final String COL_ORDER_NUMBER = "orderNumber";

	private static final String COL_ARTICLEID = "articleid";
	private static final String COL_STATUS = "status";
	private static final String COL_LABEL = "label";
	private static final String COL_QUANTITY = "quantity";
	private static final String COL_TRACKING = "tracking";
	private static final String COL_CLIENTID = "clientid";

	/**
	 * The order table has no status column; both date and number are kept as text.
	 */
	private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + "pk" + " INTEGER PRIMARY KEY" + ","
			+ COL_CLIENTID + " TEXT," + COL_ORDER_DATE + " TEXT, "
			+ COL_ORDER_NUMBER + " TEXT);";

	/**
	 * Lines carry no client id, so they are tied to an order number alone; articleid is an integer
	 * column and quantity an integer.
	 */
	private static final String CREATION_SQL_ORDER_ITEMS = "CREATE TABLE "
			+ TABLE_NAME_ORDER_ITEMS + " (" + "pk"
			+ " INTEGER PRIMARY KEY" + "," + COL_ORDER_NUMBER + " TEXT,"
			+ COL_STATUS + " TEXT," + COL_ARTICLEID + " INTEGER," + COL_LABEL
			+ " TEXT," + COL_QUANTITY + " INTEGER," + COL_TRACKING + " TEXT);";

	private static final String[] TABLE_COLUMNS = new String[] { "pk",
		COL_CLIENTID, COL_ORDER_DATE, COL_ORDER_NUMBER };

	private static final String[] TABLE_ORDER_ITEMS_COLUMNS = new String[] { "pk",
		COL_ORDER_NUMBER, COL_STATUS,COL_ARTICLEID,COL_LABEL,COL_QUANTITY,COL_TRACKING };

	
	private static OrderDatabase instance = null;
	/**
	 * Line values from the last conversion; each conversion replaces them and insertOrUpdate
	 * writes them without clearing the field.
	 */
	private ContentValues[] itemCV;

	public static OrderDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new OrderDatabase(context);
		}
		return instance;
	}

	/**
	 * The order table's CREATE comes from getCreationSQL; the line table's CREATE is passed to the
	 * helper's addCreation here, so both belong to order.db.
	 */
	private OrderDatabase(Context context) {
		super(context);
		helper.addCreation(CREATION_SQL_ORDER_ITEMS);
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


	@Override
	public List<Resource> getEntities( int page,	int perPage,	String clientId) {
		return super.getEntities(page, perPage, clientId);
	}

	
	@Override
	protected String getBusinessIdColumn() {
		return COL_ORDER_NUMBER;
	}

	/**
	 * Builds the order from its date and number only; the client id is not read back. Returning
	 * null for an order without lines drops it from the caller's result.
	 */
	@Override
	protected Resource createResourceFromCursor(Cursor cursor) {
		Order order = new Order();
		order.setOrderDate(cursor.getString(cursor
				.getColumnIndex(COL_ORDER_DATE)));
		order.setOrderNumber(cursor.getString(cursor
				.getColumnIndex(COL_ORDER_NUMBER)));
		ArrayList<OrderItem> orderItems = createOrderItemsResourceFromOrder(order);
		order.setOrderItems(orderItems);
		if(orderItems.size() !=0){
			return order;
		}
		return null;
	}

	@Override
	public synchronized void deleteAll(String clientId) {
		if (null == clientId || clientId.equalsIgnoreCase("")) {
			helper.getWritableDatabase().delete(getTableName(), COL_CLIENTID+" is null", null);
		} else {
			helper.getWritableDatabase().delete(getTableName(), COL_CLIENTID+" = ?", new String[] { clientId });
		}
	}

	/**
	 * Every line row with this order number becomes an OrderItem; the quantity is read as a string
	 * and parsed by Integer.valueOf.
	 */
	private synchronized ArrayList<OrderItem> createOrderItemsResourceFromOrder(Order order) {
		ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
		Cursor c = helper.getReadableDatabase().query(TABLE_NAME_ORDER_ITEMS, TABLE_ORDER_ITEMS_COLUMNS, COL_ORDER_NUMBER+" = ?", new String[] { order.getOrderNumber() }, null,
				null, null);
		try {
			if (c.getCount() > 0) {
				// Starting before the first row, each moveToNext reaches the next line until it
				// returns false.
				while (c.moveToNext()) {
					
					String tracking = c.getString(c.getColumnIndex(COL_TRACKING));
					String label = c.getString(c.getColumnIndex(COL_LABEL));
					String articleID =c.getString(c.getColumnIndex(COL_ARTICLEID));
					String quantity = c.getString(c.getColumnIndex(COL_QUANTITY));
					String status = c.getString(c.getColumnIndex(COL_STATUS));
					OrderItem orderItem = new OrderItem(tracking, label, articleID, Integer.valueOf(quantity), status);
					orderItems.add(orderItem);
				}
			}
		} finally {
			c.close();
		}
		return orderItems;
	}

	/**
	 * orderDate and orderNumber are optional and default to ""; idClient and items are required,
	 * and a missing one throws JSONException. The lines are stored in itemCV for the next
	 * insertOrUpdate.
	 */
	@Override
	public ContentValues createContentValuesFromJSONObject(JSONObject entity)
			throws JSONException {
		ContentValues cv = new ContentValues();

		
		String orderDate ="";
		String orderNumber ="";
		
		if (entity.has(COL_ORDER_DATE)) {
			orderDate = entity.getString(COL_ORDER_DATE);
		} 
		if (entity.has(COL_ORDER_NUMBER)) {
			orderNumber = entity.getString(COL_ORDER_NUMBER);
		} 
		String clientID= entity.getString("idClient");

		cv.put(COL_ORDER_DATE, orderDate);
		cv.put(COL_ORDER_NUMBER, orderNumber);
		cv.put(COL_CLIENTID, clientID);

		// Each line is tagged with this order's number, which is what links the two tables.
		itemCV = createOrderItemsContentValuesFromJSONObject(entity.getJSONArray("items"), orderNumber);
		return cv;
	}

	/**
	 * The pk parameter holds the order number, not a row id. Keys tracking, libelle, codeArticle,
	 * quantite and status are all required, and every value is stored as a string.
	 */
	private ContentValues[] createOrderItemsContentValuesFromJSONObject( JSONArray entities, String pk) throws JSONException {
		ContentValues[] cvArray = new ContentValues[entities.length()];
		for (int i = 0; i < entities.length(); i++) {
			ContentValues cv = new ContentValues();
			JSONObject item = entities.getJSONObject(i);
			
			String tracking = item.getString("tracking"); 
			String label = item.getString("libelle");
			String articleID = item.getString("codeArticle");
			String quantity = item.getString("quantite");
			String status = item.getString("status");

			cv.put(COL_TRACKING, tracking);
			cv.put(COL_LABEL, label);
			cv.put(COL_ARTICLEID, articleID);
			cv.put(COL_QUANTITY, quantity);
			cv.put(COL_STATUS, status);
			cv.put(COL_ORDER_NUMBER, pk);

			cvArray[i]=  cv;
		}
		return cvArray;
	}

	/**
	 * An empty order number stores nothing, neither order nor lines, and returns 0. Otherwise the
	 * order row matching number and client is updated or inserted, its lines are written, and its
	 * pk is read back.
	 */
	@Override
	public synchronized int insertOrUpdate(ContentValues cv) {
		int pk = 0;
		String orderNumber = cv.getAsString(COL_ORDER_NUMBER);
		String clientId = cv.getAsString(OrderDatabase.COL_CLIENTID);
		if ("".equals(orderNumber)) {
			return pk;
		}
		String tableName = getTableName();
		SQLiteDatabase db = helper.getWritableDatabase();

		String where = COL_ORDER_NUMBER + " = ? AND "+ OrderDatabase.COL_CLIENTID+" = ? ";
		String[] whereArgs = new String[] { orderNumber, clientId };
		int count = db.updateWithOnConflict(tableName, cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
		if (0 == count) {
			db.insert(tableName, null, cv);
		}
		// Lines are written after the order row and before the pk lookup, using the itemCV values
		// from the last conversion.
		inserOrUpdateOrderItemsTable(orderNumber);

		// The pk is read back from the row of this order number and client.
		Cursor c = db.query(tableName, new String[] { "pk" }, where, whereArgs, null, null, null);
		try {
			c.moveToFirst();
			pk = c.getInt(c.getColumnIndex("pk"));
			return pk;
		} finally {
			c.close();
		}
	}

	/**
	 * Each line is matched on order number and article id: an existing line is updated, a new one
	 * is inserted. Example: order "A1" already holding article 7 gets article 7 updated and
	 * article 8 added; stored lines absent from itemCV stay untouched.
	 */
	private synchronized void inserOrUpdateOrderItemsTable(String orderNumber) {
		String orderItemstableName = TABLE_NAME_ORDER_ITEMS;
		if (null == itemCV || itemCV.length <= 0 || "".equals(orderNumber)) {
			return;
		}
		for (int i = 0; i < itemCV.length; i++) {

			ContentValues cv =itemCV[i];
			
			// getAsInteger parses the string article id put by the JSON conversion.
			int articleID = cv.getAsInteger(COL_ARTICLEID);
			SQLiteDatabase db = helper.getWritableDatabase();

			int count = db.updateWithOnConflict(orderItemstableName, cv,
					COL_ORDER_NUMBER + " = ? AND " + COL_ARTICLEID + " = ? ",
					new String[] { orderNumber, String.valueOf(articleID)},
					SQLiteDatabase.CONFLICT_REPLACE);
			if (count == 0) {
				db.insert(orderItemstableName, null, cv);
			}
		}
	}

	/**
	 * Puts the date and number but no client id; the lines are built into itemCV in the order
	 * returned by getOrderItems.
	 */
	@Override
	public ContentValues createContentValuesFromResource(Resource entity) {
		Order order = (Order) entity;
		ContentValues cv = new ContentValues();
		cv.put(COL_ORDER_DATE, order.getOrderDate());
		cv.put(COL_ORDER_NUMBER, order.getOrderNumber());

		itemCV = new ContentValues[order.getOrderItems().size()];

		int i =0;
		for (OrderItem orderItem : order.getOrderItems()) {

			ContentValues orderItemCV = new ContentValues();
			String tracking = orderItem.getTracking();
			String label = orderItem.getLabel();
			String articleID = orderItem.getArticleId();
			int quantity = orderItem.getQuantity();
			String status = orderItem.getStatus();

			orderItemCV.put(COL_TRACKING, tracking);
			orderItemCV.put(COL_LABEL, label);
			orderItemCV.put(COL_ARTICLEID, articleID);
			orderItemCV.put(COL_QUANTITY, quantity);
			orderItemCV.put(COL_STATUS, status);
			orderItemCV.put(COL_ORDER_NUMBER, order.getOrderNumber());
			itemCV[i] = orderItemCV;
			i ++;
		}
		return cv;
	}

	@Override
	public ContentValues createContentValuesFromArray(String[] entity) {
		return null;
	}

	
	
}
