/*
 * Drives a card reader module over a serial port, one request at a time. initStart opens the port,
 * powers the smartcard interface and starts listening. Every card operation builds a frame with
 * CommandFactory and passes it to write, which stores the caller's callback, arms a timeout on the
 * main-thread handler, sets the waiting flag and sends. onDataReceived checks each reply frame and
 * posts success or failure with its payload to that handler, which clears the flag and calls the
 * stored callback on the main thread. close powers down, releases the port and drops any queued
 * timeout or result.
 */
package cn.com.garrovel.cardlib;

import android.devkit.api.Misc;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.baselib.serialport.DataCallback;
import cn.com.garrovel.baselib.serialport.SerialPortManager;
import cn.com.garrovel.baselib.util.Utils;
import cn.com.garrovel.cardlib.contact.cpu.ContactCpuOperation;
import cn.com.garrovel.cardlib.contact.psam.PsamOperation;
import cn.com.garrovel.cardlib.contact.sle4442.SLE4442Operation;
import cn.com.garrovel.cardlib.noncontact.iso14443a.fm1208.FM1208Operation;
import cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70.MifareOperation;
import cn.com.garrovel.cardlib.noncontact.iso14443b.TypeB14443Operation;

import java.io.IOException;

/**
 * 读卡操作
 */
