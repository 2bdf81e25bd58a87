/*
 * Keeps one Bluetooth serial connection to a card reader and exchanges hex-string frames with it.
 * A caller sets the context and listener, calls init, then discovers or picks a device and calls
 * connect. connect opens an RFCOMM socket and starts a SerialReader and a SerialWriter on it.
 * Outgoing commands are framed by sendCipherCode, and replies are awaited by polling the static
 * lastResponse, which the reader thread fills through onParseData. The same data is posted to the
 * main looper, where handleData turns known codes into emvListener callbacks.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fentavel.sdk.bluetooth.emv.CardDetectedEnum;
import com.fentavel.sdk.bluetooth.emv.EmvStatusEnum;
import com.fentavel.sdk.bluetooth.emv.OnBluetoothEmvListener;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.util.UUID;

public class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    private BluetoothManager() {
    }

    /**
     * 使用静态内部类实现单例模式
     */
    private static class Holder {
        /**
         * Created on the first getInstance, when the JVM initialises Holder; class loading makes
         * this thread-safe without locks.
         */
        private static final BluetoothManager instance = new BluetoothManager();
    }

    public static BluetoothManager getInstance() {
        return Holder.instance;
    }


    private Context mContext;
    private BTReceiver mBTReceiver;

    public BluetoothManager setContext(Context context) {
        this.mContext = context;
        return this;
    }

    /**
     * SPP连接UUID
     */
    private final static UUID CUSTOM_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Message code used for frames posted to RecvHandler.
     */
    private static final int MSG_RECV_DATA = 9001;


    // for spp data
    private static final String IC_IN = "49";
    /**
     * Payload codes matched by handleData, together with IC_IN above. IC_APDU and RF_APDU instead
     * open outgoing APDU commands built in getAPDUString.
     */
    private static final String IC_OUT = "4f";
    private static final String MAG_SWIPE = "4d";
    private static final String RF_TYPEA = "50";
    private static final String EMV_TIMEOUT = "51";
    private static final String ENTER_PWD_TIMEOUT = "52";
    private static final String KEY_ENTER = "53";
    private static final String KEY_CANCEL = "43";
    private static final String PBOC_OK = "5400";
    private static final String PBOC_ERR = "55";
    private static final String QPBOC_OK = "5600";
    private static final String QPBOC_ERR = "57";
    private static final String IC_APDU = "0154";
    private static final String RF_APDU = "5004";

    // for PC's RF APDU 交换
    private static volatile String lastResponse = null;


    // 定义数据监听器 ,
    private BluetoothListener bluetoothListener;

    // socket
    private BluetoothSocket socket;
    // 自定义的
    private BluetoothSocketWrapper bluetoothSocket;

    private SerialReader reader;
    private SerialWriter writer;

    public BluetoothListener getBluetoothListener() {
        return bluetoothListener;
    }

    /**
     * 必须先调用setContext和setBluetoothListener
     * 初始化mBTReceiver
     */
    public BluetoothManager init() {
        // Builds a BTReceiver with no PIN, so it connects right after createBond. Every method
        // that touches mBTReceiver, including connect, stopDiscovery and close, needs init to have
        // run first.
        if (mContext != null && bluetoothListener != null) {
            mBTReceiver = new BTReceiver(mContext, bluetoothListener);
        } else {
            throw new RuntimeException("BluetoothManager must set Context or BluetoothListener");
        }
        return this;
    }


    /**
     * 设置蓝牙监听，调用init前必须设置
     */
    public BluetoothManager setBluetoothListener(BluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
        return this;
    }

    /**
     * APDU timeout
     */
    private int apduTimeout = 3000;

    /**
     * retry count
     */
    private int retryCount = 3;

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Counts resends after the first try: recv and getDataWithCipherCode each make retryCount + 1
     * attempts. So 0 gives a single attempt, and a negative value gives none and normally returns
     * null.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Volatile because the reader thread clears it through setConnected and disconnect while
     * caller threads poll it in recv.
     */
    private volatile boolean connected = false;

    // 在主线程处理接收数据的Handler
    private static RecvHandler mRecvHandler;

    /**
     * 蓝牙设备是否连接
     *
     * @return true｜false
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 设置闭连接
     *
     * @param status
     */
    protected void setConnected(boolean status) {
        this.connected = status;
    }

