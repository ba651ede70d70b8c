/*
 * Sends a create request for the operation's entity and mirrors the server's answer in the local
 * database. The base class's background step calls markOperationInDatabase before the request,
 * then insertInDatabase with the parsed reply, then populateOperationFromDatabase. The pk field
 * carries the row key from the insert to that lookup, so both must run in that order on the same
 * instance. After a run that ends with success and code 0, the entity is marked up to date.
 */
package com.zalveza.sider.processors;

import android.content.ContentValues;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.databases.DatabaseException;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.WebserviceCall;
import com.zalveza.sider.network.WebserviceCreateEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processor to create an entity in webservice.
 * 
 */
public class CreateProcessor extends RESTProcessor {

	/**
	 * Row key returned by insertOrUpdate; it stays -1 when insertInDatabase never ran or threw
	 * before the insert, and is then passed as is to getEntity.
	 */
	private int pk = -1;

	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param op Operation.
	 */
	public CreateProcessor(IDataProcessorListener listener, Operation op) {
		super(listener, op);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#getWebservice(com.zalveza.sider.processors.Operation)
	 */
	@Override
	protected WebserviceCall getWebservice(Operation op) {
		return new WebserviceCreateEntity(op);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#markOperationInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void markOperationInDatabase(Operation operation, Database database, User currentUser) {
		// Nothing is marked when the operation has no entity; with no current user the entity is
		// marked with a null client id.
		Resource entity = operation.getEntity();
		if (entity != null) {
			String clientId = null;
			if (currentUser != null) {
				clientId = currentUser.getClientId();
			}
			database.markToCreate(entity, clientId);
		}
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#insertInDatabase(org.json.JSONObject, com.zalveza.sider.databases.Database, com.zalveza.sider.processors.Operation, com.zalveza.sider.models.User)
	 */
	@Override
	protected void insertInDatabase(JSONObject response, Database database, Operation operation, User currentUser) throws JSONException {
		// getJSONObject throws when the reply has no "data" object, for example an error body; the
		// base class catches that, sets code 3 and leaves pk unchanged.
		JSONObject jsonEntity = response.getJSONObject("data");

		// add clientId if needed
		if (currentUser != null) {
			jsonEntity.put("idClient", currentUser.getClientId());
		}

		// response contains the recently created object
		ContentValues values = database.createContentValuesFromJSONObject(jsonEntity);
		// Kept so the following lookup reads exactly the row written here.
		pk = database.insertOrUpdate(values);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromResponse(com.zalveza.sider.processors.Operation, org.json.JSONObject)
	 */
	@Override
	protected void populateOperationFromResponse(Operation op, JSONObject response) throws JSONException {
		// nothing
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected boolean populateOperationFromDatabase(Operation operation, Database database, User user) throws DatabaseException {
		// The entity is reloaded from the database rather than built from the reply; a null result
		// makes the base class report the operation as failed.
		Resource entity = database.getEntity(operation.getBusinessId(), pk);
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
			database.markUpToDate(entity, clientId);
		}
	}
}
