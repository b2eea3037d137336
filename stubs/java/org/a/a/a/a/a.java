/*
 * Stand-in for outside code: the provider configuration type of an obfuscated copy of a crypto
 * library (org.a.b.a.b implements it).
 */
package org.a.a.a.a;

/**
 * Declares no members.
 */
public interface a {
}
