/*
 * Issues a GET to the base URL plus resource key from the operation's RESTParameters, with its
 * parameter map turned into the query string by WebserviceCall.
 */
package com.zalveza.sider.network;

import android.util.Log;

import com.zalveza.sider.processors.Operation;

import java.util.Map;

/**
 * Handle les appels de GET
 */
public class WebserviceGetEntity extends WebserviceCall {

    private Operation operation;

    /**
     * Constructeur
     *
     * @param op
     */
    public WebserviceGetEntity(Operation op) {
        super();
        this.operation = op;
    }

    @Override
    protected String getUrl() {
        // Reads RESTParameters from the operation twice. The operation must have one set, or this
        // call throws before any request is built.
        String url = operation.getRESTParameters().getWsBaseUrl() + operation.getRESTParameters().getWsResourceKey();
        Log.d("WebserviceGetEntity", url);
        return url;
    }

    @Override
    protected String getCallMethod() {
        return CALL_METHOD__GET;
    }

    @Override
    protected Map<String, String> getParameters() {
        return operation.getRESTParameters().getParameters();
    }
}
