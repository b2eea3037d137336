/*
 * Mutable holder for one byte in a public field, with no methods.
 */
package pl.brarevo.cardreader.protocol;

public final class CardTag {
    public byte value;
}
