/*
 * Stand-in for the resident ID card reader module on its serial port. It holds a card or none and
 * answers find, select and read as the module's public protocol does, or stays silent:
 * AA AA AA 96 69 | LEN_H LEN_L | SW1 SW2 SW3 | DATA | checksum (XOR of the bytes from LEN on).
 */
package cn.com.garrovel.devices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IDCardDevice extends PtyDevice {
    /**
     * widths of the text fields in characters: name, sex, nation, birthday, address, number,
     * authority, valid from, valid to.
     */
    private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};
    private static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private volatile byte[] mText;
    private volatile byte[] mPhoto;
    /**
     * while set, the module answers no command.
     */
    public volatile boolean silent = false;

    public IDCardDevice() throws IOException {
        super();
    }

    /**
     * put a card on the reader.
     *
     * @param photo  its 1024 photo bytes
     * @param fields name, sex ("1" male, "2" female), nation code, birthday, address, number,
     *               authority, valid from, valid to
     */
    public void putCard(byte[] photo, String... fields) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WIDTHS.length; i++) {
            text.append(String.format("%-" + WIDTHS[i] + "s", fields[i]));
        }
        mText = String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE);
        mPhoto = photo;
    }

    public void removeCard() {
        mText = null;
    }

    private void reply(int status, byte[]... data) {
        byte[] payload = concat(concat(data), new byte[1]);
        int length = payload.length + 3;
        send(xorLast(concat(HEADER, new byte[]{(byte) (length >> 8), (byte) length, 0, 0, (byte) status}, payload), 5));
    }

    @Override
    protected byte[] readFrame() throws IOException {
        return read(10);
    }

    @Override
    protected void onCommand(byte[] frame) {
        byte[] text = mText;
        if (silent) {
            return;
        } else if (text == null) {
            reply(0x80, new byte[4]);
        } else if (frame[7] == 0x20 && frame[8] == 0x01) {
            reply(0x9F, new byte[4]);
        } else if (frame[7] == 0x20) {
            reply(0x90, new byte[8]);
        } else {
            reply(0x90, new byte[]{0x01, 0x00, 0x04, 0x00}, text, mPhoto);
        }
    }
}
