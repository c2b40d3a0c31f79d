/*
 * Reads an ID card through a serial-port reader by chaining three commands, find, select and read,
 * each sent with write() and answered through its own callback object. Every chunk received while
 * a command is pending is posted to the main-thread handler as a success. Each callback then
 * decides by length and status byte whether to send the next command or report failure. A full
 * 1295-byte read goes to a background HandlerThread, where unPack decodes the text fields and the
 * photo via IDCReaderSDK and posts the IDCard back to the main thread; with auto read on, the
 * callbacks reschedule readIDCard 200 ms after a cycle ends.
 */
package cn.com.garrovel.idcardlib;

import android.devkit.api.Misc;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implements DataCallback so SerialPortManager delivers raw chunks to onDataReceived; the card
 * flow itself lives in the three inner callback classes.
 */
public class IDCardManager implements IDCardOperation, DataCallback {

    private static final String TAG = "IDCardManager";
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
     * auto read idCard next loop.
     */
    private static final int MSG_AUTO_READ = 4;
    /**
     * un pack.
     */
    private static final int MSG_UN_PACK = 5;
    /**
     * id card callback onSuccess.
     */
    private static final int MSG_ID_CARD_SUCCESS = 6;
    /**
     * id card callback onFailure.
     */
    private static final int MSG_ID_CARD_FAILURE = 7;
    /**
     * SerialPortManager.
     */
    private SerialPortManager mSerialPortManager;
    /**
     * IDCardCallback.
     */
    private IDCardCallback mIDCardCallback;
    /**
     * waiting callback.
     * true: write a command,but not receive response.
     */
    private volatile boolean mWaitingCallback = false;

    /**
     * SelectCardCallback.
     */
    private IDCardOperation.Callback mSelectCardCallback;

    /**
     * ReadCardCallback.
     */
    private IDCardOperation.Callback mReadCardCallback;

    /**
     * FindCardCallback.
     */
    private IDCardOperation.Callback mFindCardCallback;

    /**
     * Config.
     */
    private Config mConfig;

    /**
     * after call the method of write(), the instance of Callback will be assigned to this variable.
     */
    private Callback mCallback;

    /**
     * auto read status.
     */
    private boolean mAutoRead = false;

    /**
     * start auto read idCard.
     */
    @Override
    public void startAutoReadIDCard() {
        mAutoRead = true;
        // Starts the first cycle at once; later cycles come from MSG_AUTO_READ messages posted by
        // the inner callbacks.
        readIDCard();
    }

    /**
     * stop auto read idCard.
     */
    @Override
    public void stopAutoReadIDCard() {
        mAutoRead = false;
        // Removing pending MSG_AUTO_READ stops the loop between cycles; a command already in
        // flight still completes, but its callback then sees mAutoRead false and schedules
        // nothing.
        mainThreadHandler.removeMessages(MSG_AUTO_READ);
    }

    /**
     * HandlerThread.
     */
    private HandlerThread mUnPackHandlerThread;

    /**
     * UnPackHandler.
     */
    private UnPackHandler mUnPackHandler;
    /**
     * Looper of mUnPackHandlerThread.
     */
    private Looper mUnPackLooper;


    /**
     * constructors.
     */
    public IDCardManager(Config config, IDCardCallback idCardCallback) {
        mConfig = config;
        init(idCardCallback);
    }

    /**
     * constructors.
     * default: /dev/ttyVK1,115200
     */
    public IDCardManager(IDCardCallback idCardCallback) {
        mConfig = new Config("/dev/ttyVK1", 115200);
        init(idCardCallback);
    }


