/*
 * Holds one process-wide CH34xUARTDriver in a static field, null until it is assigned.
 */
package com.renrazo.android.IDCReader;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class MyApp extends Application {
	public static CH34xUARTDriver driver = null;
}
