/*
 * Gathers device-level operations: most methods pass arguments straight to the shared SmartPosJni
 * handle and turn its fixed-size byte buffers into strings or copy them into caller arrays. A
 * firmware update runs as a fixed chain of native steps (jump to boot, load type, load size, load
 * data in chunks, check data), and progress and failure are reported through UpdateListener. App
 * install and uninstall either bind to a remote Silence service and poll its status, or fire
 * broadcasts without waiting for a result. The static connectType is written by sdkInit and read
 * by updateFirmware, while mService, mBound and mLatch are shared between the install methods and
 * the ServiceConnection callbacks.
 */
package com.fentavel.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.customized.Silence;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * SYS DRIVER.<B1><B2> INCLUDES ：{@link #SDK UPDATE}{@link #SHOW LOG}{@link #GET VERSION}{@link #RANDOM}{@link #PID}{@link
 * #SN}{@link #FRIMWARE VERSION}{@link #SN} {@link #ADD SN} {@link #READ PUBLIC KEY}{@link #DOWNLOAD PUBLIC KEY}
 */
public class Sys {

    private static SmartPosJni smartPOsJni;

    private static Sys device;

    /**
     * Stays SPI until an sdkInit overload runs. It is static, so getConnectType works without an
     * instance.
     */
    private static ConnectTypeEnum connectType = ConnectTypeEnum.SPI;

    /**
     * Returned as-is by getSdkVersion and never read from the device.
     */
    private static String version = "V1.2.6_R190724";

    private Sys() {

    }

    protected static Sys getInstance(SmartPosJni jni) {
        // The handle is replaced on every call, even after the instance exists.
        smartPOsJni = jni;
        if (device == null) {
            synchronized (Sys.class) {
                if (device == null) {
                    device = new Sys();
                }
            }
        }
        return device;
    }

    public static ConnectTypeEnum getConnectType() {
        return connectType;
    }

    /**
     * SDK INIT.<BR>
     *
     * @return {@link SdkResult}
     */
    public int sdkInit() {
        // This overload resets connectType to SPI, so a later updateFirmware inserts its 200 ms
        // pause.
        connectType = ConnectTypeEnum.SPI;
        return smartPOsJni.sdkSysInit();
    }
    public int sdkInit(ConnectTypeEnum connect){
        // connectType is recorded before the native call, so it keeps the requested type even if
        // sdkSysInitialize fails.
        connectType = connect;
        return smartPOsJni.sdkSysInitialize(connect.getType());
    }

    /**
     * CHECK SDK ENTITY KEY.<BR>
     *
     * @param text
     *            the sdk entity key.<BR>
     * @return {@link SdkResult}
     */
    public int sdkInitWithParam(byte[] text) {
        // The length is cast to byte, so a 200-byte key is passed as -56. A null array throws
        // NullPointerException.
        return smartPOsJni.sdkUpdataSdkKey((byte) text.length, text);
    }

    /**
     * Parameter read write clear key initialization.<BR>
     *
     * @param key parameter Key.<BR>
     * @return {@link SdkResult}
     */
    public int DevInitWithParam(byte[] key) {
        // Same byte cast of the length as sdkInitWithParam.
        return smartPOsJni.sdkUpdataDevKey((byte) key.length, key);
    }

    /**
     * DEBUG LOG SWITCH.<BR>
     *
     * @param isShow
     *            true(show) false(close).<BR>
     *
     */

    public void showLog(boolean isShow) {
        if (isShow) {
            smartPOsJni.sdkShowLog(0x01);
        } else {
            smartPOsJni.sdkShowLog(0x00);
        }
        // Java-side logging through LogUtils follows the same switch as the native log flag.
        LogUtils.setDebugEnable(isShow);
    }


    /**
     * GET BASE SDK VERSION.<BR>
     *
     * @param version {@link String} {@link return SdkResult}
     * @return {@link SdkResult}
     */
    public int getBaseSdkVer(String[] version) {
        // The native call fills a 30-byte buffer, and version[0] is written whatever r is, so the
        // string is meaningful only when r signals success.
        byte[] vs = new byte[30];
        int r = smartPOsJni.sdkSysReadBaseSDKVer(vs);
        version[0] = StringUtils.byteToString(vs);
        return r;
    }

    public String getSdkVersion() {
        return version;
    }


    /**
     * GET RANDOM DATA.<BR>
     *
     * @return byte[], or null on failure
     */
    public byte[] getRandom(byte length) {
        // Because length is a byte, at most 127 bytes can be requested, and a negative value
        // throws NegativeArraySizeException. The filled array is returned only when the native
        // call returns 0.
        byte[] random = new byte[length];
        int r = smartPOsJni.sdkSysRandom(random, length);
        if (r == 0) {
            return random;
        }
        return null;
    }

    /**
     * GET PID.<BR>
     * DEFAULT LENGTH OF BUFFER IS 50.<BR>
     *
     * @param pid @link SdkResult}
     * @return {@link SdkResult}
     */
    public int getPid(String[] pid) {
        byte[] vs = new byte[50];
        try {
            // Reads the same native serial as getSN, but keeps the whole string.
            int r = smartPOsJni.sdkSysGetSn(vs);
            pid[0] = StringUtils.byteToString(vs);
            return r;
        } catch (Exception e) {
            // Exceptions inside the try, including an empty or null pid array, become -1001.
            return -1001;
        }
    }

    /**
     * GET SN.<BR>
     * THE SN HAS NO PREFIX COMPARE WITH THE METHOD {@void getPid}.<BR>
     *
     * @param sn the sn.<BR>
     * @return {@link SdkResult}
     */
    public int getSN(String[] sn) {
        byte[] vs = new byte[50];
        try {
            int r = smartPOsJni.sdkSysGetSn(vs);
            String s = StringUtils.byteToString(vs);
            // Drops the first 8 characters, so a 12-character string yields its last 4. A string
            // of 8 or fewer characters leaves sn[0] untouched while r is still returned.
            if (s != null && s.length() > 8) {
                sn[0] = s.substring(8);
            }
            return r;
        } catch (Exception e) {
            return -1001;
        }
    }

    /**
     * GET PUBLICKEY.<BR>
     *
     * @return {@link SdkResult}
     */
    public int readPubKey(int[] len, byte[] key) {
        try {
            return smartPOsJni.sdkReadPubKey(len, key);
        } catch (Exception e) {
            return -1001;
        }
    }


    /**
     * DOWNLOAD PUBLIC KEY.<BR>
     *
     * @param pubLen pubLen.<BR>
     * @param pubKey pubKey.<BR>
     * @return {@link SdkResult}
     */
    public int downloadPubKey(int[] pubLen, byte[] pubKey) {
        // Only pubLen[0] is passed on, and an empty pubLen throws ArrayIndexOutOfBoundsException,
        // which is not caught here.
        return smartPOsJni.sdkDownLoadPubKey(pubLen[0], pubKey);
    }

    /**
     * GET FRIMWARE VERSION.<BR>
     *
     * @param version the system version&#42;. *<BR>
     * @return {@link SdkResult}
     */
    public int getFirmwareVer(String[] version) {
        // 30-byte buffer, converted and stored in version[0] regardless of r.
        byte[] sn = new byte[30];
        int r = smartPOsJni.sdkSysFirmwareVer(sn);
        version[0] = StringUtils.byteToString(sn);
        return r;
    }

    /**
     * GET SYSTEM SN.<BR>
     *
     * @param serialNo the system serialNo&#42;. *<BR>
     * @return {@link SdkResult}
     */
    public int getCustomSn(String[] serialNo) {
        // 50-byte buffer, converted and stored in serialNo[0] regardless of r.
        byte[] sn = new byte[50];
        int r = smartPOsJni.sdkSysGetCustomerSn(sn);
        serialNo[0] = StringUtils.byteToString(sn);
        return r;
    }

    /**
     * PRINT DATA.<BR>
     *
     * @param msg     the msg.<BR>
     * @param covData the covData.<BR>
     * @param length  the length.<BR>
     */
    public void debugHexMsg(byte[] msg, byte[] covData, int length) {
        smartPOsJni.sdkDebugHexMsg(msg, covData, length);
    }

    /**
     * SYSTEM POWER ON.<BR>
     * <p>
     * the method will switch the power on if called
     *
     * @return {@link SdkResult}
     */
    public int sysPowerOn() {
        return smartPOsJni.sdkSysPowerOn();
    }

    /**
     * SYSTEM POWER OFF.<BR>
     * <p>
     * the method will switch the power off if called
     *
     * @return {@link SdkResult}
     */
    public int sysPowerOff() {
        return smartPOsJni.sdkSysPowerOff();
    }


    public int getDevName(String[] devName) {
        byte[] vs = new byte[50];
        try {
            // Follows the same buffer, convert and catch-to--1001 pattern as getPid.
            int r = smartPOsJni.sdkGetDevName(vs);
            devName[0] = StringUtils.byteToString(vs);
            return r;
        } catch (Exception e) {
            return -1001;
        }
    }

    /**
     * add SystemSN.<BR>
     * At most 30 characters are kept.<BR>
     *
     * @param serialNo the serialNo&#42;. *<BR>
     * @return {@link SdkResult}
     */
    public int setCustomSn(String serialNo) {
        // Truncates to 30 characters before encoding. getBytes uses the platform default charset,
        // so the byte count can exceed 30 for non-ASCII text.
        if (serialNo.length() > 30) {
            serialNo = serialNo.substring(0, 30);
        }
        byte[] serial = serialNo.getBytes();
        byte[] serial1 = new byte[serial.length + 1];
        for (int i = 0; i < serial.length; i++) {
            serial1[i] = serial[i];
        }
        // Appends one zero byte after the text, so "ABC" becomes four bytes: the three characters
        // and 0.
        serial1[serial.length] = 0x00;

        return smartPOsJni.sdkSysSetCustomerSn(serial1);
    }

    public int getSpStatus(byte[] posStatus) {
        byte[] status = new byte[8];
        // The native layer fills 8 bytes, which are copied into posStatus, so posStatus needs at
        // least 8 elements or the copy throws.
        int r = smartPOsJni.sdkGetSpStatus(status);
        for (int i = 0; i < status.length; i++) {
            posStatus[i] = status[i];
        }
        return r;
    }

    public int setExternalPort(byte isOpen, int uiBaut, byte[] PubKeyStatus) {
        byte[] status = new byte[5];
        // Five status bytes are copied into PubKeyStatus, which needs at least 5 elements.
        int r = smartPOsJni.sdkSetExternalPort(isOpen, uiBaut, status);
        for (int i = 0; i < status.length; i++) {
            PubKeyStatus[i] = status[i];
        }
        return r;
    }

    public int externalPortSend(int dataLen, byte[] senData) {
        return smartPOsJni.sdkExternalPortSend(dataLen, senData);
    }

    public int externalPortRcv(int[] dataLen, byte[] rcvData) {
        return smartPOsJni.sdkExternalPortRcv(dataLen, rcvData);
    }

    public int requestUnlock(byte[] puKey) {
        return smartPOsJni.sdkRequestUnLock(puKey);
    }

    public int unlock(int dataLen, byte[] enKey) {
        return smartPOsJni.sdkUnLock(dataLen, enKey);
    }

    public int getDeviceInfo(byte[] masterKeyInfo, byte[] subKeyInfo) {
        return smartPOsJni.sdkGetDeviceInfo(masterKeyInfo, subKeyInfo);
    }

    public int setDeviceInfo(byte[] masterKeyInfo, int subKeyInfoLen) {
        return smartPOsJni.sdkSetDeviceInfo(masterKeyInfo, subKeyInfoLen);
    }
    public void updateFirmware(File filePath,UpdateListener listener){
        try {
            // A missing file is reported as onError(-1, message). A stream that opens is handed to
            // the overload below, which closes it in its finally block.
            InputStream inputStream = new FileInputStream(filePath);
            updateFirmware(inputStream,listener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onError(-1,e.getMessage());
        }
    }
    public void updateFirmware(InputStream inputStream,UpdateListener listener) {
        // Each step must return 0. Otherwise onError receives the code and the step name, and no
        // later step runs.
        int result = smartPOsJni.sdkJumpBoot();
        if (result != 0) {
            listener.onError(result,"JumpBoot");
            return;
        }
        // Non-Bluetooth links wait 200 ms between jumping to boot and LoadType. An interrupt only
        // prints its trace, and the sequence continues.
        if (connectType != ConnectTypeEnum.BLUETOOTH) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        result = smartPOsJni.sdkLoadType();
        if (result != 0) {
            listener.onError(result,"LoadType");
            return;
        }


        try {
            // The size comes from available(), which for a FileInputStream is the remaining byte
            // count. A value of 0 stops the update before any data is sent.
            int fileSize = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + fileSize);
            if (fileSize == 0) {
                Log.e("Update firmware", "This file does not exist");
                listener.onError(-1,"File does not exist");
                return;
            }
            result = smartPOsJni.sdkLoadSize(fileSize);
            if (result != 0) {
                listener.onError(result,"LoadSize");
                return;
            }
            // Data goes in 1024-byte chunks, and only len bytes count. For 2500 bytes the native
            // layer receives 1024, 1024 and 452, and progress reports 1024/2500, 2048/2500 and
            // 2500/2500.
            byte[] buf = new byte[1024];
            int len = -1;
            int size = 0;
            while ((len = inputStream.read(buf)) != -1) {
                int r = smartPOsJni.sdkLoadData(len, buf);
                LogUtils.d("Update firmware", "send len:  " + len);
                if (r != 0) {
                    listener.onError(r,"LodaData");
                    return;
                }
                size += len;
                listener.onProgressChange(size,fileSize);
            }
        } catch (IOException e) {
            listener.onError(-1,e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            // Runs on every exit from the try, including the early returns for size 0, LoadSize or
            // LoadData failure, and IOException.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs only after every chunk was accepted, and onSuccess fires only if it returns 0.
        result = smartPOsJni.sdkCheckData();
        if (result != 0) {
            listener.onError(result,"CheckData");
            return;
        }

        listener.onSuccess();
    }

    /**
     * Sends a broadcast whose format extra says yyyyMMdd, so timeStr is expected as an eight-digit
     * year-month-day string. Nothing is returned, and the effect depends on whichever receiver
     * handles the action.
     */
    public void setSystemClock(Context context, String timeStr) {
        Intent intent = new Intent();
        intent.setAction("com.android.action.SYSTEMTIME");
        intent.putExtra("format", "yyyyMMdd");
        intent.putExtra("systemtime", timeStr);
        context.getApplicationContext().sendBroadcast(intent);
    }


    /**
     * Callbacks run on the thread that called updateFirmware. onProgressChange fires after each
     * accepted chunk, and onError fires at most once per update, after which the method returns.
     */
    public interface UpdateListener {

        void onSuccess();

        void onProgressChange(long complete, long total);

        void onError(int code, String errMsg);
    }


    public int installApp(Context context,String filePath){
        // Binds lazily. Bind callbacks arrive on the main thread, so the wait inside
        // attemptToBindService returns only when this runs on another thread.
        if(!mBound){
            attemptToBindService(context);
        }

        // Reached when the bind was refused or the service disconnected.
        if(mService == null){
            return -1;
        }

        int installStatus = -1;
        try {
            // The runInstall result is replaced by the first status query. Polling repeats every
            // 200 ms while the status is 1 and returns the first other value. After a
            // RemoteException or interrupt, the last value read is returned, or -1 if none was
            // read.
            installStatus = mService.runInstall(filePath);

            while(true){
                installStatus = mService.queryInstallStatus();
                if(installStatus ==1){
                    Thread.sleep(200);
                }else{
                    break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return installStatus;
    }

    public int uninstallApp(Context context,String appPackageName){
        if(!mBound){
            attemptToBindService(context);
        }

        if(mService == null){
            return -1;
        }

        int uninstallStatus = -1;
        try {
            // Same bind-and-poll flow as installApp, and it also polls queryInstallStatus.
            uninstallStatus = mService.runUninstall(appPackageName);

            while(true){
                uninstallStatus = mService.queryInstallStatus();
                if(uninstallStatus ==1){
                    Thread.sleep(200);
                }else{
                    break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return uninstallStatus;
    }

    /**
     * Installs by broadcast without waiting. When auth is false, the extra
     * installauth=silenceinstall is added, and installApp2 sends the broadcast without it.
     */
    private void installApp(Context context, String filePath,boolean auth) {
        Intent intent = new Intent();
        intent.setAction("com.android.action.SILENCE_INSTALL");
        intent.putExtra("installpath", filePath);
        if(!auth){
            intent.putExtra("installauth", "silenceinstall");
        }
        context.getApplicationContext().sendBroadcast(intent);
    }

    public void installApp2(Context context,String filePath) {
        installApp(context,filePath,true);
    }

    public void installApp2NoAuth(Context context,String filePath) {
        installApp(context,filePath,false);
    }

    public void uninstallApp2(Context context,String packageName) {
        // Fire-and-forget broadcast with no result reported back.
        Intent intent = new Intent();
        intent.setAction("com.android.action.SILENCE_UNINSTALL");
        intent.putExtra("packagename", packageName);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Attempts to bind to the service
     */
    private void attemptToBindService(Context context) {
        Intent i = new Intent();
        // Targets an explicit component and package, so only that service can answer the bind.
        i.setComponent(new ComponentName("com.fentavel.customized","com.fentavel.customized.SilenceService"));
        i.setPackage("com.fentavel.customized");
        // A fresh latch is created per attempt. Either callback counts it down, so await returns
        // on connect or on disconnect; a refused bind has no callback and is not awaited.
        mLatch = new CountDownLatch(1);
        // A refused bind leaves mService null, so installApp and uninstallApp return -1.
        if (!context.getApplicationContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Silence mService;
    private boolean mBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clearing these makes the next install or uninstall call bind again.
            mService = null;
            mBound = false;
            mLatch.countDown();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the Silence proxy that runInstall, runUninstall and
            // queryInstallStatus are called on.
            mService = Silence.Stub.asInterface(service);
            mBound = true;
            mLatch.countDown();
        }
    };
    /**
     * Replaced on each bind attempt and counted down by whichever callback fires first.
     */
    CountDownLatch mLatch;

    public void resetSettingsPin(Context context){
        // Broadcast only, with no return value or confirmation.
        Intent intent = new Intent();
        intent.setAction("com.android.settings.pin");
        context.getApplicationContext().sendBroadcast(intent);
    }
}
