/*
 * Talks to a USB accessory whose description contains the manufacturer, model and version filter
 * strings. After open, a high-priority ReaderThread copies incoming bytes into a 65000-byte ring
 * buffer, read takes them out, and available counts the bytes not yet taken. write clears the ring
 * buffer and then sends up to 256 bytes. setBaudrate sends an 8-byte configuration once, records
 * the ring state, and on later calls restores that record instead of sending again. Writes are
 * paced, and the link stays open after a read.
 */
package pl.brarevo.tacholib;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UsbAccessoryTransport extends TachoTransport
{
	private static String MANUFACTURER_FILTER = "mManufacturer=FTDI";
	private static String ALT_MODEL_FILTER = "";
	private static String MODEL_FILTER = "mModel=Android Accessory FT312D";
	private static String VERSION_FILTER = "mVersion=1.0";

	private boolean failed = false;

	private ParcelFileDescriptor parcelFd = null;
	private FileDescriptor fd;
	private FileInputStream inputStream = null;
	private FileOutputStream outputStream = null;
	/**
	 * Once true, setBaudrate never resends the configuration; close does not reset it.
	 */
	private boolean opened = false;
	private byte lastStatus;

	public ReaderThread readerThread;

	UsbAccessory accessory = null;

	public boolean running = false;
	private int readPos;
	private int writePos;
	private int readCount;
	// Shared with the reader thread: changed only while holding this transport's lock.
	private volatile int available;

	private int savedReadPos;
	private int savedWritePos;
	private int savedReadCount;
	private int savedAvailable;
	private byte savedStatus;

	private byte[] readBuffer;
	private byte[] writeBuffer;
	private byte[] ringBuffer;

	/**
	 * The reader thread pauses while available exceeds 65000 - 1024 = 63976. A full 1024-byte
	 * chunk therefore brings available to at most 65000 and never overwrites unread bytes.
	 */
	final int BUFFER_CAPACITY = 65000;


	public UsbAccessoryTransport(UsbManager mgr, UsbAccessory accessory) {
		super(mgr);

		this.accessory = accessory;

		readBuffer = new byte[1024];
		writeBuffer = new byte[256];
		ringBuffer = new byte[BUFFER_CAPACITY];

		readPos = 0;
		writePos = 0;

		inputStream = null;
		outputStream = null;
	}

	@Override
	public final byte open() {
		if (-1 == accessory.toString().indexOf(MANUFACTURER_FILTER)) {
			lastError = "Manufacturer is not matched!";
			return 1;
		}

		if (-1 == accessory.toString().indexOf(ALT_MODEL_FILTER)
			&& -1 == accessory.toString().indexOf(MODEL_FILTER)
		) {
			lastError = "Model is not matched!";
			return 1;
		}

		if (-1 == accessory.toString().indexOf(VERSION_FILTER)) {
			lastError = "Version is not matched!";
			return 1;
		}

		// Gives 0 only when a descriptor is obtained, both streams are created new and no reader
		// thread is running. If the streams from an earlier open were not cleared by close, the
		// result is 1.
		parcelFd = manager.openAccessory(accessory);

		if (parcelFd != null) {
			fd = parcelFd.getFileDescriptor();
			if (inputStream == null || outputStream == null) {
				inputStream = new FileInputStream(fd);
				outputStream = new FileOutputStream(fd);

				if (inputStream != null && outputStream != null && !running) {
					running = true;
				    readerThread = new ReaderThread(inputStream);
				    readerThread.start();

				    return 0;
				}
			}
		}

		return 1;
	}

	@Override
	public final synchronized int setBaudrate(int baudrate) {
		if (opened) {
			readPos = savedReadPos;
			writePos = savedWritePos;
			readCount = savedReadCount;
			available = savedAvailable;
			lastStatus = savedStatus;

			return 0;
		}

		try {
			// konfiguracja portu: baudrate (4 bajty) + 4 bajty parametrow
			writeBuffer[0] = (byte) (baudrate & 0xFF);
			writeBuffer[1] = (byte) ((baudrate >> 8) & 0xFF);
			writeBuffer[2] = (byte) ((baudrate >> 16) & 0xFF);
			writeBuffer[3] = (byte) ((baudrate >> 24) & 0xFF);

			writeBuffer[4] = (byte) 0x08;
			writeBuffer[5] = (byte) 0x01;
			writeBuffer[6] = (byte) 0x02;
			writeBuffer[7] = (byte) 0x00;

			// flushWrite throws only for ENODEV. Other errors are printed and count as sent, so
			// opened still becomes true.
			flushWrite(8);

			opened = true;
		} catch (IOException e) {
			failed = true;
			return 1;
		}

		savedReadPos = readPos;
		savedWritePos = writePos;
		savedReadCount = readCount;
		savedAvailable = available;
		savedStatus = lastStatus;

		return 0;
	}

	/**
	 * Data longer than 256 bytes is cut to its first 256. A 64-byte chunk goes out as 63 bytes
	 * plus 1; any other length goes out in one write. The return value is always 0.
	 */
	private byte writeChunk(int length, byte[] data) throws IOException {
		lastStatus = 0;

		if (length <= 0) {
			return lastStatus;
		}

		if (length > 256) {
			length = 256;
		}

		for (int i = 0; i < length; i++) {
			writeBuffer[i] = data[i];
		}

		if (length != 64) {
			flushWrite(length);

			return lastStatus;
		}

		// paczka 64-bajtowa wysylana jako 63 + 1 bajt
		byte temp = writeBuffer[63];
		flushWrite(63);
		writeBuffer[0] = temp;
		flushWrite(1);

		return lastStatus;
	}

	private void flushWrite(int length) throws IOException {
		try {
			if (outputStream != null) {
				outputStream.write(writeBuffer, 0, length);
			}
		} catch (IOException e) {
			if (e.getMessage().contains("ENODEV")) {
				throw new IOException("ENODEV");
			}
			e.printStackTrace();
		}
	}

	@Override
	public final int read(byte[] target, int[] len) {
		// After a failure nothing more is received; -1 is taken as a read error.
		if (failed) {
			len[0] = 0;
			return -1;
		}

		// Spins without sleeping until bytes are available, then hands out at most the requested
		// number. For example, 9 requested with 4 available returns 4 and leaves available at 0. A
		// request of 0 or less returns 0 only once the thread is interrupted.
		int requested = len[0];
		boolean repeat;
		// czeka az watek czytajacy dostarczy dane do bufora
		do {
			repeat = false;
			if (requested > 0 && available > 0) {
				int length;

				if (requested > available) {
					length = available;
				} else {
					length = requested;
				}

				// The reader thread adds to available under the same lock; volatile alone would
				// not make this subtraction atomic.
				synchronized (this) {
					available -= length;
				}

				len[0] = length;

				for (int i = 0; i < length; i++) {
					target[i] = ringBuffer[readPos];
					readPos++;
					readPos = readPos % BUFFER_CAPACITY;
				}

				lastStatus = 0; // everything OK
			} else {
				len[0] = 0;
				repeat = true;
			}
			// A read cancelled after its timeout stops waiting, so it takes no later data.
		} while (repeat && !Thread.currentThread().isInterrupted());

		return len[0];
	}

	@Override
	public final synchronized void write(byte[] data) {
		// Runs under the lock the reader thread holds while copying, so the reset falls between
		// chunks. Unread input from before the command is dropped, and the reply starts at index
		// 0.
		readPos = 0;
		available = 0;
		writePos = 0;

		try {
			writeChunk(data.length, data);
		} catch (IOException e) {
			failed = true;
		}
	}

	@Override
	public final void close() {
		readerThread = null;
		// Ends the reader thread, so a later open starts a new one.
		running = false;
		try {
			if (parcelFd != null) {
				parcelFd.close();
			}
		} catch (IOException exception) {}

		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException exception) {}

		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException exception) {}

		parcelFd = null;
		inputStream = null;
		outputStream = null;
	}

	@Override
	public final boolean hasFailed() {
		return failed;
	}

	@Override
	public final boolean isPacedWrite() {
		// Tacholib therefore sends one byte per write. Since write clears the ring buffer, each
		// byte also drops any input that arrived since the previous one.
		return true;
	}

	@Override
	public final boolean isBlockingRead() {
		return false;
	}

	@Override
	public final boolean closeAfterRead() {
		return false;
	}

	@Override
	public final String getName()
	{
		return "TACHO ACCESSORY READER";
	}

	private final class ReaderThread extends Thread {
		FileInputStream fileInputStream;

		ReaderThread(FileInputStream fis) {
			fileInputStream = fis;

			if (fileInputStream != null) {
				setPriority(Thread.MAX_PRIORITY);
			}
		}

		@Override
		public final void run() {
			while (running) {
				while (available > BUFFER_CAPACITY-1024) {
					try {
						Thread.sleep(10);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					if (fileInputStream != null) {
						// A return of -1 or 0 is not treated as an error, and the loop goes on
						// until running is cleared.
						readCount = fileInputStream.read(readBuffer, 0, 1024);

						if (readCount > 0) synchronized (UsbAccessoryTransport.this) {
							for (int i = 0; i < readCount; i++) {
								ringBuffer[writePos] = readBuffer[i];
								writePos++;
								writePos = writePos % BUFFER_CAPACITY;
							}
							available += readCount;
						}
					}
					continue;
				} catch (IOException ioexception) {
					// An IOException ends the thread but leaves running true, so open starts no
					// new thread until close clears it.
					ioexception.printStackTrace();
				}

				break;
			}
		}
	}

}
