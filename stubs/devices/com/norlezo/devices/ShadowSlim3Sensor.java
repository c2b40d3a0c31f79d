/*
 * Stand-in for the Slim 3 USB fingerprint sensor: a Robolectric shadow of
 * UsbDeviceConnection (use it with @Config(shadows = ShadowSlim3Sensor.class)) that answers each
 * packet as the sensor does. Replies echo the request with bit 7 of the command type set and
 * error 0 (a device error on receive-data requests while failFrames is set); get-device-mode
 * answers factory or user mode at byte 6; a receive-data request gets the frame info (400 x 500,
 * fingerOn on A frames while a finger is placed) and the 200000 image bytes: the placed finger's
 * image, or a blank frame.
 */
package com.norlezo.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.norlezo.enums.Command;
import com.norlezo.enums.Subcommand;
import com.norlezo.enums.Subcommand2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class ShadowSlim3Sensor {
	public static final int WIDTH = 400;
	public static final int HEIGHT = 500;
	static final int PACKET_SIZE = 512;
	/**
	 * every packet received, in order.
	 */
	public static final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	private static boolean _factoryMode;
	private static byte[] _finger;
	private static boolean _failFrames;
	private static byte[] _pending = new byte[0];
	private static int _pendingPos;

	/**
	 * plugs a sensor in, in factory or user mode, with or without the app's permission.
	 */
	public static UsbDevice attach(Context context, boolean factoryMode, boolean permission) {
		synchronized (ShadowSlim3Sensor.class) {
			received.clear();
			_factoryMode = factoryMode;
			_finger = null;
			_failFrames = false;
			_pending = new byte[0];
		}
		UsbInterface usbInterface = new UsbInterface(0, 0, "Slim3", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "Slim3", 0x80, 50);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1000, 0x2000, 0, 0, 0, "stand-in",
				"Slim 3", "1.00", new UsbConfiguration[]{configuration}, "SN0001", false, false, false,
				false, false).build(new IUsbSerialReader.Default());
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/**
	 * places a finger with this 400 x 500 image; null lifts it.
	 */
	public static synchronized void placeFinger(byte[] image) {
		_finger = image;
	}

	/**
	 * while set, each receive-data request is answered with a device error and no frame.
	 */
	public static synchronized void failFrames(boolean fail) {
		_failFrames = fail;
	}

	public static synchronized boolean isFactoryMode() {
		return _factoryMode;
	}

	/**
	 * Always succeeds, whatever the interface or force; the real claimInterface returns false when
	 * the interface cannot be claimed.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (ShadowSlim3Sensor.class) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				byte[] packet = Arrays.copyOfRange(buffer, offset, offset + length);
				received.add(packet);
				answer(packet);
				return length;
			}
			// An IN transfer with no reply bytes left returns -1 at once and timeout is ignored,
			// whereas the real call waits up to timeout ms for data.
			int count = Math.min(length, _pending.length - _pendingPos);
			if (count <= 0) {
				return -1;
			}
			System.arraycopy(_pending, _pendingPos, buffer, offset, count);
			_pendingPos += count;
			return count;
		}
	}

	private static void answer(byte[] packet) {
		byte[] reply = new byte[PACKET_SIZE];
		System.arraycopy(packet, 0, reply, 0, 5);
		reply[1] |= 0x80;
		int subcommand = packet[3] & 0xff;
		if (packet[2] == Command.CMT_DEVICE_CTRL.value()) {
			if (subcommand == Subcommand2.CDT_GET_DEV_MODE.value()) {
				reply[6] = (byte) (_factoryMode ? 0 : 1);
			} else if (subcommand == Subcommand.CDT_STOP_FACTORY_MODE.value()) {
				_factoryMode = false;
			}
		} else if (packet[2] == Command.CMT_RECEIVE_DATA.value() && _failFrames) {
			reply[5] = 1;
		} else if (packet[2] == Command.CMT_RECEIVE_DATA.value()) {
			boolean fingerOn = _finger != null && packet[4] == Subcommand.MDR_FRAME_TYPE_A.value();
			putLittleEndian(reply, 6, 4, WIDTH * HEIGHT);
			putLittleEndian(reply, 10, 2, WIDTH);
			putLittleEndian(reply, 12, 2, HEIGHT);
			putLittleEndian(reply, 14, 2, 26);
			reply[24] = packet[4];
			putLittleEndian(reply, 25, 2, 100);
			reply[29] = (byte) (fingerOn ? 1 : 0);
			reply = Arrays.copyOf(reply, PACKET_SIZE + WIDTH * HEIGHT);
			if (_finger != null) {
				System.arraycopy(_finger, 0, reply, PACKET_SIZE, WIDTH * HEIGHT);
			} else {
				Arrays.fill(reply, PACKET_SIZE, reply.length, (byte) 0xFF);
			}
		}
		_pending = reply;
		_pendingPos = 0;
	}

	private static void putLittleEndian(byte[] data, int offset, int length, int value) {
		for (int i = 0; i < length; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
