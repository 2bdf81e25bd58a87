/*
 * Static wrappers over the default BluetoothAdapter and BluetoothDevice for switching the radio,
 * running discovery and managing bonds. Each adapter helper first checks for a missing adapter and
 * then answers false, null or an empty list instead of throwing. Bond operations look up
 * BluetoothDevice methods by name through reflection and turn any exception into false.
 * backupEnabled and restoreEnabled share the static enabled flag and work as a pair, backup first,
 * around a session.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BTUtils {
	private static final String TAG = "BTUtils";

	/**
	 * Adapter state saved by backupEnabled and read by restoreEnabled; it stays false until
	 * something has been saved.
	 */
	private static boolean enabled = false;

	/**
	 * 获取蓝牙开关状态
	 */
	public static void backupEnabled() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			enabled = ba.isEnabled();
		} else {
			enabled = false;
		}
	}

	/**
	 * 恢复蓝牙开关状态
	 */
	public static void restoreEnabled() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			// Changes the adapter only when its current state differs from the saved one. Without
			// an earlier backupEnabled the flag is false, so an adapter that is on gets turned
			// off.
			if (enabled && !ba.isEnabled()) {
				ba.enable();
			} else if (!enabled && ba.isEnabled()) {
				ba.disable();
			}
		}
	}

	/**
	 * 打开蓝牙器件
	 */
	public static boolean enable() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			/* 判断当前蓝牙开关的状态，若未打开，则打开蓝牙 */
			if (!ba.isEnabled()) {
				return ba.enable();
			}
		}
		// False covers both a missing adapter and one that is already on, so it does not mean
		// failure.
		return false;
	}

	/**
	 * 禁止蓝牙器件
	 */
	public static boolean disable() {
		/* 判断当前蓝牙开关的状态，若已打开，则关闭蓝牙 */
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null && ba.isEnabled()) {
			return ba.disable();
		}
		return false;
	}

	/**
	 * 判断蓝牙器件是否打开
	 */
	public static boolean isEnable() {
		// 本地蓝牙适配器
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		return adapter.isEnabled();
	}


	/**
	 * 开始搜索蓝牙设备
	 */
	public static boolean startDiscovery() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			if (ba.startDiscovery()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 停止搜索
	 */
	public static boolean cancelDiscovery() {

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			if (ba.cancelDiscovery()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否正在搜索蓝牙设备
	 */
	public static boolean isDiscovering() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			if (ba.isDiscovering()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * 配对蓝牙设备
	 * 
	 * @param address
	 *            蓝牙MAC地址
	 * @param pin
	 *            配对密码
	 */
	public static BluetoothDevice pair(String address, String pin) {
		// Rejects a malformed address before touching the adapter. A null result therefore means
		// an invalid address, no adapter, or a failed pair.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.d(TAG, "Bluetooth address is invalid!");
			return null;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return null;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		if (pair(device, pin)) {
			return device;
		}

		return null;
	}

	/**
	 * 配对蓝牙设备
	 * 
	 * @param bd
	 *            蓝牙设备
	 * @param pin
	 *            配对密码
	 */
	public static boolean pair(BluetoothDevice bd, String pin) {
		// Only an unbonded device is paired, with the PIN set before createBond. A device that is
		// already bonded or still bonding returns true at once.
		if (bd.getBondState() == BluetoothDevice.BOND_NONE) {
			try {
				Log.d(TAG, "Try to bond");
				boolean result = setPin(bd, pin);
				if (!result) {
					return false;
				}
				result = createBond(bd);
				if (!result) {
					return false;
				}
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Pair failed!", e);
				return false;
			}
		}

		return true;
	}

	/**
	 * 创建蓝牙配对
	 * 
	 * @param bd
	 *            蓝牙设备
	 */
	public static boolean createBond(BluetoothDevice bd) {
		// createBond is looked up by reflection with no arguments and its Boolean result is
		// unboxed. Any lookup, access or invocation failure is logged and yields false.
		Method createBondMethod;
		try {
			@SuppressWarnings("rawtypes")
			Class btDevice = Class
					.forName("android.bluetooth.BluetoothDevice");
			createBondMethod = btDevice.getMethod("createBond");

			@SuppressWarnings("unchecked")
			Boolean returnValue = (Boolean) createBondMethod.invoke(bd);
			return returnValue.booleanValue();
		} catch (Exception e) {
			Log.e(TAG, "CreateBond failed!", e);
			return false;
		}
	}

	/**
	 * 删除蓝牙配对
	 * 
	 * @param bd
	 *            蓝牙设备
	 */
	public static boolean removeBond(BluetoothDevice bd) {

		Method removeBondMethod;
		try {
			@SuppressWarnings("rawtypes")
			Class btDevice = Class
					.forName("android.bluetooth.BluetoothDevice");
			removeBondMethod = btDevice.getMethod("removeBond");
			@SuppressWarnings("unchecked")
			Boolean returnValue = (Boolean) removeBondMethod.invoke(bd);
			return returnValue.booleanValue();

		} catch (Exception e) {
			Log.e(TAG, "RemoveBond failed!", e);
			return false;
		}
	}

	/**
	 * 设置配对码
	 * 
	 * @param bd
	 *            蓝牙设备
	 * @param pin
	 *            配对码
	 */
	public static boolean setPin(BluetoothDevice bd, String pin) {
		try {
			@SuppressWarnings("rawtypes")
			Class btDevice = Class
					.forName("android.bluetooth.BluetoothDevice");

			@SuppressWarnings("unchecked")
			Method setPinMethod = btDevice.getMethod("setPin", new Class[]{byte[].class});
			
			// The PIN is passed as the bytes of pin in the platform default charset. A null pin
			// throws inside the try, so the method returns false.
			Boolean returnValue = (Boolean) setPinMethod.invoke(bd, new Object[]{pin.getBytes()});

			return returnValue.booleanValue();
		} catch (Exception e) {
			Log.e(TAG, "SetPin failed!", e);
			return false;
		}
	}

	/**
	 * 取消用户界面的配对框显示
	 * @param bd 蓝牙设备
	 */
	public static boolean cancelPairingUserInput(BluetoothDevice bd) {

		Method cancelPairingUserInputMethod;
		try {
			@SuppressWarnings("rawtypes")
			Class btDevice = Class
					.forName("android.bluetooth.BluetoothDevice");

			cancelPairingUserInputMethod = btDevice
					.getMethod("cancelPairingUserInput");
			@SuppressWarnings("unchecked")
			Boolean returnValue = (Boolean) cancelPairingUserInputMethod
					.invoke(bd);
			return returnValue.booleanValue();
		} catch (Exception e) {
			Log.e(TAG, "CancelPairingUserInput failed!", e);
			return false;
		}

	}

	/**
	 * 中断正在连接的蓝牙设备
	 * @param bd 蓝牙设备
	 */
	public static boolean cancelBondProcess(BluetoothDevice bd) {

		Method cancelBondProcessMethod;
		try {
			@SuppressWarnings("rawtypes")
			Class btDevice = Class
					.forName("android.bluetooth.BluetoothDevice");

			cancelBondProcessMethod = btDevice.getMethod("cancelBondProcess");
			@SuppressWarnings("unchecked")
			Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(bd);
			return returnValue.booleanValue();
		} catch (Exception e) {
			Log.e(TAG, "CancelBondProcess failed!", e);
			return false;
		}

	}

	/**
	 * 返回已配对蓝牙设备
	 */
	public static List<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null) {
			return new ArrayList<BluetoothDevice>();
		}
		// 获取所有绑定设备
		Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
		// Copies the adapter's bonded set into a new list, so changes to the list do not reach the
		// set; the order follows the set's iteration.
		return new ArrayList<BluetoothDevice>(pairedDevices);
	}
}
