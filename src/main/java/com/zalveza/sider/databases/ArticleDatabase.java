/*
 * Keeps a local SQLite table of catalogue articles and converts between its rows, server JSON
 * objects, nine-field CSV lines and Article models. The base Database class supplies the generic
 * counting, paging, lookup and status marking. This subclass supplies the table name, schema and
 * columns, maps each source to ContentValues, and keys its writes by the article id column rather
 * than by the primary key. Images and feature lists are stored as JSON text and rebuilt into
 * arrays and maps when rows are read. One shared instance comes from getInstance, and its
 * synchronized methods lock on that instance.
 */
package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDatabase extends Database {

	private static final String TAG = ArticleDatabase.class.getSimpleName();
	
	private static final String DATABASE_NAME = "articles.db";
	private static final String TABLE_NAME = "article_table";
	private static final String COL_ARTICLEID = "articleid";
	private static final String COL_ARTICLELABEL = "articlelabel";
	private static final String COL_PRODUCTLABEL = "productlabel";
	private static final String COL_IMAGE = "image";
	private static final String COL_ARTICLEREPLACE = "articlereplace";
	private static final String COL_ARTICLESTATUS = "articlestatus";
	private static final String COL_PACKSIZE = "packsize";
	private static final String COL_DEEE = "deee";
	private static final String COL_PRICE = "price";
	private static final String COL_DESCRIPTION = "description";
	private static final String COL_OTHERIMAGES = "otherimages";
	private static final String COL_INFORMATIONS = "informations";
	private static final String COL_NETPRICE = "netprice";
	private static final String COL_STOCKAGENCY = "agency";
	private static final String COL_STOCKCENTRAL = "central";
	/**
	 * Column order in the table matches TABLE_COLUMNS. pk is SQLite's INTEGER PRIMARY KEY, and
	 * articleid is declared INTEGER so that a numeric id is stored and compared as a number.
	 */
	private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + COL_PRIMARY_KEY + " INTEGER PRIMARY KEY, " + COL_STATUS
			+ " INTEGER, " 
			+ COL_ARTICLEID + " INTEGER, " 
			+ COL_ARTICLELABEL + " TEXT, " 
			+ COL_PRODUCTLABEL + " TEXT, " 
			+ COL_IMAGE + " TEXT, " 
			+ COL_ARTICLEREPLACE + " TEXT, " 
			+ COL_ARTICLESTATUS + " INTEGER, " 
			+ COL_DEEE + " FLOAT, "
			+ COL_PACKSIZE + " INTEGER, " 
			+ COL_PRICE + " FLOAT, " 
			+ COL_OTHERIMAGES + " TEXT, " 
			+ COL_DESCRIPTION + " TEXT, " 
			+ COL_INFORMATIONS + " TEXT, " 
			+ COL_NETPRICE + " FLOAT, "
			+ COL_STOCKAGENCY + " INTEGER, "
			+ COL_STOCKCENTRAL + " INTEGER"
			+ ");";

	/**
	 * Projection used by the base-class queries, with pk first and status second.
	 */
	private static final String[] TABLE_COLUMNS = { COL_PRIMARY_KEY,
			COL_STATUS, 
			COL_ARTICLEID, 
			COL_ARTICLELABEL,
			COL_PRODUCTLABEL,
			COL_IMAGE,
			COL_ARTICLEREPLACE, 
			COL_ARTICLESTATUS, 
			COL_DEEE,
			COL_PACKSIZE,
			COL_PRICE,
			COL_OTHERIMAGES,
			COL_DESCRIPTION,
			COL_INFORMATIONS,
			COL_NETPRICE,
			COL_STOCKAGENCY,
			COL_STOCKCENTRAL };

	private static ArticleDatabase instance = null;
	
	/**
	 * Creates the instance on first call. Later calls return it and ignore the context passed in.
	 * Synchronized, as the update service's worker and the UI may both make the first call.
	 */
	public static synchronized ArticleDatabase getInstance(Context context){
	    if(instance == null){
	        instance = new ArticleDatabase(context);
	    }
	    return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance. The base constructor builds
	 * the open helper from the overridden getters.
	 */
	private ArticleDatabase(Context context) {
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
	 * Rebuilds an Article from the current row. Columns are looked up by name, so the order of
	 * TABLE_COLUMNS does not matter here. The article id is read as an integer and passed through
	 * Article.getArticleIdAsString.
	 */
	@Override
	protected Resource createResourceFromCursor(Cursor cursor) {
		Article article = new Article();
		String articleID = Article.getArticleIdAsString(cursor.getInt(cursor.getColumnIndex(COL_ARTICLEID)));
		article.setArticleId(articleID);
		article.setArticleLabel(cursor.getString(cursor.getColumnIndex(COL_ARTICLELABEL)));
		article.setArticleReplace(cursor.getString(cursor.getColumnIndex(COL_ARTICLEREPLACE)));
		article.setArticleStatus(cursor.getInt(cursor.getColumnIndex(COL_ARTICLESTATUS)));
		article.setDEEE(cursor.getFloat(cursor.getColumnIndex(COL_DEEE)));
		article.setImage(cursor.getString(cursor.getColumnIndex(COL_IMAGE)));
		article.setProductLabel(cursor.getString(cursor.getColumnIndex(COL_PRODUCTLABEL)));
		article.setPackSize(cursor.getInt(cursor.getColumnIndex(COL_PACKSIZE)));
		article.setPrice(cursor.getFloat(cursor.getColumnIndex(COL_PRICE)));
		article.setDescription(cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION)));
		
		// Empty text, the literal text "null" and a NULL column are all treated as no images, and
		// setImages is then not called. The JSON path stores imagesSecondaires as raw text, and
		// the resource path stores a JSON array. Example: "[]" passes this check and yields a
		// zero-length array.
		String otherImages = cursor.getString(cursor.getColumnIndex(COL_OTHERIMAGES));
		if(otherImages != null && !otherImages.equalsIgnoreCase("") && !otherImages.equalsIgnoreCase("null")){
			String[] images = null;
			try {
				JSONArray imagesData = new JSONArray(otherImages);
				images = new String[imagesData.length()];
				for(int i=0; i<images.length; i++){
					images[i] = imagesData.getString(i);
				}
			} catch (JSONException e) {
				// A parse failure is only logged. setImages still runs with whatever was built,
				// which is null if the text was not a JSON array.
				Log.d(TAG, "JSON Exception", e);
			}
			article.setImages(images);
		}
		
		String infos = cursor.getString(cursor.getColumnIndex(COL_INFORMATIONS));
		// Each feature is an object with libelle as its key and valeur as its value, the same
		// shape that createContentValuesFromResource writes. A repeated libelle keeps the last
		// valeur.
		if(infos != null && !infos.equalsIgnoreCase("") && !infos.equalsIgnoreCase("null")){
			Map<String, String> informations = new HashMap<String, String>();
			try {
				JSONArray infosData = new JSONArray(infos);
				for(int i=0 ; i<infosData.length(); i++){
					JSONObject infoData = infosData.getJSONObject(i);
					String key = infoData.getString("libelle");
					String value = infoData.getString("valeur");
					informations.put(key, value);
				}
			} catch (JSONException e) {
				// A malformed entry is logged and ends the loop, so the map keeps only the
				// features read before it.
				Log.d(TAG, "JSON Exception", e);
			}
			article.setInformations(informations);
		}
		
		article.setNetPrice(cursor.getFloat(cursor.getColumnIndex(COL_NETPRICE)));
		article.setStockAgency(cursor.getInt(cursor.getColumnIndex(COL_STOCKAGENCY)));
		article.setStockCentral(cursor.getInt(cursor.getColumnIndex(COL_STOCKCENTRAL)));
		
		return article;
	}
	
	@Override
	public ContentValues createContentValuesFromJSONObject(JSONObject entity)
			throws JSONException {
		ContentValues v = new ContentValues();
		
		// Rows that come from the server are stored as already in sync.
		v.put(COL_STATUS, Database.STATUS__UP_TO_DATE);
		
		// venduPar, deee, prixPublic and statut are required, because getInt and getDouble throw
		// JSONException when a key is missing, which rejects the whole object. The optString
		// fields fall back to an empty string.
		v.put(COL_PACKSIZE, entity.getInt("venduPar"));
		v.put(COL_DEEE, (float)entity.getDouble("deee"));
		v.put(COL_ARTICLELABEL, entity.optString("libelleArticle", ""));
		v.put(COL_ARTICLEREPLACE, entity.optString("articleRemplacement", ""));
		v.put(COL_DESCRIPTION, entity.optString("description", ""));
		// imagesSecondaires and caracteristiques are kept as raw JSON text and are only parsed
		// when the row is read back.
		v.put(COL_OTHERIMAGES, entity.optString("imagesSecondaires", ""));
		v.put(COL_INFORMATIONS, entity.optString("caracteristiques", ""));
		v.put(COL_PRICE, (float)entity.getDouble("prixPublic"));
		v.put(COL_ARTICLESTATUS, entity.getInt("statut"));
		v.put(COL_PRODUCTLABEL, entity.optString("libelleProduit", ""));
		v.put(COL_IMAGE, entity.optString("image", ""));
		// The code goes in as a string; insertOrUpdate reads it back out of these values as an
		// integer to find the existing row.
		v.put(COL_ARTICLEID, entity.optString("codeArticle", ""));
		
		// The three user-specific fields are optional. A missing prixNet gives NaN from optDouble,
		// and missing stock counts give 0 from optInt.
		v.put(COL_NETPRICE, (float)entity.optDouble("prixNet"));
		v.put(COL_STOCKAGENCY, entity.optInt("stockAgence"));
		v.put(COL_STOCKCENTRAL, entity.optInt("stockCentrale"));
		
		return v;
	}

	@Override
	public ContentValues createContentValuesFromResource(Resource entity) {
		// The cast requires an Article. The status is copied from the resource, which is how
		// markToCreate and the other mark methods change the stored status.
		Article article = (Article)entity;
		ContentValues v = new ContentValues();
		
		v.put(COL_STATUS, article.getStatus());
		v.put(COL_PACKSIZE, article.getPackSize());
		v.put(COL_DEEE, article.getDEEE());
		v.put(COL_ARTICLELABEL, article.getArticleLabel());
		v.put(COL_ARTICLEREPLACE, article.getArticleReplace());
		v.put(COL_DESCRIPTION, article.getDescription());
		
		// Images are written as a JSON array of strings, "[]" when there are none, which
		// createResourceFromCursor reads back into a zero-length array.
		JSONArray imagesData = new JSONArray();
		String[] images = article.getImages();
		if(images != null){
			for(int i=0; i<images.length; i++){
				imagesData.put(images[i]);
			}
		}
		v.put(COL_OTHERIMAGES, imagesData.toString());
		
		Map<String, String> informations = article.getInformations();
		JSONArray infosData = new JSONArray(); 
		if(informations != null){
			// Each map entry becomes {"libelle": key, "valeur": value}, in the map's iteration
			// order.
			Iterator<Entry<String, String>> it = informations.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> info = it.next();
				try{
					JSONObject infoData = new JSONObject();
					infoData.put("libelle", info.getKey());
					infoData.put("valeur", info.getValue());
					infosData.put(infoData);
				}catch(JSONException e){
					// An entry that cannot be added is logged and left out, and the remaining
					// entries are still written.
					Log.w(TAG, "JSONException while creating content values", e);
				}
			}
		}
		v.put(COL_INFORMATIONS, infosData.toString());
		v.put(COL_PRICE, article.getPrice());
		v.put(COL_ARTICLESTATUS, article.getArticleStatus());
		v.put(COL_PRODUCTLABEL, article.getProductLabel());
		v.put(COL_IMAGE, article.getImage());
		// The id must be a decimal integer string, because Integer.parseInt throws
		// NumberFormatException otherwise. Example: "004525" is stored as 4525.
		v.put(COL_ARTICLEID, Integer.parseInt(article.getArticleId()));
		v.put(COL_NETPRICE, article.getNetPrice());
		v.put(COL_STOCKAGENCY, article.getStockAgency());
		v.put(COL_STOCKCENTRAL, article.getStockCentral());
		return v;
	}

	@Override
	public ContentValues createContentValuesFromArray(String[] entity) {
		// Only lines of exactly nine fields are converted; any other length returns null. The
		// field order is id, article label, product label, description, replacement, article
		// status, deee, pack size and price. A number field that does not parse throws
		// NumberFormatException. Images, features, net price and stock are left unset.
		if(entity.length != 9){
			return null;
		}
		ContentValues v = new ContentValues();
		v.put(COL_STATUS, Database.STATUS__UP_TO_DATE);
		v.put(COL_ARTICLEID, entity[0]);
		v.put(COL_ARTICLELABEL, entity[1]);
		v.put(COL_PRODUCTLABEL, entity[2]);
		v.put(COL_DESCRIPTION, entity[3]);
		v.put(COL_ARTICLEREPLACE, entity[4]);
		v.put(COL_ARTICLESTATUS, Integer.parseInt(entity[5]));
		v.put(COL_DEEE, Float.parseFloat(entity[6]));
		v.put(COL_PACKSIZE, Integer.parseInt(entity[7]));
		v.put(COL_PRICE, Float.parseFloat(entity[8]));
		return v;
	}

	@Override
	public synchronized int insertOrUpdate(ContentValues cv) {
		// The article id, not the primary key, identifies the row. getAsInteger reads a string
		// value such as "4525" as the number 4525.
		int articleId = cv.getAsInteger(COL_ARTICLEID);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Replaces every row that has this article id. When no row changes, the values are
		// inserted as a new row, which gets a fresh pk.
		int count = db.updateWithOnConflict(TABLE_NAME, cv, COL_ARTICLEID + " = ?", new String[]{String.valueOf(articleId)}, SQLiteDatabase.CONFLICT_REPLACE);
		
		if(count == 0){
			db.insert(TABLE_NAME, null, cv);
		}
		
		// Reads back the pk of the row that now holds the article, so callers get a pk for both
		// updates and inserts; if several rows match, the first is used.
		Cursor c = db.query(TABLE_NAME, new String[] { COL_PRIMARY_KEY },
				COL_ARTICLEID + " = ?", new String[] { String.valueOf(articleId) },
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
	 * Converts a string business id to an Integer before the base lookup, so the id must be a
	 * numeric String, or Integer.valueOf throws NumberFormatException. A leading-zero id such as
	 * "004525" becomes 4525.
	 */
	@Override
	public Resource getEntity(Object businessId, int pk) throws DatabaseException{
		return super.getEntity(Integer.valueOf((String)businessId), pk);
	}
	
	@Override
	protected String getBusinessIdColumn() {
		return COL_ARTICLEID;
	}
	
	/**
	 * Resets the fields that depend on the signed-in customer: net price and agency stock both go
	 * back to 0 for every article.
	 */
	public void clearUserRelativeData(){
		clearNetPrices();
		clearStockAgency();
	}
	
	public synchronized void clearStockAgency(){
		ContentValues v = new ContentValues();
		v.put(COL_STOCKAGENCY, 0);
		// Only rows whose agency stock is not already 0 are rewritten. SQLite compares the "0"
		// argument with the integer column as a number.
		helper.getWritableDatabase().update(TABLE_NAME, v, COL_STOCKAGENCY + " != ?", new String[]{"0"});
	}
	
	/**
	 * Same pattern as clearStockAgency, applied to the net price column.
	 */
	public synchronized void clearNetPrices(){
		ContentValues v = new ContentValues();
		v.put(COL_NETPRICE, 0);
		helper.getWritableDatabase().update(TABLE_NAME, v, COL_NETPRICE + " != ?", new String[]{"0"});
	}
}
