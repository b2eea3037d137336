package pl.brarevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TachyonIdentifierPluginTest {

    @Test
    public void getIdentifierAnswersALowerCaseHardwareAddress() throws Exception {
        AppHost host = new AppHost(line -> { });
        AppHost.Call call = host.exec("TachyonIdentifier", "getIdentifier", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), call.last().getStatus());
        assertTrue(call.last().getMessage(), call.last().getMessage().matches("\"([0-9a-f]{2}:){5}[0-9a-f]{2}\""));
    }
}
