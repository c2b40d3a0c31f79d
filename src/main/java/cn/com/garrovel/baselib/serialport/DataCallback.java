package cn.com.garrovel.baselib.serialport;

/**
 * Receives each burst of bytes read from the serial port.
 */
public interface DataCallback {
    /**
     * @param buffer the read buffer, reused by the reader: copy what must be kept
     * @param size   count of valid bytes at the start of buffer
     */
    void onDataReceived(byte[] buffer, int size);
}
