/*
 * Abstract base for the byte links that Tacholib reads and writes through. Subclasses implement
 * opening, baud-rate setting, reads, writes and closing, and report through boolean flags whether
 * writes must be paced, whether reads block and whether the link is closed after a read.
 */
package pl.brarevo.tacholib;

import android.hardware.usb.UsbManager;

/**
 * A link to a tachograph adapter (Bluetooth, USB accessory or USB host) that Tacholib reads and
 * writes through.
 */
public abstract class TachoTransport {
	/** Null for Bluetooth. */
	protected final UsbManager manager;
	/**
	 * Empty rather than null until a subclass records a failure here.
	 */
	public String lastError = "";

	protected TachoTransport(UsbManager manager) {
		this.manager = manager;
	}

	/** 0 when the link is open. */
	public abstract byte open();

	public abstract int setBaudrate(int baudrate);

	/** len[0] is in/out: the requested count goes in, the delivered count comes out. */
	public abstract int read(byte[] target, int[] len);

	public abstract void write(byte[] data);

	public abstract void close();

	public abstract boolean hasFailed();

	public abstract boolean isPacedWrite();

	public abstract boolean isBlockingRead();

	public abstract boolean closeAfterRead();

	public abstract String getName();
}
