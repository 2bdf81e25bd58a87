/*
 * Maps a numeric ethnic-group code to its Chinese name. Codes 1–56 give the listed names, 97 and
 * 98 give two special labels, and any other int gives an empty string. Unlike
 * IDCardInfo.getNation, it takes an int rather than parsing digit text.
 */
package com.renrazo.android.IDCReader;

public class NationDeal {
	/**
	 * Codes 1–56 follow the same order as IDCardInfo.NATION_ARRAY, so both lookups agree for those
	 * codes.
	 */
	public static String decodeNation(int MNum) {
		// Returned as is when no case matches, so 0, negative numbers and 57–96 all give an empty
		// string rather than an error.
		String MStr = "";
		switch (MNum) {
		case 1:
			MStr = "汉";
			break;
		case 2:
			MStr = "蒙古";
			break;
		case 3:
			MStr = "回";
			break;
		case 4:
			MStr = "藏";
			break;
		case 5:
			MStr = "维吾尔";
			break;
		case 6:
			MStr = "苗";
			break;
		case 7:
			MStr = "彝";
			break;
		case 8:
			MStr = "壮";
			break;
		case 9:
			MStr = "布依";
			break;
		case 10:
			MStr = "朝鲜";
			break;
		case 11:
			MStr = "满";
			break;
		case 12:
			MStr = "侗";
			break;
		case 13:
			MStr = "瑶";
			break;
		case 14:
			MStr = "白";
			break;
		case 15:
			MStr = "土家";
			break;
		case 16:
			MStr = "哈尼";
			break;
		case 17:
			MStr = "哈萨克";
			break;
		case 18:
			MStr = "傣";
			break;
		case 19:
			MStr = "黎";
			break;
		case 20:
			MStr = "傈僳";
			break;
		case 21:
			MStr = "佤";
			break;
		case 22:
			MStr = "畲";
			break;
		case 23:
			MStr = "高山";
			break;
		case 24:
			MStr = "拉祜";
			break;
		case 25:
			MStr = "水";
			break;
		case 26:
			MStr = "东乡";
			break;
		case 27:
			MStr = "纳西";
			break;
		case 28:
			MStr = "景颇";
			break;
		case 29:
			MStr = "柯尔克孜";
			break;
		case 30:
			MStr = "土";
			break;
		case 31:
			MStr = "达斡尔";
			break;
		case 32:
			MStr = "仫佬";
			break;
		case 33:
			MStr = "羌";
			break;
		case 34:
			MStr = "布朗";
			break;
		case 35:
			MStr = "撒拉";
			break;
		case 36:
			MStr = "毛南";
			break;
		case 37:
			MStr = "仡佬";
			break;
		case 38:
			MStr = "锡伯";
			break;
		case 39:
			MStr = "阿昌";
			break;
		case 40:
			MStr = "普米";
			break;
		case 41:
			MStr = "塔吉克";
			break;
		case 42:
			MStr = "怒";
			break;
		case 43:
			MStr = "乌孜别克";
			break;
		case 44:
			MStr = "俄罗斯";
			break;
		case 45:
			MStr = "鄂温克";
			break;
		case 46:
			MStr = "德昂";
			break;
		case 47:
			MStr = "保安";
			break;
		case 48:
			MStr = "裕固";
			break;
		case 49:
			MStr = "京";
			break;
		case 50:
			MStr = "塔塔尔";
			break;
		case 51:
			MStr = "独龙";
			break;
		case 52:
			MStr = "鄂伦春";
			break;
		case 53:
			MStr = "赫哲";
			break;
		case 54:
			MStr = "门巴";
			break;
		case 55:
			MStr = "珞巴";
			break;
		case 56:
			MStr = "基诺";
			break;
		// There are no cases between 56 and 97. For 98 the label here differs from the one
		// IDCardInfo.getNation returns, so the two lookups give different text for that code.
		case 97:
			MStr = "其他";
			break;
		case 98:
			MStr = "外国血统中国籍人士";
			break;
		}

		return MStr;
	}
}
