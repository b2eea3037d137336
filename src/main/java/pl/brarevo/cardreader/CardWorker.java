/*
 * Runs one smart-card session over a pair of USB bulk endpoints on its own thread, working through
 * queued ApduRequest objects in order and reporting progress through Callback. After start, run
 * sends an empty frame, reads the card's first reply, sends another empty frame and waits for its
 * reply, then drains the queue. A select must return 0x9000, and the request after it is another
 * select, a chunked record read or a single-frame file read. Other requests are plain reads, a
 * card initialisation, a fixed command with a multi-packet reply, or a timestamp write.
 * Multi-packet replies are read as a 10-byte header whose byte 1 holds the payload length, then
 * the payload, then a two-byte status.
 */
package pl.brarevo.cardreader;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import pl.brarevo.cardreader.protocol.CardTag;
import pl.brarevo.cardreader.error.ErrorCode;
import pl.brarevo.cardreader.error.SmartCardException;

/**
 * Smart card I/O handler thread.
 */
public final class CardWorker implements Runnable {
    /**
     * Receives every lifecycle event and data result; all calls come from whichever thread
     * executes run.
     */
    private final Callback callback;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private UsbDeviceConnection connection;
    private Thread thread = null;
    /**
     * start refuses to create a thread while this is true.
     */
    private boolean stopped = false;
    /**
     * Holds at most 64 pending requests; add throws IllegalStateException when full, so enqueue
     * fails instead of blocking. run drains it with poll, which returns null when empty and so
     * ends the request loop.
     */
    private Queue<ApduRequest> requests =
        new LinkedBlockingQueue<ApduRequest>(64);

    public CardWorker(final Callback callback, final UsbEndpoint outEndpoint,
        final UsbEndpoint inEndpoint, final UsbDeviceConnection connection) {
        this.callback = callback;
        this.outEndpoint = outEndpoint;
        this.inEndpoint = inEndpoint;
        this.connection = connection;
    }

