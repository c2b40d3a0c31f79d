/*
 * Stand-in for the common native part of the sensor's image library, which ships only as
 * an Android .so. The ISO/IEC 19794-4 record follows the standard's layout; the template is a plain
 * 8 x 8 grid of mean grey levels, not a minutiae template.
 */
package com.norlezo.devices;

public class BioMiniJniCommon {
	static final int GENERAL_HEADER_SIZE = 32;
	static final int FINGER_HEADER_SIZE = 14;
	static final int RESOLUTION_PPI = 500;
	static final int GRID = 8;

	/**
	 * ISO/IEC 19794-4 finger image record of an uncompressed 8-bit image.
	 *
	 * @return 0, with the record's length in outImageSize[0]; ERR_NOT_INITIALIZED when out is too small
	 */
	public static int GetCaptureImageBufferTo197944ImageBuffer(byte[] image, int width, int height,
			byte[] out, int[] outImageSize) {
		int pixels = width * height;
		int recordLength = GENERAL_HEADER_SIZE + FINGER_HEADER_SIZE + pixels;
		if (out.length < recordLength) {
			return BioMiniBase.ErrorCode.ERR_NOT_INITIALIZED.value();
		}
		byte[] header = {'F', 'I', 'R', 0, '0', '1', '0', 0};
		System.arraycopy(header, 0, out, 0, header.length);
		putBigEndian(out, 8, 6, recordLength);
		putBigEndian(out, 14, 2, 0);                 // capture device id
		putBigEndian(out, 16, 2, 31);                // image acquisition level
		out[18] = 1;                                 // number of fingers
		out[19] = 1;                                 // scale units: ppi
		putBigEndian(out, 20, 2, RESOLUTION_PPI);    // horizontal scan resolution
		putBigEndian(out, 22, 2, RESOLUTION_PPI);    // vertical scan resolution
		putBigEndian(out, 24, 2, RESOLUTION_PPI);    // horizontal image resolution
		putBigEndian(out, 26, 2, RESOLUTION_PPI);    // vertical image resolution
		out[28] = 8;                                 // pixel depth
		out[29] = 0;                                 // compression: none
		putBigEndian(out, 30, 2, 0);                 // reserved
		int finger = GENERAL_HEADER_SIZE;
		putBigEndian(out, finger, 4, FINGER_HEADER_SIZE + pixels);
		out[finger + 4] = 0;                         // finger position: unknown
		out[finger + 5] = 1;                         // count of views
		out[finger + 6] = 1;                         // view number
		out[finger + 7] = (byte) 254;                // quality: not computed
		out[finger + 8] = 0;                         // impression: live-scan plain
		putBigEndian(out, finger + 9, 2, width);
		putBigEndian(out, finger + 11, 2, height);
		out[finger + 13] = 0;                        // reserved
		System.arraycopy(image, 0, out, finger + FINGER_HEADER_SIZE, pixels);
		outImageSize[0] = recordLength;
		return BioMiniBase.ErrorCode.OK.value();
	}

	/**
	 * the mean grey level of each cell of an 8 x 8 grid over the image.
	 *
	 * @return 0, with the template's length in outTemplateSize[0]
	 */
	public static int ExtractTemplate(byte[] image, int width, int height, byte[] outTemplate, int[] outTemplateSize) {
		for (int cell = 0; cell < GRID * GRID; cell++) {
			int cellX = cell % GRID * width / GRID;
			int cellY = cell / GRID * height / GRID;
			long sum = 0;
			for (int y = cellY; y < cellY + height / GRID; y++) {
				for (int x = cellX; x < cellX + width / GRID; x++) {
					sum += image[y * width + x] & 0xff;
				}
			}
			outTemplate[cell] = (byte) (sum / (width / GRID * (height / GRID)));
		}
		outTemplateSize[0] = GRID * GRID;
		return BioMiniBase.ErrorCode.OK.value();
	}

	private static void putBigEndian(byte[] out, int offset, int length, int value) {
		for (int i = 0; i < length; i++) {
			out[offset + i] = (byte) (value >> (8 * (length - 1 - i)));
		}
	}
}
