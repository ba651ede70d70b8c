/*
 * Holds the account data kept after login: identity fields, the token, the repository code,
 * whether the account may order, and its saved addresses. It is a plain bean: every setter stores
 * the value as given.
 */
package com.zalveza.sider.models;

import java.util.List;

/**
 * The customer account a login gives access to, with the token that its web service calls carry.
 */
public class User extends Resource {

	private static final long serialVersionUID = 1L;

	private String clientCode;

	/**
	 * Numeric text: UserDatabase matches it as an integer.
	 */
	private String clientId;

	private String firstName;

	private String lastName;

	private String companyName;

	private String token;

	private String repositoryCode;

	/**
	 * False for accounts that may not order; ColisTest shows such an account getting the "Commande
	 * impossible" alert instead of reaching the address step.
	 */
	private boolean allowOrder;

	/**
	 * Null until set. setAddresses keeps the caller's own list, so later changes to that list show
	 * through here.
	 */
	private List<Address> addresses;

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRepositoryCode() {
		return repositoryCode;
	}

	public void setRepositoryCode(String repositoryCode) {
		this.repositoryCode = repositoryCode;
	}

	public boolean isAllowOrder() {
		return allowOrder;
	}

	public void setAllowOrder(boolean allowOrder) {
		this.allowOrder = allowOrder;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}
}
