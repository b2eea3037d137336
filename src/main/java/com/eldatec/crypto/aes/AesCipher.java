/*
 * Holds an uninitialised AES/CBC/PKCS5Padding cipher that callers must init before use, plus a
 * helper that copies one stream to another in 1024-byte chunks until end of input, leaving both
 * streams open.
 */
package com.eldatec.crypto.aes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class AesCipher {

    public Cipher cipher;

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
