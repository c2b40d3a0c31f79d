/*
 * Runs BioMiniSlim3 under Robolectric, with ShadowSlim3Sensor registered through Robolectric's
 * Config annotation rather than the serial port Config. The sensor is activated on a UsbManager
 * from the application context. A synthetic ring pattern is placed as the finger, and one capture
 * is requested with a template. The responder prints the sizes and sets a flag; once that flag is
 * set and the sensor stops reporting a capture, the raw and ISO 19794-4 images are read.
 */
package com.norlezo;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;

import cn.com.garrovel.Idle;

import com.norlezo.devices.BioMiniBase.CaptureOption;
import com.norlezo.devices.BioMiniBase.FingerState;
import com.norlezo.devices.BioMiniBase.TemplateData;
import com.norlezo.devices.BioMiniSlim3;
import com.norlezo.devices.ShadowSlim3Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Activates the Slim 3 sensor stand-in, captures once with a finger on it, and prints the image
 * size and the ISO/IEC 19794-4 record's length.
 * Run: mvn -q test -Dtest=FingerprintExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSlim3Sensor.class)
public class FingerprintExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		BioMiniSlim3 sensor = new BioMiniSlim3(context);
		System.out.println("activate: " + sensor.activate(usbManager, ShadowSlim3Sensor.attach(context, true, true), false)
				+ ", " + sensor.getDeviceInfo().deviceName);

		byte[] finger = new byte[ShadowSlim3Sensor.WIDTH * ShadowSlim3Sensor.HEIGHT];
		for (int y = 0; y < ShadowSlim3Sensor.HEIGHT; y++) {
			for (int x = 0; x < ShadowSlim3Sensor.WIDTH; x++) {
				// Rings centred on x 200, y 250: brightness 128 + 100·sin(r/3) spans 28 to 228 and
				// repeats every 2π·3 ≈ 18.8 pixels. At the centre, r = 0 gives 128, which the byte
				// cast stores as -128 (0x80).
				double r = Math.hypot(x - 200, y - 250);
				finger[y * ShadowSlim3Sensor.WIDTH + x] = (byte) (128 + 100 * Math.sin(r / 3));
			}
		}
		ShadowSlim3Sensor.placeFinger(finger);

		boolean[] done = {false};
		CaptureOption option = new CaptureOption();
		option.captureTemplate = true;
		sensor.captureSingle(option, new ICaptureResponder() {
			public boolean onCaptureEx(Object device, Bitmap image, TemplateData template, FingerState state) {
				System.out.println("captured: " + image.getWidth() + "x" + image.getHeight() + ", template "
						+ template.data.length + " bytes, finger " + state.isFingerExist);
				done[0] = true;
				return true;
			}

			public void onCapture(Object device, FingerState state) {
			}

			public void onCaptureError(Object context, int errorCode, String message) {
				System.out.println("capture error " + errorCode + ": " + message);
				done[0] = true;
			}
		}, false);
		// Waiting also on !isCapturing keeps the image getters below from running while the sensor
		// still reports a capture in progress.
		Idle.until(() -> done[0] && !sensor.isCapturing());
		System.out.println("raw image: " + sensor.getCaptureImageAsRAW_8().length + " bytes");
		System.out.println("ISO 19794-4 record: " + sensor.getCaptureImageAs19794_4().length + " bytes");
	}
}
