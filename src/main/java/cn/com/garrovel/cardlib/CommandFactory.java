/*
 * Builds command frames as fresh byte arrays without sending them. Card reader frames go through
 * createCommand, which counts and concatenates the argument arrays behind a header of STX, two
 * length bytes, module and command, and ends with a BCC. The APDU builders place an ISO 7816-4
 * header and body inside a Type A CMD_APDU frame. Magnetic frames go through
 * createMagneticCommand, with a one-byte length and an LRC that MagneticUtils computes with the
 * same XOR as the BCC.
 */
package cn.com.garrovel.cardlib;

import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.contact.magnetic.MagneticUtils;

import static cn.com.garrovel.cardlib.Command.*;

/**
 * Builds the command frames.
 * <br/>
 * card reader module: 02 | LEN_H LEN_L | MODULE | CMD | DATA | BCC, DATA being the arguments in their order.
 * <br/>
 * magnetic reader: 02 | LEN | DATA | LRC, DATA being the command byte and its parameter.
 */
public class CommandFactory {

    /**
     * LEN counts only the data parts; the extra 6 bytes are STX, LEN_H, LEN_L, MODULE, CMD and
     * BCC. With no parts the frame is 6 bytes: 02 00 00 MODULE CMD BCC. A null part throws
     * NullPointerException here. A Mifare read with four one-byte fields and a 6-byte key gives
     * length 10 and a 16-byte frame.
     */
    private static byte[] createCommand(byte module, byte cmd, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] frame = new byte[length + 6];
        frame[0] = STX;
        // Big-endian length from the low 16 bits: 300 becomes 01 2C.
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = module;
        frame[4] = cmd;
        int point = 5;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, frame, point, part.length);
            point += part.length;
        }
        // point now equals length + 5, the last index; calculateBcc XORs every byte before it, STX
        // and length included.
        frame[point] = Utils.calculateBcc(frame);
        return frame;
    }

    /**
     * an ISO 7816-4 APDU through the Type A module.
     */
    private static byte[] createApduCommand(byte[]... apdu) {
        // Every APDU built here addresses the Type A module; the header and body arrays are copied
        // back to back into DATA.
        return createCommand(MODULE_TYPE_A, CMD_APDU, apdu);
    }

    /**
     * One STX, one LEN byte and the LRC surround the data, so the frame is length + 3 bytes.
     * setParameter gives 02 02 50 p LRC, five bytes; a single command byte gives four.
     */
    private static byte[] createMagneticCommand(byte... data) {
        byte[] frame = new byte[data.length + 3];
        frame[0] = STX;
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        frame[frame.length - 1] = MagneticUtils.calculateLRC(frame);
        return frame;
    }

    public static byte[] createGetVersionTypeACommand() {
        return createCommand(MODULE_TYPE_A, CMD_GET_VERSION);
    }

    public static byte[] createFindCardTypeACommand() {
        return createCommand(MODULE_TYPE_A, CMD_FIND_CARD);
    }

    /**
     * SELECT: 00 A4 00 00 Lc fileId, or 00 A4 04 00 Lc path/name.
     */
    public static byte[] createSelectFileCommand(boolean isFileId, byte[] fileIdOrPath) {
        // P1 is 00 to select by file id and 04 by path or name, and Lc is the array length cast to
        // a byte. The MF id 3F 00 gives the APDU 00 A4 00 00 02 3F 00: 7 data bytes in a 13-byte
        // frame.
        return createApduCommand(new byte[]{0x00, (byte) 0xA4, (byte) (isFileId ? 0x00 : 0x04), 0x00,
                (byte) fileIdOrPath.length}, fileIdOrPath);
    }

    /**
     * GET CHALLENGE: 00 84 00 00 Le.
     */
    public static byte[] createRandomNumCommand(byte randomNumLength) {
        // No body, only Le, so the frame is 11 bytes.
        return createApduCommand(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, randomNumLength});
    }

    /**
     * EXTERNAL AUTHENTICATE: 00 82 00 keyNo 08 data.
     */
    public static byte[] createExternalAuthenticateCommand(byte keyNo, byte[] encryptedRandomNumData) {
        // Lc is taken from encryptedRandomNumData.length, and keyNo sits in P2.
        return createApduCommand(new byte[]{0x00, (byte) 0x82, 0x00, keyNo, (byte) encryptedRandomNumData.length},
                encryptedRandomNumData);
    }

    /**
     * ERASE DF: 80 0E 00 00 00.
     */
    public static byte[] createEraseDFCommand() {
        return createApduCommand(new byte[]{(byte) 0x80, 0x0E, 0x00, 0x00, 0x00});
    }

    /**
     * CREATE FILE: 80 E0 idH idL Lc data.
     */
    public static byte[] createCreateFileCommand(byte[] fileId, byte[] fileControlData) {
        // Only fileId[0] and fileId[1] are read: a shorter array throws
        // ArrayIndexOutOfBoundsException, and extra bytes are ignored.
        return createApduCommand(new byte[]{(byte) 0x80, (byte) 0xE0, fileId[0], fileId[1],
                (byte) fileControlData.length}, fileControlData);
    }

    /**
     * WRITE KEY: 80 D4 keyType keyId Lc data.
     */
    public static byte[] createWriteKeyCommand(byte keyType, byte keyId, byte[] keyControlData) {
        // keyType and keyId fill P1 and P2.
        return createApduCommand(new byte[]{(byte) 0x80, (byte) 0xD4, keyType, keyId,
                (byte) keyControlData.length}, keyControlData);
    }

    public static byte[] createCheckKeyCommand(byte keyFileType, byte sector, byte block, byte keyType, byte[] key) {
        // Not an APDU: the four one-byte arguments and the key go raw into DATA with no separate
        // length, so only the total LEN bounds the key.
        return createCommand(MODULE_TYPE_A, CMD_CHECK_KEY, new byte[]{keyFileType, sector, block, keyType}, key);
    }

    public static byte[] createModifyKeyCommand(byte keyFileType, byte sector, byte keyType, byte[] oldKey, byte[] newKey) {
        // No block byte here; the old and new keys follow back to back, with their sizes set only
        // by the caller.
        return createCommand(MODULE_TYPE_A, CMD_MODIFY_KEY, new byte[]{keyFileType, sector, keyType}, oldKey, newKey);
    }

    public static byte[] createReadCardCommand(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key) {
        return createCommand(MODULE_TYPE_A, CMD_READ_DATA, new byte[]{keyFileNo, sector, block, keyType}, key);
    }

    public static byte[] createWriteCardCommand(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key,
                                                byte[] writeData) {
        // Same layout as the read frame, with writeData appended after the key; the e-wallet
        // builders below differ only in the command byte and payload.
        return createCommand(MODULE_TYPE_A, CMD_WRITE_DATA, new byte[]{keyFileNo, sector, block, keyType}, key,
                writeData);
    }

    public static byte[] createInitEWalletCommand(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key,
                                                  byte[] initData) {
        return createCommand(MODULE_TYPE_A, CMD_INIT_EWALLET, new byte[]{keyFileNo, sector, block, keyType}, key,
                initData);
    }

    public static byte[] createReadEWalletCommand(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key) {
        return createCommand(MODULE_TYPE_A, CMD_READ_EWALLET, new byte[]{keyFileNo, sector, block, keyType}, key);
    }

    public static byte[] createRechargeEWalletCommand(byte keyFileNo, byte sector, byte block, byte keyType,
                                                      byte[] key, byte[] rechargeData) {
        return createCommand(MODULE_TYPE_A, CMD_RECHARGE_EWALLET, new byte[]{keyFileNo, sector, block, keyType},
                key, rechargeData);
    }

    public static byte[] createReduceEWalletCommand(byte keyFileNo, byte sector, byte block, byte keyType,
                                                    byte[] key, byte[] reduceData) {
        return createCommand(MODULE_TYPE_A, CMD_REDUCE_EWALLET, new byte[]{keyFileNo, sector, block, keyType},
                key, reduceData);
    }

    public static byte[] createSLE4442GetStatusCommand() {
        // The no-argument SLE4442 frames are 6 bytes each.
        return createCommand(MODULE_SLE4442, CMD_GET_STATUS);
    }

    public static byte[] createSLE4442GetVersionCommand() {
        return createCommand(MODULE_SLE4442, CMD_GET_VERSION);
    }

    public static byte[] createSLE4442PowerUpCommand() {
        return createCommand(MODULE_SLE4442, CMD_POWER_UP);
    }

    public static byte[] createSLE4442PowerDownCommand() {
        return createCommand(MODULE_SLE4442, CMD_POWER_DOWN);
    }

    public static byte[] createSLE4442ReadKeyCountCommand() {
        return createCommand(MODULE_SLE4442, CMD_READ_ERROR_COUNT);
    }

    public static byte[] createSLE4442CheckKeyCommand(byte[] keyData) {
        return createCommand(MODULE_SLE4442, CMD_CHECK_KEY, keyData);
    }

    public static byte[] createSLE4442ReadKeyCommand() {
        return createCommand(MODULE_SLE4442, CMD_READ_KEY);
    }

    public static byte[] createSLE4442ModifyKeyCommand(byte[] keyData) {
        return createCommand(MODULE_SLE4442, CMD_MODIFY_KEY, keyData);
    }

    public static byte[] createSLE4442ReadDataCommand(byte offset, byte[] length) {
        // offset is one byte; length is copied as whatever array the caller passes.
        return createCommand(MODULE_SLE4442, CMD_READ_DATA, new byte[]{offset}, length);
    }

    public static byte[] createSLE4442WriteDataCommand(byte offset, byte[] length, byte[] writeData) {
        // writeData follows the length array directly.
        return createCommand(MODULE_SLE4442, CMD_WRITE_DATA, new byte[]{offset}, length, writeData);
    }

    public static byte[] createFindCardTypeBCommand() {
        return createCommand(MODULE_TYPE_B, CMD_FIND_CARD);
    }

    public static byte[] createGetVersionTypeBCommand() {
        return createCommand(MODULE_TYPE_B, CMD_GET_VERSION);
    }

    public static byte[] createGetVersionPsamCommand() {
        return createCommand(MODULE_PSAM, CMD_GET_VERSION);
    }

    public static byte[] createPsamPowerUpCommand() {
        return createCommand(MODULE_PSAM, CMD_POWER_UP);
    }

    public static byte[] createPsamPowerDownCommand() {
        return createCommand(MODULE_PSAM, CMD_POWER_DOWN);
    }

    public static byte[] createPsamCpuApduCommand(byte[] apdu) {
        // The APDU goes raw into a PSAM frame, not through createApduCommand, which would address
        // the Type A module.
        return createCommand(MODULE_PSAM, CMD_APDU, apdu);
    }

    public static byte[] createGetVersionContactCpuCommand() {
        return createCommand(MODULE_CONTACT_CPU, CMD_GET_VERSION);
    }

    public static byte[] createContactCpuPowerUpCommand() {
        return createCommand(MODULE_CONTACT_CPU, CMD_POWER_UP);
    }

    public static byte[] createContactCpuPowerDownCommand() {
        return createCommand(MODULE_CONTACT_CPU, CMD_POWER_DOWN);
    }

    public static byte[] createContactCpuCpuApduCommand(byte[] apdu) {
        return createCommand(MODULE_CONTACT_CPU, CMD_APDU, apdu);
    }

    public static byte[] createGetVersionMagneticCommand() {
        return createMagneticCommand(MAGNETIC_GET_VERSION);
    }

    public static byte[] createSetParameterCommand(byte parameter) {
        return createMagneticCommand(MAGNETIC_SET_PARAMETER, parameter);
    }

    public static byte[] createResetCommand() {
        return createMagneticCommand(MAGNETIC_RESET);
    }

    public static byte[] createGetMagneticEncryptDataCommand() {
        // Like the other magnetic commands without a parameter, this yields a 4-byte frame.
        return createMagneticCommand(MAGNETIC_GET_ENCRYPT_DATA);
    }
}
