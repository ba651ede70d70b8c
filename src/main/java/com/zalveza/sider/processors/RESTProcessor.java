package com.zalveza.sider.processors;

import android.util.Log;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.databases.DatabaseException;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.WebserviceCall;
import com.zalveza.sider.network.WebserviceCallResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that helps to process REST methods. Centralize logics for:
 * - calling webservice and parsing JSON response
 * - writing result in database
 * - populate operation in case listener need to get result.
 * 
 */
public abstract class RESTProcessor extends DataProcessor {

	/** Tag for logging. */
	private static final String TAG = RESTProcessor.class.getSimpleName();

	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param operation Operation that is needed to be handled.
	 */
	public RESTProcessor(IDataProcessorListener listener, Operation operation) {
		super(listener, operation);
	}

	/**
	 * Depending on the needs, return references to the different possible webservices (create entity, update entity, get collection...)
	 * @param operation Operation containing data to build the webservice.
	 * @return Webservice.
	 */
	protected abstract WebserviceCall getWebservice(Operation operation);

	/**
	 * @param operation Operation containing data to be stored.
	 * @param database Database to write in.
	 */
	protected abstract void markOperationInDatabase(Operation operation, Database database, User currentUser);
	
	/**
	 * @param response Webservice response.
	 * @param database Database to write in.
	 * @param operation Operation to be updated on web service response.
	 * @param user The user concerned by this operation.
	 * @throws JSONException if an exception occurs while parsing JSON.
	 */
	protected abstract void insertInDatabase(JSONObject response, Database database, Operation operation, User user) throws JSONException;

	/**
	 * Populate the operation with data from the webservice response.
	 * @param operation Operation to be updated.
	 * @param response Webservice response.
	 * @throws JSONException if an exception occurs while parsing JSON.
	 */
	protected abstract void populateOperationFromResponse(Operation operation, JSONObject response) throws JSONException;

	/**
	 * Populate the operation with data from the database.
	 * @param operation Operation to be updated.
	 * @param database Database to read in.
	 * @param user The user concerned by this operation.
	 * @return true if populated.
	 * @throws DatabaseException 
	 */
	protected abstract boolean populateOperationFromDatabase(Operation operation, Database database, User user) throws DatabaseException;

