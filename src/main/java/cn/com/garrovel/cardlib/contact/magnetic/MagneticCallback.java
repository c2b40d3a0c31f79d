package cn.com.garrovel.cardlib.contact.magnetic;

/**
 * the result of a swipe.
 */
public interface MagneticCallback {
    /**
     * a track that is absent or empty is null.
     */
    void onSuccess(byte[] track2, byte[] track3, byte[] track1);

    /**
     * Reports a failed swipe. Note the order of onSuccess's parameters: track 2, track 3, then
     * track 1.
     */
    void onFailure(byte[] errorCode);
}
