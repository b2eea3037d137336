/*
 * Drives a USB serial reader through Android's host API. The constructor opens the device, and
 * open() checks the vendor and product ids in the device description, claims interface 0 and picks
 * a bulk IN and a bulk OUT endpoint. setBaudrate() then sends control requests that reset the
 * line, set the framing and load a divisor. write() sends a command and empties the read state.
 * After that, read() fetches one bulk transfer, strips two status bytes from each packet and hands
 * out the payload over one or more calls, tracked by readPos and dataCount.
 */
package pl.brarevo.tacholib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB host tacho reader
 */
final public class UsbTachoReader extends TachoTransport {
    public UsbDevice usbDevice;
    public UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Receives each bulk IN transfer as it arrives, status bytes included; its 1024 bytes match
     * the length that read() asks for.
     */
    public byte[] raw;
    /**
     * Holds the payload of the last transfer with the status bytes removed; bytes from index
     * dataCount on are left over from older transfers.
     */
    public byte[] buffer;
    /**
     * Starts nonzero with dataCount 0, so read() returns 0 without touching USB until a write
     * succeeds and resets it. While nonzero, it is the next unread byte in buffer.
     */
    public int readPos = 2;
    /**
     * Number of payload bytes in buffer from the last bulk transfer; read() hands out
     * buffer[readPos..dataCount-1] before it goes back to USB.
     */
    public int dataCount = 0;

    /**
     * openDevice may yield null, in which case open() later reports status 1 instead of this
     * constructor failing.
     */
    public UsbTachoReader(UsbManager manager, UsbDevice usbDevice) {
        super(manager);
        this.usbDevice = usbDevice;
        connection = manager.openDevice(usbDevice);
        raw = new byte[1024];
        buffer = new byte[1024];
    }

