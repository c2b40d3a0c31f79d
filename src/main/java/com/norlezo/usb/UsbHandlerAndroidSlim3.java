package com.norlezo.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * Bulk transfers to and from the Slim 3 sensor.
 */
public class UsbHandlerAndroidSlim3 {
	final int BULK_CHUNK_SIZE = 16384;
	final int READ_TIMEOUT = 1000;

	UsbDeviceConnection _connection;
	UsbEndpoint _endpointIn;
	UsbEndpoint _endpointOut;

	/**
	 * Opens the device, claims its first interface and finds its bulk endpoints.
	 */
	public UsbHandlerAndroidSlim3(UsbManager usbManager, UsbDevice usbDevice) {
		// openDevice gives null without USB permission for the device.
		_connection = usbManager.openDevice(usbDevice);
		UsbInterface usbInterface = usbDevice.getInterface(0);
		// force = true detaches a kernel driver that holds the interface.
		_connection.claimInterface(usbInterface, true);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			// The last bulk endpoint of each direction wins. One stays null if the interface has
			// none in that direction.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				_endpointIn = endpoint;
			} else {
				_endpointOut = endpoint;
			}
		}
	}

	public int bulkOut(byte[] data, int length, int timeout) {
		return _connection.bulkTransfer(_endpointOut, data, length, timeout);
	}

	/**
	 * @return the bytes of one read, null when nothing came
	 */
	public byte[] bulkInOnce(int length) {
		byte[] buf = new byte[length];
		// A timeout or error gives a negative count, so null. Zero bytes also give null.
		int read = _connection.bulkTransfer(_endpointIn, buf, length, READ_TIMEOUT);
		return read > 0 ? Arrays.copyOf(buf, read) : null;
	}

	/**
	 * @return size bytes read in bulk chunks, null when a read fails first
	 */
	public byte[] bulkInImage(int size, int timeout) {
		byte[] image = new byte[size];
		int offset = 0;
		while (offset < size) {
			// Each transfer reads at most BULK_CHUNK_SIZE bytes at offset, e.g. 40000 bytes come
			// as 16384, 16384 and 7232.
			int read = _connection.bulkTransfer(_endpointIn, image, offset, Math.min(BULK_CHUNK_SIZE, size - offset), timeout);
			// A zero or negative count drops what was read so far.
			if (read <= 0) {
				return null;
			}
			offset += read;
		}
		return image;
	}
}
