/*
 * Stand-in for a USB CCID smart-card reader (vendor 1899, product 12321) holding a driver card.
 * A device can't be had here, so this answers what the app sends as the reader and the card would:
 * - CCID frames on the bulk OUT endpoint, answered on bulk IN in packets of 64 bytes. An empty
 *   frame is taken, in turn, as power-on (answered with the ATR), set-parameters and power-off.
 *   An XfrBlock (0x6F) carries an APDU at byte 10; the answer is a DataBlock (0x80) with the
 *   response data and status word from byte 10 on.
 * - APDUs: SELECT by AID (the tachograph application) and by file id (9000, or 6A82 for a file the
 *   card lacks), READ BINARY at offset and length, PERFORM HASH OF FILE (SHA-1 of the selected
 *   file), PSO COMPUTE DIGITAL SIGNATURE (128 bytes computed from that hash: its PKCS#1 v1.5
 *   block; this card holds no key), UPDATE BINARY.
 * - The interrupt endpoint reports nothing: a read waits its whole timeout and gives -1.
 *
 * The card's files come from a card image, a text file of the user's: one elementary file a line,
 * "<file id in hex> <content in hex>" (spaces inside the hex are allowed); '#' starts a comment.
 */
package stubs;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CardReaderDevice implements UsbDeviceConnectionShadow.Device {
    private static final byte[] TACHOGRAPH_AID = {(byte) 0xFF, 'T', 'A', 'C', 'H', 'O'};
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02,
            0x1A, 0x05, 0x00, 0x04, 0x14};
    private static final int PACKET = 64;

    private final Map<Integer, byte[]> files;
    /** What the card was sent: "SELECT 0520", "READ 0504 240+64", ... in order. */
    public final java.util.List<String> log = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] answer = new byte[0];
    private int answered = 0;
    private boolean powered, parametersSet;
    private byte[] selected;
    private byte[] hash;
    private int sequence;

    public CardReaderDevice(Map<Integer, byte[]> files) {
        this.files = files;
    }

    /** The card image: file id to content, in the file's order. */
    public static Map<Integer, byte[]> readImage(Path image) throws IOException {
        Map<Integer, byte[]> files = new LinkedHashMap<>();
        for (String line : Files.readAllLines(image, StandardCharsets.UTF_8)) {
            String text = line.replaceAll("#.*", "").trim();
            if (!text.isEmpty()) {
                String[] parts = text.split("\\s+", 2);
                files.put(Integer.parseInt(parts[0], 16), hex(parts.length > 1 ? parts[1] : ""));
            }
        }
        return files;
    }

    public static byte[] hex(String text) {
        String digits = text.replaceAll("\\s+", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The reader as the USB host sees it: one interface with bulk OUT, bulk IN and interrupt IN. */
    public static UsbDevice usbDevice(String name) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{ccid});
        return new UsbDevice.Builder(name, 1899, 12321, 0, 0, 0, "HID Global", "OMNIKEY 3121", "1.00",
                new UsbConfiguration[]{configuration}, "CARD-READER-1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** The signature the card gives for a SHA-1 hash: its 128-byte PKCS#1 v1.5 block. */
    public static byte[] signature(byte[] sha1) {
        byte[] block = new byte[128];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = 0;
        block[1] = 1;
        int start = block.length - SHA1_DIGEST_INFO.length - sha1.length;
        block[start - 1] = 0;
        System.arraycopy(SHA1_DIGEST_INFO, 0, block, start, SHA1_DIGEST_INFO.length);
        System.arraycopy(sha1, 0, block, start + SHA1_DIGEST_INFO.length, sha1.length);
        return block;
    }

    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            // With timeout 0 this returns -1 after 1000 ms, whereas a real bulkTransfer treats 0
            // as waiting without limit.
            sleep(timeout > 0 ? timeout : 1000);
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            take(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        synchronized (this) {
            // With no answer pending, a bulk IN read gives -1 at once instead of waiting out its
            // timeout as a real read would.
            if (answered >= answer.length) {
                return -1;
            }
            int n = Math.min(Math.min(length, PACKET), answer.length - answered);
            System.arraycopy(answer, answered, buffer, offset, n);
            answered += n;
            return n;
        }
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Always 0 whatever the request and length, with the buffer left untouched, whereas a real
        // controlTransfer gives the number of bytes moved or a negative value on failure.
        return 0;
    }

    private synchronized void take(byte[] frame) {
        if (frame.length == 0) {
            if (!powered) {
                powered = true;
                reply(0x80, ATR);
            } else if (!parametersSet) {
                parametersSet = true;
                reply(0x82, new byte[]{0x11, 0x00, 0x00, 0x0A, 0x00});
            } else {
                powered = false;
                parametersSet = false;
                reply(0x81, new byte[0]);
            }
        } else if ((frame[0] & 0xFF) == 0x6F && frame.length >= 14) {
            // Only byte 1 of the CCID length field (bytes 1 to 4, little-endian) is read, so an
            // APDU over 255 bytes is cut short here. The command's slot and sequence bytes are
            // ignored.
            int length = Math.min(frame[1] & 0xFF, frame.length - 10);
            reply(0x80, apdu(Arrays.copyOfRange(frame, 10, 10 + length)));
        } else {
            reply(0x80, new byte[]{0x6D, 0x00});
        }
    }

    private void reply(int type, byte[] data) {
        pending.reset();
        pending.write(type);
        pending.write(data.length);
        pending.write(data.length >> 8);
        pending.write(0);
        pending.write(0);
        pending.write(0);
        // The sequence byte is this device's own counter, whereas a real CCID reader echoes the
        // bSeq of the command it answers; the status and error bytes here are always 0.
        pending.write(sequence++);
        pending.write(0);
        pending.write(0);
        pending.write(0);
        pending.write(data, 0, data.length);
        answer = pending.toByteArray();
        answered = 0;
    }

    private byte[] apdu(byte[] apdu) {
        int instruction = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + p3, apdu.length));
        log.add(describe(instruction, p1, p2, p3, data));
        switch (instruction) {
            case 0xA4:
                if (p1 == 0x04) {
                    selected = null;
                    return status(Arrays.equals(data, TACHOGRAPH_AID) ? 0x9000 : 0x6A82);
                }
                byte[] file = data.length == 2 ? files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : null;
                if (file == null) {
                    return status(0x6A82);
                }
                selected = file;
                return status(0x9000);
            case 0xB0: {
                if (selected == null) {
                    return status(0x6986);
                }
                int offset = ((p1 & 0x7F) << 8) | p2;
                if (offset > selected.length) {
                    return status(0x6B00);
                }
                int length = Math.min(p3 == 0 ? 256 : p3, selected.length - offset);
                return withStatus(Arrays.copyOfRange(selected, offset, offset + length), 0x9000);
            }
            case 0x2A:
                if (p1 == 0x90 && p2 == 0x00) {
                    if (selected == null) {
                        return status(0x6985);
                    }
                    hash = sha1(selected);
                    return status(0x9000);
                }
                if (p1 == 0x9E && p2 == 0x9A) {
                    return hash == null ? status(0x6985) : withStatus(signature(hash), 0x9000);
                }
                return status(0x6A86);
            case 0xD6: {
                int offset = ((p1 & 0x7F) << 8) | p2;
                if (selected == null || offset + data.length > selected.length) {
                    return status(0x6A84);
                }
                System.arraycopy(data, 0, selected, offset, data.length);
                return status(0x9000);
            }
            default:
                return status(0x6D00);
        }
    }

    private static String describe(int instruction, int p1, int p2, int p3, byte[] data) {
        switch (instruction) {
            case 0xA4:
                return "SELECT " + (p1 == 0x04 ? "AID" : String.format("%02X%02X", data[0], data.length > 1 ? data[1] : 0));
            case 0xB0:
                return "READ " + ((((p1 & 0x7F) << 8) | p2) + "+" + p3);
            case 0x2A:
                return p1 == 0x90 ? "HASH" : "SIGN";
            case 0xD6:
                return "UPDATE";
            default:
                return String.format("INS %02X", instruction);
        }
    }

    private static byte[] status(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    private static byte[] withStatus(byte[] data, int word) {
        byte[] result = Arrays.copyOf(data, data.length + 2);
        result[data.length] = (byte) (word >> 8);
        result[data.length + 1] = (byte) word;
        return result;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