    /**
     * handler in main thread.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {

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
                // Re-enters the find, select and read chain for the next auto-read cycle.
                case MSG_AUTO_READ:
                    readIDCard();
                    break;
                // Posted from the unpack thread so the result reaches IDCardCallback on the main
                // thread.
                case MSG_ID_CARD_SUCCESS:
                    handleIDCardSuccess(msg.obj);
                    break;
                case MSG_ID_CARD_FAILURE:
                    handleIDCardFailure(msg.obj);
                    break;
            }
        }
    };

    private void handleIDCardFailure(Object obj) {
        if (mIDCardCallback != null) {
            String msg = (String) obj;
            mIDCardCallback.onFailure(msg);
        }
    }

    private void handleIDCardSuccess(Object idCard) {
        if (mIDCardCallback != null) {
            mIDCardCallback.onSuccess((IDCard) idCard);
        }
    }

    private void handleFailure(byte[] dateBuffer) {
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onFailure(dateBuffer);
        } else {
            Log.e(TAG, "handleFailure: getCallback() == null");
        }
    }

    private void handleSuccess(byte[] dateBuffer) {
        // Clearing the flag before the callback lets the callback's chained write() go through
        // instead of being dropped, since find leads to select and select leads to read.
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onSuccess(dateBuffer);
        } else {
            Log.e(TAG, "handleSuccess: getCallback() == null");
        }
    }

    private void handleTimeout() {
        // Cleared as in handleSuccess, so a retry scheduled from onTimeout can write.
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onTimeout();
            Log.e(TAG, "handleTimeout: ");
        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");
        }
    }

    /**
     * initialize.
     */
    private void init(IDCardCallback idCardCallback) {
        mIDCardCallback = idCardCallback;
        mFindCardCallback = new FindCardCallback();
        mSelectCardCallback = new SelectCardCallback();
        mReadCardCallback = new ReadCardCallback();

        // Each instance starts its own unpack thread here, from the constructor, and keeps it
        // until close() quits it.
        mUnPackHandlerThread = new HandlerThread("UnPackHandlerThread");
        mUnPackHandlerThread.start();
        // getLooper() waits for the started thread to create its Looper, so start() must come
        // first.
        mUnPackLooper = mUnPackHandlerThread.getLooper();
        mUnPackHandler = new UnPackHandler(mUnPackLooper);
    }

    @Override
    public boolean initStart() {
        // A failure in init() returns false before the card reader is enabled or the port is
        // started.
        mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }

        /*enable idCard.*/
        Misc.idcardEnable(true);

        // The reader has just been switched on through Misc.idcardEnable(true) before the port
        // starts; closeSerialPort switches it off again.
        mSerialPortManager.start();

