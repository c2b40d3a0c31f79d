/*
 * Calls for the PSAM slot: version, power up, power down and APDU exchange, each reported through
 * an Operation.Callback.
 */
package cn.com.garrovel.cardlib.contact.psam;

import cn.com.garrovel.cardlib.Operation;

/**
 * PSAM slot.
 */
public interface PsamOperation extends Operation {
    void getPsamVersion(Callback callback);

    void psamPowerUp(Callback callback);

    void psamPowerDown(Callback callback);

    void psamSendApdu(byte[] apdu, Callback callback);
}
