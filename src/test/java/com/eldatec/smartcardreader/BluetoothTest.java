/*
 * Drives the SmartCardReader plugin's Bluetooth actions through AppHost and checks the events the
 * plugin reports to the page. setUp registers one listener call per event name and maps each
 * call's number back to that name. Every AppHost output line that starts with a mapped call number
 * becomes an "event message" string, so tests can compare plain lists. Each test stages adapter
 * power, bonded or discoverable devices, prompt answers, bonding outcomes and link drops, and then
 * asserts the order of the events.
 */
package com.eldatec.smartcardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import pl.brarevo.mobile.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final List<String> events = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        java.util.Map<String, String> names = new java.util.HashMap<>();
        // AppHost prints each result as "#number STATUS message", with " (kept)" appended while
        // the callback stays open. Splitting into at most three parts keeps the message whole, and
        // stripping the suffix lets kept and final results compare alike.
        host = new AppHost(line -> {
            String[] parts = line.split(" ", 3);
            if (names.containsKey(parts[0])) {
                events.add(names.get(parts[0]) + " " + parts[2].replace(" (kept)", ""));
            }
        });
        for (String event : new String[]{"bt.connection.status", "bt.connection.fail", "bt.device.found",
                "bt.discovering.start", "device.detached"}) {
            // A call's number is only known once exec returns, so a result a listener sends during
            // its own exec is not recorded. Only the events that come later are recorded.
            names.put("#" + host.exec("SmartCardReader", "setEventListener", "[\"" + event + "\"]").number, event);
        }
    }

    private Intent lastStarted() {
        return host.startedActivities.get(host.startedActivities.size() - 1);
    }

    @Test
    public void oneBondedDeviceConnectsDirectlyAfterTheEnablePromptAndPermission() throws Exception {
        // With Bluetooth off, init first asks to enable it. No event may arrive until the
        // permission prompt is answered too, and only then does the connection attempt run,
        // without any discovery.
        host.bluetoothPower(false);
        host.bluetoothDevice("TachoBlue-01", true);
        host.bluetoothDevice("Headset", true);
        host.exec("SmartCardReader", "tachoBlueInit", "[]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, lastStarted().getAction());
        host.answerActivity(Activity.RESULT_OK);
        assertTrue(events.isEmpty());
        host.answerPermissions(null);
        host.waitSeconds(1);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The blanked RFCOMM service id makes the connection fail, as expected here.
        assertEquals(List.of("bt.connection.status \"tacho.bt_device.status.connecting\"", "bt.connection.fail \"\""),
                events);
    }

    @Test
    public void withoutOneBondedDeviceDiscoveryFindsItAndItIsBondedByName() throws Exception {
        // Location is granted before init, so init can report discovering, the discovery start and
        // the found device before it returns, with no prompt answered.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        host.bluetoothPower(true);
        host.bluetoothDevice("TachoBlue-07", false);
        host.bluetoothDevice("Headset", false);
        host.exec("SmartCardReader", "tachoBlueInit", "[]");
        assertEquals(List.of("bt.connection.status \"tacho.bt_device.status.discovering\"", "bt.discovering.start \"\"",
                "bt.device.found \"TachoBlue-07\""), events);
        events.clear();
        host.exec("SmartCardReader", "connectToBtDevice", "[\"TachoBlue-07\"]");
        assertEquals(List.of("bt.connection.status \"tacho.bt_device.status.bonding\""), events);
        // A failed bond reports a failure at once. A later successful bond still ends in a
        // failure, because the connection attempt after it fails here.
        host.bluetoothBond("TachoBlue-07", false);
        assertEquals("bt.connection.fail \"\"", events.get(events.size() - 1));
        host.bluetoothBond("TachoBlue-07", true);
        host.waitSeconds(1);
        assertEquals("bt.connection.fail \"\"", events.get(events.size() - 1));

        events.clear();
        // A dropped link reports the detach first and then a connection failure.
        host.bluetoothAclDisconnect("TachoBlue-07");
        assertEquals(List.of("device.detached \"\"", "bt.connection.fail \"\""), events);
    }

    @Test
    public void withoutBluetoothHardwareTheBluetoothActionsDoNothing() throws Exception {
        // The adapter now reports no Bluetooth support, and every Bluetooth action, including a
        // connect by name, must return without starting any activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AppHost phone = new AppHost(line -> { });
        for (String action : new String[]{"tachoBlueInit", "tachoBlueRescan", "tachoBlueStop"}) {
            phone.exec("SmartCardReader", action, "[]");
        }
        phone.exec("SmartCardReader", "connectToBtDevice", "[\"TachoBlue-01\"]");
        assertTrue(phone.startedActivities.isEmpty());
    }

    @Test
    public void aStopWhileAPromptIsOpenEndsTheConnection() throws Exception {
        host.bluetoothPower(false);
        host.bluetoothDevice("TachoBlue-01", true);
        host.exec("SmartCardReader", "tachoBlueInit", "[]");
        // Stop arrives while the enable prompt is still unanswered. Answering it afterwards must
        // start nothing more, request no permission and send no event.
        host.exec("SmartCardReader", "tachoBlueStop", "[]");
        int started = host.startedActivities.size();
        host.answerActivity(Activity.RESULT_OK);
        assertEquals(started, host.startedActivities.size());
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        assertTrue(events.isEmpty());
    }
}
