/*
 * Immutable set of three network flags for uploads, carried as a Parcelable and applied by
 * NetworkChecker. Each flag is written as one byte, 1 or 0, and is read back as true when the byte
 * is nonzero.
 */
package pl.brarevo.mobile.geo;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionPolicy implements Parcelable {
    public final boolean preferWifi;
    public final boolean allowMobile;
    public final boolean allowRoaming;

    /**
     * Parcel uses this creator to rebuild instances, for example when the enclosing config is read
     * from an intent extra.
     */
    public static final Parcelable.Creator<ConnectionPolicy> CREATOR = new Parcelable.Creator<ConnectionPolicy>() {
        public ConnectionPolicy createFromParcel(Parcel in) {
            return new ConnectionPolicy(in);
        }

        public ConnectionPolicy[] newArray(int size) {
            return new ConnectionPolicy[size];
        }
    };

    public ConnectionPolicy(boolean preferWifi, boolean allowMobile, boolean allowRoaming) {
        this.preferWifi = preferWifi;
        this.allowMobile = allowMobile;
        this.allowRoaming = allowRoaming;
    }

    /**
     * Reads the bytes in the order writeToParcel writes them. Changing only one of the two orders
     * would swap flags.
     */
    protected ConnectionPolicy(Parcel in) {
        this.preferWifi = in.readByte() != 0;
        this.allowMobile = in.readByte() != 0;
        this.allowRoaming = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is preferWifi, allowMobile, allowRoaming, matching the parcel constructor.
        dest.writeByte((byte) (this.preferWifi ? 1 : 0));
        dest.writeByte((byte) (this.allowMobile ? 1 : 0));
        dest.writeByte((byte) (this.allowRoaming ? 1 : 0));
    }
}
