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
    public final String authorization;
    public final String appVersion;
    public JSONArray headers = new JSONArray();
    public final String deviceId;
    public final int driverId;
    public final String sourceType;
    public final String regNumber;

    public final int retryCount;
    public final int timeoutSeconds;

    public ConnectionPolicy extras;
    public JSONObject translations;

    public RequestData(
            String url, String authorization, String appVersion, JSONArray headers,
            String deviceId, int driverId, String sourceType, String regNumber, int retryCount,
            int timeoutSeconds, ConnectionPolicy extras, JSONObject translations
    ) {
        this.url           = url;
        this.authorization = authorization;
        this.appVersion    = appVersion;
        this.headers       = headers;
        this.deviceId      = deviceId;
        this.driverId      = driverId;
        this.sourceType    = sourceType;
        this.regNumber     = regNumber;

        this.retryCount = retryCount;
        this.timeoutSeconds = timeoutSeconds;

        this.extras = extras;
        this.translations = translations;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so both must change
     * together. Headers that fail to parse keep the empty array from the field initializer.
     * Translations that fail to parse stay null.
     */
    protected RequestData(Parcel in) {
        url = in.readString();
        authorization = in.readString();
        appVersion = in.readString();
        try {
            headers = new JSONArray(in.readString());
        } catch (JSONException jex) {
            AppLogger.error("invalid headers");
        }
        deviceId = in.readString();
        driverId = in.readInt();
        sourceType = in.readString();
        regNumber = in.readString();
        retryCount = in.readInt();
        timeoutSeconds = in.readInt();
        // Read with ConnectionPolicy's class loader so the custom type can be resolved.
        extras = (ConnectionPolicy) in.readValue(ConnectionPolicy.class.getClassLoader());
        try {
            translations = new JSONObject(in.readString());
        } catch (JSONException jex) {
            AppLogger.error("invalid translations");
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * headers and translations must be non-null here, since both are written via toString().
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(authorization);
        dest.writeString(appVersion);
        dest.writeString(headers.toString());
        dest.writeString(deviceId);
        dest.writeInt(driverId);
        dest.writeString(sourceType);
        dest.writeString(regNumber);
        dest.writeInt(retryCount);
        dest.writeInt(timeoutSeconds);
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
