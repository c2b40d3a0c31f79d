/*
 * Stand-in for the sensor's native image library, which ships only as an Android
 * .so. Each call does a plain computation on its inputs in Java; none is the vendor's algorithm.
 */
package com.norlezo.android;

public class BioMiniJni {

	/**
	 * @return 1 when the mean absolute difference of the two images is below threshold, else 0
	 */
	public static int CheckCorrelation(byte[] imagePrev, byte[] image, int threshold) {
		long diff = 0;
		for (int i = 0; i < image.length; i++) {
			diff += Math.abs((imagePrev[i] & 0xff) - (image[i] & 0xff));
		}
		return diff < (long) threshold * image.length ? 1 : 0;
	}

	/**
	 * out = gainN * (imageN - background) + gainA * imageA, clipped to 0..255; offset, min,
	 * max and blockSize are taken as given and not used.
	 */
	public static void GetPreprocessedImage(byte[] background, byte[] imageN, byte[] imageA, byte[] out,
			float gainN, float gainA, float gainB, int useBackground, int offset, int max, int blockSize) {
		for (int i = 0; i < out.length; i++) {
			float n = (imageN[i] & 0xff) - useBackground * gainB * (background[i] & 0xff);
			out[i] = (byte) Math.max(0, Math.min(255, Math.round(gainN * n + gainA * (imageA[i] & 0xff))));
		}
	}

	/**
	 * Estimates the background of an image taken with a finger on as the mean of each row, into
	 * out and the start of buffer.
	 */
	public static void BKCompensateSelf2D(byte[] image, byte[] buffer, byte[] out, int width, int height) {
		for (int y = 0; y < height; y++) {
			long sum = 0;
			for (int x = 0; x < width; x++) {
				sum += image[y * width + x] & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[y * width + x] = (byte) (sum / width);
			}
		}
		System.arraycopy(out, 0, buffer, 0, Math.min(out.length, buffer.length));
	}
}
