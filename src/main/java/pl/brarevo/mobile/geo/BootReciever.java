/*
 * Broadcast receiver that marks "boot" in ExtrasStore, then reloads the stored RequestData and
 * starts GeoTrackerService with the restore_app action and that config.
 */
package pl.brarevo.mobile.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import pl.brarevo.mobile.geo.storage.ConfigStore;
import pl.brarevo.mobile.geo.storage.ExtrasStore;
import pl.brarevo.mobile.geo.support.AppLogger;

public class BootReciever extends BroadcastReceiver {

    public BootReciever(){}

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigStore store = new ConfigStore(context);
        ExtrasStore extras = new ExtrasStore(context);

        // Runs before loading, so the marker is added even when the stored config cannot be
        // parsed.
        extras.addExtra("boot");

        try {
            RequestData data = store.load();
            Intent service = new Intent(context, GeoTrackerService.class);

            service.setAction("pl.brarevo.mobile.geo.action.restore_app");
            service.putExtra("config", data);

            context.startService(service);
        }catch(JSONException e){
            AppLogger.error("EXCEPTION while restoring on boot");
            AppLogger.error(e.getMessage());
        }
    }

}
