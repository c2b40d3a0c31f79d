/*
 * Drives a magnetic-stripe reader over a serial port. It sends one command at a time and turns
 * replies and unsolicited swipe frames into callbacks on the main thread. write() stores the
 * caller's callback, arms a timeout and sets mWaitingCallback. onDataReceived checks a reply's LRC
 * and posts it to mainThreadHandler, whose handlers clear the flag and call the stored callback.
 * While no command is pending, a frame starting with 0xAA triggers a request for the encrypted
 * track data with this object as callback, and onSuccess splits that reply into tracks for
 * MagneticCallback; initStart() must run before any write.
 */
package cn.com.garrovel.cardlib.contact.magnetic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.CommandFactory;
import cn.com.garrovel.cardlib.Operation;

import java.io.IOException;

/**
 * Acts as its own Operation.Callback for the encrypted-data request, so the parsed tracks or the
 * failure frame pass from onSuccess and onFailure to mMagneticCallback.
 */
public class MagneticManager implements MagneticOperation, DataCallback, Operation.Callback {

    private static final String TAG = "MagneticManager";

    /**
     * handler message: timeout.
     */
    private static final int MSG_TIMEOUT = 1;
    /**
     * handler message: success.
     */
    private static final int MSG_SUCCESS = 2;
    /**
     * handler message: failure.
     */
    private static final int MSG_FAILURE = 3;
    /**
     * handler message: magnetic success.
     */
    private static final int MSG_SWIPING_SUCCESS = 4;
    /**
     * handler message: magnetic failure, so callback onFailure directly,do not wait the reply of the command of getting the encrypted data.
     */
    private static final int MSG_SWIPING_ERROR = 5;

    /**
     * SerialPortManager.
     * */
    private SerialPortManager mSerialPortManager;
    /**
     * MagneticCallback.
     * */
    private MagneticCallback mMagneticCallback;
    /**
     * waiting callback.
     * true: write a command,but not receive response.
     */
    protected volatile boolean mWaitingCallback = false;
    /**
     * Config.
     * */
    private Config mConfig;

    /**
     * after call the method of write(), the instance of Callback will be assigned to this variable.
     */
    private Operation.Callback mCallback;

    /**
     * get the instance of {@link Operation.Callback}.
     * <br/>
     * either {@link Operation.Callback#onSuccess} or {@link Operation.Callback#onFailure} will call this.
     */
    private Operation.Callback getCallback() {
        if (mCallback == null) {
            return null;
        } else {
            return mCallback;
        }
    }

    /**
     * constructors
     * */
    public MagneticManager(Config config, MagneticCallback magneticCallback) {
        mConfig = config;
        mMagneticCallback = magneticCallback;
    }

    /**
     * constructors
     * default: /dev/ttyVK3,9600
     * */
    public MagneticManager(MagneticCallback magneticCallback) {
        mConfig = new Config("/dev/ttyVK3", 9600);
        mMagneticCallback = magneticCallback;
    }

