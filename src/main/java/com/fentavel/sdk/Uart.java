package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;

/**
 * UART DRIVER.<br>
 * includes: {@link #openUart }{@link #closeUart }{@link #sendUartData }{@link #receiveUartData}{@link #clearUartData}
 *  all methods of this class are deprecated and always return -1001.
 */

public class Uart {

        private static SmartPosJni smartPOsJni;

        private static Uart uart = null;

        private Uart() {

        }

        /**
         * The instance exists so that DriverManager.getUart has something to return; no method
         * here uses the stored jni.
         */
        protected static Uart getInstance(SmartPosJni jni) {
                smartPOsJni = jni;
                if (uart == null) {
                    synchronized (Uart.class) {
                        if (uart == null) {
                            uart = new Uart();
                        }
                    }
                }
                return uart;
        }

        /**
         * this method is deprecated and does nothing.
         * OPEN SERIAL PORT.<br>
         *
         * @param portNo the port number.<br>
         * @param iSpeed the baud rate.<br>
         * @return -1001
         */
        @Deprecated
        public int openUart(byte portNo, int iSpeed) {
                // Returns -1001 for every input, including out-of-range ports and speeds. No port
                // is ever opened, so the other methods have no state to act on.
                return -1001;
        }

        /**
         * this method is deprecated and does nothing.
         * CLOSE SERIAL PORT.<br>
         *
         * @param portNo the port number.<br>
         * @return -1001
         */
        @Deprecated
        public int closeUart(byte portNo) {
                return -1001;
        }

        /**
         * this method is deprecated and does nothing.
         * SEND DATA TO SERIAL PORT.<br>
         *
         * @param portNo   the port number.<br>
         * @param sendData the data to send.<br>
         * @return -1001
         */
        @Deprecated
        public int sendUartData(byte portNo, byte[] sendData) {
                // sendData is neither read nor checked, so null is accepted.
                return -1001;
        }

        /**
         * this method is deprecated and does nothing.
         * READ DATA FROM SERIAL PORT.<br>
         *
         * @param portNo   the port number.<br>
         * @param sendData the receive buffer.<br>
         * @return -1001
         */
        @Deprecated
        public int receiveUartData(byte portNo, byte[] sendData) {
                // The buffer is never written, so callers get it back unchanged.
                return -1001;
        }
        /**
         * this method is deprecated and does nothing.
         * CLEAR DATA FROM SERIAL PORT.<br>
         *
         * @param portNo the port number.<br>
         * @return -1001
         */
        @Deprecated
        public int clearUartData(byte portNo) {
                return -1001;
        }
}
