/*
 * Stand-in for the vendor's CH34x USB-serial driver jar, which no registry serves. MyApp only
 * names the type, so the class is empty.
 */
package cn.wch.ch34xuartdriver;

/**
 * Empty here, unlike the vendor's CH34x driver class, which opens, configures, reads and writes
 * the USB serial port.
 */
public class CH34xUARTDriver {
}
