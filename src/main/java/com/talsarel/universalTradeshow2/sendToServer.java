/*
 * Posts one named request to the server as a form-encoded HTTPS POST on a background thread, and
 * routes the reply to several places: script calls through Core, the queue, people and ID-convert
 * databases, cached files and Global fields. args[0] is the URL, or "queueID|time|URL" when a
 * queued row is replayed; args[1] names the operation; later args are positional values whose
 * layout each branch fixes. Queueable operations get a queue row before sending, and the row is
 * removed once a reply has been read. When forced offline or the host is unknown,
 * produceOfflineResult answers locally, creating records under negative IDs that a later replay
 * maps to server IDs.
 */
package com.talsarel.universalTradeshow2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The three String type arguments are the call's arguments, the progress type and the result. The
 * result is only a label: "worked", "forced offline" or the text of a caught exception.
 */
public class sendToServer extends AsyncTask<String, String, String> {
    /**
     * Runs off the UI thread. The request is queued before any offline decision, so a
     * forced-offline or failed call still leaves a row to replay; the row is deleted only in the
     * finally block after a reply body was read. Indexes into args are not checked, so each caller
     * must supply at least as many entries as its branch reads, for example 31 entries when
     * comms_submit_attendee_summary reads args[30].
     */
    @Override
    protected String doInBackground(String... args) {


        // Raw response stream; it stays null on every path that returns before the request is
        // made.
        InputStream is = null;
        // Queue row ID for this call; -1 means no row. It is set from the replay prefix of args[0]
        // or from the row created below. The finally block uses it to delete the row, and
        // produceOfflineResult uses it to link a new local ID to the row.
        int get_data_queue_ID = -1;
        // Nonzero only for a replay, where it comes from the second part of args[0]. Several
        // branches test timeCollectedFrom > 0 to rewrite local IDs into server IDs before sending
        // and to treat the reply as a replay.
        long timeCollectedFrom = 0;
        // Cached startup string, read from first.txt by the getNav branch. It is handed to
        // startMeUp on timeout and to produceOfflineResult when the host is unknown, so it stays
        // empty for every other operation.
        String offlineData = "";
        try {
            Log.d("sendToServer", "Debug 1");

            URL url = null;

            // test if args[0] is a separated url;
            String[] urlParts = args[0].split("\\|");
            // The pipe is escaped because split takes a regex. A replay string such as
            // "12|1500|<url>" yields queue ID 12, time 1500 and the URL; once any pipe is present
            // the third part must exist. A plain URL gives one part and leaves the ID at -1 and
            // the time at 0.
            if (urlParts.length > 1) {

                Log.d("sendToServer", "url from separated " + args[0] + " " + urlParts[0] + " " + urlParts[1]);
                // A non-numeric ID or time throws NumberFormatException, which reaches the general
                // catch at the end and returns its text without sending.
                get_data_queue_ID = Integer.parseInt(urlParts[0]);
                timeCollectedFrom = Long.parseLong(urlParts[1]);
                url = new URL(urlParts[2]);

            } else {
                Log.d("sendToServer", "url straight");
                url = new URL(args[0]);
            }

            Log.d("sendToServer", "Debug 2");

            //compare args[1] to the tasks that can be queued, if it is one of them
            // add it to the queue unless it already comes from the queue.
            if (checkQueueOptions(args[1])) {

                // Only a fresh call gets a new row; a replay already owns one and must not be
                // queued twice. The row stores the full args so the call can be sent again. Its ID
                // is read back with latestID, which requires that no other insert happened in
                // between.
                if (get_data_queue_ID < 0) {
                    Global.mydb.insertQueue("sendToServer", "", args[0], args);
                    get_data_queue_ID = Global.mydb.latestID();
                }
            }

            // checkQueueOptions only compares strings, so calling it again here for logging has no
            // side effect.
            Log.d("sendToServer", "forceOffline: " + Global.forceOffline + "checkQueueOptions on " + args[1] + " returns " + checkQueueOptions(args[1]));

            if (Global.forceOffline > 0) {

                //in forced offline mode the queueable tasks and the people requests
                //are answered from the local data instead of the server
                if (checkQueueOptions(args[1]) || (args[1].equals("comms_get_personal_info") || args[1].equals("comms_get_new_user_data_request") || args[1].equals("comms_get_whole_lead_list"))) {

                    Log.d("sendToServer", "NOT SENDING TO SERVER");
                    // The empty string is the finalInput argument, which produceOfflineResult
                    // reads only for getNav, and getNav is not one of the operations this branch
                    // admits.
                    produceOfflineResult(args[1], "", get_data_queue_ID, args);
                    // Returning here leaves before the section whose finally block deletes queue
                    // rows, so the row created above stays in place for a later replay.
                    return "forced offline";
                }
            }

            // Pairs are written to the body in insertion order. An operation with no fields below,
            // such as getNav or checkOnline, posts an empty body.
            List<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            // The cast requires an https URL; any other scheme fails the cast and ends in the
            // general catch.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // A connect or read timeout throws SocketTimeoutException. If it happens before the
            // body is read, it reaches the timeout catch that marks the app offline; one raised
            // while reading the body is absorbed by the response handler instead.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            // setDoOutput is needed to obtain the output stream for the form body written further
            // down.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            Log.d("sendToServer", "Debug 3");

            // Login sends the typed credentials from args[2] to args[5] plus the current event ID.
            // The reply is read as XML: its status text drives the final dispatch branch, while
            // token, uid and event elements update Global.
            if (args[1].equals("login")) {
                Log.d("sendToServer", "start of login");
                params.add(new AbstractMap.SimpleEntry(
                        "username", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "password", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appID", args[4]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", Integer.toString(Global.currentEventID)
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "companyID", args[5]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "consolType", "application"
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "requestToken", "1"
                ));
            } else if (args[1].equals("loginT")) {
                params.add(new AbstractMap.SimpleEntry(
                        "username", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "token", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appID", Integer.toString(Global.appID)
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", Integer.toString(Global.currentEventID)
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "companyID", Integer.toString(Global.companyID)
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "consolType", "application"
                ));
            } else if (args[1].equals("checkMajorVersion")) {
                params.add(new AbstractMap.SimpleEntry(
                        "userID", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appID", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "consolType", "application"
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "os", "android"
                ));
            } else if (args[1].equals("checkUpdates") || args[1].equals("checkUpdatesBack")) {
                params.add(new AbstractMap.SimpleEntry(
                        "time", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appID", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", Integer.toString(Global.currentEventID)
                ));

            } else if (args[1].equals("validate")) {


                Log.d("sendToServer", "validate in sendToServer");
                params.add(new AbstractMap.SimpleEntry(
                        "appID", args[2]
                ));
                // The event ID is left out when currentEventID is zero or negative.
                if (Global.currentEventID > 0)
                    params.add(new AbstractMap.SimpleEntry(
                            "eventID", Integer.toString(Global.currentEventID)
                    ));
                // This script call is made before the request and again after the reply has been
                // parsed.
                Core.javascript("validate(\"{}\")");

            } else if (args[1].equals("validateBack")) {

                // validateBack builds the same map as validate but makes no script calls before
                // the request or while parsing.
                Log.d("sendToServer", "validateBack in sendToServer");
                params.add(new AbstractMap.SimpleEntry(
                        "appID", args[2]
                ));
            } else if (args[1].equals("comms_get_new_event_data_request")) {
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", args[2]
                ));
            } else if (args[1].equals("sendBarcodeToServer")) {
                params.add(new AbstractMap.SimpleEntry(
                        "barcode", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "jsonOnly", "1"
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", Integer.toString(Global.currentEventID)
                ));

            } else if (args[1].equals("comms_generic_ajax")) {
                params.add(new AbstractMap.SimpleEntry(
                        "data", args[2]
                ));
            } else if (args[1].equals("cartURL")) {
                params.add(new AbstractMap.SimpleEntry(
                        "first", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "last", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "title", args[4]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "company", args[5]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "email", args[6]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "phone1", args[7]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "fax", args[8]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add1", args[9]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "city", args[10]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "state", args[11]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "zip", args[12]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "country", args[13]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", args[14]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "cart", args[15]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appData", args[16]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "fullCatalog", args[17]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appData", args[18]
                ));

            } else if (args[1].equals("comms_add_new_attendee_to_event")) {
                // On a replay, appData in args[27] may carry ocr_data whose itemID is the negative
                // local ID assigned offline. The convert table yields the server ID, which
                // replaces itemID and data.filenum. args[27] is overwritten in place, so the
                // appData field below sends the rewritten JSON. Any failure (no ocr_data, no
                // convert row, bad JSON) is caught here and leaves args[27] unchanged.
                if (timeCollectedFrom > 0) {
                    try {
                        String inputJSON = args[27];
                        JSONObject json = new JSONObject(inputJSON);
                        Log.d("offline a2e", json.toString());
                        JSONObject jsonPayload = json.getJSONObject("ocr_data");
                        Log.d("offline a2e", "Check Fail 0");
                        Integer myOfflineID = jsonPayload.getInt("itemID");
                        Log.d("offline a2e", "Check Fail 0.1 " + myOfflineID);
                        // An empty cursor makes moveToFirst fail and getInt throw, which the
                        // Throwable catch below absorbs.
                        Cursor resCV = Global.mydbConvert.getOnlineID(myOfflineID);
                        resCV.moveToFirst();
                        Integer myOnlineID = resCV.getInt(resCV.getColumnIndex("onlineID"));
                        String myOnlineIDString = Integer.toString(myOnlineID);
                        resCV.close();
                        Log.d("offline a2e", "Trying to take offline ID " + myOfflineID + "and convert to online ID " + myOnlineIDString);
                        JSONObject jsonPayloadData = jsonPayload.getJSONObject("data");
                        jsonPayloadData.put("filenum", myOnlineIDString);
                        jsonPayload.put("data", jsonPayloadData);
                        jsonPayload.put("itemID", myOnlineIDString);
                        Log.d("offline a2e", "Check Fail 1");
                        json.put("ocr_data", jsonPayload);
                        Log.d("offline a2e", "Check Fail 2");

                        args[27] = json.toString();
                    } catch (Throwable tx) {
                        Log.e("sendToServer", "comms_add_new_attendee_to_event Could not parse malformed JSON: " + args[27]);
                    }

                }
                // Positions 2 to 20 hold the personal fields in this fixed order.
                // produceOfflineResult reads the same positions through addPersonalElement, so
                // both must stay in step.
                params.add(new AbstractMap.SimpleEntry(
                        "prefix", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "first", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "middle", args[4]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "last", args[5]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "suffix", args[6]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "title", args[7]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "company", args[8]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "email", args[9]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "phone1", args[10]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "phone2", args[11]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "fax", args[12]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add1", args[13]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add2", args[14]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add3", args[15]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "city", args[16]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "state", args[17]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "zip", args[18]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "country", args[19]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "data", args[20]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "background", args[21]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "cart", args[22]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventQuiz", args[23]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appQuiz", args[24]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "sampleCatalog", args[25]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "fullCatalog", args[26]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appData", args[27]
                ));
            } else if (args[1].equals("comms_submit_attendee_summary")) {

                // args[30] is the attendee ID; it is negative for a person created offline.
                String AJAX_attendeeID = args[30];

                if (timeCollectedFrom > 0) {
                    if (Integer.parseInt(AJAX_attendeeID) < 0) {
                        // if attendeeID coming in is less than zero, then that means it is an unsynced
                        // attendee created locally.  get the online attendee ID from the Convert
                        // database so that the server knows who the data belongs to.
                        Cursor resCV = Global.mydbConvert.getOnlineID(Integer.parseInt(AJAX_attendeeID));
                        resCV.moveToFirst();
                        // This lookup sits outside any inner try. If the convert row is missing,
                        // the cursor read throws and the general catch at the end returns; no
                        // request is sent and the queue row survives for a later replay.
                        AJAX_attendeeID = Integer.toString(resCV.getInt(resCV.getColumnIndex("onlineID")));
                        resCV.close();
                        Log.d("sendToServer", "comms_submit_attendee_summary OFFLINE ID " + args[30] + " ONLINE ID " + AJAX_attendeeID);
                    }
                    // Same offline-to-server ID rewrite as for new attendees, applied to appData
                    // in args[28].
                    try {
                        String inputJSON = args[28];
                        JSONObject json = new JSONObject(inputJSON);
                        Log.d("offline sas", json.toString());
                        JSONObject jsonPayload = json.getJSONObject("ocr_data");
                        Log.d("offline sas", "Check Fail 0");
                        Integer myOfflineID = jsonPayload.getInt("itemID");
                        Log.d("offline sas", "Check Fail 0.1 " + myOfflineID);
                        Cursor resCV = Global.mydbConvert.getOnlineID(myOfflineID);
                        resCV.moveToFirst();
                        Integer myOnlineID = resCV.getInt(resCV.getColumnIndex("onlineID"));
                        String myOnlineIDString = Integer.toString(myOnlineID);
                        resCV.close();
                        Log.d("offline sas", "Trying to take offline ID " + myOfflineID + "and convert to online ID " + myOnlineIDString);
                        JSONObject jsonPayloadData = jsonPayload.getJSONObject("data");
                        jsonPayloadData.put("filenum", myOnlineIDString);
                        jsonPayload.put("data", jsonPayloadData);
                        jsonPayload.put("itemID", myOnlineIDString);
                        Log.d("offline sas", "Check Fail 1");
                        json.put("ocr_data", jsonPayload);
                        Log.d("offline sas", "Check Fail 2");

                        args[28] = json.toString();
                    } catch (Throwable tx) {
                        Log.e("sendToServer", "comms_submit_attendee_summary Could not parse malformed JSON: " + args[28]);
                    }

                }

                // saveEncounter carries the resolved ID, so a replay sends the server's ID even
                // though args[30] still holds the local one.
                params.add(new AbstractMap.SimpleEntry(
                        "saveEncounter", AJAX_attendeeID
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "prefix", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "first", args[3]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "middle", args[4]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "last", args[5]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "suffix", args[6]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "title", args[7]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "company", args[8]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "email", args[9]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "phone1", args[10]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "phone2", args[11]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "fax", args[12]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add1", args[13]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add2", args[14]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "add3", args[15]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "city", args[16]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "state", args[17]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "zip", args[18]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "country", args[19]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "data", args[20]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "background", args[21]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "ap_no_eml", args[22]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "cart", args[23]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventQuiz", args[24]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appQuiz", args[25]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "sampleCatalog", args[26]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "fullCatalog", args[27]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "appData", args[28]
                ));
                // qmk3 is sent from args[29]. produceOfflineResult parses the same position as the
                // quiz array when it builds an offline encounter.
                params.add(new AbstractMap.SimpleEntry(
                        "qmk3", args[29]
                ));
            } else if (args[1].equals("comms_send_ocr_align")) {
                params.add(new AbstractMap.SimpleEntry(
                        "data", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", args[3]
                ));
            } else if (args[1].equals("requestOCR")) {
                // requestOCR sends a count from args[2] and a fresh Math.random() value on each
                // call, so repeated requests differ in body.
                params.add(new AbstractMap.SimpleEntry(
                        "count", args[2]
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "eventID", String.valueOf(Global.currentEventID)
                ));
                params.add(new AbstractMap.SimpleEntry(
                        "random", String.valueOf(Math.random())
                ));
            } else if (args[1].equals("getNav")) {

                // getNav posts no fields. Before sending, it loads the stored startup string, so a
                // timeout or unknown host can still start the app from it. Lines are joined
                // without separators; the stored string holds escaped newlines rather than raw
                // ones, so nothing is lost.
                Log.d("sendToServer", "getNav in sendToServer");
                InputStream fin;
                BufferedReader reader;
                String line;

                try {
                    fin = Global.appActivity.openFileInput("first.txt");

                    if (fin != null) {
                        InputStreamReader isr = new InputStreamReader(fin);
                        reader = new BufferedReader(isr);
                        StringBuilder builder = new StringBuilder();

                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        fin.close();
                        offlineData = builder.toString();
                    }
                } catch (FileNotFoundException e) {
                    // A missing file only triggers an alert script; the request still goes ahead
                    // with offlineData left empty.
                    Log.d("sendToServer", "getNav in sendToServer OFFLINE DATA not found");
                    Core.javascript("commsHandler(\"comms_generic_alert~|~|~OFFLINE DATA not found\")");
                } catch (IOException e) {
                    Log.d("sendToServer", "getNav in sendToServer OFFLINE DATA failure");
                    Core.javascript("commsHandler(\"comms_generic_alert~|~|~OFFLINE DATA failure " + e.toString() + "\")");
                }

            }

