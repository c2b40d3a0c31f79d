package cn.com.garrovel.baselib.serialport;

import android.util.Log;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * Opens the serial port that a {@link Config} names and hands each burst of received bytes (one
 * reply frame) to a {@link DataCallback} from its reader thread.
 */
public class SerialPortManager {
    private static final String TAG = "SerialPortManager";
    /**
     * a burst ends when no byte follows within this many ms.
     */
    private static final int BURST_GAP = 20;
    /**
     * read buffer size, larger than the longest reply.
     */
    private static final int BUFFER_SIZE = 4096;

    private Config mConfig;
    private DataCallback mDataCallback;
    private SerialPort mSerialPort;
    private Thread mReadThread;
    private volatile boolean mRunning = false;

    public SerialPortManager(Config config, DataCallback dataCallback) {
        mConfig = config;
        mDataCallback = dataCallback;
    }

    /**
     * open the port at the configured baud rate.
     *
     * @throws IOException when the port cannot be opened
     */
    public void init() throws IOException {
        try {
            mSerialPort = SerialPort.getCommPort(mConfig.getPath());
        } catch (RuntimeException e) {
            throw new IOException("no serial port " + mConfig.getPath(), e);
        }
        // 8 data bits, one stop bit, no parity.
        mSerialPort.setComPortParameters(mConfig.getBaudrate(), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // In semi-blocking mode a read returns once any bytes are in, or returns 0 after BURST_GAP
        // ms with none. That 0 is what closes a burst in readLoop.
        mSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
                BURST_GAP, 0);
        if (!mSerialPort.openPort()) {
            throw new IOException("cannot open serial port " + mConfig.getPath());
        }
    }

    /**
     * start the reader thread.
     */
    public void start() {
        mRunning = true;
        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, TAG);
        mReadThread.start();
    }

    private void readLoop() {
        byte[] buffer = new byte[BUFFER_SIZE];
        int size = 0;
        while (mRunning) {
            // Each read appends after the bytes already held, so a reply split across several
            // reads reaches the callback as one burst.
            int count = mSerialPort.readBytes(buffer, buffer.length - size, size);
            // A negative count ends the loop; this covers a read that fails once the port is
            // closed.
            if (count < 0) {
                break;
            }
            size += count;
            // nothing more within BURST_GAP (or a full buffer): the burst is complete.
            if (size > 0 && (count == 0 || size == buffer.length)) {
                mDataCallback.onDataReceived(buffer, size);
                // The same buffer is filled again on the next read, so the callback must copy any
                // bytes it keeps.
                size = 0;
            }
        }
        Log.d(TAG, "read thread ends");
    }

    public void write(byte[] data) {
        mSerialPort.writeBytes(data, data.length);
    }

    /**
     * stop the reader thread and close the port.
     */
    public void close() {
        // Cleared first so the loop stops instead of reading again after the port is closed.
        mRunning = false;
        if (mSerialPort != null) {
            mSerialPort.closePort();
        }
        if (mReadThread != null) {
            try {
                // Waits at most 1 s; close returns even if the reader thread is still inside a
                // read.
                mReadThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
