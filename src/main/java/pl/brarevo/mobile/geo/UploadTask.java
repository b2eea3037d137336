/*
 * Posts one batch of positions as JSON on a background thread and reports the outcome to a
 * listener. doInBackground calls sendPositions. It returns the batch's row ids on success and an
 * empty array for an empty batch. It returns null on any caught error or on an HTTP status of 400
 * or more. onPostExecute then calls onFailure for null and onSuccess otherwise, on the main
 * thread.
 */
package pl.brarevo.mobile.geo;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.mobile.geo.support.AppLogger;

final class UploadTask extends AsyncTask<PositionBatch, Void, Long[]> {

    public interface UploadListener {

        public void onSuccess(Long[] sourceIds);
        public void onFailure();
    }

    // customizable parameters
    private String url;
    private String authorization;
    private JSONArray headers;
    private String appVersion;

    private UploadListener listener = null;

    UploadTask(String url, String authorization, JSONArray headers,
               String appVersion, UploadListener listener) {
        this.url = url;
        this.authorization = authorization;
        this.headers = headers;
        this.appVersion = appVersion;
        this.listener = listener;
    }

    /**
     * Each line is preceded by a line break, so a non-empty result starts with one; an empty
     * stream gives an empty string.
     */
    private static String readStream(InputStream is) throws IOException {

        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedReader buf = new BufferedReader(new InputStreamReader(bis));

        String line;
        StringBuffer sb = new StringBuffer();

        while ((line = buf.readLine()) != null) {
            sb.append("\n" + line);
        }

        return sb.toString();
    }

    private Long[] sendPositions(PositionBatch... batches) {

        // Only the first batch is used.
        PositionBatch batch = batches[0];

        // An empty batch skips the request and returns an empty array, which the listener receives
        // as a success.
        if (batch.count() == 0) {
            // nothing to send currently
            AppLogger.info( "nothing to send");
            return batch.getSourceIds();
        }

        // Long.toString unboxes driverId, so a non-empty batch needs a non-null driver id.
        AppLogger.info( "Sending package for driverId: " + Long.toString(batch.driverId));

        try {

            // url is a format template: the driver id fills its placeholder, and a template
            // without one is used unchanged because String.format ignores extra arguments.
            URL endpoint = new URL(String.format(url, batch.driverId));
            HttpURLConnection urlConnection = (HttpURLConnection) endpoint.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", authorization);
            urlConnection.setRequestProperty("AppVersion", appVersion);

            try {
                // Each header entry needs string name and value fields. A malformed entry ends the
                // loop, but headers already set are kept and the request still goes out.
                for (int i = 0; i < headers.length(); i++) {
                    JSONObject header = headers.getJSONObject(i);
                    String name = header.getString("name");
                    String value = header.getString("value");
                    urlConnection.setRequestProperty(name, value);
                }
            } catch (JSONException ex) {
                AppLogger.error("JSONException while preparing device headers");
                AppLogger.error(ex.getMessage());
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // JSON data (keep locations in this tag)
            JSONObject json = new JSONObject();
            // The body is an object with a single positions array, built by PositionBatch.toJson.
            json.put("positions", batch.toJson());

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8")
            );

            writer.write(json.toString());
            writer.flush();
            writer.close();
            os.close();

            // getResponseCode waits for the reply. A status of 400 or more counts as failure and
            // the error body is logged; any lower code is success, and the response body is not
            // read.
            if (urlConnection.getResponseCode() >= 400) {
                String errorText = readStream(urlConnection.getErrorStream());

                AppLogger.error(errorText);

                return null;
            }

        } catch (MalformedURLException muex) {

            AppLogger.error("MalformedURLException while sending");
            AppLogger.error(muex.getMessage());

            return null;

        } catch (ProtocolException pex) {

            AppLogger.error("ProtocolException while sending");
            AppLogger.error(pex.getMessage());

            return null;
        } catch (IOException ioex) {

            AppLogger.error("IOException while sending");
            AppLogger.error(ioex.getMessage());

            return null;
        } catch (JSONException jex) {

            AppLogger.error("JSONException while sending");
            AppLogger.error(jex.getMessage());

            return null;
        }

        // Success returns every row id in the batch, and PositionSender marks all of them as sent.
        return batch.getSourceIds();
    }

    @Override
    protected Long[] doInBackground(PositionBatch... batches) {
        return sendPositions(batches);
    }

    @Override
    protected void onPostExecute(Long[] ids) {

        // Runs on the main thread after doInBackground returns.
        if (ids == null) {
            listener.onFailure();
        } else {
            listener.onSuccess(ids);
        }
    }
}
