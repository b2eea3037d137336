package com.eldatec.smartcardreader.device;

/**
 * Represents a device to listen for, as listed in device_filter.xml.
 */
public final class DeviceEntry {
    /**
     * The vendor ID.
     */
    public int vendorId;

    /**
     * The product ID.
     */
    public int productId;

    /**
     * The type of the device group the device belongs to.
     */
    public String type;

    /**
     * Create a new device entry.
     */
    public DeviceEntry(String vendorId, String productId, String type) {
        // Both IDs are parsed as decimal, so a non-numeric or missing attribute throws
        // NumberFormatException out of the constructor.
        this.vendorId = Integer.parseInt(vendorId);
        this.productId = Integer.parseInt(productId);
        this.type = type;
    }

    /**
     * Connection types.
     */
    public enum ConnectionType {
        BLUETOOTH(true),

        CARD_READER(false),

        USB_ACCESSORY(true),

        USB_DEVICE(true);

        /**
         * True for every connection type except CARD_READER.
         */
        public final boolean hostSide;

        /**
         * Set flag.
         */
        ConnectionType(boolean host) {
            hostSide = host;
        }
    }

}
