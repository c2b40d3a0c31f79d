/*
 * Stand-in for the native ID card photo decoder, which ships only for the terminal.
 * It does not decode the card's compressed photo format: it turns the 1024 photo bytes of the read
 * reply into a 102 x 126 grey BMP at <external storage>/wltlib/zp.bmp, where the real decoder
 * writes its result.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDCReaderSDK {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;
    /**
     * the photo's offset in the read reply: 14 header bytes and 256 text bytes.
     */
    private static final int PHOTO_OFFSET = 270;
    private static final int PHOTO_LENGTH = 1024;

    private static File wltlib() {
        return new File(Environment.getExternalStorageDirectory(), "wltlib");
    }

    /**
     * @return 0 when the wltlib folder is there
     */
    public static int Init() {
        File dir = wltlib();
        return dir.isDirectory() || dir.mkdirs() ? 0 : -1;
    }

    /**
     * @return 1 when zp.bmp was written
     */
    public static int unpack(byte[] wlt, byte[] licence) {
        int rowSize = (WIDTH * 3 + 3) & ~3;
        int fileSize = 54 + rowSize * HEIGHT;
        byte[] bmp = new byte[fileSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, fileSize);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        putInt(bmp, 22, HEIGHT);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, rowSize * HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                byte grey = wlt[PHOTO_OFFSET + (y * WIDTH + x) % PHOTO_LENGTH];
                int pixel = 54 + y * rowSize + x * 3;
                bmp[pixel] = grey;
                bmp[pixel + 1] = grey;
                bmp[pixel + 2] = grey;
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(wltlib(), "zp.bmp"))) {
            out.write(bmp);
        } catch (IOException e) {
            return -1;
        }
        return 1;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