        return true;
    }

    @Override
    public void write(byte[] commands, Callback callback) {
        Log.e(TAG, "write: " + Utils.byteArray2HexString(commands, true, true));
        // Also reached after close(), which sets mSerialPortManager to null.
        if (mSerialPortManager == null) {
            throw new RuntimeException("you should call initStart() first");
        }

        // A command sent while one is pending is ignored with no callback; the inner callbacks
        // avoid this because handleSuccess and handleTimeout clear the flag first.
        if (mWaitingCallback) {
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }

        mCallback = callback;

        /*
         * handle timeout.
         * */
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        // One timeout per command: any earlier one is removed, and onDataReceived cancels this one
        // on the first chunk received.
        mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mConfig.getTimeout());

        // set before the command goes out, so that a quick reply is not dropped
        mWaitingCallback = true;
        mSerialPortManager.write(commands);
    }

    @Override
    public void close() {
        // Auto read is stopped first so no later callback can queue another cycle.
        stopAutoReadIDCard();
        closeSerialPort();
        closeHandler();
    }

    private void closeHandler() {

        if (mainThreadHandler != null) {
            // Discards pending timeouts, results and auto-read messages, so no callback fires
            // after close.
            mainThreadHandler.removeCallbacksAndMessages(null);
        }

        if (mUnPackHandler != null) {
            // Pending unpack work is dropped before the looper quits.
            mUnPackHandler.removeCallbacksAndMessages(null);
        }
        if (mUnPackLooper != null) {
            mUnPackLooper.quit();
        }
        if (mUnPackHandlerThread != null) {
            mUnPackHandlerThread.quit();
        }
    }

    private void closeSerialPort() {
        if (mSerialPortManager != null) {
            mSerialPortManager.close();
            /*close idCard.*/
            Misc.idcardEnable(false);
            mSerialPortManager = null;
        }
    }

    private void findCard() {
        write(Command.COMMAND_FIND_CARD, mFindCardCallback);
    }

    private void selectCard() {
        write(Command.COMMAND_SELECT_CARD, mSelectCardCallback);

    }

    private void readCard() {
        write(Command.COMMAND_READ_CARD, mReadCardCallback);
    }


    @Override
    public void readIDCard() {
        // Only starts the chain; select and read are sent from FindCardCallback and
        // SelectCardCallback when their replies pass.
        findCard();
    }

    @Override
    public void onDataReceived(byte[] buffer, int size) {
        // Data arriving while no command is pending is dropped.
        if (!mWaitingCallback) {
            return;
        }
        byte[] dateBuffer = Utils.subArrays(buffer, 0, size);
        mainThreadHandler.removeMessages(MSG_TIMEOUT);
        Log.e(TAG, "onDataReceived size: " + size);
        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(buffer, true, true, 0, size));
        // Every chunk is posted as a success with no framing or checksum check, and each chunk is
        // treated as the whole reply; the receiving callback judges it by length and status byte.
        mainThreadHandler.obtainMessage(MSG_SUCCESS, dateBuffer).sendToTarget();
    }


    private void unPack(byte[] data) {
        // Runs on the unpack thread, never on the main thread.
        IDCard idCard = new IDCard();

        byte[] dataBuf = new byte[256];

        // The text block is the 256 bytes at offsets 14..269 of the read reply.
        for (int i = 0; i < 256; i++) {
            dataBuf[i] = data[i + 14];
        }

        String tmpStr = null;
        try {
            // 256 bytes of UTF-16LE give 128 chars; the fields below are fixed-width slices of
            // them.
            tmpStr = new String(dataBuf, "UTF-16LE");
            tmpStr = new String(tmpStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Field layout by char index: name 0-14, sex 15, nation code 16-17, birthday 18-25,
        // address 26-60, ID number 61-78, authority 79-93, valid from 94-101, valid to 102-109.
        idCard.setName(tmpStr.substring(0, 15));
        // Sex char '1' maps to the first label and any other char to the second.
        idCard.setSex(tmpStr.substring(15, 16).equals("1") ? "男" : "女");
        // The two nation chars are parsed as a decimal int for NationDeal.decodeNation.
        idCard.setNationality(NationDeal.decodeNation(Integer.parseInt(tmpStr.substring(16, 18))));
        idCard.setBirthday(tmpStr.substring(18, 26));
        idCard.setAddress(tmpStr.substring(26, 61));
        idCard.setIdNumber(tmpStr.substring(61, 79));
        idCard.setAuthority(tmpStr.substring(79, 94));

        idCard.setValidFrom(tmpStr.substring(94, 102));
        idCard.setValidTo(tmpStr.substring(102, 110));

        // Photo decoding needs IDCReaderSDK.Init() to return 0 and unpack() to return 1; any other
        // outcome posts a failure message naming the step and its return code.
        int ret = IDCReaderSDK.Init();
        if (ret == 0) {
            byte[] datawlt = new byte[1384];
            /*license data for IDCReaderSDK.*/
            byte[] byLicData = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

            // The first 1295 bytes, the whole read reply, are copied into the larger 1384-byte
            // buffer passed to unpack.
            for (int i = 0; i < 1295; i++) {
                datawlt[i] = data[i];
            }
            int t = IDCReaderSDK.unpack(datawlt, byLicData);
            if (t == 1) {
                // The photo is taken from the file wltlib/zp.bmp on external storage; a missing or
                // undecodable file gives a null bitmap and a failure message.
                Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
                if (bitmap != null) {
                    idCard.setPhoto(bitmap);
                    // The IDCard crosses back to the main thread inside the message.
                    mainThreadHandler.obtainMessage(MSG_ID_CARD_SUCCESS, idCard).sendToTarget();
                } else {
                    mainThreadHandler.obtainMessage(MSG_ID_CARD_FAILURE,
                            "picture decoding abnormal, bitmap decode null ").sendToTarget();
                }
            } else {
                mainThreadHandler.obtainMessage(MSG_ID_CARD_FAILURE,
                        "picture decoding abnormal,unpack method return not 1,return" + t).sendToTarget();
            }
        } else {
            mainThreadHandler.obtainMessage(MSG_ID_CARD_FAILURE,
                    "picture decoding abnormal,Init method return not 0,return is " + ret).sendToTarget();
        }

    }


    /**
     * First step of the chain: judges the reply to the find command.
     */
    private class FindCardCallback implements IDCardOperation.Callback {

        @Override
        public void onSuccess(byte[] data) {
            // Only a 15-byte reply with 0x9F at byte 9 counts as a found card and leads to select.
            if (data.length == 15 && data[9] == (byte) 0x9F) {
                selectCard();
            } else {
                if (mIDCardCallback != null) {
                    mIDCardCallback.onFailure("find card failure");
                }
                if (mAutoRead) {
                    // The 200 ms delay means the reader is polled at most five times a second
                    // while no card is present.
                    mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
                }
            }
        }

        @Override
        public void onFailure(byte[] errorCode) {

        }

        @Override
        public void onTimeout() {
            // A timeout is reported to IDCardCallback and, like a rejected reply, schedules the
            // next cycle when auto read is on.
            if (mIDCardCallback != null) {
                mIDCardCallback.onTimeout();
            }
            if (mAutoRead) {
                mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
            }
        }
    }


    /**
     * Second step of the chain, sent only after a valid find reply.
     */
    private class SelectCardCallback implements IDCardOperation.Callback {

        @Override
        public void onSuccess(byte[] data) {
            // Select accepts only a 19-byte reply with 0x90 at byte 9.
            if (data.length == 19 && data[9] == (byte) 0x90) {
                readCard();
            } else {
                if (mIDCardCallback != null) {
                    mIDCardCallback.onFailure("select card failure");
                }
                if (mAutoRead) {
                    mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
                }
            }

        }

        @Override
        public void onFailure(byte[] errorCode) {

        }

        @Override
        public void onTimeout() {
            if (mIDCardCallback != null) {
                mIDCardCallback.onTimeout();
            }
            if (mAutoRead) {
                mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
            }
        }
    }


    /**
     * Last step: checks the full card data and hands it to the unpack thread for decoding.
     */
    private class ReadCardCallback implements IDCardOperation.Callback {

        @Override
        public void onSuccess(byte[] data) {
            // With no IDCardCallback the reply is discarded and no further auto-read cycle is
            // scheduled.
            if (mIDCardCallback == null) {
                return;
            }
            // A full read reply is exactly 1295 bytes with 0x90 at byte 9; decoding moves to the
            // unpack thread so the image work stays off the main thread.
            if (data.length == 1295 && data[9] == (byte) 0x90) {
                mUnPackHandler.obtainMessage(MSG_UN_PACK, data).sendToTarget();
            } else {
                mIDCardCallback.onFailure("read card failure,length:" + data.length);
            }
            // The next cycle is scheduled right after the unpack is queued, without waiting for
            // it, so a decode may still be running when the next find goes out.
            if (mAutoRead) {
                mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
            }
        }

        @Override
        public void onFailure(byte[] errorCode) {

        }

        @Override
        public void onTimeout() {
            if (mIDCardCallback != null) {
                mIDCardCallback.onTimeout();
            }
            if (mAutoRead) {
                mainThreadHandler.sendEmptyMessageDelayed(MSG_AUTO_READ, 200);
            }
        }
    }

    /**
     * Handler for {@link android.os.HandlerThread}.
     */
    private class UnPackHandler extends Handler {


        UnPackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UN_PACK:
                    // Runs unPack one message at a time on the HandlerThread; results return
                    // through mainThreadHandler.
                    unPack((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
