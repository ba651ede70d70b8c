/*
 * Sends a POST to the base URL plus resource key taken from the operation's RESTParameters, with
 * that object's parameter map as the body.
 */
package com.zalveza.sider.network;

import com.zalveza.sider.processors.Operation;

import java.util.Map;

public class WebserviceCreateEntity extends WebserviceCall {
	
	private Operation operation;
	
	
	public WebserviceCreateEntity(Operation op) {
		super();
		this.operation = op;
	}


	@Override
	protected String getUrl() {
		// The parameters are not appended to this URL, because executeCall sends them as a form
		// body.
		String url = operation.getRESTParameters().getWsBaseUrl() + operation.getRESTParameters().getWsResourceKey();
		return url;
	}


	@Override
	protected String getCallMethod() {
		return CALL_METHOD__POST;
	}


	@Override
	protected Map<String, String> getParameters() {
		return operation.getRESTParameters().getParameters();
	}
	
}