    /**
     * Every reply, timeout and swipe event goes through this main-looper handler, so user
     * callbacks and the clearing of mWaitingCallback run on the main thread, whichever thread
     * delivers the serial data.
     */
    protected Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    handleTimeout();
                    break;
                case MSG_SUCCESS:
                    handleSuccess((byte[]) msg.obj);
                    break;
                case MSG_FAILURE:
                    handleFailure((byte[]) msg.obj);
                    break;
                case MSG_SWIPING_SUCCESS:
                    handleSwipingSuccess((byte[]) msg.obj);
                    break;
                case MSG_SWIPING_ERROR:
                    handleSwipingFailure((byte[]) msg.obj);
                    break;
            }
        }
    };

    private void handleSwipingFailure(byte[] obj) {
        if (mMagneticCallback != null) {
            mMagneticCallback.onFailure(obj);
        }
    }

    /**
     * The swipe frame itself is not forwarded; only the reply to the encrypted-data command
     * reaches MagneticCallback, through onSuccess below, and write() drops this request if another
     * command went out in the meantime.
     */
    private void handleSwipingSuccess(byte[] obj) {

        byte[] buffer = CommandFactory.createGetMagneticEncryptDataCommand();
        write(buffer, this);
    }

    private void handleFailure(byte[] dateBuffer) {
        // Clearing the flag before the callback runs lets the callback itself call write() again;
        // otherwise the new command would be rejected as too fast.
        mWaitingCallback = false;
        if (getCallback() != null) {
            getCallback().onFailure(dateBuffer);
        } else {
            Log.e(TAG, "handleFailure: getCallback() == null");
        }
    }

    private void handleSuccess(byte[] dateBuffer) {
        mWaitingCallback = false;
        if (getCallback() != null) {
            getCallback().onSuccess(dateBuffer);
        } else {
            Log.e(TAG, "handleSuccess: getCallback() == null");
        }
    }

    private void handleTimeout() {
        mWaitingCallback = false;
        if (getCallback() != null) {
            // For the encrypted-data request the callback is this object, whose onTimeout does
            // nothing, so a swipe whose data never arrives produces no MagneticCallback event.
            getCallback().onTimeout();
            Log.e(TAG, "handleTimeout: ");
        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");
        }
    }

    /**
     * init serial port.
     * open the serial port.
     */
    @Override
    public boolean initStart() {
        // A new SerialPortManager is built on each call; start() runs only once init() has
        // returned without IOException or SecurityException, and otherwise false is returned with
        // nothing started.
        mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
        mSerialPortManager.start();
        return true;
    }

    @Override
    public void getVersionMagnetic(Operation.Callback callback) {
        // The reply goes unparsed to the caller's callback; only the swipe path uses onSuccess's
        // track parsing.
        byte[] buffer = CommandFactory.createGetVersionMagneticCommand();
        write(buffer, callback);
    }

    @Override
    public void write(byte[] commands, Operation.Callback callback) {
        Log.e(TAG, "write: " + Utils.byteArray2HexString(commands, true, true));
        // A command sent while another is pending is dropped without any callback, so callers must
        // wait for onSuccess, onFailure or onTimeout before writing again.
        if (mWaitingCallback) {
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }
        mCallback = callback;

        /*
         * handle timeout.
         * */
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        // Removing any earlier timeout first leaves one pending MSG_TIMEOUT, firing
        // mConfig.getTimeout() milliseconds from now unless onDataReceived cancels it.
        mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mConfig.getTimeout());

        // set before the command goes out, so that a quick reply is not taken for a swipe
        mWaitingCallback = true;
        mSerialPortManager.write(commands);
    }

    @Override
    public void close() {
        if (mSerialPortManager != null) {
            mSerialPortManager.close();
            mSerialPortManager = null;
        }
        // Dropping all queued messages also discards any reply or timeout not yet handled, so its
        // callback never fires after close().
        mainThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDataReceived(byte[] buffer, int size) {
        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(buffer, true, true, 0, size));
        // Copies only the first size bytes, since buffer may be longer than the data just
        // received.
        byte[] dateBuffer = Utils.subArrays(buffer, 0, size);

        // The flag decides how a frame is read: as the reply to the pending command, or, when
        // nothing is pending, as an unsolicited swipe notice.
        if (mWaitingCallback) {
            // The reply has arrived, so the timeout is cancelled before any result is posted.
            mainThreadHandler.removeMessages(MSG_TIMEOUT);

            /*
             *verify LRC.
             * if failure, call onFailure() directly.
             * */
            if (dateBuffer.length == 0
                    || dateBuffer[dateBuffer.length - 1] != MagneticUtils.calculateLRC(dateBuffer)) {
                // Reached for an empty frame or when the last byte differs from
                // MagneticUtils.calculateLRC(dateBuffer); the length test runs first, so an empty
                // frame never reads index -1.
                mainThreadHandler.obtainMessage(MSG_FAILURE, dateBuffer).sendToTarget();
            } else if (dateBuffer.length > 2 && dateBuffer[1] == 0x03 && dateBuffer[2] == 0x55) {
                /*
                 * msg id: 0x03 0x55
                 * call onFailure directly.
                 * */
                mainThreadHandler.obtainMessage(MSG_FAILURE, dateBuffer).sendToTarget();
            } else {
                // A frame that passes the LRC check and whose bytes 1 and 2 are not 0x03 0x55 is
                // handed to the pending callback as success.
                mainThreadHandler.obtainMessage(MSG_SUCCESS, dateBuffer).sendToTarget();
            }
        } else {
            // Empty unsolicited data is ignored.
            if (dateBuffer.length == 0) {
                return;
            }
            /*active swiping card.*/
            if (dateBuffer[0] == (byte) 0xAA) {
                // First byte 0xAA starts the encrypted-data request; frames starting with any byte
                // other than 0xAA or 0x55 are ignored.
                mainThreadHandler.obtainMessage(MSG_SWIPING_SUCCESS, dateBuffer).sendToTarget();
            }
            /*invalid characters.*/
            else if (dateBuffer[0] == 0x55) {
                // First byte 0x55 goes straight to MagneticCallback.onFailure without sending any
                // command.
                mainThreadHandler.obtainMessage(MSG_SWIPING_ERROR, dateBuffer).sendToTarget();
            }
        }
    }

    /**
     * Byte 1 of the reply gives the payload length and the payload starts at index 2. It holds
     * optional tagged tracks checked in the order 's' (track 2), 'A' (track 3), '~' (track 1),
     * each made of a tag, a length byte and that many bytes; an absent tag leaves its track null.
     */
    @Override
    public void onSuccess(byte[] dateBuffer) {
        /*
         * callback to APP.
         * */
        if (dateBuffer == null || dateBuffer.length < 2) {
            onFailure(dateBuffer);
            return;
        }
        byte[] len = new byte[]{dateBuffer[1]};
        // The byte is turned into a hex string and parsed base 16; the bound check below rejects a
        // length that would run past the frame.
        int blen = Integer.parseInt(Utils.byteArray2HexString(len), 16);
        if (blen < 0 || blen > dateBuffer.length - 2) {
            onFailure(dateBuffer);
            return;
        }
        byte[] data = new byte[blen];
        for (int i = 0; i < data.length; i++) {
            data[i] = dateBuffer[i + 2];
        }

        byte[] track2 = null;
        byte[] track3 = null;
        byte[] track1 = null;

        // Example payload of 10 bytes: 's',2,'1','2','A',0,p,'~',1,'x'. Track 2 takes '1','2' and
        // point becomes 4; 'A' has length 0, so track3 stays null and point skips one more byte to
        // 7; '~' then yields track1 = 'x', ending at point 10.
        int point = 0;

        if (point < data.length && data[point] == 's') {
            point++;
            // hasTrack checks that the length byte and its data fit inside data before any copy,
            // so a truncated payload fails instead of throwing ArrayIndexOutOfBoundsException.
            if (!hasTrack(data, point)) {
                onFailure(dateBuffer);
                return;
            }
            // The & 0xFF mask reads lengths 128..255 as positive.
            int trackLen = data[point++] & 0xFF;
            track2 = new byte[trackLen];
            if (trackLen == 0) {
                track2 = null;
                /*an empty track is followed by one more byte.*/
                point++;
            } else {
                for (int i = 0; i < track2.length; i++) {
                    track2[i] = data[point++];
                }
            }
        }
        if (point < data.length && data[point] == 'A') {
            point++;
            if (!hasTrack(data, point)) {
                onFailure(dateBuffer);
                return;
            }
            int trackLen = data[point++] & 0xFF;
            track3 = new byte[trackLen];
            if (trackLen == 0) {
                track3 = null;
                /*an empty track is followed by one more byte.*/
                point++;
            } else {
                for (int i = 0; i < track3.length; i++) {
                    track3[i] = data[point++];
                }
            }
        }
        if (point < data.length && data[point] == '~') {
            point++;
            if (!hasTrack(data, point)) {
                onFailure(dateBuffer);
                return;
            }
            int trackLen = data[point++] & 0xFF;
            track1 = new byte[trackLen];
            // Unlike tracks 2 and 3, an empty track 1 skips no following byte; it is the last
            // field read.
            if (trackLen == 0) {
                track1 = null;
            } else {
                for (int i = 0; i < track1.length; i++) {
                    track1[i] = data[point++];
                }
            }
        }

        if (mMagneticCallback != null) {
            // Arguments go in the order track2, track3, track1, the order the tags are parsed in.
            mMagneticCallback.onSuccess(track2, track3, track1);
        }
    }

    /**
     * whether the length byte at lenIndex and the track data it announces fit into data.
     */
    private static boolean hasTrack(byte[] data, int lenIndex) {
        // Example: with data.length 10 and lenIndex 8, a length byte of 1 fits (1 <= 10-8-1) but 2
        // does not.
        if (lenIndex >= data.length) {
            return false;
        }
        int trackLen = data[lenIndex] & 0xFF;
        return trackLen <= data.length - lenIndex - 1;
    }

    @Override
    public void onFailure(byte[] errorCode) {
        // Reached for a failed encrypted-data reply and from onSuccess's own checks, passing the
        // raw frame, possibly null, on.
        if (mMagneticCallback != null) {
            mMagneticCallback.onFailure(errorCode);
        }
    }

    @Override
    public void onTimeout() {
        /*nothing to do.*/
    }

    @Override
    public void setParameter(byte parameter, Operation.Callback callback) {
        byte[] buffer = CommandFactory.createSetParameterCommand(parameter);
        write(buffer, callback);
    }

    @Override
    public void reset(Operation.Callback callback) {
        byte[] buffer = CommandFactory.createResetCommand();
        write(buffer, callback);
    }
}
