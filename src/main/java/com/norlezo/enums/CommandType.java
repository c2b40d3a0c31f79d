package com.norlezo.enums;

/**
 * Type of a packet (byte 1); a reply sets bit 7.
 */
public enum CommandType {
	/**
	 * Its reply has type 0x81, which readByteArray gives back as -127.
	 */
	PAC_CMD(0x01);

	private final int _value;

	CommandType(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}
}
