/*
 * Drives the TrackWidget plugin through AppHost under Robolectric. Each test starts it with exec
 * on the database made in setUp, taps views found by label or id, and checks the rows written to
 * track_events, the latest toast and whether TrackWidgetService runs. allow and fix must come
 * before start when a test wants the start to pass without answering prompts and to find a
 * position already known. Tests that skip allow answer the permission and activity prompts
 * themselves.
 */
package pl.brarevo.mobile.trackwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import pl.brarevo.mobile.AppHost;
import pl.brarevo.mobile.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackWidgetTest {
    /**
     * Three buttons, the last with no trackEventType; the tests expect no view for it, and a start
     * with only such a button shows the no_actions_defined text and starts nothing.
     */
    private static final String BUTTONS = "[{\"label\":\"Loading\",\"trackEventType\":\"loading\"},"
            + "{\"label\":\"Unloading\",\"trackEventType\":\"unloading\"},{\"label\":\"Untyped\"}]";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(line -> { });
        host.createDatabase("track.db");
    }

    private void allow() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void start(String buttons) {
        // The arguments are the database name, track id 7 (read back as track_id), the buttons
        // JSON and a map of texts; no_actions_defined gives the toast checked in
        // withoutTypedButtonsNoWidgetStarts.
        host.exec("TrackWidget", "start", "[\"track.db\", 7, " + buttons + ", {\"no_actions_defined\":\"No actions\"}]");
    }

    private void fix(double latitude, long ageMillis) {
        // The fix is dated ageMillis before now: 0 gives a fresh fix, and the stale test uses 16
        // minutes.
        host.fix(latitude, 21.0, 0, 0, 5, System.currentTimeMillis() - ageMillis);
    }

    private List<Map<String, String>> rows() {
        return host.query("track.db", "SELECT * FROM track_events ORDER BY id");
    }

    @Test
    public void aTapOnAButtonStoresATrackEventAtTheCurrentPosition() {
        allow();
        fix(52.1, 0);
        start(BUTTONS);
        // A successful start leaves the user on the home screen, since the last started intent
        // carries the HOME category.
        assertTrue(host.startedActivities.get(host.startedActivities.size() - 1).hasCategory(Intent.CATEGORY_HOME));
        assertNotNull(host.runningService(TrackWidgetService.class));
        // The buttons only show once the toggle is tapped; the untyped button still has no view.
        host.tap("toggle_button");
        assertNull(host.findView("Untyped"));
        host.tap("Loading");

        Map<String, String> row = rows().get(0);
        assertEquals("7", row.get("track_id"));
        assertEquals("loading", row.get("type"));
        assertEquals("52.1", row.get("position_latitude"));
        // date_time is stored in whole minutes, so the millisecond value is a multiple of 60000.
        assertEquals(0, Long.parseLong(row.get("date_time")) % 60000);
        assertEquals("add success", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, host.findView("undo_panel").getVisibility());
    }

    @Test
    public void undoDeletesOnlyTheLastRowAndOnlyOnce() throws Exception {
        allow();
        fix(52.1, 0);
        start(BUTTONS);
        host.tap("toggle_button");
        host.tap("Loading");
        // Six seconds after the first tap the undo panel is already gone, so undo can only reach
        // the second row.
        host.waitSeconds(6);
        assertEquals(View.GONE, host.findView("undo_panel").getVisibility());
        host.tap("Unloading");
        host.tap("undo_button_text");
        assertEquals("undo success", ShadowToast.getTextOfLatestToast());
        // A second click made straight on the view must not delete again: only the first loading
        // row remains.
        host.findView("undo_button_text").performClick();
        List<Map<String, String>> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("loading", rows.get(0).get("type"));
    }

    @Test
    public void aStaleFixWaitsForANewOne() {
        allow();
        // A fix 16 minutes old is not used. The tap stores nothing and shows pending_info, and the
        // next fresh fix stores the waiting event with its latitude (52.5) and hides pending_info.
        fix(50.0, 16 * 60 * 1000);
        start(BUTTONS);
        host.tap("toggle_button");
        host.tap("Loading");
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, host.findView("pending_info").getVisibility());
        fix(52.5, 0);
        assertEquals("52.5", rows().get(0).get("position_latitude"));
        assertEquals(View.GONE, host.findView("pending_info").getVisibility());
    }

    @Test
    public void theOverlayDragsKeepsItsPlaceReopensTheAppAndStops() throws Exception {
        start(BUTTONS);
        // A null answer lets the permission step pass and leaves the activity result to decide,
        // whereas an empty set denies it, as in aDeniedPermissionDoesNotStartIt.
        host.answerPermissions(null);
        host.answerActivity(Activity.RESULT_OK);
        host.longPress("toggle_button");
        // After a long press, a drag by (100, 150) moves the overlay; the next start places it at
        // (120, 170), so its place outlives stop.
        host.drag(100, 150);
        host.exec("TrackWidget", "stop", "[]");
        assertNull(host.runningService(TrackWidgetService.class));
        assertTrue(host.windows().isEmpty());

        start(BUTTONS);
        TrackWidgetLayout layout = (TrackWidgetLayout) host.windows().get(0);
        assertEquals(120, layout.layoutParams.x);
        assertEquals(170, layout.layoutParams.y);
        host.tap("toggle_button");
        assertTrue(layout.expanded);
        // Tapping App both stops the service and opens MainActivity.
        host.tap("App");
        assertNull(host.runningService(TrackWidgetService.class));
        assertEquals(MainActivity.class.getName(),
                host.startedActivities.get(host.startedActivities.size() - 1).getComponent().getClassName());
    }

    @Test
    public void withoutTypedButtonsNoWidgetStarts() {
        allow();
        start("[{\"label\":\"Untyped\"}]");
        assertEquals("No actions", ShadowToast.getTextOfLatestToast());
        assertNull(host.runningService(TrackWidgetService.class));
    }

    @Test
    public void aDeniedPermissionDoesNotStartIt() {
        start(BUTTONS);
        host.answerPermissions(new HashSet<>());
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(host.runningService(TrackWidgetService.class));

        start(BUTTONS);
        host.answerPermissions(null);
        // Passing the permission step but cancelling the activity also ends in "permission denied"
        // with no service.
        host.answerActivity(Activity.RESULT_CANCELED);
        assertNull(host.runningService(TrackWidgetService.class));
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
    }
}
