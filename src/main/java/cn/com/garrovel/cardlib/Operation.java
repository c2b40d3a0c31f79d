package cn.com.garrovel.cardlib;

/**
 * A device reached over serial: start it, send commands, close it.
 */
public interface Operation {

    /**
     * power the module and open the serial port.
     *
     * @return false when the port cannot be opened
     */
    boolean initStart();

    void close();

    /**
     * send a command; its reply reaches the callback on the main thread.
     */
    void write(byte[] commands, Callback callback);

    /**
     * the reply to one command.
     */
    interface Callback {
        /**
         * dateBuffer holds the reply bytes; the examples print them as hex.
         */
        void onSuccess(byte[] dateBuffer);

        void onFailure(byte[] errorCode);

        /**
         * Unlike the other two outcomes, it carries no bytes.
         */
        void onTimeout();
    }
}
