/*
 * An agency with its code and display name. In the tests, the code of a picked agency, such as
 * "D02", is what the preferences keep under "repoCode".
 */
package com.zalveza.sider.models;

/**
 * An agency (dépôt) where articles are stocked and orders can be picked up.
 */
public class Repository extends Resource {

	private static final long serialVersionUID = 1L;

	private String code;

	private String agencyName;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAgencyName() {
		return agencyName;
	}

	public void setAgencyName(String agencyName) {
		this.agencyName = agencyName;
	}
}
