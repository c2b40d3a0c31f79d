/*
 * Stand-in for the terminal firmware's power switch API (android.devkit.api.Misc), which only the
 * terminal's system image has. It keeps and logs each module's power state; it switches nothing.
 */
package android.devkit.api;

import android.util.Log;

public class Misc {
    private static final String TAG = "Misc";

    private static boolean sSmartcardEnabled;
    private static boolean sIdcardEnabled;

    public static void smartcardEnable(boolean enable) {
        sSmartcardEnabled = enable;
        Log.i(TAG, "smartcardEnable " + sSmartcardEnabled);
    }

    public static void idcardEnable(boolean enable) {
        sIdcardEnabled = enable;
        Log.i(TAG, "idcardEnable " + sIdcardEnabled);
    }
}
