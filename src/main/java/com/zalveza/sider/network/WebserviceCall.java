/*
 * Runs one HTTP call for a subclass that supplies the URL, the method name and a parameter map.
 * executeCall reads those three hooks and builds a GET or DELETE with the parameters in the query
 * string, or a POST with them in a form body. It adds a Token header when a user is given and runs
 * the request on a fresh client with long timeouts. It hands back the code, reason phrase and body
 * in a WebserviceCallResponse. Each call creates and shuts down its own client, so nothing is
 * shared between calls.
 */
package com.zalveza.sider.network;

import android.util.Log;

import com.zalveza.sider.models.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class WebserviceCall {

    private static final String TAG = WebserviceCall.class.getSimpleName();
    /**
     * Each error code is chained to the one before it, so the four codes run 1000, 1001, 1002 and
     * 1003.
     */
    static final int ERROR__JSON_PARSE_ERROR = 1000;
    static final int ERROR__PARSE_ERROR = ERROR__JSON_PARSE_ERROR + 1;

    static final int ERROR__IOERROR = ERROR__PARSE_ERROR + 1;
    static final int ERROR__EXCEPTION = ERROR__IOERROR + 1;
    static final String CALL_METHOD__POST = "POST";
    static final String CALL_METHOD__GET = "GET";
    static final String CALL_METHOD__PUT = "PUT";
    static final String CALL_METHOD__DELETE = "DELETE";

    /**
     * In milliseconds. It is applied both to opening the connection and to each socket read, so
     * either one can wait up to 240 seconds.
     */
    static final int TIMEOUT = 240000;

    /**
     * Construit une requête DELETE
     *
     * @param parameters
     * @param urlToCall
     * @return HTTPRequeste
     * @throws UnsupportedEncodingException
     */
    private HttpRequestBase buildHTTPDeleteRequest(
            Map<String, String> parameters, StringBuilder urlToCall)
            throws UnsupportedEncodingException {

        // Like GET, a DELETE carries its parameters in the query string. urlToCall is extended in
        // place before the request is made from it.
        this.buildUrlWithParameters(parameters, urlToCall);

        HttpDelete deleteRequest = new HttpDelete(urlToCall.toString());

        return deleteRequest;
    }

    /**
     * Construit une requête GET
     *
     * @param parameters
     * @param urlToCall
     * @return HTTPRequeste
     * @throws UnsupportedEncodingException
     */
    private HttpRequestBase buildHTTPGetRequest(Map<String, String> parameters,
                                                StringBuilder urlToCall) throws UnsupportedEncodingException {

        this.buildUrlWithParameters(parameters, urlToCall);

        HttpGet getRequest = new HttpGet(urlToCall.toString());

        return getRequest;
    }

    /**
     * Contruire un url à partir de ses parametres
     *
     * @param parameters
     * @param urlToCall
     * @throws UnsupportedEncodingException
     */
    public void buildUrlWithParameters(Map<String, String> parameters,
                                       StringBuilder urlToCall) throws UnsupportedEncodingException {
        // A null map leaves the URL untouched. The first key adds '?' and each later key adds '&',
        // with keys and values UTF-8 URL-encoded: {q=a b} on "U" gives "U?q=a+b". The URL is
        // assumed to have no query yet, and the order follows the map's iteration.
        if (parameters != null) {
            int i = 0;
            for (final String key : parameters.keySet()) {
                if (i++ == 0) {
                    urlToCall.append('?');
                } else {
                    urlToCall.append('&');
                }

                urlToCall.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameters.get(key), "UTF-8"));
            }
        }
    }

    /**
     * Construit header
     *
     * @param parameters
     * @return
     */
    protected Header[] buildHTTPHeader(Map<String, String> parameters) {

        // Makes one header per map entry, in map order. The map must not be null, because keySet
        // is read without a check.
        ArrayList<Header> headerArray = new ArrayList<Header>();
        Header h;

        for (final String key : parameters.keySet()) {
            h = new BasicHeader(key, parameters.get(key));
            headerArray.add(h);
        }

        return headerArray.toArray(new Header[headerArray.size()]);

    }

    /**
     * Créer un HTTPPost
     *
     * @param parameters
     * @param urlToCall
     * @return
     * @throws UnsupportedEncodingException
     */
    private HttpRequestBase buildHTTPPostRequest(Map<String, String> parameters,
                                                 StringBuilder urlToCall) throws UnsupportedEncodingException {

        // The URL is used as given, and the parameters travel as a UrlEncodedFormEntity body. If
        // encoding fails, the error is only logged and the request goes out with no body.
        HttpPost httpPost = new HttpPost(urlToCall.toString());
        if (parameters != null) {
            List<NameValuePair> reqPrms = new ArrayList<NameValuePair>();

            for (String key : parameters.keySet()) {
                reqPrms.add(new BasicNameValuePair(key, parameters.get(key)));
            }

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(reqPrms));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to encode key or value parameter", e);
            }
        }

        return httpPost;
    }

    /**
     * Execution effective d'une requete
     *
     * @param user
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public WebserviceCallResponse executeCall(User user)
            throws ClientProtocolException, IOException {
        String url = this.getUrl();
        String method = this.getCallMethod();
        Map<String, String> parameters = this.getParameters();
        Map<String, String> header = null;
        HttpRequestBase httpRequest = null;
        String responseStr;
        StatusLine status;
        int statusCode;
        String reason;
        HttpParams httpParameters;

        // Only a call made with a user carries that user's token, in a header named Token. With a
        // null user, no headers are set.
        if (user != null) {
            header = new HashMap<String, String>();
            header.put("Token", user.getToken());
        }

        // A new client is built for every call with the timeouts above. It is shut down in the
        // finally block below.
        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse;


        StringBuilder urlToCall = new StringBuilder(url);

        // PUT is built by the POST builder, so it goes out as an HttpPost with the same form body.
        // The method name must not be null, since equals is called on it.
        if (method.equals(CALL_METHOD__GET)) {
            httpRequest = this.buildHTTPGetRequest(parameters, urlToCall);
        } else if (method.equals(CALL_METHOD__POST)
                || method.equals(CALL_METHOD__PUT)) {
            httpRequest = this.buildHTTPPostRequest(parameters, urlToCall);
        } else if (method.equals(CALL_METHOD__DELETE)) {
            httpRequest = this.buildHTTPDeleteRequest(parameters, urlToCall);
        }

        if (header != null) {
            httpRequest.setHeaders(buildHTTPHeader(header));
        }

        // Status codes are not checked here. Code, reason and body are all handed back for the
        // caller to judge. A response without a body gives an empty one. The client's
        // connections are released once the body is read or the call failed.
        try {
            httpResponse = httpclient.execute(httpRequest);
            status = httpResponse.getStatusLine();
            responseStr = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity());
            statusCode = status.getStatusCode();
            reason = status.getReasonPhrase();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return new WebserviceCallResponse(statusCode, reason, responseStr);
    }

    protected abstract String getUrl();

    protected abstract String getCallMethod();

    protected abstract Map<String, String> getParameters();

}
