package pl.brarevo.mobile.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.brarevo.mobile.AppHost;
import pl.brarevo.mobile.geo.storage.ConfigStore;
import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class GeoTrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private AppHost host;
    private UploadServer server;
    private File uploads;

    @Before
    public void setUp() throws Exception {
        uploads = folder.newFolder();
        server = new UploadServer(0, uploads, new PrintStream(serverLog, true)).start();
        host = new AppHost(line -> { });
        host.createDatabase("tracker.db");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String config(boolean wifi, boolean mobile) {
        String url = "http://127.0.0.1:" + server.port();
        return "[\"" + url + "/drivers/%d/positions\",\"" + url + "/logs\",\"Bearer T0K3N\","
                + "\"[{\\\"name\\\":\\\"DeviceId\\\",\\\"value\\\":\\\"dev-1\\\"}]\",\"tracker.db\",42,\"WX 1\","
                + "\"UTC\",3600000,300000," + wifi + "," + mobile + ",false,\"{\\\"pause\\\":\\\"Pauza\\\"}\"]";
    }

    private void startService() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(message("service started"), host.exec("GeoTracker", "setConfig", config(true, false)).last().getMessage());
    }

    private static String message(String text) {
        return JSONObject.quote("{\"isNotify\":false,\"message\":\"" + text + "\"}");
    }

    private AppHost.Call action(String action) {
        return host.exec("GeoTracker", "setAction", "[\"" + action + "\"]");
    }

    private void fix(double latitude, double longitude) {
        host.fix(latitude, longitude, 10, 90, 4, System.currentTimeMillis());
    }

    private List<Map<String, String>> rows() {
        return host.query("tracker.db", "SELECT * FROM geo_tracker_logs ORDER BY id");
    }

    private void insert(int driverId, String type, int isDraft, int isSent, long timestamp, double latitude) {
        host.query("tracker.db", "INSERT INTO geo_tracker_logs (driver_id, type, is_draft, is_sent, timestamp, latitude,"
                + " longitude) VALUES (" + driverId + ", '" + type + "', " + isDraft + ", " + isSent + ", " + timestamp
                + ", " + latitude + ", 20)");
    }

    private String notificationText() {
        android.app.Notification shown = host.notifications().get(101);
        if (shown == null) {
            return null;
        }
        return shown.actions == null ? "" : String.valueOf(shown.actions[0].title);
    }

    @Test
    public void setConfigAsksForLocationThenStartsTheServiceWithTheStoredConfig() throws Exception {
        AppHost.Call denied = host.exec("GeoTracker", "setConfig", config(true, false));
        host.answerPermissions(new java.util.HashSet<>());
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.last().getStatus());
        assertEquals("\"geo_tracker.error.permission_denied\"", denied.last().getMessage());
        assertNull(host.runningService(GeoTrackerService.class));

        AppHost.Call call = host.exec("GeoTracker", "setConfig", config(true, false));
        assertNull(call.last());
        host.answerPermissions(null);
        assertEquals(message("service started"), call.last().getMessage());
        assertNotNull(host.runningService(GeoTrackerService.class));
        assertEquals("tracker.db", new ConfigStore(host.app).load().dbName);
    }

    @Test
    public void requestLocationPermissionStartsTheServiceFromTheStoredConfigOnGrant() throws Exception {
        host.exec("GeoTracker", "setConfig", config(true, false));
        host.answerPermissions(new java.util.HashSet<>());
        AppHost.Call call = host.exec("GeoTracker", "requestLocationPermission", "[]");
        host.answerPermissions(null);
        assertEquals(message("service started"), call.last().getMessage());
        assertNotNull(host.runningService(GeoTrackerService.class));
    }

    @Test
    public void aConfigNamingADatabaseThatCannotBeOpenedLeavesNoClosedDatabaseBehind() {
        startService();
        host.exec("GeoTracker", "setConfig", config(true, false).replace("tracker.db", "missing.db"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), action("start").last().getStatus());
    }

    @Test
    public void setActionBeforeAnyConfigReportsServiceNotStarted() {
        assertEquals("\"service not started\"", action("start").last().getMessage());
        assertEquals("\"service not started\"", host.exec("GeoTracker", "clearArchivalLogs", "[]").last().getMessage());
    }

    @Test
    public void startAndEndStoreRowsFilledFromFixesAndShowTheNotification() {
        startService();
        AppHost.Call start = action("start");
        assertEquals(JSONObject.quote("{\"isNotify\":true,\"message\":\"1\"}"), start.last().getMessage());
        assertTrue(start.last().getKeepCallback());
        assertEquals("Pauza", notificationText());
        assertEquals("1", rows().get(0).get("is_draft"));

        fix(52.25, 21.0);
        assertEquals(JSONObject.quote("{\"isNotify\":false,\"message\":\"1\"}"), start.last().getMessage());
        Map<String, String> row = rows().get(0);
        assertEquals("0", row.get("is_draft"));
        assertEquals("52.25", row.get("latitude"));
        assertEquals("36", row.get("speed"));
        assertEquals("WX 1", row.get("registration_number"));

        action("end");
        assertNull(notificationText());
        fix(52.5, 21.0);
        assertEquals("end", rows().get(1).get("type"));
        assertEquals("52.5", rows().get(1).get("latitude"));
    }

    @Test
    public void actionsFollowTheTripRules() {
        startService();
        assertEquals("\"action not allowed\"", action("pause").last().getMessage());
        assertEquals("\"action not allowed\"", action("resume").last().getMessage());
        action("start");
        fix(52.0, 21.0);
        assertEquals("\"action not allowed\"", action("start").last().getMessage());
        assertEquals("\"action not allowed\"", action("resume").last().getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), action("pause").last().getStatus());
        assertEquals("\"action not allowed\"", action("pause").last().getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), action("resume").last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), action("pause").last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), action("end").last().getStatus());
        assertEquals("\"action not allowed\"", action("end").last().getMessage());
        assertEquals("\"action not allowed\"", action("pause").last().getMessage());
    }

    @Test
    public void anEndRightAfterAnUnfilledStartRemovesTheEmptyTrack() {
        startService();
        AppHost.Call start = action("start");
        AppHost.Call end = action("end");
        assertEquals(JSONObject.quote("{\"isNotify\":false,\"message\":\"\"}"), end.last().getMessage());
        assertEquals(JSONObject.quote("{\"isNotify\":false,\"message\":\"1\"}"), start.last().getMessage());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aPauseWithoutFixTakesThePreviousPositionAfter30Seconds() throws Exception {
        startService();
        action("start");
        fix(52.0, 21.0);
        AppHost.Call pause = action("pause");
        host.waitSeconds(29);
        assertEquals("1", rows().get(1).get("is_draft"));
        host.waitSeconds(2);
        Map<String, String> row = rows().get(1);
        assertEquals("0", row.get("is_draft"));
        assertEquals("52", row.get("latitude"));
        assertEquals("-1", row.get("gps_delay"));
        assertEquals(JSONObject.quote("{\"isNotify\":false,\"message\":\"2\"}"), pause.last().getMessage());
    }

    @Test
    public void unsentRowsAreUploadedAndMarkedSent() throws Exception {
        startService();
        action("start");
        fix(52.0, 21.0);
        host.waitSeconds(2);
        assertEquals("1", rows().get(0).get("is_sent"));
        JSONObject body = new JSONObject(new String(Files.readAllBytes(new File(uploads, "positions-1.json").toPath())));
        JSONObject position = body.getJSONArray("positions").getJSONObject(0);
        assertEquals(1, position.getLong("sourceId"));
        assertEquals("start", position.getString("type"));
        String log = serverLog.toString();
        assertTrue(log, log.contains("POST /drivers/42/positions"));
        assertTrue(log, log.contains("Authorization: Bearer T0K3N"));
        assertTrue(log, log.contains("Deviceid: dev-1"));
    }

    @Test
    public void uploadsGoInBatchesOfAtMost100RowsOfOneDriver() throws Exception {
        for (int i = 0; i < 120; i++) {
            insert(42, "broadcast", 0, 0, 2000 + i, 52.0);
        }
        insert(7, "broadcast", 0, 0, 1000, 50.0);
        startService();
        action("start");
        fix(52.0, 21.0);
        host.waitSeconds(2);
        host.waitSeconds(301);
        host.waitSeconds(301);
        assertEquals(1, new JSONObject(read("positions-1.json")).getJSONArray("positions").length());
        JSONArray second = new JSONObject(read("positions-2.json")).getJSONArray("positions");
        assertEquals(100, second.length());
        assertEquals(1, second.getJSONObject(0).getLong("sourceId"));
        assertEquals(21, new JSONObject(read("positions-3.json")).getJSONArray("positions").length());
        assertTrue(serverLog.toString().contains("POST /drivers/7/positions"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(uploads, name).toPath()));
    }

    @Test
    public void theConnectionPolicyHoldsUploadsBack() throws Exception {
        startService();
        host.network("mobile");
        action("start");
        fix(52.0, 21.0);
        host.waitSeconds(2);
        assertEquals("0", rows().get(0).get("is_sent"));

        host.exec("GeoTracker", "setConnectionPermissions", "[true, true, false]");
        host.waitSeconds(2);
        assertEquals("1", rows().get(0).get("is_sent"));
    }

    @Test
    public void networkCheckerAllowsWhatThePolicySays() {
        NetworkChecker checker = new NetworkChecker(host.app);
        host.network("wifi");
        assertTrue(checker.isConnectionAllowed());
        checker.applyPolicy(new ConnectionPolicy(false, false, false));
        assertEquals(false, checker.isConnectionAllowed());
        host.network("mobile");
        checker.applyPolicy(new ConnectionPolicy(true, true, false));
        assertTrue(checker.isConnectionAllowed());
        host.network("roaming");
        assertEquals(false, checker.isConnectionAllowed());
        checker.applyPolicy(new ConnectionPolicy(true, true, true));
        assertTrue(checker.isConnectionAllowed());
        host.network("none");
        assertEquals(false, checker.isConnectionAllowed());
    }

    @Test
    public void pauseAndResumeFromTheNotificationReachTheListener() throws Exception {
        AppHost.Call listener = host.exec("GeoTracker", "setNotificationActionListener", "[]");
        startService();
        action("start");
        fix(52.0, 21.0);
        host.tapNotificationAction("Pauza");
        assertEquals("\"pause\"", listener.last().getMessage());
        assertTrue(listener.last().getKeepCallback());
        assertEquals("resume", notificationText());
        host.tapNotificationAction("resume");
        assertEquals("\"resume\"", listener.last().getMessage());
        assertEquals(Arrays.asList("start", "pause", "resume"), types());

        host.exec("GeoTracker", "removeNotificationActionListener", "[]");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), listener.last().getStatus());
    }

    private List<String> types() {
        return rows().stream().map(row -> row.get("type")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void sendAppLogsUploadsTheAppsLogFilesAsAZip() throws Exception {
        startService();
        AppHost.Call call = host.exec("GeoTracker", "sendAppLogs", "[]");
        host.waitSeconds(1);
        assertEquals(PluginResult.Status.OK.ordinal(), call.last().getStatus());
        File[] zips = uploads.listFiles((dir, name) -> name.endsWith("logs.zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("log.log")));
        }
        assertTrue(serverLog.toString().contains("field type = mobile-app-log"));
    }

    @Test
    public void clearArchivalLogsDeletesOnlySentRowsOlderThan28Days() {
        long old = System.currentTimeMillis() - 29L * 24 * 3600 * 1000;
        insert(42, "ping", 0, 1, old, 52.0);
        insert(42, "ping", 0, 0, old, 52.0);
        insert(42, "ping", 0, 1, System.currentTimeMillis(), 52.0);
        startService();
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("GeoTracker", "clearArchivalLogs", "[]").last().getStatus());
        assertEquals(Arrays.asList("2", "3"), rows().stream().map(row -> row.get("id")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void initAfterARestartRestoresTheServiceAndItsState() throws Exception {
        startService();
        action("start");
        fix(52.0, 21.0);
        host.restart();
        assertNull(host.runningService(GeoTrackerService.class));
        assertEquals(message("service started"), host.exec("GeoTracker", "init", "[]").last().getMessage());
        assertNotNull(host.runningService(GeoTrackerService.class));
        assertEquals("Pauza", notificationText());
        assertEquals(PluginResult.Status.OK.ordinal(), action("pause").last().getStatus());
    }

    @Test
    public void aClosedActivityLeavesTheServicesListeners() {
        startService();
        GeoTrackerService service = host.runningService(GeoTrackerService.class);
        host.webView.handleDestroy();
        assertTrue(service.listeners.isEmpty());
    }

    @Test
    public void aFixForARowAlreadyFilledKeepsThePendingNoteForTheNextRow() throws Exception {
        startService();
        action("start");
        fix(52.0, 21.0);
        action("pause");
        host.waitSeconds(31);
        host.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        fix(52.1, 21.0);
        action("resume");
        fix(52.2, 21.0);
        assertEquals("1_airplane_mode", rows().get(2).get("extras"));
    }

    @Test
    public void bootRestoresTheServiceAndAirplaneModeIsNotedInTheNextRow() throws Exception {
        startService();
        action("start");
        fix(52.0, 21.0);
        host.restart();
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(host.runningService(GeoTrackerService.class));
        assertEquals("Pauza", notificationText());
        host.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        action("end");
        fix(52.5, 21.0);
        assertEquals("1_boot, 2_airplane_mode", sorted(rows().get(1).get("extras")));
    }

    private static String sorted(String extras) {
        String[] parts = extras.split(", ");
        Arrays.sort(parts);
        return String.join(", ", parts);
    }

    @Test
    public void draftsLeftFromAnEarlierRunAreResolvedOnTheFirstConfig() {
        insert(1, "start", 1, 0, 0, 0);
        insert(1, "pause", 1, 0, 0, 0);
        insert(1, "end", 1, 0, 0, 0);
        insert(2, "pause", 1, 0, 0, 0);
        insert(2, "resume", 1, 0, 0, 0);
        insert(3, "ping", 0, 1, 5000, 49.5);
        insert(3, "end", 1, 0, 0, 0);
        insert(4, "start", 1, 0, 0, 0);
        startService();
        // Complete trip (driver 1) and pause pair (driver 2) removed; driver 3's lone end took the
        // last sent position; driver 4's start waits for GPS.
        List<Map<String, String>> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("0", rows.get(1).get("is_draft"));
        assertEquals("49.5", rows.get(1).get("latitude"));
        assertEquals("1", rows.get(2).get("is_draft"));
        fix(51.0, 21.0);
        assertEquals("51", rows().get(2).get("latitude"));
    }

    @Test
    public void theConfigStoreKeepsEveryField() throws Exception {
        ConfigStore store = new ConfigStore(host.app);
        assertNull(store.load());
        store.save(new RequestData("u/%d", "logs", "token", new JSONArray("[{\"name\":\"a\",\"value\":\"b\"}]"), "db",
                7, "REG", "UTC", 60000, 30000, new ConnectionPolicy(false, true, true), new JSONObject("{\"k\":\"v\"}")));
        RequestData data = store.load();
        assertEquals(Arrays.asList("u/%d", "logs", "token", "db", "REG", "UTC"),
                Arrays.asList(data.url, data.logsUrl, data.authToken, data.dbName, data.registrationNumber, data.timezone));
        assertEquals(Arrays.asList(7, 60000, 30000), Arrays.asList(data.driverId, data.pauseInterval, data.sendingInterval));
        assertEquals(Arrays.asList(false, true, true),
                Arrays.asList(data.extras.preferWifi, data.extras.allowMobile, data.extras.allowRoaming));
        assertEquals("b", data.headers.getJSONObject(0).getString("value"));
        assertEquals("v", data.translations.getString("k"));
    }
}
