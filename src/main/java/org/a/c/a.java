/*
 * Resolves the platform line separator once when the class loads and provides an ASCII-only
 * lowercase conversion.
 */
package org.a.c;

import java.security.AccessController;
import java.security.PrivilegedAction;

public final class a {
    private static String a;

    static {
        String separator;
        try {
            // If the property cannot be read, the separator falls back to String.format("%n"), and
            // then to "\n".
            separator = (String) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public final Object run() {
                    return System.getProperty("line.separator");
                }
            });
        } catch (Exception ex) {
            try {
                separator = String.format("%n");
            } catch (Exception ex2) {
                separator = "\n";
            }
        }
        a = separator;
    }

    /**
     * Only 'A' to 'Z' (65 to 90) are shifted by 32 to lowercase, so "AbC" becomes "abc" and
     * non-ASCII letters are left untouched. When nothing changes, the same String instance is
     * returned.
     */
    public static String a(String str) {
        char[] chars = str.toCharArray();
        boolean changed = false;

        int idx = 0;
        while (idx != chars.length) {
            char c = chars[idx];
            if (65 <= c && 90 >= c) {
                changed = true;
                chars[idx] = (char)(c - 65 + 97);
            }
            idx += 1;
        }
        if (changed) {
            return new String(chars);
        }
        return str;
    }
}
