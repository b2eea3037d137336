/*
 * Drives a USB smart-card reader through a list of APDU requests and stores the replies in one
 * output file. Building a reader with a device opens it, claims interface 0 and picks IN and OUT
 * endpoints. When an interrupt endpoint sits at index 2, it also starts a CardPoller thread. A
 * poller status of 3, or a direct writeCommands call, reopens the BinaryFileWriter, resets
 * progress and starts a CardWorker loaded with the queued requests. The worker's callbacks append
 * framed records to the file and report progress and decoded data to the ReaderCallback, and
 * onFinish or onError close the file and wake the poller.
 */
package pl.brarevo.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.brarevo.cardreader.error.ErrorCode;
import pl.brarevo.cardreader.error.SmartCardException;
import pl.brarevo.cardreader.error.SmartCardFailedException;
import pl.brarevo.cardreader.protocol.CardData;

/**
 * Acts as both the CardPoller listener and the CardWorker callback, so results from both paths end
 * up in the same writer and listener. The constructor is private, so instances come only from
 * Builder.build().
 */
public final class CardReader implements CardPoller.PollListener, CardWorker.Callback {

    /**
     * Read once when the class loads, and used only as the default output directory when the
     * builder lacks a directory or a file name.
     */
    private static final File externalDir = Environment.getExternalStorageDirectory();

    /**
     * Receives progress, decoded card data, the finished file and every error. Several callbacks
     * call it without a null check, so a builder must be given a non-null listener.
     */
    private final ReaderCallback listener;
    private Context context;
    private BroadcastReceiver receiver;
    private UsbDevice device;
    /**
     * Opened anew at the start of each run by onStatus or writeCommands and closed by onFinish or
     * onError. Between those, onData, onRecord, onRecordSized and onSelectResult all append to it.
     */
    private BinaryFileWriter resultWriter;
    private File outputFile;
    /**
     * The requests queued into each new CardWorker. writeCommands replaces it, and a later
     * poller-started run reuses whatever list it last held.
     */
    private List<ApduRequest> commands;
    /**
     * Passed unchanged to CardPoller; Builder always supplies 2.
     */
    private int pollMode;
    /**
     * Counts the steps left out of 16. It is reset to 16 at the start of every run and lowered by
     * one on each onReady.
     */
    private int progressRemaining;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private CardPoller poller;
    /**
     * Filled by connect. They stay null when connect throws before or during the endpoint search,
     * and writeCommands checks for that.
     */
    private UsbEndpoint inEndpoint, outEndpoint, interruptEndpoint;
    /**
     * Turns on the decode branch in onRecordSized; Builder always sets it to true.
     */
    private boolean checkApplication;
    /**
     * Written by the DecodeTask callback and polled by the waiting loop in onRecordSized, which
     * run on different threads, so volatile is needed for the loop to see the write. The loop sets
     * it back to false before returning, so the next decode starts from false.
     */
    private volatile boolean replyReceived;

    /**
     * Copies the builder's settings and, when a device is given, connects at once. Any
     * SmartCardException from connect is dropped here, so a reader can exist with no connection or
     * endpoints; that state surfaces later as an error from writeCommands.
     */
    private CardReader(CardReader.Builder builder) {
        resultWriter = new BinaryFileWriter();
        commands = null;
        progressRemaining = 16;
        replyReceived = false;
        context = builder.context;
        listener = builder.listener;
        receiver = builder.receiver;
        device = builder.device;
        pollMode = builder.pollMode;
        commands = builder.commands;
        checkApplication = builder.checkApplication;
        // A custom output path needs both a directory and a file name. With either one missing,
        // for example when only setFileName was called, the file is card_reader_result.ddd in
        // external storage.
        if (builder.directory == null || builder.fileName == null) {
            outputFile = new File(externalDir, "card_reader_result.ddd");
        } else {
            outputFile = new File(builder.directory, builder.fileName);
        }
        if (device != null) {
            try {
                connect(device);
            } catch (SmartCardException ignored) {
            }
        }
    }

