/*
 * Declares the Java side of the native library SmartPosJni: many native calls grouped by device
 * area (system, external port, magnetic stripe, contact IC and SLE4442/SLE4428 memory cards,
 * contactless RF and Mifare, PIN pad and key loading, printer, download, LCD, EMV and ID card). It
 * also has two plain Java methods that move bytes through the shared BluetoothManager as hex
 * strings. getJni builds the single instance under a lock and passes it to DriverManager.setJni by
 * reflection. The library is loaded once, when the class is initialised, and every native method
 * depends on it.
 */
package com.fentavel.base;

import com.fentavel.sdk.bluetooth.BluetoothManager;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.lang.reflect.Method;

public class SmartPosJni {
	/**
	 * Resolved during class initialisation, before the static block below, because static
	 * initialisers run in source order; this one manager is shared by every instance and used by
	 * both Bluetooth methods.
	 */
	private static BluetoothManager sBluetoothManager = BluetoothManager.getInstance();


	static  {
		// Links the native methods of this class to the SmartPosJni library; if loading fails,
		// class initialisation fails and any later use of the class throws, so no native call can
		// run without it.
		System.loadLibrary("SmartPosJni");
	}
	
	public native void sdkShowLog(int vaFlag);//只有入参和返回值，没有待转换类型的数据
	/**
	 * The single instance; it stays null until createClass runs and is never replaced after that.
	 */
	private static SmartPosJni smartPOsJni = null;
	/**
	 * Private so that the only instance comes from createClass.
	 */
	private SmartPosJni(){
	}
	
	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test, made while holding the class lock, stops two threads that both saw null from
	 * each building an object. Repeated calls keep the first instance.
	 */
	private static void createClass(){
		if(smartPOsJni == null){
			synchronized(SmartPosJni.class){
				if(smartPOsJni == null){
					smartPOsJni = new SmartPosJni();
				}
			}
		}
	}
	

	
	/**
	 * Ensures the singleton exists first, so setJni never receives null from here, then loads
	 * DriverManager by name, builds a new one through its public no-argument constructor and calls
	 * its public setJni(SmartPosJni) with the singleton. Every call repeats the lookup and builds
	 * another DriverManager. If the class, constructor or method is missing, or any of them
	 * throws, the exception is only printed and the caller gets no sign of failure.
	 */
	public static void getJni(){
		createClass();
		try {
			Class<?> tempClass = Class.forName("com.fentavel.sdk.DriverManager");
			Object targetObject = tempClass.newInstance();
			Method targetMethod = tempClass.getMethod("setJni", SmartPosJni.class);
			targetMethod.invoke(targetObject, smartPOsJni);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Byte and int arrays reach native code by reference, so it can fill them in place, while
	 * primitive arguments such as revLen only carry values in; the same holds for every output
	 * buffer and int[] length parameter below.
	 */
	public native int sdkDebugHexMsg(byte[] send, byte[] rev, int revLen);
	public native int sdkFingerOpen();
	public native int sdkFingerClose();
	public native int sdkFingerSend(byte[] sendBuf, int sendBufSize);
	public native int sdkFingerRecv(byte[] revBuf, int revBufSize, int time);
	//------------------------------------System------------
	public native int sdkSysInit();		
	/**
	 * Java byte is signed, so a byte argument above 127 must be passed as its cast negative value,
	 * e.g. (byte) 200 is -56; this applies to every byte parameter in this class.
	 */
	public native int sdkSysInitialize(byte memSize1);
	public native int sdkSysRandom(byte[] random, byte randmoSize);
	public native  int sdkSysGetTimer();
	public native int sdkSysGetTimerEnd(int timer, int timesDelay);
	public native int sdkSysReadBaseSDKVer(byte[] baseSDKVer);
	public native int sdkSysDelayMs(int timesDelay);
	public native int sdkSysGetSn(byte[] sn_info);
	public native int sdkSysFirmwareVer(byte[] firmwareVer);
	public native int sdkSysGetCustomerSn(byte[] customerSn);
	public native int sdkSysBeep(int msec, int am);
	public native int sdkSysSetLed(byte num, byte attr);	
	public native int sdkSysPowerOn();
	public native int sdkSysPowerOff();
	public native int sdkGetDevName(byte[] devName);
	public native int sdkPadSM4Encrypt(byte mode, byte[] plainBuf, byte[] cipherBuf);
	public native int sdkSysDonwLoadSn(byte[] sn_info);
	public native int sdkBluePri(int btBluetoothName, byte[] btBluetoothPwd);
	public native int sdkSysSetCustomerSn(byte[] customer_Sn);
	public native int sdkGetSpStatus(byte[] status);
	//----------------------------------------External---------------
	public native int sdkSetExternalPort(byte bps,int timeout,byte[] serialAttr);
	public native int sdkExternalPortSend(int length, byte[] send);
	/**
	 * length is an int[] rather than an int, which is what lets the native side hand a count back;
	 * sdkExternalPortSend takes its length as a plain int.
	 */
	public native int sdkExternalPortRcv(int[] length,byte[] send);
	public native  int sdkSetDeviceInfo (byte[] lpInData, int uilnDataLen);
	public native int sdkGetDeviceInfo(byte[] lpInData, byte[] lpOutData);
	//-----------------------------------------MSC---------------------
	public native int sdkMagOpen();
	public native void sdkMagClose();
	public native int sdkMagIfBrush();
	public native int sdkMagClearData();
	public native int sdkMagReadEncryptData(byte[] track1, byte[] track2, byte[] track3, byte[] sOutPutAccount, byte[] sExpiringDate, byte[] sName, byte IsEn, byte Tracks);
	public native int sdkMagParseData(byte[] dst_account, byte[] dst_name, byte[] dst_date, byte[] lpSecondTrackData, byte[] lpCardHolderName);
	public native int sdkMagReadData(byte[] retString1, byte[] retString2,byte[] retString3,byte[] lpcardCode, byte[] lpcardDate, byte[] TrackFlag);

	
	//--------------------------------------------------------ICC-------------------------------------------
	public native int sdkIccPowerDown(byte ucSlot);
	public native int sdkIccGetStatus(byte ucSlot);
	/**
	 * lpOutBufSize is an int array so that a size can be written back to the caller; the reset and
	 * APDU methods that follow use the same pattern.
	 */
	public native int sdkIccReset(byte ucSlot, byte[] lpInBuf, int[] lpOutBufSize);
	public native int sdkIccResetExt(byte ucSlot, byte ucVoltage, int udwMode, byte[] lpInBuf, int[] lpOutBufSize);
	public native int sdkIccExchangeAPDU(byte ucSlot, byte[] lpInBuf, int lpInBufSize, byte[] lpOutBuf, int[] lpOutBufSize);
	//------------------------------------------SLE4442------------------
	public native int sdkSle4442Init(byte slot);
	public native int sdkSle4442VerifyKey(byte slot, byte []password);
	public native int sdkSle4442ReadData(byte slot, byte off_addr, byte length, byte[] out_data);
	public native int sdkSle4442WriteData(byte slot, byte off_addr, byte length, byte[] in_data);
	public native int sdkSle4442ReadPerso(byte slot, byte[] perso_byte);
	public native int sdkSle4442WritePerso(byte slot, byte isfuse,	byte perso_bit, byte[] perso_value);
	public native int sdkSle4442ChangeKey(byte slot, byte[] in_NewPass_3Bytes);
	public native int sdkSle4442ReadErrCounterAndKey(byte slot, byte[] out_ErrCount_4Bytes);
	//--------------------------------------SLE4428-------------------------------------
	public native int sdkSle4428Init(byte slot);
	public native int sdkSle4428VerifyKey(byte slot,byte []um_password);
	public native int sdkSle4428ReadData(byte slot, int offset, int length, byte[] lpOutData);
	public native int sdkSle4428WriteData(byte slot,int offset_addr, int length, byte[] in_data);
	public native int sdkSle4428ReadPerso(byte slot, int length, int bit_position, byte[] perso);
	public native int sdkSle4428WriteDataWithPerso(byte slot, int offset_addr, int length, byte[] in_data);
	public native int sdkSle4428ChangeKey(byte slot, byte[] in_NewPass_2Bytes);
	public native int sdkSle4428ReadErrCounterAndKey(byte slot, byte[] out_ErrCount_8Bytes);
	//-----------------------------------RFCard---------------------------------
	public native int  sdkRfPowerOn();
	public native int sdkRfPowerDown();
	public native int sdkRfSearchCard(byte mode, byte[] rfAtq, byte[] rfSnr,byte[] rfSak, byte[] ats,byte[] rfOther);
	public native int  sdkRfMoveCard();
	public native int sdkRfExchangeAPDU(byte[] apduSend, int apduSendLen, byte[] apduRecv,int[] apevRecvLen);
	public native  int sdkMifVerifyKey(byte ucMode,byte ucblkno,byte[] pwd,byte keyKind);
	public native int sdkMifReadBlock(byte ucblkno,byte[] rediata);
	public native int sdkMifWriteBlock(byte ucblkno,byte[] wridata);
	public native int  sdkRfCpuReset(int[] lpAtrLen, byte[] lpAtrValue);
	public native int sdkCardType(byte[] cardtype);
	public native int sdkIDCardUid(byte[] uiddata);
	public native int sdkMfPlusWritePerso(byte[] perdata);
	public native int sdkMfPlusCommitPerso();
	public native int sdkMfPlusSwitchLevel(byte seclevel,byte[] uid);
	public native int sdkMfPlusFirstAuthen(byte[] key,byte[] blknum);
	public native int  sdkMfPlusL3Read(byte[] verdata,byte datalen,byte[] rediata);
	public native int  sdkMfPlusL3Write(byte[] verdata,byte datalen,byte[] wridata);
	public native int  sdkMifSetFelicaTime(int trantype);
	//-----------------------------------------PIN------------------------------
	public native int sdkPadRandom(byte[] random);
	public native int sdkPadSetAlgorithmMode(byte pucMod);
	public native int  sdkPadUpMastKey(int group, byte[] lukey, byte ucLen);
	public native int sdkPadUpWorkKey(int group, byte[] btWorkKey, byte ucWorkLen, byte[] btChkBuf,byte ucChkLen, byte[] btPin, byte ucPinLen);
	public native int  sdkPadUpEncryptKey(int group, byte[] btKey, byte ucKeyLen,byte ucSpit);
	public native int sdkPadEncryptTrackData(int ucIndex, byte ucLen,byte[] pucBuf, byte ucType, byte[] pucOut);
	public native int sdkPadMac(int ucIndex, byte ucLen, byte[] pucBuf,int uiTimeouts, byte[] pucOutBuf);
	public native int sdkPadEncryptData(int ucIndex, byte ucLen, int uilnType,byte[] pucBuf, byte[] pucOutBuf);
	public native int sdkPadUpEncrypedMastKey(int group, byte[] outRandom, byte ucLen,byte inMastKey);
	public native int  sdkPadInputPin(byte ucSize,byte ucType,int ucTimeout,byte ucOutBuf);
	public native int  sdkPadShowPINRandNum(byte[] kbdrand);
	public native int  sdkPadSetPINIndex(byte[] PINindex,byte PINcodelen);
	public native int  sdkPedInputPin(byte ucType,byte[] cardNo,byte len,int TimeMax,byte []PinBlock);
	public native int  sdkPedOfflinePlaintextPin(byte userkeylen, byte[] PlaintextPin);
	public native int sdkPedOfflineCiperPin(byte userkeylen,byte[] RandomIn,byte[] KeyMod,int ExponentLen,byte[] DataBlock);
	public native int sdkDownLoadPubKey(int modlen,byte[] EncKeyKod);
	public native int sdkReadPubKey(int[] modlen,byte[] EncKeyKod);
	public native int sdkDownLoadDukptKey(int GroupIndex,byte keyIndex,byte[] key,byte[] InitKSN);
	public native int sdkDukptMac(int ucIndex, byte ucLen, byte[] pucBuf,int uiTimeouts,byte[] Ksn,byte[] pucOutBuf);
	public native int sdkPadEncrypedDukptKey(int ucDesIndex, byte keyIndex, byte[] EncKeyKod,int KeyModLen, byte[] Ksn, byte[] DataBlock);
	public native int sdkPedDukptGetOnlinePin(byte keyIndex,byte CardNOLen, byte MaxPINLen, byte[] CardNo,byte TimeOut,byte[] Ksn,byte[] DataBlock);
	//---------------------------------------Print-------------------------
	public native int  sdkPrnSetSpeed(byte pucPrnAddrVol);
	public native int  sdkPrnSetAlign(byte pucAlign);
	public native int  sdkPrnSetFontSize(int size);
	public native int  sdkPrnSetRowGap(int pixels);
	public native int  sdkPrnBitmap(byte[] pucDesBitmapData,int bitmapmode);
	public native int  sdkPrnStr(byte[] prBuf);
	public native int  sdkPrnPaperForward(int line);
	public native int  sdkPrnStatus();
	
	
	
	//----------------------------------------Updata码-------------------------
	public native int sdkGetPubEncData(byte[] keydata);
	public native int sdkDownLoadKey(int Ver,byte[] keydata);
	public native int sdkRequestUnLock(byte[] pubData);
	public native int sdkUnLock(int num, byte[] lpEncBuf);
	public native int sdkUpdataSdkKey(byte ucType,byte[] pkey);
	public native int sdkUpdataDevKey(byte ucType,byte[] pkey);

	
	
	public native int sdkJumpBoot();
	public native int sdkLoadType();
	public native int sdkLoadSize(int FileSie);
	public native int sdkLoadData(int PkgSize,byte[] FileData);
	public native int sdkCheckData();
	//----------------------------------------------T0-------------
	public native int sdkIccGetStatusT(byte ucSlot);
	/**
	 * The T-suffixed methods here have the same parameter lists as the ICC and download methods
	 * above but are bound to their own native symbols.
	 */
	public native int sdkIccResetT(byte ucSlot, byte[] lpInBuf,int[] lpOutBufSize);
	public native int sdkIccResetExtT(byte ucSlot, byte ucVoltage, int udwMode, byte[] lpInBuf, int[] lpOutBufSize);
	public native int sdkIccExchangeAPDUT(byte ucSlot, byte[] lpInBuf,	int lpInBufSize, byte[] lpOutBuf, int[] lpOutBufSize);
	public native int sdkIccPowerDownT(byte ucSlot);
	public native int sdkJumpBootT();
	public native int DeviceShakeHandT();
	public native int sdkLoadTypeT();
	public native int sdkLoadSizeT(int FileSie);
	public native int sdkLoadDataT(int PkgSize,byte[] FileData);
	public native int sdkCheckDataT();

	//-----------------------Clock------------------
	public native int sdkUpdateClock(byte[] updatetime);
	//-----------------------Input------------------
	public native int sdkPadClose();
	//---------------------------LCD-----------------
	public native int sdkLCDMainScreen();
	public native int sdkLCDAmount(int amount);
	public native int sdkLCDBitmapShow(byte x, byte y, int mode,byte[] PathName);
	/**
	 * Text such as PathName and QRcodeStr is passed as raw bytes, so the caller chooses the
	 * character encoding.
	 */
	public native int sdkLCDQRCodeShow(int QRcodeSize,int left_right_interval, byte[] QRcodeStr);
	//---------------------------EMV----------------------
	public native int sdkSearchCard(byte allowCardType,byte times,byte allowThreeCk,byte[] PvRfCardType);
	public native int sdkCancelSearch();	
	public native int sdkSetTags(byte ucLen, byte[] pucTagBuf);
	public native int sdkGetTagValue(byte[] pucTagBuf, byte[] pucValue,byte[] pucLen);
	public native int sdkGet55Filed(byte ucLen,int[] len,byte[] EmvBlock);
	public native int sdkGetTrack(byte trackNo,byte[] TrackLen,byte[] TrackInfor);
	public native int sdkGetCardNo(byte CardNoLen,byte[] CardNoTmp,byte[] ExpDate);
	public native int sdkEmvPro(byte allowPed,int timeout_s,byte[] TransaMoney,byte tacFlag);
	//------------------------------OTHER----------------
	//Bluetooth callback
	public int sdkOnBluetoothSend(byte[] ucSend) {
		// Sends the bytes as a hex string through the shared BluetoothManager and maps its boolean
		// result to 0 for true and -1 for false; any exception, including one from the hex
		// conversion, is printed and also gives -1.
		LogUtils.d("Debug","in sdkOnBluetoothSend");//发往外设数据流入
		try {
			String sendStr = StringUtils.convertBytesToHex(ucSend);
			boolean isSend = sBluetoothManager.send(sendStr);
			if(isSend){
				return 0;
			} else {
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	public byte[] sdkOnBluetoothRecv(int uiOverTime) {
		LogUtils.d("Debug","sdkOnBluetoothRecv");//从外设的数据流出
		try {
			// uiOverTime is passed straight to BluetoothManager.recv; a null string from it, as
			// well as any exception, makes this method return null, so callers must treat null as
			// no data.
			String recvStr = sBluetoothManager.recv(uiOverTime);
			byte[] recvBytes = null;
			if(recvStr != null){
				 recvBytes = StringUtils.convertHexToBytes(recvStr);
			}
			return recvBytes;
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	//sdkIDCardPsam
	public native int sdkIDCardReset(byte[] iCardReset);
	public native int sdkIDCardReadData(byte[] iCardRead);
	public native int sdkIDCardPowerOff();
	public native int sdkIDCardPowerOn();
	public native int sdkIDCardHalt();
	public native int sdkPadKeyValueRead(byte[] keyvalue);
	public native int sdkPadInputCancel();

}
