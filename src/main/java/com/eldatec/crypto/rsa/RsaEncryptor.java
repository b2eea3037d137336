/*
 * Encrypts a string with an RSA public key given as Base64 of an X.509 encoded key, using PKCS#1
 * v1.5 padding, and returns the ciphertext as Base64 with line breaks.
 */
package com.eldatec.crypto.rsa;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class RsaEncryptor {

    /**
     * The input must fit in one RSA block, which with PKCS#1 padding is the modulus length in
     * bytes minus 11. For example, a 2048-bit key gives 256 - 11 = 245 bytes. The string becomes
     * bytes in the platform default charset.
     */
    public static String encrypt(String data, String key) throws NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        Security.addProvider(new BouncyCastleProvider());
        byte[] encoded = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);


        // Get an instance of the Cipher for RSA encryption/decryption
        Cipher c = Cipher.getInstance("RSA/None/PKCS1Padding");

        // Initiate the Cipher, telling it that it is going to Encrypt, giving it the public key
        c.init(Cipher.ENCRYPT_MODE, pubKey);

        // Encrypt
        byte[] encryptedBytes = c.doFinal(data.getBytes());
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }
}
