/*
 * Generates a fresh 32-byte AES key on every call from one shared SecureRandom, wrapping the new
 * bytes in a new AesKey rather than reusing one.
 */
package com.eldatec.crypto.aes;

import java.security.SecureRandom;

/**
 * Hands out AES keys for file encryption.
 */
public final class AesKeyProvider {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A fresh random 256-bit key on every call.
     */
    public static AesKey getKey() {
        byte[] keyBytes = new byte[32];
        random.nextBytes(keyBytes);
        return new AesKey(keyBytes);
    }
}
