/*
 * Drives IDCardManager against the test IDCardDevice. A read sends the find, select and read
 * commands in turn; the parsed card reaches onSuccess, while failures and timeouts land in one
 * list. The auto-read tests advance the main looper's clock so the retry delay and the reply
 * timeout pass without real waiting.
 */
package cn.com.garrovel.idcardlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.garrovel.Idle;
import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.devices.IDCardDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDCardManagerTest {
    private IDCardDevice device;
    private IDCardManager manager;
    private IDCard card;
    /**
     * Holds each onFailure message, and the word timeout for each onTimeout, in arrival order.
     */
    private final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = new IDCardDevice();
        manager = new IDCardManager(new Config(device.path(), 115200), new IDCardCallback() {
            public void onSuccess(IDCard idCard) {
                card = idCard;
            }

            public void onFailure(String msg) {
                failures.add(msg);
            }

            public void onTimeout() {
                failures.add("timeout");
            }
        });
        assertTrue(manager.initStart());
    }

    @After
    public void tearDown() {
        manager.close();
        device.close();
    }

    private void putCard() {
        // 1024 raw photo bytes running 0 to 255 over and over; the card gives sex as 1 and
        // nationality as 01.
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        device.putCard(photo, "张三", "1", "01", "19900101", "北京市东城区景山前街4号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20400101");
    }

    @Test
    public void readsOneCard() {
        putCard();
        manager.readIDCard();
        Idle.until(() -> card != null);
        assertEquals("张三", card.getName().trim());
        // The codes come back as text: 1 as 男 and 01 as 汉, the name NationDeal.decodeNation(1)
        // gives.
        assertEquals("男", card.getSex());
        assertEquals("汉", card.getNationality());
        assertEquals("19900101", card.getBirthday());
        assertEquals("北京市东城区景山前街4号", card.getAddress().trim());
        assertEquals("110101199001011234", card.getIdNumber());
        assertEquals("北京市公安局东城分局", card.getAuthority().trim());
        assertEquals("20200101", card.getValidFrom());
        assertEquals("20400101", card.getValidTo());
        // From 1024 photo bytes the manager yields a 102 by 126 bitmap.
        assertEquals(102, card.getPhoto().getWidth());
        assertEquals(126, card.getPhoto().getHeight());
        assertArrayEquals(Command.COMMAND_FIND_CARD, device.received.get(0));
        assertArrayEquals(Command.COMMAND_SELECT_CARD, device.received.get(1));
        assertArrayEquals(Command.COMMAND_READ_CARD, device.received.get(2));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void noCardFailsToFind() {
        manager.readIDCard();
        Idle.until(() -> !failures.isEmpty());
        assertEquals("find card failure", failures.get(0));
        // With no card the find fails and nothing more is sent.
        assertEquals(1, device.received.size());
    }

    @Test
    public void autoReadRetriesUntilACardIsPutInAndStops() throws Exception {
        manager.startAutoReadIDCard();
        Idle.until(() -> failures.size() == 1);
        // 200 ms of looper time brings the next attempt and a second find failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Idle.until(() -> failures.size() == 2);
        putCard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Idle.until(() -> card != null);
        manager.stopAutoReadIDCard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(100);
        // Two failed finds, then find, select and read make five frames, and none follow the stop
        // even after a second of looper time and real time.
        assertEquals(5, device.received.size());
        assertArrayEquals(Command.COMMAND_READ_CARD, device.received.get(4));
    }

    @Test
    public void autoReadGoesOnAfterATimeout() throws Exception {
        // A silent device never answers, so the first find waits for the timeout that 3000 ms of
        // looper time brings.
        device.silent = true;
        manager.startAutoReadIDCard();
        Idle.until(() -> device.received.size() == 1);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("timeout", failures.get(0));
        device.silent = false;
        putCard();
        // Auto-read goes on after the timeout, and the next attempt reads the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Idle.until(() -> card != null);
        manager.stopAutoReadIDCard();
    }
}
