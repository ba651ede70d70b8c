package com.zalveza.sider.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database for Repositories
 */
public class RepositoryDatabase extends Database {
    /** Name of the database */
    private static final String DATABASE_NAME = "repositories.db";
    /** Name of the table to get contents from */
    private static final String TABLE_NAME = "repositories_table";
    /** Name of the column containing the repository code */
    private static final String COL_REPOSITORY_CODE = "codeDepot";
    /** Name of the column containing the agency's name */
    private static final String COL_AGENCY_NAME = "nomAgence";
    /** SQL statement to create the table */
    private static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME + " (pk INTEGER PRIMARY KEY, status INTEGER, " +
        COL_REPOSITORY_CODE + " TEXT, " + COL_AGENCY_NAME + " TEXT);";
    /** Name of the columns in the table */
    private static final String[] TABLE_COLUMNS = {"pk", "status", COL_REPOSITORY_CODE, COL_AGENCY_NAME};

    /** Unique instance */
    private static RepositoryDatabase instance = null;

    /**
     * Obtain the unique instance of the repository database
     * @param context Context in which to create the instance
     * @return A unique instance of the repository database
     */
    public static RepositoryDatabase getInstance(Context context) {
        // The instance is created once and reused, so the context passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new RepositoryDatabase(context);
        }
        return instance;
    }

    /**
     * Private constructor to prevent instanciation
     * @param context Context of this database
     */
    private RepositoryDatabase(Context context) {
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
    protected Resource createResourceFromCursor(Cursor cursor) {
        Repository repo = new Repository();
        // Only the code and agency name are read back; status is not set from the row.
        repo.setAgencyName(cursor.getString(cursor.getColumnIndex(COL_AGENCY_NAME)));
        repo.setCode(cursor.getString(cursor.getColumnIndex(COL_REPOSITORY_CODE)));
        return repo;
    }

    @Override
    public ContentValues createContentValuesFromJSONObject(JSONObject entity) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("status", Database.STATUS__UP_TO_DATE);
        // The JSON keys here are the column names themselves, so renaming a column constant also
        // changes which server fields are read. getString throws if either field is missing, and
        // then no values are built.
        values.put(COL_REPOSITORY_CODE, entity.getString(COL_REPOSITORY_CODE));
        values.put(COL_AGENCY_NAME, entity.getString(COL_AGENCY_NAME));
        return values;
    }

    @Override
    public ContentValues createContentValuesFromArray(String[] entity) {
        throw new UnsupportedOperationException("Niguedouille: not implemented");
    }

    @Override
    public ContentValues createContentValuesFromResource(Resource entity) {
        Repository repo = (Repository) entity;
        ContentValues values = new ContentValues();
        values.put("status", repo.getStatus());
        values.put(COL_REPOSITORY_CODE, repo.getCode());
        values.put(COL_AGENCY_NAME, repo.getAgencyName());
        return values;
    }

    @Override
    protected String getBusinessIdColumn() {
        return COL_REPOSITORY_CODE;
    }

    @Override
    public synchronized int insertOrUpdate(ContentValues values) {
        String repoCode = values.getAsString(COL_REPOSITORY_CODE);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows are matched by repository code, not by pk, so every row holding this code is
        // overwritten with the same values.
        int count = db.updateWithOnConflict(TABLE_NAME, values, COL_REPOSITORY_CODE + " = ?",
                new String[] {repoCode}, SQLiteDatabase.CONFLICT_REPLACE);
        // No row had this code yet, so one is added and SQLite assigns its pk as the integer
        // primary key.
        if (count == 0) {
            db.insert(TABLE_NAME, null, values);
        }
        //Get the resource's ID
        Cursor cursor = db.query(TABLE_NAME, new String[] {"pk"}, COL_REPOSITORY_CODE + " = ?", new String[] {repoCode},
                null, null, null);
        try {
            // If several rows share this code, the pk of whichever row the query returns first is
            // used.
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("pk"));
        } finally {
            cursor.close();
        }
    }
}
