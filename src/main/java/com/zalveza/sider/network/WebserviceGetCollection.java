/*
 * Issues a GET to the base URL plus resource key from the operation's RESTParameters, with the
 * parameter map encoded into the query string by WebserviceCall. Apart from its log tag, the code
 * matches WebserviceGetEntity.
 */
package com.zalveza.sider.network;

import android.util.Log;

import com.zalveza.sider.processors.Operation;

import java.util.Map;

public class WebserviceGetCollection extends WebserviceCall {

    private static final String TAG = WebserviceGetCollection.class.getSimpleName();
    private Operation operation;


    public WebserviceGetCollection(Operation operation) {
        super();
        this.operation = operation;
    }

    @Override
    protected String getUrl() {
        String url = operation.getRESTParameters().getWsBaseUrl() + operation.getRESTParameters().getWsResourceKey();
        // Logs only the base URL and the key at debug level; the parameters are appended later, in
        // executeCall.
        Log.d(TAG, url);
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
