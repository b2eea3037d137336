/*
 * Stand-in for outside code: the provider configuration permission of an obfuscated copy of a
 * crypto library. It hands on to Bouncy Castle's.
 */
package org.a.a.a.a;

public class b extends org.bouncycastle.jcajce.provider.config.ProviderConfigurationPermission {
    public b(String name, String actions) {
        super(name, actions);
    }
}
