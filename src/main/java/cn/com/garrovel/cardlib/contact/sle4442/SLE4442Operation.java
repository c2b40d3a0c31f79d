/*
 * Calls for an SLE4442 memory card: card check, version, power up and down, key count, and key
 * check, read and change. It also covers data read and write at a one-byte offset, each reported
 * through Operation.Callback.
 */
package cn.com.garrovel.cardlib.contact.sle4442;

import cn.com.garrovel.cardlib.Operation;

/**
 * SLE4442 memory card.
 */
public interface SLE4442Operation extends Operation {
    void checkCard(Callback callback);

    void getICVersion(Callback callback);

    void powerUp(Callback callback);

    void powerDown(Callback callback);

    void readKeyCount(Callback callback);

    void checkICKey(byte[] keyData, Callback callback);

    void readKey(Callback callback);

    void modifyICKey(byte[] keyData, Callback callback);

    void readICData(byte offset, byte[] length, Callback callback);

    void writeICData(byte offset, byte[] length, byte[] writeData, Callback callback);
}
