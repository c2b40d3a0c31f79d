/*
 * Base of the serial device stand-ins: a socat pseudo-terminal pair. The manager opens path(); the
 * stand-in reads each command frame from the other end, keeps it and may answer it.
 */
package cn.com.garrovel.devices;

import com.fazecast.jSerialComm.SerialPort;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PtyDevice implements Closeable {
    private final Process mSocat;
    private final SerialPort mPort;
    private final String mPath;
    private volatile boolean mClosed = false;
    /**
     * every command frame received, in order.
     */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    protected PtyDevice() throws IOException {
        File dir = Files.createTempDirectory("pty").toFile();
        mPath = new File(dir, "manager").getPath();
        String devicePath = new File(dir, "device").getPath();
        mSocat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + mPath,
                "pty,raw,echo=0,link=" + devicePath).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!new File(mPath).exists() || !new File(devicePath).exists()) {
            if (System.currentTimeMillis() > deadline) {
                mSocat.destroy();
                throw new IOException("socat made no pty pair");
            }
            sleep(10);
        }
        mPort = SerialPort.getCommPort(devicePath);
        mPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0);
        if (!mPort.openPort()) {
            mSocat.destroy();
            throw new IOException("cannot open " + devicePath);
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] frame = readFrame();
                        received.add(frame);
                        // a module takes a few ms to answer.
                        sleep(5);
                        onCommand(frame);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, getClass().getSimpleName());
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * the path that the manager opens.
     */
    public String path() {
        return mPath;
    }

    /**
     * read one whole command frame.
     */
    protected abstract byte[] readFrame() throws IOException;

    /**
     * answer a command frame, or stay silent.
     */
    protected abstract void onCommand(byte[] frame);

    /**
     * the next count bytes, blocking until they come.
     */
    protected byte[] read(int count) throws IOException {
        byte[] data = new byte[count];
        int got = 0;
        while (got < count) {
            int n = mClosed ? -1 : mPort.readBytes(data, count - got, got);
            if (n < 0) {
                throw new IOException("closed");
            }
            got += n;
        }
        return data;
    }

    /**
     * send raw bytes to the manager, unasked.
     */
    public void send(byte[] data) {
        mPort.writeBytes(data, data.length);
    }

    protected static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int point = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, point, part.length);
            point += part.length;
        }
        return all;
    }

    /**
     * the frame, its last byte set to the XOR of the bytes from index from up to it.
     */
    protected static byte[] xorLast(byte[] frame, int from) {
        for (int i = from; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        mClosed = true;
        mPort.closePort();
        mSocat.destroy();
    }
}
