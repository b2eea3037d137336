/*
 * Loads two native libraries when the class loads and runs native Init in the constructor. The
 * native TachoRead then drives a card download and calls back into Java. TxCallback and RxCallback
 * move bytes through the current transport, and InitSerialCallback sets its baudrate.
 * ProgressCallback is forwarded to the listener by reflection. AdditionalDataCallback and
 * ReadResultCallback store results in public fields. transport must be set, by connect or
 * directly, before TachoRead runs, since these callbacks use it without a null check.
 */
package pl.brarevo.tacholib;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.eldatec.smartcardreader.reader.ReportWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Biblioteka dekodujaca dane z karty kierowcy
 *
 */

public final class Tacholib
{
	public Context context;

	public ReportWriter logger;

	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public Timer timer;

	/**
	 * Any object works here. getMethod finds only a public tachoProgress taking six primitive long
	 * parameters; a version taking Long parameters will not match.
	 */
	public Object listener = null;
	
	public TachoTransport transport = null;
	public TachoSectionReadResult readResult = null;
	public TachoAdditionalData additionalData = null;

	public byte status =0;

	static {
	    System.loadLibrary("crystax");
	    System.loadLibrary("tacholib");
	}

	/**
	 * Konstruktor
	 * 
	 * @param context kontekst aplikacji
	 */
	public Tacholib(Context context)
	{
		this.context = context;

		Init();		
	}

	public final native void Init();

	public final native void OnTimer(long millis);

	/**
	 * Odczyt danych z karty 
	 */
	public final native int TachoRead(long mask, long dateFrom, long dateTo, long vin, long baudrate);

