package pl.brarevo.mobile;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.eldatec.smartcardreader.SmartCardReaderPlugin;

import pl.brarevo.mobile.geo.GeoTrackerPlugin;
import pl.brarevo.mobile.tachyon.TachyonIdentifierPlugin;
import pl.brarevo.mobile.trackwidget.TrackWidgetPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheFivePluginsOfConfigXml() throws Exception {
        PluginManager plugins = new AppHost(line -> { }).webView.getPluginManager();

        assertEquals(GeoTrackerPlugin.class, plugins.getPlugin("GeoTracker").getClass());
        assertEquals(TrackWidgetPlugin.class, plugins.getPlugin("TrackWidget").getClass());
        assertEquals(SmartCardReaderPlugin.class, plugins.getPlugin("SmartCardReader").getClass());
        assertEquals(BatteryOptimizationPlugin.class, plugins.getPlugin("BatteryOptimization").getClass());
        assertEquals(TachyonIdentifierPlugin.class, plugins.getPlugin("TachyonIdentifier").getClass());
    }
}
