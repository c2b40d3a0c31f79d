package com.norlezo.usb;

/**
 * One command or reply packet of the sensor.
 * <p>
 * Layout: 0 reportID, 1 commandType, 2 command, 3-4 subcommand (low byte first), 5 error, then the
 * data. A receive-data reply carries its frame info from byte 6, numbers low byte first: dataSize (4),
 * width (2), height (2), frameInfoLen (2), marker (2), seqNo (2), timeStamp (4), frameType (1),
 * exposure (2), gain (1), touchOn (1), fingerOn (1), reserved (2).
 */
public class CommandPacketHandler {
	public int reportID;
	public int commandType;
	public int command;
	public int subcommand;
	public int error;
	public FrameInfo frameInfo = new FrameInfo();

	public class FrameInfo {
		public int dataSize;
		public int width;
		public int height;
		public int frameInfoLen;
		public FrameDevInfo frameDevInfo = new FrameDevInfo();
	}

	public class FrameDevInfo {
		public byte[] marker = new byte[2];
		public int seqNo;
		public int timeStamp;
		public int frameType;
		public int exposure;
		public int gain;
		public int touchOn;
		public int fingerOn;
		public int reserved;
	}

	/**
	 * the packet's header in a zero-filled buffer of size bytes.
	 */
	public byte[] toByteArray(int size) {
		// Only the six header bytes are set. size must be at least 6, and the rest stays zero for
		// data.
		byte[] buf = new byte[size];
		buf[0] = (byte) reportID;
		buf[1] = (byte) commandType;
		buf[2] = (byte) command;
		buf[3] = (byte) subcommand;
		// Low byte first: subcommand 0x0220 puts 0x20 at byte 3 and 0x02 at byte 4.
		buf[4] = (byte) (subcommand >> 8);
		buf[5] = (byte) error;
		return buf;
	}

	/**
	 * reads a reply; commandType stays a signed byte, so a reply's set bit 7 makes it negative.
	 */
	public void readByteArray(byte[] buf) {
		// buf must hold at least 32 bytes. Every field up to reserved at bytes 30-31 is read, even
		// from a reply without frame info.
		reportID = buf[0] & 0xff;
		commandType = buf[1];
		command = buf[2] & 0xff;
		subcommand = readInt(buf, 3, 2);
		error = buf[5] & 0xff;

		frameInfo.dataSize = readInt(buf, 6, 4);
		frameInfo.width = readInt(buf, 10, 2);
		frameInfo.height = readInt(buf, 12, 2);
		frameInfo.frameInfoLen = readInt(buf, 14, 2);
		FrameDevInfo devInfo = frameInfo.frameDevInfo;
		devInfo.marker[0] = buf[16];
		devInfo.marker[1] = buf[17];
		devInfo.seqNo = readInt(buf, 18, 2);
		devInfo.timeStamp = readInt(buf, 20, 4);
		devInfo.frameType = readInt(buf, 24, 1);
		devInfo.exposure = readInt(buf, 25, 2);
		devInfo.gain = readInt(buf, 27, 1);
		devInfo.touchOn = readInt(buf, 28, 1);
		devInfo.fingerOn = readInt(buf, 29, 1);
		devInfo.reserved = readInt(buf, 30, 2);
	}

	private static int readInt(byte[] buf, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			// Built from the last byte down, so bytes 34 12 give 0x1234. A 4-byte value with its
			// top bit set comes out negative.
			value = (value << 8) | (buf[offset + i] & 0xff);
		}
		return value;
	}
}
