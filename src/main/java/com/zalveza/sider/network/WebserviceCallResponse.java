/*
 * Holds what one HTTP call answered. All three values are final and fixed at construction: status
 * code, reason phrase, and body text.
 */
package com.zalveza.sider.network;

/**
 * What one HTTP call answered: status code, reason phrase and body text.
 */
public class WebserviceCallResponse {

	private final int statusCode;

	private final String reason;

	private final String response;

	public WebserviceCallResponse(int statusCode, String reason, String response) {
		this.statusCode = statusCode;
		this.reason = reason;
		this.response = response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	public String getResponse() {
		return response;
	}
}
