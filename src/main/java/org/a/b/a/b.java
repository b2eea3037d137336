/*
 * Holds four BouncyCastle configuration permissions for the "BC" provider, covering thread-local
 * and global implicit EC CA and default DH parameter settings, together with two per-thread
 * storage slots.
 */
package org.a.b.a;

import java.security.Permission;

import org.bouncycastle.jcajce.provider.config.ProviderConfigurationPermission;

final class b implements org.a.a.a.a.a {
    private static Permission a = new ProviderConfigurationPermission("BC",
                "threadLocalEcImplicitlyCa");
    private static Permission b = new ProviderConfigurationPermission("BC", "ecImplicitlyCa");
    private static Permission c = new ProviderConfigurationPermission("BC",
                "threadLocalDhDefaultParams");
    private static Permission d = new ProviderConfigurationPermission("BC", "DhDefaultParams");
    private ThreadLocal e = new ThreadLocal();
    private ThreadLocal f = new ThreadLocal();
}
