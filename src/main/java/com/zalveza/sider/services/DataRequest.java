/*
 * Bundles an operation with the listener to notify and the processor that carries it out, so
 * DataService can queue, run and report it as one unit.
 */
package com.zalveza.sider.services;

import com.zalveza.sider.processors.DataProcessor;
import com.zalveza.sider.processors.Operation;

public class DataRequest {
	private Operation operation;
	private IDataServiceListener listener;
	private DataProcessor processor;
	
	public DataRequest(Operation operation, IDataServiceListener listener, DataProcessor processor) {
		this.operation = operation;
		this.listener = listener;
		this.processor = processor;
	}
	
	public Operation getOperation() {
		return operation;
	}
	
	public IDataServiceListener getListener() {
		return listener;
	}
	
	public DataProcessor getProcessor() {
		return processor;
	}
	
	/**
	 * Builds a log label such as the processor's simple class name, then " => ", then the
	 * operation's REST parameters; processor and operation must be non-null.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(processor.getClass().getSimpleName());
		buf.append(" => ");
		buf.append(operation.getRESTParameters());
		return buf.toString();
	}
}
