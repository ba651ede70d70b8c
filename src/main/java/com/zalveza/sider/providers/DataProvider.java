/*
 * Bridges data requests to a bound DataService and reports outcomes to one IProviderListener.
 * Subclasses build Operation objects and call startOperation. Until the binder arrives, operations
 * wait in a list that onServiceConnected drains in arrival order. operationFinished maps each
 * result to the listener's success or error callback. On code 4 it instead logs in again from
 * saved credentials and resubmits the operation.
 */
package com.zalveza.sider.providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalveza.sider.processors.Operation;
import com.zalveza.sider.services.DataService;
import com.zalveza.sider.services.IDataServiceListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class used to handle data from database and webservice. Operations are
 * passed to the DataService; the listener is triggered when the operation
 * state changes or data are available.
 */
public abstract class DataProvider implements ServiceConnection,
		IDataServiceListener {
	/**
	 * Listener triggered when operation state change or data available
	 */
	protected IProviderListener listener;
	protected Context context;

	/**
	 * Operations temporarily saved to keep operation order while service is not
	 * ready to receive it.
	 */
	private List<Operation> pendingOperations;

	/**
	 * Binder used to dialog with Dataservice
	 */
	private DataService.DataServiceBinder binder;

	public IProviderListener getProviderListener() {
		return listener;
	}

	public void setProviderListener(IProviderListener listener) {
		this.listener = listener;
	}

	public DataProvider(Context context, IProviderListener listener) {
		this.context = context;
		this.listener = listener;
		pendingOperations = new ArrayList<Operation>();
	}

	/**
	 * Unbinds only when a binding may exist. It then resets the binder and drops queued
	 * operations, so a later startOperation binds afresh. The listener is cleared only in the
	 * unbind branch.
	 */
	public void cancel() {
		// A binding is held once connected, and also while operations wait for the connection.
		if (binder != null || !pendingOperations.isEmpty()) {
			context.unbindService(this);
			listener = null;
		}
		binder = null;
		pendingOperations.clear();
	}

	/**
	 * Without a binder, the operation is queued and a bind is requested. For example, calling this
	 * for A and then B before connection queues [A, B], and onServiceConnected submits A, then B.
	 */
	protected void startOperation(Operation operation) {
		if (binder == null) {
			pendingOperations.add(operation);
			context.bindService(new Intent(context, DataService.class), this,
					Context.BIND_AUTO_CREATE);
		} else {
			binder.startOperation(operation, this);
		}
	}

	//
	// ServiceConnection
	//
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Dropping the binder makes the next startOperation queue its operation and bind again.
		binder = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (DataService.DataServiceBinder) service;
		
		//Service is ready, process to pending operations
		while (!pendingOperations.isEmpty()) {
			Operation operation = pendingOperations.remove(0);
			binder.startOperation(operation, this);
		}
	}

	//
	// IDataServiceListener
	//
	@Override
	public void operationStarted(Operation operation) {
		// After cancel the listener is null, so service callbacks are silently dropped.
		if (listener != null) {
			listener.providerStarted(this);
		}
	}

	@Override
	public void operationFinished(Operation operation) {
		if (listener != null) {
			// The operation's data is what reaches the listener as the errors argument in every
			// callback.
			int code = operation.getCode();
			Exception exception = operation.getException();
			String message = operation.getMessage();
			JSONObject errors = operation.getData();
			
			// Code 4: log in again with the saved user and retry the operation
			if(code == 4){
				// This helper provider has no listener; it only reads the saved credentials and
				// sends the login request.
				UserProvider userProvider = new UserProvider(context, null);
				String email =  userProvider.getSavedUserEmail();
				if(email == null){
					userProvider.logout();
					listener.providerFinishedWithError(this, code, exception,
							message, errors);
				}else{
					String passwd = userProvider.getSavedUserPassword();
					String account = userProvider.getSavedUserAccount();
					String clientId = userProvider.getSavedUserClientId();
					userProvider.setUser(email, passwd, account, clientId);
					// The retry is resubmitted with high priority through this same provider, so
					// its later result comes back through this method and reaches this provider's
					// listener.
					operation.setPriority(Operation.Priority.HIGH);
					startOperation(operation);
				}
			}
			else if (operation.isSuccess()) {
				// Type 0 operations report a collection together with count, page and per-page
				// values; every other type reports one entity.
				if (operation.getType() == 0) {
					listener.providerFinishedWithSuccess(this,
							operation.getCollection(), code, exception,
							message, errors, operation.getCount(),
							operation.getPage(), operation.getPerPage());
				} else {
					listener.providerFinishedWithSuccess(this,
							operation.getEntity(), code, exception, message,
							errors);
				}
			} else {
				listener.providerFinishedWithError(this, code, exception,
						message, errors);
			}
		}
	}
}
