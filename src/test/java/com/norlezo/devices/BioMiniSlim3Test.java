package com.norlezo.devices;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.garrovel.Idle;

import com.norlezo.ICaptureResponder;
import com.norlezo.android.BioMiniJni;
import com.norlezo.devices.BioMiniBase.CaptureOption;
import com.norlezo.devices.BioMiniBase.ErrorCode;
import com.norlezo.devices.BioMiniBase.FingerState;
import com.norlezo.devices.BioMiniBase.TemplateData;
import com.norlezo.enums.Subcommand;
import com.norlezo.enums.Subcommand2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSlim3Sensor.class)
public class BioMiniSlim3Test {
	static final byte[] FINGER = new byte[400 * 500];
	/**
	 * the finger frame after preprocessing; the finger is on from the start, so it is also the
	 * background.
	 */
	static final byte[] PROCESSED = new byte[FINGER.length];
	static {
		for (int i = 0; i < FINGER.length; i++) {
			FINGER[i] = (byte) (i % 251);
		}
		BioMiniJni.GetPreprocessedImage(FINGER, FINGER, FINGER, PROCESSED, 1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
	}

	private Context _context;
	private UsbManager _usbManager;
	private BioMiniSlim3 _sensor;
	private final CaptureOption _option = new CaptureOption();
	private volatile Bitmap _image;
	private volatile TemplateData _template;
	private volatile int _captures;
	private volatile int _error;

	private final ICaptureResponder _responder = new ICaptureResponder() {
		public boolean onCaptureEx(Object device, Bitmap image, TemplateData template, FingerState state) {
			_image = image;
			_template = template;
			_captures++;
			return true;
		}

		public void onCapture(Object device, FingerState state) {
		}

		public void onCaptureError(Object context, int errorCode, String message) {
			_error = errorCode;
		}
	};

	@Before
	public void setUp() {
		_context = RuntimeEnvironment.getApplication();
		_usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
		_sensor = new BioMiniSlim3(_context);
	}

	private void activate() {
		UsbDevice device = ShadowSlim3Sensor.attach(_context, false, true);
		assertTrue(_sensor.activate(_usbManager, device, false));
	}

	private void captureOnce() {
		activate();
		ShadowSlim3Sensor.placeFinger(FINGER);
		assertTrue(_sensor.captureSingle(_option, _responder, false));
		Idle.until(() -> _image != null && !_sensor.isCapturing());
	}

	@Test
	public void activateSwitchesFactoryModeToUserModeAndFillsDeviceInfo() {
		UsbDevice device = ShadowSlim3Sensor.attach(_context, true, true);
		assertTrue(_sensor.activate(_usbManager, device, false));
		assertFalse(ShadowSlim3Sensor.isFactoryMode());
		assertEquals(Subcommand2.CDT_GET_DEV_MODE.value(), ShadowSlim3Sensor.received.get(0)[3]);
		assertEquals(Subcommand.CDT_STOP_FACTORY_MODE.value(), ShadowSlim3Sensor.received.get(1)[3]);
		assertEquals("BioMiniSlim3", _sensor.getDeviceInfo().deviceName);
		assertEquals(BioMiniBase.ScannerType.BIOMINI_SLIM3, _sensor.getDeviceInfo().scannerType);
	}

	@Test
	public void activateWithoutPermissionAsksForItAndReturnsFalse() {
		UsbDevice device = ShadowSlim3Sensor.attach(_context, true, false);
		assertFalse(_sensor.activate(_usbManager, device, false));
		assertTrue(ShadowSlim3Sensor.received.isEmpty());
	}

	@Test
	public void singleCaptureGivesImageTemplateAndRawImage() {
		_option.captureTemplate = true;
		captureOnce();
		assertEquals(400, _image.getWidth());
		assertEquals(500, _image.getHeight());
		assertEquals(0xFF000000 | 0x010101 * (PROCESSED[401] & 0xff), _image.getPixel(1, 1));
		assertEquals(64, _template.data.length);
		assertNotEquals("made from this capture, not the blank buffer", 0, _template.data[0]);
		assertArrayEquals(PROCESSED, _sensor.getCaptureImageAsRAW_8());
		byte[] last = ShadowSlim3Sensor.received.get(ShadowSlim3Sensor.received.size() - 1);
		assertEquals(Subcommand2.CCT_STOP.value(), last[3]);
	}

	@Test
	public void asyncCaptureWithoutTemplate() {
		activate();
		ShadowSlim3Sensor.placeFinger(FINGER);
		assertTrue(_sensor.captureSingle(_option, _responder, true));
		Idle.until(() -> _image != null);
		assertNull(_template);
		assertEquals(1, _captures);
	}

	@Test
	public void rawImageOnlyBetweenCaptureAndClear() {
		assertNull(_sensor.getCaptureImageAsRAW_8());
		assertEquals(ErrorCode.ERR_NOT_CAPTURED, _sensor.getLastError());
		captureOnce();
		assertNotNull(_sensor.getCaptureImageAsRAW_8());
		assertTrue(_sensor.clearCaptureImageBuffer());
		assertNull(_sensor.getCaptureImageAsRAW_8());
		assertFalse(_sensor.clearCaptureImageBuffer());
	}

	@Test
	public void previewRunsUntilAborted() throws Exception {
		activate();
		assertEquals(ErrorCode.OK.value(), _sensor.startCapturing(_option, _responder));
		Idle.until(() -> _captures >= 3);
		assertEquals(ErrorCode.ERR_CAPTURE_RUNNING.value(), _sensor.startCapturing(_option, _responder));
		assertFalse(_sensor.captureSingle(_option, _responder, false));
		assertEquals(ErrorCode.ERR_CAPTURE_RUNNING.value(), _error);
		assertEquals(0, _sensor.abortCapturing());
		Idle.until(() -> !_sensor.isCapturing());
		int sent = ShadowSlim3Sensor.received.size();
		assertEquals(Subcommand2.CCT_STOP.value(), ShadowSlim3Sensor.received.get(sent - 1)[3]);
		Thread.sleep(100);
		assertEquals(sent, ShadowSlim3Sensor.received.size());
	}

	@Test
	public void failedBackgroundFrameStopsTheCapture() {
		activate();
		ShadowSlim3Sensor.failFrames(true);
		_sensor.captureSingle(_option, _responder, false);
		assertFalse(_sensor.isCapturing());
		byte[] last = ShadowSlim3Sensor.received.get(ShadowSlim3Sensor.received.size() - 1);
		assertEquals(Subcommand2.CCT_STOP.value(), last[3]);
		ShadowSlim3Sensor.failFrames(false);
		ShadowSlim3Sensor.placeFinger(FINGER);
		assertTrue(_sensor.captureSingle(_option, _responder, false));
		Idle.until(() -> _image != null);
	}

	private static boolean processing() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().endsWith("$ImageProcessThread")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void abortedSingleCaptureEndsItsProcessThread() {
		activate();
		assertTrue(_sensor.captureSingle(_option, _responder, false));
		Idle.until(BioMiniSlim3Test::processing);
		_sensor.abortCapturing();
		Idle.until(() -> !_sensor.isCapturing() && !processing());
		assertEquals(0, _captures);
	}

	@Test
	public void iso19794_4Record() {
		assertNull(_sensor.getCaptureImageAs19794_4());
		captureOnce();
		byte[] record = _sensor.getCaptureImageAs19794_4();
		assertEquals(32 + 14 + FINGER.length, record.length);
		assertEquals("FIR\u0000010\u0000", new String(record, 0, 8));
		assertEquals(record.length, ((record[11] & 0xff) << 16) | ((record[12] & 0xff) << 8) | (record[13] & 0xff));
		assertEquals(400, ((record[41] & 0xff) << 8) | (record[42] & 0xff));
		assertEquals(500, ((record[43] & 0xff) << 8) | (record[44] & 0xff));
		assertEquals(PROCESSED[0], record[46]);
		assertEquals(PROCESSED[PROCESSED.length - 1], record[record.length - 1]);
	}

	@Test
	public void rotateImageTurnsItBy180Degrees() {
		captureOnce();
		_sensor.rotateImage();
		byte[] rotated = _sensor.getCaptureImageAsRAW_8();
		assertEquals(PROCESSED[PROCESSED.length - 1], rotated[0]);
		assertEquals(PROCESSED[0], rotated[rotated.length - 1]);
	}

	@Test
	public void missingOperationsAreNotSupported() {
		assertFalse(_sensor.isAwake());
		assertFalse(_sensor.wakeUp());
		assertFalse(_sensor.hibernate());
		assertEquals(ErrorCode.ERR_NOT_SUPPORTED, _sensor.getLastError());
		assertEquals(ErrorCode.ERR_NOT_SUPPORTED.value(), _sensor.captureAuto(_option, _responder));
		assertFalse(_sensor.activate(_usbManager, ShadowSlim3Sensor.attach(_context, false, true), true));
	}
}
