/*
 * Parses a packet from an ID card reader into text fields, a photo byte block and a fingerprint
 * byte block. unPacket (14-byte header, lengths at offset 10) and unPacketExt (6-byte header,
 * lengths at offset 0) read big-endian 16-bit block lengths, check that the blocks fit, copy them
 * out, and pass the text block to decodeIdCardBaseInfo. That method decodes UTF-16LE text, cuts it
 * into fixed-width fields and turns the codes into display strings through the private helpers.
 * Setters are private, so fields change only by unpacking; the three lengths are reset on every
 * call, but text fields and byte arrays keep earlier values when a new packet lacks that block.
 */
package com.renrazo.android.IDCReader;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {
	private String TAG = "belralia->IDCardInfo";
	private String name;
	private String sex;// 性别
	private String nation;// 民族
	private String birth;// 出生日期
	private String address;// 地址
	private String id;// 身份证号
	private String depart;// 签发机关
	private String validityTime;// 有效期时间，

	/**
	 * Starts at 256 but is set to 0 at the start of every unpack, so this value is never read as a
	 * block length.
	 */
	private int contentLength = 256;
	private byte[] content;
	private int photolength;
	private byte[] photo;
	private int fplength;
	private byte[] fpdata;

	/* 民族的数组，序号就是民族名称的编号 */
	private static final String[] NATION_ARRAY = { "", "汉", "蒙古", "回", "藏",
			"维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家",
			"哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡",
			"纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南",
			"仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克",
			"德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴",
			"基诺" };
	/**
	 * Any sex code other than this one is shown as female.
	 */
	private static final String BOY_CODE = "1";



	/* Getter and Setter begin */
	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public String getBirth() {
		return birth;
	}

	private void setBirth(String birth) {
		this.birth = birth;
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	private void setAddress(String address) {
		this.address = address;
	}

	public String getDepart() {
		return depart;
	}

	private void setDepart(String depart) {
		this.depart = depart;
	}

	public String getSex() {
		return sex;
	}

	private void setSex(String sex) {
		this.sex = sex;
	}

	public String getNation() {
		return nation;
	}

	private void setNation(String nation) {
		this.nation = nation;
	}

	public String getValidityTime() {
		return validityTime;
	}

	private void setValidityTime(String validityTime) {
		this.validityTime = validityTime;
	}

	/* Getter and Setter end */

	/**
	 * 将性别代码转为性别名称
	 * 
	 * @param sexCodeString
	 *            性别代码
	 * @return 性别名称
	 */
	private String getSex(String sexCodeString) {
		// Throws NullPointerException on null; "2", or any other text, gives 女.
		return sexCodeString.equals(BOY_CODE) ? "男" : "女";
	}

	/**
	 * 将民族代码转为民族名称
	 * 
	 * @param nationNumString
	 *            民族代码
	 * @return 民族名称
	 */
	private String getNation(String nationNumString) {
		// Throws NumberFormatException on non-digit text. "01" gives index 1, 汉; "97" and "98"
		// give the two special labels; 0 and 57–96 give an empty string.
		int nationNum = Integer.parseInt(nationNumString);
		return nationNum == 97 ? "其他" : 
			nationNum == 98 ? "外籍人士" : 
				nationNum > 0 && nationNum <= 56 ? NATION_ARRAY[nationNum] : "";
	}

	private String getBirthDay(String birthdayString) {
		// Needs at least 8 characters; "19900102" becomes "1990年01月02日".
		return new StringBuilder(birthdayString.substring(0, 4)).append("年")
				.append(birthdayString.substring(4, 6)).append("月")
				.append(birthdayString.substring(6, 8)).append("日").toString();
	}

	private String getValidityTime(String validityTimeString) {
		// Needs at least 16 characters; "2010010120200101" becomes "2010.01.01-2020.01.01".
		// Characters are taken by position only, so non-digit text is copied as it is.
		return new StringBuilder(validityTimeString.substring(0, 4))
				.append(".").append(validityTimeString.substring(4, 6))
				.append(".").append(validityTimeString.substring(6, 8))
				.append("-").append(validityTimeString.substring(8, 12))
				.append(".").append(validityTimeString.substring(12, 14))
				.append(".").append(validityTimeString.substring(14, 16))
				.toString();
	}

	/* 解析UTF-16LE编码的身份证基本信息，按固定位置截取各字段 */
	private void decodeIdCardBaseInfo(byte[] dataByte)
			throws UnsupportedEncodingException {

		String stringBuffer = new String(dataByte, "UTF-16LE");
		// On Android the default charset is UTF-8, so this encode and decode round trip gives back
		// the same text.
		stringBuffer = new String(stringBuffer.getBytes("UTF-8"));
		Log.d(TAG, "stringBuffer = " + stringBuffer);
		// 110 characters is 220 bytes of UTF-16LE. A shorter block sets no field and leaves the
		// values from the last packet in place.
		if (stringBuffer.length() < 110) {
			return;
		}

		// Field layout by character index: name 0–14, sex 15, nation 16–17, birth 18–25, address
		// 26–60, id 61–78, issuing authority 79–93, validity 94–109.
		setName(stringBuffer.substring(0, 15).trim());
		setSex(getSex(stringBuffer.substring(15, 16)));
		Log.d(TAG, "Sex = " + stringBuffer.substring(15, 16));
		setNation(getNation(stringBuffer.substring(16, 18)));
		Log.d(TAG, "Nation = " + stringBuffer.substring(16, 18));
		setBirth(getBirthDay(stringBuffer.substring(18, 26)));
		Log.d(TAG, "BirthDay = " + stringBuffer.substring(18, 26));
		setAddress(stringBuffer.substring(26, 61).trim());
		Log.d(TAG, "Address = " + stringBuffer.substring(26, 61));

		Log.d(TAG, "stringBuffer.length() = " + stringBuffer.length());

		Log.d(TAG, "Id = " + stringBuffer.substring(61, 79));
		setId(stringBuffer.substring(61, 79).trim());

		Log.d(TAG, "Id = " + stringBuffer.substring(61, 79));
		setDepart(stringBuffer.substring(79, 94).trim());
		setValidityTime(getValidityTime(stringBuffer.substring(94, 110)));
	}

	/**
	 * @return the contentLength
	 */
	private int getContentLength() {
		return contentLength;
	}

	/**
	 * @return the photolength
	 */
	public int getPhotolength() {
		return photolength;
	}

	/**
	 * @return the fplength
	 */
	public int getFplength() {
		return fplength;
	}

	/**
	 * @return the content
	 */
	private byte[] getContent() {
		return content;
	}

	/**
	 * @return the photo
	 */
	public byte[] getPhoto() {
		return photo;
	}

	/**
	 * @return the fpdata
	 */
	public byte[] getFpdata() {
		return fpdata;
	}

	public void unPacket(byte[] buffer, int usefullen) {
		contentLength = 0;
		photolength = 0;
		fplength = 0;

		if (buffer == null || usefullen < 14 || buffer.length < 14)
			return;
		// Big-endian 16-bit length. The 0xff00 mask removes sign extension: buffer[10] = (byte)
		// 0x80 gives -32768, masked to 32768; with buffer[11] = 0x10 the total is 32784.
		contentLength = (buffer[10] << 8) & 0xff00;
		contentLength += (buffer[11] & 0xff);
		photolength = (buffer[12] << 8) & 0xff00;
		photolength += (buffer[13] & 0xff);

		Log.d(TAG, "contentLength = " + contentLength);
		Log.d(TAG, "photolength = " + photolength);
		// Checks the space after the 14-byte header against the smaller of usefullen and the array
		// length. Each length is at most 65535, so the sum cannot overflow. On failure only the
		// lengths are zeroed.
		if (contentLength + photolength > Math.min(usefullen, buffer.length) - 14) {
			contentLength = 0;
			photolength = 0;
			return;
		}

		if (contentLength > 0) {
			content = new byte[contentLength];
			// The text block starts right after the 14-byte header; the photo follows it directly.
			System.arraycopy(buffer, 14, content, 0, contentLength);
			try {
				// Only UnsupportedEncodingException is caught here; a NumberFormatException from
				// the nation code goes up to the caller.
				decodeIdCardBaseInfo(content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (photolength > 0) {
			photo = new byte[photolength];
			System.arraycopy(buffer, 14 + contentLength, photo, 0, photolength);
		}
	}

	/**
	 * Header of three big-endian lengths at offsets 0, 2 and 4, followed by the text, photo and
	 * fingerprint blocks in that order. unPacket never fills fpdata.
	 */
	public void unPacketExt(byte[] buffer, int usefullen) {

		contentLength = 0;
		photolength = 0;
		fplength = 0;

		if (buffer == null || usefullen < 6 || buffer.length < 6)
			return;
		contentLength = (buffer[0] << 8) & 0xff00;
		contentLength += (buffer[1] & 0xff);
		photolength = (buffer[2] << 8) & 0xff00;
		photolength += (buffer[3] & 0xff);
		fplength = (buffer[4] << 8) & 0xff00;
		fplength += (buffer[5] & 0xff);

		// The three lengths add up to at most 196605, so the sum cannot overflow int before the
		// bounds check.
		if (contentLength + photolength + fplength > Math.min(usefullen, buffer.length) - 6) {
			contentLength = 0;
			photolength = 0;
			fplength = 0;
			return;
		}
		if (contentLength > 0) {
			content = new byte[contentLength];
			System.arraycopy(buffer, 6, content, 0, contentLength);
			try {
				decodeIdCardBaseInfo(content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (photolength > 0) {
			photo = new byte[photolength];
			System.arraycopy(buffer, 6 + contentLength, photo, 0, photolength);
		}
		if (fplength > 0) {
			fpdata = new byte[fplength];
			// The fingerprint starts after the header, text and photo; with lengths 256, 1024 and
			// 512 it occupies bytes 1286 to 1797.
			System.arraycopy(buffer, 6 + contentLength + photolength, fpdata,
					0, fplength);
		}
	}
}
