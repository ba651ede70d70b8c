/*
 * Receives start and finish notices for operations run through DataService.
 */
package com.zalveza.sider.services;

import com.zalveza.sider.processors.Operation;

public interface IDataServiceListener {
	public void operationStarted(Operation operation);
	public void operationFinished(Operation operation);
}
