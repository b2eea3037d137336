package org.a.b.a;

import java.security.Permission;

final class b implements org.a.a.a.a.a {
    /**
     * Built once when the class loads and shared by every instance.
     */
    private static Permission a = new org.a.a.a.a.b("BC",
                "threadLocalEcImplicitlyCa");
    private static Permission b = new org.a.a.a.a.b("BC", "ecImplicitlyCa");
    private static Permission c = new org.a.a.a.a.b("BC",
                "threadLocalDhDefaultParams");
    private static Permission d = new org.a.a.a.a.b("BC", "DhDefaultParams");
    /**
     * Each thread sees its own value in these slots.
     */
    private ThreadLocal e = new ThreadLocal();
    private ThreadLocal f = new ThreadLocal();
}
