package com.zalveza.sider.providers;

import com.zalveza.sider.models.Resource;

import java.util.List;

import org.json.JSONObject;

/**
 * This interface respond without knowing it to the DataProvider inheriting
 * instance. It warns the using class about its "request" execution state.
 */
public interface IProviderListener {
    /**
     * Warns the using class  (one which inherits the DataProvider class) request started.
     * 
     * @param provider
     *            : the using provider that started the request.
     */
    void providerStarted(DataProvider provider);

    /**
     * Warns the using class because the request succeeded and the result brings
     * a collection.
     */
    void providerFinishedWithSuccess(DataProvider provider,
                                     List<? extends Resource> collection, int code, Exception exception,
                                     String message, JSONObject errors, int count, int page, int perPage);

    /**
     * Warns the registered listener because the request succeeded, and bring an
     * entity.
     */
    void providerFinishedWithSuccess(DataProvider provider, Resource entity,
                                     int code, Exception exception, String message, JSONObject errors);

    /**
     * Warns the registered listener because the request failed.
     */
    void providerFinishedWithError(DataProvider provider, int code,
                                   Exception exception, String message, JSONObject errors);
}
