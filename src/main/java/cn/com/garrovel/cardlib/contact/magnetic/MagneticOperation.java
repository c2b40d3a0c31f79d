package cn.com.garrovel.cardlib.contact.magnetic;

import cn.com.garrovel.cardlib.Operation;

/**
 * magnetic stripe reader; swipes reach {@link MagneticCallback}.
 */
public interface MagneticOperation extends Operation {
    void getVersionMagnetic(Callback callback);

    /**
     * parameter goes as the single byte after MAGNETIC_SET_PARAMETER.
     */
    void setParameter(byte parameter, Callback callback);

    void reset(Callback callback);
}
