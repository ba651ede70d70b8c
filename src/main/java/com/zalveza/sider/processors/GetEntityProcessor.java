package com.zalveza.sider.processors;

import android.content.ContentValues;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.databases.DatabaseException;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.WebserviceCall;
import com.zalveza.sider.network.WebserviceGetEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processor to fetch an entity.
 * 
 */
public class GetEntityProcessor extends RESTProcessor {

	/**
	 * Key from insertOrUpdate, used for the read-back. It stays -1 when no JSON body was written.
	 */
	private int pk = -1;
	
	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param operation Operation.
	 */
	public GetEntityProcessor(IDataProcessorListener listener, Operation operation) {
		super(listener, operation);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#getWebservice(com.zalveza.sider.processors.Operation)
	 */
	@Override
	protected WebserviceCall getWebservice(Operation operation) {
		return new WebserviceGetEntity(operation);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#markOperationInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void markOperationInDatabase(Operation operation, Database database, User currentUser) {
		Resource entity = operation.getEntity();
		if (entity != null) {
			String clientId = null;
			if (currentUser != null) {
				clientId = currentUser.getClientId();
			}
			// Flag the row as being read before the webservice call.
			database.markToRead(entity, clientId);
		}
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#manageResponseIfNeeded(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, int)
	 */
	@Override
	protected void manageResponseIfNeeded(Operation operation, Database database, int httpReturnCode) {
		// Keep the base handling before the 404 purge.
		super.manageResponseIfNeeded(operation, database, httpReturnCode);
		
		// Only 404 purges; other error statuses leave the stored copy. This runs before
		// insertInDatabase, and only when the operation has a database.
		if (httpReturnCode == 404) {
			// if the entity has previously been queried (or queried and modified), it has been saved in database. Purge it because it is no longer available on distant backend.
			database.delete(operation.getBusinessId());
		}
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromResponse(com.zalveza.sider.processors.Operation, org.json.JSONObject)
	 */
	@Override
	protected void populateOperationFromResponse(Operation op, JSONObject response) throws JSONException {
		// nothing
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#insertInDatabase(org.json.JSONObject, com.zalveza.sider.databases.Database, com.zalveza.sider.processors.Operation, com.zalveza.sider.models.User)
	 */
	@Override
	protected void insertInDatabase(JSONObject response, Database database, Operation operation, User currentUser) throws JSONException {
		JSONObject jsonEntity = response.getJSONObject("data");
		ContentValues values = database.createContentValuesFromJSONObject(jsonEntity);
		pk = database.insertOrUpdate(values);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected boolean populateOperationFromDatabase(Operation operation, Database database, User user) throws DatabaseException {
		// get the entity from the database where it has been inserted just before.
		// Do this, instead of directly feeding Operation with the result of the webservice call, because the data returned may not
		// include all the data stored in the backend.
		Resource entity = database.getEntity(operation.getBusinessId(), pk);
		// After a 404 purge nothing is found, so the operation's success becomes false.
		operation.setEntity(entity);
		boolean found = (entity != null);
		return found;
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#setOperationFinishedWithSuccessInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void setOperationFinishedWithSuccessInDatabase(Operation operation, Database database, User currentUser) {
		Resource entity = operation.getEntity();
		if (entity != null) {
			String clientId = null;
			if (currentUser != null) {
				clientId = currentUser.getClientId();
			}
			// Reached only after success with code 0. A null entity leaves the row's state
			// untouched.
			database.markUpToDate(entity, clientId);
		}
	}

}
