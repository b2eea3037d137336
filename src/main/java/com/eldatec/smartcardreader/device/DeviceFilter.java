/*
 * Loads the device_filter.xml resource, which is looked up by name at runtime, and pull-parses it
 * into a list of vendor/product entries. Each usb-device element becomes an entry tagged with the
 * type attribute of the most recent device-group element before it. getGroupType then finds a
 * connected UsbDevice's group by matching both IDs. Parse and IO errors are printed and keep the
 * entries read so far. The parser is closed in every case.
 */
package com.eldatec.smartcardreader.device;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper for the device_filter.xml file.
 */
public final class DeviceFilter {

    private ArrayList<DeviceEntry> entries = new ArrayList<DeviceEntry>();

    public DeviceFilter(Activity activity) {
        int filterId = activity.getResources().getIdentifier("device_filter", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(filterId);

        try
        {
            int eventType = xml.getEventType();
            // A usb-device that appears before any device-group gets this empty type.
            String type = "";
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String element = xml.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        if (element.equalsIgnoreCase("device-group"))
                        {
                            // Stays in effect for every following usb-device until the next
                            // device-group replaces it.
                            type = xml.getAttributeValue(null, "type");
                        }
                        if (element.equalsIgnoreCase("usb-device"))
                        {
                            // DeviceEntry parses both IDs with Integer.parseInt, so they must be
                            // decimal. A missing or non-numeric ID throws NumberFormatException,
                            // which none of the catches below handle.
                            entries.add(new DeviceEntry(
                                    xml.getAttributeValue(null, "vendor-id"),
                                    xml.getAttributeValue(null, "product-id"),
                                    type));
                        }
                        break;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xml.close();
        }
    }

    /**
     * Returns the "type" attribute associated with a specific {@link UsbDevice}.
     */
    public String getGroupType(UsbDevice device) {
        // The first matching entry wins, so a device listed twice takes the earlier group's type;
        // no match returns null.
        for (DeviceEntry entry: entries) {
            if (entry.vendorId == device.getVendorId()
                    && entry.productId == device.getProductId()) {
                return entry.type;
            }
        }
        return null;
    }
}