    @Override
    public final byte open() {
        byte status = 1; // no connection to the device
        if (connection != null) {
            // The ids are matched as substrings of the text that UsbDevice.toString() prints, so
            // the check depends on the field names in that text.
            String deviceText = usbDevice.toString();
            if (-1 != deviceText.indexOf("mVendorId=1027") &&
                    -1 != deviceText.indexOf("mProductId=24577")) {
                status = 0; // opened
                UsbInterface usbInterface = usbDevice.getInterface(0);
                // claimInterface with force set to true detaches any kernel driver bound to the
                // interface before claiming it.
                if (connection != null &&
                        connection.claimInterface(usbInterface, true)) {
                    // The scan stops as soon as both directions have an endpoint; a later endpoint
                    // of an already found direction replaces the earlier one.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        if (UsbConstants.USB_DIR_IN ==
                                usbInterface.getEndpoint(i).getDirection()) {
                            inEndpoint = usbInterface.getEndpoint(i);
                        } else if (UsbConstants.USB_DIR_OUT ==
                                usbInterface.getEndpoint(i).getDirection()) {
                            outEndpoint = usbInterface.getEndpoint(i);
                        }
                        if (null != inEndpoint && null != outEndpoint) {
                            break;
                        }
                    }
                } else {
                    status = 3; // interface could not be claimed
                }
            } else {
                status = 2; // not a tacho reader
            }
        }
        return status;
    }


    @Override
    public final int setBaudrate(int baudRate) {
        int actualSpeed;
        // Both setup requests go out before the divisor and their results are not checked; only
        // the result of the divisor request decides the return value.
        connection.controlTransfer(0x40, 0x00, 0, 0, null, 0, 5000);// RESET

        connection.controlTransfer(0x40, 0x04, 0x0208, 0, null, 0, 0);// Data Characteristics

        // divisor in eighths of the base clock; the next divisor up is tried as well
        final int baseDivisor = 24000000 / baudRate;
        // The two attempts try baseDivisor and then baseDivisor + 1; the best fields keep
        // whichever divisor has had the smaller error so far.
        int bestDivisor = 0;
        int bestBaud = 0;
        int bestError = 0;
        final int[] fractionCodes = {0, 3, 2, 4, 1, 5, 6, 7};
        int fitDivisor;
        int baudEstimate;
        int attempt = 0;
        while (true) {
            if (attempt >= 2) {
                fitDivisor = bestDivisor;
                baudEstimate = bestBaud;
                break;
            }
            fitDivisor = baseDivisor + attempt;
            // A divisor of 8 or below becomes 8, a base divisor under 16 forces 16, and 131071 is
            // the upper bound; 3000000 baud gives base 8, an estimate of exactly 3000000 and error
            // 0.
            if (fitDivisor <= 8) {
                fitDivisor = 8;
            } else if (baseDivisor < 16) {
                fitDivisor = 16;
            } else if (fitDivisor > 131071) {
                fitDivisor = 131071;
            }

            // Rounds 24000000 / fitDivisor to the nearest integer: for 9600 baud, baseDivisor is
            // 2500 and (24000000 + 1250) / 2500 = 9600, an exact match that ends the loop on the
            // first attempt.
            baudEstimate = (24000000 + fitDivisor / 2) / fitDivisor;
            int baudError = (baudEstimate < baudRate) ?
                    baudRate - baudEstimate : baudEstimate - baudRate;

            // On the second attempt, an equal or worse error falls back to the first divisor, so
            // ties favour the smaller divisor and thus the higher baud.
            if (attempt != 0 && baudError >= bestError) {
                // keep the previous, closer divisor
                baudError = bestError;
                fitDivisor = bestDivisor;
                baudEstimate = bestBaud;
            } else if (0 == baudError) {
                break;
            }
            attempt++;
            bestDivisor = fitDivisor;
            bestBaud = baudEstimate;
            bestError = baudError;
        }
        // The low three bits choose a code from fractionCodes, shifted to bit 14, and the
        // remaining divisor bits fill bits 0-13; 2500 has 2500 & 7 = 4, which gives code 1, so the
        // result is 16384 | 312 = 16696.
        long encodedDivisor = fractionCodes[fitDivisor & 0x7] << 14 | (fitDivisor >> 3);
        // A divisor of 8 packs to 1 and is sent as 0.
        if (encodedDivisor == 1) {
            encodedDivisor = 0;
        } else if (encodedDivisor == 0x4001) {
            encodedDivisor = 1;
        }
        // value carries the low 16 bits and index carries the bits above them, so any fraction
        // code of 4 or more sets bit 0 of index.
        long value = encodedDivisor & 0xFFFF;
        long index = (encodedDivisor >> 16) & 0xFFFF;
        actualSpeed = baudEstimate;
        int result = connection.controlTransfer(
                0x40, 0x03, (int) value, (int) index, null, 0, 5000);
        // With no data stage, a successful controlTransfer returns 0, so any other result reports
        // a speed of 0.
        if (result != 0) {
            actualSpeed = 0;
        }
        return actualSpeed;
    }

    @Override
    public final int read(byte[] target, int[] length) {
        int retLength;
        // length[0] carries the requested count in and the delivered count out; a nonzero readPos
        // means buffered bytes are served without touching USB.
        if (0 != readPos) {
            // Caps the request at what is left; with the initial readPos 2 and dataCount 0 the cap
            // is -2, which the else branch turns into 0.
            if (length[0] > dataCount - readPos) {
                length[0] = dataCount - readPos;
            }
            if (length[0] > 0) {
                System.arraycopy(buffer, readPos, target, 0, length[0]);
                readPos += length[0];
                // Once every buffered byte has been handed out, readPos returns to 0 so that the
                // next call reads from USB.
                if (readPos >= dataCount) {
                    readPos = 0;
                }
            } else {
                length[0] = 0;
            }
            retLength = length[0];
        } else {
            retLength = 0;
            // Polls until a transfer yields a nonzero count, so a transfer of 0 bytes or of status
            // bytes only loops again; a negative result such as -1 with 64-byte packets counts as
            // one packet, gives -1 - 2 = -3 and ends the loop.
            while (0 == retLength) {
                int readAll = connection.bulkTransfer(
                        inEndpoint, raw, 1024, 2000);
                // every packet starts with two status bytes that are skipped
                final int packetSize = inEndpoint.getMaxPacketSize();
                // With packetSize 64 and readAll 100 there are two packets: 62 + 34 payload
                // bytes are packed into buffer[0..95], and retLength is 100 - 4 = 96.
                int packetCount = readAll / packetSize + (readAll % packetSize == 0 ? 0 : 1);
                for (int packetIndex = 0; packetIndex < packetCount; packetIndex++) {
                    int offset = packetSize * packetIndex;
                    int packetLength = packetSize;
                    if (packetIndex == (packetCount - 1)) {
                        packetLength = readAll - offset;
                    }
                    packetLength -= 2;
                    if (packetLength > 0) {
                        System.arraycopy(
                                raw, offset + 2, buffer,
                                (packetSize - 2) * packetIndex, packetLength);
                    }
                }
                retLength = readAll - packetCount * 2;
                dataCount = retLength;
            }
            // A payload count that is not positive is returned as -1.
            if (retLength > 0) {
                if (length[0] >= retLength) {
                    length[0] = retLength;
                    readPos = 0;
                    System.arraycopy(buffer, 0, target, 0, length[0]);
                    retLength = length[0];// max retlen
                } else {
                    // readPos was 0 here, so it becomes the count delivered and the rest waits in
                    // buffer: asking for 10 of 96 bytes leaves readPos 10 with dataCount 96.
                    readPos += length[0];
                    System.arraycopy(buffer, 0, target, 0, length[0]);
                    retLength = length[0];// max retlen
                }
            } else {
                //error
                retLength = -1;
            }
        }
        return retLength;
    }

    @Override
    public final void write(byte[] toSend) {
        // A positive byte count sets readPos to 0, which drops any bytes left from an earlier
        // reply and sends the next read to USB; a failed write leaves the read state unchanged.
        int written = connection.bulkTransfer(
                outEndpoint, toSend, toSend.length, 5000);
        if (written > 0) {
            readPos = 0;
        }
    }

    @Override
    public final synchronized void close() {
        connection.close();
        connection = null;
        usbDevice = null;
        inEndpoint = null;
        outEndpoint = null;
    }


    /**
     * Fixed answers to the transport queries; this reader never reports failure and always claims
     * paced writes and blocking reads.
     */
    @Override
    public final boolean hasFailed() {
        return false;
    }


    @Override
    public final boolean isPacedWrite() {
        return true;
    }

    @Override
    public final boolean isBlockingRead() {
        return true;
    }

    @Override
    public final boolean closeAfterRead() {
        return false;
    }

    @Override
    public final String getName() {
        return "TACHO USB HOST READER";
    }
}
