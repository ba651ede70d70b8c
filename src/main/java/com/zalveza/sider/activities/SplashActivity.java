/*
 * Shows the splash layout, makes sure the local INSEE database is filled, then opens the root menu
 * after a fixed delay. When the database is empty, onResume loads the bundled insee.csv in a
 * background task. Only after that does it schedule the switch, try an automatic login from saved
 * credentials and start three update service actions; otherwise it does these steps at once. The
 * pending switch is cancelled on pause and on Back and scheduled again on each resume, so leaving
 * the screen stops it.
 */
package com.zalveza.sider.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.zalveza.sider.R;
import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.services.UpdateDataService;
import com.zalveza.sider.utils.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This activity is shown while the application is loading or while it is doing
 * (one-time) initialization.
 */
public class SplashActivity extends Activity implements IProviderListener {

	/**
	 * Milliseconds between closeSplashscreen and the switch to the root menu.
	 */
	private static final long SPLASH_DELAY = 3000;
	/**
	 * At most one switch is pending, because closeSplashscreen cancels any earlier timer before
	 * scheduling a new one.
	 */
	private Timer timer = null;
	private static final String TAG = SplashActivity.class.getSimpleName();
	private UserProvider userProvider = null;

	/**
	 * Cancel the timer when it is not necessary anymore (app is already
	 * started!) or when app is going to be destroyed.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back cancels the pending switch before the default handling, so the root menu is not
		// started after the splash is left.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelTimer();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final InseeDatabase database = InseeDatabase.getInstance(this);

		// The CSV import runs off the main thread. The follow-up steps wait for it in
		// onPostExecute, which runs on the main thread.
		if (database.isEmpty()) {
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Log.d(TAG, "Populate db with content of INSEE file");
					final long start = System.currentTimeMillis();
					try {
						final InputStream is = getAssets().open("insee.csv");
						final InputStreamReader isr = new InputStreamReader(is);
						final CSVReader reader = new CSVReader(isr);
						database.bulkInsertFromCSV(reader);
						reader.close();
						isr.close();
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "Exception while inserting INSEE data", e);
					}
					Log.d(TAG, "Bulk insert done in: "
							+ (System.currentTimeMillis() - start) + " millis");
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					closeSplashscreen();
					autoLoginUser();
					startDatabasesSynchronization();
				}
			};
			task.execute();
		} else {
			closeSplashscreen();
			autoLoginUser();
			startDatabasesSynchronization();
		}
	}

	private void closeSplashscreen() {
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's own thread; startHome starts the root menu and finishes the
				// splash.
				startHome();
			}
		}, SPLASH_DELAY);		
	}
	
	/**
	 * Auto-login needs both a saved email and a saved account; the password and client id are
	 * passed as stored, even if they are null.
	 */
	private void autoLoginUser() {
		userProvider = new UserProvider(this, this);
		final String email = userProvider.getSavedUserEmail();
		if (email != null) {
			final String password = userProvider.getSavedUserPassword();
			final String account = userProvider.getSavedUserAccount();
			if (account != null) {
				final String clientId = userProvider.getSavedUserClientId();
				userProvider.setUser(email, password, account, clientId);
			}
		}
		
	}

	/**
	 * Each action value goes to UpdateDataService as its ACTION byte extra.
	 */
	private void startDatabasesSynchronization() {
		// start these 3 services in background to update
		// the locally stored data.
		startServiceForAction(UpdateDataService.ACTION__POPULATE_ARTICLES_DB);
		startServiceForAction(UpdateDataService.ACTION__UPDATE_ARTICLES_DB);
		startServiceForAction(UpdateDataService.ACTION__UPDATE_INSEE_DB);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume schedules the root menu again.
		cancelTimer();
		// userProvider stays null until autoLoginUser has run, for example when the screen pauses
		// during the CSV import.
		if(userProvider != null) {
			userProvider.cancel();
		}
	}

	private void startServiceForAction(byte serviceAction) {
		final Intent i = new Intent(this, UpdateDataService.class);
		i.putExtra(UpdateDataService.ACTION, serviceAction);
		startService(i);
	}

	/**
	 * Start the root menu activity and close the splash screen.
	 */
	private void startHome() {
		// finish removes the splash from the back stack, so Back from the root menu does not
		// return here.
		startActivity(RootMenuActivity.newInstance(this));
		finish();
	}

	@Override
	public void providerStarted(DataProvider provider) {
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code,
			Exception e, String message, JSONObject json) {
		// A failed auto-login is only logged; the scheduled switch to the root menu still happens.
		Log.w(TAG, "Can not autolog user: " + code + ": " + message);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void providerFinishedWithSuccess(DataProvider provider,
			Resource resource, int code, Exception e, String message,
			JSONObject json) {
		Log.d(TAG, "User auto logged in");
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider,
			List<? extends Resource> resources, int code, Exception e,
			String message, JSONObject json, int count, int page, int perPage) {
	}
	
}
