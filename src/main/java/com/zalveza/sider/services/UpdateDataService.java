/*
 * Handles intents on a background worker thread to fill or refresh local databases. The byte extra
 * under ACTION selects one of two jobs. One copies a bundled asset over an empty article database.
 * The other downloads a zip, unpacks its CSV files and sends each data row to DataService as a
 * low-priority type-5 operation. Operations reach DataService through a binder obtained with
 * bindService, and until the connection arrives they wait in pendingOperations. A download is
 * skipped when the server's last-modified time equals the one stored in shared preferences under
 * the file's URL, and the new time is stored only after every entry is processed.
 */
package com.zalveza.sider.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.databases.Database;
import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.processors.Operation;
import com.zalveza.sider.utils.CSVReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateDataService extends IntentService implements ServiceConnection {
	private static final String TAG = UpdateDataService.class.getSimpleName();
	private static final int BUFFER_SIZE = 1024;
	private static final boolean FORCE_UPDATE = false;
	
	public static final String ACTION = "com.zalveza.sider.action";
	public static final byte ACTION__POPULATE_ARTICLES_DB = 0;
	public static final byte ACTION__UPDATE_ARTICLES_DB = 2;
	public static final byte ACTION__UPDATE_INSEE_DB = 3;
	public static final byte ACTION__NONE = 4;
	
	private static final String PREFS_NAME = "sider-db-prefs";
	
	private static final String SOURCE__ARTICLES = "articles.db";
	
	/**
	 * Written by the connection callbacks on the main thread and read on the worker thread, hence
	 * volatile; it is null until connected and again after a disconnect or destroy.
	 */
	private volatile DataService.DataServiceBinder binder;
	private List<Operation> pendingOperations = new ArrayList<Operation>();

	public UpdateDataService() {
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Update started");
		
		// A missing extra defaults to ACTION__NONE, which falls into the default branch and
		// throws.
		switch (intent.getByteExtra(ACTION, ACTION__NONE)) {
			case ACTION__POPULATE_ARTICLES_DB:
				Log.d(TAG, "Populate articles database if empty");
				// Copies the packaged articles.db asset to the path Android uses for a database of
				// that name.
				populateWithCacheIfEmpty(ArticleDatabase.getInstance(this), SOURCE__ARTICLES, getDatabasePath(SOURCE__ARTICLES).getPath());
				break;
			case ACTION__UPDATE_ARTICLES_DB:
				Log.d(TAG, "Update articles database");
				synchronizeFromOnlineDBFile(ArticleDatabase.getInstance(this), "https://updates.example/updates/Articles-Appli.zip");
				break;
			case ACTION__UPDATE_INSEE_DB:
				Log.d(TAG, "Update INSEE database");
				synchronizeFromOnlineDBFile(InseeDatabase.getInstance(this), "https://updates.example/updates/insee.zip");
				break;
			default:
				throw new UnsupportedOperationException("Niguedouille: not implemented");
		}
		
		Log.d(TAG, "Update finished: stop the service");
	}

	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when a connection was made and is still held.
		if (binder != null) {
			unbindService(this);
			binder = null;
		}
	}
	
	/**
	 * Until the binder arrives, operations collect in pendingOperations and bindService is called
	 * again for each one. They are sent in order on connection. The worker thread adds to the list
	 * while the main thread drains it, so both hold the service's lock.
	 */
	private synchronized void startOperation(Operation operation) {
		if (binder == null) {
			pendingOperations.add(operation);
			bindService(new Intent(this, DataService.class), this, BIND_AUTO_CREATE);
		}
		else {
			binder.startOperation(operation, null);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(TAG, "Service disconnected");
		// Clearing the binder makes the next startOperation queue its operation and bind again.
		binder = null;
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder serviceBinder) {
		binder = (DataService.DataServiceBinder) serviceBinder;

		// Removes from the front, so operations reach DataService in the order they were queued.
		while(!pendingOperations.isEmpty()) {
			Operation operation = pendingOperations.remove(0);
			binder.startOperation(operation, null);
		}
	}
	
	private void populateWithCacheIfEmpty(Database database, String source, String destination) {
		// Nothing is copied when the database already has data, so repeating this action leaves
		// existing content in place.
		if (database.isEmpty()) {
			Log.d(TAG, "Database is empty, let's copy from: "+source);
			// the copy replaces the file, so no connection may stay open on the old one
			database.close();
			try (InputStream input = getAssets().open(source);
					OutputStream os = new FileOutputStream(destination)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int length;

				while ((length = input.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
			} catch (IOException e) {
				// A failed copy is only logged; the isEmpty check below then shows whether any
				// data arrived.
				Log.e(TAG, "IOException while copying: "+source, e);
			}
			
			Log.d(TAG, "Is database correctly copied: "+!database.isEmpty());
		}
		else {
			Log.d(TAG, "Database not empty, abort operation");
		}
	}

	private void synchronizeFromOnlineDBFile(Database database, String fileUrl) {
		long start = System.currentTimeMillis();
		try {
			Log.d(TAG, "Start download of: "+fileUrl);
			URL url = new URL(fileUrl);
			URLConnection connection = url.openConnection();
			connection.connect();
			// getContentLength gives -1 when the server sends no length, which the progress step
			// below turns into 0.
			int fileLength = connection.getContentLength();
			long lastModified = connection.getLastModified();
			
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Keyed by the file URL, so each source keeps its own timestamp; -1 means none is
			// stored yet, so the first run downloads.
			long previousLastModified = prefs.getLong(fileUrl, -1);
			
			// Any difference, newer or older, triggers a full reload; FORCE_UPDATE is false, so
			// only the timestamp decides.
			if (FORCE_UPDATE || lastModified != previousLastModified) {
				Log.d(TAG, "Database has been updated recently: "+lastModified+" vs "+previousLastModified);
			
				// Download file
				InputStream input = new BufferedInputStream(url.openStream());
				// The archive goes to private storage under the fixed name tmp.zip and is deleted
				// after unpacking.
				String zipped = "tmp.zip";
				OutputStream os = openFileOutput(zipped, MODE_PRIVATE);

				byte[] data = new byte[BUFFER_SIZE];
				long total = 0;
				int prevProgress = 0;
				int count, progress;
				while ((count = input.read(data)) != -1) {
						total += count;
						// Percentage of bytes received so far. For example, 51200 of 512000 bytes
						// gives 10, and a log line is written each time progress gains 10 points.
						// An unknown or zero length gives no progress.
						progress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
						if (progress >= prevProgress + 10) {
								prevProgress = progress;
								Log.d(TAG, "Download in progress: "+progress+"%");
						}

						os.write(data, 0, count);
				}

				os.flush();
				os.close();
				input.close();
				
				// Unzip and read
				FileInputStream fin = openFileInput(zipped);
				ZipInputStream zis = new ZipInputStream(fin);
				
				for(ZipEntry ze = zis.getNextEntry(); ze!=null; ze = zis.getNextEntry()){
						String unzipped = ze.getName();

						// Skips macOS resource folders, hidden entries and anything not ending in
						// .csv.
						if (unzipped.startsWith("__MACOSX") || unzipped.startsWith(".") || !unzipped.endsWith(".csv")) {
							Log.d(TAG, "Ignore invalid file: "+unzipped);
						}
						else {
							Log.d(TAG, "Unzipping: "+ze.getName());
							// The entry's own name, without any folder, becomes a file name in the
							// app's private files directory.
							unzipped = new File(unzipped).getName();
							OutputStream unzippedOs = openFileOutput(unzipped, MODE_PRIVATE);
							// Reads from a ZipInputStream stop at the end of the current entry, so
							// this loop copies one entry only.
							while ((count = zis.read(data)) != -1) {
								unzippedOs.write(data, 0, count);
							}

							zis.closeEntry();
							unzippedOs.close();

							Log.d(TAG, "Reading CSV from: "+unzipped);
							InputStream csvStream = openFileInput(unzipped);
							InputStreamReader isr = new InputStreamReader(csvStream);
							CSVReader reader = new CSVReader(isr);
							// The first CSV row is a header and is never sent.
							reader.readNext(); // skip header

							String[] next;
							Operation operation;
							while ((next = reader.readNext()) != null) {
								// Each row becomes its own type-5 operation, which DataService
								// maps to UpdateFromArrayProcessor, queued at low priority so
								// other requests are served first.
								operation = new Operation((byte) 5, Operation.Priority.LOW);
								operation.setEntityAsArray(next);
								operation.setDatabase(database);
								startOperation(operation);
								// Waits 500 ms after each row, so handing over a file of 1000 rows
								// takes at least 500 seconds.
								sleep();
							}
							reader.close();
							isr.close();
							csvStream.close();

              // The extracted CSV is removed once all its rows have been queued.
              deleteFile(unzipped);
						}
				}
				zis.close();
				deleteFile(zipped);
				
				// Update SharedPreferences
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(fileUrl, lastModified);
				editor.commit();
			}
			else {
				Log.d(TAG, "Database has not been updated recently, abort operation");
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException: "+fileUrl, e);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}
		// Logged on every path, including skipped and failed synchronizations.
		Log.d(TAG, "Synchronization done in: "+(System.currentTimeMillis() - start)+" millis");
	}

  /**
   * Pauses the worker thread for 500 ms; an interrupt is logged and ends the pause early.
   */
  public void sleep() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      Log.e(TAG, "Can't sleep! I gonna OutOfMem!", e);
    }
  }
}
