/*
 * Calls for a Mifare S50/S70 card: version and card search, then key check and change, block read
 * and write, and e-wallet init, read, recharge and reduce, each answered through
 * Operation.Callback.
 */
package cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70;

import cn.com.garrovel.cardlib.Operation;

/**
 * Mifare S50/S70 card (ISO 14443 A): key check, blocks and e-wallet.
 */
public interface MifareOperation extends Operation {
    void getVersionTypeA(Callback callback);

    void findCardTypeA(Callback callback);

    void checkKey(byte keyFileType, byte sector, byte block, byte keyType, byte[] key, Callback callback);

    void modifyKey(byte keyFileType, byte sector, byte keyType, byte[] oldKey, byte[] newKey, Callback callback);

    /**
     * Block and e-wallet calls share the leading keyFileNo, sector, block, keyType and key
     * arguments; the ones that send data add one array before the callback.
     */
    void readCard(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, Callback callback);

    void writeCard(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] writeData, Callback callback);

    void initEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] initData, Callback callback);

    void readEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, Callback callback);

    void rechargeEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] rechargeData, Callback callback);

    void reduceEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] reduceData, Callback callback);
}
