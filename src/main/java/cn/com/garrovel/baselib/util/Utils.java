package cn.com.garrovel.baselib.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Byte array helpers for the serial protocols.
 */
public class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteArray2HexString(byte[] data) {
        return byteArray2HexString(data, false, false);
    }

    public static String byteArray2HexString(byte[] data, boolean withSpace, boolean upperCase) {
        return byteArray2HexString(data, withSpace, upperCase, 0, data.length);
    }

    /**
     * @param withSpace a space between bytes
     * @param upperCase A-F rather than a-f
     */
    public static String byteArray2HexString(byte[] data, boolean withSpace, boolean upperCase, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (withSpace && i > offset) {
                builder.append(' ');
            }
            // Example: for 0xA5 the high nibble is A and the low is 5, giving "A5". The & 0x0F
            // drops the sign bits of a negative byte.
            builder.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        // HEX is upper case, so the string is lower-cased only when asked.
        return upperCase ? builder.toString() : builder.toString().toLowerCase();
    }

    public static byte[] subArrays(byte[] src, int start, int length) {
        byte[] dest = new byte[length];
        System.arraycopy(src, start, dest, 0, length);
        return dest;
    }

    /**
     * the XOR of every byte of the frame but the last.
     */
    public static byte calculateBcc(byte[] frame) {
        byte bcc = 0;
        // Stops before the last byte, which is where the check byte goes. Example: 02 00 00 01 01
        // gives 02 ^ 01 ^ 01 = 02.
        for (int i = 0; i < frame.length - 1; i++) {
            bcc ^= frame[i];
        }
        return bcc;
    }

    /**
     * whether the last byte of the frame is the XOR of all bytes before it.
     */
    public static boolean bccCheck(byte[] frame) {
        // Frames of 0 or 1 bytes always fail.
        return frame.length > 1 && frame[frame.length - 1] == calculateBcc(frame);
    }

    /**
     * DES, ECB, no padding: data is a multiple of 8 bytes, key 8 bytes.
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        // With no padding, doFinal throws unless the data length is a multiple of 8.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher.doFinal(data);
    }
}
