/*
 * Reuses the create call's URL and parameters and only changes the method to PUT, which
 * WebserviceCall builds with its POST builder.
 */
package com.zalveza.sider.network;

import com.zalveza.sider.processors.Operation;

/**
 * Handle les appels pour UPDATE
 */
public class WebserviceUpdateEntity extends WebserviceCreateEntity {

	public WebserviceUpdateEntity(Operation operation) {
		super(operation);
	}

	@Override
	protected String getCallMethod() {
		return WebserviceCall.CALL_METHOD__PUT;
		
	}

}