	/**
	 * @param operation Operation containing data to be stored.
	 * @param database Database to write in.
	 */
	protected abstract void setOperationFinishedWithSuccessInDatabase(Operation operation, Database database, User currentUser);
	
	
	/**
	 * Calls the webservice in background and stores its result.
	 */
	@Override
	protected User doInBackground(User... users) {
		
		// Helper to store data in sqLite when needed (synchronous).
		Database database = operation.getDatabase();
		
		// Only the first user is used. Null or empty varargs mean no user, and subclasses then
		// pass a null clientId.
		User user = null;
		if ((users != null) && (users.length != 0)) {
			user = users[0];
		}
		
		// mark operation in database
		if (database != null) {
			// The mark step precedes the network call, so the row records the pending operation
			// even if the call fails.
			markOperationInDatabase(operation, database, user);
		}
		
		// contact webservice, get response and parse it.
		operation.setCode(0);
		// Result codes set below: 0 ok, 1 call threw or gave no response, 2 JSON could not be
		// parsed, 3 HTTP error or database write failed, 4 unauthorized.
		WebserviceCall wsCall = getWebservice(operation);
		WebserviceCallResponse response = null;
		JSONObject jsonObject = null;
		try {
			// On an exception, response stays null and the else branch below sets code 1 and
			// success false.
			response = wsCall.executeCall(user);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception while calling WS", e);
			operation.setCode(1);
			operation.setException(e);
			operation.setMessage(e.getMessage());
		}
		
		if (response != null) {
			try {
				// A non-JSON body sets code 2 but processing continues with jsonObject null, so
				// status handling still runs.
				jsonObject = new JSONObject(response.getResponse());
				operation.setData(jsonObject);
			}
			catch (JSONException e) {
				Log.e(TAG, "Exception while parsing response", e);
				operation.setCode(2);
				operation.setMessage(e.getMessage());
			}

			int httpReturnCode = response.getStatusCode();
			String reason = response.getReason();

			// 401 skips every database step: no manageResponseIfNeeded, no insert, no read-back.
			if (httpReturnCode == 401) { // token has probably expired.
				Log.w(TAG, "Unauthorized: token probably expired: " + reason);
				operation.setSuccess(false);
				operation.setCode(4);
				operation.setMessage(reason);
			}
			else {
				// Any status of 400 or above sets code 3. The database steps below still run, so
				// subclasses can react to the error.
				if (httpReturnCode >= 400) {
					Log.w(TAG, "WSCall did not finish well: " + httpReturnCode + ": " + reason);
					operation.setCode(3);
					operation.setMessage(reason);
				}
				else if (httpReturnCode >= 500) {
					operation.setCode(3);
					operation.setMessage(reason);
				}
				else if (jsonObject != null) {
					// A 2xx body that could not be parsed keeps code 2 and is no success.
					operation.setCode(0);
					operation.setSuccess(response != null);
				}

				// manage response with HTTP error code if any
				if (database != null) {
					// Runs before insertInDatabase, so a subclass can act on the status before any
					// write (GetEntityProcessor deletes on 404).
					manageResponseIfNeeded(operation, database, httpReturnCode);
				}
				
				// no database: entity will be built with data directly, instead of being clean as select from a database (handles some null values) 
				if (database == null) {
					Resource res = null;
					try {
						// Without a database, the entity is built from the raw JSON as an instance
						// of the class the operation names. That class needs an accessible
						// no-argument constructor.
						res = (Resource) Class.forName(operation.getClassName()).newInstance();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					res.buildWithData(jsonObject);
					operation.setEntity(res);
				}
				else {
					// database: write entity
					if (jsonObject != null) {
						try {
							// This also runs for HTTP error statuses; DeleteProcessor reads the
							// backend error code here.
							insertInDatabase(jsonObject, database, operation, user);
						}
						catch (JSONException e) {
							Log.e(TAG, "Exception while writing response in database", e);
							operation.setCode(3);
							operation.setMessage(e.getMessage());
							operation.setData(jsonObject); // reset object
						}
					}
					
					// get the entity from the database where it has been inserted just before.
					// Do this, instead of directly feeding Operation with the result of the webservice call, because the data returned may not
					// include all the data stored in the backend.
					try {
						// Success is set from whether the database read-back found data.
						boolean existingData = populateOperationFromDatabase(operation, database, user);
						operation.setSuccess(existingData);
					} catch (DatabaseException e) {
						Log.e(TAG, "Database exception while fetching from the database", e);
						operation.setSuccess(false);
					}
					
					// populate operation with data from JSON (if any)
					if (jsonObject != null) {
						try {
							// Runs after the read-back, so a paginated response's count replaces
							// the database count set in populateOperationFromDatabase.
							populateOperationFromResponse(operation, jsonObject);
						}
						catch (JSONException e) {
							Log.e(TAG, "Exception while populating operation from response", e);
							operation.setCode(2);
							operation.setMessage(e.getMessage());
							operation.setData(jsonObject); // reset object
						}
					}
				}
			}
		}
		else {
			// Reached when the call threw or returned no response.
			operation.setCode(1);
			operation.setSuccess(false);
		}
		
		return user;
	}

	/**
	 * @see com.zalveza.sider.processors.DataProcessor#onPostExecute()
	 */
	@Override
	protected void onPostExecute(User queriedUser) {
		super.onPostExecute(queriedUser);
		
		// Only a run that succeeded with code 0 marks entities up to date. The listener was
		// already notified by super.
		if ((operation.isSuccess()) && (operation.getCode() == 0)) {
			// Helper to store data in sqLite when needed (synchronous).
			Database database = operation.getDatabase();
			
			// mark operation with success in database
			if (database != null) {
				setOperationFinishedWithSuccessInDatabase(operation, database, queriedUser);
			}
		}
	}
	
	/**
	 * Manage body response and for managing POJO instantiation depending on ws code return. 
	 * @param operation Operation.
	 * @param database Database.
	 * @param httpReturnCode Return value.
	 */
	protected void manageResponseIfNeeded(Operation operation, Database database, int httpReturnCode) {
		// nothing
	}
}
