package cn.com.garrovel.baselib.serialport;

/**
 * Serial port settings: device path, baud rate and how long a command waits for its reply.
 */
public class Config {
    /**
     * default reply timeout, ms.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private String mPath;
    private int mBaudrate;

    public Config(String path, int baudrate) {
        mPath = path;
        mBaudrate = baudrate;
    }

    public String getPath() {
        return mPath;
    }

    public int getBaudrate() {
        return mBaudrate;
    }

    /**
     * how long a command waits for its reply, in ms.
     */
    public int getTimeout() {
        // Every Config gets the same 3000 ms, whatever its path or baud rate.
        return DEFAULT_TIMEOUT;
    }
}