    /**
     * Creates and starts the worker thread at most once; later calls do nothing while thread is
     * set. Requests must already be queued when the handshake ends, because an empty first poll
     * ends the session with NO_REQUESTS.
     */
    public final void start() {
        if (thread == null && !stopped) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Can be called from any thread; the backing queue is a concurrent one.
     */
    public final synchronized void enqueue(final ApduRequest request) {
        requests.add(request);
    }

    @Override
    public final void run() {
        callback.onStart();
        try {
            // An interrupt raised before the session begins is reported as the UNKNOWN error
            // through the InterruptedException handler.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // cardTag only receives the byte that readAtr copies out of the first reply.
            CardTag cardTag = new CardTag();
            // Handshake: an empty frame, then the first reply, which readAtr rejects when byte 10
            // is zero; a second empty frame must then be answered by any packet.
            sendCommand(new byte[] {});
            readAtr(cardTag);
            sendCommand(new byte[] {});
            awaitReply();
            ApduRequest request = requests.poll();
            // With an empty queue the session is closed with an empty frame and onFinish, yet the
            // thrown NO_REQUESTS still reaches onError, so the callback sees both.
            if (request == null) {
                sendEmpty();
                awaitReply();
                callback.onFinish();
                throw new SmartCardException(ErrorCode.NO_REQUESTS,
                    "No request in queue!");
            }
            do {
                // A select must report status 0x9000 before onReady fires; the request polled
                // right after it decides what is read from the selected file.
                if (request.selectRequested) {
                    if (sendForStatus(request) != 0x9000) {
                        throw new SmartCardException(ErrorCode.OPEN_FILE_FAILED,
                            "No file");
                    }
                    callback.onReady();
                    ApduRequest nextRequest = requests.poll();
                    // A missing follow-up request throws NO_REQUESTS; a second select is sent and
                    // must also return 0x9000.
                    if (nextRequest == null || nextRequest.selectRequested) {
                        if (nextRequest == null
                            || !nextRequest.selectRequested) {
                            throw new SmartCardException(
                                ErrorCode.NO_REQUESTS, "No request");
                        }
                        if (sendForStatus(nextRequest)
                            != 0x9000) {
                            throw new SmartCardException(
                                ErrorCode.OPEN_FILE_FAILED, "No file");
                        }
                    } else if (nextRequest.recordRequested) {
                        // Chunked read: the total length comes from ApduCodes for sizeHint and is
                        // requested at most 240 bytes at a time. For a length of 500 with full
                        // replies, the chunks are offset 0 size 240, offset 240 size 240, then
                        // offset 480 size 20, because the last step is cut to the remainder.
                        int length = ApduCodes.getInstance()
                            .getValue(nextRequest.sizeHint);
                        int step = 240;
                        boolean firstChunkRead = false;
                        int offset = 0;
                        do {
                            if (length - offset <= step) {
                                step = length - offset;
                            }
                            nextRequest.offset = offset;
                            nextRequest.length = step;
                            // the next chunk size is the number of bytes actually read
                            step = receiveResponse(nextRequest,
                                firstChunkRead ? 1 : 0);
                            // A reply with no payload would leave offset unchanged and repeat the
                            // same chunk, so it ends the session instead.
                            if (step <= 0) {
                                throw new SmartCardException(
                                    ErrorCode.NO_RESULT_DATA, "No result data");
                            }
                            // Only the first chunk goes to onRecordSized with the announced size;
                            // every later chunk goes to onData.
                            firstChunkRead = true;
                            offset += step;
                        } while (offset < length);
                    } else {
                        readFileRecord(nextRequest);
                    }
                } else if (!request.selectRequested
                    && !request.hashRequested
                    && !request.psoRequested
                    && !request.updateRequested) {
                    // Requests with none of the four flags set are single-frame file reads.
                    readFileRecord(request);
                } else if (request.hashRequested) {
                    initCard();
                } else if (request.psoRequested) {
                    // The payload is not sent to the card; readDataBlocks hands it back to
                    // onRecord together with the reply.
                    byte[] data = request.payload;
                    sendCommand(CommandFrames.buildFrame((byte) 0x00,
                        (byte) 0x2A,
                        (byte) 0x9E,
                        (byte) 0x9A,
                        (byte) 0x80));
                    readDataBlocks(data);
                } else if (request.updateRequested) {
                    // Current Unix time in seconds, written as four big-endian bytes; the int cast
                    // keeps the low 32 bits.
                    int valueInSeconds = (int) (System.currentTimeMillis() / 1000L);
                    byte[] dataBuffer = new byte[] {(byte) (valueInSeconds >> 24),
                        (byte) (valueInSeconds >> 16), (byte) (valueInSeconds >> 8),
                        (byte) valueInSeconds};
                    // The four timestamp bytes go out as the command data with length byte 4;
                    // awaitReply only checks that a packet arrives, not its status.
                    sendCommand(CommandFrames.buildFrameWithData((byte) 0x00,
                        (byte) 0xD6,
                        (byte) 0x00,
                        (byte) 0x00, (byte) 0x04,
                        dataBuffer));
                    awaitReply();
                }
                request = requests.poll();
            } while (request != null);
            // Queue drained: an empty frame and its reply close the session before onFinish.
            sendEmpty();
            awaitReply();
            callback.onFinish();
        } catch (SmartCardException error) {
            callback.onError(error);
        } catch (InterruptedException ex) {
            callback.onError(new SmartCardException(ErrorCode.UNKNOWN,
                "Interrupted Exception"));
        } finally {
            // Clears the thread's interrupt flag so a pending interrupt does not outlive run.
            Thread.interrupted();
        }
    }

    /**
     * Sends one chunk request and collects its reply. The shared cmdFrame is patched in place:
     * bytes 12 and 13 take the offset high and low bytes, byte 14 the chunk length, which fits one
     * byte because run never asks for more than 240. Returns the payload byte count, which run
     * uses as the next chunk size.
     */
    private synchronized int receiveResponse(final ApduRequest nextRequest,
        final int chunkIndex) throws SmartCardException {
        byte[] receivedData = null;
        int count = 0;
        int length = -1;
        byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
        byte[] command = nextRequest.cmdFrame;
        command[12] = (byte) (nextRequest.offset >> 8);
        command[13] = (byte) (nextRequest.offset);
        command[14] = (byte) nextRequest.length;
        sendCommand(command);
        try {
            do {
                // Packets are gathered until header plus announced length is reached. A length
                // byte of 20 means 30 bytes in total and an 18-byte payload once the 10-byte
                // header and 2 status bytes are dropped. A first read of zero bytes or less leaves
                // receivedData null and throws RECEIVED_NULL.
                int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 5000);
                if (length == -1 && n > 0) {
                    length = (buffer[1] & 0xFF);
                    receivedData = new byte[length + 10];
                }
                if (receivedData == null) {
                    throw new SmartCardException(ErrorCode.RECEIVED_NULL,
                        "receivedData = null");
                }
                System.arraycopy(buffer, 0, receivedData, count, n);
                count += n;
                buffer = new byte[inEndpoint.getMaxPacketSize()];
            } while (count < length + 10);
            byte[] dataBuffer = new byte[(receivedData.length - 10) - 2];
            System.arraycopy(receivedData, 10, dataBuffer, 0, receivedData.length - 12);
            // Only the first chunk needs a total size: the two-byte file id in payload selects an
            // ApduCodes index from 1 to 6, and any other id throws NO_SIZES.
            if (chunkIndex == 0) {
                byte[] fileId = nextRequest.payload;
                int size;
                if (fileId[0] == 5 && fileId[1] == 2) {
                    size = ApduCodes.getInstance().getValue(1);
                } else if (fileId[0] == 5 && fileId[1] == 3) {
                    size = ApduCodes.getInstance().getValue(2);
                } else if (fileId[0] == 5 && fileId[1] == 4) {
                    size = ApduCodes.getInstance().getValue(3);
                } else if (fileId[0] == 5 && fileId[1] == 5) {
                    size = ApduCodes.getInstance().getValue(4);
                } else if (fileId[0] == 5 && fileId[1] == 6) {
                    size = ApduCodes.getInstance().getValue(5);
                } else if (fileId[0] == 5 && fileId[1] == 34) {
                    size = ApduCodes.getInstance().getValue(6);
                } else {
                    throw new SmartCardException(ErrorCode.NO_SIZES, "No size");
                }
                callback.onRecordSized(fileId, dataBuffer, size);
            } else {
                callback.onData(dataBuffer);
            }
        } catch (NegativeArraySizeException ex) {
            throw new SmartCardException(ErrorCode.NEGATIVE_ARRAY,
                "Negative array");
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SmartCardException(ErrorCode.NO_RESULT_DATA,
                "No result data");
        }
        // Bytes read minus header and status; this equals the payload length when the packets end
        // exactly at the announced total.
        return count - 12;
    }

