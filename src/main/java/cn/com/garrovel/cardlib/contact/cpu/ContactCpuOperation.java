/*
 * Calls for the contact CPU card slot: version, power up, power down and APDU exchange, each
 * answered through Operation.Callback.
 */
package cn.com.garrovel.cardlib.contact.cpu;

import cn.com.garrovel.cardlib.Operation;

/**
 * contact CPU card.
 */
public interface ContactCpuOperation extends Operation {
    void getContactCpuVersion(Callback callback);

    void contactCpuPowerUp(Callback callback);

    void contactCpuPowerDown(Callback callback);

    void contactCpuSendApdu(byte[] apdu, Callback callback);
}
