package cn.com.garrovel.cardlib.contact.magnetic;

import cn.com.garrovel.baselib.util.Utils;

/**
 * magnetic reader frame helpers.
 */
public class MagneticUtils {
    /**
     * LRC of a frame: the XOR of every byte but the last, which carries it.
     */
    public static byte calculateLRC(byte[] frame) {
        // The same XOR as the card reader's BCC. For example, 02 01 56 gives 55.
        return Utils.calculateBcc(frame);
    }
}
