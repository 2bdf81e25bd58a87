package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The serial port output.
 */

public class SerialWriter {
    /** The output stream. */
    private OutputStream out;
    /**
     * This is only a flag: send() never checks it, and start() does not reopen a stream after
     * stop().
     */
    private boolean running = false;

    /**
     * Constructs a SerialWriter object using the specified outputstream.
     * 
     * @param out
     */
    public SerialWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Begins handling data from the port.
     */
    public void start() {
        running = true;
    }

    /**
     * Stops handling data.
     */
    public void stop() {
        running = false;

        try {
            out.close();
        } catch (IOException ex) {
            // Don't care, we are done anyway
        }

        // After this, send() fails inside its try and only prints the error, so a stopped writer
        // needs a new SerialWriter with a new stream.
        out = null;
    }

    /**
     * see whether the serialWriter is running
     * @return
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Send data to the port outputstream
     * @param data
     */
    public void send(String data) {
        LogUtils.d("SPP send ==>",data);
        try {
            if (data != null) {
                // The text is read as hex digits and written as raw bytes. A null string writes
                // nothing but still flushes.
                byte[] buf = StringUtils.convertHexToBytes(data);
                out.write(buf);
            }

            out.flush();
        }
        catch (Exception e) {
            System.out.println("Write data fail! " + e.getMessage());
        }
    }

}