    /**
     * Reads a single packet with a 2-second timeout; a failed or empty read throws RECEIVED_NULL.
     */
    private synchronized void readAtr(final CardTag cardTag)
        throws SmartCardException {
        byte[] data = new byte[inEndpoint.getMaxPacketSize()];
        int length = connection.bulkTransfer(inEndpoint, data, data.length, 2000);
        if (length <= 0) {
            throw new SmartCardException(
                ErrorCode.RECEIVED_NULL, "ReceivedData == null");
        }
        if (data[10] == 0) {
            throw new SmartCardException(ErrorCode.ATR_NOT_FOUND, "ATR not found!");
        }
        cardTag.value = data[12];
    }

    /**
     * Any negative transfer result becomes TRANSMIT_ERROR; an empty frame sent with length zero
     * counts as success.
     */
    private synchronized void sendCommand(final byte[] cardRequest)
        throws SmartCardException {
        if (connection.bulkTransfer(outEndpoint,
            cardRequest, cardRequest.length, 2000) < 0) {
            throw new SmartCardException(ErrorCode.TRANSMIT_ERROR,
                "Transferred -1 data");
        }
    }

    /**
     * Sends cmdFrameWithData and builds the status from bytes 10 and 11 of one reply packet, so
     * 0x90 then 0x00 gives 0x9000. Unlike awaitReply, a zero-length read is not rejected here.
     */
    private synchronized int sendForStatus(final ApduRequest request) throws SmartCardException {
        sendCommand(request.cmdFrameWithData);
        byte[] receivedData = new byte[inEndpoint.getMaxPacketSize()];
        if (connection.bulkTransfer(inEndpoint, receivedData, receivedData.length, 2000) < 0) {
            throw new SmartCardException(
                ErrorCode.RECEIVED_NULL,"ReceivedData == null");
        }
        return (((receivedData[10] & 0xFF) << 8) | (receivedData[11] & 0xFF));
    }

