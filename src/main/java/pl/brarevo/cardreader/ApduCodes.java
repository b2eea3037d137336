/*
 * Holds the fixed byte sequences used to build reader commands, together with a small mutable
 * table of integer settings. CMD_6F is the 10-byte header template that CommandFrames copies at
 * the start of every frame, and the two-byte constants are exported as they are. getInstance hands
 * out one lazily created shared instance, so a setValue made through it is seen by every later
 * getValue on that instance.
 */
package pl.brarevo.cardreader;

import java.util.HashMap;
import java.util.Map;

public final class ApduCodes {
    public static final byte[] CMD_6F = {0x6F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static final byte[] CMD_80 = {(byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] CMD_80_86 = {(byte) 0x80, (byte) 0x86};
    public static final byte[] CMD_80_84 = {(byte) 0x80, (byte) 0x84};
    public static final byte[] CMD_80_83 = {(byte) 0x80, (byte) 0x83};
    public static final byte[] CMD_80_82 = {(byte) 0x80, (byte) 0x82};
    public static final byte[] CMD_80_81 = {(byte) 0x80, (byte) 0x81};
    public static final byte[] CMD_80_80 = {(byte) 0x80, (byte) 0x80};

    public static final byte[] CMD_02 = {0x00, 0x02};

    public static final byte[] CMD_05 = {0x00, 0x05};
    public static final byte[] CMD_05_01 = {0x05, 0x01};

    public static final byte[] CMD_C1 = {(byte) 0xC1, 0x00};
    public static final byte[] CMD_C1_08 = {(byte) 0xC1, 0x08};

    public static final byte[] CMD_05_20 = {0x05, 0x20};
    public static final byte[] CMD_05_0E = {0x05, 0x0E};
    public static final byte[] CMD_05_21 = {0x05, 0x21};
    public static final byte[] CMD_05_02 = {0x05, 0x02};
    public static final byte[] CMD_05_03 = {0x05, 0x03};
    public static final byte[] CMD_05_04 = {0x05, 0x04};
    public static final byte[] CMD_05_05 = {0x05, 0x05};
    public static final byte[] CMD_05_06 = {0x05, 0x06};
    public static final byte[] CMD_05_07 = {0x05, 0x07};
    public static final byte[] CMD_05_08 = {0x05, 0x08};
    public static final byte[] CMD_05_22 = {0x05, 0x22};

    private static ApduCodes instance = null;

    private Map<Integer, Integer> valueMap;

    /**
     * Starts the table with one entry, 6 mapped to 280. Because the constructor is public,
     * separately created instances keep their own tables.
     */
    public ApduCodes() {
        valueMap = new HashMap<Integer, Integer>();
        valueMap.put(6, 280);
    }

    /**
     * Synchronized, so concurrent first calls still create only one shared instance.
     */
    public static synchronized ApduCodes getInstance() {
        if (instance == null) {
            instance = new ApduCodes();
        }
        return instance;
    }


    /**
     * The stored Integer is unboxed, so asking for an index that was never set throws
     * NullPointerException rather than returning 0.
     */
    public final int getValue(int idx) {
        return valueMap.get(idx);
    }

    public final void setValue(int idx, int val) {
        valueMap.put(idx, val);
    }
}
