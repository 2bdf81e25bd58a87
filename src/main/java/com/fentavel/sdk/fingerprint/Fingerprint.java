/*
 * Drives a fingerprint module over the native SmartPosJni channel. Each request is built as a hex
 * frame: ef01, the ffffffff address, a packet id, a two-byte length, the payload and a two-byte
 * sum. The frame is converted to bytes, sent, and answered by one receive into a fixed-size
 * buffer. Asynchronous requests are queued on the shared single-thread executor and report through
 * the one registered FingerprintListener, while template-management calls run on the caller and
 * return a Result. Capturing an image takes two stages: a status request, then forty queued chunk
 * reads that are joined in imgBuf.
 */
package com.fentavel.sdk.fingerprint;

import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class Fingerprint {
	private static final String TAG = "Fingerprint";

	/**
	 * Built once by getInstance. Later calls return it and ignore their argument, so smartPosJni
	 * stays the first implementation passed in.
	 */
	private static Fingerprint fingerprint = null;
	private final ExecutorService singleThreadExecutor;
	private static SmartPosJni smartPosJni;
	private FingerprintListener listener;
	// 单位：秒
	private int timeout = 3;

	/**
	 * Number of chunk commands that getImageDataTotal queues, and the count at which
	 * GET_IMAGE_DATA replies are joined into one image.
	 */
	private int fpTotal = 40;
	/**
	 * Chunks received for the current image. It is reset together with imgBuf before each upload
	 * starts.
	 */
	private int fpCount = 0;
	private StringBuffer imgBuf = new StringBuffer();
	/**
	 * Set from the outgoing ENROLL or VERIFY frame, or from a search reply, so that onCallBackData
	 * can report which template a reply concerns.
	 */
	private int fingerId = 0;
	/**
	 * Step index of the current ENROLL frame (1 to 3). The reply reports 3 minus this value as the
	 * number of steps still needed.
	 */
	private int enrollCount = 0;

	private Fingerprint() {
		singleThreadExecutor = DriverManager.getInstance().getSingleThreadExecutor();
	}

	protected static Fingerprint getInstance(SmartPosJni smartPosImpl) {
		if (fingerprint == null) {
			synchronized (Fingerprint.class) {
				if (fingerprint == null) {
					smartPosJni = smartPosImpl;
					fingerprint = new Fingerprint();
				}
			}
		}
		return fingerprint;
	}

	/**
	 * Only one listener is held, so adding another replaces the previous one.
	 */
	protected void addListener(FingerprintListener listener) {
		this.listener = listener;
	}

	protected void removeListener(FingerprintListener listener) {
		this.listener = null;
	}

	protected void clearListener() {
		this.listener = null;
	}

	/**
	 * Time in seconds for each receive; sendAndRecv passes timeout * 1000 to fingerRecv.
	 */
	protected void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	int openFinger() {
		return smartPosJni.sdkFingerOpen();
	}

	int closeFinger() {
		return smartPosJni.sdkFingerClose();
	}

	int fingerSend(byte[] sendData, int sendDataLen) {
		return smartPosJni.sdkFingerSend(sendData, sendDataLen);
	}

	int fingerRecv(byte[] recvData, int recvDataLen, int overTime) {
		return smartPosJni.sdkFingerRecv(recvData, recvDataLen, overTime);
	}

	protected void capture(int timeout) {
		// The payload is the command, a zero byte and timeout * 5, one byte each. A zero status in
		// the reply starts the chunked image upload.
		String cmd = generateCmd(toHexString(Finger.GET_STATUS) + "00" + toHexString(timeout * 5));
		send(new String[] { cmd });
	}

	protected void captureAndFeature(int timeout) {
		String cmd = generateCmd(toHexString(Finger.GET_IMAGE_FEATURE) + toHexString(timeout * 5));
		// Passing -1 selects the 500-byte receive buffer, and the real frame length is then read
		// from the reply itself.
		send(new String[] { cmd }, -1);
	}

	protected void captureAndGetISOFeature(int timeout) {
		String cmd = generateCmd(toHexString(Finger.ISO_GET_IMAGE_FEATURE) + toHexString(timeout * 5));
		send(new String[] { cmd }, -1);
	}

	protected void enroll(int fingerId, int index, int timeout) {
		// The payload order is command, timeout * 5, step index, fingerId. sendAndRecv reads frame
		// bytes 11 and 12 back to report progress, so this order has to stay.
		String cmd = generateCmd(
				toHexString(Finger.ENROLL) + toHexString(timeout * 5) + toHexString(index) + toHexString(fingerId));
		send(new String[] { cmd });
	}

	protected void verify(int fingerId, int timeout) {
		String cmd = generateCmd(toHexString(Finger.VERIFY) + toHexString(fingerId) + toHexString(timeout * 5));
		send(new String[] { cmd });
	}

	protected void identify(int timeout) {
		String cmd = generateCmd(toHexString(Finger.IDENTITY) + toHexString(timeout * 5));
		send(new String[] { cmd });
	}

	/**
	 * Two frames go out in one exchange: the command, then the feature bytes in a frame of their
	 * own. Only the reply to the second frame is parsed.
	 */
	protected void downLoadFeatureMatch(byte[] feature) {
		if (feature == null) {
			throw new RuntimeException("Error feature data");
		} else {
			String cmd = generateCmd(toHexString(Finger.DOWNLOAD_FEATURE_MATCH));
			send(new String[] { cmd, generateCmd(StringUtils.convertBytesToHex(feature)) });
		}
	}

	protected void downLoadISOFeatureMatch(byte[] feature) {
		if (feature == null) {
			throw new RuntimeException("Error feature data");
		} else {
			String cmd = generateCmd(toHexString(Finger.ISO_DOWNLOAD_FEATURE_MATCH));
			send(new String[] { cmd, generateCmd(StringUtils.convertBytesToHex(feature)) });
		}
	}

	protected void downLoadFeatureSearch(byte[] feature) {
		if (feature == null) {
			throw new RuntimeException("Error feature data");
		} else {
			String cmd = generateCmd(toHexString(Finger.DOWNLOAD_FEATURE_SEARCH));
			send(new String[] { cmd, generateCmd(StringUtils.convertBytesToHex(feature)) });
		}
	}

	protected void downLoadISOFeatureSearch(byte[] feature) {
		if (feature == null) {
			throw new RuntimeException("Error feature data");
		} else {
			String cmd = generateCmd(toHexString(Finger.ISO_DOWNLOAD_FEATURE_SEARCH));
			send(new String[] { cmd, generateCmd(StringUtils.convertBytesToHex(feature)) });
		}
	}

	protected Result getTemplateCount() {
		String cmd = generateCmd(toHexString(Finger.GET_TEMPLATE_COUNT));
		// Runs on the calling thread, so the count is returned directly and no listener is called.
		return sendSync(new String[] { cmd });
	}

	protected Result getTemplate(int fingerId, int flag) {
		String cmd = generateCmd(toHexString(Finger.GET_TEMPLATE) + toHexString(fingerId) + "00" + toHexString(flag));
		// Uses the 500-byte buffer because the length of template data varies.
		return sendSync(new String[] { cmd }, -1);
	}

	protected Result emptyTemplate() {
		String cmd = generateCmd(toHexString(Finger.EMPTY_TEMPLATE));
		return sendSync(new String[] { cmd });
	}

	protected Result deleteTemplate(int fingerId) {
		String cmd = generateCmd(toHexString(Finger.DELETE_TEMPLATE) + "00" + toHexString(fingerId));
		return sendSync(new String[] { cmd });
	}

	protected Result getEnrolledIdList() {
		String cmd = generateCmd(toHexString(Finger.GET_ENROLLED_ID_LIST) + "00");
		return sendSync(new String[] { cmd });
	}

	private void send(String[] command) {
		send(command, 0);
	}

	/**
	 * The single-thread executor runs tasks one at a time in submission order, so queued requests
	 * reach the module in the order they were made.
	 */
	private void send(String[] command, int isBigData) {
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				sendAndRecv(command, isBigData);
			}
		});
	}

	/**
	 * Runs on the calling thread, so it does not wait for commands already queued on the executor;
	 * it waits only for an exchange that is under way.
	 */
	private Result sendSync(String[] command) {
		return sendSync(command, 0);
	}

	private Result sendSync(String[] command, int isBigData) {
		return sendAndRecv(command, isBigData);
	}

	/**
	 * Declared synchronized so that executor tasks and sendSync callers never interleave frames on
	 * the device.
	 */
	private final synchronized Result sendAndRecv(String[] command, int isBigData) {
		// A caller gets error 25 with null data if an exception occurs before any reply is parsed.
		Result result = new Result(25, (byte[]) null);
		StringBuffer sb = new StringBuffer();
		byte[] recvData = null;
		byte fingerCmd = 0;
		try {
			// A value of 1 gives 2350 bytes for image chunks, 0 gives 20 bytes for short replies,
			// and any other value gives 500 bytes, which are trimmed later by getRealRespLen.
			if (isBigData == 1) {
				recvData = new byte[2350];
			} else if (isBigData == 0) {
				recvData = new byte[20];
			} else {// 增量指令比较特殊，没法区分
				recvData = new byte[500];
			}

			int i = 0;
			for (String cmd : command) {
				i++;
				LogUtils.d(TAG, "Fingerprint send cmd => " + cmd);
				byte[] send = StringUtils.convertHexToBytes(cmd);
				// Only the first frame carries the command. Byte 9 is the first payload byte,
				// after ef01 (bytes 0–1), the address (2–5), the pid (6) and the length (7–8).
				if (i == 1) {
					fingerCmd = send[9];
					if (send[9] == Finger.ENROLL) {
						fingerId = send[12];
						enrollCount = send[11];
					}
					if (send[9] == Finger.VERIFY) {
						fingerId = send[10];
					}
				}

				int iRet = fingerSend(send, send.length);
				LogUtils.d(TAG, "Fingerprint send iRet = " + iRet);
				// Only the current frame's reply is kept, so the reply to a header frame is
				// dropped before the next frame is read.
				sb.setLength(0);
				iRet = fingerRecv(recvData, recvData.length, timeout * 1000);
				LogUtils.d(TAG, "Fingerprint recv iRet[" + i + "] = " + iRet);
				LogUtils.d(TAG, "Fingerprint recv <= " + StringUtils.convertBytesToHex(recvData));

				// When iRet is 0 or below, sb stays empty; getRespStatus then reports a negative
				// iRet as the error, or 1 when iRet is 0.
				if (iRet > 0) {
					int len = recvData.length;
					// Only the 500-byte buffer is trimmed; the 20-byte and 2350-byte buffers are
					// converted whole, trailing bytes included.
					if (len == 500) {
						len = getRealRespLen(recvData);
					}
					byte[] recvTmp = new byte[len];
					System.arraycopy(recvData, 0, recvTmp, 0, len);
					sb.append(StringUtils.convertBytesToHex(recvTmp));
				}
				// Each image chunk is handed on at once, while every other command is parsed only
				// after its last frame.
				if (fingerCmd == Finger.GET_IMAGE_DATA) {// 收图像
					result = onCallBackData(iRet, fingerCmd, sb.toString());
				} else if (i == command.length) {
					result = onCallBackData(iRet, fingerCmd, sb.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Send data fail: " + e.getMessage());
			// An image upload that breaks off still ends with its callback.
			if (fingerCmd == Finger.GET_IMAGE_DATA) {
				onGetImageComplete(result.error, null);
			}
		}
		return result;
	}
	
	/**
	 * Turns one reply hex string into a Result and, for asynchronous commands, fires the matching
	 * listener call. An unmatched command returns error 25.
	 */
	private Result onCallBackData(int ret, byte cmd, String res) {
		int error = 25;
		int arg1 = -1;
		int arg2 = -1;
		byte[] data = new byte[] {};
		List<Integer> list = new ArrayList<Integer>();
		Result result = new Result(error);
		switch (cmd) {
		case Finger.GET_STATUS:// 获取一枚指纹图像
			error = getRespStatus(ret, res);
			if (error == 0) {// 获取一枚指纹图像
				// Queues the forty chunk reads as a new executor task, which starts only after
				// this exchange returns.
				getImageDataTotal();
			} else {
				onGetImageComplete(error, null);
			}
			result = new Result(error);
			break;
		case Finger.GET_IMAGE_FEATURE:// 获取特征值
			error = getRespStatus(ret, res);
			data = StringUtils.convertHexToBytes(getRealData(res));
			result = new Result(error, data);
			onGetImageFeature(error, data);
			break;
		case Finger.GET_TEMPLATE_COUNT:// 获取模板数量
			error = getRespStatus(ret, res);
			arg1 = getTemplateCount(res);
			result = new Result(error, arg1, arg2, data);
			break;
		case Finger.ISO_DOWNLOAD_FEATURE_MATCH:// 下载ISO格式特征文件比对
		case Finger.DOWNLOAD_FEATURE_MATCH:// 下载特征文件比对
			error = getRespStatus(ret, res);
			arg2 = getVerifyScore(res);
			result = new Result(error, arg1, arg2, data);
			onAuthentication(result);
			break;
		case Finger.VERIFY:// 比对指定模板
			error = getRespStatus(ret, res);
			arg1 = fingerId;
			arg2 = getVerifyScore(res);
			result = new Result(error, arg1, arg2, data);
			onAuthentication(result);
			break;

		case Finger.ENROLL:// 录入模板
			error = getRespStatus(ret, res);
			arg1 = fingerId;
			// Step 1 reports 2 remaining steps and step 3 reports 0.
			arg2 = 3 - enrollCount;
			result = new Result(error, arg1, arg2, data);
			onEnrollmentProgress(fingerId, 3 - enrollCount, error);
			break;
		case Finger.ISO_DOWNLOAD_FEATURE_SEARCH:// 下载ISO格式特征文件搜索
		case Finger.IDENTITY:// 1:N 全表搜索
		case Finger.DOWNLOAD_FEATURE_SEARCH:// 比对下载的特征文件
			// In a search reply the matched id is at hex characters 20–23 and the score at 24–27.
			fingerId = getFullVerifyFingerId(res);
			error = getRespStatus(ret, res);
			arg1 = fingerId;
			arg2 = getFullVerifyScore(res);
			result = new Result(error, arg1, arg2, data);
			onAuthentication(result);
			break;
		case Finger.GET_TEMPLATE:// 读取指定模板
			error = getRespStatus(ret, res);
			data = StringUtils.convertHexToBytes(getRealData(res));
			result = new Result(error, data);
			break;
		case Finger.ISO_GET_IMAGE_FEATURE:// 获取ISO格式图像特征值
			error = getRespStatus(ret, res);
			data = StringUtils.convertHexToBytes(getRealData(res));
			result = new Result(error, data);
			onGetImageISOFeature(error, data);
			break;

		case Finger.EMPTY_TEMPLATE:// 清空模板数据
			error = getRespStatus(ret, res);
			result = new Result(error);
			break;
		case Finger.DELETE_TEMPLATE:// 删除指定位置模板
			error = getRespStatus(ret, res);
			result = new Result(error);
			break;
		case Finger.GET_ENROLLED_ID_LIST:// 获取已录入模板列表
			error = getRespStatus(ret, res);
			list = getEnrolledList(res);
			result = new Result(error, list);
			break;
		case Finger.GET_IMAGE_DATA:// 上传图像
			fpCount++;
			// 128 * 36 = 4608 hex chars, or 2304 bytes, taken from hex offset 18, so 40 chunks
			// give 92160 bytes. A short reply makes substring throw, which ends the remaining
			// chunks in sendAndRecv's catch with an image callback of error 25.
			String chunk = res.substring(18, (18 + (128 * 36)));
			LogUtils.d(TAG, "fpCount: " + fpCount);
			if (fpCount == fpTotal) {
				imgBuf.append(chunk);
				data  = StringUtils.convertHexToBytes(imgBuf.toString());
				result = new Result(0, data);
				onGetImageComplete(0, data);
			} else {
				imgBuf.append(chunk);
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Offsets run from 00 to 27 in hex (i = 0 to 39), one chunk command per offset, all sent in a
	 * single isBigData = 1 exchange.
	 */
	private void getImageDataTotal() {
		imgBuf.setLength(0);
		fpCount = 0;
		String[] cmds = new String[fpTotal];
		for (int i=0; i<fpTotal; i++) {
			cmds[i] = getImageData(toHexString(i));
		}
		send(cmds, 1);
	}

	private String getImageData() {
		String cmd = generateCmd(toHexString(Finger.GET_IMAGE_DATA) + "02");
		LogUtils.d(TAG, "mPosFingerprintUploadImg:" + cmd);
		return cmd;
	}

	private String getImageData(String offset) {
		// The payload is the command, the byte 04 and a one-byte chunk offset.
		String cmd = generateCmd(toHexString(Finger.GET_IMAGE_DATA) + "04" + offset);
		return cmd;
	}

	/**
	 * 录入进度
	 * 
	 * @param fingerId
	 *            指纹ID
	 * @param index
	 *            距离完成录入指纹还需要录入的指纹值
	 * @param errCode
	 *            错误码
	 */
	private void onEnrollmentProgress(int fingerId, int index, int errCode) {
		if (listener != null) {
			listener.onEnrollmentProgress(fingerId, index, errCode);
		}
	}

	/**
	 * 采集指纹图像完成时此方法将会返回
	 * 
	 * @param error
	 *            错误码
	 * @param image
	 *            指纹图像数据
	 */
	protected void onGetImageComplete(int error, byte[] image) {
		if (listener != null) {
			listener.onGetImageComplete(error, image);
		}
	}

	/**
	 * 获取指纹特征值
	 * 
	 * @param code
	 *            错误码
	 * @param image
	 *            指纹特征数据
	 */
	protected void onGetImageFeature(int code, byte[] image) {
		if (listener != null) {
			listener.onGetImageFeature(code, image);
		}
	}

	/**
	 * 获取指纹ISO格式特征值
	 * 
	 * @param code
	 *            错误码
	 * @param image
	 *            指纹特征数据
	 */
	protected void onGetImageISOFeature(int code, byte[] image) {
		if (listener != null) {
			listener.onGetImageISOFeature(code, image);
		}
	}

	/**
	 * On success arg1 is the template id (-1 for a match against a downloaded feature) and arg2 is
	 * the score. Any other error code goes to onAuthenticationFailed.
	 */
	protected void onAuthentication(Result result) {
		if (listener != null) {
			if (result.error == 0) {
				listener.onAuthenticationSucceeded(result.arg1, result.arg2);
			} else {
				listener.onAuthenticationFailed(result.error);
			}
		}
	}

	/**
	 * Each set bit is an enrolled id, LSB first. For example, data bytes 05 and 80 give ids 0, 2
	 * and 15.
	 */
	private List<Integer> getEnrolledList(String data) {
		List<Integer> list = new ArrayList<Integer>();
		data = getData(data);
		byte[] datas = StringUtils.convertHexToBytes(data);
		if (datas == null) {
			return list;
		}
		int len = datas.length;
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < 8; j++) {
				if (((datas[i] >> j) & 0x01) == 1) {
					list.add(i * 8 + j);
				}
			}
		}
		return list;
	}

	/**
	 * 获取指纹模板个数
	 * 
	 * @param data
	 *            响应数据
	 */
	private int getTemplateCount(String data) {
		// The status byte sits at hex characters 18–19, and the count is the two bytes that follow
		// it, at 20–23.
		if (data != null && data.length() > 22) {
			String count = data.substring(20, 24);
			return Integer.parseInt(count, 16);
		}
		return 0;
	}

	/**
	 * 全表搜索的匹配分数
	 * 
	 * @param data
	 *            响应数据
	 */
	private int getFullVerifyScore(String data) {
		if (data != null && data.length() > 22) {
			String score = data.substring(24, 28);
			return Integer.parseInt(score, 16);
		}
		return 0;
	}

	/**
	 * 获取全表搜索指纹ID
	 * 
	 * @param data
	 *            响应数据
	 */
	private int getFullVerifyFingerId(String data) {
		// Returns -1 when the reply is too short, so a failed search reports id -1.
		if (data != null && data.length() > 22) {
			String id = data.substring(20, 24);
			return Integer.parseInt(id, 16);
		}
		return -1;
	}

	// 获取匹配分数
	private int getVerifyScore(String data) {
		// In a one-to-one match reply the score is the two bytes at hex characters 20–23.
		if (data != null && data.length() > 24) {
			String score = data.substring(20, 24);
			return Integer.parseInt(score, 16);
		}
		return 0;
	}

	// 获取响应状态
	private int getRespStatus(int ret, String data) {
		// Negative receive results pass through as the error code. A non-negative result with a
		// short reply gives 1.
		if (ret < 0){
			return ret;
		}
		if (data != null && data.length() > 22) {
			String status = data.substring(18, 20);
			return Integer.parseInt(status, 16);
		}
		return 1;
	}

	// 获取返回数据
	private String getData(String data) {
		if (data != null && data.length() > 22) {
			String len = data.substring(14, 18);
			// The length counts the status byte and the 2-byte sum too.
			int datalen = (Integer.parseInt(len, 16) - 3) * 2;
			// For example, a length of 0007 gives (7 - 3) * 2 = 8 hex characters, which is four
			// data bytes after the status.
			String datas = data.substring(20, 20 + datalen);
			return datas;
		}
		return null;
	}
	
	/**
	 * Skips the last ef01ffffffff tag, the pid (2 characters) and the length (4 characters), and
	 * drops the final 4 sum characters. Returns null if the tag is absent.
	 */
	private String getRealData(String recv) {
		String tag = "ef01" + "ffffffff"; 
		int tagLen = tag.length();
		int index = -1;
		if (recv.contains(tag)) {
			index = recv.lastIndexOf(tag);
			index = index + tagLen + 2;
			index = index + 2 + 2;
			String data = recv.substring(index, recv.length() - 4);
			return data;
		}
		return null;
	}

	/**
	 * Returns the byte length up to the end of the last frame in the buffer. For example, a tag at
	 * 0 with length 0005 gives 14 / 2 + 2 + 5 = 14. Returns 0 if no tag is found.
	 */
	private int getRealRespLen(byte[] recvData) {
		String tag = "ef01" + "ffffffff"; 
		int tagLen = tag.length();
		int index = 0;
		String recv = StringUtils.convertBytesToHex(recvData);
		if (recv.contains(tag)) {
			index = recv.lastIndexOf(tag);
			index = index + tagLen + 2;
			String hexDataLen = recv.substring(index, index + 4);
			int dataLen = Integer.parseInt(hexDataLen, 16);
			index = index / 2 + 2 + dataLen;
		}
		return index;
	}

	/**
	 * 转HexString，0~15补零
	 */
	private String toHexString(int i) {
		if (i < 0x10) {
			return "0" + Integer.toHexString(i);
		}
		return Integer.toHexString(i);
	}

	/**
	 * 通过数据生成命令
	 */
	private String generateCmd(String simpledata) {
		return generateCmd("01", simpledata);
	}

	/**
	 * 通过数据生成命令 ffffffff指纹模块地址
	 */
	private String generateCmd(String pid, String simpledata) {
		return generateCmd("ffffffff", pid, simpledata);
	}

	/**
	 * @param address
	 *            指纹模块地址
	 */
	private String generateCmd(String address, String pid, String simpledata) {
		// For example, the one-byte payload 1d gives length 0003 and the frame ef01ffffffff 01
		// 0003 1d 0021.
		StringBuffer sb = new StringBuffer();
		sb.append("ef01");
		sb.append(address);
		sb.append(pid);
		/** 长度 = 数据长度 + 和校验(2Byte) */
		int len = simpledata.length() / 2 + 2;
		String hexLen = getHexL(len);
		sb.append(hexLen);
		sb.append(simpledata);
		String sum = getSum(pid, hexLen, simpledata);
		sb.append(sum);
		return sb.toString();
	}

	/**
	 * Adds every byte of pid, length and payload. For example, 01 + 00 + 03 + 1d = 0x21 is written
	 * as 0021.
	 */
	private String getSum(String pid, String hexLen, String simpledata) {
		int sum = 0;
		String data = pid + hexLen + simpledata;
		for (int i = 0; i < data.length(); i += 2) {
			sum += Integer.parseInt(data.substring(i, i + 2), 16);
		}
		// The sum field is two bytes, so only the low 16 bits of the sum are kept.
		String hexSum = Integer.toHexString(sum & 0xFFFF);
		int length = hexSum.length();
		StringBuilder sbb = new StringBuilder();
		for (int i = 0; i < 4 - length; i++) {
			sbb.append("0");
		}
		sbb.append(hexSum);
		return sbb.toString();
	}

	/**
	 * Left-pads to four hex characters. Longer values keep their first four digits.
	 */
	private String getHexL(int len) {
		String hex = Integer.toHexString(len);
		int length = hex.length();
		StringBuilder sbb = new StringBuilder();
		if (length > 4) {
			return hex.substring(0, 4);
		}
		for (int i = 0; i < 4 - length; i++) {
			sbb.append("0");
		}
		sbb.append(hex);
		return sbb.toString();
	}

	/**
	 * Recomputes the sum over the pid, length and data of a received frame, and returns the data
	 * only if it matches the final four characters; otherwise it returns an empty string.
	 */
	private String analysis(String data) {
		if (data != null && data.length() > 22) {
			String sum = data.substring(data.length() - 4);
			String pid = data.substring(12, 14);
			String len = data.substring(14, 18);
			int datalen = (Integer.parseInt(len, 16) - 2) * 2;
			String datas = data.substring(18, 18 + datalen);
			String checksum = getSum(pid, len, datas);
			if (sum.equalsIgnoreCase(checksum)) {
				return datas;
			}
		}
		return "";
	}
	
	// 返回 pid+datas
	private String analysis2(String data) {
		if (data != null && data.length() > 22) {
			String sum = data.substring(data.length() - 4);
			String pid = data.substring(12, 14);
			String len = data.substring(14, 18);
			int datalen = (Integer.parseInt(len, 16) - 2) * 2;
			String datas = data.substring(18, 18 + datalen);
			String checksum = getSum(pid, len, datas);
			if (sum.equalsIgnoreCase(checksum)) {
				return pid + datas;
			}
		}
		return "";
	}
}
