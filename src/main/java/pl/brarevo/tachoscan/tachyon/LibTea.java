/*
 * Loads the native tea library once per class load and declares its encrypt call.
 */
package pl.brarevo.tachoscan.tachyon;

public class LibTea {

    static {
        try {
            System.loadLibrary("tea");
        } catch (UnsatisfiedLinkError ulerr) {
            // ignored
        }
    }

    public native long[] encrypt(long[] message, int key);
}
