/*
 * Runs a background thread that reads the device's byte stream, turns each byte into two hex
 * characters and cuts the stream into frames. A frame is a start byte, a two-byte big-endian
 * payload length, the payload and one trailing byte, so it spans length + 4 bytes. Only the
 * payload goes to BluetoothManager.onParseData. A read failure disconnects the manager and ends
 * the loop, and stop closes the stream to end the loop from outside.
 */
package com.fentavel.sdk.bluetooth;

import android.util.Log;

import com.fentavel.sdk.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SerialReader implements Runnable {

	private volatile boolean running = false;
	private BluetoothManager handler;
	private InputStream in;

	/**
	 * 凑数据的
	 */
	private StringBuffer data = new StringBuffer();

	/**
	 * Hex bytes received but not yet consumed as a whole frame; stop clears it.
	 */
	private List<String> dataList = Collections.synchronizedList(new LinkedList<String>());

	public SerialReader(BluetoothManager handler,InputStream in) {
		this.handler = handler;
		this.in = in;
	}

	public void start() {
		this.running = true;
		new Thread(this).start();
	}

	public void stop() {
		this.running = false;
		try {
			in.close();
		} catch (IOException e) {
		}
		in = null;
		data.setLength(0);

		dataList.clear();
		dataList = null;
	}

	public boolean isRunning() {
		return this.running;
	}


	@Override
	public void run() {
		byte[] data = new byte[8];
		int len = -1;
		// stop() may null the fields from another thread while this one is still parsing.
		InputStream in = this.in;
		List<String> dataList = this.dataList;
		// 如果线程在运行
		while (running) {
			try {
				// 从数据中读取字节缓存读取
				while ((len = in.read(data)) > 0) {
					// 这里处理数据，分段的
					for (int i = 0; i < len; i++) {
						//读1字节字符
						String str = Integer.toHexString(data[i]);
						// 直接放到链表中
						if (str.length() == 1) {
							// Integer.toHexString sign-extends negative bytes. So 0x05 gives 5 and
							// is padded to 05, while 0x9c gives ffffff9c and keeps only its last
							// two digits, 9c.
							dataList.add("0"+str);
						} else if (str.length() == 2) {
							dataList.add(str);
						} else {
							dataList.add(str.substring(str.length()-2, str.length()));
						}
					}

					// 长度
					while (dataList.size() >= 5 ) {
						// Entries 1 and 2 hold the length. For 02 00 02 aa bb cc the length is 2,
						// the frame needs 6 entries and the payload is aabb.
						int hex1 = 256 * Integer.parseInt(dataList.get(1), 16);
						int hex2 =  Integer.parseInt(dataList.get(2), 16);
						// 获取 命令的长度
						int dataLen = hex1 + hex2;
						// A partial frame stays in the list until later reads complete it.
						if (dataList.size() < dataLen + 4) {
							break;
						}else {
							for (int i = 0; i < dataList.size(); i++) {
								this.data.append(dataList.get(i));
							}

							/*
							 *  这里获取到了数据了
							 *  获取本次数据
							 *  这里写日志
							 */
							LogUtils.d("SPP read <==", this.data.toString());

							this.data.setLength(0);
							for (int i = 0; i < dataLen; i++) {
								this.data.append(dataList.get(i + 3));
							}
                            // 把数据丢给handler
                            handler.onParseData(this.data.toString());

                            // Only this frame's bytes are removed; bytes of the next frame that
                            // came in the same read stay for the next pass.
                            dataList.subList(0, dataLen + 4).clear();
                            this.data.setLength(0);
                        }
					}
				}
			} catch (IOException e) {
				Log.e("Spp reader fail", e.getMessage());
				// disconnect also stops this reader. Clearing running lets the thread end after
				// its pause.
				if (handler.isConnected()) {
					handler.disconnect();
				}
				handler.setConnected(false);
				this.running = false;
			}
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
			}
		}
	}
}
