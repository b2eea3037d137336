package pl.brarevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.PowerManager;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationPluginTest {

    @Test
    public void requestAsksTheUserUntilTheAppIsExempt() throws Exception {
        AppHost host = new AppHost(line -> { });

        AppHost.Call declined = host.exec("BatteryOptimization", "requestIgonoreOptimization", "[]");
        assertNull(declined.last());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        host.answerActivity(Activity.RESULT_CANCELED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), declined.last().getStatus());
        assertEquals("\"accept required\"", declined.last().getMessage());

        AppHost.Call accepted = host.exec("BatteryOptimization", "requestIgonoreOptimization", "[]");
        host.answerActivity(Activity.RESULT_OK);
        assertEquals(PluginResult.Status.OK.ordinal(), accepted.last().getStatus());

        // Exempt now: answered at once, no dialog.
        AppHost.Call exempt = host.exec("BatteryOptimization", "requestIgonoreOptimization", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), exempt.last().getStatus());
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
        assertEquals(true, host.app.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(host.app.getPackageName()));
    }

    @Test
    public void goToSettingsOpensTheBatteryOptimizationSettings() throws Exception {
        AppHost host = new AppHost(line -> { });
        host.exec("BatteryOptimization", "goToSettings", "[]");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                host.startedActivities.get(host.startedActivities.size() - 1).getAction());
    }
}