public class CardManager implements DataCallback, FM1208Operation, MifareOperation, SLE4442Operation, TypeB14443Operation,
        PsamOperation, ContactCpuOperation {
    /**
     * Optional listener that gets every raw chunk from the port, whether or not a request is
     * pending.
     */
    private DataCallback mDataCallback;
    private static final String TAG = "CardManager";
    private SerialPortManager mSerialPortManager;
    /**
     * Set in write and cleared by the handle methods on the main thread, read in onDataReceived;
     * volatile so each thread sees the latest value.
     */
    private volatile boolean mWaitingCallback = false;
    /**
     * Callback of the most recent accepted write; it is replaced on each accepted write and never
     * cleared.
     */
    private Operation.Callback mCallback;
    /**
     * Message codes for mainThreadHandler: timeout has no payload, success and failure carry the
     * reply payload in msg.obj.
     */
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_SUCCESS = 2;
    private static final int MSG_FAILURE = 3;
    private Config mConfig;

    public CardManager() {
        super();
        // Default port settings: device path and baud rate; the Config also supplies the timeout
        // used by write.
        mConfig = new Config("/dev/ttyVK0", 115200);
    }

    public CardManager(Config config) {
        super();
        this.mConfig = config;
    }

    public void setDataCallback(DataCallback dataCallback) {
        mDataCallback = dataCallback;
    }

    private void handleFailure(byte[] dateBuffer) {
        // The flag is cleared before the callback runs, so the callback can issue the next write
        // at once instead of being dropped as too fast.
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onFailure(dateBuffer);
        } else {
            Log.e(TAG, "handleFailure: getCallback() == null");

        }
    }

    private void handleSuccess(byte[] dateBuffer) {
        // Same order as handleFailure: clear the flag first so a follow-up write from inside
        // onSuccess is accepted.
        mWaitingCallback = false;
        Log.e(TAG, "handleSuccess mCallback: " + mCallback);
        if (mCallback != null) {
            mCallback.onSuccess(dateBuffer);
        } else {
            Log.e(TAG, "handleSuccess: getCallback() == null");

        }
    }

    private void handleTimeout() {
        // After a timeout the flag is false, so a reply that arrives late is ignored by
        // onDataReceived rather than delivered to a newer request.
        mWaitingCallback = false;
        if (mCallback != null) {
            mCallback.onTimeout();
            Log.e(TAG, "handleTimeout: ");

        } else {
            Log.e(TAG, "handleTimeout: getCallback() == null");

        }
    }

    /**
     * 上电并开启监听
     */
    @Override
    public boolean initStart() {
        // A new SerialPortManager is built on each call with this object as its DataCallback, so
        // replies come back through onDataReceived.
        mSerialPortManager = new SerialPortManager(mConfig, this);
        try {
            mSerialPortManager.init();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // On an init failure the method returns false before the card is powered or listening
            // starts.
            return false;
        }
        //上电
        Misc.smartcardEnable(true);
        // Listening starts only after power-on, once init has succeeded.
        mSerialPortManager.start();
        return true;
    }

    /**
     * Bound to the main looper, so timeouts and results always reach the callback on the main
     * thread, whatever thread posted them.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT: {
                    handleTimeout();
                    break;
                }
                case MSG_SUCCESS: {
                    byte[] dateBuffer = (byte[]) msg.obj;
                    handleSuccess(dateBuffer);
                    break;
                }
                case MSG_FAILURE: {
                    byte[] dateBuffer = (byte[]) msg.obj;
                    handleFailure(dateBuffer);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(byte[] buffer, int size) {
        // Raw data is forwarded before the waiting check, so the listener also sees frames that no
        // request is waiting for.
        if (mDataCallback != null) {
            mDataCallback.onDataReceived(buffer, size);
        }

        if (!mWaitingCallback) {
            return;
        }

        Log.e(TAG, "onDataReceived: " + Utils.byteArray2HexString(buffer, true, true, 0, size));

        // Copies only the first size bytes, since the receive buffer can be longer than the data
        // read.
        byte[] allBytes = Utils.subArrays(buffer, 0, size);
        // BCC 效验通过
        if (Utils.bccCheck(allBytes)) {
            // The timeout is cancelled only for a frame that passes BCC; a frame that fails leaves
            // the timeout armed, so the request ends in onTimeout unless a valid frame follows.
            mainThreadHandler.removeMessages(MSG_TIMEOUT);

            //截取值区间
            byte[] dateBuffer = Utils.subArrays(buffer, 5, allBytes.length - 6);
            // The byte at index 3 is read as the status: 0x01 posts success, any other value posts
            // failure, and both carry the payload.
            if (allBytes[3] == 0x01) {
                mainThreadHandler.obtainMessage(MSG_SUCCESS, dateBuffer).sendToTarget();
            } else {
                mainThreadHandler.obtainMessage(MSG_FAILURE, dateBuffer).sendToTarget();
            }
        } else {
            Log.e(TAG, "bcc check error");
        }
    }


    /**
     * 关闭监听
     */
    @Override
    public void close() {
        if (mSerialPortManager != null) {
            // Only when a port exists is it closed and the card powered down; a second call skips
            // this block.
            mSerialPortManager.close();
            //下电
            Misc.smartcardEnable(false);
            mSerialPortManager = null;
        }
        // Drops every queued timeout, success and failure, so no callback fires after close.
        mainThreadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 获取A卡模块版本
     */
    @Override
    public void getVersionTypeA(Operation.Callback callback) {
        // Each operation below only builds its frame and hands it to write, so all of them share
        // write's precondition and one-request-at-a-time rule.
        write(CommandFactory.createGetVersionTypeACommand(), callback);
    }

    /**
     * 写数据
     * @param commands //命令
     * @param callback //回调处理
     */
    @Override
    public void write(byte[] commands, Operation.Callback callback) {

        Log.e(TAG, "write: " + Utils.byteArray2HexString(commands, true, true));
        if (mSerialPortManager == null) {
            // Precondition: initStart must have run first.
            throw new RuntimeException("you should call initStart() first");
        }

        if (mWaitingCallback) {
            // Only one request may be outstanding; a write made while waiting is dropped with a
            // log only, and its callback is never called.
            Log.e(TAG, "waiting callback,do not write too fast.");
            return;
        }

        mCallback = callback;
        Log.e(TAG, "write: " +mCallback);
        // Any earlier timeout is removed before the new one is armed, so exactly one timeout per
        // request is pending; the delay is the Config timeout in milliseconds.
        mainThreadHandler.removeMessages(MSG_TIMEOUT);

        mainThreadHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mConfig.getTimeout());

        // set before the command goes out, so that a quick reply is not dropped
        mWaitingCallback = true;
        mSerialPortManager.write(commands);
    }

    /**
     * 寻卡A
     */
    @Override
    public void findCardTypeA(Operation.Callback callback) {
        write(CommandFactory.createFindCardTypeACommand(), callback);
    }


    @Override
    public void selectMFFile(Operation.Callback callback) {
        // Selects the default MF file by id, via selectFile with isFileId set to true.
        selectFile(Command.MF_FILE_ID_DEFAULT, callback);
    }

    @Override
    public void selectFile(byte[] fileId, Operation.Callback callback) {
        selectFile(true, fileId, callback);
    }

    @Override
    public void selectFile(boolean isFileId, byte[] fileIdOrPath, Operation.Callback callback) {
        // isFileId tells CommandFactory whether fileIdOrPath holds a file id or a path.
        write(CommandFactory.createSelectFileCommand(isFileId, fileIdOrPath), callback);
    }

    @Override
    public void getRandomNum(byte randomNumLength, Operation.Callback callback) {
        write(CommandFactory.createRandomNumCommand(randomNumLength), callback);
    }

    /**
     * 将响应返回的随机数进行DES加密
     *
     * @param randomNumData 随机数
     * @param key           密钥
     * @return 加密后的数据，失败时为 null
     */
    @Override
    public byte[] encryptRandomNum(byte[] randomNumData, byte[] key) {
        try {
            // Runs locally with no serial traffic; any exception is printed and null is returned,
            // so the caller must check the result before using it, for example in
            // externalAuthenticate.
            return Utils.desEncrypt(randomNumData, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void externalAuthenticate(byte keyNo, byte[] encryptedRandomNumData, Operation.Callback callback) {
        // encryptedRandomNumData is passed through unchanged; keyNo picks the key used for the
        // check.
        write(CommandFactory.createExternalAuthenticateCommand(keyNo, encryptedRandomNumData), callback);
    }

    @Override
    public void eraseDF(Operation.Callback callback) {
        write(CommandFactory.createEraseDFCommand(), callback);
    }

    @Override
    public void createKeyFile(byte[] fileControlData, Operation.Callback callback) {
        // Creates the key file under the default key file id, with the caller's control data.
        createFile(Command.KEY_FILE_ID_DEFAULT, fileControlData, callback);
    }

    @Override
    public void createFile(byte[] fileId, byte[] fileControlData, Operation.Callback callback) {
        write(CommandFactory.createCreateFileCommand(fileId, fileControlData), callback);
    }

    @Override
    public void writeKey(byte keyType, byte keyId, byte[] keyControlData, Operation.Callback callback) {
        write(CommandFactory.createWriteKeyCommand(keyType, keyId, keyControlData), callback);
    }

    @Override
    public void checkKey(byte keyFileType, byte sector, byte block, byte keyType, byte[] key, Operation.Callback callback) {
        // The sector, block, key type and key are handed to CommandFactory as given; no range
        // check is done here.
        write(CommandFactory.createCheckKeyCommand(keyFileType, sector, block, keyType, key), callback);
    }

    @Override
    public void modifyKey(byte keyFileType, byte sector, byte keyType, byte[] oldKey, byte[] newKey, Operation.Callback callback) {
        write(CommandFactory.createModifyKeyCommand(keyFileType, sector, keyType, oldKey, newKey), callback);
    }

    @Override
    public void readCard(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, Operation.Callback callback) {
        write(CommandFactory.createReadCardCommand(keyFileNo, sector, block, keyType, key), callback);
    }

    @Override
    public void writeCard(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] writeData, Operation.Callback callback) {
        write(CommandFactory.createWriteCardCommand(keyFileNo, sector, block, keyType, key, writeData), callback);
    }

    @Override
    public void initEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] initData, Operation.Callback callback) {
        // The wallet methods take the same addressing and key arguments as readCard, plus the
        // value data for init, recharge or reduce.
        write(CommandFactory.createInitEWalletCommand(keyFileNo, sector, block, keyType, key, initData), callback);
    }

    @Override
    public void readEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, Operation.Callback callback) {
        write(CommandFactory.createReadEWalletCommand(keyFileNo, sector, block, keyType, key), callback);
    }

    @Override
    public void rechargeEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] rechargeData, Operation.Callback callback) {
        write(CommandFactory.createRechargeEWalletCommand(keyFileNo, sector, block, keyType, key, rechargeData), callback);
    }

    @Override
    public void reduceEWallet(byte keyFileNo, byte sector, byte block, byte keyType, byte[] key, byte[] reduceData, Operation.Callback callback) {
        write(CommandFactory.createReduceEWalletCommand(keyFileNo, sector, block, keyType, key, reduceData), callback);
    }

    @Override
    public void checkCard(Operation.Callback callback) {
        // Sends the SLE4442 status command; the reply status arrives through the callback like any
        // other request.
        write(CommandFactory.createSLE4442GetStatusCommand(), callback);
    }

    @Override
    public void getICVersion(Operation.Callback callback) {
        write(CommandFactory.createSLE4442GetVersionCommand(), callback);
    }

    @Override
    public void powerUp(Operation.Callback callback) {
        write(CommandFactory.createSLE4442PowerUpCommand(), callback);
    }

    @Override
    public void powerDown(Operation.Callback callback) {
        write(CommandFactory.createSLE4442PowerDownCommand(), callback);
    }

    @Override
    public void readKeyCount(Operation.Callback callback) {
        write(CommandFactory.createSLE4442ReadKeyCountCommand(), callback);
    }

    @Override
    public void checkICKey(byte[] keyData, Operation.Callback callback) {
        write(CommandFactory.createSLE4442CheckKeyCommand(keyData), callback);
    }

    @Override
    public void readKey(Operation.Callback callback) {
        write(CommandFactory.createSLE4442ReadKeyCommand(), callback);
    }

    @Override
    public void modifyICKey(byte[] keyData, Operation.Callback callback) {
        write(CommandFactory.createSLE4442ModifyKeyCommand(keyData), callback);
    }

    @Override
    public void readICData(byte offset, byte[] length, Operation.Callback callback) {
        // The length is passed as a byte array rather than a single byte, unchanged, to
        // CommandFactory.
        write(CommandFactory.createSLE4442ReadDataCommand(offset, length), callback);
    }

    @Override
    public void writeICData(byte offset, byte[] length, byte[] writeData, Operation.Callback callback) {
        write(CommandFactory.createSLE4442WriteDataCommand(offset, length, writeData), callback);
    }

    @Override
    public void findCardTypeB(Operation.Callback callback) {
        write(CommandFactory.createFindCardTypeBCommand(), callback);
    }

    @Override
    public void getVersionTypeB(Operation.Callback callback) {
        write(CommandFactory.createGetVersionTypeBCommand(), callback);
    }

    @Override
    public void getPsamVersion(Operation.Callback callback) {
        write(CommandFactory.createGetVersionPsamCommand(), callback);
    }

    @Override
    public void psamPowerUp(Operation.Callback callback) {
        write(CommandFactory.createPsamPowerUpCommand(), callback);
    }

    @Override
    public void psamPowerDown(Operation.Callback callback) {
        write(CommandFactory.createPsamPowerDownCommand(), callback);
    }

    @Override
    public void psamSendApdu(byte[] apdu, Operation.Callback callback) {
        // The APDU is wrapped in the reader's PSAM frame by CommandFactory; the card's answer
        // comes back as the payload in onSuccess or onFailure.
        write(CommandFactory.createPsamCpuApduCommand(apdu), callback);
    }

    @Override
    public void getContactCpuVersion(Operation.Callback callback) {
        write(CommandFactory.createGetVersionContactCpuCommand(), callback);
    }

    @Override
    public void contactCpuPowerUp(Operation.Callback callback) {
        write(CommandFactory.createContactCpuPowerUpCommand(), callback);
    }

    @Override
    public void contactCpuPowerDown(Operation.Callback callback) {
        write(CommandFactory.createContactCpuPowerDownCommand(), callback);
    }

    @Override
    public void contactCpuSendApdu(byte[] apdu, Operation.Callback callback) {
        // Same wrapping for the contact CPU card: the APDU goes inside the reader frame, and the
        // answer comes back in the callback payload.
        write(CommandFactory.createContactCpuCpuApduCommand(apdu), callback);
    }

}
