/*
 * Builds a multipart/form-data body in memory and posts it over HTTPS when finish is called. Parts
 * go into one byte buffer under a boundary fixed at construction, so all fields and the file must
 * be added before finish, which closes the body. If the host can't be resolved on a first attempt,
 * the upload is recorded offline instead of sent. A resend with fromQueue set removes its queue
 * row and maps its local id once the server answers.
 */
package com.talsarel.universalTradeshow2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form fields and a file as multipart/form-data. Without network the upload is queued in
 * queue.db as "multipartUtility", with a copy of the file of its own, and Core.runOfflineQueue
 * sends it later.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * Each part and the closing line reuse this one value, made of the construction time in
     * milliseconds between === marks.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final String requestURL;
    private final String charset;
    private String rand = "";
    /**
     * Only the last file added is kept, and that file is the one copied when the upload goes
     * offline.
     */
    private File uploadFile;

    /**
     * The caller sets these before finish when resending a queued upload: opID names the queue row
     * to delete, and convertID the id whose mapping is updated.
     */
    public boolean fromQueue = false;
    public int convertID;
    public int opID;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.requestURL = requestURL;
        this.charset = charset;
    }

    public void addFormField(String name, String value) {
        // The value of a field named rand is kept so that an offline queue row can carry it in
        // params[1].
        if (name.equals("rand")) {
            rand = value;
        }
        write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED + LINE_FEED + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        this.uploadFile = uploadFile;
        write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: image/jpeg" + LINE_FEED + LINE_FEED);
        // The whole file is read into the buffer, and the part's type is image/jpeg whatever the
        // file holds.
        body.write(Files.readAllBytes(uploadFile.toPath()));
        write(LINE_FEED);
    }

    /**
     * Returns the server's response lines; an empty list when the upload was queued for later.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // This is the closing boundary, so parts added after finish would land after the body's
        // end.
        write("--" + boundary + "--" + LINE_FEED);
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(requestURL).openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            OutputStream outputStream = urlConnection.getOutputStream();
            body.writeTo(outputStream);
            outputStream.close();
        } catch (UnknownHostException e) {
            if (fromQueue) {
                // A resend that still can't reach the host goes back to its caller, so it never
                // adds a second queue row.
                throw e;
            }
            Log.i("MultipartUtility", "offline, queued " + requestURL);
            Global.mydbConvert.insertConvert(0, 0);
            Integer FID = Global.mydbConvert.latestID();
            // The new convert row's id, negated, is the local id. For example, latestID 7 gives
            // -7, stored in param30, and a copy named queued7.jpg, so two offline pictures never
            // share a copy.
            Integer FNID = -1 * FID;
            Global.mydbConvert.updateConvert(FID, FNID, 0);
            String[] params = new String[31];
            params[1] = rand;
            params[30] = Integer.toString(FNID);
            File queued = new File(uploadFile.getParent(), "queued" + FID + ".jpg");
            Files.copy(uploadFile.toPath(), queued.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Global.mydb.insertQueue("multipartUtility", queued.getPath(), requestURL, params);
            return response;
        }
        // Any status but 200 throws, so a resend that gets a server error never reaches the queue
        // delete below.
        int status = urlConnection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned status " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        urlConnection.disconnect();
        if (fromQueue) {
            // The row is deleted before the count is parsed, so a reply that isn't JSON or has no
            // count still clears it.
            Global.mydb.deleteQueue(opID);
            try {
                // The reply lines are joined with no separator and parsed as JSON; a reply of
                // {"count":42} passes -convertID, convertID and 42 to updateConvert.
                Global.mydbConvert.updateConvert(-convertID, convertID, new JSONObject(String.join("", response)).getInt("count"));
            } catch (JSONException e) {
                Log.d("MultipartUtility", "no count to map for " + convertID);
            }
        }
        return response;
    }

    private void write(String text) {
        try {
            // An unsupported charset name makes getBytes throw UnsupportedEncodingException, an
            // IOException; it is logged and that text is left out of the body.
            body.write(text.getBytes(charset));
        } catch (IOException e) {
            Log.e("MultipartUtility", e.toString());
        }
    }
}
