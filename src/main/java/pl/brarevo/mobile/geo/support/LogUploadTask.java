/*
 * Uploads one file as a multipart POST on a background thread and reports the outcome on the main
 * thread. doInBackground calls upload, which sets the auth, version and custom headers, streams
 * the file and two form fields through writeFile, then checks the status code; every outcome
 * becomes a string. onPostExecute treats the exact SUCCESS string as success and hands any other
 * string to the listener as the error message.
 */
package pl.brarevo.mobile.geo.support;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogUploadTask extends AsyncTask<File, Void, String> {
    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";
    private final String boundary;
    private final int bufferSize = 2048;
    private final String successMessage = "SUCCESS";
    private String uploadUrl;
    private String authorization;
    private JSONArray headers;
    private String appVersion;
    private UploadListener listener = null;

    public LogUploadTask(String uploadUrl, String authorization, JSONArray headers, String appVersion, UploadListener listener) {
        this.uploadUrl = uploadUrl;
        this.authorization = authorization;
        this.headers = headers;
        this.appVersion = appVersion;
        this.listener = listener;

        // The same boundary is declared in the Content-Type header and written between every part,
        // so both must use this field.
        this.boundary = "***" + System.currentTimeMillis() + "***";
    }

    /**
     * Each line is preceded by a newline, so an error body starts on its own line after the status
     * code in the message.
     */
    private static String readStream(InputStream stream) throws IOException {
        BufferedInputStream buffer = new BufferedInputStream(stream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(buffer));

        StringBuffer buf = new StringBuffer();
        String line;

        while ((line = reader.readLine()) != null) {
            buf.append("\n" + line);
        }

        return buf.toString();
    }

    private String upload(File... args) {
        // Only the first file is sent; further arguments are ignored.
        File file = args[0];
        HttpURLConnection con;
        String result;

        try {
            URL connectURL = new URL(this.uploadUrl);
            con = (HttpURLConnection) connectURL.openConnection();

            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            con.setRequestProperty("Authorization", this.authorization);
            con.setRequestProperty("AppVersion", this.appVersion);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");

            try {
                // Each entry must be an object with string name and value; a malformed entry ends
                // the upload with an error message before the body is written.
                for(int i = 0; i < this.headers.length(); i++) {
                    JSONObject device = this.headers.getJSONObject(i);
                    con.setRequestProperty(device.getString("name"), device.getString("value"));
                }
            } catch (JSONException e) {
                return "JSONException while preparing device headers: " + e.getMessage();
            }

            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);

            // The body is written first; getResponseCode then sends the request and waits for the
            // reply.
            writeFile(con, file);

            // Status 400 and above is a failure whose message includes the error body; any lower
            // status counts as success.
            if (con.getResponseCode() >= 400) {
                result = "Connection error " + con.getResponseCode() + readStream(con.getErrorStream());
            } else {
                con.disconnect();
                result = this.successMessage;
            }
        } catch (MalformedURLException e) {
            result = "MalformedURLException while sending: " + e.getMessage();
        } catch (ProtocolException e) {
            result = "ProtocolException while sending: " + e.getMessage();
        } catch (IOException e) {
            result = "IOException while sending: " + e.getMessage();
        }

        return result;
    }

    /**
     * Writes one text part: the boundary line, its disposition header, a blank line, then the
     * value and a line break.
     */
    private void writeFormField(DataOutputStream request, String name, String value) throws IOException {
        request.writeBytes("--" + this.boundary + this.lineEnd);
        request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + this.lineEnd);
        request.writeBytes(this.lineEnd);
        request.writeBytes(value);
        request.writeBytes(this.lineEnd);
    }

    private void writeFile(HttpURLConnection connection, File sourceFile) throws IOException {
        OutputStream outputStream = connection.getOutputStream();
        DataOutputStream request = new DataOutputStream(outputStream);

        byte[] fileBuffer = new byte[this.bufferSize];

        // The file part comes first, named file and carrying the file's own name, followed by the
        // type and createdAt text fields.
        request.writeBytes("--" + this.boundary + this.lineEnd);
        request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + sourceFile.getName() + "\"" + this.lineEnd);
        request.writeBytes(this.lineEnd);

        FileInputStream fileInputStream = new FileInputStream(sourceFile);
        BufferedInputStream bis = new BufferedInputStream(fileInputStream, this.bufferSize);

        int bytesRead;
        while ((bytesRead = bis.read(fileBuffer, 0, this.bufferSize)) != -1) {
            request.write(fileBuffer, 0, bytesRead);
        }
        bis.close();

        request.writeBytes(this.lineEnd);
        this.writeFormField(request, "type", "mobile-app-log");
        this.writeFormField(request, "createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The closing boundary ends with two extra hyphens, which marks that no parts follow.
        request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);

        request.flush();
        request.close();
        outputStream.close();
    }

    @Override
    protected final String doInBackground(File... args) {
        return upload(args);
    }

    @Override
    protected final void onPostExecute(String result) {
        // Every failure message begins with its own prefix, so none equals SUCCESS and each result
        // maps to exactly one listener call.
        if (this.successMessage.equals(result)) {
            this.listener.onSuccess();
        } else {
            this.listener.onError(result);
        }
    }

    /**
     * Exactly one of these methods is called for each task that completes, from onPostExecute.
     */
    public interface UploadListener {
        public abstract void onSuccess();
        public abstract void onError(String error);
    }
}
