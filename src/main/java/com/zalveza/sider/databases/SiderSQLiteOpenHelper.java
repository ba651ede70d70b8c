package com.zalveza.sider.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Specific Database opener helper. Lets add creations and runs them all upon creation
 */
public class SiderSQLiteOpenHelper extends SQLiteOpenHelper {
    /** List of creations to add upon creation */
    private ArrayList<String> creations = new ArrayList<String>();

    /**
     * Constructor which needs at least one creation every time!
     * @param context Context in which to open this database
     * @param name Name of the database
     * @param factory Cursor factory
     * @param version Version of the DB. Used for upgrades
     * @param creation Creation sql to add right away
     */
    public SiderSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                 String creation) {
        super(context, name, factory, version);
        creations.add(creation);
    }

    /**
     * Adds a creation statement to this creator to be executed upon creation.
     * @param creation Creation statement to add
     */
    public void addCreation(String creation) {
        // This only takes effect if called before the first getReadableDatabase or
        // getWritableDatabase call creates the file. onCreate never runs again on an existing
        // file.
        creations.add(creation);
    }

    /**
     * Upon creation, creates the entire list of creations
     * @param db Database where to create the tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in the order they were added, with the constructor's statement first, so
        // a later statement can rely on a table made by an earlier one.
        for (String creation : creations) {
            db.execSQL(creation);
        }
    }

    /**
     * Upgrade method. Currently does nothing
     * @param db Database on which the update is applied
     * @param oldVersion Old version of the database
     * @param newVersion New version of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
