package com.zalveza.sider.processors;

import android.content.ContentValues;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.databases.DatabaseException;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.WebserviceCall;
import com.zalveza.sider.network.WebserviceGetCollection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processor to fetch a collection of entities.
 * 
 */
public class GetCollectionProcessor extends RESTProcessor {

	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param op Operation.
	 */
	public GetCollectionProcessor(IDataProcessorListener listener, Operation op) {
		super(listener, op);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#getWebservice(com.zalveza.sider.processors.Operation)
	 */
	@Override
	protected WebserviceCall getWebservice(Operation op) {
		return new WebserviceGetCollection(op);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#markOperationInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void markOperationInDatabase(Operation operation, Database database, User user) {
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#insertInDatabase(org.json.JSONObject, com.zalveza.sider.databases.Database, com.zalveza.sider.processors.Operation, com.zalveza.sider.models.User)
	 */
	@Override
	protected void insertInDatabase(JSONObject response, Database database, Operation operation, User currentUser) throws JSONException {

		JSONArray jsonEntities;
		long newElements = 0;
		long currentElements = 0;

		// Webservice supports paginated content
		JSONObject data = response.optJSONObject("data");

		// Two response shapes: "data" is either a plain array or an object with "items" and
		// "count". optJSONObject returns null for the array form.
		if (data == null) { // not paginated. Data is an array directly.
			jsonEntities = response.getJSONArray("data");
		}
		else { // paginated: object has items and count, which represent a list of new elements and its size.
			newElements = data.getLong("count");
			jsonEntities = data.getJSONArray("items");
		}

		String clientId = null;
		if (currentUser != null) {
			clientId = currentUser.getClientId();
		}
		// Counted before inserting, so this covers only rows already stored for this client. A
		// null clientId is used when there is no user.
		currentElements = database.countEntities(clientId);
		
		// number of new elements is lesser than number of existing elements: this means some items have been deleted from backend
		//  purge collection to reflect the changes
		if (newElements < currentElements) {
			// The non-paginated form leaves newElements at 0, so any stored rows are purged before
			// the array is reinserted. Example: count 8 with 10 stored rows purges all 10, then
			// inserts only this page's items.
			database.deleteAll(clientId);
		}
		
		for (int i = 0; i < jsonEntities.length(); i++) {
			JSONObject jsonEntity = jsonEntities.getJSONObject(i);
			if (clientId != null) {
				// Stamp each item so countEntities and deleteAll, both scoped by clientId, see it.
				jsonEntity.put("idClient", clientId);
			}
			ContentValues values = database.createContentValuesFromJSONObject(jsonEntity);
			database.insertOrUpdate(values);
		}
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromResponse(com.zalveza.sider.processors.Operation, org.json.JSONObject)
	 */
	@Override
	protected void populateOperationFromResponse(Operation op, JSONObject response) throws JSONException {
		// Webservice supports paginated content
		JSONObject data = response.optJSONObject("data");
		if (data != null) { // paginated: object has items and count, which represent a list of new elements and its size.
			// optInt gives 0 when count is absent. Page and perPage keep the request's values when
			// missing.
			op.setCount(data.optInt("count"));
			op.setPage(data.optInt("page", op.getPage()));
			op.setPerPage(data.optInt("perPage", op.getPerPage()));
		}
	}

	
	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected boolean populateOperationFromDatabase(Operation operation, Database database, User currentUser) throws DatabaseException {
		String clientId = null;
		if (currentUser != null) {
			clientId = currentUser.getClientId();
		}
		// The collection is read back from the database, so it reflects the merged local state
		// rather than just this response.
		List<Resource> entities = database.getEntities(operation.getPage(), operation.getPerPage(), clientId);
		operation.setCollection(entities);
		
		// count from database
		operation.setCount((int) database.countEntities(clientId));
		// An empty page counts as not found, which sets the operation's success to false.
		boolean existingData = ((entities != null) && (entities.size() != 0));
		return existingData;
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#setOperationFinishedWithSuccessInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void setOperationFinishedWithSuccessInDatabase(Operation operation, Database database, User user) {
		// nothing
	}

}
