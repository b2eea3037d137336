/*
 * Tests tachograph downloads through a simulated USB tacho adapter. The adapter stub serves a text
 * image of a vehicle unit, the page's RSA key and token are set, and then the readTacho or
 * readCard result is awaited and decrypted with the test's private key. image() derives altered
 * images by replacing lines, and sections() builds the expected bytes straight from the image, so
 * results are compared with the source data itself. The stub records each request as "READ mask
 * from to baud", which lets tests check the requested section mask, the date range and the baud
 * rate.
 */
package com.eldatec.smartcardreader.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.brarevo.mobile.AppHost;
import pl.brarevo.tacholib.TachoTransport;
import stubs.TachoAdapterDevice;

@RunWith(RobolectricTestRunner.class)
public class TachoReaderTest {
    private static final Path IMAGE = Paths.get("src/test/resources/vehicle-unit.txt");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private AppHost.Call complete, error, progress;
    private TachoAdapterDevice adapter;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(line -> { });
        complete = host.exec("SmartCardReader", "setEventListener", "[\"read.complete\"]");
        error = host.exec("SmartCardReader", "setEventListener", "[\"read.error\"]");
        progress = host.exec("SmartCardReader", "setEventListener", "[\"read.progress\"]");
        keys = UsbCardReaderTest.newKeys();
    }

    private void attach(Path image) throws Exception {
        adapter = new TachoAdapterDevice(image);
        // Plugged in with permission already granted, and the key and token are set before any
        // read action runs.
        host.attachUsb(TachoAdapterDevice.usbDevice("/dev/bus/usb/001/003"), adapter, true);
        UsbCardReaderTest.setEncryptionKeyAndToken(host, keys);
    }

    private Path image(String... changes) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(IMAGE));
        for (String change : changes) {
            // Each change removes every line whose first word equals the change's first word, then
            // is appended. For example, "card none" drops any "card ..." line and adds "card
            // none", while "card" alone drops them and adds a bare "card" line.
            lines.removeIf(line -> line.startsWith(change.split(" ")[0] + " ") || line.equals(change.split(" ")[0]));
            lines.add(change);
        }
        // Written to a TemporaryFolder file, so every derived image is removed after the test.
        Path changed = folder.newFile().toPath();
        Files.write(changed, lines);
        return changed;
    }

    private JSONObject awaitResult(AppHost.Call event) throws Exception {
        // Returns as soon as either event has arrived. If the other event came, event.last() is
        // null and the test stops with an exception rather than waiting out the 20 seconds.
        assertTrue(host.waitUntil(() -> complete.last() != null || error.last() != null, 20));
        // The message is a JSON string that holds JSON text. Making it the value of "r" lets
        // JSONObject unquote it, and the inner text is then parsed.
        return new JSONObject(new JSONObject("{\"r\":" + event.last().getMessage() + "}").getString("r"));
    }

    private byte[] decrypt(JSONObject file) throws Exception {
        return UsbCardReaderTest.decrypt(file, keys.getPrivate());
    }

    /**
     * Concatenates the hex payload of every "section N " line whose N is among bits, in image line
     * order. The order of the arguments therefore does not matter, only the order of the lines in
     * the image.
     */
    private static byte[] sections(int... bits) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(IMAGE)) {
            for (int bit : bits) {
                if (line.startsWith("section " + bit + " ")) {
                    data.writeBytes(stubs.CardReaderDevice.hex(line.substring(("section " + bit + " ").length())));
                }
            }
        }
        return data.toByteArray();
    }

    @Test
    public void readTachoDownloadsTheRequestedSectionsEncrypted() throws Exception {
        attach(IMAGE);
        // The sections are bit values: 1 + 2 + 4 + 8 + 16 = 31, the mask that appears in the
        // adapter's request.
        host.exec("SmartCardReader", "readTacho", "[[1, 2, 4, 8, 16], 1700000000, 1700600000]");
        JSONObject result = awaitResult(complete);
        assertEquals("tachograph", result.getString("type"));
        assertEquals("WX 12345", result.getString("registrationNumber"));
        assertTrue(result.getString("fileName").startsWith("WX 12345 "));
        assertEquals(1700000000, result.getInt("dateFromSeconds"));
        assertEquals(1700600000, result.getInt("dateToSeconds"));
        assertArrayEquals(sections(1, 2, 4, 8, 16), decrypt(result));
        String statistics = new String(Files.readAllBytes(Paths.get(result.getJSONObject("statisticsFile").getString("filePath"))));
        assertTrue(statistics, statistics.contains("<Section number=\"16\" bytes=\"60\"/>"));
        assertEquals("\"100\"", progress.last().getMessage());
        // A USB adapter blocks on reads, so it runs at 115200 baud.
        assertEquals(Collections.singletonList("READ 31 1700000000 1700600000 115200"), adapter.requests);
    }

    @Test
    public void withoutASectionOf2TheDateRangeIsCleared() throws Exception {
        attach(IMAGE);
        // Without section 2 only 1 + 4 = 5 is requested and both dates go out as 0. The result
        // reports 0 as the start and roughly the current time as the end, and the trailing true
        // gives the tachograph-test type.
        host.exec("SmartCardReader", "readTacho", "[[1, 4], 1700000000, 1700600000, true]");
        JSONObject result = awaitResult(complete);
        assertEquals("tachograph-test", result.getString("type"));
        assertEquals(0, result.getInt("dateFromSeconds"));
        assertTrue(result.getLong("dateToSeconds") * 1000 > System.currentTimeMillis() - 60000);
        assertEquals(Collections.singletonList("READ 5 0 0 115200"), adapter.requests);
    }

    @Test
    public void readCardThroughTheAdapterChecksTheCardNumber() throws Exception {
        attach(IMAGE);
        // readCard takes the SHA-1 hex of the expected card number, and through the adapter this
        // becomes a single request for section 32 from 0.
        host.exec("SmartCardReader", "readCard", "[\"" + UsbCardReaderTest.sha1("PL000012345678") + "\"]");
        JSONObject result = awaitResult(complete);
        assertEquals("driver-card", result.getString("type"));
        assertArrayEquals(sections(32), decrypt(result));
        assertEquals("READ 32 0 1461221840 115200", adapter.requests.get(0));
    }

    @Test
    public void anEmptyCardNumberIsATRNotFound() throws Exception {
        // A bare "card" line leaves the card number empty, which is reported as the plain string
        // ATR_NOT_FOUND rather than as an object.
        attach(image("card"));
        host.exec("SmartCardReader", "readCard", "[\"" + UsbCardReaderTest.sha1("PL00001234567800") + "\"]");
        assertTrue(host.waitUntil(() -> error.last() != null, 20));
        assertEquals("\"ATR_NOT_FOUND\"", error.last().getMessage());
    }

    @Test
    public void aVehicleUnitWithoutCardGivesTachoNoCard() throws Exception {
        // "card none" makes the vehicle unit report no inserted card, and the error is an object
        // whose message is tacho.no.card.
        attach(image("card none"));
        host.exec("SmartCardReader", "readCard", "[\"" + UsbCardReaderTest.sha1("PL00001234567800") + "\"]");
        JSONObject report = awaitResult(error);
        assertEquals("tacho.no.card", report.getString("message"));
    }

    @Test
    public void anAdapterThatAnswersNothingGivesTheEncryptedLog() throws Exception {
        // With a null image the adapter answers nothing. The error then carries an encrypted log
        // file, which is decrypted the same way as a data file.
        attach(null);
        host.exec("SmartCardReader", "readTacho", "[[1], 0, 0]");
        JSONObject report = awaitResult(error);
        String log = new String(decrypt(report.getJSONObject("errorLogFile")));
        assertTrue(log, log.contains("no answer from the vehicle unit"));
    }

    @Test
    public void nonBlockingTransportsAreHeldTo9600Baud() throws Exception {
        List<Integer> rates = new ArrayList<>();
        // Built directly, without a USB device, so its transport can be replaced before any read
        // starts.
        TachoReader reader = new TachoReader(host.activity, null, (UsbDevice) null);
        // A transport whose reads never block and always return -1; it records every baud rate the
        // reader asks for.
        reader.tacholib.transport = new TachoTransport(null) {
            public byte open() { return 0; }
            public int setBaudrate(int baudrate) { rates.add(baudrate); return baudrate; }
            public int read(byte[] target, int[] len) { return -1; }
            public void write(byte[] data) { }
            public void close() { }
            public boolean hasFailed() { return false; }
            public boolean isPacedWrite() { return false; }
            public boolean isBlockingRead() { return false; }
            public boolean closeAfterRead() { return false; }
            public String getName() { return "serial"; }
        };
        // Starts a section-1 read with no date range. The read fails, and by then exactly one
        // rate, 9600, must have been requested.
        reader.onDataReceived(new int[]{1}, 0, 0);
        assertTrue(host.waitUntil(() -> error.last() != null, 20));
        assertEquals(Collections.singletonList(9600), rates);
    }
}
