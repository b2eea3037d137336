/*
 * Stand-in for the FTDI serial adapter (vendor 1027, product 24577) with a vehicle unit behind
 * it. Devices can't be had here, so this answers as the adapter does: every control transfer (the
 * FTDI reset, line and baud-rate set-up) succeeds, and every packet it gives on bulk IN starts
 * with the two FTDI status bytes. The vehicle unit answers the download engine's request
 * ("READ <mask> <from> <to> <rate>", see stubs/native/tacholib.c) with the records of that
 * protocol, taken from a vehicle-unit image; without an image nothing answers.
 *
 * The image is a text file of the user's, one value a line ('#' starts a comment):
 *   vin <VIN>
 *   registration <vehicle registration number>
 *   card <card number>      the card in the unit; "card none": no card; "card" alone: a card
 *                           whose number reads empty
 *   surname <holder surname>
 *   firstname <holder first name>
 *   section <bit> <hex>     the unit's data of that section: 1 overview, 2 activities, 4 events
 *                           and faults, 8 detailed speed, 16 technical data, 32 card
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
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TachoAdapterDevice implements UsbDeviceConnectionShadow.Device {
    private static final int PACKET = 64;

    private final Map<String, String> values = new TreeMap<>();
    private final Map<Integer, byte[]> sections = new TreeMap<>();
    private final boolean answers;
    private final StringBuilder request = new StringBuilder();
    private byte[] answer = new byte[0];
    private int answered = 0;
    /** The requests the vehicle unit got, as sent. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The adapter with the vehicle unit of the image behind it; with null, nothing answers. */
    public TachoAdapterDevice(Path image) throws IOException {
        answers = image != null;
        if (image == null) {
            return;
        }
        for (String line : Files.readAllLines(image, StandardCharsets.UTF_8)) {
            String text = line.replaceAll("#.*", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("\\s+", 2);
            String value = parts.length > 1 ? parts[1] : "";
            if ("section".equals(parts[0])) {
                String[] section = value.split("\\s+", 2);
                sections.put(Integer.parseInt(section[0]), CardReaderDevice.hex(section.length > 1 ? section[1] : ""));
            } else {
                values.put(parts[0], value);
            }
        }
    }

    /** The adapter as the USB host sees it: one interface with bulk IN and bulk OUT. */
    public static UsbDevice usbDevice(String name) {
        UsbInterface serial = new UsbInterface(0, 0, "FT232R", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FT232R", 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{serial});
        return new UsbDevice.Builder(name, 1027, 24577, 0, 0, 0, "FTDI", "TachoUSB", "6.00",
                new UsbConfiguration[]{configuration}, "FT-TACHO-1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return 0;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            take(new String(buffer, offset, length, StandardCharsets.ISO_8859_1));
            return length;
        }
        synchronized (this) {
            if (answered < answer.length) {
                int count = 0;
                while (answered < answer.length && count + 3 <= length) {
                    int data = Math.min(Math.min(PACKET, length - count) - 2, answer.length - answered);
                    // The two status bytes are always 0x01 and 0x60, whereas a real FTDI chip
                    // reports its current modem and line status in them.
                    buffer[offset + count] = 0x01;
                    buffer[offset + count + 1] = 0x60;
                    System.arraycopy(answer, answered, buffer, offset + count + 2, data);
                    answered += data;
                    count += data + 2;
                }
                return count;
            }
        }
        // Nothing to send: after its latency the adapter gives its status bytes alone.
        try {
            // The timeout argument is ignored: an idle read always returns after 16 ms, where a
            // real read with a shorter timeout would fail first.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        buffer[offset] = 0x01;
        buffer[offset + 1] = 0x60;
        return 2;
    }

    private synchronized void take(String bytes) {
        request.append(bytes);
        int end;
        while ((end = request.indexOf("\n")) >= 0) {
            String line = request.substring(0, end).trim();
            request.delete(0, end + 1);
            requests.add(line);
            String[] words = line.split("\\s+");
            if (answers && words.length == 5 && "READ".equals(words[0])) {
                answer = answer(Long.parseLong(words[1]));
                answered = 0;
            }
        }
    }

    private byte[] answer(long mask) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 'V', values.getOrDefault("vin", "").getBytes(StandardCharsets.UTF_8));
        record(out, 'R', values.getOrDefault("registration", "").getBytes(StandardCharsets.UTF_8));
        record(out, 'N', values.getOrDefault("surname", "").getBytes(StandardCharsets.UTF_8));
        record(out, 'F', values.getOrDefault("firstname", "").getBytes(StandardCharsets.UTF_8));
        String card = values.getOrDefault("card", "none");
        if ("none".equals(card)) {
            record(out, 'X', new byte[0]);
        } else {
            record(out, 'C', card.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<Integer, byte[]> section : sections.entrySet()) {
                if ((mask & section.getKey()) != 0) {
                    byte[] data = new byte[section.getValue().length + 1];
                    data[0] = (byte) (int) section.getKey();
                    System.arraycopy(section.getValue(), 0, data, 1, section.getValue().length);
                    record(out, 'S', data);
                }
            }
        }
        record(out, 'E', new byte[0]);
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, char type, byte[] data) {
        out.write(type);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }
}
