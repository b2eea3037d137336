/*
 * Carries the tracking configuration (endpoints, auth token, headers, database name, driver data,
 * intervals, connection policy and translations) and can be written to and rebuilt from an Android
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because a Parcel is read back by position. headers and translations travel as JSON strings.
 */
package pl.brarevo.mobile.geo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.mobile.geo.support.AppLogger;

/**
 *
 * GPS data transfer object.
 * The need of implementing Parcelable interface contains static CREATOR field.
 */
public final class RequestData implements Parcelable {

    public final String url;
    public final String logsUrl;
    public final String authToken;
    /**
     * Starts as an empty array; the Parcel constructor keeps it empty when the stored string is
     * not valid JSON.
     */
    public JSONArray headers = new JSONArray();
    public final String dbName;
    public final int driverId;
    public final String registrationNumber;
    public final String timezone;

    public final int pauseInterval;
    public final int sendingInterval;

    public ConnectionPolicy extras;
    public JSONObject translations;

    public RequestData(
            String url, String logsUrl, String authToken, JSONArray headers,
            String dbName, int driverId, String registrationNumber, String timezone, int pauseInterval,
            int sendingInterval, ConnectionPolicy extras, JSONObject translations
    ) {
        this.url                = url;
        this.logsUrl            = logsUrl;
        this.authToken          = authToken;
        this.headers            = headers;
        this.dbName             = dbName;
        this.driverId           = driverId;
        this.registrationNumber = registrationNumber;
        this.timezone           = timezone;

        this.pauseInterval = pauseInterval;
        this.sendingInterval = sendingInterval;

        this.extras = extras;
        this.translations = translations;
    }

    protected RequestData(Parcel in) {
        url = in.readString();
        logsUrl = in.readString();
        authToken = in.readString();
        try {
            // The string has already been read even when it is malformed, so reading continues
            // with the next field and the field order stays aligned.
            headers = new JSONArray(in.readString());
        } catch (JSONException jex) {
            AppLogger.error("invalid headers");
        }
        dbName = in.readString();
        driverId = in.readInt();
        registrationNumber = in.readString();
        timezone = in.readString();
        pauseInterval = in.readInt();
        sendingInterval = in.readInt();
        // readValue needs ConnectionPolicy's class loader to rebuild the value that writeToParcel
        // stored with writeValue.
        extras = (ConnectionPolicy) in.readValue(ConnectionPolicy.class.getClassLoader());
        try {
            // On invalid JSON, translations stays null.
            translations = new JSONObject(in.readString());
        } catch (JSONException jex) {
            AppLogger.error("invalid translations");
        }
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them. headers and
     * translations are written through toString, so both must be non-null here.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(logsUrl);
        dest.writeString(authToken);
        dest.writeString(headers.toString());
        dest.writeString(dbName);
        dest.writeInt(driverId);
        dest.writeString(registrationNumber);
        dest.writeString(timezone);
        dest.writeInt(pauseInterval);
        dest.writeInt(sendingInterval);
        dest.writeValue(extras);
        dest.writeString(translations.toString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RequestData> CREATOR = new Parcelable.Creator<RequestData>() {
        public RequestData createFromParcel(Parcel in) {
            return new RequestData(in);
        }

        public RequestData[] newArray(int size) {
            return new RequestData[size];
        }
    };
}
