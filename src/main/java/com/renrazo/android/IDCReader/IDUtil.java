/*
 * Turns a raw 1295-byte ID card record into a UserIDCardInfo. It decodes fixed-width UTF-16LE text
 * fields from the record, then initialises IDCReaderSDK and hands it the record to unpack. On
 * success it loads the photo zp.bmp from a wltlib folder under the given directory or external
 * storage. decodeNation maps the two-digit nation code to its Chinese name.
 */
package com.renrazo.android.IDCReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;

public class IDUtil {
	
	private static String TAG="IDUtil";
	
	public static UserIDCardInfo getUserInfo(byte[] recData,String path){
		// -99 means undecided; it becomes 1 when unpack returns 1 and 6 on any init, unpack or
		// parsing failure, and only 1 leads to loading the photo.
		int Readflage = -99;
		
		// Only an array of exactly 1295 bytes (295 + 1000) is accepted; null, empty or any other
		// length returns null.
		if (recData == null || recData.length == 0 || recData.length != 295 + 1000) {
			Log.d(TAG, "ID data length is error");
			return null;
		} else {
			UserIDCardInfo cardInfo = new UserIDCardInfo();
			try {
				// Bytes 14 to 269 hold the text block, 128 UTF-16LE chars split below by char
				// index: name 0–15, sex at 15, nation 16–18, birth date 18–26, address 26–61, ID
				// number 61–79, authority 79–94, validity 94–102 and 102–110, remark 110–128.
				byte[] dataBuf = new byte[256];
				for (int i = 0; i < 256; i++) {
					dataBuf[i] = recData[14 + i];
				}

				String TmpStr = new String(dataBuf, "UTF-16LE");
				// Utf16le to utf8
				TmpStr = new String(TmpStr.getBytes("UTF-8"));
				// 姓名
				cardInfo.setuName(TmpStr.substring(0, 15));
				String tmp = TmpStr.substring(15, 16);
				// 性别
				if (tmp.equals("1")) {
					cardInfo.setuSex("男");
				} else {
					cardInfo.setuSex("女");
				}
				// 名族
				int code = Integer.parseInt(TmpStr.substring(16, 18));
				// A non-numeric code throws NumberFormatException, caught below as failure 6,
				// while fields set before it stay in the returned object; e.g. "01" parses to 1
				// and decodes to 汉.
				cardInfo.setuNation(IDUtil.decodeNation(code));
				// 出生日期
				cardInfo.setuBirthday(TmpStr.substring(18, 26));
				// 住址
				cardInfo.setuAddress(TmpStr.substring(26, 61));
				// 身份证号
				cardInfo.setuID(TmpStr.substring(61, 79));
				// 签发机关
				cardInfo.setuAuthor(TmpStr.substring(79, 94));
				// 有效期开始日期
				cardInfo.setuExpDateStart(TmpStr.substring(94, 102));
				// 有效期结束日期
				cardInfo.setuExpDateEnd(TmpStr.substring(102, 110));
				// 身份证保留信息
				cardInfo.setuRemark(TmpStr.substring(110, 128));

				int ret = -1;
				// A null path uses Init, otherwise InitWithPath; the photo is later read from the
				// matching base directory, so both branches must stay in step.
				if (path == null) {
					ret = IDCReaderSDK.Init();
				} else {
					String dir = path;
					ret = IDCReaderSDK.InitWithPath(dir);
				}
				if (ret == 0) {
					byte[] datawlt = new byte[1024 + 360];
					// 解码库授权数据（占位）
					byte[] byLicData = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00 };
					// Copies the whole 1295-byte record into the 1384-byte buffer, leaving the
					// last 89 bytes zero.
					for (int i = 0; i < 1295; i++) { 
						datawlt[i] = recData[i];
					}
					int t = IDCReaderSDK.unpack(datawlt, byLicData);
					if (t == 1) {
						Readflage = 1;
					} else {
						Readflage = 6;
					}
				} else {
					Log.d(TAG, "IDCReaderSDK init exception.");
					Readflage = 6;
				}
			} catch (Exception e) {
				Readflage = 6;
				Log.d(TAG, e.getMessage());
			}

			Log.d(TAG, "Readflage:"+Readflage);
			if (Readflage == 1) { // 读卡成功
				// 读取照片
				FileInputStream fis = null;
				try {
					if (path == null) {
						fis = new FileInputStream(Environment
								.getExternalStorageDirectory() + "/wltlib/zp.bmp");
					} else {
						fis = new FileInputStream(path + "/wltlib/zp.bmp");
					}
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					fis.close();
					cardInfo.setuImage(bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "照片解码失败，请检查路径...");
			}
			
			// Returned even when decoding failed, so a missing image does not by itself mean the
			// text fields are empty.
			return cardInfo;
		}	
	}
	