            Log.d("sendToServer", "Debug 4");

            Log.d("sendToServer", "start of ship");

            // getOutputStream opens the connection, so the body is sent here and the later connect
            // call has no further effect. The reply is only read once getInputStream is called.
            OutputStream outputStream = urlConnection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(getQuery(params));
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            Log.d("sendToServer", "pre connect");
            urlConnection.connect();
            // Response headers are printed to standard output for diagnosis only.
            Map<String, List<String>> map = urlConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                System.out.println("Key : " + entry.getKey()
                        + " ,Value : " + entry.getValue());
            }
            is = urlConnection.getInputStream();

            // For an HTTP error status getInputStream throws. The task then ends in the general
            // catch without any response handling, leaving any queue row in place.
            InputStream in = new BufferedInputStream(is);

            // the finally block runs after every response, also when handling it failed
            try {
                // The body is read to the end with readLine, so line breaks are dropped and the
                // reply becomes one string. A timeout while reading is caught below and still
                // leads to the finally block.
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));

                String input = null;

                while ((input = br.readLine()) != null) {
                    sb.append(input);
                }
                String finalInput = String.valueOf(sb);

                Log.d("sendToServer", "finalInput on " + args[1] + ": " + finalInput);

                try {
                    // The pull parser keeps the most recent TEXT event in xml and acts on END_TAG
                    // by element name. For <status>accepted</status>, the text event sets xml to
                    // "accepted" and the end tag copies it into status. Element nesting is
                    // ignored; only names matter.
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    String status = "";
                    String payload = "";
                    int cMajorID = -1;
                    int cContentID = -1;
                    // getNav replies are JSON, so they skip the XML pass. Every other reply is
                    // parsed here, including those later consumed as JSON; a parse failure is only
                    // logged.
                    if (!args[1].equals("getNav")) {

                        try {
                            parser.setInput(new StringReader(finalInput));

                            if (args[1].equals("login")) {
                                Log.d("sendToServer", "login : " + finalInput);

                            } else if (args[1].equals("loginT")) {

                                Log.d("sendToServer", "loginT : " + finalInput);
                            }

                            int event = parser.getEventType();
                            // Reset for every parsed reply, so a reply with no time elements
                            // leaves fileArrayLength at -1.
                            Global.fileArrayLength = -1;
                            // Update checks start a fresh file list with currentPosition at zero;
                            // totalSize then sums the size elements.
                            if (args[1].equals("checkUpdates") || args[1].equals("checkUpdatesBack")) {
                                Global.totalSize = 0;
                                Global.currentPosition = 0;
                                Global.fileArray = new HashMap<>();
                            }
                            // validate starts a new map and sends a first progress message whose
                            // total is Global.vlines; validateBack only resets the map.
                            if (args[1].equals("validate")) {
                                Global.valArray = new HashMap<>();
                                Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"0\\\", \\\"totalLength\\\":\\\"" + Integer.toString(Global.vlines) + "\\\", \\\"fileProgress\\\":\\\"1\\\", \\\"totalFiles\\\":\\\"2\\\", \\\"fileName\\\":\\\"Validation Map\\\"}\")");
                            }
                            if (args[1].equals("validateBack")) {
                                Global.valArray = new HashMap<>();
                            }

                            // Holds the text of the latest TEXT event; each END_TAG case below
                            // reads it.
                            String xml = "";
                            while (event != XmlPullParser.END_DOCUMENT) {

                                String name = parser.getName();
                                switch (event) {
                                    case XmlPullParser.END_TAG:
                                        switch (name) {
                                            case "statusCode":
                                            case "status":
                                                Log.i("Async statusCode", "" + xml);
                                                status = xml;
                                                break;
                                            case "payload":
                                                payload = xml;
                                                break;
                                            // Each time element opens a new file entry. cMajorID
                                            // goes -1, 0, 1 and so on, entries are keyed "0", "1"
                                            // and so on, and fileArrayLength holds the last index:
                                            // two files give keys "0" and "1" and length 1. name,
                                            // remote and size write into the current entry, so
                                            // each file's time must come before its other
                                            // elements.
                                            case "time":
                                                if (args[1].equals("checkUpdates") || args[1].equals("checkUpdatesBack")) {
                                                    cMajorID++;
                                                    Global.fileArrayLength = cMajorID;
                                                    Global.fileArray.put(Integer.toString(cMajorID), new HashMap<String, String>());
                                                    Global.fileArray.get(Integer.toString(cMajorID)).put("time", xml);
                                                }
                                                break;
                                            case "name":
                                                if (args[1].equals("checkUpdates") || args[1].equals("checkUpdatesBack")) {
                                                    Global.fileArray.get(Integer.toString(cMajorID)).put("name", xml);
                                                }
                                                break;
                                            case "remote":
                                                if (args[1].equals("checkUpdates") || args[1].equals("checkUpdatesBack")) {
                                                    Global.fileArray.get(Integer.toString(cMajorID)).put("remote", xml);
                                                } else if (args[1].equals("validate") || args[1].equals("validateBack")) {
                                                    Global.valArray.get(Integer.toString(cMajorID)).put("remote", xml);
                                                }
                                                break;
                                            case "size":
                                                if (args[1].equals("checkUpdates") || args[1].equals("checkUpdatesBack")) {
                                                    Global.fileArray.get(Integer.toString(cMajorID)).put("size", xml);
                                                    // Sizes are summed as integers: sizes 100 and 250
                                                    // give totalSize 350. A non-numeric size throws and
                                                    // ends the parse.
                                                    Global.totalSize += Integer.parseInt(xml);
                                                } else if (args[1].equals("validate") || args[1].equals("validateBack")) {
                                                    Global.valArray.get(Integer.toString(cMajorID)).put("s" + Integer.toString(cContentID), xml);
                                                }
                                                break;
                                            // In validation replies, each source element first
                                            // writes contentNum on the previous entry (none exists
                                            // for the first source), then opens a new entry keyed
                                            // like the file entries. content stores c0, c1 and so
                                            // on, and a following size stores s with the same
                                            // index. For source A, content x, size 10, content y,
                                            // size 20, entry "0" holds source A, c0 x, s0 10, c1
                                            // y, s1 20 and contentNum "1", which is the last
                                            // content index rather than a count.
                                            case "source":
                                                if (args[1].equals("validate") || args[1].equals("validateBack")) {
                                                    if (cMajorID > -1) {
                                                        Global.valArray.get(Integer.toString(cMajorID)).put("contentNum", Integer.toString(cContentID));
                                                    }
                                                    cMajorID++;
                                                    Global.valArrayLength = cMajorID;
                                                    Global.valArray.put(Integer.toString(cMajorID), new HashMap<String, String>());
                                                    Global.valArray.get(Integer.toString(cMajorID)).put("source", xml);
                                                    cContentID = -1;

                                                }
                                                break;
                                            case "content":
                                                if (args[1].equals("validate") || args[1].equals("validateBack")) {
                                                    cContentID++;
                                                    Global.valArray.get(Integer.toString(cMajorID)).put("c" + Integer.toString(cContentID), xml);
                                                }
                                                break;
                                            // token, uid and event are applied for any operation
                                            // whose reply contains them, not only for logins.
                                            case "token":
                                                Global.token = xml;
                                                break;
                                            case "uid":
                                                Global.userID = Integer.parseInt(xml);
                                                break;
                                            case "event":
                                                Global.currentEventID = Integer.parseInt(xml);
                                                break;
                                        }
                                        break;
                                    // Other event types such as START_TAG are ignored; only text
                                    // and end tags matter.
                                    case XmlPullParser.TEXT:
                                        xml = parser.getText();
                                        break;
                                }

                                event = parser.next();
                            }
                        } catch (Exception e) {
                            // Whatever was stored before a failure stays in Global. Dispatch below
                            // still runs with the status and payload gathered so far.
                            Log.e("sentToServer", "fail on xml parse " + e.toString());
                        }
                    }

                    // Dispatch on the operation name. Update checks hand the freshly built
                    // fileArray to Core.fileLoop; checkUpdates opens the progress display first.
                    if (args[1].equals("checkUpdates")) {


                        Core.javascript("openProgress()");
                        Core.fileLoop();

                    } else if (args[1].equals("checkUpdatesBack")) {

                        Core.fileLoop();

                    } else if (args[1].equals("validate")) {
                        // The last validation entry has no following source element, so its
                        // contentNum is written here. cMajorID stays -1 when the reply had no
                        // source.
                        if (cMajorID > -1) {
                            Global.valArray.get(Integer.toString(cMajorID)).put("contentNum", Integer.toString(cContentID));
                        }
                        Core.javascript("validate(\"{}\")");

                        Core.validateLoop();
                    } else if (args[1].equals("validateBack")) {
                        if (cMajorID > -1) {
                            Global.valArray.get(Integer.toString(cMajorID)).put("contentNum", Integer.toString(cContentID));
                        }
                        Core.validateLoop();
                    } else if (args[1].equals("getNav")) {

                        Log.d("sendToServer", "getNav");

                        // If the body is not JSON, finalInputJSON stays null, and putting null
                        // into bigJSON removes the nav key instead of storing it.
                        JSONObject finalInputJSON = null;
                        try {
                            finalInputJSON = new JSONObject(finalInput);
                            Log.d("navIN", finalInputJSON.toString());
                        } catch (Throwable tx) {
                            Log.e("navIN", "Could not parse malformed JSON: \"" + finalInput + "\"");
                        }

                        // wrap the nav data with the values needed to start the app
                        JSONObject bigJSON = new JSONObject();

                        // The nav reply is wrapped with the app, event, user and company IDs and
                        // an offline flag taken from Core.isOnline at this moment.
                        bigJSON.put("nav", finalInputJSON);
                        bigJSON.put("appID", Global.appID);
                        bigJSON.put("eventID", Global.currentEventID);
                        bigJSON.put("os", "android");
                        bigJSON.put("appVersion", 1);
                        bigJSON.put("output", "Not Sure What this is for");
                        bigJSON.put("pathToRoot", "../");
                        if (Core.isOnline()) {
                            bigJSON.put("offlineMode", 0);
                        } else {
                            bigJSON.put("offlineMode", 1);
                        }
                        bigJSON.put("web", "https://tradeshow.example");
                        bigJSON.put("sessionID", "1234");
                        bigJSON.put("appUserID", Global.userID);
                        bigJSON.put("companyID", Global.companyID);

                        // The JSON is escaped once for a double-quoted script string and kept in
                        // that form. Global.startupString, first.txt and the startMeUp call text
                        // all hold the escaped text, so readers splice it into script without
                        // escaping again.
                        String startupString = EscapeJavaScriptFunctionParameter(bigJSON.toString());

                        // Global.startup and resizeSendStartup are set before the page scripts run
                        // and before Core.resize is called with coreFull cleared.
                        Global.startupString = startupString;
                        Global.resizeSendStartup = true;
                        Global.startup = true;

                        Core.javascript("barForm(\"{}\")");
                        Core.javascript("setForceOffline(" + Global.forceOffline + ")");//set forced offline mode remotely

                        Global.coreFull = false;
                        Core.resize();

                        Log.e("resize", "where it break 5");


                        FileOutputStream fileOutputStream;

                        // store the startup string for the offline start
                        fileOutputStream = Global.appActivity.openFileOutput("first.txt", Context.MODE_PRIVATE);
                        // first.txt is the file the getNav request branch reads into offlineData,
                        // so a later launch that times out or finds no host can start from this
                        // reply.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                        outputStreamWriter.write(startupString);
                        outputStreamWriter.close();

                        // A second copy, written as a complete startMeUp call, goes to a file
                        // under Global.filePath. Its stream is closed even if the write fails.
                        String fileCon = "startMeUp(\"" + Global.startupString + "\")";
                        File file = new File(Global.filePath, "my-file-name.txt");
                        fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(fileCon.getBytes());
                        } finally {
                            fileOutputStream.close();
                        }

                    } else if (args[1].equals("cartURL")) {

                        // The raw reply is escaped before being embedded in the double-quoted
                        // handler argument.
                        Core.navJavascript("commsHandler(\"comms_module_generate_cart_url~|~|~" + EscapeJavaScriptFunctionParameter(finalInput) + "\")");

                    } else if (args[1].equals("sendBarcodeToServer")) {

                        // A direct scan forwards the reply to the nav script, or an alert when the
                        // reply is empty. Escaping never changes emptiness, so this tests the raw
                        // reply.
                        if (timeCollectedFrom == 0) {

                            String finalInputEscaped = EscapeJavaScriptFunctionParameter(finalInput);

                            if (finalInputEscaped.equals(""))
                                Core.navJavascript("commsHandler(\"comms_generic_alert~|~|~{}~|~|~Code read, Error decoding barcode via server.\")");
                            else
                                Core.navJavascript("commsHandler(\"comms_recieve_scan~|~|~" + finalInputEscaped + "\")");
                        } else {
                            // map the offline ID to the online ID from the server
                            Integer offlineID = Integer.parseInt(args[30]);
                            try {
                                JSONObject json = new JSONObject(finalInput);
                                Log.d("json", json.toString());
                                JSONArray parray = json.getJSONArray("personal");

                                // The server's person array holds the online ID at index 22. The
                                // convert row ID is the negated local ID, since
                                // produceOfflineResult makes local ID -FID for row FID. For local
                                // -5, row 5 is updated to map -5 to the returned ID, and the
                                // placeholder person stored under -5 is then deleted.
                                Global.mydbConvert.updateConvert(-offlineID, offlineID, parray.getInt(22));

                                Global.mydbPeople.deletePeopleOnlineID(offlineID);

                                Log.d("sendBarcodeToServer", "Updating Convert " + offlineID + " with " + parray.getInt(22));
                            } catch (Throwable tx) {
                                Log.e("sendBarcodeToServer", "Could not parse malformed JSON: " + finalInput);
                            }

                        }

                    } else if (args[1].equals("comms_get_event_list")
                            || args[1].equals("comms_get_new_event_data_request")
                            || args[1].equals("comms_get_whole_lead_list")
                            || args[1].equals("comms_get_personal_info")
                            || args[1].equals("comms_get_new_user_data_request")
                            || args[1].equals("comms_get_new_language_data")
                            || args[1].equals("comms_make_self_attendee")
                            || args[1].equals("comms_add_new_attendee_to_event")
                            || args[1].equals("comms_submit_attendee_summary")
                            || args[1].equals("comms_generic_ajax")) {

                        // A replay's reply is not passed to the page. Only new-attendee replays do
                        // further work: they record the ID mapping and update queued rows for the
                        // local ID.
                        if (timeCollectedFrom > 0) {
                            // sent again from the queue
                            if (args[1].equals("comms_add_new_attendee_to_event")) {
                                Integer offlineID = Integer.parseInt(args[30]);
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(finalInput);
                                    Log.d("json", json.toString());

                                    // Same mapping update as for scans, with the server ID taken
                                    // from the attendeeID field of the reply.
                                    Global.mydbConvert.updateConvert(-offlineID, offlineID, json.getInt("attendeeID"));

                                    Global.mydbPeople.deletePeopleOnlineID(offlineID);

                                    Log.d("new_attendee_to_event", "Updating Convert " + offlineID + " with " + json.getInt("attendeeID"));
                                } catch (Throwable tx) {
                                    Log.e("new_attendee_to_event", "Could not parse malformed JSON: " + finalInput);
                                }
                                // Rows visited by this loop get param2 to param20 replaced by the
                                // non-empty reply fields. updateQueue then writes each visited row
                                // back with every other column copied and the fifth argument set
                                // to an empty string.
                                Cursor resCV = Global.mydb.getDataConvert(offlineID);
                                resCV.moveToFirst();
                                while (resCV.moveToNext()) {
                                    String send2 = resCV.getString(resCV.getColumnIndex("param2"));
                                    // Field order matches the request layout: param2 is prefix up
                                    // to param20 data, the same positions as args[2] to args[20].
                                    if (!json.getString("prefix").equals("")) {
                                        send2 = json.getString("prefix");
                                    }
                                    String send3 = resCV.getString(resCV.getColumnIndex("param3"));
                                    if (!json.getString("first").equals("")) {
                                        send3 = json.getString("first");
                                    }
                                    String send4 = resCV.getString(resCV.getColumnIndex("param4"));
                                    if (!json.getString("middle").equals("")) {
                                        send4 = json.getString("middle");
                                    }
                                    String send5 = resCV.getString(resCV.getColumnIndex("param5"));
                                    if (!json.getString("last").equals("")) {
                                        send5 = json.getString("last");
                                    }
                                    String send6 = resCV.getString(resCV.getColumnIndex("param6"));
                                    if (!json.getString("suffix").equals("")) {
                                        send6 = json.getString("suffix");
                                    }
                                    String send7 = resCV.getString(resCV.getColumnIndex("param7"));
                                    if (!json.getString("title").equals("")) {
                                        send7 = json.getString("title");
                                    }
                                    String send8 = resCV.getString(resCV.getColumnIndex("param8"));
                                    if (!json.getString("company").equals("")) {
                                        send8 = json.getString("company");
                                    }
                                    String send9 = resCV.getString(resCV.getColumnIndex("param9"));
                                    if (!json.getString("email").equals("")) {
                                        send9 = json.getString("email");
                                    }
                                    String send10 = resCV.getString(resCV.getColumnIndex("param10"));
                                    if (!json.getString("phone1").equals("")) {
                                        send10 = json.getString("phone1");
                                    }
                                    String send11 = resCV.getString(resCV.getColumnIndex("param11"));
                                    if (!json.getString("phone2").equals("")) {
                                        send11 = json.getString("phone2");
                                    }
                                    String send12 = resCV.getString(resCV.getColumnIndex("param12"));
                                    if (!json.getString("fax").equals("")) {
                                        send12 = json.getString("fax");
                                    }
                                    String send13 = resCV.getString(resCV.getColumnIndex("param13"));
                                    if (!json.getString("add1").equals("")) {
                                        send13 = json.getString("add1");
                                    }
                                    String send14 = resCV.getString(resCV.getColumnIndex("param14"));
                                    if (!json.getString("add2").equals("")) {
                                        send14 = json.getString("add2");
                                    }
                                    String send15 = resCV.getString(resCV.getColumnIndex("param15"));
                                    if (!json.getString("add3").equals("")) {
                                        send15 = json.getString("add3");
                                    }
                                    String send16 = resCV.getString(resCV.getColumnIndex("param16"));
                                    if (!json.getString("city").equals("")) {
                                        send16 = json.getString("city");
                                    }
                                    String send17 = resCV.getString(resCV.getColumnIndex("param17"));
                                    if (!json.getString("state").equals("")) {
                                        send17 = json.getString("state");
                                    }
                                    String send18 = resCV.getString(resCV.getColumnIndex("param18"));
                                    if (!json.getString("zip").equals("")) {
                                        send18 = json.getString("zip");
                                    }
                                    String send19 = resCV.getString(resCV.getColumnIndex("param19"));
                                    if (!json.getString("country").equals("")) {
                                        send19 = json.getString("country");
                                    }
                                    String send20 = resCV.getString(resCV.getColumnIndex("param20"));
                                    if (!json.getString("data").equals("")) {
                                        send20 = json.getString("data");
                                    }
                                    Global.mydb.updateQueue(resCV.getInt(resCV.getColumnIndex("id")), resCV.getString(resCV.getColumnIndex("method")), resCV.getString(resCV.getColumnIndex("filename")), resCV.getString(resCV.getColumnIndex("url")), "", resCV.getString(resCV.getColumnIndex("param1")), send2, send3, send4, send5, send6, send7, send8, send9, send10, send11, send12, send13, send14, send15, send16, send17, send18, send19, send20, resCV.getString(resCV.getColumnIndex("param21")), resCV.getString(resCV.getColumnIndex("param22")), resCV.getString(resCV.getColumnIndex("param23")), resCV.getString(resCV.getColumnIndex("param24")), resCV.getString(resCV.getColumnIndex("param25")), resCV.getString(resCV.getColumnIndex("param26")), resCV.getString(resCV.getColumnIndex("param27")), resCV.getString(resCV.getColumnIndex("param28")), resCV.getString(resCV.getColumnIndex("param29")), resCV.getString(resCV.getColumnIndex("param30")));
                                }
                                resCV.close();
                            }
                        } else {
                            // Direct calls update the local people store per operation; the reply
                            // is then cached to a file and passed to the page.
                            if (args[1].equals("comms_get_whole_lead_list")) {
                                try {
                                    // Each lead is an array whose index 3 is the online ID and
                                    // whose index 8 is an object with an updated time in
                                    // yyyy-MM-dd HH:mm:ss. That time is parsed in the device time
                                    // zone to epoch milliseconds. The whole list shares one try,
                                    // so a bad lead stops insertion there while earlier leads stay
                                    // stored.
                                    JSONArray leads = new JSONObject(finalInput).getJSONArray("values");
                                    for (int i = 0; i < leads.length(); i++) {
                                        String leadString = leads.getString(i);
                                        JSONArray lead = leads.getJSONArray(i);
                                        JSONObject extraList = lead.getJSONObject(8);
                                        Date updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(extraList.getString("updated"));
                                        Global.mydbPeople.insertPeopleND(Global.currentEventID, Integer.parseInt(lead.getString(3)), updated.getTime(), leadString, "");
                                    }
                                } catch (Throwable tx) {
                                    Log.e("comms_get_whole_l_l", "Could not parse malformed JSON: " + finalInput);
                                }
                                // The people table is refreshed even if parsing failed.
                                Core.populatePeopleTable();
                            } else if (args[1].equals("comms_add_new_attendee_to_event")) {
                                Log.d("add_new_attendee_to_e", finalInput);
                                try {
                                    // The reply carries attendeeID, a listData array and fullData;
                                    // listData index 8 supplies the updated time, as in the lead
                                    // list.
                                    JSONObject json = new JSONObject(finalInput);
                                    Integer attendeeID = Integer.parseInt(json.getString("attendeeID"));
                                    String listData = json.getString("listData");
                                    String fullData = json.getString("fullData");
                                    JSONObject extraList = new JSONArray(listData).getJSONObject(8);
                                    Date updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(extraList.getString("updated"));
                                    Global.mydbPeople.insertPeopleND(Global.currentEventID, attendeeID, updated.getTime(), listData, fullData);
                                } catch (Throwable tx) {
                                    Log.e("add_new_attendee_to_e", "Could not parse malformed JSON: " + finalInput);
                                }
                            } else if (args[1].equals("comms_submit_attendee_summary")) {
                                Log.d("submit_attendee_s", args[30] + " " + finalInput);
                                try {
                                    JSONObject json = new JSONObject(finalInput);
                                    String listData = json.getString("listData");
                                    String fullData = json.getString("fullData");
                                    JSONObject extraList = new JSONArray(listData).getJSONObject(8);
                                    Date updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(extraList.getString("updated"));
                                    // args[30] is the attendee's online ID. The matching person
                                    // keeps its row, event and online IDs and takes the new time
                                    // and both data strings; nothing is inserted when no row
                                    // matches.
                                    Cursor peopleRc = Global.mydbPeople.getDataOnlineID(Integer.parseInt(args[30]));
                                    peopleRc.moveToFirst();
                                    if (peopleRc.getCount() > 0) {
                                        Global.mydbPeople.updatePeople(peopleRc.getInt(peopleRc.getColumnIndex("id")), peopleRc.getInt(peopleRc.getColumnIndex("eventID")), peopleRc.getInt(peopleRc.getColumnIndex("onlineID")), updated.getTime(), listData, fullData);
                                    }
                                    peopleRc.close();
                                } catch (Throwable tx) {
                                    Log.e("submit_attendee_s", "Could not parse malformed JSON: " + finalInput);
                                }
                            } else if (args[1].equals("comms_get_new_user_data_request")) {
                                Log.d("get_new_user_d_r", args[2] + " on " + finalInput);

                                // Only the detail data is replaced; the time stamp and list data
                                // are kept from the stored row.
                                Cursor peopleRc = Global.mydbPeople.getDataOnlineID(Integer.parseInt(args[2]));
                                peopleRc.moveToFirst();
                                if (peopleRc.getCount() > 0) {
                                    Global.mydbPeople.updatePeople(peopleRc.getInt(peopleRc.getColumnIndex("id")), peopleRc.getInt(peopleRc.getColumnIndex("eventID")), peopleRc.getInt(peopleRc.getColumnIndex("onlineID")), peopleRc.getLong(peopleRc.getColumnIndex("timestamp")), peopleRc.getString(peopleRc.getColumnIndex("listData")), finalInput);
                                }
                                peopleRc.close();
                            }

                            // The raw reply is cached under the operation name, which is what
                            // produceOfflineResult reads back with Core.readFromFile when the
                            // server cannot be reached.
                            Core.writeToFile(args[1], finalInput, Global.appContext);
                            // genericCommsReturn also refreshes offline settings from event data
                            // replies before passing the reply on.
                            genericCommsReturn(args[1], finalInput);
                        }

                    } else if (args[1].equals("comms_get_new_user_data_requestFILL")) {

                        // The FILL variant stores user data like comms_get_new_user_data_request,
                        // but neither caches the reply nor sends it to the page; it refreshes the
                        // people table instead.
                        Log.d("get_new_user_d_rFILL", args[2] + " on " + finalInput);

                        Cursor peopleRc = Global.mydbPeople.getDataOnlineID(Integer.parseInt(args[2]));
                        peopleRc.moveToFirst();
                        if (peopleRc.getCount() > 0) {
                            Global.mydbPeople.updatePeople(peopleRc.getInt(peopleRc.getColumnIndex("id")), peopleRc.getInt(peopleRc.getColumnIndex("eventID")), peopleRc.getInt(peopleRc.getColumnIndex("onlineID")), peopleRc.getLong(peopleRc.getColumnIndex("timestamp")), peopleRc.getString(peopleRc.getColumnIndex("listData")), finalInput);
                        }
                        peopleRc.close();
                        Core.populatePeopleTable();

                    } else if (args[1].equals("comms_send_ocr_align")) {
                        // Alignment replies reach the page under the comms_recieve_scan type, the
                        // same type an offline scan uses.
                        genericCommsReturn("comms_recieve_scan", finalInput);
                    } else if (args[1].equals("requestOCR")) {
                        Core.navJavascript("commsHandler(\"comms_ocr_process~|~|~" + EscapeJavaScriptFunctionParameter(finalInput) + "\")");
                    } else if (args[1].equals("checkOnline")) {
                        // nothing to handle
                    } else {

                        // Remaining operations, such as login, loginT and checkMajorVersion, are
                        // driven by the XML status. accepted or exists records the login time in
                        // seconds, which the 30-day offline check in produceOfflineResult compares
                        // against.
                        if (status.equals("accepted") || status.equals("exists")) {
                            Global.lastLogin = System.currentTimeMillis() / 1000L;
                            Core.storeVariables();
                            Core.checkMajorVersion();
                            Global.loggedIn = true;
                        } else {

                            // Company and App pass the list in payload to the page for a choice.
                            // Single Company and Single App store the one ID from payload and log
                            // in again through Core.loginFromFile.
                            if (status.equals("Company")) {
                                Core.storeVariables();
                                String storedData = EscapeJavaScriptFunctionParameter(payload);
                                Log.d("sentToServer", storedData);
                                Core.javascript("coreSetCompanies(\"" + storedData + "\")");

                            } else if (status.equals("Single Company")) {
                                Global.companyID = Integer.parseInt(payload);
                                Core.storeVariables();
                                Core.loginFromFile();

                            } else if (status.equals("No Apps")) {
                                Global.companyID = -1;
                                Core.storeVariables();
                                Core.javascript("usernameFill(\"" + Global.username + "\", \"No apps available\")");


                            } else if (status.equals("Single App")) {
                                Global.appID = Integer.parseInt(payload);
                                Core.storeVariables();
                                Core.loginFromFile();

                            } else if (status.equals("App")) {
                                Core.storeVariables();
                                String storedData = EscapeJavaScriptFunctionParameter(payload);
                                Log.d("sentToServer", storedData);
                                Core.javascript("coreSetApps(\"" + storedData + "\")");

                            } else {
                                // Any other status, including an empty one after a failed parse,
                                // reports a failed login with the stored username.
                                Log.d("sendToServer", "Status = " + status);
                                Core.javascript("usernameFill(\"" + Global.username + "\", \"Login Failed\")");// fill the form if there is a failure
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("sendToServer III", e.getMessage());
                }
            } catch (Exception e) {
                Log.e("sendToServer II", e.getMessage());
            } finally {
                // Reached after the body has been read, whether or not handling it succeeded.
                // Because this block ends in return, any exception from the handling above is
                // discarded and never reaches the outer catches, and the task reports worked.
                // Online is set to 1 unless forced offline mode is on.
                if (Global.forceOffline == 0) {
                    Global.online = 1;
                } else {
                    Global.online = 0;
                }
                Core.javascript("setBarStatus(" + Global.online + ")");
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                in.close();

                Log.i("sendToServer", "worked for: " + args[1]);

                // The queue row, whether created for this call or carried by a replay, is removed
                // now that a reply has arrived.
                if (get_data_queue_ID > -1) {
                    //delete from queue if in queue
                    Global.mydb.deleteQueue(get_data_queue_ID);
                }

                Log.d("check", "got to 913");

                // Calling the queue runner after every reply gives rows left by earlier failures
                // another attempt.
                Core.runOfflineQueue(); // try to run queue again once online

                return "worked";
            }
        } catch (SocketTimeoutException e) {
            // A timeout marks the app offline but leaves any queue row for a later replay. getNav
            // then starts from the cached startup string, which is empty if first.txt was not
            // read.
            Global.online = 0;
            Core.javascript("setBarStatus(" + Global.online + ")");
            if (args[1].equals("getNav")) {
                Core.navJavascript("startMeUp(\"" + offlineData + "\")");
            }
            return e.toString();
        } catch (UnknownHostException e) {
            // An unresolvable host leads to produceOfflineResult, which builds a local reply; for
            // getNav it receives the cached startup string.
            Log.e("sendToServer", "UnknownHostException AKA... offline mode");
            Log.i("sendToServer", "we are trying to: " + args[1] + " with this length " + args.length);
            produceOfflineResult(args[1], offlineData, get_data_queue_ID, args);
            return e.toString();
        } catch (Exception e) {
            // Anything else, including short args, a failed cast and HTTP error statuses, only
            // logs and returns the exception text; a queue row created before the failure stays.
            Log.e("sendToServer", "General Error on " + args[1]);
            Log.e("sendToServer", String.valueOf(e.getMessage()));
            return e.toString();
        }
    }

    /**
     * Builds a local reply when the server is not used. type selects the case, and finalInput is
     * read only for getNav. get_data_queue_ID links new local IDs to the pending queue row, and
     * args is the caller's original list, read at the same positions as the request branches.
     * Cached replies come from files written by the direct-reply path, and new people get negative
     * IDs through the convert table.
     */
    private void produceOfflineResult(String type, String finalInput, int get_data_queue_ID, String... args) {
        //try to get the offline data

        Log.i("produceOfflineResult", "produceOfflineResult");

        // Every offline answer first shows the offline bar status.
        Global.online = 0;
        Core.javascript("setBarStatus(" + Global.online + ")");

        // Token login offline: a first install cannot go on. Otherwise, unless noOfflineCheck is 1
        // or more, the last login must lie within 2592000 seconds, which is 30 days of 86400
        // seconds. With lastLogin 1000000 and now 3600000, the sum 1000000 + 2592000 = 3592000 is
        // below now, so login is refused. When the check passes or is off, the app starts in
        // offline mode.
        if (type.equals("loginT")) {

            Core.checkInitialInstall();
            if (Global.initialInstall) {

                Log.i("sendToServer", "initialInstall, no internet");
                Core.javascript("waitMode(\"{\\\"message\\\":\\\"Internet connection required for initial install\\\"}\")");

            } else if ((Global.lastLogin + 2592000) < (System.currentTimeMillis() / 1000L) && Global.noOfflineCheck < 1) {
                // more than 30 days since the last login, unless noOfflineCheck
                // turns the check off.
                Log.e("sendToServer", "Been too long since last contact with the server");
                Core.javascript("usernameFill(\"" + Global.username + "\", \"Time spent offline exceeded\")");

            } else {
                Log.i("sendToServer", "NOT initialInstall, no internet ... wait mode... startNav");
                Core.javascript("waitMode(\"{\\\"message\\\":\\\"No internet... going into offline mode\\\"}\")");
                Core.startNav();
            }

        } else if (type.equals("getNav")) {
            // finalInput here is the escaped startup string read from first.txt, so it can be
            // spliced into the call directly.
            Log.i("offlineDAata", finalInput);
            Core.navJavascript("startMeUp(\"" + finalInput + "\")");

        } else if (type.equals("comms_get_event_list")) {
            // These three operations replay their cached reply unchanged.
            genericCommsReturn(type, Core.readFromFile(type, Global.appContext));
        } else if (type.equals("comms_get_new_event_data_request")) {
            genericCommsReturn(type, Core.readFromFile(type, Global.appContext));
        } else if (type.equals("comms_get_new_language_data")) {
            genericCommsReturn(type, Core.readFromFile(type, Global.appContext));
        } else if (type.equals("comms_get_new_user_data_request") || type.equals("comms_get_personal_info")) {

            // args[2] is the attendee's online ID. The stored detailData of a matching person
            // takes precedence over the cached file; a null or empty ID sends no reply at all.
            Log.d("get_new_event_data_r", "here is the attendee ID " + args[2]);

            if (args[2] != null && !args[2].isEmpty()) {

                Cursor peopleRc = Global.mydbPeople.getDataOnlineID(Integer.parseInt(args[2]));
                peopleRc.moveToFirst();
                if (peopleRc.getCount() > 0) {

                    genericCommsReturn(type, peopleRc.getString(peopleRc.getColumnIndex("detailData")));
                } else {

                    genericCommsReturn(type, Core.readFromFile(type, Global.appContext));
                }
                peopleRc.close();

            }

        } else if (type.equals("comms_submit_attendee_summary")) {

            // An offline summary rewrites the stored person from the submitted fields. listData
            // follows the layout the lead list reads: [3, first, last, attendee ID, 0, company, 0,
            // entry flag, extra]. Index 3 is the ID and index 8 the object holding created and
            // updated.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            JSONArray detailData = new JSONArray();
            try {
                detailData.put(3);
                detailData.put(args[3]);
                detailData.put(args[5]);
                detailData.put(args[30]);
                detailData.put(0);
                detailData.put(args[8]);
                detailData.put(0);
            } catch (Exception e) {
                Log.e("submit_attendee_summary", "failed json create listData");
            }
            Integer ocrHappened;
            try {
                // The entry flag is 4 when appData in args[28] contains ocr_data, and 0 otherwise,
                // including when appData is not valid JSON. It also chooses Business Card or
                // PreRegistered as the entry type.
                ocrHappened = new JSONObject(args[28]).has("ocr_data") ? 4 : 0;
            } catch (Exception e) {
                Log.e("submit_attendee_summary", "failed json parse appdata");
                ocrHappened = 0;
            }
            detailData.put(ocrHappened);

            JSONObject extraList = new JSONObject();
            Log.d("add_new_attendee_to_e", "1037");
            try {
                extraList.put("qbm", 0);
                extraList.put("sbm", 0);

                // created and updated use the device time zone, the same zone the reply branches
                // use when parsing updated back into milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateTimeString = sdf.format(new Date());
                extraList.put("created", currentDateTimeString);
                extraList.put("updated", currentDateTimeString);
            } catch (Exception e) {
                Log.e("submit_attendee_summary", "failed json build extraList");
            }
            detailData.put(extraList);

            // The record is built in one try. If the cached event data does not parse or lacks
            // demographics, the try ends before anything is put, so an empty object is stored and
            // returned.
            JSONObject detailDetailData = new JSONObject();
            try {
                JSONArray personals = new JSONArray();

                JSONArray contactInfoL1 = new JSONArray();
                contactInfoL1.put(0);
                personals.put(contactInfoL1);
                JSONArray contactInfoL2 = new JSONArray();
                contactInfoL2.put(13);
                personals.put(contactInfoL2);
                JSONArray contactInfoL3 = new JSONArray();
                contactInfoL3.put("Contact Information:");
                personals.put(contactInfoL3);

                String extract = Core.readFromFile("comms_get_new_event_data_request", Global.appContext);
                JSONObject root = new JSONObject(extract);
                JSONObject extractResult = root.getJSONObject("demographics");

                // Each personal row takes its value from args at the given position and its u and
                // m flags from the demographics entry of the same name.
                personals.put(addPersonalElement("prefix", "Prefix", 2, extractResult, args));
                personals.put(addPersonalElement("first", "First Name", 3, extractResult, args));
                personals.put(addPersonalElement("middle", "Middle Name", 4, extractResult, args));
                personals.put(addPersonalElement("last", "Last Name", 5, extractResult, args));
                personals.put(addPersonalElement("suffix", "Suffix", 6, extractResult, args));
                personals.put(addPersonalElement("title", "Title", 7, extractResult, args));
                personals.put(addPersonalElement("company", "Company", 8, extractResult, args));
                personals.put(addPersonalElement("email", "Email", 9, extractResult, args));
                personals.put(addPersonalElement("phone1", "Phone 1", 10, extractResult, args));
                personals.put(addPersonalElement("phone2", "Phone 2", 11, extractResult, args));
                personals.put(addPersonalElement("fax", "Fax", 12, extractResult, args));
                personals.put(addPersonalElement("add1", "Address 1", 13, extractResult, args));
                personals.put(addPersonalElement("add2", "Address 2", 14, extractResult, args));
                personals.put(addPersonalElement("add3", "Address 3", 15, extractResult, args));
                personals.put(addPersonalElement("city", "City", 16, extractResult, args));
                personals.put(addPersonalElement("state", "State", 17, extractResult, args));
                personals.put(addPersonalElement("zip", "ZIP", 18, extractResult, args));
                personals.put(addPersonalElement("country", "Country", 19, extractResult, args));
                personals.put(addPersonalElement("data", "Data", 20, extractResult, args));

                // The attendee ID closes the personal array, after three header rows and nineteen
                // field rows.
                personals.put(args[30]);

                detailDetailData.put("personal", personals);

                if (ocrHappened == 4) {
                    detailDetailData.put("entry_type", "Business Card");
                } else {
                    detailDetailData.put("entry_type", "PreRegistered");
                }

                // This formatter has no zone set, so scan_date is the calendar's instant printed
                // in the device time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatted = sdf.format(calendar.getTime());
                detailDetailData.put("scan_date", formatted);

                JSONObject appData = new JSONObject();

                try {
                    appData = new JSONObject(args[28]);
                } catch (Exception e) {
                    Log.e("submit_attendee_summary", "failed json parse appdata2");
                }

                // appData is the parsed args[28], or an empty object when it does not parse.
                detailDetailData.put("appData", appData);
                detailDetailData.put("scanHistory", new JSONArray());

                // The sales list holds one creator record with every field empty.
                JSONObject encLevel0CreatedBy = new JSONObject("{\"userID\":\"\"," +
                        "\"territory\":\"\",\"territoryName\":\"\",\"prefix\":\"\",\"first\":\"\"," +
                        "\"middle\":\"\",\"last\":\"\",\"suffix\":\"\",\"email\":\"\",\"phone1\":\"\"," +
                        "\"phone2\":\"\",\"fax\":\"\",\"title\":\"\",\"companyID\":\"\",\"add1\":\"\"," +
                        "\"add2\":\"\",\"add3\":\"\",\"city\":\"\",\"state\":\"\",\"zip\":\"\",\"country\":\"\"}");

                JSONArray encLevel0 = new JSONArray();
                encLevel0.put(encLevel0CreatedBy);

                detailDetailData.put("sales", encLevel0);
                detailDetailData.put("files", new JSONArray("[[0],[0],[\"encounter_images\"]]"));

                JSONObject encounter = new JSONObject();
                try {
                    encounter.put("encounterDate", formatted);
                    encounter.put("encounterType", "application");
                    encounter.put("status", new JSONArray());
                    encounter.put("createdBy", "offline system");
                    // args[29] must be a JSON array for the quiz and args[23] one for the cart. A
                    // failure anywhere in this try leaves the encounter partly filled, but it is
                    // still attached below.
                    encounter.put("quiz", new JSONArray(args[29]));
                    Log.d("submit_attendee_summary", "Params 23: " + args[23]);
                    JSONArray cartItems = new JSONArray(args[23]);
                    JSONObject cart = new JSONObject();
                    // Each cart item is an array whose index 4 becomes a key with count 1, so
                    // [[a,b,c,d,"x"],[a,b,c,d,"y"]] gives {"x":1,"y":1}; a repeated key still maps
                    // to 1.
                    for (int i = 0; i < cartItems.length(); i++) {
                        cart.put(cartItems.getJSONArray(i).getString(4), 1);
                    }
                    encounter.put("cart", cart);
                    if (ocrHappened == 4) {
                        // appData is the same object already put into detailDetailData, so
                        // replacing ocr_data with its inner data here also changes the record's
                        // appData.
                        appData.put("ocr_data", appData.getJSONObject("ocr_data").getJSONObject("data"));
                    }
                    encounter.put("appData", appData);
                } catch (Exception e) {
                    Log.e("submit_attendee_summary", "failed building encounters");
                }
                // The encounter is stored under a fixed key.
                JSONObject encounters = new JSONObject();
                encounters.put("12345", encounter);
                detailDetailData.put("encounters", encounters);

                detailDetailData.put("goFalse", 0);
                detailDetailData.put("goTrue", 1);
                detailDetailData.put("enc_date", formatted);
                detailDetailData.put("integrators", new JSONArray());

            } catch (Exception e) {
                Log.e("submit_attendee_summary", "failed json build detailData");
            }

            // Only an existing person with this online ID is updated, with the time taken from the
            // calendar's millisecond value. The rebuilt record is sent to the page either way.
            Cursor peopleRc = Global.mydbPeople.getDataOnlineID(Integer.parseInt(args[30]));
            peopleRc.moveToFirst();
            if (peopleRc.getCount() > 0) {
                Global.mydbPeople.updatePeople(peopleRc.getInt(peopleRc.getColumnIndex("id")), peopleRc.getInt(peopleRc.getColumnIndex("eventID")), peopleRc.getInt(peopleRc.getColumnIndex("onlineID")), calendar.getTimeInMillis(), detailData.toString(), detailDetailData.toString());
            }
            peopleRc.close();
            genericCommsReturn(type, detailDetailData.toString());

        } else if (type.equals("comms_get_whole_lead_list")) {
            // Rebuilds the list from local people. The cached reply supplies everything except
            // values, which is replaced by the listData of every person stored for the current
            // event. An event with no people gives an empty values array.
            try {

                // inbound
                JSONObject mainP = new JSONObject(Core.readFromFile(type, Global.appContext));
                // outbound

                JSONArray allP = new JSONArray();

                Cursor peopleRc = Global.mydbPeople.getEventData(Global.currentEventID);
                peopleRc.moveToFirst();
                while (!peopleRc.isAfterLast()) {
                    JSONArray onePJSON = new JSONArray(peopleRc.getString(peopleRc.getColumnIndex("listData")));
                    allP.put(onePJSON);
                    peopleRc.moveToNext();
                }
                peopleRc.close();

                mainP.put("values", allP);

                genericCommsReturn(type, mainP.toString());

                Log.d("comms_get_whole_l_l", "Succeeded Redconstruct from DB");

            } catch (Exception e) {

                Log.d("comms_get_whole_l_l", "Offline failed Redconstruct from DB");

                // Any failure, such as no cached reply or a stored listData that is not a JSON
                // array, falls back to the cached reply as it was.
                genericCommsReturn(type, Core.readFromFile(type, Global.appContext));

            }

        } else if (type.equals("comms_add_new_attendee_to_event")) {

            // A new convert row is inserted and its ID negated to form the local attendee ID. Row
            // 7 gives -7, which maps to online ID 0 until a replay's reply supplies the server ID.
            // latestID must return the row just inserted.
            Global.mydbConvert.insertConvert(0, 0);
            Integer FID = Global.mydbConvert.latestID();
            Integer FNID = -1 * FID;
            Global.mydbConvert.updateConvert(FID, FNID, 0);

            // listData follows the same layout as the offline summary, with the new local ID at
            // index 3.
            JSONArray detailData = new JSONArray();
            try {
                detailData.put(3);
                detailData.put(args[3]);
                detailData.put(args[5]);
                detailData.put(FNID);
                detailData.put(0);
                detailData.put(args[8]);
                detailData.put(0);
            } catch (Exception e) {
                Log.e("add_new_attendee_to_e", "failed json create listData");
            }
            Integer ocrHappened = 0;
            try {
                JSONObject json = new JSONObject(args[27]);
                if (json.has("ocr_data")) {
                    ocrHappened = 4;
                }
            } catch (Exception e) {
                Log.e("add_new_attendee_to_e", "failed json parse appdata");
            }
            detailData.put(ocrHappened);

            JSONObject extraList = new JSONObject();
            Log.d("add_new_attendee_to_e", "1037");
            try {
                extraList.put("qbm", 0);
                extraList.put("sbm", 0);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateTimeString = sdf.format(new Date());
                extraList.put("created", currentDateTimeString);
                extraList.put("updated", currentDateTimeString);
            } catch (Exception e) {
                Log.e("add_new_attendee_to_e", "failed json build extraList");
            }
            detailData.put(extraList);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long timeCollected = calendar.getTimeInMillis();

            JSONObject detailDetailData = new JSONObject();
            try {
                JSONArray personals = new JSONArray();

                JSONArray contactInfoL1 = new JSONArray();
                contactInfoL1.put(0);
                personals.put(contactInfoL1);
                JSONArray contactInfoL2 = new JSONArray();
                contactInfoL2.put(13);
                personals.put(contactInfoL2);
                JSONArray contactInfoL3 = new JSONArray();
                contactInfoL3.put("Contact Information:");
                personals.put(contactInfoL3);

                JSONObject extractResult = new JSONObject();
                String extract = Core.readFromFile("comms_get_new_event_data_request", Global.appContext);
                JSONObject root = new JSONObject(extract);
                extractResult = root.getJSONObject("demographics");

                personals.put(addPersonalElement("prefix", "Prefix", 2, extractResult, args));
                personals.put(addPersonalElement("first", "First Name", 3, extractResult, args));
                personals.put(addPersonalElement("middle", "Middle Name", 4, extractResult, args));
                personals.put(addPersonalElement("last", "Last Name", 5, extractResult, args));
                personals.put(addPersonalElement("suffix", "Suffix", 6, extractResult, args));
                personals.put(addPersonalElement("title", "Title", 7, extractResult, args));
                personals.put(addPersonalElement("company", "Company", 8, extractResult, args));
                personals.put(addPersonalElement("email", "Email", 9, extractResult, args));
                personals.put(addPersonalElement("phone1", "Phone 1", 10, extractResult, args));
                personals.put(addPersonalElement("phone2", "Phone 2", 11, extractResult, args));
                personals.put(addPersonalElement("fax", "Fax", 12, extractResult, args));
                personals.put(addPersonalElement("add1", "Address 1", 13, extractResult, args));
                personals.put(addPersonalElement("add2", "Address 2", 14, extractResult, args));
                personals.put(addPersonalElement("add3", "Address 3", 15, extractResult, args));
                personals.put(addPersonalElement("city", "City", 16, extractResult, args));
                personals.put(addPersonalElement("state", "State", 17, extractResult, args));
                personals.put(addPersonalElement("zip", "ZIP", 18, extractResult, args));
                personals.put(addPersonalElement("country", "Country", 19, extractResult, args));
                personals.put(addPersonalElement("data", "Data", 20, extractResult, args));

                // The local ID ends the personal array and is also the online ID the person is
                // stored under, so lookups by args[30] and the replay's delete find this record.
                personals.put(FNID);

                detailDetailData.put("personal", personals);

                if (ocrHappened == 4) {
                    detailDetailData.put("entry_type", "Business Card");
                } else {
                    detailDetailData.put("entry_type", "PreRegistered");
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatted = sdf.format(calendar.getTime());
                detailDetailData.put("scan_date", formatted);

                JSONObject appData = new JSONObject();

                try {
                    appData = new JSONObject(args[27]);
                } catch (Exception e) {
                    Log.e("add_new_attendee_to_e", "failed json parse appdata2");
                }

                detailDetailData.put("appData", appData);
                detailDetailData.put("scanHistory", new JSONArray());

                JSONObject encLevel0CreatedBy = new JSONObject("{\"userID\":\"\"," +
                        "\"territory\":\"\",\"territoryName\":\"\",\"prefix\":\"\",\"first\":\"\"," +
                        "\"middle\":\"\",\"last\":\"\",\"suffix\":\"\",\"email\":\"\",\"phone1\":\"\"," +
                        "\"phone2\":\"\",\"fax\":\"\",\"title\":\"\",\"companyID\":\"\",\"add1\":\"\"," +
                        "\"add2\":\"\",\"add3\":\"\",\"city\":\"\",\"state\":\"\",\"zip\":\"\",\"country\":\"\"}");

                JSONArray encLevel0 = new JSONArray();
                encLevel0.put(encLevel0CreatedBy);

                detailDetailData.put("sales", encLevel0);
                detailDetailData.put("files", new JSONArray("[[0],[0],[\"encounter_images\"]]"));
                detailDetailData.put("encounters", new JSONObject());

                detailDetailData.put("goFalse", 0);
                detailDetailData.put("goTrue", 1);
                detailDetailData.put("enc_date", formatted);
                detailDetailData.put("integrators", new JSONArray());

            } catch (Exception e) {
                Log.e("add_new_attendee_to_e", "failed json build detailData");
            }
            // Stored under the local ID with the collection time in milliseconds.
            // Core.appendConvertID is then given this call's queue row and the new local ID.
            Global.mydbPeople.insertPeopleND(Global.currentEventID, FNID, timeCollected, detailData.toString(), detailDetailData.toString());

            Core.appendConvertID(get_data_queue_ID, FNID);

            // The page gets a short reply: the names are quoted by JSONObject.quote, encounterID
            // is 0 and attendeeID is the local ID. With first A, last B and ID -7, it reads
            // {"first":"A","last":"B","encounterID":0,"attendeeID":-7}.
            String pushBackLight = "{\"first\":" + JSONObject.quote(args[3]) + ",\"last\":" + JSONObject.quote(args[5]) + ",\"encounterID\":0,\"attendeeID\":" + FNID + "}";
            genericCommsReturn(type, pushBackLight);

        } else if (type.equals("sendBarcodeToServer")) {

            // An offline scan gets a local ID the same way as a new attendee. The barcode in
            // args[2] is not read here, so the record holds placeholder text and blank fields.
            Global.mydbConvert.insertConvert(0, 0);
            Integer FID = Global.mydbConvert.latestID();
            Integer FNID = -1 * FID;
            Global.mydbConvert.updateConvert(FID, FNID, 0);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            JSONArray detailData = new JSONArray();
            try {
                detailData.put(3);
                detailData.put("Offline");
                detailData.put("Scan");
                detailData.put(FNID);
                detailData.put(0);
                detailData.put("No Data");
                detailData.put(0);
            } catch (Exception e) {
                Log.e("sendBarcodeToServer", "failed json create listData");
            }

            // The entry flag is fixed at 0 and the entry type at PreRegistered for offline scans.
            detailData.put(0);

            JSONObject extraList = new JSONObject();
            Log.d("sendBarcodeToServer", "1419");
            try {
                extraList.put("qbm", 0);
                extraList.put("sbm", 0);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateTimeString = sdf.format(new Date());
                extraList.put("created", currentDateTimeString);
                extraList.put("updated", currentDateTimeString);
            } catch (Exception e) {
                Log.e("sendBarcodeToServer", "failed json build extraList");
            }
            detailData.put(extraList);


            JSONObject detailDetailData = new JSONObject();
            try {
                JSONArray personals = new JSONArray();

                JSONArray contactInfoL1 = new JSONArray();
                contactInfoL1.put(0);
                personals.put(contactInfoL1);
                JSONArray contactInfoL2 = new JSONArray();
                contactInfoL2.put(13);
                personals.put(contactInfoL2);
                JSONArray contactInfoL3 = new JSONArray();
                contactInfoL3.put("Contact Information:");
                personals.put(contactInfoL3);

                personals.put(addPersonalElementBlank("Prefix"));
                personals.put(addPersonalElementBlank("First Name"));
                personals.put(addPersonalElementBlank("Middle Name"));
                personals.put(addPersonalElementBlank("Last Name"));
                personals.put(addPersonalElementBlank("Suffix"));
                personals.put(addPersonalElementBlank("Title"));
                personals.put(addPersonalElementBlank("Company"));
                personals.put(addPersonalElementBlank("Email"));
                personals.put(addPersonalElementBlank("Phone 1"));
                personals.put(addPersonalElementBlank("Phone 2"));
                personals.put(addPersonalElementBlank("Fax"));
                personals.put(addPersonalElementBlank("Address 1"));
                personals.put(addPersonalElementBlank("Address 2"));
                personals.put(addPersonalElementBlank("Address 3"));
                personals.put(addPersonalElementBlank("City"));
                personals.put(addPersonalElementBlank("State"));
                personals.put(addPersonalElementBlank("ZIP"));
                personals.put(addPersonalElementBlank("Country"));
                personals.put(addPersonalElementBlank("Data"));

                personals.put(FNID);

                detailDetailData.put("personal", personals);

                detailDetailData.put("entry_type", "PreRegistered");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatted = sdf.format(calendar.getTime());
                detailDetailData.put("scan_date", formatted);

                JSONObject appData = new JSONObject();

                try {
                    // Scan calls may carry fewer than 29 args. Reading args[28] then throws inside
                    // this try, and appData stays an empty object.
                    appData = new JSONObject(args[28]);
                } catch (Exception e) {
                    Log.e("sendBarcodeToServer", "failed json parse appdata2");
                }

                detailDetailData.put("appData", appData);
                detailDetailData.put("scanHistory", new JSONArray());

                JSONObject encLevel0CreatedBy = new JSONObject("{\"userID\":\"\"," +
                        "\"territory\":\"\",\"territoryName\":\"\",\"prefix\":\"\",\"first\":\"\"," +
                        "\"middle\":\"\",\"last\":\"\",\"suffix\":\"\",\"email\":\"\",\"phone1\":\"\"," +
                        "\"phone2\":\"\",\"fax\":\"\",\"title\":\"\",\"companyID\":\"\",\"add1\":\"\"," +
                        "\"add2\":\"\",\"add3\":\"\",\"city\":\"\",\"state\":\"\",\"zip\":\"\",\"country\":\"\"}");

                JSONArray encLevel0 = new JSONArray();
                encLevel0.put(encLevel0CreatedBy);

                detailDetailData.put("sales", encLevel0);
                detailDetailData.put("files", new JSONArray("[[0],[0],[\"encounter_images\"]]"));
                detailDetailData.put("encounters", new JSONObject());

                detailDetailData.put("goFalse", 0);
                detailDetailData.put("goTrue", 1);
                detailDetailData.put("enc_date", formatted);
                detailDetailData.put("integrators", new JSONArray());

            } catch (Exception e) {
                Log.e("sendBarcodeToServer", "failed json build detailData");
            }
            Global.mydbPeople.insertPeopleND(Global.currentEventID, FNID, calendar.getTimeInMillis(), detailData.toString(), detailDetailData.toString());

            Core.appendConvertID(get_data_queue_ID, FNID);
            // The scan record is stored under the local ID and returned to the page as a received
            // scan, the same type a direct scan's server reply uses.
            genericCommsReturn("comms_recieve_scan", detailDetailData.toString());

        }
    }

    /**
     * Builds one personal row [hblank, label, value, u, m] with the value from args[pos]. For name
     * email and demographics {"email":{"u":1,"m":0}} it gives ["hblank","Email",args[9],1,0]. A
     * field absent from demographics gets 0 and 0; if an entry lacks u or m, the error is logged
     * and the shorter row is returned.
     */
    private JSONArray addPersonalElement(String name, String label, Integer pos, JSONObject extract, String... args) {
        JSONArray element = new JSONArray();
        try {
            element.put("hblank");
            element.put(label);
            element.put(args[pos]);
            if (extract.has(name)) {
                JSONObject element0 = extract.getJSONObject(name);
                element.put(element0.getInt("u"));
                element.put(element0.getInt("m"));
            } else {
                element.put(0);
                element.put(0);
            }
        } catch (Exception e) {
            Log.e("addPersonalElement", "Error on JSON " + e);
        }
        return element;
    }

    /**
     * Same row shape with an empty value and both flags 0, for records that have no field data.
     */
    private JSONArray addPersonalElementBlank(String label) {
        JSONArray element = new JSONArray();
        try {
            element.put("hblank");
            element.put(label);
            element.put("");
            element.put(0);
            element.put(0);
        } catch (Exception e) {
            Log.e("addPersonalElementBlank", "Error on JSON " + e);
        }
        return element;
    }

    /**
     * These six operations are queued before sending and answered locally when forced offline;
     * their queue rows are removed once a reply is read.
     */
    private boolean checkQueueOptions(String task) {
        return task.equals("sendBarcodeToServer") || task.equals("comms_generic_ajax") || task.equals("comms_add_new_attendee_to_event") || task.equals("comms_submit_attendee_summary") || task.equals("comms_send_ocr_align") || task.equals("requestOCR");
    }

    /**
     * Sends a reply to the page as commsHandler("type~|~|~data"), with the data escaped for the
     * double-quoted string. Event data replies first update offline settings and store them.
     */
    private void genericCommsReturn(String type, String payload) {
        Log.d("genericCommsReturn", type + "~|~|~" + payload);

        // The two settings are read in separate tries, so a missing ocrMode does not undo
        // noOfflineCheck. A missing eventExtra or noOfflineCheck resets noOfflineCheck to 0, which
        // turns the 30-day offline login limit back on; a missing ocrMode keeps the previous
        // value.
        if (type.equals("comms_get_new_event_data_request")) {
            try {
                JSONObject json = new JSONObject(payload);
                JSONObject jsonExtra = json.getJSONObject("eventExtra");
                Global.noOfflineCheck = jsonExtra.getInt("noOfflineCheck");
                Log.d("new_event_data_request", "noOfflineCheck = " + jsonExtra.getInt("noOfflineCheck"));
            } catch (JSONException e) {
                Log.d("new_event_data_request", "Failed to find eventExtra in nav data");
                Global.noOfflineCheck = 0;
                e.printStackTrace();
            }

            try {
                JSONObject json = new JSONObject(payload);
                JSONObject jsonExtra = json.getJSONObject("eventExtra");
                Global.ocrMode = jsonExtra.getString("ocrMode");
                Log.d("new_event_data_request", "ocrMode = " + jsonExtra.getString("ocrMode"));
            } catch (JSONException e) {
                Log.d("new_event_data_request", "Failed to find eventExtra in nav data");
                e.printStackTrace();
            }

            Core.storeVariables();
        }

        String escapedData = EscapeJavaScriptFunctionParameter(payload);
        String pushBackBig = "commsHandler(\"" + type + "~|~|~" + escapedData + "\")";
        Core.navJavascript(pushBackBig);
    }


    private String EscapeJavaScriptFunctionParameter(String input) {
        char[] chars = input.toCharArray();
        StringBuilder writer = new StringBuilder();
        for (int j = 0; j < chars.length; j++) {
            switch (chars[j]) {
                case '\b':
                    writer.append("\\b");
                    break;
                case '\t':
                    writer.append("\\t");
                    break;
                case '\n':
                    writer.append("\\n");
                    break;
                case '\r':
                    writer.append("\\r");
                    break;
                case '\f':
                    writer.append("\\f");
                    break;
                case '\\':
                    writer.append("\\\\");
                    break;
                case '"':
                    writer.append("\\\"");
                    break;
                case '\'':
                    writer.append("\\'");
                    break;
                default:
                    if (chars[j] < 0x20 || chars[j] == '\u2028' || chars[j] == '\u2029') {
                        writer.append(String.format(Locale.US, "\\u%04x", (int) chars[j]));
                    } else {
                        writer.append(chars[j]);
                    }
            }
        }
        return writer.toString();
    }


    /**
     * Joins the pairs as form-urlencoded text in list order, UTF-8 encoding keys and values.
     * [("a","x y"),("b","&")] gives a=x+y&b=%26. An empty list gives an empty body, and a null
     * value is sent as the text null.
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (AbstractMap.SimpleEntry pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
        }
        return result.toString();
    }
}
