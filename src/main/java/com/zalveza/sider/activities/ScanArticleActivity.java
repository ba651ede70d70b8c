/*
 * Runs a ZXing barcode capture. The CameraManager is made once in onCreate. A
 * CaptureActivityHandler is made on every resume and stopped synchronously on pause, so capture
 * only runs while the screen is in front. The handler calls back through the delegate methods to
 * get the camera, the viewfinder and itself, and it delivers a decode through handleDecode.
 * handleDecode ends the screen.
 */
package com.zalveza.sider.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.CaptureActivityHandlerDelegate;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.zalveza.sider.R;

/**
 * Scans an article's barcode with the camera. A decoded code goes back to the caller in the
 * "result" extra; back returns without one.
 */
public class ScanArticleActivity extends BaseActivity implements CaptureActivityHandlerDelegate {

	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		cameraManager = new CameraManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new handler each time, because onPause quits the one before.
		handler = new CaptureActivityHandler(this, cameraManager);
	}

	@Override
	protected void onPause() {
		// Quit before super.onPause so capture has stopped by the time the pause completes.
		handler.quitSynchronously();
		super.onPause();
	}

	@Override
	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		Intent data = new Intent();
		// The decoded text travels under "result"; in HomeTest it ends up in the home barcode
		// field.
		data.putExtra("result", result.getText());
		setResult(RESULT_OK, data);
		// Finishing on the first decode means each launch returns at most one code.
		finish();
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void setResultOnBack() {
		// An explicit cancel lets the caller tell back apart from a decode.
		setResult(RESULT_CANCELED);
	}
}
