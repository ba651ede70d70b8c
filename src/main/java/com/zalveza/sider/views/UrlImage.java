package com.zalveza.sider.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UrlImage extends ImageView {
	private static final String TAG = UrlImage.class.getSimpleName();
	
	/** Image cache. **/
	protected SoftReference<BitmapDrawable> drawable;
	
	/** Task for downloading images. **/
	private DownloadImageTask dowloadTask;

	private String filename = "";
	
	public UrlImage(Context context) {
		super(context);
		init(context);
	}

	public UrlImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UrlImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initialize image view.
	 */
	public void init(Context context) {
		setScaleType(ScaleType.FIT_XY);
		dowloadTask = new DownloadImageTask();
	}
	
	/**
	 * Clean the cached downloaded image.
	 */
	public void cleanCache() {
		dowloadTask.clearCache();
	}
	
	/**
	 * Clean image view.
	 */
	public void cleanUrlImage() {
		// An AsyncTask instance runs only once, so a fresh task is needed before getImg can
		// download again; clearing drawable lets it try. The earlier task is cancelled, so its
		// image is neither kept nor shown.
		dowloadTask.cancel(false);
		dowloadTask = new DownloadImageTask();
		drawable = null;
	}
	
	/**
	 * Download image from url. The cache is used.
	 * 
	 * @param url
	 *            The url of the image.
	 */
	public void getImg(String url) {
		getImg(url, true);
	}

	/**
	 * Download image from url. You can clean the cache before.
	 * 
	 * @param url
	 *            The url of the image.
	 * @param cache
	 *            Use cache if true.
	 */
	public void getImg(String url, boolean cache) {
		if (drawable == null && dowloadTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The task takes only strings, so the cache flag travels as "true" or "false" and is
			// parsed back in doInBackground.
			String[] params = { url, Boolean.toString(cache) };
			dowloadTask.execute(params);
		} else {
			if (drawable != null) {
				// The soft reference may have been cleared by the collector, in which case get()
				// returns null.
				setImageDrawable(drawable.get());
			}
		}
	}

	/**
	 * Downloading thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {
		public void clearCache() {
			Context context = getContext();
			// Deletes only the file of the most recent download.
			if (context.getFileStreamPath(filename).exists()) {
					context.deleteFile(filename);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				boolean cache = Boolean.parseBoolean(params[1]);

				String fullFilename = url.getFile();
				// The cache file is named by the last path segment, e.g. "/img/a/logo.png" gives
				// "logo.png", so URLs ending alike share one file.
				filename = fullFilename.substring(fullFilename.lastIndexOf('/') + 1);
				Context context = getContext();
				// Download when no cached file exists or caching is off; otherwise the stored file
				// is decoded.
				if ((!context.getFileStreamPath(filename).exists()) || !cache) {
					// Open a connection on the URL, and write the content locally
					URLConnection conn = url.openConnection();
					conn.connect();
					try (InputStream is = new BufferedInputStream(conn.getInputStream());
							OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
						byte data[] = new byte[1024];
						int count;
						while ((count = is.read(data)) != -1) {
							os.write(data, 0, count);
						}
						os.flush();
					}
				}
				try (InputStream in = context.openFileInput(filename)) {
					BitmapDrawable image = new BitmapDrawable(getResources(), in);
					if (!isCancelled())
						drawable = new SoftReference<BitmapDrawable>(image);
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			} 

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// drawable stays null if the download failed, since errors are only logged; the view
			// then shows no image rather than the previous one.
			setImageDrawable(drawable != null ? drawable.get() : null);
		}
	}
}
