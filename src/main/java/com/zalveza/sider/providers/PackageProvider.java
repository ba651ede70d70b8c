/*
 * Manages package rows in the local package database; every call runs synchronously and no web
 * operation is started. Writes and deletes go through createContentValue, which maps an item and
 * an optional user to the articleid, quantity, updatedate and clientid columns. Reads cast the
 * stored resources back to Item.
 */
package com.zalveza.sider.providers;

import android.content.ContentValues;
import android.content.Context;

import com.zalveza.sider.databases.PackageDatabase;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;

import java.util.ArrayList;
import java.util.List;

public class PackageProvider extends DataProvider {
    public PackageProvider(Context context, IProviderListener listener) {
        super(context, listener);
    }

    ///////////////
    // CREATE / UPDATE
    ///////////////
    public void createUpdateItem(User user, Item item) {
        PackageDatabase database = PackageDatabase.getInstance(context);

        ContentValues cv = createContentValue(user, item);
        database.insertOrUpdate(cv);
    }

    ///////////////
    // GET
    ///////////////
    public ArrayList<Item> getPackage(User user) {
        PackageDatabase db = PackageDatabase.getInstance(context);
        // A null user reads the rows stored under an empty client id, whereas getItem passes a
        // null client id.
        String userId = user != null ? user.getClientId() : "";
        List<Resource> resourcesList = db.getEntities(userId);
        return convertResourceToItem(resourcesList);
    }

    /**
     * Helper which converts List<Resource> returns by getEntities() into List<Item>.
     *
     * @param resources
     * @return List<Item> correspond to passed resources.
     */
    private ArrayList<Item> convertResourceToItem(List<Resource> resources) {
        ArrayList<Item> items = new ArrayList<>();
        Item item;

        for (Resource res : resources) {
            // Every resource must be an Item, or the cast throws ClassCastException.
            item = (Item) res;
            items.add(item);
        }

        return items;
    }

    ///////////////
    // DELETE
    ///////////////
    /**
     * Deletes the item at once, like the other package changes, so a reload that follows no
     * longer holds it.
     */
    public void deleteItem(User user, Item item) {
        PackageDatabase.getInstance(context).delete(createContentValue(user, item));
    }

    public void clearPackage(User user) {
        PackageDatabase db = PackageDatabase.getInstance(context);
        ContentValues cv;
        // The current rows are read first, then each is deleted one call at a time, with content
        // values rebuilt for the same user; three stored items mean three delete calls.
        ArrayList<Item> itemsToDelete = getPackage(user);

        for (Item item : itemsToDelete) {
            cv = createContentValue(user, item);
            db.delete(cv);
        }
    }

    /**
     * Creates a content value from an item.
     */
    private ContentValues createContentValue(User user, Item item) {
        ContentValues cv = new ContentValues();

        cv.put("articleid", item.getArticleId());
        cv.put("quantity", item.getQuantity());
        cv.put("updatedate", item.getUpdateDate());

        // The clientid entry is added only for a non-null user, so content values built for a null
        // user carry no clientid.
        if (user != null)
            cv.put("clientid", user.getClientId());

        return cv;
    }

    public Item getItem(User user, Article art) {
        PackageDatabase packageDB = PackageDatabase.getInstance(context);
        String clientId = null;

        if (user != null)
            clientId = user.getClientId();

        // art must be non-null; a null user looks the item up with a null client id.
        return packageDB.getItem(clientId, art.getArticleId());
    }
}
