/*
 * Collects query parameters with a base URL and a resource key, and renders them as one GET-style
 * URL string; toString returns the same text.
 */
package com.zalveza.sider.network;

import java.util.HashMap;

public class RESTParameters {
	
	private static final long serialVersionUID = 1L;

	HashMap<String,String> parameters;
	
	String wsBaseUrl;
	
	String wsResourceKey;
	
	public RESTParameters(){
		parameters = new HashMap<String,String>();
		wsBaseUrl = "";
		wsResourceKey = "";
	}

	public String getWsBaseUrl() {
		return wsBaseUrl;
	}

	public void setWsBaseUrl(String wsBaseUrl) {
		this.wsBaseUrl = wsBaseUrl;
	}

	public String getWsResourceKey() {
		return wsResourceKey;
	}

	public void setWsResourceKey(String wsResourceKey) {
		this.wsResourceKey = wsResourceKey;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}
	
	public void addParameter(String key, String value){
		parameters.put(key, value);
	}
	
	public String buildParameterForRESTCall() {
		// Builds base plus key plus "?k=v&k=v", without encoding the values and in HashMap order.
		// The trailing '&' is cut off. With no parameters, url stays "?", which holds no '&', so
		// base "B" and key "K" give "BK?".
		String url = "?";
		String result = "";
		
		for (String key : parameters.keySet()) {
			url += key + "=" + parameters.get(key) + "&";
		}

		result = url.substring(0, url.lastIndexOf("&") == -1 ? url.length()
                    : url.lastIndexOf("&"));

		return wsBaseUrl + wsResourceKey + result;
	}
	
	public String toString(){
		return buildParameterForRESTCall();
	}

}