    /**
     * Consumes one reply packet without inspecting it; a zero or negative result throws.
     */
    private synchronized void awaitReply() throws SmartCardException {
        byte[] receivedData = new byte[inEndpoint.getMaxPacketSize()];
        if (connection.bulkTransfer(inEndpoint, receivedData, receivedData.length, 2000) <= 0) {
            throw new SmartCardException(ErrorCode.RECEIVED_NULL,
                "ReceivedData == null");
        }
    }

    /**
     * Fills dataBuffer with the announced length minus the 2 status bytes, then passes it to
     * onRecord. With 64-byte packets and a length byte of 100, 110 bytes arrive: the first packet
     * gives 54 payload bytes from offset 10. The second 46-byte packet is short, so its last 2
     * bytes are dropped and 44 bytes land at index 54, filling all 98.
     */
    private synchronized void readDataBlocks(final byte[] payload)
        throws SmartCardException {
        byte[] dataBuffer = null;
        int length = -1;
        byte[] receivedData = new byte[inEndpoint.getMaxPacketSize()];
        try {
            int pos = 0;
            do {
                int dataLength = connection.bulkTransfer(inEndpoint,
                    receivedData,
                    receivedData.length,
                    2000);
                if (length == -1 && dataLength > 0) {
                    length = (receivedData[1] & 0xFF);
                    dataBuffer = new byte[length - 2];
                    System.arraycopy(receivedData,
                        10,
                        dataBuffer,
                        0,
                        dataLength < (inEndpoint.getMaxPacketSize() - 2) ? dataLength - 12 : dataLength - 10);
                } else if (dataLength <= 0 || dataBuffer == null) {
                    throw new SmartCardException(ErrorCode.RECEIVED_NULL,
                            "ReceivedData == null");
                } else {
                    System.arraycopy(receivedData,
                            0,
                            dataBuffer,
                            pos - 10,
                            dataLength < inEndpoint.getMaxPacketSize() ? dataLength - 2 : dataLength);
                }
                pos += dataLength;
                receivedData = new byte[inEndpoint.getMaxPacketSize()];
            } while (pos < length + 10);
        } catch (NegativeArraySizeException ex) {
            throw new SmartCardException(ErrorCode.NEGATIVE_ARRAY,
                "Negative array");
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SmartCardException(ErrorCode.NO_RESULT_DATA,
                "No result data");
        }
        callback.onRecord(payload, dataBuffer);
    }

    /**
     * Builds a frame from CMD_6F plus four bytes: header bytes 1 to 4 carry the length 4 and bytes
     * 10 to 13 the command 80 2A 90 00. Writing index 13 needs CMD_6F to hold at least 10 bytes.
     */
    private void initCard() throws SmartCardException {
        byte[] write = new byte[ApduCodes.CMD_6F.length + 4];
        System.arraycopy(ApduCodes.CMD_6F, 0, write, 0, ApduCodes.CMD_6F.length);
        write[4] = (byte) 0;
        write[3] = (byte) 0;
        write[2] = (byte) 0;
        write[1] = (byte) 4;
        write[10] = (byte) 0x80;
        write[11] = (byte) 0x2A;
        write[12] = (byte) 0x90;
        write[13] = (byte) 0x00;
        sendCommand(write);
        // If the first reply is not 0x9000, waits 2 seconds, then checks once a second until a
        // reply shows 90 00 at bytes 10 and 11 or a failed read throws TRANSMIT_ERROR.
        if (!isStatusOk()) {
            SystemClock.sleep(2000L);
            while (!checkReady()) {
                SystemClock.sleep(1000L);
            }
        }
    }

