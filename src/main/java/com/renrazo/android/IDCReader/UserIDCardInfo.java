/*
 * A mutable bean of eleven private fields, each with a getter and a setter and no checks or
 * conversions; every field is null until set, and the dates are kept as plain text, never parsed.
 */
package com.renrazo.android.IDCReader;

import android.graphics.Bitmap;

/**
 * One ID card as IDUtil decodes it: the text fields and, when the photo decoder ran, the photo.
 */
public class UserIDCardInfo {
	private String uName;// 姓名
	private String uSex;// 性别
	private String uNation;// 民族
	private String uBirthday;// 出生日期
	private String uAddress;// 住址
	private String uID;// 身份证号
	private String uAuthor;// 签发机关
	private String uExpDateStart;// 有效期开始日期
	private String uExpDateEnd;// 有效期结束日期
	private String uRemark;// 身份证保留信息
	private Bitmap uImage;// 照片

	public String getuName() {
		return uName;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public String getuSex() {
		return uSex;
	}

	public void setuSex(String uSex) {
		this.uSex = uSex;
	}

	public String getuNation() {
		return uNation;
	}

	public void setuNation(String uNation) {
		this.uNation = uNation;
	}

	public String getuBirthday() {
		return uBirthday;
	}

	public void setuBirthday(String uBirthday) {
		this.uBirthday = uBirthday;
	}

	public String getuAddress() {
		return uAddress;
	}

	public void setuAddress(String uAddress) {
		this.uAddress = uAddress;
	}

	public String getuID() {
		return uID;
	}

	public void setuID(String uID) {
		this.uID = uID;
	}

	public String getuAuthor() {
		return uAuthor;
	}

	public void setuAuthor(String uAuthor) {
		this.uAuthor = uAuthor;
	}

	public String getuExpDateStart() {
		return uExpDateStart;
	}

	public void setuExpDateStart(String uExpDateStart) {
		this.uExpDateStart = uExpDateStart;
	}

	public String getuExpDateEnd() {
		return uExpDateEnd;
	}

	public void setuExpDateEnd(String uExpDateEnd) {
		this.uExpDateEnd = uExpDateEnd;
	}

	public String getuRemark() {
		return uRemark;
	}

	public void setuRemark(String uRemark) {
		this.uRemark = uRemark;
	}

	public Bitmap getuImage() {
		return uImage;
	}

	public void setuImage(Bitmap uImage) {
		// Stores the reference as given; no copy of the Bitmap is made.
		this.uImage = uImage;
	}
}