// 蓝牙搜索
    // --------------------------------
    // 蓝牙设备搜索
    // 是否正在搜索蓝牙设备
    public boolean isDiscovering() {
        return BTUtils.isDiscovering();
    }

    //  取消蓝牙设备查找，连接前应该调用此方法
    // --------------------------------
    public void stopDiscovery() {
        mBTReceiver.stopDiscovery();
    }


    /**
     * 蓝牙设备搜索
     *
     * 返回搜索到的蓝牙设备，在观察者模式里
     */
    public void discovery() {
        // 注册蓝牙广播接收器
        mBTReceiver.registerReceiver();
        // 开始搜索蓝牙设备
        mBTReceiver.start();
    }


    /**
     * 根居BluetoothDevice连接蓝牙设备
     *
     * @param bd 蓝牙设备对象
     * @return true|false
     */
    public synchronized boolean connect(BluetoothDevice bd) {
        // stopDiscovery goes through mBTReceiver, so init must have run.
        stopDiscovery();
        try {
            // 创建service socket
            socket = bd.createRfcommSocketToServiceRecord(CUSTOM_UUID);
            bluetoothSocket = new NativeBluetoothSocket(socket);
        } catch (Exception e) {
            connected = false;
            Log.e(TAG, "CreateRfcommSocket failed!", e);
            return false;
        }

        try {
            // 如果没有异常，将建立连接
            bluetoothSocket.connect();
        } catch (IOException e) {
            connected = false;
            Log.e(TAG, "Connection failed", e);
            try {
                // Releases the socket that failed to connect; a failure to close is ignored.
                bluetoothSocket.close();
            } catch (IOException closeFailure) {
            }
            return false;
        }
        try {
            // 连接成功，开始写数据
            mRecvHandler = new RecvHandler(Looper.getMainLooper());

            // 读写SERIAL串口
            reader = new SerialReader(this, bluetoothSocket.getInputStream());
            // The reader thread starts before the writer and before connected is set, so a frame
            // read in this gap still reaches onParseData.
            reader.start();

            writer = new SerialWriter(bluetoothSocket.getOutputStream());
            writer.start();

            // 判断是否有连接，有则调用connected方法
            if (null != bluetoothListener && !connected) {
                // The listener hears connected only on a change from not connected, so calling
                // connect while still marked connected does not fire it again.
                connected = true;
                bluetoothListener.connected(bd);
            }

            connected = true;
        } catch (IOException e) {
            connected = false;
            Log.e(TAG, "Connection failed", e);
            return false;
        }

        return true;
    }


    /**
     * For PC->RF card manager
     *
     * @param apdu The Application Protocol Data Unit (APDU) to be exchanged
     * @return response the The response Data of APDU
     */
    public String rfExchangeAPDU(String apdu) {
        // Wraps apdu as an RF command, sends it framed and waits up to apduTimeout per attempt. A
        // reply counts only when it is longer than three bytes and starts with 00, and its first
        // three bytes are then dropped. For example, the reply 0000029000 (five bytes) returns
        // 9000.
        String cipher = getAPDUString(1, 5, apdu);

        sendCipherCode(cipher);
        String recv = recv(apduTimeout);
        int l = recv != null ? recv.length() / 2 : 0;

        if (recv != null && l > 3) {
            if (recv.startsWith("00")) {
                return recv.substring(6);
            }
        }
        return null;
    }

    /**
     * For PC->IC card manager
     *
     * @param apdu The Application Protocol Data Unit (APDU) to be exchanged
     * @return response the The response Data of APDU
     */
    //2、要与卡交互，SDK交互格式：发送数据: 0154+卡槽号(一字节)+数据长度(两字节)+数据：返回数据  00+长度(两字节)+数据+SW1 SW2
    public String icExchangeAPDU(String apdu) {

        // Works like rfExchangeAPDU but uses slot 0 and the IC prefix. A null result covers no
        // connection, a timeout, a short reply, or a reply that does not start with 00.
        String cipher = getAPDUString(0, 0, apdu);
        sendCipherCode(cipher);

        String recv = recv(apduTimeout);
        int l = recv != null ? recv.length() / 2 : 0;

        if (recv != null && l > 3) {
            if (recv.startsWith("00")) {
                return recv.substring(6);
            }
        }

        return null;
    }

    /**
     * Type 0 gives IC_APDU, a one-byte slot, a two-byte length and then apdu. Type 1 gives
     * RF_APDU, the length and apdu. Any other type gives an empty string. The length counts bytes
     * as half the hex characters, so apdu 00A40400 has length 4.
     */
    private String getAPDUString(int type, int cardSlot, String apdu) {
        StringBuffer data = new StringBuffer();

        // 获取apdu命令长度
        int apduLen = apdu.length() / 2;

        String apduLen2 = get2ByteHexString(apduLen);
        if (type == 0) {
            data.append(IC_APDU).append(getHexString(cardSlot)).append(apduLen2).append(apdu);
        } else if (type == 1) {
            data.append(RF_APDU).append(apduLen2).append(apdu);
        }

        return data.toString();
    }

    private String get2ByteHexString(int oriValue) {
        byte[] valueBytes = StringUtils.intToBytes2Byte(oriValue);

        return StringUtils.convertBytesToHex(valueBytes);
    }

    /**
     * Pads only to two digits: 0 becomes 00 and 10 becomes 0a, but 300 stays 12c.
     */
    private String getHexString(int oriValue) {
        String value = Integer.toHexString(oriValue);

        if (value.length() == 1) {
            value = "0" + value;
        }

        return value;
    }


    /**
     * Last frame written, kept so that recv can resend it on a retry. send stores the raw command
     * here, and sendCipherCode stores the framed one.
     */
    private volatile String send;

    /**
     * send cmd data
     *
     * @param cmd String
     * @return boolean
     */
    public boolean send(String cmd) {
        // 重置读全局标记
        lastResponse = null;
        this.send = cmd;
        // 判断是否连接
        if (!isConnected() || writer == null) {
            return false;
        }
        // 写入数据流
        writer.send(cmd);
        return true;
    }


    /**
     * send cmd data
     *
     * @param cipherCode String
     * @return boolean
     */
    protected boolean sendCipherCode(String cipherCode) {
        // 重置读全局标记
        lastResponse = null;
        // 判断是否连接
        if (!isConnected() || writer == null) {
            return false;
        }
        // 将 空格去了
        String cmd = cipherCode.replaceAll(" ", "");
        // 获取命令长度
        int cmdLen = cmd.length();
        // Builds 02, a two-byte length in bytes, the command and a one-byte LRC. For command 0102
        // (two bytes), the length is 0002, the LRC is 00^02^01^02 = 01, and the frame is
        // 020002010201.
        StringBuffer data = new StringBuffer();
        data.append("02");

        // 把长度分成高低两个字节
        byte[] tmpLen = new byte[1];
        // The high byte is the quotient by 256 and the low byte the remainder. Each is cast to
        // byte, so a length above 65535 loses its top bits.
        tmpLen[0] = (byte) ((cmdLen / 2) / 256);
        String high = StringUtils.convertBytesToHex(tmpLen);

        tmpLen[0] = (byte) ((cmdLen / 2) % 256);
        String low = StringUtils.convertBytesToHex(tmpLen);

        cmd = high + low + cmd;

        // 追加命令
        data.append(cmd);

        //获取LRC 校验
        int tempLRC = 0;

        //步长为2 计算
        for (int i = 0; i < cmdLen + 4; i += 2) {
            // Covers the two length bytes and the command but not the leading 02; the first byte
            // seeds the XOR. Non-hex characters in cipherCode make parseInt throw
            // NumberFormatException out of this method.
            if (i == 0) {
                tempLRC = Integer.parseInt(cmd.substring(i, i + 2), 16);
            } else {
                tempLRC ^= Integer.parseInt(cmd.substring(i, i + 2), 16);
            }
        }

        String strLrc = Integer.toHexString(tempLRC);

        // Each XORed value fits in 0 to 255, so padding a single digit, such as 1 to 01, always
        // yields two lowercase hex digits.
        if (strLrc.length() != 1) {
            send = data.toString() + Integer.toHexString(tempLRC);
        } else {
            send = data.toString() + "0" + Integer.toHexString(tempLRC);
        }
        writer.send(send);
        return true;
    }

    /**
     * @param overTime 接受返回信息的timeout值
     * @return the message response
     */
    public String recv(int overTime) {
        // Polls lastResponse every 10 ms up to overTime per attempt and makes retryCount + 1
        // attempts. With the defaults of 3 and 3000 that is up to about 12 s. It returns null as
        // soon as the link drops.
        int time = 0;
        int rc = retryCount;
        // 按重试次数重发
        while (rc >= 0) {
            time = 0;
            // 判断是否连接
            if (!isConnected()) {
                return null;
            }

            // 重发命令
            if (rc != retryCount) {
                // A retry resends the command last stored by send() or, framed, by sendCipherCode.
                // send() also clears lastResponse.
                send(send);
            }

            // timeout 循环
            while (lastResponse == null && time < overTime) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                time += 10;
            }

            if (lastResponse != null) {
                return lastResponse;
            }
            rc--;

            LogUtils.e("Spp recv", "Time out, retry count = " + rc);
        }

        // Reached only after every attempt has timed out; lastResponse is normally still null
        // here.
        return lastResponse;
    }


    /**
     * 收到数据后，交给主线程的handler处理
     *
     * @param data
     */
    protected void onParseData(String data) {
        // 设置为非null
        lastResponse = data;
        // Runs on the reader thread. Setting lastResponse ends the polling in recv, while the
        // message hands the same payload to the main looper for handleData.
        Message msg = Message.obtain();
        msg.what = MSG_RECV_DATA;
        // 数据接收回调
        msg.obj = data;
        // disconnect() clears the handler, and a frame may still arrive before the reader stops.
        RecvHandler handler = mRecvHandler;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    // 下面使用了listener来传递数据了
    public static OnBluetoothEmvListener emvListener;

    private static class RecvHandler extends Handler {

        public RecvHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECV_DATA:
                    String recvData = (String) msg.obj;
                    // 刷卡数据
                    if (null != recvData) {
                        handleData(recvData);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    // reader 读数据后，调用handler处理
    private static void handleData(String data) {
        // Runs on the main looper. Most codes must match the whole payload, but PBOC_ERR and
        // QPBOC_ERR match as prefixes, so any payload starting with 55 or 57 reports an error.
        // Payloads that match nothing, such as APDU replies, are ignored here. emvListener must be
        // set before a matching code arrives, since it is called without a null check.
        if (data.equals(IC_IN)) {
            emvListener.onCardDetect(CardDetectedEnum.INSERTED);
        } else if (data.equals(IC_OUT)) {
            emvListener.onCardDetect(CardDetectedEnum.REMOVED);
        } else if (data.equals(MAG_SWIPE)) {
            emvListener.onCardDetect(CardDetectedEnum.SWIPED);
        } else if (data.equals(RF_TYPEA)) {
            emvListener.onCardDetect(CardDetectedEnum.CONTACTLESS_FR);
        } else if (data.equals(PBOC_OK)) {
            emvListener.onEmvStatus(EmvStatusEnum.PBOC_OK);
        } else if (data.startsWith(PBOC_ERR)) {
            emvListener.onEmvStatus(EmvStatusEnum.PBOC_ERR);
        } else if (data.equals(KEY_ENTER)) {
            emvListener.onKeyEnter();
        } else if (data.equals(KEY_CANCEL)) {
            emvListener.onKeyCancel();
        } else if (data.equals(QPBOC_OK)) {
            emvListener.onEmvStatus(EmvStatusEnum.QPBOC_OK);
        } else if (data.startsWith(QPBOC_ERR)) {
            emvListener.onEmvStatus(EmvStatusEnum.QPBOC_ERR);
        } else if (data.equals(ENTER_PWD_TIMEOUT)) {
            emvListener.onEnterPasswordTimeout();
        } else if (data.equals(EMV_TIMEOUT)) {
            emvListener.onEmvTimeout();
        }
    }

    /**
     * 对指定命令 获取数据
     *
     * @param cipherCode 等待解析的 命令
     */
    protected String getDataWithCipherCode(String cipherCode) {
        int time = 0;
        // Makes retryCount + 1 attempts, each waiting up to apduTimeout ms in 100 ms steps.
        int rc = retryCount + 1;
        while (rc > 0) {
            time = 0;
            if (!isConnected()) {
                return null;
            }
            // Cleared before each send so that a reply to an earlier command cannot satisfy this
            // attempt.
            lastResponse = null;
            // Unlike recv, each attempt frames and sends cipherCode again, and the send result is
            // not checked.
            sendCipherCode(cipherCode);
            while (null == lastResponse && time < apduTimeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                time += 100;
            }

            if (null != lastResponse) {
                return lastResponse;
            }
            rc--;
        }

        return lastResponse;
    }

    /**
     * 关闭读写SERIAL和socket，释放连接相关资源
     */
    public synchronized void disconnect() {
        // 释放RecvHandler
        mRecvHandler = null;
        // 关闭socket，释放reader(serial读写流)，socket
        try {
            // Stopping the reader closes its input stream, which can make the reader thread fail
            // its read and call disconnect itself. That call waits on this method's lock.
            if (null != reader) {
                reader.stop();
            }
        } catch (Exception e) {
        }
        reader = null;

        //　关闭socket，释放writer(serial读写流)，socket
        try {
            if (writer != null) {
                writer.stop();
            }
        } catch (Exception e) {
        }
        writer = null;

        //　关闭socket
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;

        // 自定义的close
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception e) {
        }
        bluetoothSocket = null;

        // disConnect fires only on a change from connected, so a second disconnect, such as the
        // one from the reader thread, does not report again.
        if (connected) {
            connected = false;
            bluetoothListener.disConnect();
        }
    }

    /**
     * 关闭所有资源
     */
    public synchronized void close() {
        disconnect();
        // Unregistering also restores the adapter switch state saved when the receiver was first
        // registered.
        mBTReceiver.unregisterReceiver();
    }

}
