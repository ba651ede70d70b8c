/*
 * Reads only the "message" field of an answer. A null answer leaves message null, and a missing
 * key gives optString's empty string.
 */
package com.zalveza.sider.models;

import org.json.JSONObject;

/**
 * Plain answer of the web service that only carries a message.
 */
public class SiderResponse extends Resource {

	private static final long serialVersionUID = 1L;

	private String message;

	public String getMessage() {
		return message;
	}

	@Override
	public void buildWithData(JSONObject data) {
		super.buildWithData(data);
		if (data != null) {
			message = data.optString("message");
		}
	}
}
