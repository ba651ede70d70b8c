/*
 * Stand-in for zxing's Android camera.CameraManager (not served by any package registry). The
 * camera is a device, so this one is a stand-in camera: its frame is the picture file that the
 * system property "sider.camera.frame" names, read as grey levels for the decoder.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraManager {

	public static final String FRAME_SETTING = "sider.camera.frame";

	/**
	 * The context is ignored here, unlike zxing's CameraManager, which keeps it to set up the
	 * device camera.
	 */
	public CameraManager(Context context) {
	}

	/**
	 * The current frame, or null when the camera sees no picture.
	 */
	public LuminanceSource takeFrame() {
		String path = System.getProperty(FRAME_SETTING);
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(new File(path));
			if (image == null) {
				return null;
			}
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			return new RGBLuminanceSource(width, height, pixels);
		} catch (IOException e) {
			return null;
		}
	}
}