    /**
     * Opens the device, claims its first interface, picks endpoints and builds the poller,
     * throwing a SmartCardException with its own ErrorCode at each failed check. The device and
     * its interface count are checked before the USB service is touched, and the poller is built
     * only after the claim succeeds.
     */
    private void connect(UsbDevice device) throws SmartCardException {
        if (device == null) {
            throw new SmartCardException(ErrorCode.USB_DEVICE_NULL, "UsbDevice is null");
        }
        if (device.getInterfaceCount() <= 0) {
            throw new SmartCardException(ErrorCode.NO_INTERFACES, "Interface number less or equal 0");
        }

        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.device = device;
        // Fields are assigned as soon as each value is obtained. After a failed claim, device and
        // connection are therefore set, while the endpoints and poller stay null.
        connection = manager.openDevice(device);
        // Only interface 0 is used, however many interfaces getInterfaceCount reports.
        usbInterface = device.getInterface(0);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            // An opened connection whose claim failed is closed again.
            if (connection != null) {
                connection.close();
            }
            throw new SmartCardException(ErrorCode.DEVICE_CONNECTION_FAILED, "Can't claim interface!");
        }
        // Only direction is compared here, not transfer type. A later IN endpoint overwrites an
        // earlier one until an OUT has also been seen; for the order IN, IN, OUT, the IN at index
        // 1 is kept and the loop stops at index 2.
        final int endpoints = usbInterface.getEndpointCount();
        for (int i = 0; i < endpoints; i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = usbInterface.getEndpoint(i);
            } else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = usbInterface.getEndpoint(i);
            }
            // The loop stops as soon as both directions are filled, so endpoints after that point
            // are not examined by it.
            if (inEndpoint != null && outEndpoint != null) {
                break;
            }
        }
        // The interrupt endpoint is looked for only at index 2. It is kept only when the interface
        // has that endpoint and its transfer type is interrupt; otherwise it stays null, and
        // CardPoller receives null.
        if (endpoints > 2 && usbInterface.getEndpoint(2).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            interruptEndpoint = usbInterface.getEndpoint(2);
        }
        poller = new CardPoller(connection, inEndpoint, outEndpoint, interruptEndpoint, this, pollMode);
        // poller is assigned before its thread starts, so callbacks that call poller.wake()
        // find it set. Without an interrupt endpoint there is nothing to poll, and the thread is
        // not started.
        if (interruptEndpoint != null) {
            poller.thread.start();
        }
    }

    /**
     * Reports progress as 100 minus the remaining share, using integer division. After the first
     * call remaining is 15, and 15 * 100 / 16 = 93, so 7 is reported; after the sixteenth call
     * remaining is 0 and 100 is reported.
     */
    @Override
    public final void onReady() {
        // Progress in percent over 16 steps
        progressRemaining--;
        listener.onStatus(100 - (progressRemaining * 100 / 16));
    }

    /**
     * Only status 3 starts a run; any other value matches no case and does nothing. A run resets
     * progress, opens the output file and starts a fresh CardWorker with the current commands, so
     * the poller can trigger repeated runs with the same list. A failure to open the file is
     * rethrown as SmartCardException with OPEN_FILE_FAILED before any worker exists.
     */
    @Override
    public final void onStatus(int state) throws SmartCardException {

        switch (state) {

            case 3:
                try {
                    progressRemaining = 16;
                    // The file is opened before the worker starts, so the worker's first write
                    // callbacks find the writer open.
                    resultWriter.open(outputFile);
                    // CardWorker takes the OUT endpoint before the IN endpoint, the reverse of the
                    // order in which CardPoller receives them.
                    final CardWorker worker = new CardWorker(this, outEndpoint, inEndpoint, connection);
                    if (commands != null) {
                        for (ApduRequest command : commands) {
                            worker.enqueue(command);
                        }
                    }
                    worker.start();
                } catch (IOException ex) {
                    throw new SmartCardException(ErrorCode.OPEN_FILE_FAILED, ex.getMessage());
                }
        }
    }

    /**
     * Starts a run on demand with a new request list, and each check throws
     * SmartCardFailedException with its own code. Endpoints are checked before the connection, so
     * a reader whose connect failed at open or claim reports END_POINT_NULL. Passing all three
     * checks means connect ran through to building the poller, which onError and onFinish rely on.
     */
    public final void writeCommands(List<ApduRequest> commandsList) throws SmartCardFailedException {
        if (device == null) {
            throw new SmartCardFailedException(ErrorCode.DEVICE_NOT_FOUND, "No device");
        }
        if (inEndpoint == null || outEndpoint == null) {
            throw new SmartCardFailedException(ErrorCode.END_POINT_NULL, "No endpoints");
        }
        if (connection == null) {
            throw new SmartCardFailedException(ErrorCode.DEVICE_CONNECTION_FAILED, "No connection to USB");
        }
        // Progress is reset before the file is opened, so a failed open still leaves the counter
        // at 16.
        progressRemaining = 16;
        try {
            resultWriter.open(outputFile);
        } catch (IOException ex) {
            throw new SmartCardFailedException(ErrorCode.OPEN_FILE_FAILED, "Open file failed!");
        }
        final CardWorker worker = new CardWorker(this, outEndpoint, inEndpoint, connection);
        // The list is stored only after the checks and the file open, so a call that throws leaves
        // the previous list in place. It is kept by reference and reused by later poller-started
        // runs; a null list starts a worker with nothing queued.
        commands = commandsList;
        if (commands != null) {
            for (ApduRequest command : commands) {
                worker.enqueue(command);
            }
        }
        worker.start();
    }

    /**
     * Poller failures go straight to the listener; unlike onError, the writer is not closed and
     * the poller is not woken.
     */
    @Override
    public final void onPollError(SmartCardException ex) {
        listener.onError(ex);
    }

    /**
     * Worker data is written as it arrives, with no header, unlike onRecord and onRecordSized.
     */
    @Override
    public final void onData(byte[] data) {
        resultWriter.write(data);
    }

    /**
     * Appends data, then a 3-byte header made of 1 and the record length as two big-endian bytes,
     * then the record. For 2 bytes of data and a 300-byte record, tmp is 305 bytes and the header
     * is 01 01 2C, since 300 is 0x012C. Two bytes hold lengths up to 65535.
     */
    @Override
    public final void onRecord(byte[] data, byte[] record) {
        final byte[] tmp = new byte[data.length + record.length + 3];
        final byte length1 = (byte) (record.length >> 8),
                length2 = (byte) record.length;
        System.arraycopy(data, 0, tmp, 0, data.length);
        // The literal 01 is octal and equals 1.
        System.arraycopy(new byte[]{01, length1, length2}, 0, tmp, data.length, 3);
        System.arraycopy(record, 0, tmp, data.length + 3, record.length);
        resultWriter.write(tmp);
    }

    @Override
    public final void onRecordSized(byte[] data, byte[] record, int bytesWritten) {
        final byte[] tmp = new byte[data.length + record.length + 3];
        System.arraycopy(data, 0, tmp, 0, data.length);
        // expectedLength[0] keeps Java's default of 0, which becomes the first header byte.
        final byte[] expectedLength = new byte[3];
        expectedLength[1] = (byte) (bytesWritten >> 8);
        expectedLength[2] = (byte) (bytesWritten);
        System.arraycopy(expectedLength, 0, tmp, data.length, 3);
        System.arraycopy(record, 0, tmp, data.length + 3, record.length);
        resultWriter.write(tmp);
        // Masking with 0xff maps the signed bytes to 0 to 255, so values above 0x7F compare as
        // positive numbers.
        final int commandClass = data[0] & 0xff,
                commandByte = data[1] & 0xff;
        // This branch blocks the calling thread until the decode result has been delivered, then
        // for ten more 100 ms sleeps, about one more second. onPostExecute runs on the main
        // thread, so this method must not be called there, or replyReceived could never turn
        // true.
        if (commandClass == 5 && commandByte == 0x20 && checkApplication) {
            // The callback forwards the decoded CardData to the listener before setting
            // replyReceived, so the wait below cannot end before onResponse has returned.
            new DecodeTask(new ResultCallback() {
                @Override
                public void onResult(CardData result) {
                    listener.onResponse(result);
                    replyReceived = true;
                }
            }).execute(record);
            // Wait until the decoded data was delivered, then ten more ticks before going on
            int timeout = 10;
            // Before the reply arrives, each pass only sleeps 100 ms. Once replyReceived is true,
            // passes lower timeout from 10 to 0 with a sleep after each decrement, and the
            // eleventh such pass clears the flag and returns.
            while (true) {
                if (replyReceived) {
                    if (timeout <= 0) {
                        replyReceived = false;
                        return;
                    }
                    timeout--;
                }
                SystemClock.sleep(100);
            }
        }
    }

    /**
     * The worker's start is forwarded as listener.onReady. That is the listener's method, not this
     * class's onReady, which reports progress.
     */
    @Override
    public final void onStart() {
        listener.onReady();
    }

    /**
     * Wakes the poller and closes the writer before telling the listener, so the listener receives
     * the error with the file already closed. poller is set whenever a worker can run, because
     * both run paths need connect to have finished.
     */
    @Override
    public final void onError(SmartCardException ex) {
        poller.wake();
        resultWriter.close();
        listener.onError(ex);
    }

    /**
     * applicationId must start with 1, or NO_APP_ID is thrown before anything is written. It must
     * also hold at least ten bytes, because indexes 3 to 9 are read below.
     */
    @Override
    public final void onSelectResult(byte[] applicationId) throws SmartCardException {
        if (applicationId[0] != 1) {
            throw new SmartCardException(ErrorCode.NO_APP_ID, "No application id");
        }
        // The literals 05 and 01 are octal for 5 and 1. The bytes written are 5, 1, then 0 and the
        // id length as two big-endian bytes, then the id; a 10-byte id gives 15 bytes beginning 05
        // 01 00 00 0A.
        final byte[] commandStart = new byte[]{05, 01};
        final byte[] tmp = new byte[applicationId.length + commandStart.length + 3];
        final byte length1 = (byte) (applicationId.length >> 8),
                length2 = (byte) applicationId.length;
        System.arraycopy(commandStart, 0, tmp, 0, commandStart.length);
        final byte[] lengthData = new byte[3];
        lengthData[1] = length1;
        lengthData[2] = length2;
        System.arraycopy(lengthData, 0, tmp, commandStart.length, 3);
        System.arraycopy(applicationId, 0, tmp, commandStart.length + lengthData.length, applicationId.length);
        resultWriter.write(tmp);
        // Store values derived from the application identification bytes
        final ApduCodes codes = ApduCodes.getInstance();
        codes.setValue(1, ((applicationId[3] & 0xff) * 24) * 6);
        codes.setValue(2, ((applicationId[4] & 0xff) * 24) * 2);
        codes.setValue(3, ((applicationId[5] & 0xff) << 8 | applicationId[6] & 0xff) + 4);
        codes.setValue(4, (((applicationId[7] & 0xff) << 8 | applicationId[8] & 0xff) * 31) + 2);
        codes.setValue(5, ((applicationId[9] & 0xff) * 10) + 1);
    }

    /**
     * Wakes the poller, closes the file and passes it to the listener with a flag that is true
     * only when the file is 500 bytes or smaller. A 420-byte file gives true, and a 501-byte file
     * gives false.
     */
    @Override
    public final void onFinish() {
        poller.wake();
        resultWriter.close();
        if (resultWriter.getFile().length() > 500) {
            listener.onFile(resultWriter.getFile(), false);
        } else {
            listener.onFile(resultWriter.getFile(), true);
        }
    }

    /**
     * Collects settings for CardReader. Only device, file name and directory have setters;
     * commands, pollMode and checkApplication keep the constructor's values.
     */
    public static final class Builder {

        List<ApduRequest> commands;
        final Context context;
        String fileName;
        BroadcastReceiver receiver;
        UsbDevice device;
        final ReaderCallback listener;
        final int pollMode;
        String directory;
        final boolean checkApplication;

        /**
         * The defaults are an empty command list, a poll mode of 2 and checkApplication on. None of
         * these has a setter, so a built reader holds an empty, non-null list until writeCommands
         * replaces it.
         */
        public Builder(Context context, ReaderCallback listener) {
            commands = new ArrayList<ApduRequest>(16);
            this.context = context;
            this.listener = listener;
            pollMode = 2;
            checkApplication = true;
        }

        /**
         * A null device skips connecting in the constructor, and writeCommands then fails with
         * DEVICE_NOT_FOUND.
         */
        public final Builder setDevice(UsbDevice device) {
            this.device = device;
            return this;
        }

        /**
         * Takes effect only when setDirectory is also called with a non-null path; otherwise the
         * default file is used.
         */
        public final Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Each call builds a new reader that, if a device is set, opens and claims that device
         * again.
         */
        public final CardReader build() {
            return new CardReader(this);
        }

        /**
         * The path is joined with the file name by the File(String, String) constructor; no
         * directory is created here.
         */
        public final Builder setDirectory(String path) {
            directory = path;
            return this;
        }

    }

    /**
     * Lets DecodeTask return its CardData without a reference to the listener. onRecordSized
     * supplies the one implementation, which forwards the result and sets replyReceived.
     */
    private interface ResultCallback {

        void onResult(CardData result);

    }

    /**
     * Does the string extraction in doInBackground and hands the result to its callback in
     * onPostExecute.
     */
    private final class DecodeTask extends AsyncTask<byte[], Void, CardData> {

        private final ResultCallback callback;

        public DecodeTask(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Reads only params[0] and builds four text fields at fixed offsets with the platform
         * default charset. It takes 16 bytes from offset 1, then 36 bytes each from offsets 17,
         * 101 and 65, in that order, skipping bytes 53 to 64. The field at 101 ends at 137, so a
         * shorter record makes the String constructor throw.
         */
        @Override
        protected final CardData doInBackground(byte[]... params) {
            final byte[] record = params[0];
            final CardData.CardDataBuilder dataBuilder = new CardData.CardDataBuilder();
            dataBuilder.append(new String(record, 1, 16));
            dataBuilder.append(new String(record, 17, 36));
            dataBuilder.append(new String(record, 101, 36));
            dataBuilder.append(new String(record, 65, 36));
            return new CardData(dataBuilder);
        }

        @Override
        protected final void onPostExecute(CardData result) {
            callback.onResult(result);
        }

    }

    /**
     * Holds prebuilt request lists that the static block fills once: initCommands with three
     * requests, and mainCommands and altCommands. The last two hold the same requests in the same
     * order, except that only mainCommands has the update step. They are shared static ArrayLists,
     * so any change to one affects every later run that is given it.
     */
    public static final class CommandTable {

        public static final List<ApduRequest> mainCommands, altCommands, initCommands;

        static {
            mainCommands = new ArrayList<ApduRequest>(64);
            altCommands = new ArrayList<ApduRequest>(64);
            initCommands = new ArrayList<ApduRequest>(8);
            // The same array is assigned to every select by name in the three lists. Its six bytes
            // match the 0x06 length byte of those selects.
            final byte[] appId = new byte[]{(byte) 0xFF, 'T', 'A', 'C', 'H', 'O'};
            // A new builder is created for each request, so flags set for one request never carry
            // over to the next.
            ApduRequest.ApduRequestBuilder request;

            // In ISO 7816-4 terms these header bytes are CLA, INS, P1, P2 and a length byte. INS
            // 0xA4 is SELECT, 0xB0 READ BINARY, 0x2A PERFORM SECURITY OPERATION and 0xD6 UPDATE
            // BINARY. P1 0x04 selects by name, and P1 0x02 selects an elementary file by a
            // two-byte identifier.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x06);
            request.selectFlag = true;
            request.data = appId;
            request.extra = ApduCodes.CMD_80_86;
            initCommands.add(request.build());
            // The select of CMD_05_20 carries CMD_C1_08 as its extra. mainCommands and altCommands
            // repeat that pairing, so a change to it must be made in all three lists.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_20;
            request.extra = ApduCodes.CMD_C1_08;
            initCommands.add(request.build());
            // P1 and P2 of 00 00 start reading at offset 0, and Le 0x8F asks for 143 bytes of the
            // file just selected.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x8F);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_20;
            initCommands.add(request.build());

            // Each group selects a file and reads it. The groups for CMD_02, CMD_05, CMD_C1 and
            // CMD_C1_08 stop there; every later group adds a hash request and a signing request
            // whose extra names the same file.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_02;
            request.extra = ApduCodes.CMD_02;
            mainCommands.add(request.build());
            // Le 0x19 asks for 25 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x19);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_02;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05;
            request.extra = ApduCodes.CMD_05;
            mainCommands.add(request.build());
            // Le 0x08 asks for 8 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x08);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05;
            mainCommands.add(request.build());

            // This select by name is the same request that opens initCommands.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x06);
            request.selectFlag = true;
            request.data = appId;
            request.extra = ApduCodes.CMD_80_86;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_01;
            request.extra = ApduCodes.CMD_05_01;
            mainCommands.add(request.build());
            // Le 0x0A asks for 10 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x0A);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_01;
            mainCommands.add(request.build());
            // The hash step carries neither data nor extra.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            // The signing step has Le 0x80, asking for 128 bytes. Its extra names the
            // file that was just read and hashed.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_01;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_C1;
            request.extra = ApduCodes.CMD_C1;
            mainCommands.add(request.build());
            // Le 0xC2 asks for 194 bytes, the same as the CMD_C1_08 read that follows.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0xC2);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_C1;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_C1_08;
            request.extra = ApduCodes.CMD_C1_08;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0xC2);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_C1_08;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_20;
            request.extra = ApduCodes.CMD_C1_08;
            mainCommands.add(request.build());
            // The same 143-byte read as in initCommands.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x8F);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_20;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_20;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_0E;
            request.extra = ApduCodes.CMD_05_0E;
            mainCommands.add(request.build());
            // Le 0x04 asks for 4 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x04);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_0E;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_0E;
            mainCommands.add(request.build());

            // This is the only UPDATE BINARY request in the table. It sets no data, and its extra
            // is the two bytes FF FF.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xD6, (byte) 0x00, (byte) 0x00, (byte) 0x04);
            request.updateFlag = true;
            request.extra = new byte[]{(byte) 0xFF, (byte) 0xFF};
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_21;
            request.extra = ApduCodes.CMD_05_21;
            mainCommands.add(request.build());
            // Le 0x35 asks for 53 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x35);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_21;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_21;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_02;
            request.extra = ApduCodes.CMD_05_02;
            mainCommands.add(request.build());
            // Record reads set Le to 0, set recordFlag, and carry a length that counts up by file:
            // 1 for CMD_05_02, then 2, 3, 4 and 5 for CMD_05_03 to CMD_05_06, and 6 for CMD_05_22.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_02;
            request.length = 1;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_02;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_03;
            request.extra = ApduCodes.CMD_05_03;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_03;
            request.length = 2;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_03;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_04;
            request.extra = ApduCodes.CMD_05_04;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_04;
            request.length = 3;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_04;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_05;
            request.extra = ApduCodes.CMD_05_05;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_05;
            request.length = 4;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_05;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_06;
            request.extra = ApduCodes.CMD_05_06;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_06;
            request.length = 5;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_06;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_07;
            request.extra = ApduCodes.CMD_05_07;
            mainCommands.add(request.build());
            // Le 0x13 asks for 19 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x13);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_07;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_07;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_08;
            request.extra = ApduCodes.CMD_05_08;
            mainCommands.add(request.build());
            // Le 0x2E asks for 46 bytes.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x2E);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_08;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_08;
            mainCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_22;
            request.extra = ApduCodes.CMD_05_22;
            mainCommands.add(request.build());
            // The last record read, with length 6.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_22;
            request.length = 6;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            mainCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_22;
            mainCommands.add(request.build());

            // altCommands repeats mainCommands request for request, with the same Le values and
            // record lengths.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_02;
            request.extra = ApduCodes.CMD_02;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x19);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_02;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05;
            request.extra = ApduCodes.CMD_05;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x08);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x06);
            request.selectFlag = true;
            request.data = appId;
            request.extra = ApduCodes.CMD_80_86;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_01;
            request.extra = ApduCodes.CMD_05_01;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x0A);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_01;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_01;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_C1;
            request.extra = ApduCodes.CMD_C1;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0xC2);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_C1;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_C1_08;
            request.extra = ApduCodes.CMD_C1_08;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0xC2);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_C1_08;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_20;
            request.extra = ApduCodes.CMD_C1_08;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x8F);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_20;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_20;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_0E;
            request.extra = ApduCodes.CMD_05_0E;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x04);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_0E;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_0E;
            altCommands.add(request.build());

            // No update request sits between the CMD_05_0E group and this group, which is the only
            // place where altCommands differs from mainCommands.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_21;
            request.extra = ApduCodes.CMD_05_21;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x35);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_21;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_21;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_02;
            request.extra = ApduCodes.CMD_05_02;
            altCommands.add(request.build());
            // The same record length numbering as in mainCommands, running from 1 here to 6 for
            // CMD_05_22.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_02;
            request.length = 1;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_02;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_03;
            request.extra = ApduCodes.CMD_05_03;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_03;
            request.length = 2;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_03;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_04;
            request.extra = ApduCodes.CMD_05_04;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_04;
            request.length = 3;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_04;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_05;
            request.extra = ApduCodes.CMD_05_05;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_05;
            request.length = 4;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_05;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_06;
            request.extra = ApduCodes.CMD_05_06;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_06;
            request.length = 5;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_06;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_07;
            request.extra = ApduCodes.CMD_05_07;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x13);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_07;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_07;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_08;
            request.extra = ApduCodes.CMD_05_08;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x2E);
            request.frameNoDataFlag = true;
            request.extra = ApduCodes.CMD_05_08;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_08;
            altCommands.add(request.build());

            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02);
            request.selectFlag = true;
            request.data = ApduCodes.CMD_05_22;
            request.extra = ApduCodes.CMD_05_22;
            altCommands.add(request.build());
            // The last record read in altCommands, with length 6 as in mainCommands.
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            request.frameNoDataFlag = true;
            request.recordFlag = true;
            request.extra = ApduCodes.CMD_05_22;
            request.length = 6;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x80, (byte) 0x2A, (byte) 0x90, (byte) 0x00, (byte) 0x00);
            request.hashFlag = true;
            altCommands.add(request.build());
            request = new ApduRequest.ApduRequestBuilder((byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80);
            request.psoFlag = true;
            request.extra = ApduCodes.CMD_05_22;
            altCommands.add(request.build());

        }
    }

}
