package cn.com.garrovel.cardlib.noncontact.iso14443a.fm1208;

import cn.com.garrovel.cardlib.Operation;

/**
 * FM1208 CPU card (ISO 14443 A), driven by ISO 7816-4 APDUs.
 */
public interface FM1208Operation extends Operation {
    void getVersionTypeA(Callback callback);

    void findCardTypeA(Callback callback);

    void selectMFFile(Callback callback);

    void selectFile(byte[] fileId, Callback callback);

    /**
     * @param isFileId true: fileIdOrPath is a file id, false: a path or DF name
     */
    void selectFile(boolean isFileId, byte[] fileIdOrPath, Callback callback);

    /**
     * randomNumLength becomes Le of GET CHALLENGE.
     */
    void getRandomNum(byte randomNumLength, Callback callback);

    /**
     * Returns its result directly instead of through a callback.
     */
    byte[] encryptRandomNum(byte[] randomNumData, byte[] key);

    /**
     * The length of encryptedRandomNumData becomes Lc of EXTERNAL AUTHENTICATE.
     */
    void externalAuthenticate(byte keyNo, byte[] encryptedRandomNumData, Callback callback);

    void eraseDF(Callback callback);

    void createKeyFile(byte[] fileControlData, Callback callback);

    void createFile(byte[] fileId, byte[] fileControlData, Callback callback);

    void writeKey(byte keyType, byte keyId, byte[] keyControlData, Callback callback);
}
