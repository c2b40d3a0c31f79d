/*
 * Polls a condition while running the Robolectric main looper, so tests can wait for callbacks
 * that a device thread posts there.
 */
package cn.com.garrovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until what a device thread posted has arrived. */
public class Idle {
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after each failed poll: past 10000 ms the test fails with "nothing arrived"
            // rather than hanging.
            assertTrue("nothing arrived", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
