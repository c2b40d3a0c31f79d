/*
 * Stand-in for the card reader module (ISO 14443 A/B, SLE4442, PSAM, contact CPU) on its serial
 * port. It is not a card simulator: it keeps each command frame and answers it with the next answer
 * queued by the test or example, and stays silent when none is queued.
 * frames: 02 | LEN_H LEN_L | MODULE or STATUS | CMD | DATA | BCC.
 */
package cn.com.garrovel.devices;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CardReaderDevice extends PtyDevice {
    public static final int STATUS_SUCCESS = 0x01;

    /**
     * queued answers: status byte, then data.
     */
    private final Queue<byte[]> mAnswers = new ConcurrentLinkedQueue<byte[]>();

    public CardReaderDevice() throws IOException {
        super();
    }

    /**
     * answer the next command with success and the card's data.
     */
    public void answerSuccess(byte... data) {
        answerStatus(STATUS_SUCCESS, data);
    }

    /**
     * answer the next command with this status and data.
     */
    public void answerStatus(int status, byte... data) {
        mAnswers.add(concat(new byte[]{(byte) status}, data));
    }

    /**
     * a reply frame with a right BCC.
     */
    public static byte[] reply(int status, byte cmd, byte[] data) {
        return xorLast(concat(new byte[]{0x02, (byte) (data.length >> 8), (byte) data.length, (byte) status, cmd},
                data, new byte[1]), 0);
    }

    @Override
    protected byte[] readFrame() throws IOException {
        byte[] head = read(3);
        int length = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
        return concat(head, read(length + 3));
    }

    @Override
    protected void onCommand(byte[] frame) {
        byte[] answer = mAnswers.poll();
        if (answer != null) {
            byte[] data = new byte[answer.length - 1];
            System.arraycopy(answer, 1, data, 0, data.length);
            send(reply(answer[0], frame[4], data));
        }
    }
}
