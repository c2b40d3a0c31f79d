package com.norlezo;

import android.graphics.Bitmap;

import com.norlezo.devices.BioMiniBase.FingerState;
import com.norlezo.devices.BioMiniBase.TemplateData;

/**
 * Implemented by the app: receives the captures of a sensor.
 */
public interface ICaptureResponder {
	/**
	 * @return false to get {@link #onCapture} as well
	 */
	boolean onCaptureEx(Object device, Bitmap image, TemplateData template, FingerState state);

	/**
	 * Called only when onCaptureEx returns false.
	 */
	void onCapture(Object device, FingerState state);

	void onCaptureError(Object context, int errorCode, String message);
}
