package cn.com.garrovel.cardlib;

/**
 * Codes of the card reader module and the magnetic reader.
 * <br/>
 * card reader frame: 02 | LEN_H LEN_L | MODULE | CMD | DATA | BCC.
 */
public class Command {
    /**
     * default file id of the MF.
     */
    public static final byte[] MF_FILE_ID_DEFAULT = {0x3F, 0x00};
    /**
     * default file id of the key file.
     */
    public static final byte[] KEY_FILE_ID_DEFAULT = {0x00, 0x00};

    /**
     * frame start.
     */
    public static final byte STX = 0x02;

    /**
     * modules.
     */
    public static final byte MODULE_TYPE_A = 0x01;
    /**
     * The module byte sits at offset 3 of a frame and picks the module. The CMD codes below are
     * shared, so one code means the same operation on each module.
     */
    public static final byte MODULE_TYPE_B = 0x02;
    public static final byte MODULE_SLE4442 = 0x03;
    public static final byte MODULE_PSAM = 0x04;
    public static final byte MODULE_CONTACT_CPU = 0x05;

    /**
     * commands shared by the modules.
     */
    public static final byte CMD_GET_VERSION = 0x01;
    /**
     * The CMD byte sits at offset 4. With CMD_APDU, DATA is an ISO 7816-4 APDU.
     */
    public static final byte CMD_FIND_CARD = 0x02;
    public static final byte CMD_APDU = 0x03;
    public static final byte CMD_POWER_UP = 0x04;
    public static final byte CMD_POWER_DOWN = 0x05;
    public static final byte CMD_CHECK_KEY = 0x06;
    public static final byte CMD_MODIFY_KEY = 0x07;
    public static final byte CMD_READ_KEY = 0x08;
    public static final byte CMD_READ_DATA = 0x09;
    public static final byte CMD_WRITE_DATA = 0x0A;

    /**
     * Mifare e-wallet commands.
     */
    public static final byte CMD_INIT_EWALLET = 0x10;
    public static final byte CMD_READ_EWALLET = 0x11;
    public static final byte CMD_RECHARGE_EWALLET = 0x12;
    public static final byte CMD_REDUCE_EWALLET = 0x13;

    /**
     * SLE4442 commands.
     */
    public static final byte CMD_GET_STATUS = 0x20;
    public static final byte CMD_READ_ERROR_COUNT = 0x21;

    /**
     * magnetic reader commands, frame: 02 | LEN | DATA | LRC.
     */
    public static final byte MAGNETIC_GET_VERSION = 0x56;
    /**
     * These go as the first DATA byte of a magnetic frame. MAGNETIC_SET_PARAMETER is followed by
     * one parameter byte.
     */
    public static final byte MAGNETIC_SET_PARAMETER = 0x50;
    public static final byte MAGNETIC_RESET = 0x52;
    public static final byte MAGNETIC_GET_ENCRYPT_DATA = 0x44;
}
