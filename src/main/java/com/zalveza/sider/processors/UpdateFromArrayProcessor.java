package com.zalveza.sider.processors;

import android.content.ContentValues;
import android.util.Log;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.models.User;

import java.util.Arrays;

/**
 * Processor to update: no webservice called, just update item in database with result.
 *
 */
public class UpdateFromArrayProcessor extends DataProcessor {

	private static final String TAG = UpdateFromArrayProcessor.class.getSimpleName();
			
	/**
	 * Constructor.
	 * 
	 * @param listener Listener to inform when operation is finished.
	 * @param operation Operation.
	 */
	public UpdateFromArrayProcessor(IDataProcessorListener listener, Operation operation) {
		super(listener, operation);
	}

	@Override
	protected User doInBackground(User... users) {
		
		String[] data = operation.getEntityAsArray();
		Database database = operation.getDatabase();
		// No webservice is called, and the operation's database must be non-null here. A null
		// ContentValues is only logged and nothing is written.
		ContentValues values = database.createContentValuesFromArray(data);
		if (values == null) {
			Log.w(TAG, "Unable to update: " + Arrays.toString(data));
		}
		else {
			database.insertOrUpdate(values);
		}
		
		// Returns no user, so onPostExecute receives null; the listener is still notified.
		return null;
	}

}
