package com.norlezo.enums;

/**
 * Command of a packet (byte 2).
 */
public enum Command {
	CMT_DEVICE_CTRL(0x01),
	CMT_CAPTURE(0x02),
	CMT_RECEIVE_DATA(0x03);

	private final int _value;

	Command(int value) {
		_value = value;
	}

	/**
	 * Every value fits in the one byte a packet has for it.
	 */
	public int value() {
		return _value;
	}
}
