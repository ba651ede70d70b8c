package com.zalveza.sider.processors;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.WebserviceCall;
import com.zalveza.sider.network.WebserviceUpdateEntity;

/**
 * Processor to update an entity in webservice.
 * 
 */
public class UpdateProcessor extends CreateProcessor {

	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param operation Operation.
	 */
	public UpdateProcessor(IDataProcessorListener listener, Operation operation) {
		super(listener, operation);
	}
	
	/**
	 * @see com.zalveza.sider.processors.CreateProcessor#getWebservice(com.zalveza.sider.processors.Operation)
	 */
	@Override
	protected WebserviceCall getWebservice(Operation operation) {
		// Reuses CreateProcessor's response handling: idClient stamp, insertOrUpdate, read-back by
		// key and markUpToDate. Only the call and the pending mark differ.
		return new WebserviceUpdateEntity(operation);
	}

	/**
	 * @see com.zalveza.sider.processors.CreateProcessor#markOperationInDatabase(com.zalveza.sider.processors.Operation, com.zalveza.sider.databases.Database, com.zalveza.sider.models.User)
	 */
	@Override
	protected void markOperationInDatabase(Operation operation, Database database, User currentUser) {
		Resource entity = operation.getEntity();
		if (entity != null) {
			String clientId = null;
			if (currentUser != null) {
				clientId = currentUser.getClientId();
			}
			// Flag the row as pending update rather than creation before the call.
			database.markToUpdate(entity, clientId);
		}
	}
}
