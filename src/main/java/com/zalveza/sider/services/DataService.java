/*
 * Runs data operations one at a time, taking requests from three first-in-first-out queues in
 * strict priority order. A bound client calls startOperation on the binder, which picks a
 * processor by the operation's type code, queues the request by priority and starts it if nothing
 * is running. The service acts as an IDataProcessorListener: its finish callback forwards to the
 * request's listener and then starts the next queued request. currentDR holds the running request
 * and is null when idle.
 */
package com.zalveza.sider.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalveza.sider.databases.UserDatabase;
import com.zalveza.sider.models.User;
import com.zalveza.sider.processors.CreateProcessor;
import com.zalveza.sider.processors.DataProcessor;
import com.zalveza.sider.processors.DeleteProcessor;
import com.zalveza.sider.processors.GetCollectionProcessor;
import com.zalveza.sider.processors.GetEntityProcessor;
import com.zalveza.sider.processors.IDataProcessorListener;
import com.zalveza.sider.processors.Operation;
import com.zalveza.sider.processors.UpdateFromArrayProcessor;
import com.zalveza.sider.processors.UpdateProcessor;

import java.util.LinkedList;
import java.util.Queue;

public class DataService extends Service implements IDataProcessorListener {
	private Queue<DataRequest> highPriorityQueue;
	private Queue<DataRequest> mediumPriorityQueue;
	private Queue<DataRequest> lowPriorityQueue;
	/**
	 * The request being run, or null when all queues were empty at the last poll; a new request
	 * starts immediately only while this is null.
	 */
	private DataRequest currentDR;
	private DataServiceBinder binder;
	
	public void onCreate() {
		super.onCreate();
		binder = new DataServiceBinder();
		highPriorityQueue = new LinkedList<DataRequest>();
		mediumPriorityQueue = new LinkedList<DataRequest>();
		lowPriorityQueue = new LinkedList<DataRequest>();
	}
	
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Polls high, then medium, then low, so a lower queue is served only when every higher one is
	 * empty; with one medium and one high request waiting, the high one runs first. The chosen
	 * processor runs with the database's connected user, and the result, null when all queues are
	 * empty, is also stored in currentDR.
	 */
	private DataRequest startNextRequest() {
		currentDR = highPriorityQueue.poll();
		if (currentDR == null) {
			currentDR = mediumPriorityQueue.poll();
		}
		if (currentDR == null) {
			currentDR = lowPriorityQueue.poll();
		}
		
		if (currentDR != null) {
			UserDatabase database = UserDatabase.getInstance(this);
			User user = database.getConnectedUser();
			currentDR.getProcessor().execute(user);
		}
		
		return currentDR;
	}
	
	@Override
	public void operationStarted(Operation operation) {
		IDataServiceListener listener = currentDR.getListener();
		if (listener != null) {
			listener.operationStarted(operation);
		}
	}

	@Override
	public void operationFinished(Operation operation) {
		IDataServiceListener listener = currentDR.getListener();
		if (listener != null) {
			listener.operationFinished(operation);
		}
		
		// Moves on to the next queued request, or to null, which lets the next startOperation call
		// begin work directly.
		currentDR = startNextRequest();
	}
	
	public class DataServiceBinder extends Binder {
		public void startOperation(Operation operation, IDataServiceListener listener) {
			DataProcessor processor;
			// Type codes 0 to 5 map to the get-collection, get-entity, create, update, delete and
			// update-from-array processors; any other code throws before anything is queued.
			switch(operation.getType()) {
				case 0:
					processor = new GetCollectionProcessor(DataService.this, operation);
					break;
				case 1:
					processor = new GetEntityProcessor(DataService.this, operation);
					break;
				case 2:
					processor = new CreateProcessor(DataService.this, operation);
					break;
				case 3:
					processor = new UpdateProcessor(DataService.this, operation);
					break;
				case 4:
					processor = new DeleteProcessor(DataService.this, operation);
					break;
				case 5:
					processor = new UpdateFromArrayProcessor(DataService.this, operation);
					break;
				default:
					throw new UnsupportedOperationException("Niguedouille: not implemented");
			}
			DataRequest req = new DataRequest(operation, listener, processor);
			
			switch(operation.getPriority()) {
				case HIGH:
					highPriorityQueue.add(req);
					break;
				case MEDIUM:
					mediumPriorityQueue.add(req);
					break;
				case LOW:
					lowPriorityQueue.add(req);
					break;
				default:
					throw new UnsupportedOperationException("Niguedouille: not implemented");
			}
			
			// Starts work only when idle; otherwise the request waits until the running one's
			// operationFinished pulls it from its queue.
			if (currentDR == null) {
				currentDR = startNextRequest();
			}
		}
	}
}
