package com.zalveza.sider.processors;

/**
 * Interface that objects interested in being notified (=listening) when an operation is completed shall implement.
 *
 */
public interface IDataProcessorListener {

    /**
     * Callback method to be called when operation is finished.
     * @param operation Operation that has finished.
     */
    public void operationFinished(Operation operation);
    
    /**
     * Callback method to be called when operation starts.
     * @param operation Operation that is running.
     */
    public void operationStarted(Operation operation);
}
