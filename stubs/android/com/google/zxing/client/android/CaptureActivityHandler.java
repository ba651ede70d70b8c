/*
 * Stand-in for zxing's Android CaptureActivityHandler (not served by any package registry): takes
 * a frame from the camera, decodes it with zxing core and hands the result to the delegate's
 * handleDecode; a frame with no barcode is tried again a little later.
 */
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

public final class CaptureActivityHandler extends Handler {

	private static final int DECODE = 1;
	private static final long RETRY_DELAY = 500;

	private final CaptureActivityHandlerDelegate delegate;
	private final CameraManager cameraManager;
	private final MultiFormatReader reader = new MultiFormatReader();

	public CaptureActivityHandler(CaptureActivityHandlerDelegate delegate, CameraManager cameraManager) {
		// Frames are decoded on the main looper here, while zxing's own handler decodes on a
		// separate decode thread that quitSynchronously joins.
		super(Looper.getMainLooper());
		this.delegate = delegate;
		this.cameraManager = cameraManager;
		delegate.drawViewfinder();
		sendEmptyMessage(DECODE);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what != DECODE) {
			return;
		}
		LuminanceSource frame = cameraManager.takeFrame();
		if (frame != null) {
			try {
				Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(frame)));
				delegate.handleDecode(result, null);
				return;
			} catch (ReaderException e) {
				// no barcode in this frame
			} finally {
				reader.reset();
			}
		}
		sendEmptyMessageDelayed(DECODE, RETRY_DELAY);
	}

	public void quitSynchronously() {
		removeMessages(DECODE);
	}
}
