/*
 * Runs card searches on a background executor, polling the RF, IC, magnetic and two PSIM readers
 * about every 100 ms and reporting through a listener. A search call first marks itself live, then
 * queues a task. The task enables the wanted readers, resets the card hardware and loops until a
 * card, a timeout, -1304 or a cancel ends it. Three volatile flags are shared between the caller's
 * thread and the task: cancelSearchCard clears two of them, and the tasks read them to stop before
 * or during polling. The reader objects are package singletons held in fields so that closeCard
 * can power them down.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.concurrent.ExecutorService;

public class CardReaderManager {

    /**
     * Replaced by every getInstance call, so the reader getters always use the SmartPosJni passed
     * most recently.
     */
    private static SmartPosJni smartPOsJni;
    private static CardReaderManager cardReaderManager = null;
    /**
     * Both search methods submit their polling task to this executor taken from DriverManager.
     */
    private final ExecutorService singleThreadExecutor;
    /**
     * Loop condition of the running search. It is copied from isthreadcontinue just before polling
     * starts and cleared on any hit, timeout, -1304 or cancel.
     */
    volatile boolean iscontinue = true;
    /**
     * While true, a starting search task spins before polling. The search loops clear it when they
     * end without a card, and this class never sets it true.
     */
    volatile boolean threadcontinue = false;
    /**
     * Set true by each search call and false by cancelSearchCard. A task that finds it false at
     * start returns without polling.
     */
    volatile boolean isthreadcontinue = true;

    /**
     * 获取单例模式
     */
    public static CardReaderManager getInstance(SmartPosJni smartPosJni) {
        // Assigned before the null check, so a later call with another SmartPosJni re-points the
        // existing instance too.
        smartPOsJni = smartPosJni;
        if (cardReaderManager == null) {
            synchronized (CardReaderManager.class) {
                if (cardReaderManager == null) {
                    cardReaderManager = new CardReaderManager();
                }
            }
        }
        return cardReaderManager;
    }

    ICCard icCard;
    RfCard rfCard;
    MagCard magCard;

    private CardReaderManager() {
        singleThreadExecutor = DriverManager.getInstance().getSingleThreadExecutor();
    }


    //关闭寻卡线程
    public void cancelSearchCard() {
        // isthreadcontinue goes first: a search that is starting copies it into iscontinue.
        isthreadcontinue = false;
        // Stops a running loop at the top of its next pass. A pass already under way still
        // finishes its probes and may still report a card.
        iscontinue = false;
    }

    /**
     * 寻卡接口
     *
     * @param searchCardType 寻卡类型
     * @param timeout        寻卡超时时长 单位：毫秒
     * @param rfCardType     非接卡寻卡类型
     * @param listener       寻卡结果返回类
     */
    public void searchCard(final CardReaderTypeEnum searchCardType, final int timeout, final byte rfCardType, final OnSearchCardListener listener) {


        // Readers are polled in a fixed order every pass: RF, IC, magnetic, PSIM1, PSIM2. The
        // first hit wins. A timeout of 0 polls until a card is found, -1304 is returned or the
        // search is cancelled. A cancel from the time of this call on stops it, even while queued.
        isthreadcontinue = true;
        // The task runs later on the executor, so this method returns at once and every result
        // arrives on the executor's thread through listener.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Timed from when the task starts, so time spent queued behind an earlier search
                // does not count against timeout.
                long starttime = System.currentTimeMillis();
                icCard = getICCard();
                rfCard = getRFCard();
                magCard = getMAGCard();
                // Must run before any probe, because ICCard's status methods return -1203 without
                // asking the hardware for slots this leaves disabled.
                setAllCardType(searchCardType);
                while (threadcontinue) {
                }
                // Catches a cancel that came after this search was queued but before it started.
                // The enable flags above are already set by then.
                if (!isthreadcontinue) {
                    return;
                }

                // Any search that includes the magnetic reader calls closeCard before magCardOpen,
                // because closeCard also closes the magnetic reader. The reverse order would leave
                // that reader shut.
                if (searchCardType == CardReaderTypeEnum.MAG_CARD || searchCardType == CardReaderTypeEnum.MAG_IC_CARD || searchCardType == CardReaderTypeEnum.MAG_RF_CARD || searchCardType == CardReaderTypeEnum.MAG_IC_RF_CARD) {
                    magCard.magClearData();
                    LogUtils.debug("清除磁卡缓存");
                    closeCard();
                    magCard.magCardOpen();
                    LogUtils.debug("打开磁条卡");
                } else {
                    // Other search types only power the readers down here.
                    closeCard();
                }
                // Copied only now, so a cancel made during the setup above still stops the loop
                // before its first pass.
                iscontinue = isthreadcontinue;
                while (iscontinue) {

                    // Example: with timeout 3000, the first pass whose clock shows at least 3000
                    // ms since start reports -1003. A negative timeout passes the test on the very
                    // first pass, so onError(-1003) comes before any reader is polled.
                    long endtime = System.currentTimeMillis();
                    // A timeout ends the search without polling the readers again.
                    if (timeout != 0 && (endtime - starttime) >= timeout) {
                        iscontinue = false;
                        LogUtils.debug("寻卡超时");
                        listener.onError(-1003);
                        break;
                    }

                    // Fresh buffers and a fresh entity on each pass, so an entity handed to the
                    // listener is never reused by a later pass.
                    byte[] outCardType = new byte[1];
                    byte[] uid = new byte[300];
                    CardInfoEntity infoEntity = new CardInfoEntity();
                    LogUtils.debug("循环寻卡");
                    // RF statuses other than 0, -1303 and -1304 are ignored, and polling goes on
                    // to the other readers.
                    int status = rfCard.rfSearchCard(rfCardType, outCardType, uid);
                    if (status == 0) {

                        // Over Bluetooth an RF hit is checked against the IC slot first. An
                        // inserted IC card is reported instead of the RF card, and the return ends
                        // the task just as break would.
                        if (Sys.getConnectType() == ConnectTypeEnum.BLUETOOTH) {
                            int status1 = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                            if (status1 == 0) {
                                LogUtils.debug("ic卡寻卡成功");
                                iscontinue = false;
                                infoEntity.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                                listener.onCardInfo(infoEntity);
                                return;
                            } else if (status1 == -1203) {
                                // getIcCardStatus also returns -1203 when IC is not enabled, so
                                // this reports no IC card, and the RF card is still delivered
                                // below.
                                listener.onNoCard(CardReaderTypeEnum.IC_CARD, true);
                            }
                        }
                        LogUtils.debug("非接寻卡成功");
                        iscontinue = false;
                        infoEntity.setRfCardType(outCardType[0]);
                        infoEntity.setCardExistslot(CardReaderTypeEnum.RF_CARD);
                        // The full 300-byte buffer is stored, untrimmed to the uid's real length.
                        infoEntity.setRFuid(uid);
                        listener.onCardInfo(infoEntity);
                        break;

                    } else if (status == -1303) {
                        listener.onNoCard(CardReaderTypeEnum.RF_CARD, true);
                    } else if (status == -1304) {
                        // -1304 ends the loop, but the IC, magnetic and PSIM probes below still
                        // run for this pass and can report a card after onError.
                        iscontinue = false;
                        listener.onError(status);
                    }

                    // When the search type leaves IC disabled, this returns -1203 on every pass.
                    // For RF_CARD alone, onNoCard(IC_CARD, true) is therefore called each pass,
                    // about every 100 ms, until an RF card appears.
                    int status1 = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                    if (status1 == 0) {
                        LogUtils.debug("ic卡寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        listener.onCardInfo(infoEntity);
                        break;
                    } else if (status1 == -1203) {
                        listener.onNoCard(CardReaderTypeEnum.IC_CARD, true);
                    }

                    // A swipe is reported with only the slot set; no track data is put into the
                    // entity here.
                    int status2 = magCard.IsMagBrush();
                    if (status2 == 0) {
                        LogUtils.debug("磁卡寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.MAG_CARD);
                        listener.onCardInfo(infoEntity);
                        break;
                    }

                    // Each PSIM probe reads the status only when its own flag was set by
                    // setAllCardType. In a combined search both probes return -1203 and never
                    // match.
                    int status3 = icCard.getPsim1CardStatus(CardSlotNoEnum.SDK_ICC_SAM1);
                    if (status3 == 0) {
                        LogUtils.debug("Psim1寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.PSIM1);
                        listener.onCardInfo(infoEntity);
                        break;

                    }

                    int status4 = icCard.getPsim2CardStatus(CardSlotNoEnum.SDK_ICC_SAM2);
                    if (status4 == 0) {
                        LogUtils.debug("Psim2寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.PSIM2);
                        listener.onCardInfo(infoEntity);
                        break;
                    } else {
                        // Reached when the loop is about to end without a card, either after a
                        // cancel or after -1304.
                        if (!iscontinue) {
                            threadcontinue = false;
                        }
                    }
                    // 100 ms pause between passes. An interrupt is only printed, and the loop
                    // keeps polling.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void searchCard(final CardReaderTypeEnum searchCardType, final int timeout, final OnSearchCardListener listener) {
        // Same search with 11 passed as the RF card type.
        searchCard(searchCardType,timeout,(byte) 11,listener);
    }

    /**
     * 寻卡并接收ExternalPort数据
     *
     * @param searchCardType 寻卡类型
     * @param timeout        超时时间
     * @param cardType       同searchCard接口的rfCardType
     * @param listener       回调监听
     */
    public void searchCardAndRecv(final CardReaderTypeEnum searchCardType, final int timeout, final byte cardType, final OnSearchAndRecvListener listener) {

        // Same cancel handshake as searchCard: marked live now, checked at task start, and copied
        // into iscontinue before the loop.
        isthreadcontinue = true;
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                long starttime = System.currentTimeMillis();
                icCard = getICCard();
                rfCard = getRFCard();
                magCard = getMAGCard();
                setAllCardType(searchCardType);
                while (threadcontinue) {
                }
                if (!isthreadcontinue) {
                    return;
                }

                // Only the magnetic path calls closeCard here. For other types the readers are not
                // powered down before polling, unlike searchCard.
                if (searchCardType == CardReaderTypeEnum.MAG_CARD || searchCardType == CardReaderTypeEnum.MAG_IC_CARD || searchCardType == CardReaderTypeEnum.MAG_RF_CARD || searchCardType == CardReaderTypeEnum.MAG_IC_RF_CARD) {
                    magCard.magClearData();
                    LogUtils.debug("清除磁卡缓存");
                    closeCard();
                    magCard.magCardOpen();
                    LogUtils.debug("打开磁条卡");
                }
                //打开ExternalPort
                Sys sys = DriverManager.getInstance().getBaseSysDevice();
                int[] dataLen = new int[1];
                // One 2048-byte buffer serves every receive, so data passed to onExternalPortRcv
                // is overwritten on a later pass. A listener must copy it to keep it.
                byte[] data = new byte[2048];
                // Turns the external port on. A non-zero result is not acted on, and polling goes
                // ahead anyway.
                int ret = sys.setExternalPort((byte) 1, 0, new byte[5]);
                if (ret == 0) {
                    LogUtils.debug("ExternalPort打开成功");
                }

                iscontinue = isthreadcontinue;

                // Unlike searchCard, the pause comes at the top of each pass, so the first poll
                // happens about 100 ms after the port opens. An RF hit is also not rechecked
                // against the IC slot here.
                while (iscontinue) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    long endtime = System.currentTimeMillis();
                    if (timeout != 0 && (endtime - starttime) >= timeout) {
                        iscontinue = false;
                        LogUtils.debug("寻卡超时");
                        listener.onError(-1003);
                        break;
                    }
                    byte[] outCardType = new byte[1];
                    byte[] uid = new byte[300];
                    CardInfoEntity infoEntity = new CardInfoEntity();
                    LogUtils.debug("循环寻卡");
                    int status = rfCard.rfSearchCard(cardType, outCardType, uid);
                    if (status == 0) {
                        LogUtils.debug("非接寻卡成功");
                        iscontinue = false;
                        infoEntity.setRfCardType(outCardType[0]);
                        infoEntity.setCardExistslot(CardReaderTypeEnum.RF_CARD);
                        infoEntity.setRFuid(uid);
                        listener.onCardInfo(infoEntity);
                        break;
                    } else if (status == -1303) {
                        listener.onNoCard(CardReaderTypeEnum.RF_CARD, true);
                    } else if (status == -1304) {
                        // As in searchCard, the other probes and the port read still run for this
                        // pass after -1304.
                        iscontinue = false;
                        listener.onError(status);
                    }

                    int status1 = icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                    if (status1 == 0) {
                        LogUtils.debug("ic卡寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        listener.onCardInfo(infoEntity);
                        break;
                    } else if (status1 == -1203) {
                        listener.onNoCard(CardReaderTypeEnum.IC_CARD, true);
                    }

                    int status2 = magCard.IsMagBrush();
                    if (status2 == 0) {
                        LogUtils.debug("磁卡寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.MAG_CARD);
                        listener.onCardInfo(infoEntity);
                        break;
                    }

                    int status3 = icCard.getPsim1CardStatus(CardSlotNoEnum.SDK_ICC_SAM1);
                    if (status3 == 0) {
                        LogUtils.debug("Psim1寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.PSIM1);
                        listener.onCardInfo(infoEntity);
                        break;
                    }
                    int status4 = icCard.getPsim2CardStatus(CardSlotNoEnum.SDK_ICC_SAM2);
                    if (status4 == 0) {
                        LogUtils.debug("Psim2寻卡成功");
                        iscontinue = false;
                        infoEntity.setCardExistslot(CardReaderTypeEnum.PSIM2);
                        listener.onCardInfo(infoEntity);
                        break;

                    } else {

                        // The port is read only on passes where no reader found a card, including
                        // a pass that is ending after -1304 or a cancel.
                        ret = sys.externalPortRcv(dataLen, data);
                        // Failed or empty reads are dropped without a callback.
                        if (ret == 0 && dataLen[0] > 0) {
                            listener.onExternalPortRcv(dataLen[0], data);
                            LogUtils.debug("ExternalPort接收成功");
                        }

                        if (!iscontinue) {
                            threadcontinue = false;
                        }
                    }
                }

                // Every exit from the loop (hit, timeout, -1304 or cancel) reaches this close.
                // Only the early return at task start skips it, and that return happens before the
                // port is opened.
                ret = sys.setExternalPort((byte) 0, 0, new byte[5]);
                if (ret == 0) {
                    LogUtils.debug("ExternalPort关闭成功");
                }

            }
        });

    }


    public void searchCardAndRecv(final CardReaderTypeEnum searchCardType, final int timeout,  final OnSearchAndRecvListener listener) {
        // Same as searchCardAndRecv with 11 as the RF card type.
        searchCardAndRecv( searchCardType,  timeout, (byte) 11,listener);
    }

    /**
     * Maps a search type to reader enable flags. The PSIM flags are reset first, so an earlier
     * PSIM search does not leave them on. The magnetic, IC and RF flags are always written and
     * stay false unless named. Example: MAG_RF_CARD enables magnetic and RF and leaves IC and both
     * PSIM off; PSIM1 enables only PSIM1.
     */
    private void setAllCardType(CardReaderTypeEnum searchCardType) {
        boolean isMagCard = false;
        boolean isIcCard = false;
        boolean isRfCard =false;
        icCard.setPsim1CardType(false);
        icCard.setPsim2CardType(false);

        switch (searchCardType) {
            case PSIM1:
                icCard.setPsim1CardType(true);
                break;

            case PSIM2:
                icCard.setPsim2CardType(true);
                break;

            case MAG_CARD:
                isMagCard = true;

                break;

            case IC_CARD:
                isIcCard = true;
                break;

            case RF_CARD:
                isRfCard = true;
                break;

            case MAG_IC_CARD:
                isMagCard = true;
                isIcCard = true;
                break;

            case MAG_RF_CARD:
                isMagCard = true;
                isRfCard = true;
                break;

            case IC_RF_CARD:
                isRfCard = true;
                isIcCard = true;
                break;

            case MAG_IC_RF_CARD:
                isMagCard = true;
                isRfCard = true;
                isIcCard = true;
                break;
            // Any other value leaves all five enable flags false.
            default:
                break;
        }

        magCard.setCardType(isMagCard);
        icCard.setCardType(isIcCard);
        rfCard.setCardType(isRfCard);
    }

    /**
     * 获取ICCard实例
     */
    public ICCard getICCard() {
        // ICCard.getInstance stores this smartPOsJni as its own JNI reference on every call.
        return ICCard.getInstance(smartPOsJni);
    }

    /**
     * 获取RfCard实例
     */
    public RfCard getRFCard() {
        return RfCard.getInstance(smartPOsJni);
    }

    /**
     * 获取MagCard实例
     */
    public MagCard getMAGCard() {
        return MagCard.getInstance(smartPOsJni);
    }

    /**
     * 获取SLE4442Card实例
     */
    public SLE4442Card getSLE4442Card() {
        return SLE4442Card.getInstance(smartPOsJni);
    }

    /**
     * 获取SLE4428Card实例
     */
    public SLE4428Card getSLE4428Card() {
        return SLE4428Card.getInstance(smartPOsJni);
    }

    /**
     * 获取IDCard实例
     */
    public IDCard getIDCard() {
        return IDCard.getInstance(smartPOsJni);
    }

    /**
     * 关闭卡
     */
    public void closeCard() {

        // SAM slots are powered down only over an SPI connection. The reader fields are set only
        // once a search task has run, so before the first search every null check fails and
        // nothing is closed.
        if (Sys.getConnectType() == ConnectTypeEnum.SPI && icCard != null) {
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM1);
            LogUtils.debug("关闭sam1卡");
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM2);
            LogUtils.debug("关闭sam2卡");
        }
        if (magCard != null) {
            magCard.magCardClose();
            LogUtils.debug("关闭磁卡");
        }
        if (rfCard != null) {
            rfCard.rfCardPowerDown();
            LogUtils.debug("关闭非接卡");
        }
        // The user IC slot is powered down over any connection. Power-down results are ignored
        // throughout, so a failure here goes unreported.
        if (icCard != null) {
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_USERCARD);
            LogUtils.debug("关闭ic卡");
        }

    }
}
