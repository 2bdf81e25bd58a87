/*
 * Drives an external card reader and firmware loader through a shared SmartPosJni handle.
 * searchCard starts a background thread that polls an ICCard every 10 ms and ends by calling
 * exactly one listener callback: onCardInfo when a card is found, onError(-1003) on timeout, or
 * nothing when cancelled. Three volatile flags link searchCard, the polling thread and
 * cancelSearchCard, so a new search waits for the previous poll to finish. updateFirmware runs a
 * fixed native sequence (jump to boot, handshake, load type, size, data, check), and any nonzero
 * step stops the update with onError.
 */
package com.fentavel.sdk.exteranl;

import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A single shared instance; the SmartPosJni it uses is a static field that is replaced on every
 * getInstance call.
 */
public class ExternalCardManager {
    private ICCard iccCard;
    private static ExternalCardManager cardManager=null;
    private static SmartPosJni smartPOsJni=null;

    private ExternalCardManager() {
    }

    /**
     * Double-checked lazy creation under the class lock. Every call stores the given handle, even
     * when the instance already exists, so the most recent caller's handle is the one later calls
     * use.
     */
    public static ExternalCardManager getInstance(SmartPosJni smartPosJni){
        smartPOsJni=smartPosJni;
        if(cardManager==null){
            synchronized(ExternalCardManager.class){
                if(cardManager==null){
                    cardManager=new ExternalCardManager();
                }
            }
        }
        return cardManager;
    }
    public ICCard  getICCCard(){
        return ICCard.getInstance(smartPOsJni);
    }

    /**
     * Clearing both flags stops a running poll, and also stops a searchCard that is still waiting
     * for an earlier one before it starts its thread.
     */
    public void cancelSearchCard() {   //取消寻卡
        // isthreadcontinue goes first: a polling thread that is starting copies it into iscontinue.
        isthreadcontinue=false;
        iscontinue=false;
        LogUtils.debug("关闭循环");
    }
    /**
     * iscontinue keeps the current poll loop running; threadcontinue is true while a polling
     * thread is active; isthreadcontinue is false once a cancel has been requested.
     */
    private volatile boolean iscontinue=true;
    private volatile boolean threadcontinue=false;
    private volatile boolean isthreadcontinue=true;
    public void searchCard(final byte slot , final int timeout, final OnSearchCardListener listener){

        // The start time is taken before waiting on any earlier search, so that waiting time
        // counts against the timeout.
        final long starttime = System.currentTimeMillis();
        iccCard=getICCCard();
        // Without this flag getIcCardStatus returns -1203 without querying the reader.
        iccCard.setCardType(true);//啟動IC  讀卡器
        isthreadcontinue = true;
        // Spins while threadcontinue is set, that is while an earlier search still polls. The
        // polling thread clears it once its loop has been told to stop.
        while(threadcontinue){    //迴圈等待threadcontinue 為false時執行下面語句

        }

        // A cancel during the wait above ends the search here, and no thread or callback follows.
        if(!isthreadcontinue){
            return;
        }
        // Marks this search as active so that a later searchCard waits until this thread clears
        // the flag.
        threadcontinue = true;

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    iscontinue = isthreadcontinue;    //為true的時候執行下面代碼
                    while (iscontinue) {

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long endtime = System.currentTimeMillis();
                        // With timeout 5000 and a start at t=0, onError(-1003) fires at t>=5000,
                        // and the status is not read again.
                        if (timeout != 0 && (endtime - starttime) >= timeout) {
                            iscontinue = false;
                            threadcontinue = false;
                            LogUtils.debug("寻卡超时");
                            listener.onError(-1003);
                            return;
                        }

                        CardInfoEntity cardinfo = new CardInfoEntity();
                        // Status 0 means a card is present. Any other value keeps the loop
                        // polling, and -1203 is also reported through onNoCard on each pass.
                        int ret = iccCard.getIcCardStatus(slot);
                        if (ret != 0) {      //插入檢測  如果此時有卡插入 返回else
                            if (ret == -1203) {
                                listener.onNoCard(CardReaderTypeEnum.IC_CARD, true);
                            }
                            if (!iscontinue) {    //為false 對ThreadContinue設值
                                threadcontinue = false;
                            }
                            continue;
                        }      //如果有卡插入 退出thrad 並呼叫callback功能告訴主程刑

                        LogUtils.debug("ic卡寻卡成功");
                        iscontinue = false;
                        threadcontinue = false;
                        cardinfo.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        cardinfo.setCardSlot(slot);
                        listener.onCardInfo(cardinfo);
                        return;
                    }
                    // Reached on a cancel, also one that came before the loop started.
                    threadcontinue = false;
                }
            }
        });
        thread.start();
    }
    /**
     * Uses the ICCard stored by searchCard, so searchCard must have run first.
     */
    public void closeICCard(byte slot){
        iccCard.icCardPowerDown(slot);
    }

    /**
     * 固件更新
     *
     * @param inputStream 固件文件输入流
     * @param listener    更新状态回调监听
     */
    public void updateFirmware(InputStream inputStream, final Sys.UpdateListener listener) {
        // Each step must return 0. Otherwise the listener receives that code together with the
        // name of the step.
        int ret = smartPOsJni.sdkJumpBootT();
        if (ret != 0) {
            listener.onError(ret, "JumpBoot");
            return;
        }
        // Waits 200 ms after the boot jump on non-Bluetooth connections before the handshake.
        if (Sys.getConnectType() != ConnectTypeEnum.BLUETOOTH) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ret = smartPOsJni.DeviceShakeHandT();
        if (ret != 0) {
            listener.onError(ret, "ShakeHand");
            return;
        }
        ret = smartPOsJni.sdkLoadTypeT();
        if (ret != 0) {
            listener.onError(ret, "LoadType");
            return;
        }
        byte[] buf = new byte[1024];
        int len = -1;
        int totalLen = 0;
        try {
            // available() is taken as the full image size. It is sent to the device first and is
            // also the progress total.
            int available = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + available);
            if (available == 0) {
                Log.e("Update firmware", "This file does not exist");
                listener.onError(-1, "File does not exist");
                return;
            }
            ret = smartPOsJni.sdkLoadSizeT(available);
            if (ret != 0) {
                listener.onError(ret, "LoadSize");
                return;
            }
            // Sends the data in chunks of up to 1024 bytes. For a 2500-byte stream this gives
            // 1024, 1024 and 452, with progress reported at 1024/2500, 2048/2500 and 2500/2500.
            while ((len = inputStream.read(buf)) != -1) {
                ret = smartPOsJni.sdkLoadDataT(len, buf);
                LogUtils.d("Update firmware", "send len:  " + len);
                if (ret != 0) {
                    listener.onError(ret, "LodaData");
                    return;
                }
                totalLen += len;
                listener.onProgressChange(totalLen, available);
            }
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            // Once the transfer block has been entered, the stream is closed here on success, on
            // error and on early return.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs only after every chunk has been accepted; onSuccess depends on this final check.
        ret = smartPOsJni.sdkCheckDataT();
        if (ret != 0) {
            listener.onError(ret, "CheckData");
            return;
        }
        listener.onSuccess();
    }

    /**
     * 固件更新
     *
     * @param file     固件文件
     * @param listener 更新状态回调监听
     */
    public void updateFirmware(File file, Sys.UpdateListener listener) {
        // Opens the file and hands the stream to the stream overload, which closes it. A file that
        // cannot be opened is reported as -1 with the exception message.
        try {
            InputStream inputStream = new FileInputStream(file);
            updateFirmware(inputStream, listener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onError(-1, e.getMessage());
        }
    }
}