    /**
     * Gathers the reply the same way as receiveResponse, but also requires status 0x9000 in its
     * last two bytes. A payload matching the first two bytes of CMD_05_01 goes to onSelectResult;
     * any other goes to onRecordSized with the payload's own length as the size.
     */
    private synchronized void readFileRecord(final ApduRequest request) throws SmartCardException {
        byte[] receivedData = null;
        int count = 0;
        int length = -1;
        byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
        sendCommand(request.cmdFrame);
        try {
            do {
                int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 5000);
                if (length == -1 && n > 0) {
                    length = (buffer[1] & 0xFF);
                    receivedData = new byte[length + 10];
                }
                if (receivedData == null) {
                    throw new SmartCardException(ErrorCode.RECEIVED_NULL, "receivedData = null");
                }
                System.arraycopy(buffer, 0, receivedData, count, n);
                count += n;
                buffer = new byte[inEndpoint.getMaxPacketSize()];
            } while (count < length + 10);
            int statusCode = (((receivedData[receivedData.length - 2] & 0xFF) << 8) | (receivedData[receivedData.length - 1] & 0xFF));
            if (statusCode != 0x9000) {
                throw new SmartCardException(ErrorCode.OPEN_FILE_FAILED, "Status != 0x9000");
            }
            byte[] dataBuffer = new byte[(receivedData.length - 10) - 2];
            System.arraycopy(receivedData,
                10,
                dataBuffer,
                0,
                receivedData.length - 12);
            byte[] command = request.payload;
            if (command[0] == ApduCodes.CMD_05_01[0] && command[1] == ApduCodes.CMD_05_01[1]) {
                callback.onSelectResult(dataBuffer);
            } else {
                callback.onRecordSized(command, dataBuffer, dataBuffer.length);
            }
        } catch (NegativeArraySizeException ex) {
            throw new SmartCardException(ErrorCode.NEGATIVE_ARRAY, "Negative array");
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SmartCardException(ErrorCode.NO_RESULT_DATA, "No result data");
        }
    }

    private void sendEmpty() throws SmartCardException {
        sendCommand(new byte[] {});
    }

    /**
     * True only when bytes 10 and 11 are 0x90 and 0x00; a failed or empty read throws
     * TRANSMIT_ERROR.
     */
    private synchronized boolean checkReady() throws SmartCardException {
        boolean result = false;
        byte[] data = new byte[inEndpoint.getMaxPacketSize()];
        int dataLength = connection.bulkTransfer(inEndpoint, data, data.length, 2000);
        if (dataLength <= 0) {
            throw new SmartCardException(ErrorCode.TRANSMIT_ERROR, "Transmit error");
        }
        if ((data[10] & 0xFF) == 0x90 && (data[11] & 0xFF) == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Applies the same status check as sendForStatus to one incoming packet without sending
     * anything first.
     */
    private synchronized boolean isStatusOk() throws SmartCardException {
        byte[] receivedData = new byte[inEndpoint.getMaxPacketSize()];
        if (connection.bulkTransfer(inEndpoint, receivedData, receivedData.length, 2000) < 0) {
            throw new SmartCardException(ErrorCode.RECEIVED_NULL, "ReceivedData == null");
        }
        return (((receivedData[10] & 0xFF) << 8) | (receivedData[11] & 0xFF)) == 0x9000;
    }

    /**
     * A session starts with onStart, fires onReady after each successful select, then
     * onRecordSized, onData, onRecord or onSelectResult as replies arrive. It ends with onFinish
     * or onError, or both when the queue is empty at the start. A SmartCardException thrown from
     * onSelectResult ends the session through onError.
     */
    public interface Callback {
        void onReady();
        void onData(final byte[] payload);
        void onRecord(final byte[] command, final byte[] payload);
        void onRecordSized(final byte[] command, final byte[] payload, final int requestedSize);
        void onStart();
        void onSelectResult(final byte[] payload) throws SmartCardException;
        void onError(final SmartCardException error);
        void onFinish();
    }
}
