/*
 * Connects to a Bluetooth device over an RFCOMM socket and carries bytes through that socket's
 * streams. open must succeed first, because read, write and close use the socket it creates. A
 * read blocks until data arrives and passes on at most 4 bytes. Any failed read or write sets the
 * failed flag, which hasFailed reports and which ends the reply loop in setBaudrate.
 */
package pl.brarevo.tacholib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothTransport extends TachoTransport
{
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private boolean failed = false;

	public BluetoothTransport(BluetoothDevice device) {
		super(null);

		this.device = device;
	}

	@Override
	public final byte open()
	{
		try {
			UUID uuid128 = UUID.fromString("");
			// Failure to create the socket and failure to connect it both give 1. A socket that
			// fails to connect is closed before returning.
			socket = device.createRfcommSocketToServiceRecord(uuid128);

		} catch (IOException e) {
			return 1;
		}

		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}

			return 1;
		}

		return 0;
	}

	@Override
	public final int setBaudrate(int baudrate)
	{
		byte[] command;

		if (baudrate == 115200) {
			command = new byte[]{};
		} else {
			command = new byte[]{};
		}

		write(command);

		byte[] buf = new byte[9];
		int[] count = new int[1];
		count[0] = buf.length;

		// odczyt 9-bajtowej odpowiedzi
		int remaining = buf.length;
		// Each read yields at most 4 bytes, so the 9-byte reply takes at least three reads (4, 4,
		// 1), with count[0] set to the number still missing. A failed read sets failed and ends
		// the loop, and the result is 0 either way.
		while (remaining > 0 && !failed) {
			read(buf, count);

			remaining -= count[0];
			count[0] = remaining;
		}

		return 0;
	}

	@Override
	public final int read(byte[] target, int[] len) {
		// One call delivers at most four bytes, and the shorter count comes back in len[0]. For
		// example, len[0] = 9 with 4 bytes received copies 4 bytes and returns 4.
		byte[] buffer = new byte[4];
		ByteArrayInputStream bufferStream = new ByteArrayInputStream(buffer);

		InputStream bluetoothStream = null;

		try {
			bluetoothStream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int received = -1;
		try {
			if (bluetoothStream != null) received = bluetoothStream.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only the bytes really received are passed on. A failed or ended stream marks the link
		// failed and gives -1, which the caller takes as a read error.
		if (received < 0) failed = true;
		int result = received < 0 ? -1 : bufferStream.read(target, 0, Math.min(len[0], received));
		len[0] = result;

		return result;
	}

	@Override
	public final void write(byte[] byteArray) {
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(1024);

		try {
			bufferStream.write(byteArray);
		} catch (IOException e) {
			e.printStackTrace();
		}

		OutputStream bluetoothStream = null;

		try {
			bluetoothStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}

		// A failed write marks the link failed, so the caller sees it through hasFailed.
		try {
			if (bluetoothStream != null) bluetoothStream.write(bufferStream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}
	}

	@Override
	public final synchronized void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final boolean hasFailed() {
		return failed;
	}

	@Override
	public final boolean isPacedWrite() {
		return false;
	}

	@Override
	public final boolean isBlockingRead() {
		return true;
	}

	@Override
	public final boolean closeAfterRead() {
		return true;
	}

	@Override
	public final String getName()
	{
		return "TACHO BLUE II";
	}

}
