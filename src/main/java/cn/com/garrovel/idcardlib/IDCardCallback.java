package cn.com.garrovel.idcardlib;

/**
 * the result of reading an ID card.
 */
public interface IDCardCallback {
    void onSuccess(IDCard idCard);

    /**
     * msg names the step that failed, e.g. "find card failure".
     */
    void onFailure(String msg);

    /**
     * No reply came in time.
     */
    void onTimeout();
}
