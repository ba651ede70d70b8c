/*
 * Holds a postal code, a cedex value and an INSEE code as plain strings, each read and written
 * through its own getter and setter on top of Resource.
 */
package com.zalveza.sider.models;

public class Insee extends Resource {
	
	private String postalCode;
	
	private String cedex;
	
	private String inseeCode;

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCedex() {
		return cedex;
	}

	public void setCedex(String cedex) {
		this.cedex = cedex;
	}

	public String getInseeCode() {
		return inseeCode;
	}

	public void setInseeCode(String inseeCode) {
		this.inseeCode = inseeCode;
	}

}
