/*
 * Drives MagneticManager against the test MagneticReaderDevice at 9600 baud. A swipe makes the
 * manager send a get-data command and hand the parsed tracks to onSuccess, while a bad swipe, a
 * wrong LRC or a track length past the data ends in onFailure. Command tests queue the answer
 * first, then check the frame sent and the Reply kind.
 */
package cn.com.garrovel.cardlib.contact.magnetic;

import static org.junit.Assert.*;

import cn.com.garrovel.Idle;
import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.CardManagerTest.Reply;
import cn.com.garrovel.devices.MagneticReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MagneticManagerTest {
    private MagneticReaderDevice device;
    private MagneticManager manager;
    /**
     * Kept in the callback's argument order, so index 0 is track 2, 1 is track 3 and 2 is track 1.
     */
    private byte[][] tracks;
    private byte[] failure;

    @Before
    public void setUp() throws Exception {
        device = new MagneticReaderDevice();
        manager = new MagneticManager(new Config(device.path(), 9600), new MagneticCallback() {
            public void onSuccess(byte[] track2, byte[] track3, byte[] track1) {
                tracks = new byte[][]{track2, track3, track1};
            }

            public void onFailure(byte[] errorCode) {
                failure = errorCode;
            }
        });
        assertTrue(manager.initStart());
    }

    @After
    public void tearDown() {
        manager.close();
        device.close();
    }

    /** announces a swipe and answers the get-data command with this frame instead of the tracks. */
    private void swipeAnswering(byte[] frame) {
        // 0xAA announces a swipe; waiting for a received frame shows the manager has asked for the
        // data before the crafted frame is sent.
        device.send(new byte[]{(byte) 0xAA});
        Idle.until(() -> !device.received.isEmpty());
        device.send(frame);
        Idle.until(() -> failure != null || tracks != null);
    }

    @Test
    public void swipeGivesTracks2And3And1() {
        device.swipe("6222021234567890=2512".getBytes(), new byte[0], "B6222021234567890^ZHANG/SAN^2512".getBytes());
        Idle.until(() -> tracks != null);
        assertEquals("02 01 44 47", Utils.byteArray2HexString(device.received.get(0), true, true));
        assertEquals("6222021234567890=2512", new String(tracks[0]));
        // The empty track 3 reaches the callback as null, not as an empty array.
        assertNull(tracks[1]);
        assertEquals("B6222021234567890^ZHANG/SAN^2512", new String(tracks[2]));
        assertNull(failure);
    }

    @Test
    public void badSwipeFails() {
        device.badSwipe();
        Idle.until(() -> failure != null);
        assertArrayEquals(new byte[]{0x55}, failure);
        // A bad swipe fails with 0x55, and no command is sent to the device.
        assertTrue(device.received.isEmpty());
    }

    @Test
    public void trackReplyWithWrongLrcFails() {
        byte[] frame = MagneticReaderDevice.frame(new byte[]{'s', 2, '1', '2'});
        // Flipping the low bit of the last byte breaks the LRC, and onFailure gets the whole frame
        // back.
        frame[frame.length - 1] ^= 1;
        swipeAnswering(frame);
        assertArrayEquals(frame, failure);
        assertNull(tracks);
    }

    @Test
    public void trackLengthPastTheDataFails() {
        // The second track's length byte 9 claims more bytes than follow it.
        byte[] frame = MagneticReaderDevice.frame(new byte[]{'s', 2, '1', '2', 'A', 9, '3'});
        swipeAnswering(frame);
        assertArrayEquals(frame, failure);
        assertNull(tracks);
    }

    private Reply command(Consumer<Reply> operation, String frame) {
        Reply reply = new Reply();
        operation.accept(reply);
        Idle.until(() -> reply.kind != null);
        assertEquals(frame, Utils.byteArray2HexString(device.received.get(device.received.size() - 1), true, true));
        return reply;
    }

    @Test
    public void versionSetParameterAndReset() {
        device.answer("V1.2".getBytes());
        Reply version = command(manager::getVersionMagnetic, "02 01 56 55");
        assertEquals("success", version.kind);
        // A version reply hands back the whole frame, not just the text V1.2.
        assertArrayEquals(MagneticReaderDevice.frame("V1.2".getBytes()), version.data);
        device.answer((byte) 0x50, (byte) 0x00);
        assertEquals("success", command(reply -> manager.setParameter((byte) 0x31, reply), "02 02 50 31 61").kind);
        device.answer((byte) 0x52, (byte) 0x00);
        assertEquals("success", command(manager::reset, "02 01 52 51").kind);
    }

    @Test
    public void refusalFails() {
        // An answer starting with 0x55 counts as a refusal and calls onFailure.
        device.answer((byte) 0x55, (byte) 0x52, (byte) 0x01);
        assertEquals("failure", command(manager::reset, "02 01 52 51").kind);
    }
}
