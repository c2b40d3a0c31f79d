/*
 * Drives CardManager against the test CardReaderDevice on a serial path. Each test queues the
 * device's answer, calls a manager operation with a Reply, waits with Idle for the callback on the
 * main looper, then checks the reply and the exact frame the device received, as spaced upper-case
 * hex. Other cases cover power logging, start-up errors, raw data, failure status, and a bad check
 * byte followed by a timeout.
 */
package cn.com.garrovel.cardlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.garrovel.Idle;
import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.devices.CardReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {
    /**
     * Six bytes of 0xFF, the key passed to every keyed block and wallet call below.
     */
    private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
    private CardReaderDevice device;
    private CardManager manager;

    /**
     * Records the last callback; kind stays null until one arrives, which is what the Idle waits
     * check. MagneticManagerTest reuses this class.
     */
    public static class Reply implements Operation.Callback {
        public String kind;
        public byte[] data;

        public void onSuccess(byte[] dateBuffer) {
            kind = "success";
            data = dateBuffer;
        }

        public void onFailure(byte[] errorCode) {
            kind = "failure";
            data = errorCode;
        }

        /**
         * A timeout leaves data as it was, so only kind tells it apart.
         */
        public void onTimeout() {
            kind = "timeout";
        }
    }

    @Before
    public void setUp() throws Exception {
        device = new CardReaderDevice();
        // Each test opens a fresh manager on the device's path at 115200 baud and must start it,
        // so setUp fails when the port cannot be opened.
        manager = new CardManager(new Config(device.path(), 115200));
        assertTrue(manager.initStart());
    }

    @After
    public void tearDown() {
        manager.close();
        device.close();
    }

    /** runs the operation with the device answering success and data; returns the frame it got. */
    private String send(Consumer<Operation.Callback> operation, int... data) {
        // Ints keep the call sites short; each is narrowed to a byte, so 0xAB becomes -85 and
        // still equals the device's byte.
        byte[] answer = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            answer[i] = (byte) data[i];
        }
        // The answer is set before the operation runs, so it is in place when the command reaches
        // the device.
        device.answerSuccess(answer);
        Reply reply = new Reply();
        operation.accept(reply);
        // Success is required, and the reply data must equal exactly the queued answer bytes, with
        // no frame around them.
        Idle.until(() -> reply.kind != null);
        assertEquals("success", reply.kind);
        assertArrayEquals(answer, reply.data);
        // Only the last frame received is returned, so each assertion checks the command of the
        // call it wraps.
        return Utils.byteArray2HexString(device.received.get(device.received.size() - 1), true, true);
    }

    @Test
    public void startPowersTheModuleAndClosePowersItDown() {
        // initStart in setUp already logged the power-on under tag Misc, so it is entry 0 and
        // close adds entry 1.
        assertEquals("smartcardEnable true", ShadowLog.getLogsForTag("Misc").get(0).msg);
        manager.close();
        assertEquals("smartcardEnable false", ShadowLog.getLogsForTag("Misc").get(1).msg);
    }

    @Test
    public void writeBeforeInitStartThrowsAndBadPortMakesInitStartFalse() {
        CardManager unstarted = new CardManager(new Config("/dev/no-such-port", 115200));
        // write on a manager never started throws, and initStart on a path with no port returns
        // false instead of throwing.
        assertThrows(RuntimeException.class, () -> unstarted.write(new byte[]{1}, new Reply()));
        assertFalse(unstarted.initStart());
    }

    @Test
    public void replyReachesCallbackAndRawDataCallback() {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Every buffer and size handed to the raw callback is appended in arrival order.
        manager.setDataCallback((buffer, size) -> raw.write(buffer, 0, size));
        assertEquals("02 00 00 01 01 02", send(manager::getVersionTypeA, 0x56, 0x31));
        // The raw stream holds the whole answer frame, with 56 31 inside it, while the Reply got
        // only those two bytes.
        assertEquals("02 00 02 01 01 56 31 67", Utils.byteArray2HexString(raw.toByteArray(), true, true));
    }

    @Test
    public void otherStatusIsFailure() {
        // answerStatus with a status other than success makes onFailure, and the reply data holds
        // the two bytes that followed it.
        device.answerStatus(0x04, (byte) 0x6A, (byte) 0x82);
        Reply reply = new Reply();
        manager.findCardTypeA(reply);
        Idle.until(() -> reply.kind != null);
        assertEquals("failure", reply.kind);
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, reply.data);
    }

    @Test
    public void wrongBccIsIgnoredAndNoReplyTimesOut() throws Exception {
        Reply reply = new Reply();
        manager.findCardTypeA(reply);
        byte[] bad = CardReaderDevice.reply(0x01, (byte) 0x02, new byte[]{0x12, 0x34});
        // Flipping the last byte with XOR 0x55 leaves a well-formed reply whose check byte no
        // longer matches.
        bad[bad.length - 1] ^= 0x55;
        device.send(bad);
        // Real sleep gives the device thread time to deliver the bad frame; idling then shows
        // nothing was posted for it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reply.kind);
        // idleFor moves the looper clock on by the default timeout of a Config built with no path,
        // so the pending timeout runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new Config("", 0).getTimeout()));
        assertEquals("timeout", reply.kind);
    }

    @Test
    public void typeAVersionAndFindCard() {
        assertEquals("02 00 00 01 01 02", send(manager::getVersionTypeA, 0x10));
        assertEquals("02 00 00 01 02 01", send(manager::findCardTypeA, 0xDE, 0xAD, 0xBE, 0xEF));
    }

    @Test
    public void fm1208CpuCard() {
        assertEquals("02 00 07 01 03 00 A4 00 00 02 3F 00 9E", send(manager::selectMFFile, 0x90, 0x00));
        // Arguments pass into the frame unchanged, e.g. the ASCII of 1PAY.SYS.DDF01 appears as 31
        // 50 41 59 and so on.
        assertEquals("02 00 13 01 03 00 A4 04 00 0E 31 50 41 59 2E 53 59 53 2E 44 44 46 30 31 DA",
                send(c -> manager.selectFile(false, "1PAY.SYS.DDF01".getBytes(), c), 0x90, 0x00));
        assertEquals("02 00 05 01 03 00 84 00 00 08 89",
                send(c -> manager.getRandomNum((byte) 8, c), 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF, 0x90, 0x00));
        // encryptRandomNum returns at once with no callback: the eight bytes the card answered and
        // an eight-byte key give the fixed 85E813540F0AB405, which externalAuthenticate then sends
        // unchanged.
        byte[] encrypted = manager.encryptRandomNum(
                new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, new byte[]{0x13, 0x34, 0x57, 0x79, (byte) 0x9B, (byte) 0xBC, (byte) 0xDF, (byte) 0xF1});
        assertEquals("85E813540F0AB405", Utils.byteArray2HexString(encrypted, false, true));
        assertEquals("02 00 0D 01 03 00 82 00 01 08 85 E8 13 54 0F 0A B4 05 18",
                send(c -> manager.externalAuthenticate((byte) 1, encrypted, c), 0x90, 0x00));
        assertEquals("02 00 05 01 03 80 0E 00 00 00 8B", send(manager::eraseDF, 0x90, 0x00));
        assertEquals("02 00 0C 01 03 80 E0 00 00 07 3F 00 50 01 AA FF FF AF",
                send(c -> manager.createKeyFile(new byte[]{0x3F, 0x00, 0x50, 0x01, (byte) 0xAA, -1, -1}, c), 0x90, 0x00));
        assertEquals("02 00 12 01 03 80 D4 39 00 0D F0 F0 AA 01 33 00 00 00 00 00 00 00 00 EA",
                send(c -> manager.writeKey((byte) 0x39, (byte) 0, new byte[]{(byte) 0xF0, (byte) 0xF0, (byte) 0xAA, 0x01,
                        0x33, 0, 0, 0, 0, 0, 0, 0, 0}, c), 0x90, 0x00));
    }

    @Test
    public void mifareKeysAndBlocks() {
        // send with no data makes the device answer success with no payload, so the Reply must
        // hold an empty array.
        assertEquals("02 00 0A 01 06 00 01 04 0A FF FF FF FF FF FF 00",
                send(c -> manager.checkKey((byte) 0, (byte) 1, (byte) 4, (byte) 0x0A, KEY, c)));
        assertEquals("02 00 0F 01 07 00 01 0A FF FF FF FF FF FF 11 11 11 11 11 11 00",
                send(c -> manager.modifyKey((byte) 0, (byte) 1, (byte) 0x0A, KEY, new byte[]{0x11, 0x11, 0x11, 0x11, 0x11, 0x11}, c)));
        // Sixteen bytes 00 to 0F, which appear in order in the writeCard frame and come back as
        // readCard's answer.
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            block[i] = (byte) i;
        }
        assertEquals("02 00 1A 01 0A 00 01 04 0A FF FF FF FF FF FF 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 1C",
                send(c -> manager.writeCard((byte) 0, (byte) 1, (byte) 4, (byte) 0x0A, KEY, block, c)));
        assertEquals("02 00 0A 01 09 00 01 04 0A FF FF FF FF FF FF 0F",
                send(c -> manager.readCard((byte) 0, (byte) 1, (byte) 4, (byte) 0x0A, KEY, c), 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
    }

    @Test
    public void mifareEWallet() {
        assertEquals("02 00 0E 01 10 00 01 05 0A FF FF FF FF FF FF 00 00 03 E8 F8",
                send(c -> manager.initEWallet((byte) 0, (byte) 1, (byte) 5, (byte) 0x0A, KEY, new byte[]{0, 0, 0x03, (byte) 0xE8}, c)));
        assertEquals("02 00 0E 01 12 00 01 05 0A FF FF FF FF FF FF 00 00 00 64 75",
                send(c -> manager.rechargeEWallet((byte) 0, (byte) 1, (byte) 5, (byte) 0x0A, KEY, new byte[]{0, 0, 0, 0x64}, c)));
        assertEquals("02 00 0E 01 13 00 01 05 0A FF FF FF FF FF FF 00 00 00 32 22",
                send(c -> manager.reduceEWallet((byte) 0, (byte) 1, (byte) 5, (byte) 0x0A, KEY, new byte[]{0, 0, 0, 0x32}, c)));
        assertEquals("02 00 0A 01 11 00 01 05 0A FF FF FF FF FF FF 16",
                send(c -> manager.readEWallet((byte) 0, (byte) 1, (byte) 5, (byte) 0x0A, KEY, c), 0, 0, 0x04, 0x1A));
    }

    @Test
    public void sle4442MemoryCard() {
        // Steps run in one order, from checkCard to powerDown, on one manager, each with its own
        // queued answer.
        assertEquals("02 00 00 03 20 21", send(manager::checkCard, 0x01));
        assertEquals("02 00 00 03 01 00", send(manager::getICVersion, 0x42));
        assertEquals("02 00 00 03 04 05", send(manager::powerUp, 0xA2, 0x13, 0x10, 0x91));
        assertEquals("02 00 00 03 21 20", send(manager::readKeyCount, 0x03));
        assertEquals("02 00 03 03 06 FF FF FF FB", send(c -> manager.checkICKey(new byte[]{-1, -1, -1}, c)));
        assertEquals("02 00 00 03 08 09", send(manager::readKey, 0xFF, 0xFF, 0xFF));
        assertEquals("02 00 03 03 07 12 34 56 75", send(c -> manager.modifyICKey(new byte[]{0x12, 0x34, 0x56}, c)));
        assertEquals("02 00 05 03 0A 20 00 02 AB CD 4A",
                send(c -> manager.writeICData((byte) 0x20, new byte[]{0, 2}, new byte[]{(byte) 0xAB, (byte) 0xCD}, c)));
        assertEquals("02 00 03 03 09 20 00 10 3B", send(c -> manager.readICData((byte) 0x20, new byte[]{0, 0x10}, c), 0xAB, 0xCD));
        assertEquals("02 00 00 03 05 04", send(manager::powerDown));
    }

    @Test
    public void typeBFindCardAndVersion() {
        assertEquals("02 00 00 02 02 02", send(manager::findCardTypeB, 0x50, 0x12, 0x34, 0x56, 0x78));
        assertEquals("02 00 00 02 01 01", send(manager::getVersionTypeB, 0x20));
    }

    @Test
    public void psam() {
        assertEquals("02 00 00 04 01 07", send(manager::getPsamVersion, 0x30));
        assertEquals("02 00 00 04 04 02", send(manager::psamPowerUp, 0x3B, 0x6C));
        // The APDU bytes pass into the frame unchanged, and the whole answer, its last two bytes
        // included, comes back in the Reply.
        assertEquals("02 00 05 04 03 00 84 00 00 08 8C",
                send(c -> manager.psamSendApdu(new byte[]{0, (byte) 0x84, 0, 0, 8}, c), 1, 2, 3, 4, 5, 6, 7, 8, 0x90, 0));
        assertEquals("02 00 00 04 05 03", send(manager::psamPowerDown));
    }

    @Test
    public void contactCpuCard() {
        assertEquals("02 00 00 05 01 06", send(manager::getContactCpuVersion, 0x40));
        assertEquals("02 00 00 05 04 03", send(manager::contactCpuPowerUp, 0x3B, 0x6D));
        assertEquals("02 00 05 05 03 00 84 00 00 08 8D",
                send(c -> manager.contactCpuSendApdu(new byte[]{0, (byte) 0x84, 0, 0, 8}, c), 8, 7, 6, 5, 4, 3, 2, 1, 0x90, 0));
        assertEquals("02 00 00 05 05 02", send(manager::contactCpuPowerDown));
    }
}
