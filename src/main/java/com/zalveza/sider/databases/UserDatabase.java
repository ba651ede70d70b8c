package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalveza.sider.models.Address;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database for customer or user data.
 */
public class UserDatabase extends Database {
    /* Main constants */
    /** Tag for logging purposes */
    private static final String TAG = UserDatabase.class.getSimpleName();
    /** Name of the database */
    private static final String DATABASE_NAME = "users.db";
    /** Name of the table inside */
    private static final String TABLE_NAME = "user_table";

    /* Column names */
    /** Name of the column containing the client's code */
    private static final String COL_CLIENTCODE = "customercode";
    /** Name of the column containing the client's ID */
    private static final String COL_CLIENTID = "customerid";
    /** Name of the column containing the client's company name */
    private static final String COL_COMPANYNAME = "companyname";
    /** Name of the column containing the user's last name */
    private static final String COL_LASTNAME = "lastname";
    /** Name of the column containing the user's first name */
    private static final String COL_FIRSTNAME = "firstname";
    /** Name of the column containing the repository code */
    private static final String COL_REPOSITORYCODE = "repositorycode";
    /** Name of the column which contains the user's connection token */
    private static final String COL_TOKEN = "token";
    /** Name of the column which checks if the user is authorized to place a new order */
    private static final String COL_ALLOWORDER = "alloworder";
    /** Name of the column in which the addresses are stored as a JSONArray string */
    private static final String COL_ADDRESSES = "addresses";
    /** Name of the column which should tell if the user is currently connected or not */
    private static final String COL_CONNECTED = "connected";

    /** SQL statement to create the table */
    private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME + " (pk INTEGER PRIMARY KEY, status INTEGER, " +
            COL_CLIENTCODE + " TEXT, " + COL_CLIENTID + " TEXT, " + COL_COMPANYNAME + " TEXT, " +
            COL_LASTNAME + " TEXT, " + COL_FIRSTNAME + " TEXT, " + COL_REPOSITORYCODE +
            " TEXT, " + COL_TOKEN + " TEXT, " + COL_ALLOWORDER + " BOOLEAN, " + COL_ADDRESSES +
            " TEXT, " + COL_CONNECTED + " BOOLEAN);";

    /** Name of the columns in the table */
    private static final String[] TABLE_COLUMNS = { "pk", "status", COL_CLIENTCODE, COL_CLIENTID, COL_COMPANYNAME, COL_LASTNAME,
        COL_FIRSTNAME, COL_REPOSITORYCODE, COL_TOKEN, COL_ALLOWORDER, COL_ADDRESSES, COL_CONNECTED };

    /** Unique instance */
    private static UserDatabase instance = null;

