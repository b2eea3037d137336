package pl.brarevo.mobile;

import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts MainActivity and carries out a script of the user's line by line,
 * doing the page's part (cordova.exec) and the phone's part. Run with `./start <script-file>`
 * (README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            System.out.println("usage: ./start <script-file>");
            return;
        }
        // The app leaves cursors open; the platform's leak warnings would drown the output.
        dalvik.system.CloseGuard.setEnabled(false);
        AppHost host = new AppHost(System.out::println);
        host.realSecondsPerWait = 20;
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            System.out.println("> " + text);
            try {
                runLine(host, text);
            } catch (Exception e) {
                System.out.println("! line skipped: " + e);
            }
        }
        host.pump();
    }

    private static void runLine(AppHost host, String text) throws Exception {
        String[] words = text.split("\\s+");
        switch (words[0]) {
            case "exec": {
                String[] parts = text.split("\\s+", 4);
                String args = parts.length > 3 ? parts[3] : "[]";
                new JSONArray(args);
                host.exec(parts[1], parts[2], args);
                break;
            }
            case "grant": {
                Set<String> granted = null;
                if (words.length > 1) {
                    granted = new HashSet<>();
                    for (String name : Arrays.copyOfRange(words, 1, words.length)) {
                        granted.add(name.contains(".") ? name : "android.permission." + name);
                    }
                }
                host.answerPermissions(granted);
                break;
            }
            case "deny":
                host.answerPermissions(new HashSet<>());
                break;
            case "result":
                host.answerActivity("OK".equals(words[1]) ? Activity.RESULT_OK
                        : "CANCELED".equals(words[1]) ? Activity.RESULT_CANCELED : Integer.parseInt(words[1]));
                break;
            case "wait":
                host.waitSeconds(Double.parseDouble(words[1]));
                break;
            case "broadcast": {
                Intent intent = new Intent(words[1].contains(".") ? words[1] : "android.intent.action." + words[1]);
                for (String extra : Arrays.copyOfRange(words, 2, words.length)) {
                    String[] pair = extra.split("=", 2);
                    if ("true".equals(pair[1]) || "false".equals(pair[1])) {
                        intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
                    } else if (pair[1].matches("-?\\d+")) {
                        intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                    } else {
                        intent.putExtra(pair[0], pair[1]);
                    }
                }
                host.broadcast(intent);
                break;
            }
            case "fix":
                host.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        words.length > 3 ? Float.parseFloat(words[3]) : 0f,
                        words.length > 4 ? Float.parseFloat(words[4]) : 0f,
                        words.length > 5 ? Float.parseFloat(words[5]) : 5f, System.currentTimeMillis());
                break;
            case "network":
                if (!Arrays.asList("wifi", "mobile", "roaming", "none").contains(words[1])) {
                    throw new IllegalArgumentException("network wifi|mobile|roaming|none");
                }
                host.network(words[1]);
                break;
            case "db": {
                String[] parts = text.split("\\s+", 4);
                if ("create".equals(parts[1])) {
                    host.createDatabase(parts[2]);
                } else if ("query".equals(parts[1])) {
                    host.query(parts[2], parts[3]);
                } else {
                    throw new IllegalArgumentException("db create <name> | db query <name> <SQL>");
                }
                break;
            }
            case "notification":
                host.tapNotificationAction(text.substring(text.indexOf(' ') + 1).trim());
                break;
            case "tap":
                host.tap(text.substring(text.indexOf(' ') + 1).trim());
                break;
            case "longpress":
                host.longPress(words[1]);
                break;
            case "drag":
                host.drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "screen":
                host.screen(words[1]);
                break;
            case "usb":
                if ("attach".equals(words[1]) && "reader".equals(words[2])) {
                    host.attachUsb(stubs.CardReaderDevice.usbDevice("/dev/bus/usb/001/002"),
                            new stubs.CardReaderDevice(stubs.CardReaderDevice.readImage(Paths.get(words[3]))),
                            words.length > 4 && "granted".equals(words[4]));
                } else if ("attach".equals(words[1]) && "tacho".equals(words[2])) {
                    host.attachUsb(stubs.TachoAdapterDevice.usbDevice("/dev/bus/usb/001/003"),
                            new stubs.TachoAdapterDevice(words.length > 3 ? Paths.get(words[3]) : null), true);
                } else if ("detach".equals(words[1])) {
                    host.detachUsb();
                } else {
                    throw new IllegalArgumentException("usb attach reader <card image> [granted] | usb attach tacho [<image>] | usb detach");
                }
                break;
            case "bluetooth":
                if ("on".equals(words[1]) || "off".equals(words[1])) {
                    host.bluetoothPower("on".equals(words[1]));
                } else if ("device".equals(words[1])) {
                    host.bluetoothDevice(words[2], words.length > 3 && "bonded".equals(words[3]));
                } else if ("bond".equals(words[1])) {
                    host.bluetoothBond(words[2], "ok".equals(words[3]));
                } else if ("acl-disconnect".equals(words[1])) {
                    host.bluetoothAclDisconnect(words[2]);
                } else {
                    throw new IllegalArgumentException("bluetooth on|off | device <name> [bonded] | bond <name> ok|fail"
                            + " | acl-disconnect <name>");
                }
                break;
            case "copy": {
                String files = text.substring(4).trim();
                int cut = files.lastIndexOf(' ');
                host.copy(files.substring(0, cut).trim(), files.substring(cut + 1));
                break;
            }
            case "restart":
                host.restart();
                break;
            default:
                throw new IllegalArgumentException("unknown line '" + words[0] + "'");
        }
    }
}
