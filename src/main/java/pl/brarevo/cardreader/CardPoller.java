package pl.brarevo.cardreader;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import pl.brarevo.cardreader.error.SmartCardException;

public final class CardPoller implements Runnable {
    private final PollListener listener;
    /**
     * Whether the polling loop is running.
     */
    private boolean running = false;
    /**
     * The thread that polls the reader for card status changes.
     */
    Thread thread = null;
    /**
     * The last card status byte seen, or -1 when none is pending.
     */
    private int lastState = -1;
    private UsbDeviceConnection connection;
    private UsbEndpoint bulkInEndpoint;
    private UsbEndpoint bulkOutEndpoint;
    private UsbEndpoint interruptEndpoint;
    private int mode;

    /**
     * Creates a new card poller instance.
     *
     * @param connection USB connection to the reader.
     * @param interruptEndpoint Endpoint from which status packets are read.
     * @param listener   Listener to which to pass events.
     * @param mode       1 to report the status as read, otherwise status 4 is reported.
     */
    public CardPoller(UsbDeviceConnection connection, UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint, UsbEndpoint interruptEndpoint, PollListener listener, int mode) {
        this.listener = listener;
        this.connection = connection;
        this.bulkInEndpoint = bulkInEndpoint;
        this.bulkOutEndpoint = bulkOutEndpoint;
        this.interruptEndpoint = interruptEndpoint;
        this.mode = mode;
        // The thread is created here but not started; polling begins only when a caller starts it.
        if (thread == null && !running)
            thread = new Thread(CardPoller.this, "ReaderChecker");

    }

    /**
     * Notifies the poller thread to continue checking after it paused on a status event.
     */
    public final synchronized void wake() {
        // A notify sent before the poller is waiting is lost, so the poller then waits for the
        // next wake.
        synchronized (thread) {
            thread.notify();
        }
    }

    @Override
    public final void run() {
        running = true;
        try {
            while (running) {
                if (Thread.interrupted())
                    throw new InterruptedException();

                byte[] data = new byte[interruptEndpoint.getMaxPacketSize()];
                // The result is ignored. On the 2000 ms timeout the buffer stays zero-filled, so
                // neither branch below matches.
                connection.bulkTransfer(interruptEndpoint, data, data.length, 2000);


                int stage = -1;
                if (lastState == -1 && data[1] == 3) {
                    lastState = 3;
                    stage = 3;
                } else if (lastState == 3 && data[1] == 2) {
                    lastState = 2;
                    stage = 2;
                }

                switch (stage) {
                    case 2:
                        lastState = -1;
                        break;

                    case 3:
                        // Mode 1 passes status 3 through, and any other mode reports 4. The loop
                        // then blocks until wake() or an interrupt.
                        if (lastState == 3) {
                            if (mode == 1)
                                listener.onStatus(lastState);
                            else
                                listener.onStatus(4);
                            lastState = -1;
                            synchronized (thread) {
                                // Must hold the thread's monitor to wait. An interrupt here ends
                                // the loop through InterruptedException.
                                thread.wait();
                            }
                        }
                        break;
                }
            }
        } catch (InterruptedException ignore) {
        } catch (SmartCardException e) {
            // A failing onStatus ends polling, and the error goes to onPollError.
            listener.onPollError(e);
        } finally {
            // Clears the interrupt flag so it does not leak past the loop.
            Thread.interrupted();
        }
    }

    /**
     * Smartcard status listener. This is used to listen to smart card status
     * changes.
     */
    public interface PollListener {

        /**
         * Triggered when the card status byte reads 0x3.
         *
         * @throws pl.brarevo.cardreader.error.SmartCardException if handling the status fails
         * @param state new card status
         */
        public void onStatus(int state) throws SmartCardException;

        /**
         * Triggered when handling a status change fails.
         *
         * @param e the error thrown while handling the status
         */
        public void onPollError(SmartCardException e);
    }
}
