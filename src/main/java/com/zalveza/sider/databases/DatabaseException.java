/*
 * Checked exception carrying a message; getEntity throws it when it is given neither a business id
 * nor a positive pk.
 */
package com.zalveza.sider.databases;

public class DatabaseException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public DatabaseException(String detailMessage){
		super(detailMessage);
	}
	
}
