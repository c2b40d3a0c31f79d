/*
 * Stand-in for the magnetic stripe reader on its serial port. swipe() announces a swipe (AA) and
 * answers the get-data command that follows with the tracks; badSwipe() sends 55; other commands
 * get the reply DATA queued by the test or example, or silence.
 * frames: 02 | LEN | DATA | LRC.
 */
package cn.com.garrovel.devices;

import cn.com.garrovel.cardlib.Command;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MagneticReaderDevice extends PtyDevice {
    private final Queue<byte[]> mReplies = new ConcurrentLinkedQueue<byte[]>();
    private volatile byte[] mTracks;

    public MagneticReaderDevice() throws IOException {
        super();
    }

    /**
     * swipe a card; a null track is absent, an empty one is sent with length 0.
     */
    public void swipe(byte[] track2, byte[] track3, byte[] track1) {
        mTracks = concat(track('s', track2, true), track('A', track3, true), track('~', track1, false));
        send(new byte[]{(byte) 0xAA});
    }

    public void badSwipe() {
        send(new byte[]{0x55});
    }

    /**
     * reply DATA for the next command other than get-data.
     */
    public void answer(byte... data) {
        mReplies.add(data);
    }

    /**
     * a frame with a right LRC.
     */
    public static byte[] frame(byte[] data) {
        return xorLast(concat(new byte[]{0x02, (byte) data.length}, data, new byte[1]), 0);
    }

    private static byte[] track(char tag, byte[] track, boolean padEmpty) {
        if (track == null) {
            return new byte[0];
        }
        byte[] head = track.length == 0 && padEmpty ? new byte[]{(byte) tag, 0, 0} : new byte[]{(byte) tag, (byte) track.length};
        return concat(head, track);
    }

    @Override
    protected byte[] readFrame() throws IOException {
        byte[] head = read(2);
        return concat(head, read((head[1] & 0xff) + 1));
    }

    @Override
    protected void onCommand(byte[] frame) {
        byte[] tracks = mTracks;
        if (frame[2] == Command.MAGNETIC_GET_ENCRYPT_DATA && tracks != null) {
            mTracks = null;
            send(frame(tracks));
            return;
        }
        byte[] reply = mReplies.poll();
        if (reply != null) {
            send(frame(reply));
        }
    }
}
