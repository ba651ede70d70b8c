/*
 * Sends a DELETE built from the operation's RESTParameters: the base URL plus resource key, with
 * the parameter map encoded into the query string by WebserviceCall.
 */
package com.zalveza.sider.network;

import android.util.Log;

import com.zalveza.sider.processors.Operation;

import java.util.Map;

/**
 * Handle les appels de DELETE
 */
public class WebserviceDeleteEntity extends WebserviceCall {

	private Operation operation;
	
	/**
	 * Constructeur
	 * @param op
	 */
	public WebserviceDeleteEntity(Operation op) {
		super();
		this.operation = op;
	}

	@Override
	protected String getUrl() {
		String url = operation.getRESTParameters().getWsBaseUrl() + operation.getRESTParameters().getWsResourceKey();
		// Logs the URL before executeCall adds the query string, so the logged text lacks the
		// parameters.
		Log.d("WebserviceDeleteEntity", url);
		return url;
	}

	@Override
	protected String getCallMethod() {
		return CALL_METHOD__DELETE;
	}

	@Override
	protected Map<String, String> getParameters() {
		return operation.getRESTParameters().getParameters();
	}
}