    /**
     * Obtain the unique instance of the client account table
     * @param context Context in which to create the instance
     * @return A unique instance of the client account table
     */
    public static UserDatabase getInstance(Context context) {
        // The instance is created once and reused, so the context passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new UserDatabase(context);
        }
        return instance;
    }

    /**
     * Private constructor to prevent instanciation
     * @param context Context of this database
     */
    private UserDatabase(Context context) {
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

    @Override
    public ContentValues createContentValuesFromResource(Resource entity) {
        User user = (User) entity;
        ContentValues values = new ContentValues();
        values.put("status", user.getStatus());
        /* Create the addresses array and write it to the database */
        JSONArray addressesData = new JSONArray();
        // A null address list is written as an empty array, so it reads back as an empty list
        // rather than null.
        List<Address> addresses = user.getAddresses();
        if (addresses != null) {
            for (Address address : addresses) {
                try {
                    JSONObject addressData = new JSONObject();
                    // These keys must match the ones read in createResourceFromCursor and the ones
                    // in the server's "adresses" array. A null field leaves its key out of the
                    // object.
                    addressData.put("destinataire", address.getRecipient());
                    addressData.put("adresse1", address.getLine1());
                    addressData.put("adresse2", address.getLine2());
                    addressData.put("adresse3", address.getLine3());
                    addressData.put("codeInsee", address.getInsee());
                    addressData.put("codeAdresse", address.getCode());
                    addressData.put("ville", address.getCity());
                    addressData.put("codePostal", address.getPostalCode());
                    addressesData.put(addressData);
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException while creating content values", e);
                }
            }
        }
        values.put(COL_ADDRESSES, addressesData.toString());
        values.put(COL_ALLOWORDER, user.isAllowOrder());
        values.put(COL_CLIENTCODE, user.getClientCode());
        values.put(COL_CLIENTID, user.getClientId());
        values.put(COL_COMPANYNAME, user.getCompanyName());
        values.put(COL_FIRSTNAME, user.getFirstName());
        values.put(COL_LASTNAME, user.getLastName());
        values.put(COL_REPOSITORYCODE, user.getRepositoryCode());
        values.put(COL_TOKEN, user.getToken());
        return values;
    }

    @Override
    protected Resource createResourceFromCursor(Cursor cursor) {
        User user = new User();
        // Neither status nor pk is read here; getConnectedUser sets status itself.
        user.setClientCode(cursor.getString(cursor.getColumnIndex(COL_CLIENTCODE)));
        user.setClientId(cursor.getString(cursor.getColumnIndex(COL_CLIENTID)));
        user.setFirstName(cursor.getString(cursor.getColumnIndex(COL_FIRSTNAME)));
        user.setLastName(cursor.getString(cursor.getColumnIndex(COL_LASTNAME)));
        user.setCompanyName(cursor.getString(cursor.getColumnIndex(COL_COMPANYNAME)));
        user.setToken(cursor.getString(cursor.getColumnIndex(COL_TOKEN)));
        user.setRepositoryCode(cursor.getString(cursor.getColumnIndex(COL_REPOSITORYCODE)));
        // The boolean was stored as 1 or 0, and any value other than 1 reads as false.
        user.setAllowOrder(cursor.getInt(cursor.getColumnIndex(COL_ALLOWORDER)) == 1);
        /* Build the addresses from what we've got */
        List<Address> addresses = new ArrayList<Address>();
        try {
            // The catch is outside the loop, so one address missing a required key stops parsing
            // there. Addresses parsed before it are kept and the rest are dropped. The optional
            // second and third lines may be missing (a null line is stored without its key).
            JSONArray addressesData = new JSONArray(cursor.getString(cursor.getColumnIndex(COL_ADDRESSES)));
            for (int i=0; i < addressesData.length(); i++) {
                JSONObject addressData = addressesData.getJSONObject(i);
                Address address = new Address();
                address.setRecipient(addressData.getString("destinataire"));
                address.setLine1(addressData.getString("adresse1"));
                address.setLine2(addressData.optString("adresse2", null));
                address.setLine3(addressData.optString("adresse3", null));
                address.setInsee(addressData.getString("codeInsee"));
                address.setCode(addressData.getString("codeAdresse"));
                address.setCity(addressData.getString("ville"));
                address.setPostalCode(addressData.getString("codePostal"));
                addresses.add(address);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        // This list is never null; a parse error leaves it empty or partial.
        user.setAddresses(addresses);
        return user;
    }

    @Override
    public ContentValues createContentValuesFromJSONObject(JSONObject entity) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("status", Database.STATUS__UP_TO_DATE);
        // Server field names differ from the column names and are mapped here one by one.
        // getString throws if any field is missing, and then no values are returned at all.
        values.put(COL_CLIENTCODE, entity.getString("codeClient"));
        values.put(COL_CLIENTID, entity.getString("idClient"));
        values.put(COL_FIRSTNAME, entity.getString("prenom"));
        values.put(COL_COMPANYNAME, entity.getString("nomSociete"));
        values.put(COL_LASTNAME, entity.getString("nom"));
        values.put(COL_TOKEN, entity.getString("token"));
        values.put(COL_REPOSITORYCODE, entity.getString("codeDepot"));
        values.put(COL_ALLOWORDER, entity.getBoolean("allowOrder"));
        // The server's address array is stored unchanged, so its objects must use the keys that
        // createResourceFromCursor reads.
        values.put(COL_ADDRESSES, entity.getString("adresses"));
        return values;
    }

    @Override
    public ContentValues createContentValuesFromArray(String[] entity) {
        throw new UnsupportedOperationException("Niguedouille: not implemented");
    }

    @Override
    protected String getBusinessIdColumn() {
        return COL_CLIENTID;
    }

    @Override
    public synchronized int insertOrUpdate(ContentValues values) {
        // Every user stored here is marked connected, while other rows keep their flag.
        // disconnectUser is what clears the flag on the others.
        values.put(COL_CONNECTED, true);
        // The client ID must parse as an integer, because getAsInteger returns null otherwise and
        // unboxing that throws. The lookup uses the integer's plain decimal text, e.g. "42" and
        // not "042".
        int customerId = values.getAsInteger(COL_CLIENTID);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows are matched by client ID, so every row with this ID is overwritten.
        int count = db.updateWithOnConflict(TABLE_NAME, values, COL_CLIENTID + " = ?",
                new String[] {Integer.toString(customerId)}, SQLiteDatabase.CONFLICT_REPLACE);
        if (count == 0) {
            db.insert(TABLE_NAME, null, values);
        }
        //Get the resource's ID
        Cursor cursor = db.query(TABLE_NAME, new String[] {"pk"}, COL_CLIENTID + " = ?", new String[] {Integer.toString(customerId)},
                null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("pk"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Changes the value of the "COL_CONNECTED" field of the currently connected user to false
     */
    public synchronized void disconnectUser() {
        ContentValues values = new ContentValues();
        values.put(COL_CONNECTED, false);
        // The flag is cleared on every connected row, not just one. The BOOLEAN column has numeric
        // affinity, so the text argument "1" compares equal to the stored 1.
        helper.getWritableDatabase().update(TABLE_NAME, values, COL_CONNECTED + " = ?", new String[] {"1"});
    }

    /**
     * Looks for a registered user with "COL_CONNECTED" set to 1 and returns a User object. If none
     * exists, then returns null
     * @return Connected User object or null if none is registered
     */
    public synchronized User getConnectedUser() {
        // A null column list reads every column, which createResourceFromCursor needs.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, null, COL_CONNECTED + " = ?",
                new String[] {"1"}, null, null, null);
        try {
            User user = null;
            // If several rows are connected, only the first one returned is used.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                user = (User) createResourceFromCursor(cursor);
                // createResourceFromCursor leaves status unset, so it is read from the row here.
                user.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            }
            return user;
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the repository code for the user with the specified client ID
     * @param clientId ID of the user to update
     * @param repositoryCode New repository code to store
     */
    public synchronized void setRepositoryCode(String clientId, String repositoryCode) {
        ContentValues values = new ContentValues();
        values.put(COL_REPOSITORYCODE, repositoryCode);
        // Unlike insertOrUpdate, this matches the client ID string as given. Every matching row is
        // updated, and if none match nothing changes.
        helper.getWritableDatabase().update(TABLE_NAME, values, COL_CLIENTID + " = ?", new String[] {clientId});
    }
}