	/**
	 * 解码名族
	 */
	public static String decodeNation(int code) {
		String str = "";
		switch (code) {
		case 1:
			str = "汉";
			break;
		case 2:
			str = "蒙古";
			break;
		case 3:
			str = "回";
			break;
		case 4:
			str = "藏";
			break;
		case 5:
			str = "维吾尔";
			break;
		case 6:
			str = "苗";
			break;
		case 7:
			str = "彝";
			break;
		case 8:
			str = "壮";
			break;
		case 9:
			str = "布依";
			break;
		case 10:
			str = "朝鲜";
			break;
		case 11:
			str = "满";
			break;
		case 12:
			str = "侗";
			break;
		case 13:
			str = "瑶";
			break;
		case 14:
			str = "白";
			break;
		case 15:
			str = "土家";
			break;
		case 16:
			str = "哈尼";
			break;
		case 17:
			str = "哈萨克";
			break;
		case 18:
			str = "傣";
			break;
		case 19:
			str = "黎";
			break;
		case 20:
			str = "傈僳";
			break;
		case 21:
			str = "佤";
			break;
		case 22:
			str = "畲";
			break;
		case 23:
			str = "高山";
			break;
		case 24:
			str = "拉祜";
			break;
		case 25:
			str = "水";
			break;
		case 26:
			str = "东乡";
			break;
		case 27:
			str = "纳西";
			break;
		case 28:
			str = "景颇";
			break;
		case 29:
			str = "柯尔克孜";
			break;
		case 30:
			str = "土";
			break;
		case 31:
			str = "达斡尔";
			break;
		case 32:
			str = "仫佬";
			break;
		case 33:
			str = "羌";
			break;
		case 34:
			str = "布朗";
			break;
		case 35:
			str = "撒拉";
			break;
		case 36:
			str = "毛南";
			break;
		case 37:
			str = "仡佬";
			break;
		case 38:
			str = "锡伯";
			break;
		case 39:
			str = "阿昌";
			break;
		case 40:
			str = "普米";
			break;
		case 41:
			str = "塔吉克";
			break;
		case 42:
			str = "怒";
			break;
		case 43:
			str = "乌孜别克";
			break;
		case 44:
			str = "俄罗斯";
			break;
		case 45:
			str = "鄂温克";
			break;
		case 46:
			str = "德昂";
			break;
		case 47:
			str = "保安";
			break;
		case 48:
			str = "裕固";
			break;
		case 49:
			str = "京";
			break;
		case 50:
			str = "塔塔尔";
			break;
		case 51:
			str = "独龙";
			break;
		case 52:
			str = "鄂伦春";
			break;
		case 53:
			str = "赫哲";
			break;
		case 54:
			str = "门巴";
			break;
		case 55:
			str = "珞巴";
			break;
		case 56:
			str = "基诺";
			break;
		case 97:
			str = "其他";
			break;
		case 98:
			str = "外国血统中国籍人士";
			break;
		}
		// Codes 1 to 56, 97 and 98 have names; any other code returns an empty string.
		return str;
	}

}
