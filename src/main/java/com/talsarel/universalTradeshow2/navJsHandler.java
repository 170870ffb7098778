/*
 * Bridges the page scripts to native code: the WebViews call these methods by name, and each one
 * reads or changes the shared state in Global, pushes JavaScript back through Core, or starts a
 * sendToServer request. DOMready and navDOMready each do their work once, guarded by flags in
 * Global. Several tasks clear doneOnceNav and blank the nav view so that the next navDOMready
 * fetches navigation again. coreHandler dispatches on a JSON cTask field, and callHandler
 * dispatches on a string with fields separated by ~||~. JavascriptInterface calls arrive off the
 * UI thread, so work that touches views is posted through runOnUiThread.
 */
package com.talsarel.universalTradeshow2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class navJsHandler {



    private final Activity activity;


    public navJsHandler(Activity callerActivity) {

        activity = callerActivity;


    }


    /**
     * Hands the page whatever Global.startupString holds at call time.
     */
    @JavascriptInterface
    public String getAndroidStartData() {
        return Global.startupString;
    }

    /**
     * Uses Global.appActivity as the context, not the activity passed to the constructor.
     */
    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(Global.appActivity,message,Toast.LENGTH_SHORT).show();

    }

    /**
     * Only the first call sets the language and attempts the stored login. Nothing in these
     * handlers resets doneOnce, so later calls do nothing.
     */
    @JavascriptInterface
    public void DOMready() {
        if (!Global.doneOnce) {


            Global.doneOnce = true;
            Log.i("general","DOM READY BABY");
            Core.setLanguage();

            Core.loginFromFile();
        }


    }
    /**
     * Requests navigation for the current appID once per doneOnceNav cycle. The validate, log_out,
     * delete_all and selectApp tasks and comms_refresh_app clear the flag, so the next call
     * fetches again. The request itself is started from the UI thread.
     */
    @JavascriptInterface
    public void navDOMready() {
        if (!Global.doneOnceNav) {

            Global.doneOnceNav = true;
            Log.i("general","DOM READY BABY NAV");


            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("general","DOM READY BABY NAV II");
                    sendToServer nav = new sendToServer();
                    nav.execute(new String[] {"https://backend.example/?com=event&task=ajax&getNav=" + Global.appID,"getNav"});
                    Log.i("general","DOM READY BABY NAV III");
                }
            });

        }

    }


    /**
     * Same effect as navDOMready, so it is limited by doneOnceNav in the same way.
     */
    @JavascriptInterface
    public void init() {
        Log.i("init", "init called");
        navDOMready();

    }



    /**
     * The branch is picked from the cTask field inside dataString; the cTask argument is not read.
     * A JSON error, a missing key or any other exception is caught at the end and only logged, so
     * the page gets no reply on failure.
     */
    @JavascriptInterface
    public void coreHandler(String cTask, String dataString) {

        try {

            JSONObject dataObject = new JSONObject(dataString);
            Log.d("comms","cTask = " + dataObject.getString("cTask"));
            // The username is saved before sending, and the password is kept only in
            // Global.tempPassword. sendToServer receives the URL, a tag, username, password, appID
            // and companyID in that order.
            if (dataObject.getString("cTask").equals("login")) {


               Log.d("comms", "Login");
                Global.username = dataObject.getString("username");
                Core.storeVariables();
                Core.javascript("waitMode(\"{\\\"message\\\":\\\"Checking Credentials\\\"}\")");
                Global.tempPassword = dataObject.getString("password");
                sendToServer auth = new sendToServer();
                auth.execute(new String[]{"https://backend.example/index.php?com=user&task=login", "login", Global.username,Global.tempPassword ,Integer.toString(Global.appID), Integer.toString(Global.companyID)});

            } else if (dataObject.getString("cTask").equals("company")) {

                // Picking a company clears the stored people first, then saves the new id and
                // re-runs the stored login so the selection takes effect.
                Global.mydbPeople.deleteAllPeople();

                Core.javascript("waitMode(\"{\\\"message\\\":\\\"Submitted Company\\\"}\")");
                Global.companyID = dataObject.getInt("id");
                Log.d("comms","company = " + Global.companyID);
                Core.storeVariables();
                Core.loginFromFile();
            } else if (dataObject.getString("cTask").equals("application")) {

                Global.mydbPeople.deleteAllPeople();

                Core.javascript("waitMode(\"{\\\"message\\\":\\\"Submitted Application\\\"}\")");
                Log.d("uhg","select app data = " + dataString);

                Global.appID = dataObject.getInt("id");
                // eventID is optional; without it currentEventID keeps its previous value.
                if (dataObject.has("eventID")) {
                    Global.currentEventID = dataObject.getInt("eventID");
                }
                Log.d("comms","company = " + Global.companyID + " appID = " + Global.appID + " eventID = " + Global.currentEventID);
                Core.storeVariables();

                Core.loginFromFile();
            } else if (dataObject.getString("cTask").equals("restore")) {

                Log.d("comms","restore");

                // Switches the core view to full size, then shows the options screen and the
                // current offline flag.
                Global.coreFull = true;
                Core.resize();
                Core.javascript("coreOptionsScreen()");
                Core.javascript("setForceOffline(" + Global.forceOffline + ")");

            } else if (dataObject.getString("cTask").equals("goBack")) {
                // Reverse of restore: the core view leaves full size and the bar form is shown
                // with an empty argument.
                Global.coreFull = false;

                Core.javascript("barForm(\"\")");
                Core.javascript("setForceOffline(" + Global.forceOffline + ")");
                Core.resize();

            } else if (dataObject.getString("cTask").equals("validate")) {

                // Blanking the nav view and clearing doneOnceNav lets the next navDOMready reload
                // navigation. The blanking is queued to the UI thread while the flag reset and
                // Core.Validate run here, so Validate may start before the view is blank.
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Global.navWebView.loadUrl("about:blank");


                    }
                });

                Global.doneOnceNav = false;
                Core.Validate();

            } else if (dataObject.getString("cTask").equals("dvc")) {

            // Closes the document viewer: its view is blanked on the UI thread, and both viewer
            // flags are cleared before resize recomputes the layout.
            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Global.dvcWebView.loadUrl("about:blank");


                }
            });


                Global.dvVisible = false;
                Global.pdfVisible = false;
                Core.resize();

        } else if (dataObject.getString("cTask").equals("log_out")) {
            // LOG OUT



            Global.appActivity.runOnUiThread(new Runnable() {
                // Clears the credentials and returns app and company to their defaults. These are
                // saved before the stored login is retried, so loginFromFile sees the logged-out
                // state.
                @Override
                public void run() {

                    Global.username = "";
                    Global.token = "";
                    Global.appID = Global.defaultAppID;

                    Global.companyID = Global.defaultCompanyID;
                    Core.storeVariables();
                    Global.coreFull = true;

                    Global.navWebView.loadUrl("about:blank");


                    Global.doneOnceNav = false;
                    Core.loginFromFile();
                }
            });
        } else if (dataObject.getString("cTask").equals("delete_all")) {
            // DELETE ALL



            Global.appActivity.runOnUiThread(new Runnable() {
                // Removes everything under the app's external and internal files directories. It
                // then resets the ids, the credentials and both time values, saves them and
                // re-runs the stored login.
                @Override
                public void run() {

                    Core.DeleteRecursive(Global.appActivity.getExternalFilesDir(null));

                    Core.DeleteRecursive(Global.appActivity.getFilesDir());

                    Global.appID = Global.defaultAppID;

                    Global.companyID = Global.defaultCompanyID;
                    Global.username = "";
                    Global.token = "";
                    Global.time = 0;
                    Log.d("TIMESET","delete all, set to 0");
                    Global.timeBack = 0;
                    Core.storeVariables();

                    Global.coreFull = true;

                    Global.navWebView.loadUrl("about:blank");

                    Global.doneOnceNav = false;
                    Core.loginFromFile();

                }
            });


        } else if (dataObject.getString("cTask").equals("forceOffline")) {

            // Toggles between 1 and 0; any value other than 1 becomes 1. The new value is saved,
            // shown to the page and followed by an online check.
            if (Global.forceOffline == 1) {
                Global.forceOffline = 0;
            } else {
                Global.forceOffline = 1;
            }
            Core.storeVariables();
            Core.javascript("setForceOffline(" + Global.forceOffline + ")");
            Core.checkOnline();
        } else if (dataObject.getString("cTask").equals("selectApp")) {

        // back to select application screen


            Global.appActivity.runOnUiThread(new Runnable() {
                // Returns to the application picker. It clears the event, resets the ids to their
                // defaults, sets forceValidate to 1 and the attempt count to 0, then saves and
                // reloads the stored login, all on the UI thread.
                @Override
                public void run() {
                    Global.navWebView.loadUrl("about:blank");

                Global.doneOnceNav = false;
                Global.appID = Global.defaultAppID;
                Global.currentEventID = 0;
                Global.companyID = Global.defaultCompanyID;
                Global.forceValidate = 1;
                Global.validateAttempts = 0;
                Core.storeVariables();
                Core.loginFromFile();
                }
            });
        } else if (dataObject.getString("cTask").equals("adminSelectBack")) {

            // The password is dropped only when both ids were already at their defaults before
            // this call.
            if ((Global.appID == Global.defaultAppID) && (Global.companyID == Global.defaultCompanyID)) {
                Global.tempPassword = "";
            }

            // Steps back one level. With defaultAppID -1, an appID of 5 is reset to -1 and the
            // company is kept. If appID is already -1 and defaultCompanyID is -1, a companyID of 3
            // is reset to -1 instead. The login request below is sent in every case.
            boolean doRequest = false;

            if (Global.defaultAppID == -1) {
                if (Global.appID > -1) {
                   Global.appID = Global.defaultAppID;
                   doRequest = true;
                }

            }

            // only reset the company when the application was not reset
            if (!doRequest) {
                if (Global.defaultCompanyID == -1) {
                    if (Global.companyID > -1) {
                        Global.companyID = Global.defaultCompanyID;
                    }
                }
            }

                 Core.storeVariables();

        sendToServer auth = new sendToServer();
        auth.execute(new String[]{"https://backend.example/index.php?com=user&task=login", "login", Global.username,Global.tempPassword ,Integer.toString(Global.appID), Integer.toString(Global.companyID)});
        } else if (dataObject.getString("cTask").equals("request")) {


            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // If encoding fails, the address stays empty and the reset request is still
                    // sent. The encoded address is appended after a bare sendPasswordResetShort
                    // parameter.
                    String request_email = "";
                    try {

                        request_email = URLEncoder.encode(dataObject.getString("email"), "UTF-8");
                    } catch (Exception e)
                    {
                        Log.e("coreHandler", e.getMessage());

                    }
                    sendToServer auth = new sendToServer();

                    auth.execute(new String[]{"https://backend.example/index.php?com=user&task=ajax&sendPasswordResetShort&" + request_email, "request", Global.username,Global.tempPassword ,Integer.toString(Global.appID), Integer.toString(Global.companyID)});

                }
            });



        } else {
            // Unknown tasks are only logged.
            Log.d("comms",dataObject.getString("cTask"));

        }

        } catch (Exception e)
        {
            Log.e("coreHandler", e.getMessage());

        }


    }

    /**
     * params carries up to three fields joined by ~||~: the command, its payload and an optional
     * extra. For comms_generic_ajax~||~{"a":1}~||~x, data1 is comms_generic_ajax, params2 is
     * {"a":1} and data2 is x. Most branches match data1, but comms_module_generate_cart_url and
     * confirmStartUp match cString instead.
     */
    @JavascriptInterface
    public void callHandler(String cString, String params) {

        Log.d("callHandler","ONE = " + cString + " TWO = " + params);

        // The pipes are escaped because split takes a regex. An empty params still yields one
        // empty element, so parray[0] exists. Trailing empty fields are dropped, so a missing
        // payload ends up as an empty params2.
        String[] parray = params.split("~\\|\\|~");

        String data1 = parray[0];
        String data2 = "";
        String params2;



        if (parray.length > 1) {
            params2 = parray[1];

        } else {
            params2 = "";
        }

        if (parray.length > 2) {
            data2 = parray[2];
        }

        try {

            // Enlarges the core view, shows a wait message and restarts navigation through
            // Core.startNav.
            if (data1.equals("comms_reload")) {
                Global.coreFull = true;
                Core.javascript("waitMode(\"{\\\"message\\\":\\\"Reloading...\\\"}\")");
                Core.resize();
                Core.startNav();

            } else if (data1.equals("comms_get_event_id")) {

                // Replies straight into the nav page with a commsHandler call whose payload holds
                // the current event id, using ~|~|~ as the separator.
                Core.navJavascript("commsHandler(\"comms_get_event_id~|~|~{\\\"eventID\\\":" + Global.currentEventID + "}\")");


            } else if (data1.equals("comms_get_attendee_id")) {
                // no action

            } else if (data1.equals("comms_get_personal_info")) {
                Log.d("callHandler","comms_get_personal_info");
                Core.comms_get_personal_info(params2);

            } else if (data1.equals("comms_get_event_list")) {
                Core.comms_get_event_list(params2);

            } else if (data1.equals("comms_get_new_event_data_request")) {
                Core.comms_get_new_event_data_request(params2);
            } else if (data1.equals("comms_get_whole_lead_list")) {
                Core.comms_get_whole_lead_list(params2);
            } else if (data1.equals("comms_get_new_user_data_request")) {

                Core.comms_get_new_user_data_request(params2);
            } else if (data1.equals("comms_show_document")) {
                Core.comms_show_document(params2);
            } else if (data1.equals("comms_get_new_language_data")) {
                Core.comms_get_new_language_data(params2);

            } else if (data1.equals("comms_make_self_attendee")) {
                Core.comms_make_self_attendee(params2);

            } else if (data1.equals("comms_update")) {

                Core.checkUpdates();

            } else if (data1.equals("comms_get_application_id")) {

                // Same reply pattern, with an as3marker field naming the command alongside appID.
                Core.navJavascript("commsHandler(\"comms_get_application_id~|~|~{\\\"as3marker\\\":\\\"comms_get_application_id\\\",\\\"appID\\\":" + Global.appID + "}\")");

            } else if ( (data1.equals("comms_module_open_new_window")) || (data1.equals("comms_module_open_new_browser"))) {
                // no action

            } else if (data1.equals("comms_show_move")) {
                Core.comms_show_move(params2);
            } else if (data1.equals("comms_open_mailto")) {
                // no action

            } else if (cString.equals("comms_module_generate_cart_url")) {
                // Receives the whole unsplit params string, not params2.
                Core.comms_module_generate_cart_url(params);
                }
            else if (data1.equals("comms_add_new_attendee_to_event")) {
                Core.comms_add_new_attendee_to_event(params2);
            } else
            if (data1.equals("comms_submit_attendee_summary")) {
                Core.comms_submit_attendee_summary(params2);

            } else
            if (data1.equals("comms_get_crm_data")) {
                // no action

            } else
            if (data1.equals("comms_generic_ajax")) {

                Core.comms_generic_ajax(params2, data2);

            } else if (data1.equals("comms_generic_buffer_ajax")) {
                // no action
            } else
            if (data1.equals("comms_send_crm_data")) {
                // no action

            } else
            if (data1.equals("comms_reload")) {
                // no action

            } else
            if (data1.equals("comms_scan_notification")) {

                Core.comms_scan_notification(params2);
            } else
            if (data1.equals("comms_scan_dimensions")) {
                Core.comms_scan_dimensions(params2);
            } else
            if (data1.equals("comms_send_ocr_align")) {

                Core.comms_send_ocr_align(params2, data2);

            } else
            if (data1.equals("comms_take_picture")) {

                try {
                    JSONObject dataObject = new JSONObject(params2);

                    // The picture type comes from the payload's type field. If the JSON is bad,
                    // the previous Global.pictureType stays and the capture still goes ahead.
                    Global.pictureType = dataObject.getString("type");
                    Log.i("callHandler", "Picture type changed to " + Global.pictureType);

                } catch (JSONException e) {

                    Log.i("callHandler", "Picture type JSON FAIL " + params2);
                    e.printStackTrace();
                }
                // takingPicture stays true until one of the capture callbacks below clears it;
                // photoRemove is cleared at the start of each capture.
                Global.takingPicture = true;
                Global.photoRemove = false;
                Log.i("callHandler","comms_take_picture");

                Global.takingPicture = true;
                Log.i("callHandler","comms_take_picture");

                // Each capture writes to the same tempimgR.jpg under Global.filePath, replacing
                // the previous shot.
                String WRITE_PATH = Global.filePath + "/" + "tempimgR.jpg";
                final File photoFile = new File(WRITE_PATH);






                ImageCapture.OutputFileOptions outputFileOptions =
                        new ImageCapture.OutputFileOptions.Builder(
                                photoFile).build();

                // Runnable::run executes the callbacks directly on the thread that delivers them.
                // On success, the flag is cleared, a scan notification with state removed is sent
                // and the file is uploaded. On error, only the flag is cleared.
                Global.imageCapture.takePicture(
                        outputFileOptions, Runnable::run, new ImageCapture.OnImageSavedCallback() {
                            @Override
                            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                                Bundle result = new Bundle();

                                Log.d("takePicture", "takePicture: " + outputFileResults.toString());

                                result.putString("FILE_PATH", photoFile.getPath());
                                Global.takingPicture = false;
                                Core.comms_scan_notification("{\"state\":\"removed\"}");
                                photoHandler.uploadPicture(photoFile);
                            }
                            @Override
                            public void onError(ImageCaptureException exception) {
                                exception.printStackTrace();
                                Global.takingPicture = false;
                            }
                        });

            }
            else if (data1.equals("comms_refresh_app")) {

                // Reloads without touching credentials or ids: the core view goes full size, nav
                // is blanked, doneOnceNav is cleared and the stored login is re-run under a wait
                // message.
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Global.coreFull = true;
                        Core.resize();

                        Global.navWebView.loadUrl("about:blank");

                        Global.doneOnceNav = false;
                        Core.loginFromFile();
                        Core.javascript("waitMode(\"{\\\"message\\\":\\\"Checking Credentials\\\"}\")");



                    }
                });


            }
            else

            if (cString.equals("confirmStartUp")) {
                Log.d("callHandler","coreFull " + Global.coreFull);
                // fullOnAdd runs whenever the nav view is visible; the parent check changes only
                // the log line. resize runs in both cases.
                if  (Global.navWebView.getVisibility() == View.VISIBLE) {
                    Log.d("callHandler","navWebView Visibility VISIBLE");
                    if (Global.navWebView.getParent() == null) {
                        Log.d("callHandler","navWebView parent is null");
                        Core.fullOnAdd();
                    } else {
                        Log.d("callHandler","navWebView parent is NOT null");
                        Core.fullOnAdd();
                    }


                } else {
                    Log.d("callHandler","navWebView Visibility NOT VISIBLE");
                }
                Log.d("callHandler","navWebView Height " + Global.navWebView.getHeight());
                Core.resize();
            }
        } catch (Exception e) {
            // A failure in any branch is logged in the exception's string form, and the call
            // returns normally.
            Log.e("callHandler", String.valueOf(e));

        }


    }

}
