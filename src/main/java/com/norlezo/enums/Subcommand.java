package com.norlezo.enums;

/**
 * Subcommands of device control and data requests; a frame type goes in the high byte.
 */
public enum Subcommand {
	CDT_START_FACTORY_MODE(0x10),
	CDT_STOP_FACTORY_MODE(0x11),
	/**
	 * In the high byte MDR_FRAME_TYPE_A makes 0x02xx; toByteArray writes that 0x02 to byte 4.
	 */
	MDR_FRAME_TYPE_N(0x01),
	MDR_FRAME_TYPE_A(0x02),
	DBI_MDR_BULK_IMAGE(0x20);

	private final int _value;

	Subcommand(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}
}
