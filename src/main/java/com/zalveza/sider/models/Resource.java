/*
 * Base of every model. It holds an integer sync status and offers buildWithData as a hook. Models
 * built from a web service answer override that hook; database-backed models leave it empty.
 */
package com.zalveza.sider.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of every model: the sync status that the databases store, and the building from a web
 * service answer used when an operation has no database.
 */
public class Resource implements Serializable {

	private static final long serialVersionUID = 1L;

	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Fills the model from the whole response JSON. Models read from a database keep this no-op.
	 */
	public void buildWithData(JSONObject data) {
	}
}
