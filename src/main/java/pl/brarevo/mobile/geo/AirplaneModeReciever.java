/*
 * Broadcast receiver that, whenever the intent's boolean "state" extra is false or missing, passes
 * the "airplane_mode" marker to ExtrasStore.addExtra.
 */
package pl.brarevo.mobile.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.brarevo.mobile.geo.storage.ExtrasStore;

public class AirplaneModeReciever extends BroadcastReceiver {
    public AirplaneModeReciever(){}

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean state = intent.getBooleanExtra("state",false);
        if(!state) {
            ExtrasStore store = new ExtrasStore(context);
            store.addExtra("airplane_mode");
        }
    }
}
