package cn.com.garrovel.idcardlib;

/**
 * ID card reader module reached over serial; results reach {@link IDCardCallback}.
 */
public interface IDCardOperation {

    /**
     * power the module and open the serial port.
     *
     * @return false when the port cannot be opened
     */
    boolean initStart();

    /**
     * send one command; its reply reaches the callback on the main thread.
     */
    void write(byte[] commands, Callback callback);

    void close();

    /**
     * find, select and read one card.
     */
    void readIDCard();

    /**
     * read cards over and over until {@link #stopAutoReadIDCard()}.
     */
    void startAutoReadIDCard();

    /**
     * After this no new round of commands is sent.
     */
    void stopAutoReadIDCard();

    /**
     * the reply to one command.
     */
    interface Callback {
        void onSuccess(byte[] data);

        /**
         * errorCode holds the bytes that came back instead of a success.
         */
        void onFailure(byte[] errorCode);

        /**
         * No reply came within the timeout.
         */
        void onTimeout();
    }
}