	/**
	 * Postep odczytu; przekazywany do metody tachoProgress obiektu listener
	 * 
	 * @param downloadedSections	liczba pobranych sekcji
	 * @param currentSection		numer biezacej sekcji
	 * @param sectionLength			dlugosc biezacej sekcji
	 * @param sectionSpeed			predkosc biezacej sekcji
	 * @param baudrate				baudrate
	 * @param progressStatus		status
	 */
	public final void ProgressCallback(long downloadedSections, long currentSection, long sectionLength, long sectionSpeed, long baudrate, long progressStatus) {
		log("PROGRESS Status: " + progressStatus + " DownloadedSectionsNumber: " + downloadedSections + " CurrentSectionNumber: " + currentSection);
		log("PROGRESS CurrentSectionLength: " + sectionLength + " CurrentSectionSpeed: " + sectionSpeed + " Baudrate: " + baudrate);

		if (listener != null) {
			Class tacholibListener = listener.getClass();
			Class[] parameterTypes = new Class[] {long.class, long.class, long.class, long.class, long.class, long.class};
			Object[] parameters = new Object[] {downloadedSections, currentSection, sectionLength, sectionSpeed, baudrate, progressStatus};

			try {
				Method method = tacholibListener.getMethod("tachoProgress", parameterTypes);
				// The listener's class may be private to its package.
				method.setAccessible(true);
				method.invoke(listener, parameters);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void InitSerialCallback(long baudrate) {
		SystemClock.sleep(1000);
		
		log("INIT SERIAL " + baudrate);
		transport.setBaudrate((int) baudrate);

		SystemClock.sleep(1000);
	}

	public final void AdditionalDataCallback(TachoAdditionalData data)
	{
		additionalData = data;

		log("Additional data");
	}

	public final void ReadResultCallback(TachoSectionReadResult result)
	{
		status = result.getStatus();
		readResult = result;

		if (result.getStatus() != 0) {
			log("Status " + result.getStatus());
		}
		else {
			log("");
		}

		// Only transports that report closeAfterRead are closed here. The Bluetooth one returns
		// true; the USB one returns false, so its reader thread keeps running.
		if (transport != null && transport.closeAfterRead())
			transport.close();
	}
	
	/**
	 * Writes each byte as two upper-case hex digits, high nibble first. For example, byte -1 gives
	 * v = 255 and so "FF", 0x3A gives "3A", and an empty array gives "".
	 */
	public static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];

		for (int i = 0; i < bytes.length; i++) {
		    int v = bytes[i] & 0xFF;
		    hexChars[i * 2] = HEX_DIGITS[v >>> 4];
			hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}

		return new String(hexChars);
	}

	public final void LogCallback(String line, int logView)
	{
		if (logger != null) {
			// With logView 1 the line goes through log and gets a timestamp; with 2 it is appended
			// raw to logger.text with no newline. Other values, and any call while logger is null,
			// are dropped.
			if (logView == 1) {
				log(line);
			}

			if (logView == 2) {
				logger.text.append(line);
			}
		}
	}

	public final void TxCallback(byte[] bytes)
	{
		// A paced transport gets one byte per write, with a 5 ms sleep before each, so 10 bytes
		// take at least 50 ms.
		if (transport.isPacedWrite()) {
			byte[] tmpBuffer = new byte[1];

			// wysylanie bajt po bajcie z odstepem 5 ms
			for (int i = 0; i < bytes.length; i++)
			{
				tmpBuffer[0] = bytes[i];

				SystemClock.sleep(5);
				transport.write(tmpBuffer);
			}
		}
		else {
			transport.write(bytes);
		}
	}

	public final byte[] RxCallback(short len, long timeout)
	{
		// Timeouts below 2000 ms are made 50% longer, so 1000 becomes 1500; the cast drops any
		// fraction. Timeouts of 2000 ms or more are unchanged.
		if (timeout < 2000) {
			timeout = (long)((float)timeout * 1.5f);
		}

		byte[] data = new byte[len];
		byte[] result;

		int[] readBufCount = new int[1];

		readBufCount[0] = len;

		ExecutorService executor = Executors.newFixedThreadPool(1);

		ReadCallable readCallable = new ReadCallable(data, readBufCount, transport);

		Future<Integer> future = executor.submit(readCallable);
		
		Integer readResult = null;

		try {
			readResult = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the pool thread, which ends the USB transport's waiting
			// loop; the caller gets an empty array.
			future.cancel(true);
			// Lets the pool's thread end once the cancelled read returns.
			executor.shutdown();

			log("TIMEOUT");

			return new byte[0];
		} catch (InterruptedException e) {
			log("READ INTERUPTED");
			e.printStackTrace();
		} catch (ExecutionException e) {
			log("READ EXCEPTION");
			e.printStackTrace();
		}

		executor.shutdown();

		if (readResult == null || readResult < 0) {
			log("READ ERROR");
			result = new byte[0];
		} else {
			// The copy is cut to the count the transport wrote back. For example, a request for 9
			// with 4 delivered gives a 4-byte array.
			result = new byte[readBufCount[0]];
			System.arraycopy(data, 0, result, 0, readBufCount[0]);
		}

		return result;
	}

	private static final class ReadCallable implements Callable<Integer> {
		private byte[] data;
		private int[] count;
		private TachoTransport transport;

		ReadCallable(byte[] data, int[] count, TachoTransport transport) {
			this.data = data;
			this.count = count;
			this.transport = transport;
		}

		@Override
		public final Integer call() {
			return transport.read(data, count);
		}
	}

	/**
	 * An existing USB transport is reused as it is, with the manager and accessory it was built
	 * with, so these arguments only take effect when a new one is made.
	 */
	public final void connect(UsbManager mgr, UsbAccessory accessory) {
		if (transport == null || !(transport instanceof UsbAccessoryTransport)) {
			transport = new UsbAccessoryTransport(mgr, accessory);
		}

		transport.open();
	}

	/**
	 * When a logger is set, each line gets a local timestamp to the second and ends with a
	 * newline; otherwise nothing is written.
	 */
	public final void log(String line) {
		if (logger != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String debug = sdf.format(Calendar.getInstance().getTime());

			logger.body.append("[" + debug + "] ");
			logger.body.append(line);
			logger.body.append("\n");
		}
	}

}
