package com.norlezo.enums;

/**
 * Subcommands of device mode and capture control.
 */
public enum Subcommand2 {
	/**
	 * All values fit the subcommand's low byte; the high byte stays 0.
	 */
	CDT_GET_DEV_MODE(0x12),
	CCT_LOOP(0x21),
	CCT_STOP(0x22);

	private final int _value;

	Subcommand2(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}
}
