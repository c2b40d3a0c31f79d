/*
 * Drives a USB fingerprint scanner with 400 × 500 single-byte pixels through the Android USB host
 * API. It sends 512-byte command packets and reads image frames in pairs of an N and an A frame.
 * activate must succeed first: it stores the UsbManager and device, builds the USB handler and
 * leaves factory mode, and every later command goes through that handler. A capture call reads a
 * background frame pair on the caller's thread, then starts a producer thread that keeps reading
 * frame pairs into a one-slot queue and a consumer thread that preprocesses them natively and
 * reports them to the responder. Single capture ends on the first frame pair judged a held finger
 * and keeps its image in m_ImageLast for the export methods, while preview reports the frames it
 * takes until abort or timeout.
 */
package com.norlezo.devices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.norlezo.ICaptureResponder;
import com.norlezo.android.BioMiniJni;
import com.norlezo.enums.Command;
import com.norlezo.enums.CommandType;
import com.norlezo.enums.Subcommand;
import com.norlezo.enums.Subcommand2;
import com.norlezo.usb.CommandPacketHandler;
import com.norlezo.usb.UsbHandlerAndroidSlim3;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class BioMiniSlim3 extends BioMiniBase {
	protected ICaptureResponder _responder;
	protected UsbManager _usbManager;
	UsbHandlerAndroidSlim3 _usbHandler;
	protected UsbDevice _usbDevice;
	protected Context _context;
	protected String _errMsg;
	
	
	final String TAG = "BioMiniSlim3";
	/**
	 * Action of the broadcast PendingIntent that activate hands to requestPermission when the app
	 * lacks access to the device.
	 */
	final String ACTION_USB_PERMISSION = "com.norlezo.USB_PERMISSION";
	
	/**
	 * Raw frame geometry: 400 × 500 at one byte per pixel gives 200000 bytes, the size of the
	 * frame buffers, the bulk size and the image size reported here.
	 */
	final int SLIM3_RAWIMAGE_WIDTH = 400;
	final int SLIM3_RAWIMAGE_HEIGHT = 500;
	final int SLIM3_BULK_FRAME_SIZE = SLIM3_RAWIMAGE_WIDTH * SLIM3_RAWIMAGE_HEIGHT;
	final int SLIM3_RAW_IMG_SIZE = SLIM3_RAWIMAGE_WIDTH * SLIM3_RAWIMAGE_HEIGHT;
	
	final int SLIML_RAWIMAGE_WIDTH = 1240;
	final int SLIML_RAWIMAGE_HEIGHT = 422;
	
	final int SLIML_RAWIMAGE_WIDTH_LOW = 640;
	final int SLIML_RAWIMAGE_HEIGHT_LOW = 408;
	
	final int SLIML_IMAGE_WIDTH_D = 433;
	final int SLIML_IMAGE_HEIGHT_D = 300;
	
	final int SLIML_IMAGE_WIDTH_C = 300;
	final int SLIML_IMAGE_HEIGHT_C = 400;
	
	final int SLIML_IMAGE_WIDTH = 300;
	final int SLIML_IMAGE_HEIGHT = 433;
	
	final int SLIML_BULK_IMAGE_WIDTH = 1024;
	final int SLIML_BULK_IMAGE_HEIGHT = 512;
	
	final int SLIML_BULK_FRAME_SIZE = SLIML_BULK_IMAGE_WIDTH * SLIML_BULK_IMAGE_HEIGHT ; 
	final int SLIML_BULK_FRAME_SIZE_LOW = SLIML_RAWIMAGE_WIDTH_LOW * SLIML_RAWIMAGE_HEIGHT_LOW ; 
	
	/**
	 * Selects the producer thread that captureFrameStart launches: preview runs
	 * PreviewCaptureThread, single runs ImageCaptureThread.
	 */
	final int CAPTURE_MODE_PREVIEW = 0;
	final int CAPTURE_MODE_SINGLE = 1;
	/**
	 * Set by _startCapturing and _captureSingle, and cleared when a producer leaves its loop or
	 * when the background read fails; startCapturing and captureSingle refuse to start while it is
	 * true.
	 */
	protected boolean _isCapturing = false;
	/**
	 * Loop flags shared between threads: the capture flags are cleared by _abortCapturing or by
	 * the producer itself, and each process flag is cleared by its producer once no more frames
	 * come.
	 */
	protected boolean _continueCaptureThread = false;
	protected boolean _continueProcessThread = false;
	protected boolean _continuePreviewCaptureThread = false;
	protected boolean _continuePreviewProcessThread = false;
	/**
	 * Bitmaps shared with the native compensation call; frames carry no finger flag here, and an
	 * ImageInfo reports a finger only when a capture thread sets FingerOnCount.
	 */
	byte[] _imageBufferBg = new byte[523280];
	/**
	 * Background frame set by captureFrameStart and passed as the first argument of every
	 * GetPreprocessedImage call of the current capture.
	 */
	byte[] _imageBg = new byte[SLIM3_BULK_FRAME_SIZE];
	
	/**
	 * Hand-off between the producer and consumer threads; the constructor sets its size to 1.
	 */
	protected ImageQueue _imageQueue;
	

	/**
	 * Last processed image, overwritten by the process threads and read by rotateImage,
	 * getCaptureImageAs19794_4 and getCaptureImageAsRAW_8.
	 */
	private byte[] m_ImageLast = new byte[SLIM3_RAW_IMG_SIZE];
	/**
	 * Only clearCaptureImageBuffer touches it, filling it with 0xFF.
	 */
	private final byte[] m_ImageIntermediate = new byte[SLIM3_RAW_IMG_SIZE];
	
	/**
	 * Wall-clock start, in milliseconds, of the latest captureFrameStart.
	 */
	protected long m_Start;
	
	/**
	 * One N/A frame pair with its headers and millisecond timestamps: start before the N read,
	 * recvN and recvA after each read, finish after preprocessing; no is the pair's index within
	 * its producer run.
	 */
	public class ImageInfo {
		public CommandPacketHandler.FrameInfo FrameInfoN;
		public CommandPacketHandler.FrameInfo FrameInfoA;
		public byte[] ImageN;
		public byte[] ImageA;
		public int no;
		public long start;
		public long finish;
		public long recvN;
		public long recvA;
		public boolean FingerOnCount = false;
	}
	
	/**
	 * Bounded FIFO that drops its oldest entries to make room; offer, poll and clear are not
	 * synchronized themselves, so the capture threads call offer and poll inside
	 * synchronized(_imageQueue), the same monitor isEmpty uses.
	 */
	public class ImageQueue {
		private int _queueSize = 10;
		private Queue<ImageInfo> _queue = new LinkedList<ImageInfo>();
		
		public void setQueueSize(int queueSize) {
			_queueSize = queueSize;
		}
		
		/**
		 * With size 1, offering while a frame waits discards the waiting frame, so a slow consumer
		 * only ever sees the newest pair.
		 */
		public void offer(ImageInfo ii) {
			while (_queue.size() >= _queueSize) {
				_queue.poll();
			}
			_queue.offer(ii);
		}

		public ImageInfo poll() {
			return _queue.poll();
		}

		/**
		 * Synchronized so that a thread polling it in a loop sees what another thread offered.
		 */
		public synchronized boolean isEmpty() {
			return _queue.isEmpty();
		}
		
		public void clear() {
			_queue.clear();
		}
	}
	
	@Override
	protected void rotateImage() {

		int imageSize = getImageHeight() * getImageWidth();
		byte[] m_ImageTemp = new byte[imageSize];
		
		for(int i=0; i<imageSize; i++) {
			m_ImageTemp[i] = m_ImageLast[getImageHeight() * getImageWidth() - 1 - i];	
		}
		
		System.arraycopy(m_ImageTemp, 0, m_ImageLast, 0, getImageHeight() * getImageWidth());
		
	}

	@Override
	public byte[] getCaptureImageAs19794_4() {
		
		// In this class isCaptured is set only by the single-capture thread, and it is cleared by
		// each new capture and by clearCaptureImageBuffer.
		if (!isCaptured) { 
			m_LastError = ErrorCode.ERR_NOT_CAPTURED; 
			return null; 
		}
		
		if(getImageWidth() <= 0 || getImageHeight() <= 0) { 
			m_LastError = ErrorCode.ERR_NOT_INITIALIZED; 
			return null; 
		}
		
		// The output gets the raw size plus 1024 bytes of room, 201024 for 400 × 500; the native
		// encoder writes the encoded length to outImageSize[0], and only that many bytes are
		// copied out.
		byte[] outImage = new byte[getImageWidth() * getImageHeight() + 1024];
		
		int[] outImageSize = new int[4];
		int nWidth = getImageWidth();
		int nHeight = getImageHeight();
		
		int res = BioMiniJniCommon.GetCaptureImageBufferTo197944ImageBuffer(m_ImageLast, nWidth, nHeight, outImage, outImageSize);
		// m_LastError takes the native result on success and failure alike.
		m_LastError = ErrorCode.fromInt(res);
		
		if(res == ErrorCode.OK.value()) {
			LogD("19794_4 encoding successful : " + outImageSize[0]);
			byte[] p19794_4Image = new byte[outImageSize[0]];
			System.arraycopy(outImage, 0, p19794_4Image, 0, outImageSize[0]);
			return p19794_4Image;
		} else {
			Log.e(TAG, "19794_4 encoding failed");
			return null;
		}
		
	}

	/**
	 * The context is kept for the permission PendingIntent; a queue of size 1 keeps only the
	 * newest frame pair.
	 */
	public BioMiniSlim3(Context context) {
		_context = context;
		_imageQueue = new ImageQueue();
		_imageQueue.setQueueSize(1);
	}

	@Override
	public synchronized void captured() {
		notify();
	}
	
	/**
	 * Power control is not offered: isAwake, wakeUp and hibernate each set ERR_NOT_SUPPORTED and
	 * return false.
	 */
	@Override
	public boolean isAwake() {
		m_LastError = ErrorCode.ERR_NOT_SUPPORTED;
		return false;
	}

	@Override
	public boolean wakeUp() {
		m_LastError = ErrorCode.ERR_NOT_SUPPORTED;
		return false;
	}

	@Override
	public boolean hibernate() {
		m_LastError = ErrorCode.ERR_NOT_SUPPORTED;
		return false;
	}

	@Override
	public int getImageWidth() {
		return SLIM3_RAWIMAGE_WIDTH;
	}

	@Override
	public int getImageHeight() {
		return SLIM3_RAWIMAGE_HEIGHT;
	}

	@Override
	public int getMaxBulkSize() {
		return SLIM3_BULK_FRAME_SIZE;
	}

	@Override
	public boolean isCapturing() {
		return _isCapturing;
	}

	@Override
	public int captureAuto(CaptureOption opt, ICaptureResponder callback) {
		m_LastError = ErrorCode.ERR_NOT_SUPPORTED;
		return ErrorCode.ERR_NOT_SUPPORTED.value();
	}

	@Override
	public byte[] getCapturedBuffer(ImageOptions options) {
		return null;
	}

	@Override
	public boolean clearCaptureImageBuffer() {
		if(isCaptured) {
			Arrays.fill( this.m_ImageIntermediate, 0, SLIM3_RAW_IMG_SIZE, (byte) 0xFF );
			isCaptured = false;
			LogD("set isCaptured false(UFA_ClearCaptureImageBuffer)");
			return true;
		}
		return false;		
	}

	@Override
	public byte[] getCaptureImageAsRAW_8() {
		if(!isCaptured) {
			m_LastError = ErrorCode.ERR_NOT_CAPTURED;
			return null;
		}

		// Returns the internal buffer itself, so a later capture overwrites what the caller holds;
		// callers that keep it must copy it.
		return m_ImageLast;
		
	}

	@Override
	public boolean isOnDestroying() {
		return false;
	}

	@Override
	public int Setting(int pid) {
		mDeviceInfo.deviceName = "BioMiniSlim3";
		mDeviceInfo.deviceSN = "N/A";
		mDeviceInfo.versionSDK = BASE_VERSION;
		mDeviceInfo.scannerType = ScannerType.BIOMINI_SLIM3;
		return 1;
	}

	@Override
	public boolean activate(Object appContext, Object deviceContext, Object bUsbLibusb) {
		if ((Boolean) bUsbLibusb) {
			m_LastError = ErrorCode.ERR_NOT_SUPPORTED;
			Log.d(TAG, "LibUsb is not supproted by BioMini Slim 3.");
			return false;
		}
		
		_usbManager = (UsbManager) appContext;
		_usbDevice = (UsbDevice) deviceContext;
		
		// Without permission a request is started and false returned; nothing here waits for the
		// broadcast, so the caller must call activate again once access is granted.
		if (!_usbManager.hasPermission(_usbDevice)) {
			PendingIntent pi = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
			_usbManager.requestPermission(_usbDevice, pi);
			return false;
		}
		
		// The handler must exist before checkDeviceMode, which sends commands through it; the
		// 10000 ms m_TimeOut set below bounds each preview run.
		_usbHandler = new UsbHandlerAndroidSlim3(_usbManager, _usbDevice);

		checkDeviceMode();
		
		Setting(getProductId());
		m_TimeOut = TimeUnit.SECONDS.toMillis(10);
		
		return true;
	}
	
	/**
	 * Leaves factory mode if the device reports it; any other result of getDeviceMode leaves the
	 * mode as it is.
	 */
	private void checkDeviceMode() {
		if (_usbHandler != null) {
			int deviceMode = getDeviceMode();
			Log.d(TAG, "Current Device Mode = "
					+ (deviceMode == Subcommand.CDT_START_FACTORY_MODE.value() ? "Factory" : "User")
					+ "(" + deviceMode + ")");
			
			if (deviceMode == Subcommand.CDT_START_FACTORY_MODE.value()) {
				int res = setDeviceMode(1);
				Log.d(TAG, "setDeviceMode result = " + res);
			}
		}
	}

	@Override
	boolean onCapture(ICaptureResponder responder, byte[] image, int width, int height, boolean bFinger) {
		if (responder != null) {
			FingerState state = new FingerState(bFinger);
			Bitmap capturedImage = null;
			TemplateData capturedTemplate = null;
			
			if (mCurrentCaptureOption != null && mCurrentCaptureOption.captureImage) {
				capturedImage = util.toBitmap(image, width, height);
			}
			
			if (mCurrentCaptureOption != null && (mCurrentCaptureOption.extractParam.captureTemplate || mCurrentCaptureOption.captureTemplate)) {
				capturedTemplate = extractTemplate();
			}
			
			if (!responder.onCaptureEx(this, capturedImage, capturedTemplate, state)) {
				responder.onCapture(this, state);
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int startCapturing(CaptureOption opt, final ICaptureResponder responder) {
		if (_isCapturing) {
			return ErrorCode.ERR_CAPTURE_RUNNING.value();
		}
			
		mCurrentCaptureOption = opt;
		_responder = responder;
	
		return _startCapturing().value();
	}

	@Override
	public int abortCapturing() {
		// Only clears the loop flags; the producer stops at its next check and then stops the
		// device and its consumer.
		return _abortCapturing().value();
	}

	@Override
	public boolean captureSingle(final CaptureOption opt, final ICaptureResponder responder, boolean fasync) {
		if (_isCapturing) {
			responder.onCaptureError(responder, ErrorCode.ERR_CAPTURE_RUNNING.value(), "Capture is running.");
			return false;
		}
		
		mCurrentCaptureOption = opt;
		_responder = responder;
		
		if (fasync) {
			Runnable captureObj = new Runnable() {
				public void run() {
					_captureSingle(opt, responder);
				}
			};
			
			new Thread(captureObj).start();
			
			return true;
		} else {
			return _captureSingle(opt, responder) == ErrorCode.OK;
		}
	}
	
	/**
	 * captureFrameStart runs on the calling thread, so the background frame reads block the caller
	 * before the preview threads exist.
	 */
	public ErrorCode _startCapturing() {
		_isCapturing = true;
		
		isCaptured = false;
		
		Log.d("=====Test", "TimeOut = " + m_TimeOut);
		
		captureFrameStart(CAPTURE_MODE_PREVIEW);
		
		return ErrorCode.OK;
	}
	
	public ErrorCode _abortCapturing() {
		// Clearing the flags does not interrupt a read in progress; a producer finishes its
		// current frame pair first.
		_continueCaptureThread = false;
		_continuePreviewCaptureThread = false;
		
		return ErrorCode.OK;
	}
	
	public ErrorCode _captureSingle(CaptureOption opt, final ICaptureResponder responder) {	
		_isCapturing = true;

		isCaptured = false;
		
		captureFrameStart(CAPTURE_MODE_SINGLE);
			
		return ErrorCode.OK;
	}
	
	/**
	 * Sends the get-mode query, waits 100 ms and reads one 512-byte reply. Returns -1 with no
	 * reply, -2 when the reply does not echo the request, -3 when the device reports an error;
	 * otherwise byte 6 picks the mode, 1 meaning user mode, reported as CDT_STOP_FACTORY_MODE, and
	 * anything else factory mode.
	 */
	private int getDeviceMode() {
		
		CommandPacketHandler cph = new CommandPacketHandler();
		cph.reportID = 0;
		cph.commandType = CommandType.PAC_CMD.value();
		cph.command = Command.CMT_DEVICE_CTRL.value();
		cph.subcommand = Subcommand2.CDT_GET_DEV_MODE.value();
		
		byte[] buf = cph.toByteArray(512);
		_usbHandler.bulkOut(buf, 512, 1000);
		SystemClock.sleep(100);
		final byte[] recvBuf = _usbHandler.bulkInOnce(512);
		CommandPacketHandler rcph = new CommandPacketHandler();
		if (recvBuf == null) {
			return -1;
		} else {
			rcph.readByteArray(recvBuf);
		}
		// the reply echoes the request with the response bit flipped in its command type
		if (cph.commandType != (rcph.commandType ^ 0xffffff80) ||
			cph.command != rcph.command ||
			cph.subcommand != rcph.subcommand)
		{
			return -2;
		}
		
		if (rcph.error != 0) {
			return -3;
		}
		
		if (recvBuf[6] == 1) {
			return Subcommand.CDT_STOP_FACTORY_MODE.value();
		} else {
			return Subcommand.CDT_START_FACTORY_MODE.value();
		}
		
	}
	
	/**
	 * Only mode 1 sends a request, to stop factory mode, with a 5000 ms send timeout and a 1 s
	 * wait before reading; it returns -1 with no reply, -2 on a mismatched echo, else the device's
	 * error code, 0 meaning success. Every other mode returns -1.
	 */
	private int setDeviceMode(int mode) {
		
		CommandPacketHandler cph = new CommandPacketHandler();
		cph.reportID = 0;
		cph.commandType = CommandType.PAC_CMD.value();
		cph.command = Command.CMT_DEVICE_CTRL.value();
		if (mode == 0)
			cph.subcommand = Subcommand.CDT_START_FACTORY_MODE.value();
		if (mode == 1) {
			cph.subcommand = Subcommand.CDT_STOP_FACTORY_MODE.value();
			
			byte[] buf = cph.toByteArray(512);
			_usbHandler.bulkOut(buf, 512, 5000);
			
			SystemClock.sleep(1000);	
			
			final byte[] recvBuf = _usbHandler.bulkInOnce(512);
			CommandPacketHandler rcph = new CommandPacketHandler();
			if (recvBuf == null) {
				return -1;
			} else {
				rcph.readByteArray(recvBuf);
				
				if (cph.commandType != (rcph.commandType ^ 0xffffff80) ||
					cph.command != rcph.command ||
					cph.subcommand != rcph.subcommand)
				{
					return -2;
				} else {
					return rcph.error;
				}
			}
		} 
		else {
			return -1;
		}
	}
	
	/**
	 * Starts the device's continuous capture loop; returns -1 on a missing or empty reply, -2 on a
	 * mismatched echo, else the device's error code.
	 */
	private int startCapture() {
		
		CommandPacketHandler cph = new CommandPacketHandler();
		cph.reportID = 0;
		cph.commandType = CommandType.PAC_CMD.value();
		cph.command = Command.CMT_CAPTURE.value();
		cph.subcommand = Subcommand2.CCT_LOOP.value();
		
		byte[] buf = cph.toByteArray(512);
		_usbHandler.bulkOut(buf, 512, 1000);
		final byte[] recvBuf = _usbHandler.bulkInOnce(512);
		
		if (recvBuf == null || recvBuf.length <= 0)
			return -1;
		
		CommandPacketHandler rcph = new CommandPacketHandler();
		rcph.readByteArray(recvBuf);
		if (cph.commandType != (rcph.commandType ^ 0xffffff80) ||
			cph.command != rcph.command ||
			cph.subcommand != rcph.subcommand)
		{
			return -2;
		}
		
		return rcph.error;
	}
	
	/**
	 * Ends the loop started by startCapture, with the same result codes; each producer calls it
	 * once its frame loop ends.
	 */
	private int stopCapture() {
		
		CommandPacketHandler cph = new CommandPacketHandler();
		cph.reportID = 0;
		cph.commandType = CommandType.PAC_CMD.value();
		cph.command = Command.CMT_CAPTURE.value();
		cph.subcommand = Subcommand2.CCT_STOP.value();
		
		byte[] buf = cph.toByteArray(512);
		_usbHandler.bulkOut(buf, 512, 1000);
		final byte[] recvBuf = _usbHandler.bulkInOnce(512);
		
		if (recvBuf == null || recvBuf.length <= 0)
			return -1;
		
		CommandPacketHandler rcph = new CommandPacketHandler();
		rcph.readByteArray(recvBuf);
		if (cph.commandType != (rcph.commandType ^ 0xffffff80) ||
			cph.command != rcph.command ||
			cph.subcommand != rcph.subcommand)
		{
			return -2;
		}
		
		return rcph.error;
	}
	
	
	private int captureFrameStart(int captureMode) {

		m_Start = System.currentTimeMillis();
		
		// Clearing first keeps a pair left from an earlier run away from the new consumer.
		_imageQueue.clear();
		
		byte[] imgBg = new byte[SLIM3_BULK_FRAME_SIZE];
		CommandPacketHandler.FrameInfo fi = (new CommandPacketHandler()).new FrameInfo();

		startCapture();
	
		// On a failed background read the device loop is stopped and _isCapturing cleared so a new
		// capture can start; no thread is launched.
		if( captureBG(imgBg, fi) != 0){
			stopCapture();
			_isCapturing = false;
			return -1;
		}
		
		// fi holds the N frame's header, since captureBG fills it only from the N read. If the
		// sensor already flags a finger, the background goes through BKCompensateSelf2D with
		// _imageBufferBg into a fresh buffer; otherwise the raw N frame becomes _imageBg
		// unchanged.
		if (fi.frameDevInfo.fingerOn == 1) {
			byte[] temp = new byte[SLIM3_BULK_FRAME_SIZE];
			byte[] temp2 = Arrays.copyOf(imgBg, SLIM3_BULK_FRAME_SIZE);
			BioMiniJni.BKCompensateSelf2D(temp2, _imageBufferBg, temp, SLIM3_RAWIMAGE_WIDTH, SLIM3_RAWIMAGE_HEIGHT);
			System.arraycopy(temp, 0, _imageBg, 0, SLIM3_BULK_FRAME_SIZE);

		} else {
			System.arraycopy(imgBg, 0, _imageBg, 0, SLIM3_BULK_FRAME_SIZE);
		}
		
		if (CAPTURE_MODE_PREVIEW == captureMode)
		{
			Thread previewThread = new Thread(new PreviewCaptureThread());
			previewThread.start();
		} 
		
		if (CAPTURE_MODE_SINGLE == captureMode)
		{
			Thread captureThread = new Thread(new ImageCaptureThread());
			captureThread.start();
		}
	
		return 1;
	}
	
	
	/**
	 * Reads one N frame into imgBg and fi, then one A frame into a local buffer that is discarded,
	 * only its result counting. Returns the first nonzero result, or 0 when both reads succeed.
	 */
	int captureBG(byte[] imgBg, CommandPacketHandler.FrameInfo fi) {
		int res = captureFrame(Subcommand.MDR_FRAME_TYPE_N.value(), imgBg, fi);
		if (res != 0) {
			return res;
		}
		CommandPacketHandler.FrameInfo fia = (new CommandPacketHandler()).new FrameInfo();
		byte[] imgBgA = new byte[SLIM3_BULK_FRAME_SIZE];
		return captureFrame(Subcommand.MDR_FRAME_TYPE_A.value(), imgBgA, fia);
	}

	
	int captureFrame(int frameType, byte[] img, CommandPacketHandler.FrameInfo fi) {
		
		CommandPacketHandler cph = new CommandPacketHandler();
		cph.reportID = 0;
		cph.commandType = CommandType.PAC_CMD.value();
		cph.command = Command.CMT_RECEIVE_DATA.value();
		// The low byte is the bulk-image subcommand and the high byte the frame type: frameType
		// 0x01 lands in bits 8–15, and any bits of frameType above the low 8 are masked off.
		cph.subcommand = 0x00ff & (Subcommand.DBI_MDR_BULK_IMAGE.value()) | (0xff00 & (frameType << 8));
		
		byte[] buf = cph.toByteArray(512);
		// The request goes out with a 5000 ms timeout and the 512-byte header reply is read right
		// after.
		_usbHandler.bulkOut(buf, 512, 5000);
		final byte[] recvBuf = _usbHandler.bulkInOnce(512);
		
		if(recvBuf == null){
			return -1;
		}
		
		CommandPacketHandler rcph = new CommandPacketHandler();
		rcph.readByteArray(recvBuf);
		if (cph.commandType != (rcph.commandType ^ 0xffffff80) ||
			cph.command != rcph.command ||
			cph.subcommand != rcph.subcommand)
		{
			return -2;
		}
		
		if (rcph.error != 0) {
			return -3;
		}
		
		// Header fields are copied into the caller's FrameInfo one by one, because callers read
		// the object they passed in.
		fi.dataSize = rcph.frameInfo.dataSize;
		fi.width = rcph.frameInfo.width;
		fi.height = rcph.frameInfo.height;

		fi.frameDevInfo.marker[0] = rcph.frameInfo.frameDevInfo.marker[0];
		fi.frameDevInfo.marker[1] = rcph.frameInfo.frameDevInfo.marker[1];
		fi.frameDevInfo.seqNo = rcph.frameInfo.frameDevInfo.seqNo;
		fi.frameDevInfo.timeStamp = rcph.frameInfo.frameDevInfo.timeStamp;
		fi.frameDevInfo.frameType = rcph.frameInfo.frameDevInfo.frameType;
		fi.frameDevInfo.exposure = rcph.frameInfo.frameDevInfo.exposure;
		fi.frameDevInfo.gain = rcph.frameInfo.frameDevInfo.gain;
		fi.frameDevInfo.touchOn = rcph.frameInfo.frameDevInfo.touchOn;
		fi.frameDevInfo.fingerOn = rcph.frameInfo.frameDevInfo.fingerOn;
		fi.frameDevInfo.reserved = rcph.frameInfo.frameDevInfo.reserved;

		fi.frameInfoLen = rcph.frameInfo.frameInfoLen;
				
		// Image bytes follow the header as a separate read of dataSize bytes with a 1000 ms
		// timeout.
		byte[] imgTemp = _usbHandler.bulkInImage(rcph.frameInfo.dataSize, 1000);
		
		if(imgTemp != null) {
			// Copies the smallest of dataSize, bytes received and img.length: dataSize 200000 with
			// 150000 received fills only the first 150000 bytes. A null or short read still
			// returns 0 and leaves the rest of img as it was, which is zeros for the fresh buffers
			// callers pass.
			int copyLen = Math.min(rcph.frameInfo.dataSize, Math.min(imgTemp.length, img.length));
			if (copyLen > 0) {
				System.arraycopy(imgTemp, 0, img, 0, copyLen);
			}
		}

		return 0;
	}
	
	/**
	 * Single-capture producer: reads N/A frame pairs until a finger is held, a read fails or the
	 * capture is aborted, with no time limit.
	 */
	class ImageCaptureThread implements Runnable {
		
		int countA=0; 
		int countN=0;
		/**
		 * Indexed by m_nSensitivity, which must be 0 to 7.
		 */
		int[] pCountS6 = {5, 4, 4, 3, 3, 3, 2, 2};
		int[] pVarS6 = {200, 180, 160, 140, 120, 100, 80, 60};
		
		@Override
		public void run() {
			int i=0, fingerOnCount = 0;
			
			_continueCaptureThread = true;
			// set before the process thread starts, so that a capture ending at once still stops it
			_continueProcessThread = true;

			Thread processThread = new Thread(new ImageProcessThread());
			processThread.start();
			
			while (_continueCaptureThread) {
				byte[] imgN = new byte[SLIM3_BULK_FRAME_SIZE];
				CommandPacketHandler.FrameInfo fiN = (new CommandPacketHandler()).new FrameInfo();
				byte[] imgA = new byte[SLIM3_BULK_FRAME_SIZE];
				CommandPacketHandler.FrameInfo fiA = (new CommandPacketHandler()).new FrameInfo();
				ImageInfo ii = new ImageInfo();
				
				ii.no = i++;
				ii.start = System.currentTimeMillis();
				int res = captureFrame(Subcommand.MDR_FRAME_TYPE_N.value(), imgN, fiN);
				// A failed read ends the run without a finger, and the process thread is then
				// stopped after the loop.
				if (res != 0) {
					break;
				}
				
				ii.recvN = System.currentTimeMillis();
				res = captureFrame(Subcommand.MDR_FRAME_TYPE_A.value(), imgA, fiA);
				if (res != 0) {
					break;
				}
				ii.recvA = System.currentTimeMillis();
				
				// Only the A frame's flag counts, and a single frame without a finger resets the
				// run to zero.
				if( fiA.frameDevInfo.fingerOn == 1){
					fingerOnCount++;
				}
				else{
					fingerOnCount = 0 ;
				}
				
				ii.ImageN = imgN;
				ii.FrameInfoN = fiN;
				ii.ImageA = imgA;
				ii.FrameInfoA = fiA;

				// a finger counts as placed once it has been seen on enough consecutive frames
				if(fingerOnCount > (pCountS6[m_nSensitivity]+2) ){
					// With sensitivity 0 the limit is 5 + 2, so the 8th consecutive finger frame
					// sets this; with sensitivity 7 it is 2 + 2, so the 5th does.
					ii.FingerOnCount = true;
					isCaptured = true;
					// Ending the loop makes this the last pair offered, so the one-slot queue
					// cannot drop it.
					_continueCaptureThread = false;
				}
				else
					ii.FingerOnCount = false;

				// offered only once marked, so the process thread never takes the finger frame unmarked
				synchronized(_imageQueue) {
					_imageQueue.offer(ii);
				}
			}
			
			stopCapture();
			// without a finger frame the process thread has nothing to end on, so it is stopped here
			if (!isCaptured) {
				_continueProcessThread = false;
			}
			// _isCapturing is cleared last, after the device loop is stopped, so a new capture
			// cannot start while this one still talks to the device.
			_isCapturing = false;
			
			
		}
		
	}
	
	/**
	 * Consumer for single capture: it polls continuously (no waiting) and ends after the first
	 * frame marked as a finger placement, whose preprocessed image is copied into m_ImageLast, or
	 * when the capture thread ends without one.
	 */
	class ImageProcessThread implements Runnable {
		@Override
		public void run() {
			// imgPrev keeps the previous N frame for the correlation check.
			byte[] imgPrev = new byte[SLIM3_BULK_FRAME_SIZE];
			boolean hasPrev = false;

			// Spins without sleeping while the queue is empty.
			while (_continueProcessThread && (_imageQueue != null)) {
				if (_imageQueue.isEmpty()) {
					continue;
				}
				
				ImageInfo ii = null;
				
				synchronized (_imageQueue) {
					ii = _imageQueue.poll();
				}

				if (ii == null) {
					continue;
				}
				
				int result=0;
				boolean fingeron = ii.FingerOnCount;
   
				// The first frame is compared with itself and later ones with the previous N
				// frame, with 60 passed to the check; a result of 1 lets the A frame join the
				// preprocessing below.
				if (!hasPrev) {
					result = BioMiniJni.CheckCorrelation(ii.ImageN, ii.ImageN, 60);
				} else {
    				result = BioMiniJni.CheckCorrelation(imgPrev, ii.ImageN, 60);
				}
				
				// imgPrev is updated for every frame, finger or not.
				System.arraycopy(ii.ImageN, 0, imgPrev, 0, SLIM3_BULK_FRAME_SIZE);
				hasPrev = true;

				byte[] imgTemp = new byte[SLIM3_BULK_FRAME_SIZE];
				
				// Three parameter sets: a finger with a matching previous frame uses N and A, a
				// finger without a match uses N twice, and no finger passes zeros for the first
				// five numeric arguments.
				if (fingeron && (result == 1)) {
					BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageA, imgTemp, 1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
				} else if (fingeron) {
					BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
				} else {
					BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 0, 0, 0, 0, 0, 200, 64);
				}

				// Frames without a finger are preprocessed but neither reported nor copied; only
				// the finger frame ends this thread.
				ii.finish = System.currentTimeMillis();
				
				if (fingeron) {
					// copied first: onCapture extracts the template from the last captured image
					System.arraycopy(imgTemp, 0, m_ImageLast, 0, imgTemp.length);
					
					onCapture(_responder, imgTemp, getImageWidth(), getImageHeight(), true);
					
					_continueProcessThread = false;
					break;
				}
				
			}
		}
	
	}

	/**
	 * Preview producer: reads N/A frame pairs until a read fails, abort clears its flag, or
	 * m_TimeOut, 10000 ms after activate, passes since the loop started.
	 */
	class PreviewCaptureThread implements Runnable {

		@Override
		public void run() {
			
			int res;
			int i=0;

			// The consumer starts before the flag below is set; PreviewProcessThread sets its own
			// flag when it runs.
			Thread processThread = new Thread(new PreviewProcessThread());
			processThread.start();
			
			_continuePreviewCaptureThread = true;
			long start = System.currentTimeMillis();
			int fingerOnCount = 0;

			while(true) {
				byte[] imgN = new byte[SLIM3_BULK_FRAME_SIZE];
				CommandPacketHandler.FrameInfo fiN = (new CommandPacketHandler()).new FrameInfo();
				byte[] imgA = new byte[SLIM3_BULK_FRAME_SIZE];
				CommandPacketHandler.FrameInfo fiA = (new CommandPacketHandler()).new FrameInfo();
				ImageInfo ii = new ImageInfo();
				
				ii.no = i++;
				ii.start = System.currentTimeMillis();
				res = captureFrame(Subcommand.MDR_FRAME_TYPE_N.value(), imgN, fiN);
				if (res != 0) {
					break;
				}
				ii.recvN = System.currentTimeMillis();
				res = captureFrame(Subcommand.MDR_FRAME_TYPE_A.value(), imgA, fiA);
				if (res != 0) {
					break;
				}
				ii.recvA = System.currentTimeMillis();
								
				if( fiA.frameDevInfo.fingerOn == 1){
					fingerOnCount++;
				}
				else{
					fingerOnCount = 0;
				}
				// Unlike single capture, one finger frame is enough to mark a pair.
				ii.FingerOnCount = fingerOnCount > 0;
				
				ii.ImageN = imgN;
				ii.FrameInfoN = fiN;
				ii.ImageA = imgA;
				ii.FrameInfoA = fiA;

				synchronized(_imageQueue) {
					_imageQueue.offer(ii);
				}
				
				long finish = System.currentTimeMillis();
				
				// Abort and timeout are checked only after a pair is offered, so an abort still
				// lets the pair in progress through.
				if(!_continuePreviewCaptureThread || ((finish - start) >= m_TimeOut)) {
					break;
				}
				
			}

			
			stopCapture();
			// If the consumer has not yet polled the last offered pair, clearing its flag here
			// leaves that pair unprocessed.
			_continuePreviewProcessThread = false;
			_isCapturing = false;
		}
		
	}

	
	/**
	 * Preview consumer: preprocesses each pair it polls with the same three parameter sets as
	 * ImageProcessThread and reports every one, finger or not.
	 */
	class PreviewProcessThread implements Runnable {

		@Override
		public void run() {
			_continuePreviewProcessThread = true;
			
			byte[] imgPrev = new byte[SLIM3_BULK_FRAME_SIZE];
			boolean hasPrev = false;
			
			// Busy-waits on an empty queue until the producer clears the flag.
			while(_continuePreviewProcessThread && (_imageQueue != null)) {
				
				if (_imageQueue.isEmpty()) {
					continue;
				}
				
				ImageInfo ii = null;
				synchronized(_imageQueue) {
					ii = _imageQueue.poll();	
				}
				
				if (ii == null) {
					continue;
				}
				
				int result=0; 
				boolean fingeron = ii.FingerOnCount;
   
				if (!hasPrev) {
					result = BioMiniJni.CheckCorrelation(ii.ImageN, ii.ImageN, 60);
				} else {
					result = BioMiniJni.CheckCorrelation(imgPrev, ii.ImageN, 60);
				}
				
				System.arraycopy(ii.ImageN, 0, imgPrev, 0, SLIM3_BULK_FRAME_SIZE);
				hasPrev = true;

				byte[] imgTemp = new byte[SLIM3_BULK_FRAME_SIZE];
				
				if (fingeron && (result == 1)) {
					BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageA, imgTemp, 1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
				} else if (fingeron) {
					BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
				} else {
					BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 0, 0, 0, 0, 0, 200, 64);
				}

				ii.finish = System.currentTimeMillis();

				// Every polled preview frame is reported with the sensor's finger flag and copied into
				// m_ImageLast.
				onCapture(_responder, imgTemp, getImageWidth(), getImageHeight(), fingeron);
				
				System.arraycopy(imgTemp, 0, m_ImageLast, 0, imgTemp.length);
				
			}
		}
		
	}

		
}
