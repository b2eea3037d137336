/*
 * Writes a byte buffer to a file encrypted with AES/CBC under a key from AesKeyProvider. It then
 * RSA-encrypts that key's Base64 text and the cipher's Base64 IV with a caller-supplied public key
 * and stores the results in the two public fields. Decrypting the file needs both fields.
 */
package com.eldatec.smartcardreader;

import android.util.Base64;

import com.eldatec.crypto.aes.AesCipher;
import com.eldatec.crypto.aes.AesKey;
import com.eldatec.crypto.aes.AesKeyProvider;
import com.eldatec.crypto.rsa.RsaEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class EncryptedFileExporter {

    public String encryptedKey, encryptedIv;

    public final void writeEncrypted(ByteArrayOutputStream data, File dest, String publicKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {


        AesKey key = AesKeyProvider.getKey();
        AesCipher aesCipher = new AesCipher();
        aesCipher.cipher.init(Cipher.ENCRYPT_MODE, key.toKeySpec());
        // Closing the CipherOutputStream runs doFinal, which writes the last padded block. The IV
        // that init generated, since none was given, is read only after that; if any step throws,
        // the fields keep their earlier values.
        try (CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(dest), aesCipher.cipher)) {
            cos.write(data.toByteArray());
        }

        String iv = Base64.encodeToString(aesCipher.cipher.getIV(), Base64.DEFAULT);
        this.encryptedKey = RsaEncryptor.encrypt(key.toString(), publicKey);
        this.encryptedIv = RsaEncryptor.encrypt(iv, publicKey);
    }
}
