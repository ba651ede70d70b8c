/*
 * Sends item changes and paged item requests to the web service as operations queued through
 * DataProvider, each with the item database attached. Create and update send the article id as the
 * parameter name, with the quantity as its value, plus the update date. Delete sends the article
 * id under codeArticle. synchronize reads the user's pending creations, updates and deletions from
 * the database and issues one operation per item. The static createItem only builds an Item
 * locally.
 */
package com.zalveza.sider.providers;

import android.content.Context;

import com.zalveza.sider.databases.ItemDatabase;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.Operation;

public class ItemProvider extends DataProvider {
    public ItemProvider(Context context, IProviderListener listener) {
        super(context, listener);
    }

    ///////////////
    // GET
    ///////////////
    public void get(int page) {
        RESTParameters restParameters = new RESTParameters();

        // The page is sent as a request parameter and also stored on the operation, which
        // DataProvider hands back to the listener along with the collection.
        restParameters.addParameter("page", String.valueOf(page));
        restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
        restParameters.setWsResourceKey("item");

        // Type 0 makes DataProvider report the result as a collection.
        Operation operation = new Operation((byte) 0);
        operation.setRESTParameters(restParameters);
        operation.setClassName(Item.class.getName());
        operation.setPage(page);
        operation.setDatabase(ItemDatabase.getInstance(context));
        startOperation(operation);
    }

    ///////////////
    // CREATE
    ///////////////

    /**
     * Starts an operation which creates the item on the web service.
     * */
    public void createItem(Item item) {
        RESTParameters restParameters = new RESTParameters();

        // The parameter name is the article id itself: an item for article A12 with quantity 3
        // sends A12=3.
        restParameters.addParameter(item.getArticleId(),
                String.valueOf(item.getQuantity()));
        restParameters.addParameter("date", item.getUpdateDate());

        restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
        restParameters.setWsResourceKey("item");

        Operation operation = new Operation((byte) 2);
        // The article id becomes the operation's business id, and the item itself travels along as
        // the entity.
        operation.setBusinessId(item.getArticleId());
        operation.setRESTParameters(restParameters);
        operation.setEntity(item);
        operation.setDatabase(ItemDatabase.getInstance(context));
        startOperation(operation);
    }

    ///////////////
    // UPDATE
    ///////////////

    /**
     * Starts an operation which updates the item on the web service.
     * */
    public void updateItem(Item item) {
        RESTParameters restParameters = new RESTParameters();

        // Same parameters as createItem; only the operation type differs.
        restParameters.addParameter(item.getArticleId(),
                String.valueOf(item.getQuantity()));
        restParameters.addParameter("date", item.getUpdateDate());

        restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
        restParameters.setWsResourceKey("item");

        Operation operation = new Operation((byte) 3);
        operation.setBusinessId(item.getArticleId());
        operation.setRESTParameters(restParameters);
        operation.setEntity(item);
        operation.setDatabase(ItemDatabase.getInstance(context));
        startOperation(operation);

    }

    ///////////////
    // DELETE
    ///////////////

    /**
     * Starts an operation which deletes the item on the web service.
     * */
    public void deleteItem(Item item) {
        RESTParameters restParameters = new RESTParameters();

        // Deletion names the article under codeArticle, instead of using it as the parameter name,
        // and sends no quantity.
        restParameters.addParameter("codeArticle", item.getArticleId());
        restParameters.addParameter("date", item.getUpdateDate());

        restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
        restParameters.setWsResourceKey("item");

        Operation operation = new Operation((byte) 4);
        operation.setBusinessId(item.getArticleId());
        operation.setRESTParameters(restParameters);
        operation.setEntity(item);
        operation.setDatabase(ItemDatabase.getInstance(context));
        startOperation(operation);
    }

    /**
     * Sets the specified user to all orphans item of the database.
     */
    public void setOrphanItemsToUser(User user) {
        // A null user leaves the database untouched.
        if (user != null) {
            ItemDatabase database = ItemDatabase.getInstance(context);
            database.setUserToOrphans(user.getClientId());
        }
    }

    ///////////////
    // SYNCHRO / UTILS
    ///////////////

    /**
     * Sends the pending creations, updates and deletions of the user's items
     * to the web service.
     */
    public void synchronize(User user) {
        if (user != null) {
            String userId = user.getClientId();
            ItemDatabase database = ItemDatabase.getInstance(context);
            // All three lists are read before any operation starts, so each reflects the database
            // contents at the moment of the call.
            Item[] createList = database.getEntitiesToCreate(userId);
            Item[] updateList = database.getEntitiesToUpdate(userId);
            Item[] deleteList = database.getEntitiesToDelete(userId);

            // Operations are issued creations first, then updates, then deletions; an empty list
            // issues nothing for that step.
            for (Item item : createList)
                createItem(item);

            for (Item item : updateList)
                updateItem(item);

            for (Item item : deleteList)
                deleteItem(item);
        }
    }

    /**
     * Builds an item for the article and quantity and stamps its update date through updateDate.
     * With a null user the client id stays unset. No operation is started and nothing is stored.
     */
    public static Item createItem(User user, Article art, int quantity) {
        Item item = new Item();
        item.setArticleId(art.getArticleId());
        item.setQuantity(quantity);
        item.updateDate();

        if (user != null)
            item.setClientId(user.getClientId());

        return item;
    }
}
