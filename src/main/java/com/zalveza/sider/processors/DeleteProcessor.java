/*
 * Sends a delete request for the operation's entity and reconciles the local database with the
 * answer. Before the request the entity is marked for deletion, and once the reply is parsed its
 * "code" field decides whether the local copy is dropped at once. Afterwards the operation carries
 * no entity, and nothing extra is written when it ends with success.
 */
package com.zalveza.sider.processors;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.WebserviceCall;
import com.zalveza.sider.network.WebserviceDeleteEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processor to delete an entity.
 * 
 */
public class DeleteProcessor extends RESTProcessor {

	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param operation Operation.
	 */
	public DeleteProcessor(IDataProcessorListener listener, Operation operation) {
		super(listener, operation);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#getWebservice(com.zalveza.sider.processors.Operation)
	 */
	@Override
	protected WebserviceCall getWebservice(Operation operation) {
		return new WebserviceDeleteEntity(operation);
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#markOperationInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void markOperationInDatabase(Operation operation, Database database, User currentUser) {
		// Nothing is marked when the operation has no entity; a missing user gives a null client
		// id.
		Resource entity = operation.getEntity();
		if (entity != null) {
			String clientId = null;
			if (currentUser != null) {
				clientId = currentUser.getClientId();
			}
			database.markToDelete(entity, clientId);
		}
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#insertInDatabase(org.json.JSONObject, com.zalveza.sider.databases.Database, com.zalveza.sider.processors.Operation, com.zalveza.sider.models.User)
	 */
	@Override
	protected void insertInDatabase(JSONObject response, Database database, Operation operation, User currentUser) throws JSONException {
		// Reads "code" from any parsed reply, whatever its HTTP status; if the field is absent,
		// getString throws and the base class sets code 3. Only these two codes remove the row
		// here: for example, a reply with code ITEM_NOT_FOUND deletes the entity that was only
		// marked to delete.
		String errorCode = response.getString("code");
		if ((errorCode.equals("ITEM_NOT_FOUND"))
				|| (errorCode.equals("CONCURRENT_REQUEST"))) {
			database.deleteEntity(operation.getEntity());
		}
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromResponse(com.zalveza.sider.processors.Operation, org.json.JSONObject)
	 */
	@Override
	protected void populateOperationFromResponse(Operation operation, JSONObject response) throws JSONException {
		// nothing
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#populateOperationFromDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected boolean populateOperationFromDatabase(Operation operation, Database database, User user) {
		// Clears the entity and returns true, so whenever the database path is reached the base
		// class sets success to true. The operation's code then decides whether onPostExecute
		// treats it as finished with success.
		operation.setEntity(null);
		return true;
	}

	/**
	 * @see com.zalveza.sider.processors.RESTProcessor#setOperationFinishedWithSuccessInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void setOperationFinishedWithSuccessInDatabase(Operation operation, Database database, User currentUser) {
		// nothing
	}

}
