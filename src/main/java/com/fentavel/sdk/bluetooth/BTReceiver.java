/*
 * Listens for Bluetooth discovery and pairing broadcasts, bonds each found device the listener
 * accepts as a reader, and tells BluetoothListener when a device is ready to connect.
 * registerReceiver must run before start so the broadcasts arrive, and unregisterReceiver undoes
 * both the registration and the adapter switch. pinFlag decides when the hand-off happens. When it
 * is false, startedConnect follows createBond at once. When it is true, the hand-off waits for the
 * pairing request, where pwd is set as the PIN.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fentavel.sdk.util.LogUtils;

public class BTReceiver extends BroadcastReceiver {
	
	private static final String TAG = "BTReceiver";
	private Context context;
	/**
	 * PIN passed to setPin on a pairing request. The two-argument constructor leaves it null, and
	 * then setPin returns false and no callback follows.
	 */
	private String pwd;
	
	//是否需要配对标志:
	// 如果此设备没有配对PIN代码，需在receiver中检测其它是否需要连接，这里设置一个标志位，接到Pair Pin配对码请求时不调用回调接口
	private boolean pinFlag; 
	
	/**
	 * Also gates the backup and restore of the adapter state, so each registration backs it up
	 * once and restores it once.
	 */
	private boolean isRegister = false;
	
	/* 蓝牙监听 */
	private BluetoothListener mListener;
	
	public BTReceiver(Context context, BluetoothListener listener) {
		this.context = context;
		pwd = null;
		pinFlag = false;
		mListener = listener;
	}

	public BTReceiver(Context context, String pwd, BluetoothListener listener) {
		this.context = context;
		this.pwd = pwd;
		pinFlag = true;
		mListener = listener;
	}
	
	public void addBluetoothListener(BluetoothListener listener){
		this.mListener = listener;
	}
	/**
	 * 注册广播监听
	 */
	public void registerReceiver() {
		/* 备份原蓝牙开关状态 */
		if (!isRegister) {
			BTUtils.backupEnabled();
		}
		/* 打开蓝牙设备 */
		BTUtils.enable();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		
		//这里动态注册
		if (!isRegister) {
			// The flag keeps the receiver from being registered twice, and the state from being
			// backed up again once this code has switched Bluetooth on. enable still runs on every
			// call.
			context.registerReceiver(this, filter);
			isRegister = true;
		}
	}

	/**
	 * 解注册广播监听，退出需解注册广播监听
	 */
	public void unregisterReceiver() {
		try {
			if (isRegister) {
				// Cleared before unregistering, so if unregisterReceiver throws, a later call does
				// not try again. The restore is then skipped, because the exception jumps past it.
				isRegister = false;
				context.unregisterReceiver(this);
				// 恢复原蓝牙开关状态
				BTUtils.restoreEnabled();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void setNeedsPin(boolean needs) {
		this.pinFlag = needs;
	}

	public boolean isNeedsPin() {
		return pinFlag;
	}

	/**
	 * 查找蓝牙设备
	 */
	public void start() {
		BTUtils.startDiscovery();
	}
	
	
	/**
	 * 取消蓝牙设备查找，连接前应该调用此方法
	 */
	public void stopDiscovery() {
		BTUtils.cancelDiscovery();
	}

	/**
	 * 配对蓝牙设备
	 * @param device 蓝牙设备对象
	 */
	public void bondDevice(BluetoothDevice device) {
		// Only BOND_NONE starts bonding and only BOND_BONDED connects at once; a device that is
		// still bonding gets no callback here.
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			boolean result = BTUtils.createBond(device);
			if (!result) {
				LogUtils.d(TAG, "CreateBond failed!");
				return;
			}
			LogUtils.d(TAG, "CreateBond: " + device.getName() + " "
					+ result);
			// With pinFlag set, the hand-off is left to the ACTION_PAIRING_REQUEST branch of
			// onReceive.
			if (!pinFlag) {
				if (mListener != null) {
					mListener.startedConnect(device);
				}
			}
		} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			if (mListener != null) {
				mListener.startedConnect(device);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtils.d(TAG, "onReceive action:  " + action);
		// Actions are compared ignoring case. This branch mirrors bondDevice, but it skips devices
		// that isReader rejects and cancels discovery before calling startedConnect.
		if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			LogUtils.d(TAG, "Bluetooth device: " + device.getName()
					 + " state: " + device.getBondState());
			// 判断设备名，是否连接
			if (mListener != null) {
				if (mListener.isReader(device)) {
					if (device.getBondState() == BluetoothDevice.BOND_NONE) {
						boolean result = BTUtils.createBond(device);
						if (!result) {
							LogUtils.d(TAG, "CreateBond failed!");
							return;
						}
						LogUtils.d(TAG, "CreateBond: " + device.getName() + " "
								+ result);
						if (!pinFlag) {
							BTUtils.cancelDiscovery();
							mListener.startedConnect(device);
						}
					} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						BTUtils.cancelDiscovery();
						mListener.startedConnect(device);
					}
				}
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST
				.equalsIgnoreCase(action)) {//激发 PIN 配对码请求的广播。
			// cancel discovery after bonded
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Answers the pairing request with pwd. A false result ends here, so discovery keeps
			// running and no callback is made.
			boolean result = BTUtils.setPin(device, pwd);
			if (!result) {
				LogUtils.d(TAG, "Bond failed!");
				return;
			}
			LogUtils.d(TAG, "Bonded: " + device.getName());
			BTUtils.cancelDiscovery();
			if (mListener != null) {
				mListener.startedConnect(device);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action)) {//表明打开蓝牙设备开始搜索
			LogUtils.d(TAG, "Started Discovery");
			if (mListener != null) {
				mListener.startedDiscovery();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
			LogUtils.d(TAG, "Finished Discovery");
			if (mListener != null) {
				mListener.finishedDiscovery();
			}
		} 
	}

}
