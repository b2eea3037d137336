/*
 * Stand-in for outside code: the security provider ("BC") of an obfuscated copy of a crypto
 * library. Every service is handed on to Bouncy Castle's provider.
 */
package org.a.b.a;

import java.security.Provider;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class a extends Provider {
    private final Provider provider = new BouncyCastleProvider();

    public a() {
        super("BC", "1.0", "Bouncy Castle");
    }

    @Override
    public Service getService(String type, String algorithm) {
        return provider.getService(type, algorithm);
    }

    @Override
    public Set<Service> getServices() {
        return provider.getServices();
    }
}
