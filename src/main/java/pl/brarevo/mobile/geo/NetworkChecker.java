/*
 * Decides whether uploads may use the current network under a ConnectionPolicy. Until a policy is
 * applied, it prefers Wi-Fi and forbids mobile and roaming.
 */
package pl.brarevo.mobile.geo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    private final Context context;
    private final ConnectivityManager connectivityManager;

    private boolean preferWifi = true;
    private boolean allowMobile = false;
    private boolean allowRoaming = false;

    public NetworkChecker(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Null info for a network type counts as disconnected.
     */
    private boolean isNetworkConnected(int type) {
        NetworkInfo info = this.connectivityManager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    public final void applyPolicy(ConnectionPolicy policy) {
        this.preferWifi = policy.preferWifi;
        this.allowMobile = policy.allowMobile;
        this.allowRoaming = policy.allowRoaming;
    }

    /**
     * Checks in order: a connected Wi-Fi passes when preferred; otherwise a connected roaming
     * mobile network blocks unless roaming is allowed; otherwise mobile must be allowed and
     * connected. For example, with Wi-Fi not preferred, mobile allowed and a home mobile network
     * connected, the result is true.
     */
    public final boolean isConnectionAllowed() {
        if (preferWifi && isNetworkConnected(ConnectivityManager.TYPE_WIFI)) {
            return true;
        }

        // if not prefer WI-FI or WI-FI not connected - check mobile
        if (!this.allowRoaming) {
            NetworkInfo mobileConnection = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isRoaming = mobileConnection != null && mobileConnection.isConnected() && mobileConnection.isRoaming();

            if (isRoaming) {
                return false;
            }
        }

        return this.allowMobile && isNetworkConnected(ConnectivityManager.TYPE_MOBILE);
    }
}
