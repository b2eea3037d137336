/*
 * Keeps a set of pending note strings in its own SharedPreferences file, each tagged with a
 * sequence number, until clearExtras removes them all at once.
 */
package pl.brarevo.mobile.geo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import pl.brarevo.mobile.geo.support.AppLogger;

public final class ExtrasStore {
    private SharedPreferences prefs;
    private final String extrasKey = "pl.brarevo.mobile.geo.EXTRAS";

    public ExtrasStore(Context context) {
        this.prefs = context.getSharedPreferences(this.extrasKey, Context.MODE_PRIVATE);
    }

    public final Set<String> getExtras() {
        // A fresh empty HashSet is the default when nothing is stored, so callers get an empty set
        // rather than null.
        return this.prefs.getStringSet(this.extrasKey, new HashSet<String>());
    }

    public final void addExtra(String extra) {
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> extras = new HashSet<String>(this.getExtras());
        // The prefix is the set size plus one: with two notes stored, adding "x" stores "3_x", so
        // repeating the same note text still adds a distinct entry.
        extras.add(Integer.toString(extras.size() + 1) + "_" + extra);

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putStringSet(this.extrasKey, extras);
        editor.commit();
        AppLogger.info("extras stored (" + extra + ")");

    }

    public final void clearExtras() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(this.extrasKey);
        editor.commit();
        AppLogger.info("extras cleared");
    }

}
