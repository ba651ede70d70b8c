/*
 * Callbacks a capture handler needs from its host: camera manager, viewfinder access and redraw,
 * decode results and a message handler.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

public interface CaptureActivityHandlerDelegate {

 CameraManager getCameraManager();
 
 void drawViewfinder();
 void handleDecode(Result result, Bitmap barcode);
 ViewfinderView getViewfinderView();
 Handler getHandler();
}
