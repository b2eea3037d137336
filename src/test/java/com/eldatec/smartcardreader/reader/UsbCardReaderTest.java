/*
 * Tests driver-card downloads through a simulated CCID card reader on USB. A CardReaderDevice stub
 * serves card files from a text image and logs every SELECT and READ it receives. Tests attach the
 * stub, give the page's RSA public key and token, run readCard with the SHA-1 hex of a card
 * number, and decrypt the reported file with the private key. expectedDdd rebuilds the download
 * file from the same image, so the whole result can be compared byte for byte. Further tests cover
 * ignored USB devices, a reader without an interrupt endpoint, a wrong card hash, a missing
 * reader, detach events and the card-number matching rule.
 */
package com.eldatec.smartcardreader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.brarevo.cardreader.protocol.CardData;
import pl.brarevo.mobile.AppHost;
import pl.brarevo.tachoscan.tachyon.TachyonLib;
import stubs.CardReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class UsbCardReaderTest {
    private static final String CARD_NUMBER = "PL00001234567800";
    private static final Path IMAGE = Paths.get("src/test/resources/driver-card.txt");

    private AppHost host;
    private AppHost.Call complete, error, progress;
    private CardReaderDevice card;
    private Map<Integer, byte[]> cardFiles;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(line -> { });
        complete = listen("read.complete");
        error = listen("read.error");
        progress = listen("read.progress");
        keys = newKeys();
    }

    private AppHost.Call listen(String event) {
        return host.exec("SmartCardReader", "setEventListener", "[\"" + event + "\"]");
    }

    private void attach() throws Exception {
        attach(CardReaderDevice.usbDevice("/dev/bus/usb/001/002"));
    }

    private void attach(UsbDevice reader) throws Exception {
        // The stub is given this same map, and the test later reads the download time that the app
        // wrote back to the card out of it.
        cardFiles = CardReaderDevice.readImage(IMAGE);
        card = new CardReaderDevice(cardFiles);
        host.attachUsb(reader, card, true);
        setEncryptionKeyAndToken(host, keys);
    }

    /**
     * A 2048-bit RSA pair: the public half goes to the app and the private half decrypts its
     * output. TachoReaderTest uses it as well.
     */
    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** The page's steps before a read: the public key the files are encrypted for, then the token. */
    static void setEncryptionKeyAndToken(AppHost host, KeyPair keys) {
        // The public key is sent as single-line Base64 (NO_WRAP) of its standard X.509 encoding,
        // embedded in the JSON argument array.
        host.exec("SmartCardReader", "setEncryptionKey",
                "[\"" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "\"]");
        host.exec("SmartCardReader", "setTachyonToken", "[\"token\"]");
    }

    /**
     * Lower-case hex with two digits per byte, so always 40 characters, the form readCard expects
     * for a card-number hash.
     */
    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A reported file decrypted as its receiver does: key and IV with the private key, then AES. */
    static byte[] decrypt(JSONObject file, java.security.PrivateKey privateKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // secret and iv arrive as Base64 of RSA ciphertext. After RSA decryption each is Base64
        // text again, so it is decoded a second time to get the raw key or IV bytes.
        byte[] key = Base64.decode(new String(rsa.doFinal(Base64.decode(file.getString("secret"), Base64.DEFAULT))), Base64.DEFAULT);
        byte[] iv = Base64.decode(new String(rsa.doFinal(Base64.decode(file.getString("iv"), Base64.DEFAULT))), Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(Files.readAllBytes(new File(file.getString("filePath")).toPath()));
    }

    /** The card download file the image gives: each file, then its signature where the card signs it. */
    private static byte[] expectedDdd(Map<Integer, byte[]> files) {
        ByteArrayOutputStream ddd = new ByteArrayOutputStream();
        // Records follow the map's iteration order. Each record is a two-byte id, a 0 byte, a
        // two-byte length and then the data; for example, id 0x0520 with 143 bytes starts 05 20 00
        // 00 8F.
        for (Map.Entry<Integer, byte[]> file : files.entrySet()) {
            int id = file.getKey();
            byte[] data = file.getValue();
            ddd.write(id >> 8);
            ddd.write(id);
            ddd.writeBytes(new byte[]{0, (byte) (data.length >> 8), (byte) data.length});
            ddd.writeBytes(data);
            // Every file except 0002, 0005, C100 and C108 is followed by a record with the same
            // id, type byte 1 and declared length 128, holding the stub's signature of the data's
            // SHA-1.
            if (id != 0x0002 && id != 0x0005 && id != 0xC100 && id != 0xC108) {
                ddd.writeBytes(new byte[]{(byte) (id >> 8), (byte) id, 1, 0, (byte) 128});
                ddd.writeBytes(CardReaderDevice.signature(CardReaderDevice.sha1(data)));
            }
        }
        return ddd.toByteArray();
    }

    @Test
    public void readCardDownloadsTheWholeCardEncryptedAndReportsIt() throws Exception {
        Map<Integer, byte[]> image = CardReaderDevice.readImage(IMAGE);
        attach();
        host.exec("SmartCardReader", "readCard", "[\"" + sha1(CARD_NUMBER) + "\"]");
        assertTrue(host.waitUntil(() -> complete.last() != null || error.last() != null, 20));

        // Same unwrapping as in TachoReaderTest: the message is JSON text quoted as a string, so
        // it is parsed twice.
        JSONObject result = new JSONObject(new JSONObject("{\"r\":" + complete.last().getMessage() + "}").getString("r"));
        assertEquals("driver-card", result.getString("type"));
        assertFalse(result.has("summary"));
        // fileName must equal the last path element of filePath.
        assertEquals(new File(result.getString("filePath")).getName(), result.getString("fileName"));
        assertTrue(Arrays.equals(expectedDdd(image), decrypt(result, keys.getPrivate())));

        assertEquals("\"100\"", progress.last().getMessage());
        // The application identification sizes the chunked reads: 300 + 4 activity bytes in two.
        List<String> log = card.log;
        // READ takes an offset plus a length, so 0+240 followed by 240+64 covers the 304 bytes: a
        // first chunk of 240 and then the 64 left over.
        int activity = log.indexOf("SELECT 0504");
        assertEquals(Arrays.asList("READ 0+240", "READ 240+64"), log.subList(activity + 1, activity + 3));
        // The init commands come first: the identification is read and the number checked.
        assertEquals(Arrays.asList("SELECT AID", "SELECT 0520", "READ 0+143", "SELECT 0002"), log.subList(0, 4));
        // The download time is written to the card (0E file, seconds since 1970, big-endian).
        byte[] downloaded = cardFiles.get(0x050E);
        // The first byte is masked to a long before the 24-bit shift, so a set top bit cannot
        // sign-extend into a negative value.
        long seconds = ((downloaded[0] & 0xFFL) << 24) | ((downloaded[1] & 0xFF) << 16) | ((downloaded[2] & 0xFF) << 8)
                | (downloaded[3] & 0xFF);
        // The written time must be within a minute of the test's own clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
    }

    @Test
    public void aDeviceOutsideTheFilterIsLeftAndAReaderWithoutInterruptEndpointReads() throws Exception {
        AppHost.Call ready = listen("device.ready");
        // A device with vendor 1234, product 5678 and no configurations is not a reader, so no
        // device.ready may follow.
        host.attachUsb(new UsbDevice.Builder("/dev/bus/usb/001/009", 1234, 5678, 0, 0, 0, "Maker", "Mouse", "1.0",
                new UsbConfiguration[0], "MOUSE-1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default()), new CardReaderDevice(Map.of()), true);
        assertNull(ready.last());
        UsbDevice reader = CardReaderDevice.usbDevice("/dev/bus/usb/001/002");
        UsbInterface ccid = reader.getInterface(0);
        // Cuts the CCID interface down to its first two endpoints, leaving the reader without an
        // interrupt endpoint. The read must still finish without an error.
        ccid.setEndpoints(new UsbEndpoint[]{ccid.getEndpoint(0), ccid.getEndpoint(1)});
        attach(reader);
        host.exec("SmartCardReader", "readCard", "[\"" + sha1(CARD_NUMBER) + "\"]");
        assertTrue(host.waitUntil(() -> complete.last() != null || error.last() != null, 20));
        assertNull(error.last());
    }

    @Test
    public void aWrongCardHashStopsAfterTheIdentification() throws Exception {
        attach();
        // The hash check fails right after the identification file is read, so file 0002 is never
        // selected.
        host.exec("SmartCardReader", "readCard", "[\"" + sha1("PL99999999999999") + "\"]");
        assertTrue(host.waitUntil(() -> error.last() != null, 20));
        assertEquals("\"{\\\"message\\\":\\\"invalid.card\\\"}\"", error.last().getMessage());
        assertFalse(card.log.contains("SELECT 0002"));
    }

    @Test
    public void readCardWithoutAReaderAndADetachAreReported() throws Exception {
        AppHost.Call detached = listen("device.detached");
        // With nothing attached, readCard fails within exec itself, so the error is there without
        // any wait.
        host.exec("SmartCardReader", "readCard", "[\"x\"]");
        assertEquals("\"{\\\"message\\\":\\\"device.not_found\\\"}\"", error.last().getMessage());
        attach();
        // Unplugging sends device.detached with OK status.
        host.detachUsb();
        assertEquals(PluginResult.Status.OK.ordinal(), detached.last().getStatus());
    }

    @Test
    public void theCardNumberMatchesAlsoWithoutItsLastTwoOrFourCharacters() throws Exception {
        // Drives the matching directly: start takes the expected hash, and onResponse gets card
        // data built from the number and three more values.
        UsbCardReader reader = new UsbCardReader(host.activity, null);
        CardData card = new CardData(new CardData.CardDataBuilder().append(CARD_NUMBER).append("A").append("B")
                .append("C"));
        // The full 16-character number matches, and so does the number cut by two or by four
        // characters. Cut by six, it does not match.
        for (String number : new String[]{CARD_NUMBER, "PL000012345678", "PL0000123456"}) {
            reader.start(sha1(number), null);
            reader.onResponse(card);
            assertTrue(number, reader.cardValid);
        }
        reader.start(sha1("PL00001234"), null);
        reader.onResponse(card);
        assertFalse(reader.cardValid);
        // The literal string null as the hash disables the check, so any card counts as valid.
        reader.start("null", null);
        reader.onResponse(card);
        assertTrue(reader.cardValid);
    }

    @Test
    public void theAnalysisEngineRefusesTheChallenge() {
        // Without authorization the analysis engine returns an empty result.
        assertEquals("", new TachyonLib().executeIfAuthorized("Dostepnosc", "<Analiza/>"));
    }
}
