/*
 * Wraps android.util.Log and drops every message unless setDebugEnable(true) has been called. The
 * flag is static and starts false. The long-named methods log under the fixed tag "Debug", the
 * short ones under the caller's tag, and debugHexMsg sends to the system device instead of Log.
 */
package com.fentavel.sdk.util;

import android.util.Log;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;

public class LogUtils
{
	private static final String MAG = "Debug";
	private static boolean isSetLog = false;

	public static void setDebugEnable(boolean enable)
	{
		isSetLog = enable;
	}

	public static boolean isDebug()
	{
		return isSetLog;
	}

	public static void error(String message)
	{
		if (isDebug())
			Log.e(MAG, message);
	}

	public static void info(String message)
	{
		if (isDebug())
			Log.i(MAG, message);
	}

	public static void trace(String message)
	{
		if (isDebug())
			Log.v(MAG, message);
	}

	public static void debug(String message)
	{
		if (isDebug())
			Log.d(MAG, message);
	}

	public static void warn(String message)
	{
		if (isDebug())
			Log.w(MAG, message);
	}

	public static void e(String tag, String message)
	{
		if (isDebug())
			Log.e(tag, message);
	}

	public static void i(String tag, String message)
	{
		if (isDebug())
			Log.i(tag, message);
	}

	/**
	 * Logs at verbose level, like trace.
	 */
	public static void t(String tag, String message)
	{
		if (isDebug())
			Log.v(tag, message);
	}

	public static void d(String tag, String message)
	{
		if (isDebug())
			Log.d(tag, message);
	}

	public static void w(String tag, String message)
	{
		if (isDebug())
			Log.w(tag, message);
	}

	/**
	 * data must not be null because its length is read. The message is converted with the platform
	 * default charset.
	 */
	public static void debugHexMsg(String message, byte[] data)
	{
		if (isDebug())
		{
			Sys device = DriverManager.getInstance().getBaseSysDevice();
			device.debugHexMsg(message.getBytes(), data, data.length);
		}
	}
}
