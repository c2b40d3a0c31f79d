package cn.com.garrovel.idcardlib;

/**
 * commands of the ID card reader module.
 */
public class Command {
    /**
     * find card.
     */
    public static final byte[] COMMAND_FIND_CARD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x00, 0x03, 0x20, 0x01, 0x22};
    /**
     * select card.
     */
    public static final byte[] COMMAND_SELECT_CARD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x00, 0x03, 0x20, 0x02, 0x21};
    /**
     * read text and photo.
     */
    public static final byte[] COMMAND_READ_CARD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x00, 0x03, 0x30, 0x01, 0x32};
}
