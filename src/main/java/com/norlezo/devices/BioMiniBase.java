package com.norlezo.devices;

import android.graphics.Bitmap;
import android.util.Log;

import com.norlezo.ICaptureResponder;

import java.util.Arrays;

/**
 * Base of the fingerprint sensors: the operations an app calls, the state they share and the
 * types they take and return.
 */
public abstract class BioMiniBase {
	public static final String BASE_VERSION = "1.0.0";
	final String BASE_TAG = "BioMiniBase";
	/**
	 * extractTemplate hands the native call a buffer this large, then trims it to the size
	 * reported.
	 */
	final int MAX_TEMPLATE_SIZE = 1024;

	/**
	 * volatile, so a write on one thread is seen by another without a lock.
	 */
	protected volatile boolean isCaptured = false;
	/**
	 * extractTemplate overwrites this with every native result, OK included. It becomes null when
	 * the result matches no ErrorCode.
	 */
	protected ErrorCode m_LastError = ErrorCode.OK;
	/**
	 * how long a preview runs, ms.
	 */
	protected long m_TimeOut;
	/**
	 * 0 to 7: higher values need fewer frames with a finger on.
	 */
	protected int m_nSensitivity = 4;
	protected DeviceInfo mDeviceInfo = new DeviceInfo();
	protected CaptureOption mCurrentCaptureOption;
	protected ImageUtil util = new ImageUtil();

	public enum ErrorCode {
		OK(0),
		ERR_NOT_CAPTURED(1),
		ERR_NOT_INITIALIZED(2),
		ERR_NOT_SUPPORTED(3),
		ERR_CAPTURE_RUNNING(4);

		private final int _value;

		ErrorCode(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}

		/**
		 * @return the code of that value, null for an unknown value
		 */
		public static ErrorCode fromInt(int value) {
			// Returns null rather than throwing, so a caller must check before use.
			for (ErrorCode code : values()) {
				if (code._value == value) {
					return code;
				}
			}
			return null;
		}
	}

	public enum ScannerType {
		BIOMINI_SLIM3
	}

	public static class DeviceInfo {
		public String deviceName;
		public String deviceSN;
		public String versionSDK;
		public ScannerType scannerType;
	}

	public static class CaptureOption {
		public boolean captureImage = true;
		public boolean captureTemplate = false;
		public ExtractParam extractParam = new ExtractParam();

		public static class ExtractParam {
			public boolean captureTemplate = false;
		}
	}

	public static class ImageOptions {
	}

	public static class FingerState {
		public final boolean isFingerExist;

		public FingerState(boolean fingerExist) {
			isFingerExist = fingerExist;
		}
	}

	public static class TemplateData {
		public final byte[] data;

		public TemplateData(byte[] templateData) {
			data = templateData;
		}
	}

	public static class ImageUtil {
		/**
		 * an 8-bit grey image as an opaque bitmap.
		 */
		public Bitmap toBitmap(byte[] gray, int width, int height) {
			// gray needs at least width * height bytes, or the loop throws
			// ArrayIndexOutOfBoundsException. Extra bytes are ignored.
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				int g = gray[i] & 0xff;
				// The same grey goes into red, green and blue under alpha 0xff, e.g. g = 0x80
				// gives 0xFF808080.
				pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}
	}

	public ErrorCode getLastError() {
		return m_LastError;
	}

	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	void LogD(String msg) {
		Log.d(BASE_TAG, msg);
	}

	/**
	 * the USB product id handed to {@link #Setting(int)}; this base knows none, so 0.
	 */
	int getProductId() {
		return 0;
	}

	/**
	 * @return the template of the last captured image, null when there is none
	 */
	TemplateData extractTemplate() {
		// With no captured image this returns null and leaves m_LastError as it was.
		byte[] image = getCaptureImageAsRAW_8();
		if (image == null) {
			return null;
		}
		byte[] template = new byte[MAX_TEMPLATE_SIZE];
		int[] templateSize = new int[1];
		// templateSize[0] receives the number of bytes written into template.
		int res = BioMiniJniCommon.ExtractTemplate(image, getImageWidth(), getImageHeight(), template, templateSize);
		m_LastError = ErrorCode.fromInt(res);
		if (res != ErrorCode.OK.value()) {
			return null;
		}
		// Copying down to the reported length gives callers only the template's bytes.
		return new TemplateData(Arrays.copyOf(template, templateSize[0]));
	}

	/**
	 * turns the last captured image by 180 degrees.
	 */
	protected abstract void rotateImage();

	public abstract byte[] getCaptureImageAs19794_4();

	public abstract void captured();

	public abstract boolean isAwake();

	public abstract boolean wakeUp();

	public abstract boolean hibernate();

	public abstract int getImageWidth();

	public abstract int getImageHeight();

	public abstract int getMaxBulkSize();

	public abstract boolean isCapturing();

	public abstract int captureAuto(CaptureOption opt, ICaptureResponder callback);

	public abstract byte[] getCapturedBuffer(ImageOptions options);

	public abstract boolean clearCaptureImageBuffer();

	public abstract byte[] getCaptureImageAsRAW_8();

	public abstract boolean isOnDestroying();

	/**
	 * fills the device info.
	 */
	public abstract int Setting(int pid);

	/**
	 * @param appContext   the UsbManager
	 * @param deviceContext the UsbDevice
	 * @param bUsbLibusb   Boolean, true to go through libusb
	 */
	public abstract boolean activate(Object appContext, Object deviceContext, Object bUsbLibusb);

	abstract boolean onCapture(ICaptureResponder responder, byte[] image, int width, int height, boolean bFinger);

	public abstract int startCapturing(CaptureOption opt, ICaptureResponder responder);

	public abstract int abortCapturing();

	public abstract boolean captureSingle(CaptureOption opt, ICaptureResponder responder, boolean fasync);
}
