/*
 * Wraps the native SmartPosJni pin pad calls behind a process-wide singleton: key loading, MAC,
 * data and track encryption, DUKPT variants, offline PIN helpers, and three PIN entry flows. Each
 * entry flow clamps the length limits, stores its arguments in instance fields, opens
 * PinPadPasswordActivity, and installs an OnPasswordCallBackListener that later turns the key
 * positions tapped on screen into a result for the caller's OnPinPadInputListener. The online
 * flows first open the native keypad and fetch its digit layout, then pass the tapped positions
 * back to the native side to build an 8-byte PIN block. Every success or error outcome of an entry
 * flow resets the static keyboard mode and EditText, so those settings last for one entry only.
 */
package com.fentavel.sdk.pin.pinpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.pin.MagEncryptTypeEnum;
import com.fentavel.sdk.pin.PinAlgorithmMode;
import com.fentavel.sdk.pin.PinAlgorithmModeEnum;
import com.fentavel.sdk.pin.PinEncryptTypeEnum;
import com.fentavel.sdk.pin.PinMacTypeEnum;
import com.fentavel.sdk.pin.PinWorkKeyTypeEnum;

import java.util.Locale;

/**
 * Pin输入的管理类
 *
 * **/
public class PinPadManager {

    /**
     * Receives the end of one entry flow: onSuccess gets the 8-byte PIN block in the online flows,
     * or the digit string with a trailing 0 in the offline flow; onError gets a native return
     * code, a code passed up from the entry screen, or -1517 when an exception was caught.
     */
    public interface OnPinPadInputListener {
        void onError(int resultCode);
        void onSuccess(byte[] pinBlock);
    }

    /**
     * Shared by every instance method; getInstance overwrites it on each call, so the most recent
     * argument is the one all later calls use.
     */
    private static SmartPosJni smartPOsJni = null;

    protected static PinPadManager pinPadManager = null;

    /**
     * Default title for the online PIN prompt; being static, a value set through setInputPinTitle
     * holds for every later entry until it is set again.
     */
    protected static String pay_title="请输入密码(无密码按确认键):";

    protected static String pay_off_title="请输入脱机密码(无密码按确认键):";

    static {
        // Locale.toString gives forms such as en_US, which contains en, so English locales switch
        // both titles to English; locales whose string lacks en keep the Chinese defaults.
        if (Locale.getDefault().toString().contains(Locale.ENGLISH.getLanguage())) {
            pay_title="ENTER PIN:";
            pay_off_title="ENTER OFFLINE PIN:";
        }
    }

    /**
     * Keyboard style for the next entry screen; the entry flows put it back to DEFAULT on success
     * and on error, so setKeyBoardViewMode must be called again before each entry that needs
     * another style.
     */
    protected static PinKeyboardViewModeEnum keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;

    /**
     * Optional text field for the entry screen, set back to null at the end of each entry flow in
     * the same places as the keyboard mode.
     */
    protected static EditText mEditText = null;

    /**
     * Double-checked locking creates the instance once; the native handle is replaced before the
     * check, even when the instance already exists.
     */
    public static PinPadManager getInstance(SmartPosJni smartPosJni) {
        smartPOsJni = smartPosJni;
        if (null == pinPadManager) {
            synchronized (PinPadManager.class) {
                if (null == pinPadManager) {
                    pinPadManager = new PinPadManager();
                }
            }
        }
        return pinPadManager;
    }

    private PinPadManager() {

    }

    /** 设置输入密码框弹框的主题
     *
     * ***/
    public void setInputPinTitle(String pay_title) {
       this.pay_title = pay_title;
    }

    /** 设置输入脱机密码框弹框的主题
     *
     * ***/
    public void setInputOffPinTitle(String pay_title) {
        this.pay_off_title = pay_title;
    }

