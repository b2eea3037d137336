/*
 * Wraps raw key bytes as a JCE AES key spec and renders them as Base64, where the DEFAULT flag
 * adds line breaks, including a trailing newline.
 */
package com.eldatec.crypto.aes;

import android.util.Base64;

import javax.crypto.spec.SecretKeySpec;

public final class AesKey {

    private byte[] keyBytes;

    public AesKey(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public final SecretKeySpec toKeySpec() {
        return new SecretKeySpec(this.keyBytes, "AES");
    }

    @Override
    public final String toString() {
        return Base64.encodeToString(this.keyBytes, Base64.DEFAULT);
    }
}
