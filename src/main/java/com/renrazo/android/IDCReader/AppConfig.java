/*
 * The three paths are built once, when the class loads, from the external storage directory; a
 * later change to that directory doesn't reach them.
 */
package com.renrazo.android.IDCReader;

import android.os.Environment;

/**
 * Where the ID photo decoder keeps its files: the wltlib folder under external storage, which
 * IDUtil reads when it is given no path.
 */
public class AppConfig {
	public static final String RootFile = Environment.getExternalStorageDirectory() + "/wltlib";
	/* 解码库数据文件 */
	public static final String WITLIB = RootFile + "/base.dat";
	/* 解码库授权文件 */
	public static final String LIC = RootFile + "/license.lic";
}
