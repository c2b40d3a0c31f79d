/*
 * Exercises CardManager and MagneticManager against CardReaderDevice and MagneticReaderDevice,
 * each opened through the port path the device reports. For the card reader, each answerSuccess
 * sets up a reply before the call that sends the matching command. call() prints whichever
 * callback fires and hands Idle.until a flag that the callback sets. The magnetic part gives its
 * callback to the constructor and prints the three tracks of one swipe. Each manager is closed
 * inside its try block, before try-with-resources closes the device.
 */
package cn.com.garrovel;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.CardManager;
import cn.com.garrovel.cardlib.Operation;
import cn.com.garrovel.cardlib.contact.magnetic.MagneticCallback;
import cn.com.garrovel.cardlib.contact.magnetic.MagneticManager;
import cn.com.garrovel.devices.CardReaderDevice;
import cn.com.garrovel.devices.MagneticReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/**
 * The card library on its device stand-ins: Type A version, find card and a Mifare block read on
 * the card reader, then a swipe on the magnetic reader.
 * Run: mvn -q test -Dtest=CardReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

    /**
     * Wraps one command: operation receives the Callback and passes it to a manager method, for
     * example manager::getVersionTypeA. The flag is a one-element array because the anonymous
     * class can only capture effectively final locals, while the array's element can still change.
     */
    private static void call(String name, Consumer<Operation.Callback> operation) {
        boolean[] done = {false};
        operation.accept(new Operation.Callback() {
            public void onSuccess(byte[] dateBuffer) {
                System.out.println(name + ": " + Utils.byteArray2HexString(dateBuffer, true, true));
                done[0] = true;
            }

            public void onFailure(byte[] errorCode) {
                System.out.println(name + " failed: " + Utils.byteArray2HexString(errorCode, true, true));
                done[0] = true;
            }

            public void onTimeout() {
                System.out.println(name + ": timeout");
                done[0] = true;
            }
        });
        Idle.until(() -> done[0]);
    }

    @Test
    public void run() throws Exception {
        try (CardReaderDevice device = new CardReaderDevice()) {
            CardManager manager = new CardManager(new Config(device.path(), 115200));
            manager.initStart();
            device.answerSuccess("TYPEA V1.0".getBytes());
            call("Type A version", manager::getVersionTypeA);
            device.answerSuccess((byte) 0x04, (byte) 0x00, (byte) 0x8A, (byte) 0x1F, (byte) 0x2C, (byte) 0x3D);
            call("card found", manager::findCardTypeA);
            device.answerSuccess("block 4 contents".getBytes());
            // Six bytes of -1, that is 0xFF each, passed as the key argument.
            byte[] key = {-1, -1, -1, -1, -1, -1};
            // Arguments in MifareOperation order: keyFileNo 0, sector 1, block 4, keyType 0x0A,
            // then the key.
            call("block 4", callback -> manager.readCard((byte) 0, (byte) 1, (byte) 4, (byte) 0x0A, key, callback));
            manager.close();
        }

        try (MagneticReaderDevice device = new MagneticReaderDevice()) {
            boolean[] done = {false};
            MagneticManager manager = new MagneticManager(new Config(device.path(), 9600), new MagneticCallback() {
                public void onSuccess(byte[] track2, byte[] track3, byte[] track1) {
                    // MagneticCallback reports an absent or empty track as null, hence the check
                    // before each new String.
                    System.out.println("track 2: " + (track2 == null ? null : new String(track2)));
                    System.out.println("track 3: " + (track3 == null ? null : new String(track3)));
                    System.out.println("track 1: " + (track1 == null ? null : new String(track1)));
                    done[0] = true;
                }

                public void onFailure(byte[] errorCode) {
                    System.out.println("swipe failed: " + Utils.byteArray2HexString(errorCode, true, true));
                    done[0] = true;
                }
            });
            manager.initStart();
            device.swipe("6222021234567890=25121010000".getBytes(), "996222021234567890=1561560000".getBytes(),
                    "B6222021234567890^ZHANG/SAN^2512101".getBytes());
            Idle.until(() -> done[0]);
            manager.close();
        }
    }
}
