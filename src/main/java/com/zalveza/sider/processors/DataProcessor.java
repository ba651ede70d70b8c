package com.zalveza.sider.processors;

import android.os.AsyncTask;

import com.zalveza.sider.models.User;

/**
 * Class that processes data. The work is done in a background Thread.
 * At the end, the listener will be called with the operation that has been done.
 */
public abstract class DataProcessor extends AsyncTask<User, Void, User> {

	/** Listener to be informed when operation is done. */
	protected IDataProcessorListener listener;
	
	/** Operation. */
	protected Operation operation;
	
	/**
	 * Constructor.
	 * @param listener Listener to notify when operation is done.
	 * @param operation Operation.
	 */
	public DataProcessor(IDataProcessorListener listener, Operation operation) {
		this.listener = listener;
		this.operation = operation;
	}

	/** @see android.os.AsyncTask#onPreExecute() */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the listener must be non-null.
		listener.operationStarted(operation);
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(User queriedUser) {
		super.onPostExecute(queriedUser);
		// Runs on the UI thread after doInBackground. Subclasses call super first, so the listener
		// hears of completion before their own post-processing.
		listener.operationFinished(operation);
	}
}