    /** 设置输入密码框弹框的样式
     *
     * ***/
    public void setKeyBoardViewMode(PinKeyboardViewModeEnum keyBoardViewModeEnum) {
        this.keyboardViewModeEnum = keyBoardViewModeEnum;
    }

    /** 设置输入密码框密码文本框
     *
     * ***/
    public void setEditTextView(EditText editTextView) {
        this.mEditText = editTextView;
    }

    /** 输入联机密码
     *
     * @param keyIndex 工作密钥索引
     * @param pinMode 加密模式
     * @param callback 回调接口
     * ***/
    public void     inputOnlinePin(Context mContext, byte minLength, byte maxLength, int timeOut,
                                     boolean isBypass, String cardNo, byte keyIndex, PinAlgorithmMode pinMode,
                                     OnPinPadInputListener callback) {
        // Marks this as an online entry; the offline flow sets the flag to true.
        isOff = false;
        // Lengths are clamped rather than rejected: a request for 2 to 14 digits becomes 4 to 12.
        // The two bounds are not compared with each other.
        if (minLength < 4) {
            minLength = 4;
        }
        if (maxLength > 12) {
            maxLength = 12;
        }
        // Kept in fields because the callback below runs later, after this method has returned.
        this.maxLength = maxLength;
        this.minLength = minLength;
        if (isBypass) {
            isBypassByte = 0x01;
        } else {
            isBypassByte = 0x00;
        }
        // The same value is the native keypad timeout here and is multiplied by 1000 for the PED
        // call later, e.g. 60 becomes 60000.
        this.out_time = timeOut;
        this.callBackListener = callback;
        this.pinCardNo = cardNo;
        this.pinAlgorithmMode = pinMode;
        this.pinKeyIndex = keyIndex;

        // Fresh 11-byte buffer for the keypad layout that sdkPadShowPINRandNum fills.
        key = new byte[11];
        try {
            // 打开密码键盘
            int result = smartPOsJni.sdkPadInputPin(minLength, maxLength, out_time, isBypassByte);
            // Each native step returns 0 on success; any other value goes straight to onError and
            // ends the flow before the screen is shown.
            if (result != 0) {
                callBackListener.onError(result);
                keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                mEditText = null;
                return;
            }
            // 显示随机数键盘
            result = smartPOsJni.sdkPadShowPINRandNum(key);
            if (result != 0) {
                callBackListener.onError(result);
                keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                mEditText = null;
                return;
            }

            // The screen opens only after both native steps succeed. Starting an activity from a
            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that
            // case.
            Intent intent = new Intent(mContext, PinPadPasswordActivity.class);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);

            // The listener is kept in a field rather than handed to the screen; setPin receives
            // the positions the user tapped, not the digits, and callBackError passes on a code
            // from the screen.
            listener = new OnPasswordCallBackListener() {

                @Override
                public void setPin(byte[] pin) {
                    try {
                        // The native pad maps the tapped positions back to digits using the layout
                        // it produced; the count is cast to a byte.
                        int result = smartPOsJni.sdkPadSetPINIndex(pin, (byte) pin.length);
                        if (result != 0) {
                            callBackListener.onError(result);
                            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                            mEditText = null;
                            return;
                        }
                        // The native PED call writes the 8-byte PIN block here.
                        byte[] pinBlock = new byte[8];
                        byte[] cardNoBytes = pinCardNo.getBytes();
                        byte[] terminatedCardNo = new byte[cardNoBytes.length + 1];

                        // Copies the card number and appends a 0 byte, e.g. "6222" becomes its
                        // four bytes followed by 0, a null-terminated string for the native call.
                        for (int i = 0; i < cardNoBytes.length + 1; i++) {
                            if (i == cardNoBytes.length) {
                                terminatedCardNo[i] = 0;
                            } else {
                                terminatedCardNo[i] = cardNoBytes[i];
                            }
                        }
                        result = smartPOsJni.sdkPedInputPin(pinKeyIndex, terminatedCardNo, pinAlgorithmMode.getModeType(),
                                out_time * 1000, pinBlock);
                        if (result == 0) {
                            callBackListener.onSuccess(pinBlock);
                            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                            mEditText = null;
                        } else {
                            callBackListener.onError(result);
                            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                            mEditText = null;
                        }
                    } catch (Exception e) {
                        // Any exception, including the one from a null card number or mode, is
                        // reported as -1517, and the shared settings are still reset.
                        callBackListener.onError(-1517);
                        keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                        mEditText = null;
                        e.printStackTrace();
                    }
                }

                @Override
                public void callBackError(int resultCode) {
                    callBackListener.onError(resultCode);
                    keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                    mEditText = null;
                }
            };
        } catch (Exception e) {
            // Covers exceptions from the native calls and from starting the activity, e.g. a null
            // context, reported the same way as in the callback.
            callBackListener.onError(-1517);
            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
            mEditText = null;
            e.printStackTrace();
        }
    }

    /** 输入联机密码(DUKPT)
     * @param keyIndex 工作密钥索引
     * @param pinMode 加密模式
     * @param callback 回调接口
     * ***/
    public void inputOnlinePinByDukpt(Context mContext, byte minLength, byte maxLength, int timeOut,
                                        boolean isBypass, String cardNo, byte keyIndex, PinAlgorithmMode pinMode,
                                        OnPinPadInputListener callback,final byte[] ksn) {
        // Same setup as inputOnlinePin; only the native call that builds the PIN block differs,
        // and that call also takes the caller's ksn array.
        isOff = false;
        if (minLength < 4) {
            minLength = 4;
        }
        if (maxLength > 12) {
            maxLength = 12;
        }
        this.maxLength = maxLength;
        this.minLength = minLength;
        if (isBypass) {
            isBypassByte = 0x01;
        } else {
            isBypassByte = 0x00;
        }
        this.out_time = timeOut;
        this.callBackListener = callback;
        this.pinCardNo = cardNo;
        this.pinAlgorithmMode = pinMode;
        this.pinKeyIndex = keyIndex;

        key = new byte[11];
        try {
            // 打开密码键盘
            int result = smartPOsJni.sdkPadInputPin(minLength, maxLength, out_time, isBypassByte);
            if (result != 0) {
                callBackListener.onError(result);
                keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                mEditText = null;
                return;
            }
            // 显示随机数键盘
            result = smartPOsJni.sdkPadShowPINRandNum(key);
            if (result != 0) {
                callBackListener.onError(result);
                keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                mEditText = null;
                return;
            }

            Intent intent = new Intent(mContext, PinPadPasswordActivity.class);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);

            // Its setPin repeats the online flow step for step up to the call that builds the PIN
            // block.
            listener = new OnPasswordCallBackListener() {

                @Override
                public void setPin(byte[] pin) {
                    try {
                        int result = smartPOsJni.sdkPadSetPINIndex(pin, (byte) pin.length);
                        if (result != 0) {
                            callBackListener.onError(result);
                            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                            mEditText = null;
                            return;
                        }
                        byte[] pinBlock = new byte[8];
                        byte[] cardNoBytes = pinCardNo.getBytes();
                        byte[] terminatedCardNo = new byte[cardNoBytes.length + 1];

                        for (int i = 0; i < cardNoBytes.length + 1; i++) {
                            if (i == cardNoBytes.length) {
                                terminatedCardNo[i] = 0;
                            } else {
                                terminatedCardNo[i] = cardNoBytes[i];
                            }
                        }
                        // The DUKPT call takes the length explicitly, including the trailing 0,
                        // and fills ksn in addition to pinBlock. Its timeout is one byte of seconds.
                        result = smartPOsJni.sdkPedDukptGetOnlinePin(pinKeyIndex, pinAlgorithmMode.getModeType(),
                                (byte) terminatedCardNo.length, terminatedCardNo, (byte) out_time, pinBlock,ksn);
                        if (result == 0) {
                            callBackListener.onSuccess(pinBlock);
                            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                            mEditText = null;
                        } else {
                            callBackListener.onError(result);
                            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                            mEditText = null;
                        }
                    } catch (Exception e) {
                        callBackListener.onError(-1517);
                        keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                        mEditText = null;
                        e.printStackTrace();
                    }
                }

                @Override
                public void callBackError(int resultCode) {
                    callBackListener.onError(resultCode);
                    keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                    mEditText = null;
                }
            };
        } catch (Exception e) {
            callBackListener.onError(-1517);
            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
            mEditText = null;
            e.printStackTrace();
        }
    }

    /** 输入脱机密码
     * @param callback 回调接口
     * ***/
    public void inputOfflinePin(Context mContext, byte minLength, byte maxLength, int timeOut,
            boolean isBypass,OnPinPadInputListener callback) {
        // Offline entry makes no native keypad call; the Java side builds the layout and the digit
        // string itself.
        isOff = true;
        if (minLength < 4) {
            minLength = 4;
        }
        if (maxLength > 12) {
            maxLength = 12;
        }
        this.maxLength = maxLength;
        this.minLength = minLength;
        if (isBypass) {
            isBypassByte = 0x01;
        } else {
            isBypassByte = 0x00;
        }
        this.out_time = timeOut;
        this.callBackListener = callback;

        key = new byte[11];
        try {
            // Fixed layout instead of a random one: positions 0 to 8 hold 1 to 9, position 9 holds
            // 0, and position 10 stays 0 from the new array.
            for (int i = 0; i < 9; i++) {
                key[i] = (byte) (i + 1);
            }
            key[9]=0;

            Intent intent = new Intent(mContext, PinPadPasswordActivity.class);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);

            listener = new OnPasswordCallBackListener() {

                @Override
                public void setPin(byte[] pin) {
                    // Each tapped position becomes an ASCII digit through the layout, e.g.
                    // positions 0, 3, 9 give the bytes '1', '4', '0' followed by a 0 terminator. A
                    // position above 10 throws ArrayIndexOutOfBoundsException out of setPin, since
                    // this callback has no try block.
                    byte[] outpin = new byte[pin.length + 1];
                    for (int i = 0; i < pin.length; i++) {
                        outpin[i] = (byte) (key[pin[i]] + '0');
                    }
                    outpin[pin.length] = 0;

                    // The result is plaintext digits rather than a PIN block, and its length is
                    // the entered count plus one.
                    callBackListener.onSuccess(outpin);
                    keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                    mEditText = null;
                }

                @Override
                public void callBackError(int resultCode) {
                    callBackListener.onError(resultCode);
                    keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
                    mEditText = null;
                }
            };
        } catch (Exception e) {
            callBackListener.onError(-1517);
            keyboardViewModeEnum = PinKeyboardViewModeEnum.DEFAULT;
            mEditText = null;
            e.printStackTrace();
        }
    }

    /**
     * 获取随机数
     * @param random 获得8byte的随机数
     * @return 参考返回码.
     */
    public int pinPadGetRandom(byte[] random) {
        // The native call writes into a local 8-byte array, and all eight bytes are copied even
        // when status is non-zero, so random must hold at least 8 bytes.
        byte vs[] = new byte[8];
        int status = smartPOsJni.sdkPadRandom(vs);
        for (int i = 0; i < vs.length; i++) {
            random[i] = vs[i];
        }
        return status;
    }

    /**
     * 设置密钥算法模式
     * @param algorithmMode  密钥算法模式
     * @return 参考返回码.
     */
    public int pinPadSetAlgorithmMode(PinAlgorithmModeEnum algorithmMode) {
        return smartPOsJni.sdkPadSetAlgorithmMode(algorithmMode.getModeType());
    }

    /**
     * 更新主密钥
     * @param keyIndex  密钥索引
     * @param keyData   主密钥数据
     * @param keyLength 主密钥长度
     * @return 参考返回码.
     */
    public int pinPadUpMastKey(int keyIndex, byte[] keyData, byte keyLength) {
        // Passes the master key data as given; the four-argument overload below adds a KEK index
        // and calls the encrypted-key native variant instead.
        return smartPOsJni.sdkPadUpMastKey(keyIndex, keyData, keyLength);
    }

    /**
     * 更新主密钥
     * @param keyIndex 密钥索引
     * @param keyData 主密钥数据
     * @param keyLength 主密钥长度
     * @param decKeyIndex KEK的索引
     * @return 参考返回码.
     */
    public int pinPadUpMastKey(int keyIndex, byte[] keyData, byte keyLength, byte decKeyIndex) {
        return smartPOsJni.sdkPadUpEncrypedMastKey(keyIndex,keyData,keyLength,decKeyIndex);
    }

    /**
     * 更新工作密钥
     * @param keyIndex         密钥索引
     * @param pinKeyData       密码密钥数据
     * @param pinKeyDataLength 密码密钥长度
     * @param macKeyData       MAC密钥数据
     * @param macKeyDataLength MAC密钥长度
     * @param tdk               数据密钥数据
     * @param tdkLength        数据密钥长度
     * @return 参考返回码.
     */
    public int pinPadUpWorkKey(int keyIndex, byte[] pinKeyData, byte pinKeyDataLength,
                               byte[] macKeyData, byte macKeyDataLength,
                               byte[] tdk, byte tdkLength) {

        // All three keys go to the native side in one call under the same key index, each with its
        // own length byte.
        return smartPOsJni.sdkPadUpWorkKey(keyIndex, pinKeyData, pinKeyDataLength, macKeyData, macKeyDataLength, tdk,
                tdkLength);
    }

    /**
     * 更新加密密钥
     * @param keyIndex 密钥索引
     * @param keyData 密钥数据
     * @param keyDataLength 密钥长度
     * @param transType   加密方式
     * @return 参考返回码.
     */
    public int pinPadUpEncryptKey(int keyIndex, byte[] keyData, byte keyDataLength,
                                  PinEncryptTypeEnum transType) {
        // The enum is reduced to its type value for the native call.
        return smartPOsJni.sdkPadUpEncryptKey(keyIndex, keyData, keyDataLength, transType.getType());
    }

    /**
     * 磁道加密
     * @param keyIndex 密钥索引
     * @param magType 磁卡类型
     * @param trackData 加密的磁道数据
     * @param trackDataLength 数据长度
     * @param outData 加密后的数据
     * @return 参考返回码.
     */
    public int pinPadEncryptTrackData(int keyIndex, MagEncryptTypeEnum magType, byte[] trackData,
                                      byte trackDataLength, byte[] outData) {
        // The native output goes into a buffer of exactly trackDataLength bytes and is then copied
        // in full, so outData needs that many bytes; a negative length throws
        // NegativeArraySizeException.
        byte[] out = new byte[trackDataLength];

        char c = 0;
        for (byte b : trackData) {
            if ((char) b == '=') {
                c = 68;
                break;
            }
        }

        int status = smartPOsJni.sdkPadEncryptTrackData(keyIndex, magType.getType(), trackData, trackDataLength, out);
        for (int i = 0; i < out.length; i++) {
            outData[i] = out[i];
        }
        return status;
    }

    /**
     * 计算MAC
     * @param keyIndex 密钥索引
     * @param macType  Mac的类型
     * @param inputData 数据
     * @param inputDataLength 数据长度
     * @param outData 输出的MAC
     * @return 参考返回码.
     */
    public int pinPadMac(int keyIndex, PinMacTypeEnum macType, byte[] inputData, int inputDataLength, byte[] outData) {
        // Only the first 8 bytes of the native output, the MAC, are copied, so outData needs at
        // least 8 bytes.
        byte[] out = new byte[Math.max(8, inputDataLength)];

        int status = smartPOsJni.sdkPadMac(keyIndex, macType.getType(), inputData, inputDataLength, out);
        for (int i = 0; i < 8; i++) {
            outData[i] = out[i];
        }
        return status;
    }

    /**
     * 数据加密
     * @param keyId 密钥索引
     * @param workType Tdk的类型
     * @param inputData 数据
     * @param inputDataLength 数据长度
     * @param outData 加密后数据
     * @return 参考返回码.
     */
    public int pinPadEncryptData(int keyId, PinWorkKeyTypeEnum workType, byte[] inputData, int inputDataLength, byte[] outData) {
        // As with track encryption, output length equals input length here, e.g. 16 input bytes
        // give 16 output bytes, so outData must be at least inputDataLength long.
        byte[] out = new byte[inputDataLength];
        int status = smartPOsJni.sdkPadEncryptData(keyId, workType.getType(), inputDataLength, inputData, out);
        for (int i = 0; i < out.length; i++) {
            outData[i] = out[i];
        }
        return status;
    }

    /**
     * 脱机明文PIN
     * @param slotNoEnum 卡槽号
     * @param respond 响应内容
     * @return 参考返回码.
     */
    public int pedOffinePlaintextPin(CardSlotNoEnum slotNoEnum, byte[] respond) {
        // The slot enum is reduced to its type value; the native call writes its response into
        // respond.
        return smartPOsJni.sdkPedOfflinePlaintextPin(slotNoEnum.getType(), respond);
    }

    /**
     * 脱机密文PIN
     * @param slotNoEnum 卡槽号
     * @param random 随机值
     * @param publicKey 公钥
     * @param publicKeyLength 公钥长度
     * @param respond 密文内容
     * @return 参考返回码.
     */
    public int pedOffineCiperPin(CardSlotNoEnum slotNoEnum, byte[] random, byte[] publicKey,
                                 byte publicKeyLength, byte[] respond) {
        return smartPOsJni.sdkPedOfflineCiperPin(slotNoEnum.getType(), random, publicKey, publicKeyLength, respond);
    }

    /**
     * SM4加解密算法
     * @param mode 为加解密模式
     * @param pucFactor 为因子
     * @param outData 输出的数据
     * @return  参考返回码.
     */
    public int pinPadSM4Encrypt(byte mode , byte[] pucFactor,byte[] outData) {
        // Passes straight through; no buffer sizes are checked at this level.
        return smartPOsJni.sdkPadSM4Encrypt(mode,pucFactor,outData);
    }

    /**
     * 下载dukpt密钥
     * @param keyIndex 密钥索引
     * @param keyData  密钥数据
     * @param keyLength 为密钥长度
     * @param ksn      为KSN
     * @return  参考返回码.
     */
    public int pinPadUpDukpt(int keyIndex,byte[] keyData,byte keyLength,byte[] ksn) {
        // The native call takes the length before the key data, unlike this method's parameter
        // order.
        return smartPOsJni.sdkDownLoadDukptKey(keyIndex,keyLength,keyData,ksn);
    }

    /**
     * 计算mac(DUKPT)
     * @param keyIndex 密钥索引
     * @param macType 算法模式
     * @param inputData 为输入数据
     * @param inputDataLength 为数据长度
     * @param outData 为输出的MAC
     * @param ksn 为输入的ksn
     * @return 参考返回码.
     */
    public int pinPadMacByDukpt(int keyIndex,PinMacTypeEnum macType,byte[] inputData, int inputDataLength, byte[] outData,byte[] ksn) {
        // Unlike pinPadMac, outData goes to the native call directly, with no intermediate 8-byte
        // copy.
        return smartPOsJni.sdkDukptMac(keyIndex,macType.getType(),inputData,inputDataLength,outData,ksn);
    }

    /**
     * 数据加密(DUKPT)
     * @param keyIndex 密钥索引
     * @param workType 加密的模式
     * @param inputData 输入的数据
     * @param inputDataLength 数据的长度
     * @param outData 为输出数据为加密后的数据
     * @param ksn   输入的ksn
     * @return 参考返回码.
     */
    public int pinPadEncryptDataByDukpt(int keyIndex,PinWorkKeyTypeEnum workType, byte[] inputData, int inputDataLength, byte[] outData,byte[] ksn) {
        return smartPOsJni.sdkPadEncrypedDukptKey(keyIndex,workType.getType(),inputData,inputDataLength,outData,ksn);
    }

    //region 计算pinBlock

    /**
     * 计算pinBlock
     * @param keyIndex 工作密钥索引
     * @param pinMode 加密模式
     * @param pinBlock 密文内容
     * @return 参考返回码.
     */
    public int getPinBlock(String cardNo, byte keyIndex, PinAlgorithmMode pinMode, int timeOut, byte[] pinBlock) {
        // Builds the same null-terminated card number as the entry flows: the array is one byte
        // longer, and new arrays start zeroed. Unlike inputOnlinePin it opens no keypad or screen,
        // and timeOut is multiplied by 1000 in the same way.
        byte[] cardNoSrc = cardNo.getBytes();
        int len = cardNoSrc.length;
        byte[] cardNoDest = new byte[len+1];
        System.arraycopy(cardNoSrc, 0, cardNoDest, 0, len);
        return smartPOsJni.sdkPedInputPin(keyIndex, cardNoDest, pinMode.getModeType(), timeOut*1000, pinBlock);
    }

    //endregion

    /**
     * 触发输入密码
     * @param minLength 输入密码的最小长度
     * @param maxLength 输入密码的最大长度
     * @param timeOut 超时时间
     * @param isBypass 旁路功能
     * @return 参考返回码.
     */
    public int startInputPin(byte minLength, byte maxLength,
                             int timeOut, boolean isBypass){
        // Same clamping as the entry flows, but only the native keypad is opened; the return code
        // goes to the caller instead of a listener.
        if (minLength < 4) {
            minLength = 4;
        }
        if (maxLength > 12) {
            maxLength = 12;
        }
        return smartPOsJni.sdkPadInputPin(minLength, maxLength, timeOut, isBypass?(byte) 0x01:(byte) 0x00);
    }

    /**
     * 关闭密码键盘
     */
    public int closeInputPin(){
        return smartPOsJni.sdkPadClose();
    }

    /**
     * 取消密码输入
     */
    public int cancelInputPin(){
        return smartPOsJni.sdkPadInputCancel();
    }

    /**
     * 密码键盘读取键值
     */
    public int readPinKeyValue(byte[] key){
        // key receives whatever the native pad reports; its size is not checked here.
        return smartPOsJni.sdkPadKeyValueRead(key);
    }

    // region 定义

    protected OnPinPadInputListener callBackListener;

    /**
     * Replaced by each entry flow, so it always holds the callback for the most recent entry.
     */
    protected OnPasswordCallBackListener listener;

    /**
     * Keypad layout indexed by tapped position: filled natively in the online flows, and with a
     * fixed 1 to 9 then 0 order in the offline flow.
     */
    protected byte[] key;

    /**
     * 1 allows bypass and 0 does not, as passed to sdkPadInputPin.
     */
    protected byte isBypassByte;

    protected int out_time;

    protected byte minLength;

    protected byte maxLength;

    String pinCardNo;

    PinAlgorithmMode pinAlgorithmMode;

    byte pinKeyIndex;

    /**
     * True during an offline entry and false during an online one.
     */
    protected boolean isOff=false;

    /**
     * Link from the entry screen back to the current flow; pin holds tapped key positions, which
     * each flow turns into its own result.
     */
    interface OnPasswordCallBackListener {
        void setPin(byte[] pin);
        void callBackError(int resultCode);
    }

    // endregion
}
