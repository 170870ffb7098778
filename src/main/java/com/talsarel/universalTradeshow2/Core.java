/*
 * Runs an activity that hosts a bundled core WebView, a navigation WebView that later loads
 * www/Application.html, a document/video WebView, a PDF view and a camera preview, all kept in
 * static fields of Global so they outlive recreation of the activity. Pages reach Java through the
 * "Android" JavaScript interface, and replies go back through javascript and navJavascript, which
 * inject script on the UI thread. The comms_ methods turn page requests into sendToServer tasks
 * whose positional arguments carry a URL, a method tag and payload fields, while runOfflineQueue
 * replays rows queued in DBHelper once the user is logged in and online. Startup runs
 * checkUpdates, then fileLoop downloading listed files one at a time, then Validate or startNav;
 * scanning runs comms_scan_dimensions, setScanning, CameraX analysis with ML Kit, then stringToHex
 * and a server post. Settings persist as JSON in store.txt through storeVariables and
 * readVariables.
 */
package com.talsarel.universalTradeshow2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity so the instance can be cast to LifecycleOwner when CameraX binds its
 * use cases, which ties the camera to this activity's lifecycle. Nearly all state is static in
 * Global, so most members are static helpers that JavaScript bridges and server tasks can call
 * without holding an instance.
 */
public class Core extends FragmentActivity {

    private static final int ORIENTATION_270 = 1;
    private static final int ORIENTATION_90 = 3;
    private static final int ORIENTATION_0 = 0;

    /**
     * Request code sent with the camera permission request in comms_scan_dimensions, and the only
     * code onRequestPermissionsResult acts on.
     */
    static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    private static boolean rotationLocked = false;

    /**
     * Takes the first row that getBlankData returns from the people database and asks the server
     * for that attendee's details, tagged comms_get_new_user_data_requestFILL.
     * Global.lastPopulatePeopleTableAID holds the last onlineID requested: with onlineID 42 and a
     * stored 17 the field becomes 42 and one request goes out, and the next call with 42 still
     * first sends nothing. An empty cursor sends nothing, and the cursor is closed in both cases.
     */
    public static void populatePeopleTable() {
        Cursor rs = Global.mydbPeople.getBlankData();
        rs.moveToFirst();
        if (rs.getCount() > 0) {
            String attendeeID = String.valueOf(rs.getInt(rs.getColumnIndex("onlineID")));
            if (Global.lastPopulatePeopleTableAID != rs.getInt(rs.getColumnIndex("onlineID"))) {
                Global.lastPopulatePeopleTableAID = rs.getInt(rs.getColumnIndex("onlineID"));
                new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getAttendeeInfoJA=" + attendeeID + "&eventID=" + Global.currentEventID, "comms_get_new_user_data_requestFILL", attendeeID);
            }
        }
        rs.close();
    }

    /**
     * Replays one queued offline operation, the first row from Global.mydb, and only when
     * Global.loggedIn is set and Global.online is above zero; otherwise it returns at once. The
     * row's method column picks the path: sendToServer re-runs the stored request,
     * multipartUtility re-uploads the stored file. All thirty param columns are read whatever the
     * method, because sendToServer receives them by position.
     */
    public static void runOfflineQueue() {
        Log.d("runOfflineQueue", "runOfflineQueue");
        if ((Global.loggedIn) && (Global.online > 0)) {
            Cursor rs = Global.mydb.getFirstData();
            String id = "";
            String tst = "";
            String fle = "";
            String url = "";
            String method = "";
            String param1 = "";
            String param2 = "";
            String param3 = "";
            String param4 = "";
            String param5 = "";
            String param6 = "";
            String param7 = "";
            String param8 = "";
            String param9 = "";
            String param10 = "";
            String param11 = "";
            String param12 = "";
            String param13 = "";
            String param14 = "";
            String param15 = "";
            String param16 = "";
            String param17 = "";
            String param18 = "";
            String param19 = "";
            String param20 = "";
            String param21 = "";
            String param22 = "";
            String param23 = "";
            String param24 = "";
            String param25 = "";
            String param26 = "";
            String param27 = "";
            String param28 = "";
            String param29 = "";
            String param30 = "";
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                id = rs.getInt(rs.getColumnIndex("id")) + "";
                tst = rs.getLong(rs.getColumnIndex("timestamp")) + "";
                method = rs.getString(rs.getColumnIndex("method"));
                fle = rs.getString(rs.getColumnIndex("filename"));
                url = rs.getString(rs.getColumnIndex("url"));
                param1 = rs.getString(rs.getColumnIndex("param1"));
                param2 = rs.getString(rs.getColumnIndex("param2"));
                param3 = rs.getString(rs.getColumnIndex("param3"));
                param4 = rs.getString(rs.getColumnIndex("param4"));
                param5 = rs.getString(rs.getColumnIndex("param5"));
                param6 = rs.getString(rs.getColumnIndex("param6"));
                param7 = rs.getString(rs.getColumnIndex("param7"));
                param8 = rs.getString(rs.getColumnIndex("param8"));
                param9 = rs.getString(rs.getColumnIndex("param9"));
                param10 = rs.getString(rs.getColumnIndex("param10"));
                param11 = rs.getString(rs.getColumnIndex("param11"));
                param12 = rs.getString(rs.getColumnIndex("param12"));
                param13 = rs.getString(rs.getColumnIndex("param13"));
                param14 = rs.getString(rs.getColumnIndex("param14"));
                param15 = rs.getString(rs.getColumnIndex("param15"));
                param16 = rs.getString(rs.getColumnIndex("param16"));
                param17 = rs.getString(rs.getColumnIndex("param17"));
                param18 = rs.getString(rs.getColumnIndex("param18"));
                param19 = rs.getString(rs.getColumnIndex("param19"));
                param20 = rs.getString(rs.getColumnIndex("param20"));
                param21 = rs.getString(rs.getColumnIndex("param21"));
                param22 = rs.getString(rs.getColumnIndex("param22"));
                param23 = rs.getString(rs.getColumnIndex("param23"));
                param24 = rs.getString(rs.getColumnIndex("param24"));
                param25 = rs.getString(rs.getColumnIndex("param25"));
                param26 = rs.getString(rs.getColumnIndex("param26"));
                param27 = rs.getString(rs.getColumnIndex("param27"));
                param28 = rs.getString(rs.getColumnIndex("param28"));
                param29 = rs.getString(rs.getColumnIndex("param29"));
                param30 = rs.getString(rs.getColumnIndex("param30"));
                // The cursor is closed before dispatch so the recursive call below opens a fresh
                // one while none is left open.
                rs.close();
                Log.i("runOfflineQueue", "method: " + method + " ID: " + id + " " + param1 + " " + param3);
                // Only the multipartUtility branch re-enters runOfflineQueue itself; the
                // sendToServer branch returns once its task has been started.
                if (method.equals("sendToServer")) {
                    Log.i("runOfflineQueue", "sending ToServer");
                    // The first argument packs the queue row id, its timestamp and the URL as
                    // id|timestamp|url, which marks the call as a replay of that row rather than a
                    // direct request with a bare URL; the thirty params follow in column order.
                    new sendToServer().execute(id + "|" + tst + "|" + url, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12, param13, param14, param15, param16, param17, param18, param19, param20, param21, param22, param23, param24, param25, param26, param27, param28, param29, param30);
                } else if (method.equals("multipartUtility")) {
                    try {
                        // Rebuilds the upload from the row: param1 goes out as the rand form
                        // field, the stored file path as the afile part, and param30, filled in by
                        // appendConvertID, becomes convertID; fromQueue and opID mark it as the
                        // replay of queue row id.
                        MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
                        multipart.addFormField("rand", param1);
                        multipart.addFilePart("afile", new File(fle));
                        multipart.fromQueue = true;
                        multipart.convertID = Integer.parseInt(param30);
                        multipart.opID = Integer.parseInt(id);
                        multipart.finish();
                        // repeat downstream in case there are more
                        if (Global.mydb.numberOfRows() > 0) {
                            runOfflineQueue();
                        }
                    } catch (IOException ex) {
                        // An upload failure is only logged and ends this pass through the queue.
                        Log.e("multipart", "from Queue: " + ex.toString());
                    }
                }
            } else {
                rs.close();
            }
        }
    }

    /**
     * Rewrites queue row opID keeping every stored column except param30, which becomes
     * attendeeID, and the fourth updateQueue argument, which is passed as an empty string.
     * runOfflineQueue later parses param30 into the multipart convertID: row 7 queued with an
     * empty param30, then appendConvertID(7, 512), gives param30 "512" and convertID 512 on
     * replay. The row has to exist, since the result of moveToFirst is not looked at before
     * reading.
     */
    public static void appendConvertID(Integer opID, Integer attendeeID) {
        Cursor rs = Global.mydb.getData(opID);
        rs.moveToFirst();
        Global.mydb.updateQueue(opID, rs.getString(rs.getColumnIndex("method")), rs.getString(rs.getColumnIndex("filename")), rs.getString(rs.getColumnIndex("url")), "", rs.getString(rs.getColumnIndex("param1")), rs.getString(rs.getColumnIndex("param2")), rs.getString(rs.getColumnIndex("param3")), rs.getString(rs.getColumnIndex("param4")), rs.getString(rs.getColumnIndex("param5")), rs.getString(rs.getColumnIndex("param6")), rs.getString(rs.getColumnIndex("param7")), rs.getString(rs.getColumnIndex("param8")), rs.getString(rs.getColumnIndex("param9")), rs.getString(rs.getColumnIndex("param10")), rs.getString(rs.getColumnIndex("param11")), rs.getString(rs.getColumnIndex("param12")), rs.getString(rs.getColumnIndex("param13")), rs.getString(rs.getColumnIndex("param14")), rs.getString(rs.getColumnIndex("param15")), rs.getString(rs.getColumnIndex("param16")), rs.getString(rs.getColumnIndex("param17")), rs.getString(rs.getColumnIndex("param18")), rs.getString(rs.getColumnIndex("param19")), rs.getString(rs.getColumnIndex("param20")), rs.getString(rs.getColumnIndex("param21")), rs.getString(rs.getColumnIndex("param22")), rs.getString(rs.getColumnIndex("param23")), rs.getString(rs.getColumnIndex("param24")), rs.getString(rs.getColumnIndex("param25")), rs.getString(rs.getColumnIndex("param26")), rs.getString(rs.getColumnIndex("param27")), rs.getString(rs.getColumnIndex("param28")), rs.getString(rs.getColumnIndex("param29")), Integer.toString(attendeeID));
        rs.close();
    }

    /**
     * Requests the camera permission under Global.RC_HANDLE_CAMERA_PERM only when the platform
     * reports that no rationale needs showing; when a rationale is due it returns without asking.
     */
    private void requestCameraPermission() {
        Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, Global.RC_HANDLE_CAMERA_PERM);
            return;
        }

    }

    /**
     * Delivers finished business-card OCR output to the navigation page. count goes into
     * Global.ocrCount first, so it is stored even when Global.ocrOutput is empty and nothing is
     * sent. The payload carries filenum, rotation and the OCR JSON, and the page's scan window is
     * closed before comms_ocr_process2 arrives.
     */
    public static void bcardStage2(Integer count) {
        Global.ocrCount = count;
        Log.d("bcardStage2", "called Global.ocrOutput = " + Global.ocrOutput + " Global Count = " + Global.ocrCount);
        if (!"".equals(Global.ocrOutput)) {
            JsonObject ocrResult = new JsonObject();
            ocrResult.addProperty("filenum", Global.ocrCount);
            ocrResult.addProperty("rotation", Global.ocrRotation);
            ocrResult.addProperty("json", Global.ocrOutput);
            // Gson renders the json value as a quoted string, for example
            // {"filenum":2,"rotation":90,"json":"[1]"} for a numeric rotation of 90; the
            // replacements below drop the quotes around [1] and backslash-escape the three keys,
            // giving {\"filenum\":2,\"rotation\":90,\"json\":[1]}, which can sit inside the
            // double-quoted commsHandler argument. This relies on the OCR text starting with [ and
            // ending with ]; quotes inside it were already escaped by Gson.
            String ocrJson = Global.gson.toJson(ocrResult);
            Log.d("processOcr", ocrJson);
            // Escape the keys and unwrap the embedded JSON array so the payload fits inside a JavaScript string
            String escapedJson = ocrJson.replace("]\"}", "]}").replace(",\"json\":\"[", ",\\\"json\\\":[").replace("\"filenum\"", "\\\"filenum\\\"").replace("\"rotation\"", "\\\"rotation\\\"");
            Log.d("processOcr", escapedJson);
            navJavascript("commsHandler(\"comms_scan_window_remove~|~|~{\\\"total\\\":100}\")");
            navJavascript("commsHandler(\"comms_ocr_process2~|~|~" + escapedJson + "\")");
        }
    }

    // Start everything
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three database helpers are created on every onCreate, replacing the Global instances
        // that onStop and onDestroy closed.
        Global.mydb = new DBHelper(this);
        Global.mydbConvert = new DBHelperConvert(this);
        Global.mydbPeople = new DBHelperPeople(this);
        Log.i("onCreate", "onCreate " + Global.createOnce);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core);

        // The container references are refreshed on each creation because they belong to the newly
        // inflated layout, unlike the WebViews, which Global keeps from the first creation.
        Global.outerViewGroup = findViewById(R.id.outer);
        Global.mainViewGroup = findViewById(R.id.container);

        // Global.createOnce is static, so this branch runs once per process: later activity
        // instances reuse the WebViews, PDF view, preview and scanner built here, with their
        // settings and clients. Those views keep the first activity as their context and are moved
        // between layouts by fullOnRemoval and fullOnAdd.
        if (!Global.createOnce) {
            Global.currentLanguage = Core.this.getResources().getString(R.string.javascriptLanguage);
            Global.gson = new Gson();

            Global.createOnce = true;
            Global.appContext = getApplicationContext();
            Global.appActivity = this;
            Global.display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Global.appID = Global.defaultAppID;
            Global.companyID = Global.defaultCompanyID;
            Global.coreReference = this;
            // Starts unlocked; the barcode analyzer flips it with compareAndSet so that only one
            // frame is decoded at a time.
            Global.processingBarcode = new AtomicBoolean(false);

            // getExternalFilesDir returns null when shared storage is not available, so the
            // app-private internal directory is used instead; www and resources/docs are resolved
            // under whichever directory was chosen.
            Global.filePath = getExternalFilesDir(null);
            if (Global.filePath == null) {
                Log.d("onCreate", "Files are internal");
                Global.filePath = getFilesDir();
            } else {
                Log.d("onCreate", "Files are external");
            }
            Log.d("onCreate", String.valueOf(Global.filePath));
            Global.theConfiguration = getResources().getConfiguration();

            // Accept cookies
            CookieManager manager = new CookieManager();
            // Installing the handler process-wide makes java.net HTTP connections in this process
            // keep and resend cookies; the default store lives in memory, so it is empty again
            // after the process restarts.
            CookieHandler.setDefault(manager);

            // Density is the dp-to-pixel factor; the scan rectangle and the bar height are
            // multiplied by it.
            Global.screenDensityDpi = getResources().getDisplayMetrics().density;
            Global.coreWindow = getWindow();
            Global.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            Global.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            Global.coreLayout = findViewById(R.id.outer);

            Global.coreWebView = findViewById(R.id.activity_main_webview);
            Global.navWebView = findViewById(R.id.activity_nav_webview);
            Global.dvcWebView = findViewById(R.id.activity_dvc_webview);   // Document & video view
            Global.pdfView = findViewById(R.id.activity_pdfView);   //PDF view
            Global.previewView = findViewById(R.id.previewView);   //Scan Previewer
            // The preview stays hidden until setScanning shows it with the scan window's size and
            // offsets.
            Global.previewView.setVisibility(View.GONE);

            // Every reusable view is detached from the inflated layout so that fullOnAdd, run from
            // onResume, attaches it itself; addView appends, so the order of attaching sets the
            // order inside each container.
            Global.mainViewGroup.removeView(findViewById(R.id.activity_main_webview));
            Global.mainViewGroup.removeView(findViewById(R.id.activity_nav_webview));
            Global.mainViewGroup.removeView(findViewById(R.id.activity_dvc_webview));
            Global.mainViewGroup.removeView(findViewById(R.id.activity_pdfView));
            Global.outerViewGroup.removeView(findViewById(R.id.previewView));

            //Set up the PDF viewer if needed
            if (Global.pdfView.getParent() == null) {
                // pdfView was just detached, so on this first run it is appended first and ends up
                // ahead of the WebViews that fullOnAdd appends later.
                Global.mainViewGroup.addView(Global.pdfView);
            }
            // The core page may open windows from script; unlike the other two, its settings leave
            // file and content access at the WebView defaults.
            final WebSettings coreWebSettings = Global.coreWebView.getSettings();
            coreWebSettings.setJavaScriptEnabled(true);
            coreWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            final WebSettings navWebSettings = Global.navWebView.getSettings();
            navWebSettings.setAllowFileAccess(true);
            navWebSettings.setAllowContentAccess(true);
            navWebSettings.setJavaScriptEnabled(true);

            final WebSettings dvcWebSettings = Global.dvcWebView.getSettings();
            dvcWebSettings.setJavaScriptEnabled(true);
            dvcWebSettings.setAllowFileAccess(true);
            dvcWebSettings.setAllowContentAccess(true);
            // Lets the document/video WebView load http media inside https pages; the setting
            // exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dvcWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }


            // Each WebView gets its starting page: the bundled core page, a bundled page that
            // startNav later replaces with www/Application.html, and a blank page; the latter two
            // and the PDF view start hidden until resize shows one of them.
            Global.coreWebView.loadUrl("file:///android_asset/core/core.html");
            Global.navWebView.loadUrl("file:///android_asset/core/test.html");
            Global.dvcWebView.loadUrl("about:blank");
            Global.navWebView.setVisibility(View.GONE);
            Global.dvcWebView.setVisibility(View.GONE);
            Global.pdfView.setVisibility(View.GONE);

            Global.coreWebView.setWebViewClient(new WebViewClient());
            // The core and navigation pages each get their own navJsHandler, both exposed to
            // script under the name Android.
            Global.coreWebView.addJavascriptInterface(new navJsHandler(Core.this), "Android");
            // Replaces the WebView's default alert with a dialog owned by the current activity.
            // The page's script waits until result.confirm runs, so the dialog is not cancelable
            // and its only button confirms; returning true tells the WebView the alert has been
            // handled.
            Global.coreWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(Global.appActivity)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }
            });


            Global.navWebView.setWebViewClient(new coreWebViewClient(Global.appActivity));
            Global.navWebView.addJavascriptInterface(new navJsHandler(this), "Android");
            // Same alert handling as the core page, for alerts raised by the navigation page.
            Global.navWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(Global.appActivity)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }
            });

            // Layout passes of the navigation WebView happen again and again, so checkStartup is
            // called many times; it acts only while Global.resizeSendStartup is set and clears the
            // flag on its first pass.
            Global.navWebView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                public void onGlobalLayout() {
                                    Log.d("onGlobalLayout", "calling checkStartup");
                                    checkStartup();
                                }
                            });


            // Document & video view
            Global.dvcWebView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView v, String url) {
                            // When a document or video page finishes loading while the pane is
                            // showing, the core bar redraws its DVC form for the current dvcMode
                            // with an empty message, replacing the Loading... text that
                            // comms_show_document and comms_show_move set.
                            if (Global.dvcWebView.getVisibility() == View.VISIBLE) {
                                javascript("coreDVCform(" + Global.dvcMode + ", '')");
                            }
                        }
                    }
            );
            Global.dvcWebView.setWebChromeClient(new WebChromeClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // setWebContentsDebuggingEnabled is a static WebView method, so each of these
                // calls turns on remote debugging for every WebView in the process.
                Global.coreWebView.setWebContentsDebuggingEnabled(true);
                Global.navWebView.setWebContentsDebuggingEnabled(true);
                Global.dvcWebView.setWebContentsDebuggingEnabled(true);
            }

            Log.i("WebViewActivity", "UA: " + Global.navWebView.getSettings().getUserAgentString());
            Global.navWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Hardware layers are used from KitKat on and software layers before it, for the
                // core and navigation WebViews only.
                Global.coreWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                Global.navWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                Global.coreWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                Global.navWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // One scanner accepts all formats and is reused for every analyzed frame; which format
            // is kept is decided later against Global.scanType.
            Global.barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build());

        } else {
            // Global.appActivity may still point at a finished instance; it is moved to this one
            // so runOnUiThread calls and dialogs go to a live activity. A stored instance that is
            // still alive is kept.
            if (Global.appActivity.isDestroyed()) {
                Global.appActivity = this;
                Global.appContext = getApplicationContext();
            }
            // Clears the decode lock in case a frame was in flight when the previous instance went
            // away; a lock left set would make the analyzer skip every frame.
            Global.processingBarcode.set(false);
            // The freshly inflated copies of the reusable views are removed so they never show;
            // the Global views are attached in their place by fullOnAdd in onResume.
            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Core.this.findViewById(R.id.activity_main_webview).getParent() != null) {
                            Global.mainViewGroup.removeView(Core.this.findViewById(R.id.activity_main_webview));
                        }
                        if (Core.this.findViewById(R.id.activity_nav_webview).getParent() != null) {
                            Global.mainViewGroup.removeView(Core.this.findViewById(R.id.activity_nav_webview));
                        }
                        if (Core.this.findViewById(R.id.activity_dvc_webview).getParent() != null) {
                            Global.mainViewGroup.removeView(Core.this.findViewById(R.id.activity_dvc_webview));
                        }
                        if (Core.this.findViewById(R.id.activity_pdfView).getParent() != null) {
                            Global.mainViewGroup.removeView(Core.this.findViewById(R.id.activity_pdfView));
                        }
                        if (Core.this.findViewById(R.id.previewView).getParent() != null) {
                            Global.outerViewGroup.removeView(Global.previewView);
                        }
                    } catch (Exception e) {
                        Log.e("onResume", "fail trying to remove views");
                    }
                }
            });
        }
    }

    /**
     * Reattaches the shared views, clears the PDF flag, refreshes the density in case the
     * configuration changed and releases the decode lock. A scan window left open on the
     * navigation page is removed with an error message; resize then redraws the panes and also
     * tears the camera down, because it zeroes the scan rectangle before calling setScanning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("onResume", "onResume");
        fullOnAdd();
        Global.pdfVisible = false;
        Global.screenDensityDpi = getResources().getDisplayMetrics().density;
        Global.processingBarcode.set(false);
        if (Global.scanUp) {
            Global.scanUp = false;
            navJavascript("commsHandler(\"comms_scan_window_remove_error~|~|~{\\\"nothing\\\":\\\"here\\\"}\")");
        }
        resize();
    }

    @Override
    public void onPause() {
        Log.i("onPause", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("onDestroy", "onDestroy");
        Global.mydb.close();
        Global.mydbConvert.close();
        Global.mydbPeople.close();
        super.onDestroy();
    }

    /**
     * Closing the helpers here as well as in onDestroy means they are closed each time the
     * activity leaves the screen; Global keeps holding the same helper objects afterwards.
     */
    @Override
    protected void onStop() {
        Log.i("onStop", "onStop");
        Global.mydb.close();
        Global.mydbConvert.close();
        Global.mydbPeople.close();
        super.onStop();
    }

    // Over ride onBackPressed to a javascript version that will do something inside the app
    @Override
    public void onBackPressed() {
        // A shown PDF or document/video pane is closed first; with neither showing, back is handed
        // to the navigation page's nm_go_back. super.onBackPressed is never called, so the back
        // key does not finish the activity from here.
        if (Global.pdfVisible || Global.dvVisible) {
            Global.pdfVisible = false;
            Global.dvVisible = false;
            resize();
        } else {
            navJavascript("nm_go_back()");
        }
        // Independently of the pane handling, an open scan window is cancelled: the zeroed
        // rectangle makes setScanning release the camera, and the page is told its window is gone.
        if (Global.scanUp) {
            Global.scanWidth = 0;
            Global.scanHeight = 0;
            Global.scanXoffset = 0;
            Global.scanYoffset = 0;
            Global.scanMode = "qr";
            Global.scanUp = false;
            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("setScanning", "from onBackPressed");
                    setScanning();
                }
            });
            navJavascript("commsHandler(\"comms_scan_window_remove~|~|~{\\\"msg\\\":1}\")");
        }
    }

    /**
     * Detaches the shared views and unbinds the camera while the old layout still holds them, so a
     * recreated activity can attach the same view objects through fullOnAdd. This runs on the UI
     * thread, where runOnUiThread executes its body at once.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("onSaveInstanceState", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        fullOnRemoval();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("onRestoreInstanceState", "onRestoreInstanceState");
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Encodes scanned text for the server and then closes the scan window. Each char is converted
     * on its own: its UTF-8 bytes are read as one unsigned number and printed in lowercase hex
     * without leading zeros, followed by a comma. "A1" becomes ~|41,31,~u: then Global.username
     * then |~; é gives c3a9 and a tab gives 9, not 09. Empty input gives ~|~u: and the username.
     * The halves of a surrogate pair are separate chars, and getBytes turns each lone half into ?,
     * giving 3f.
     */
    public static void stringToHex(String input) {
        String hexString = "~|";

        for (int i = 0; i < input.length(); i++) {
            //grab the hex in char format:
            String testThis = input.charAt(i) + "";
            try {
                // Signum 1 reads the bytes as unsigned, so a leading byte such as C3 is not taken
                // as negative.
                hexString += String.format("%x", new BigInteger(1, testThis.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                Log.e("stringToHex", String.valueOf(e));
            }
            hexString += ",";
        }
        hexString += "~u:";
        hexString += Global.username;
        hexString += "|~";

        sendBarcodeToServer(hexString);
        Global.scanUp = false;
        navJavascript("commsHandler(\"comms_scan_window_remove~|~|~{\\\"msg\\\":1}\")");
    }

    /**
     * Posts the encoded barcode to the break.php endpoint for the current event with lang=1,
     * tagged sendBarcodeToServer.
     */
    private static void sendBarcodeToServer(String s) {
        Log.i("sendBarcodeToServer", "eventID: " + Global.currentEventID + " hex: " + s);
        new sendToServer().execute("https://backend.example/BTprocess/break.php?eventID=" + Global.currentEventID + "&lang=1", "sendBarcodeToServer", s);
    }

    /**
     * Detaches each shared view from its current container and unbinds every camera use case, on
     * the UI thread. Each removal is guarded by getParent, so a repeated call removes nothing
     * twice; removal goes through mainViewGroup and outerViewGroup as they stand when the runnable
     * executes. An exception is logged and skips the remaining steps.
     */
    public static void fullOnRemoval() {
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Global.dvcWebView.getParent() != null) {
                        Global.mainViewGroup.removeView(Global.dvcWebView);
                    }
                    if (Global.coreWebView.getParent() != null) {
                        Global.mainViewGroup.removeView(Global.coreWebView);
                    }
                    if (Global.navWebView.getParent() != null) {
                        Global.mainViewGroup.removeView(Global.navWebView);
                    }
                    if (Global.pdfView.getParent() != null) {
                        Global.mainViewGroup.removeView(Global.pdfView);
                    }
                    if (Global.previewView.getParent() != null) {
                        Global.outerViewGroup.removeView(Global.previewView);
                    }
                    if (Global.cameraProvider != null) {
                        Global.cameraProvider.unbindAll(); // Closes down the camera
                    }
                } catch (Exception e) {
                    Log.e("onSaveInstanceState", "Fail on first round removal");
                }
            }
        });
    }

    /**
     * Appends, on the UI thread, each shared view that has no parent: the three WebViews and then
     * the PDF view to mainViewGroup, and the preview to outerViewGroup. Views already attached are
     * left where they are, so a second call changes nothing; after fullOnRemoval all five are
     * appended in this order.
     */
    public static void fullOnAdd() {
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Global.coreWebView.getParent() == null) {
                    Log.d("fullOnAdd", "Add coreWebView");
                    Global.mainViewGroup.addView(Global.coreWebView);
                }
                if (Global.navWebView.getParent() == null) {
                    Log.d("fullOnAdd", "Add navWebView");
                    Global.mainViewGroup.addView(Global.navWebView);
                }
                if (Global.dvcWebView.getParent() == null) {
                    Log.d("fullOnAdd", "Add dvcWebView");
                    Global.mainViewGroup.addView(Global.dvcWebView);
                }
                if (Global.pdfView.getParent() == null) {
                    Log.d("fullOnAdd", "Add pdfView");
                    Global.mainViewGroup.addView(Global.pdfView);
                }
                if (Global.previewView.getParent() == null) {
                    Log.d("fullOnAdd", "Add previewView");
                    Global.outerViewGroup.addView(Global.previewView);
                }
            }
        });
    }

    public static WebView getCoreWebView() {
        return Global.coreWebView;
    }

    /**
     * Recursively copy an assets folder to a destination directory
     *
     * @param assetFolderPath    The path to asset folder which will be copied
     * @param destinationRootDir The root path where asset folder will be copied.
     * @return true when every file was copied
     */
    private static boolean copyAssetFolder(AssetManager assetManager, String assetFolderPath, String destinationRootDir) {
        boolean status = true;
        try {
            // Get files in assets folder
            String[] fileList = assetManager.list(assetFolderPath);

            // Create directory
            new File(destinationRootDir).mkdirs();

            // Any entry whose name contains a dot is copied as a file and any other is walked as a
            // folder: under www, app.js is copied and img is recursed into.
            for (String filePath : fileList) {
                // Absolute path of file or directory
                String absoluteFilePath = assetFolderPath + "/" + filePath;

                // If it is file +>> copy file
                if (filePath.contains(".")) {
                    // The non-short-circuit & keeps copying the remaining entries after a failure
                    // while remembering it, so the result is true only when every copy succeeded.
                    status = status & copyAsset(assetManager, absoluteFilePath, destinationRootDir + "/" + filePath);
                }

                // If it is directory >> recursive call
                else {
                    status = status & copyAssetFolder(assetManager, absoluteFilePath, destinationRootDir + "/" + filePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Copy filePath from assets to destination
     */
    private static boolean copyAsset(AssetManager assetManager, String filePath, String destination) {
        boolean status = true;

        try {
            // Get input stream for filePath
            InputStream inputStream = assetManager.open(filePath);

            // Create new file to copy into it
            new File(destination).createNewFile();

            // Create outputStream to the file
            OutputStream outputStream = new FileOutputStream(destination);

            // Copy data from inputStream to outputStream
            copyFile(inputStream, outputStream);

            // copyFile closes neither stream, so both are closed here after the copy.
            inputStream.close();

            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * Copy data from inputStream to outputStream
     */
    private static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 1 KB chunks until read returns -1 at end of stream; only the bytes actually
        // read are written, so a short last chunk is not padded. Neither stream is closed.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Deletes depth first: children go before their directory because File.delete does not remove
     * a directory that still has entries. The result of each delete is ignored.
     */
    static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Writes value to filename in the app's private internal file area; MODE_PRIVATE replaces any
     * earlier content. An I/O failure is only logged.
     */
    public static void writeToFile(String filename, String value, Context appContext) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(value);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns the whole content of filename from the private file area, or an empty string when
     * the file is missing or unreadable. readLine drops line breaks, so a file holding a, a
     * newline and b comes back as ab.
     */
    public static String readFromFile(String filename, Context appContext) {

        String ret = "";

        try {
            InputStream inputStream = appContext.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Asks the server to create a cart link from the contact, cart and catalog in s. Every key
     * except appData is read with getString or getJSONArray, so one missing key skips the request;
     * appData falls back to the string {}. Arguments are positional after the cartURL tag, and
     * appData is passed twice, after cart and again after fullCatalog.
     */
    public static void comms_module_generate_cart_url(String s) {
        Log.i("cart_url", "comms_module_generate_cart_url");
        try {
            Log.i("cart_url", "comms_module_generate_cart_url");
            JSONObject originalUrlJ = new JSONObject(s);

            String appData = "{}";
            try {
                appData = originalUrlJ.getJSONObject("appData").toString();
            } catch (JSONException e) {
                // appData is optional
            }
            new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&createCartLink=1", "cartURL", originalUrlJ.getString("first"), originalUrlJ.getString("last"), originalUrlJ.getString("title"), originalUrlJ.getString("company"), originalUrlJ.getString("email"), originalUrlJ.getString("phone1"), originalUrlJ.getString("fax"), originalUrlJ.getString("add1"), originalUrlJ.getString("city"), originalUrlJ.getString("state"), originalUrlJ.getString("zip"), originalUrlJ.getString("country"), originalUrlJ.getString("eventID"), originalUrlJ.getJSONArray("cart").toString(), appData, originalUrlJ.getJSONArray("fullCatalog").toString(), appData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * event_id is read before attendee_id, so a missing event_id leaves both IDs empty; on any
     * parse failure the request still goes out with whatever was read.
     */
    public static void comms_get_personal_info(String s) {
        String aID = "";
        String eID = "";
        try {
            JSONObject eventInfo = new JSONObject(s);
            eID = eventInfo.getString("event_id");
            aID = eventInfo.getString("attendee_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getAttendeeInfo=" + aID + "&eventID=" + eID, "comms_get_personal_info", aID);
    }

    /**
     * The current event goes into the query only when one is set, that is when
     * Global.currentEventID is above zero.
     */
    public static void comms_get_event_list(String s) {
        Log.i("comms_get_event_list", "AppID = " + Global.appID);
        if (Global.currentEventID > 0) {
            new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getEventList=1&appID=" + Global.appID + "&eventID=" + Global.currentEventID, "comms_get_event_list", "");
        } else {
            new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getEventList=1&appID=" + Global.appID, "comms_get_event_list", "");
        }
    }

    /**
     * Accepts eventID as an array, whose first element is taken, or as a plain value:
     * {"eventID":["12"]} and {"eventID":12} both give "12", and when both reads fail it stays "0".
     * The chosen event becomes current and is saved to store.txt before its data is requested,
     * tagged comms_get_new_event_data_request.
     */
    public static void comms_get_new_event_data_request(String s) {
        String eventID = "0";
        try {
            JSONArray eventIDreq = new JSONObject(s).getJSONArray("eventID");
            eventID = eventIDreq.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                eventID = new JSONObject(s).getString("eventID");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        Global.currentEventID = Integer.parseInt(eventID);

        // Clearing resizeSendStartup keeps checkStartup from sending startMeUp while the new
        // event's data is being fetched.
        Global.resizeSendStartup = false;
        storeVariables();

        new sendToServer().execute("https://backend.example/?com=event&task=ajax&getEventData=1&appID=" + Global.appID, "comms_get_new_event_data_request", eventID);

    }

    /**
     * The rand query parameter carries Global.appID, and the event ID is sent both as
     * getAttendeeList and as eventID; a missing eventID key sends 0 for both.
     */
    public static void comms_get_whole_lead_list(String s) {
        Global.randomNumber += 1;
        String eventID = "0";
        try {
            eventID = new JSONObject(s).getString("eventID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getAttendeeList=" + eventID + "&eventID=" + eventID + "&rand=" + Global.appID, "comms_get_whole_lead_list", "");
    }

    /**
     * attendee_id has to be an array whose first element is used; a plain value fails getJSONArray
     * and the request goes out with -1. The request matches populatePeopleTable's except for the
     * method tag.
     */
    public static void comms_get_new_user_data_request(String s) {
        Global.randomNumber += 1;
        String attendeeID = "-1";
        try {
            JSONArray attendeeIDreq = new JSONObject(s).getJSONArray("attendee_id");
            attendeeID = attendeeIDreq.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("new_user_data_request", attendeeID + " " + Global.currentEventID);

        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getAttendeeInfoJA=" + attendeeID + "&eventID=" + Global.currentEventID, "comms_get_new_user_data_request", attendeeID);

    }

    /**
     * Builds the endpoint from s and forwards r untouched as the payload:
     * {"com":"event","task":"getFoo"} gives index.php?com=event&task=ajax&getFoo=1. If parsing
     * fails the com and task slots stay empty and the request is still sent.
     */
    public static void comms_generic_ajax(String s, String r) {
        Log.d("comms_generic_ajax", "RAW: " + s + "\nRAW2: " + r);
        String com = "";
        String task = "";
        try {
            JSONObject thisObject = new JSONObject(s);
            com = thisObject.getString("com");
            task = thisObject.getString("task");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new sendToServer().execute("https://backend.example/index.php?com=" + com + "&task=ajax&" + task + "=1", "comms_generic_ajax", r);
    }

    /**
     * Requests the navigation data for this app in languageID with lastDate fixed at 0; an
     * unparsable s leaves langID empty.
     */
    public static void comms_get_new_language_data(String s) {
        String langID = "";
        try {
            JSONObject newLangReq = new JSONObject(s);
            langID = newLangReq.getString("languageID");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&getNav=" + Global.appID + "&langID=" + langID + "&lastDate=0", "comms_get_new_language_data", "");
    }

    /**
     * s is not read; only the current event ID is sent.
     */
    public static void comms_make_self_attendee(String s) {
        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&makeCurrentUserAttendee=1&eventID=" + Global.currentEventID, "comms_make_self_attendee", "");
    }

    /**
     * Registers a new attendee for the current event from the JSON in s. Text fields are required
     * in order, while background and each array or object are optional one by one; anything
     * missing goes out as an empty string. Twenty-six values follow the method tag, in the order
     * sendToServer expects.
     */
    public static void comms_add_new_attendee_to_event(String s) {

        String pref = "";
        String first = "";
        String middle = "";
        String last = "";
        String gc = "";
        String title = "";
        String company = "";
        String email = "";
        String phone1 = "";
        String phone2 = "";
        String fax = "";
        String add1 = "";
        String add2 = "";
        String add3 = "";
        String city = "";
        String state = "";
        String zip = "";
        String country = "";
        String data = "";
        String bg = "";
        JSONArray cartArray = null;
        JSONObject eventQuizArray = null;
        JSONArray appQuizArray = null;
        JSONArray sampleCatArray = null;
        JSONArray fulCatArray = null;
        JSONObject appDataArray = null;


        try {
            // With {"prefix":"Dr","first":"Ann"} and no middle, pref and first are set and every
            // later field, background and part stays empty, because the failed middle read jumps
            // to the outer catch.
            JSONObject attendeeDataBack = new JSONObject(s);

            // The text fields are read in order; the first missing one ends the parsing
            pref = attendeeDataBack.getString("prefix");
            first = attendeeDataBack.getString("first");
            middle = attendeeDataBack.getString("middle");
            last = attendeeDataBack.getString("last");
            title = attendeeDataBack.getString("title");
            company = attendeeDataBack.getString("company");
            email = attendeeDataBack.getString("email");
            phone1 = attendeeDataBack.getString("phone1");
            phone2 = attendeeDataBack.getString("phone2");
            fax = attendeeDataBack.getString("fax");
            add1 = attendeeDataBack.getString("add1");
            add2 = attendeeDataBack.getString("add2");
            add3 = attendeeDataBack.getString("add3");
            city = attendeeDataBack.getString("city");
            state = attendeeDataBack.getString("state");
            zip = attendeeDataBack.getString("zip");
            country = attendeeDataBack.getString("country");
            data = attendeeDataBack.getString("data");
            // Each optional part has its own try, so a missing cart does not stop eventQuiz or the
            // catalogs from being read.
            try {
                bg = attendeeDataBack.getString("background");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                cartArray = attendeeDataBack.getJSONArray("cart");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                eventQuizArray = attendeeDataBack.getJSONObject("eventQuiz");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                appQuizArray = attendeeDataBack.getJSONArray("appQuiz");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                sampleCatArray = attendeeDataBack.getJSONArray("sampleCatalog");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                fulCatArray = attendeeDataBack.getJSONArray("fullCatalog");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                appDataArray = attendeeDataBack.getJSONObject("appData");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        String cartArrayString = "";
        String eventQuizArrayString = "";
        String appQuizArrayString = "";
        String sampleCatArrayString = "";
        String fulCatArrayString = "";
        String appDataArrayString = "";

        // toString on a part that was never found throws NullPointerException, which lands in this
        // catch and leaves its string empty.
        try {
            cartArrayString = cartArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            eventQuizArrayString = eventQuizArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            appQuizArrayString = appQuizArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sampleCatArrayString = sampleCatArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fulCatArrayString = fulCatArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            appDataArrayString = appDataArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // gc = genericMessage

        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&newAttendee=1&eventID=" + Global.currentEventID, "comms_add_new_attendee_to_event", pref, first, middle, last, gc, title, company, email, phone1, phone2, fax, add1, add2, add3, city, state, zip, country, data, bg, cartArrayString, eventQuizArrayString, appQuizArrayString, sampleCatArrayString, fulCatArrayString, appDataArrayString);
    }

    /**
     * Sends an edited attendee summary for the current event. attendeeID is read first, so without
     * it every field stays empty; background and ap_no_eml are required here, unlike in
     * comms_add_new_attendee_to_event. The qmk3 array is one more optional part, and eapID is last
     * of twenty-nine values, after qmk3ArrayString.
     */
    public static void comms_submit_attendee_summary(String s) {
        Global.randomNumber += 1;
        String pref = "";
        String first = "";
        String middle = "";
        String last = "";
        String gc = "";
        String title = "";
        String company = "";
        String email = "";
        String phone1 = "";
        String phone2 = "";
        String fax = "";
        String qmk3 = "";
        String add1 = "";
        String add2 = "";
        String add3 = "";
        String city = "";
        String state = "";
        String zip = "";
        String country = "";
        String data = "";
        String bg = "";
        String eapID = "";
        JSONArray cartArray = null;
        JSONObject eventQuizArray = null;
        JSONArray appQuizArray = null;
        JSONArray sampleCatArray = null;
        JSONArray fulCatArray = null;
        JSONObject appDataArray = null;
        JSONArray qmk3Array = null;
        try {
            // Only the text reads share this outer try; each array or object read below has its
            // own catch and leaves its value null when missing.
            JSONObject attendeeDataBack = new JSONObject(s);
            // The text fields are read in order; the first missing one ends the parsing
            eapID = attendeeDataBack.getString("attendeeID");
            pref = attendeeDataBack.getString("prefix");
            first = attendeeDataBack.getString("first");
            middle = attendeeDataBack.getString("middle");
            last = attendeeDataBack.getString("last");
            title = attendeeDataBack.getString("title");
            company = attendeeDataBack.getString("company");
            email = attendeeDataBack.getString("email");
            phone1 = attendeeDataBack.getString("phone1");
            phone2 = attendeeDataBack.getString("phone2");
            fax = attendeeDataBack.getString("fax");
            add1 = attendeeDataBack.getString("add1");
            add2 = attendeeDataBack.getString("add2");
            add3 = attendeeDataBack.getString("add3");
            city = attendeeDataBack.getString("city");
            state = attendeeDataBack.getString("state");
            zip = attendeeDataBack.getString("zip");
            country = attendeeDataBack.getString("country");
            data = attendeeDataBack.getString("data");
            bg = attendeeDataBack.getString("background");
            // ap_no_eml goes into the qmk3 string, which is sent separately from the qmk3 array
            // read below.
            qmk3 = attendeeDataBack.getString("ap_no_eml");
            try {
                cartArray = attendeeDataBack.getJSONArray("cart");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                eventQuizArray = attendeeDataBack.getJSONObject("eventQuiz");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                appQuizArray = attendeeDataBack.getJSONArray("appQuiz");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                sampleCatArray = attendeeDataBack.getJSONArray("sampleCatalog");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fulCatArray = attendeeDataBack.getJSONArray("fullCatalog");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                appDataArray = attendeeDataBack.getJSONObject("appData");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                qmk3Array = attendeeDataBack.getJSONArray("qmk3");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String cartArrayString = "";
        String eventQuizArrayString = "";
        String appQuizArrayString = "";
        String sampleCatArrayString = "";
        String fulCatArrayString = "";
        String appDataArrayString = "";
        String qmk3ArrayString = "";

        try {
            cartArrayString = cartArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            eventQuizArrayString = eventQuizArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            appQuizArrayString = appQuizArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sampleCatArrayString = sampleCatArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fulCatArrayString = fulCatArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            appDataArrayString = appDataArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            qmk3ArrayString = qmk3Array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // gc = genericMessage
        new sendToServer().execute("https://backend.example/index.php?com=event&task=ajax&eventID=" + Global.currentEventID, "comms_submit_attendee_summary", pref, first, middle, last, gc, title, company, email, phone1, phone2, fax, add1, add2, add3, city, state, zip, country, data, bg, qmk3, cartArrayString, eventQuizArrayString, appQuizArrayString, sampleCatArrayString, fulCatArrayString, appDataArrayString, qmk3ArrayString, eapID);
    }

    /**
     * Reacts to the page opening or closing its scan window. requested asks the navigation page
     * for the scan dimensions and marks the window up; any other state, or an unparsable s, closes
     * it by zeroing the rectangle so setScanning tears the camera down. While Global.takingPicture
     * is set a close is ignored and the preview stays.
     */
    public static void comms_scan_notification(String s) {
        String state = "";
        try {
            state = new JSONObject(s).getString("state");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("comms_scan_notification", state);

        if (state.equals("requested")) {
            //We need to do the scan
            Core.navJavascript("commsHandler(\"comms_scan_dimensions~|~|~{\\\"msg\\\":1}\")");
            Global.scanUp = true;
        } else {
            //We need to not do the scan
            if (!Global.takingPicture){
                Global.scanWidth = 0;
                Global.scanHeight = 0;
                Global.scanXoffset = 0;
                Global.scanYoffset = 0;
                Global.scanMode = "qr";
                Global.scanUp = false;
                // setScanning changes views, so it is posted to the UI thread.
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("setScanning", "from comms_scan_notification");
                        setScanning();
                    }
                });
            }
        }
    }

    /**
     * Forwards the two strings unchanged to the card-assignment endpoint.
     */
    public static void comms_send_ocr_align(String s1, String s2) {
        Log.d("comms_send_ocr_align", "from comms_send_ocr_align");
        new sendToServer().execute("https://backend.example/index.php?com=ocr&task=save_card_assign", "comms_send_ocr_align", s1, s2);
    }

    /**
     * Sizes and places the camera preview from the page's scan rectangle. dims holds width,
     * height, x and y in CSS pixels; x gets 1 and y gets 21 added before all four are scaled by
     * density. With density 2.0 and dims [300,200,10,50] the preview is 600 by 400 pixels at left
     * 22 and top 142. A parse error part way keeps the earlier values of the fields not yet read.
     */
    public static void comms_scan_dimensions(String s) {
        Log.d("comms_scan_dimensions", "called");
        try {
            final int[] thePosition = new int[2];
            Global.navWebView.getLocationOnScreen(thePosition);
            JSONObject scanBounds = new JSONObject(s);
            JSONArray dims = scanBounds.getJSONArray("dims");
            Log.d("scan_dims", Global.screenDensityDpi + " " + s);
            Global.scanMode = scanBounds.getString("mode");
            Global.scanWidth = Math.round(dims.getInt(0) * Global.screenDensityDpi);
            Global.scanHeight = Math.round(dims.getInt(1) * Global.screenDensityDpi);
            Global.scanXoffset = Math.round((dims.getInt(2) + 1) * Global.screenDensityDpi);
            Global.scanYoffset = Math.round((dims.getInt(3) + 21) * Global.screenDensityDpi);
            Global.scanType = scanBounds.getString("type");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("setScanning", "from comms_scan_dimensions");
                // A zero rectangle means close; a non-zero one opens the camera only when the
                // permission is held, otherwise the permission is requested and
                // onRequestPermissionsResult picks up from there.
                if ((Global.scanWidth == 0)&&(Global.scanHeight == 0)){
                    setScanning();
                } else {
                    if (ContextCompat.checkSelfPermission(Global.appActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.i("permissionCheck", "CAMERA PERMISSION EXISTS");
                        setScanning();
                    } else {
                        Log.i("permissionCheck", "CAMERA PERMISSION DOES NOT EXISTS");
                        ActivityCompat.requestPermissions(Global.appActivity, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

                    }
                }
            }
        });
    }

    /**
     * Unbinds the camera and hides the preview on the UI thread. scanLayerCount is reset on the
     * calling thread right away, possibly before the posted teardown runs, so the next non-zero
     * setScanning can build the scan view again.
     */
    private static void cleanScan(){
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Global.cameraProvider != null) {
                    Global.cameraProvider.unbindAll(); // Closes down the camera
                }
                Global.previewView.setVisibility(View.GONE);
            }
        });
        Global.scanLayerCount = 0;
    }

    /**
     * After a granted camera request the navigation page is sent comms_scan_dimensions again 2000
     * ms later; a refusal, or a cancelled request that arrives with empty arrays, is only logged.
     * Other request codes go to super and nothing else.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("permissionCheck", "CAMERA PERMISSION ALLOWED");
                    // new Handler() binds to the calling thread's looper; this callback runs on
                    // the main thread, so the delayed call does too.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            navJavascript("commsHandler(\"comms_scan_dimensions~|~|~{\\\"msg\\\":1}\")");
                        }
                    }, 2000);
                } else {
                    Log.i("permissionCheck", "CAMERA PERMISSION DIS ALLOWED");
                }
                return;
            }
        }
    }

    /**
     * Opens or closes the camera preview to match Global's scan rectangle. A 0 by 0 rectangle
     * closes it, unless a picture is being taken, in which case Global.photoRemove records that it
     * should close afterwards. A non-zero rectangle builds the scan view only while scanLayerCount
     * is 0, so repeated calls while it is up change neither its binding nor its size.
     */
    public static void setScanning(){
        if ((Global.scanWidth == 0)&&(Global.scanHeight == 0)){
            if (!Global.takingPicture){
                //Remove the scan view
                cleanScan();
                Log.i("setScanning","Removing Scan " + Global.scanLayerCount);
            } else {
                //we have taken a picture queue up the scan to be removed
                Log.i("setScanning","Setting remove Scan when picture has been taken " + Global.scanLayerCount);
                Global.photoRemove = true;
            }
        } else {
            //Add the scan view
            if(Global.scanLayerCount == 0) {
                Log.i("setScanning", "Adding Scan");
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is raised inside the posted runnable, so it changes only
                        // once the UI work actually runs.
                        Global.scanLayerCount ++;
                        Log.d("SetScanning", "mode QR");
                        // The first opening creates the provider future and builds the analysis,
                        // preview and capture use cases in its listener; later openings reuse
                        // those objects and only rebind them.
                        if (Global.cameraProviderFuture == null) {
                            Global.cameraProviderFuture = ProcessCameraProvider.getInstance(Global.appContext);

                            Global.cameraProviderFuture.addListener(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("cameraProviderFuture", "cameraProviderFuture Success");

                                    // Frames are requested at 1280 by 720; keep-only-latest drops
                                    // frames that arrive while one is still open, so no backlog
                                    // builds up during decoding.
                                    Global.imageAnalysis = new ImageAnalysis.Builder()
                                            .setTargetResolution(new Size(1280, 720))
                                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                            .build();

                                    // The analyzer runs on the main thread. Every path has to
                                    // close the ImageProxy, because CameraX hands the analyzer no
                                    // further frame until the current one is closed.
                                    Global.imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(Global.appContext), new ImageAnalysis.Analyzer() {
                                        @Override
                                        public void analyze(ImageProxy imageProxy) {
                                            // compareAndSet succeeds for a single caller while
                                            // processingBarcode is false, so one frame is decoded
                                            // at a time; any other frame, and every frame when
                                            // scanMode is not qr, is closed at once.
                                            if (Global.scanMode.equals("qr") && Global.processingBarcode.compareAndSet(false, true)) {
                                                Image mediaImageBardcode = imageProxy.getImage();
                                                if (mediaImageBardcode != null) {
                                                    InputImage image = InputImage.fromMediaImage(mediaImageBardcode, imageProxy.getImageInfo().getRotationDegrees());

                                                    // The lock is released and the frame closed in the
                                                    // complete listener, which fires after success and
                                                    // failure alike.
                                                    Global.barcodeScanner.process(image)
                                                            .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                                                @Override
                                                                public void onSuccess(List<Barcode> barcodes) {
                                                                    // Each barcode in the frame is checked against
                                                                    // Global.scanType, which takes values such as QR,
                                                                    // Aztec, EAN-13 or Any, and a match goes through
                                                                    // stringToHex. With scanType QR an EAN-13 in view is
                                                                    // ignored, while Any accepts every format. Several
                                                                    // matching barcodes in one frame are each sent.
                                                                    if (barcodes != null && barcodes.size() > 0) {
                                                                        for (Barcode thisBarcode : barcodes) {
                                                                            Log.d("processingBarcode", "Global.scanType " + Global.scanType);
                                                                            switch (thisBarcode.getFormat()) {
                                                                                case Barcode.FORMAT_AZTEC:
                                                                                    if (Global.scanType.equals("Aztec") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_QR_CODE:
                                                                                    if (Global.scanType.equals("QR") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_UPC_E:
                                                                                    if (Global.scanType.equals("UPC-E") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_PDF417:
                                                                                    if (Global.scanType.equals("PDF417") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_CODE_128:
                                                                                    if (Global.scanType.equals("Code 128") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_CODE_39:
                                                                                    if (Global.scanType.equals("Code 39") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_CODE_93:
                                                                                    if (Global.scanType.equals("Code 93") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_EAN_8:
                                                                                    if (Global.scanType.equals("EAN-8") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                case Barcode.FORMAT_EAN_13:
                                                                                    if (Global.scanType.equals("EAN-13") ||
                                                                                            Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                                default:
                                                                                    // Other formats are only accepted when any type is allowed
                                                                                    if (Global.scanType.equals("Any")) {
                                                                                        stringToHex(thisBarcode.getRawValue());
                                                                                    }
                                                                                    break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(Exception e) {
                                                                    Global.processingBarcode.set(false);
                                                                    imageProxy.close();
                                                                }
                                                            })
                                                            .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                                                                @Override
                                                                public void onComplete(Task<List<Barcode>> listTask) {
                                                                    Global.processingBarcode.set(false);
                                                                    imageProxy.close();
                                                                }
                                                            });
                                                } else {
                                                    Global.processingBarcode.set(false);
                                                    imageProxy.close();
                                                }
                                            } else {
                                                imageProxy.close();
                                            }
                                        }
                                    });

                                    // The preview renders into previewView, and the back camera is
                                    // required.
                                    Global.preview = new Preview.Builder().build();
                                    Global.cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                                    Global.preview.setSurfaceProvider(Global.previewView.getSurfaceProvider());

                                    Global.imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                                    if (Global.cameraProvider == null) {
                                        Log.d("Global.cameraProvider", "is null");
                                    } else {
                                        Log.d("Global.cameraProvider", "is NOT null");
                                    }
                                    try {
                                        // The listener runs only after the future has completed,
                                        // so get returns at once instead of blocking the main
                                        // thread.
                                        Global.cameraProvider = Global.cameraProviderFuture.get();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Capture, analysis and preview are bound together to the
                                    // activity's lifecycle, so CameraX stops and restarts the
                                    // camera as the activity stops and starts.
                                    Global.cam = Global.cameraProvider.bindToLifecycle((LifecycleOwner) Global.appActivity, Global.cameraSelector, Global.imageCapture, Global.imageAnalysis, Global.preview);


                                    // A tap focuses and meters at the touched spot: the factory
                                    // maps view coordinates onto the preview's size, and the same
                                    // point drives autofocus and auto exposure.
                                    Global.previewView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                                SurfaceOrientedMeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(
                                                        Global.previewView.getWidth(), Global.previewView.getHeight());
                                                MeteringPoint autoFocusPoint = factory.createPoint(motionEvent.getX(), motionEvent.getY());
                                                FocusMeteringAction focusMeteringAction = new FocusMeteringAction.Builder(autoFocusPoint, FocusMeteringAction.FLAG_AF)
                                                        .addPoint(autoFocusPoint, FocusMeteringAction.FLAG_AE) // sets focus point for auto exposure
                                                        .setAutoCancelDuration(5, TimeUnit.SECONDS) // automatically calls cancelFocusAndMetering after 5 seconds
                                                        .build();
                                                ListenableFuture future = Global.cam.getCameraControl().startFocusAndMetering(focusMeteringAction);
                                                // The action returns a future of focusMetering which you can get or listen
                                                future.addListener(() -> {
                                                    try {
                                                        FocusMeteringResult result = (FocusMeteringResult) future.get();
                                                    } catch (Exception e) {
                                                        // the focus result is not needed
                                                    }
                                                }, ContextCompat.getMainExecutor(Global.appContext));
                                                // Consuming ACTION_DOWN keeps the rest of the
                                                // gesture coming to this listener; every other
                                                // action returns false.
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                }
                            }, ContextCompat.getMainExecutor(Global.appContext));
                        } else {
                            // Later openings unbind whatever is bound and then bind the stored use
                            // cases again to the current Global.appActivity, which may be a newer
                            // instance than the one used the first time.
                            Global.cameraProvider.unbindAll(); // Closes down the camera
                            Global.cam = Global.cameraProvider.bindToLifecycle((LifecycleOwner) Global.appActivity, Global.cameraSelector, Global.imageCapture, Global.imageAnalysis, Global.preview);

                        }
                        // Visibility and layout are applied at once, while on the first opening
                        // the camera binds later, when the provider future completes. The params
                        // are FrameLayout params because previewView lives in outerViewGroup.
                        Global.previewView.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams vp = (FrameLayout.LayoutParams) Global.previewView.getLayoutParams();
                        vp.height = Global.scanHeight;
                        vp.width = Global.scanWidth;
                        vp.leftMargin = Global.scanXoffset;
                        vp.topMargin = Global.scanYoffset;
                        Global.previewView.setLayoutParams(vp);


                    }
                });
            }
            else {
                Log.i("setScanning","Scan is up already... we good");
            }
        }
        Log.i("setScanning","Fin " + Global.scanLayerCount);
    }

    /**
     * Detaches the navigation WebView on the UI thread if it is attached; fullOnAdd later appends
     * it again at the end of mainViewGroup.
     */
    public static void removeNav() {
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Global.navWebView.getParent() != null) {
                    Global.mainViewGroup.removeView(Global.navWebView);
                }
            }
        });
    }

    /**
     * Shows a document by media_id: a PDF already under resources/docs opens in pdfView at page 0,
     * otherwise the server copy loads in dvcWebView through an online document viewer.
     * Global.dvcMode is 1 for the local file and 2 for the remote one, and the core bar is told
     * which, with Loading... for the remote case. resize then makes the matching pane visible.
     */
    @JavascriptInterface
    public static void comms_show_document(String s) {
        try {
            Log.d("comms", "comms_show_document");
            Log.d("comms", s);

            String previewed = new JSONObject(s).getString("media_id");

            String loc = Global.filePath + "/resources/docs/" + previewed + ".pdf";

            final File file = new File(loc);

            // Refuses ids whose canonical path leaves the docs folder: a media_id of ../x resolves
            // to resources/x.pdf and is rejected.
            if (!isInsideDocs(file)) {
                Log.e("comms_show_document", "Outside docs folder : " + loc);
                return;
            }

            if (file.exists()) {
                Log.d("comms_show_document", "Exists : " + loc);
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.pdfView
                                .fromFile(file)
                                .password(null)
                                .defaultPage(0)
                                .load();

                        Global.dvVisible = false;
                        Global.pdfVisible = true;
                        Log.d("comms_show_document", file.getAbsolutePath());
                        Global.dvcMode = 1;
                        javascript("coreDVCform(" + Global.dvcMode + ", '')");
                        resize();
                    }
                });
            } else {
                Log.d("comms_show_document", "DNE : " + loc);
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.dvcWebView.loadUrl("https://docs.google.com/viewer?url=http://backend.example/trans/d" + previewed + "/doc.pdf");
                        Log.d("comms_show_document", "https://docs.google.com/viewer?url=http://backend.example/trans/d" + previewed + "/doc.pdf");
                        Global.dvVisible = true;
                        Global.pdfVisible = false;
                        Global.dvcMode = 2;
                        javascript("coreDVCform(" + Global.dvcMode + ", 'Loading...')");
                        resize();
                    }
                });
            }
        } catch (ActivityNotFoundException anfe) {
            // ActivityNotFoundException shows a toast; JSON errors and anything else, including an
            // I/O error from isInsideDocs, are only logged.
            Toast toast1 = Toast.makeText(Global.appActivity, "No PDF Viewer Installed", Toast.LENGTH_LONG);
            toast1.show();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            Log.e("comms_show_document", "GENERAL FAILURE");
            Log.e("comms_show_document", "exception: " + e);
        }
    }

    /**
     * Plays a video by media_id: a local mp4 under resources/docs loads directly in dvcWebView
     * with dvcMode 1, otherwise a small HTML page whose video element points at the server copy
     * loads with dvcMode 2. Both cases mark the document/video pane visible and call resize.
     */
    public static void comms_show_move(String s) {
        try {

            Log.d("comms", "comms_show_move");
            JSONObject docInfo = new JSONObject(s);
            String previewed = docInfo.getString("media_id");
            final String loc = Global.filePath + "/resources/docs/" + docInfo.getString("media_id") + ".mp4";
            final File file = new File(loc);

            if (!isInsideDocs(file)) {
                Log.e("comms_show_move", "Outside docs folder : " + loc);
                return;
            }

            if (file.exists()) {
                Log.d("comms_show_move", "Exists : " + loc);

                Log.d("show_move", "1 " + file);

                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.dvcWebView.loadUrl("file:///" + file.getAbsolutePath());
                        Log.d("comms_show_move", file.getAbsolutePath());
                        Global.dvVisible = true;
                        Global.pdfVisible = false;
                        Global.dvcMode = 1;
                        javascript("coreDVCform(" + Global.dvcMode + ", 'Loading...')");
                        resize();
                    }
                });
            } else {
                Log.d("comms_show_move", "DNE : " + loc);
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The id is HTML-escaped before it goes into the src attribute, so quotes
                        // or angle brackets in it stay inside the attribute value.
                        String page = "<html style=\"background-color:black;\"><video controls\n" +
                                "       src=\"https://backend.example/trans/d" + TextUtils.htmlEncode(previewed) + "/video.mp4\"\n" +
                                "       width=\"100%\"\n" +
                                "       height=\"auto\">\n" +
                                "    Sorry, your browser doesn't support embedded videos.\n" +
                                "</video></html>";

                        // The video source is an absolute URL, so the empty base URL does not
                        // affect where it loads from.
                        Global.dvcWebView.loadDataWithBaseURL("", page, "text/html", "UTF-8", "");
                        Log.d("comms_show_move", "https://backend.example/trans/d" + previewed + "/video.mp4");
                        Global.dvVisible = true;
                        Global.pdfVisible = false;
                        Global.dvcMode = 2;
                        javascript("coreDVCform(" + Global.dvcMode + ", 'Loading...')");
                        resize();
                    }
                });
            }
        } catch (ActivityNotFoundException anfe) {
            Toast toast1 = Toast.makeText(Global.appActivity, "No Video Player Installed", Toast.LENGTH_LONG);
            toast1.show();
        } catch (JSONException e1) {
            Log.e("comms_show_move", "JSONexception: " + e1);
            e1.printStackTrace();
        } catch (Exception e2) {
            Log.e("comms_show_move", "exception: " + e2);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the base plus a
     * separator as prefix: with base /f/resources/docs, /f/resources/docs/7.pdf passes while
     * /f/resources/docsX/7.pdf and the docs folder itself fail.
     */
    private static boolean isInsideDocs(File file) throws IOException {
        String base = new File(Global.filePath + "/resources/docs").getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    /**
     * Saves twelve Global settings as one JSON object in the private file store.txt, replacing the
     * earlier content. readVariables reads the same keys back, so a key added here needs a
     * matching read there with the same type.
     */
    public static void storeVariables() {
        Context appContext = Global.appContext;

        JSONObject myHashData = new JSONObject();
        Log.d("storeVariables", "start");

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = appContext.openFileOutput("store.txt", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e("readStream", "readStream Failed to initialize");
            e.printStackTrace();
        }

        try {
            // JSONObject.put with a null value removes the key, so a null username or token is
            // left out of the file, and readVariables then stops at that key.
            myHashData.put("username", Global.username);
            myHashData.put("time", Global.time);
            myHashData.put("appID", Global.appID);
            myHashData.put("companyID", Global.companyID);
            myHashData.put("timeBack", Global.timeBack);
            myHashData.put("token", Global.token);
            myHashData.put("currentEventID", Global.currentEventID);
            myHashData.put("lastLogin", Global.lastLogin);
            myHashData.put("noOfflineCheck", Global.noOfflineCheck);
            myHashData.put("ocrMode", Global.ocrMode);
            myHashData.put("forceOffline", Global.forceOffline);
            myHashData.put("forceValidate", Global.forceValidate);

            String data = myHashData.toString();
            Log.d("storeVariables", "data length: " + data.length());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(data);
            outputStreamWriter.close();

        } catch (IOException e) {
            Log.e("storeVariables", "File write failed: " + e.toString());
        } catch (JSONException e) {
            Log.e("storeVariables", "JSONException: " + e.toString());
            e.printStackTrace();

        } catch (Exception e) {
            Log.e("storeVariables", "Exception: " + e.toString());

        } finally {
            try {
                // The writer's close has already closed this stream; closing a FileOutputStream a
                // second time has no effect.
                fileOutputStream.close();
                Log.d("storeVariables", "close");
            } catch (IOException e) {
                Log.e("storeVariables", "readStream Failed to close");
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the Global settings written by storeVariables. A missing or unreadable file leaves
     * the text empty, the JSON parse fails and nothing changes. Keys are read in a fixed order and
     * the first missing or mistyped one stops the rest: without token nothing is restored, and
     * without ocrMode the values from token to noOfflineCheck are set while ocrMode, forceOffline
     * and forceValidate keep theirs.
     */
    public static void readVariables() {
        String variables = "";

        try {
            InputStream inputStream = Global.appContext.openFileInput("store.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                variables = stringBuilder.toString();
                Log.d("readVariables", "vars length: " + variables.length());
            } else {
                Log.e("readVariables", "inputStream null");
            }
        } catch (FileNotFoundException e) {
            Log.d("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        } catch (Exception e) {
            Log.e("login activity", "Exception: " + e.toString());
        }

        try {

            JSONObject variablesJSON = new JSONObject(variables);
            Global.token = variablesJSON.getString("token");
            Global.username = variablesJSON.getString("username");
            Global.time = variablesJSON.getInt("time");
            Log.d("TIMESET", "1 time: " + Global.time);
            Global.timeBack = variablesJSON.getInt("timeBack");
            Global.companyID = variablesJSON.getInt("companyID");
            Global.appID = variablesJSON.getInt("appID");
            Global.currentEventID = variablesJSON.getInt("currentEventID");
            Global.lastLogin = variablesJSON.getInt("lastLogin");
            Global.noOfflineCheck = variablesJSON.getInt("noOfflineCheck");
            Global.ocrMode = variablesJSON.getString("ocrMode");
            Global.forceOffline = variablesJSON.getInt("forceOffline");
            Global.forceValidate = variablesJSON.getInt("forceValidate");

        } catch (JSONException e) {
            Log.e("login activity", "Failed on JSON");
            e.printStackTrace();
        }

    }

    /**
     * The language string comes from the javascriptLanguage resource read in onCreate and is
     * placed between single quotes, so it must not contain one.
     */
    public static void setLanguage() {
        Log.i("general", "Set Language for Javascript");
        javascript("setLanguage('" + Global.currentLanguage + "','')");
    }

    /**
     * Restores the settings and writes them straight back, so store.txt holds the full key set
     * including current values for anything not restored. An empty or null username asks the core
     * page for a username; otherwise the saved token is checked with the server.
     */
    public static void loginFromFile() {
        Log.i("general", "Login from file");
        readVariables();
        storeVariables();
        if ((Global.username == null) || Global.username.isEmpty()) {
            javascript("usernameFill('','')");
        } else {
            checkLoginT();
        }

    }

    private static void checkLoginT() {
        Log.i("checkLoginT", "checkLoginT");
        Log.d("checkLoginT", "username " + Global.username);
        Log.d("checkLoginT", "appID " + Global.appID);
        Log.d("checkLoginT", "companyID " + Global.companyID);
        // String url, String method, String username, String token, String appID, String companyID
        new sendToServer().execute("https://backend.example/index.php?com=user&task=loginT", "loginT", Global.username, Global.token, Integer.toString(Global.appID), Integer.toString(Global.companyID));
    }

    /**
     * Sends a request to the server root tagged checkOnline, carrying the username.
     */
    public static void checkOnline() {
        Log.i("checkOnline", "checkOnline");
        Log.d("checkLoginT", "username " + Global.username);
        Log.d("checkLoginT", "appID " + Global.appID);
        Log.d("checkLoginT", "companyID " + Global.companyID);
        new sendToServer().execute("https://backend.example", "checkOnline", Global.username);
    }

    public static void checkMajorVersion() {
        Log.i("general", "checkMajorVersion");

        checkUpdates();
    }

    /**
     * Starts a foreground update check: the core page goes full screen with a waiting message, the
     * initial-install flag is recomputed, and the server is asked for the app's directory listing
     * with Global.time and Global.appID.
     */
    public static void checkUpdates() {
        Log.i("general", "checkUpdates");

        Global.dlBackground = false;
        javascript("waitMode(\"{\\\"message\\\":\\\"Checking for updates\\\"}\")");
        Log.d("general", "Check Updates");
        Global.coreFull = true;
        resize();
        checkInitialInstall();


        // While Global.time is below this fixed threshold the bundled www assets are copied to
        // filePath/www and time is raised to the threshold, so the copy happens once and the
        // request below receives the threshold.
        if (Global.time < 1421423749) {
            Log.i("general", "First Run Copy from assets to ExtDir");


            Global.time = 1421423749;

            copyFileOrDir("www");
        }

        new sendToServer().execute("https://backend.example/index.php?com=apps&task=getDir&consolType=application", "checkUpdates", Integer.toString(Global.time), Integer.toString(Global.appID));
    }

    /**
     * Copies path from the assets into the same relative path under Global.filePath.
     * AssetManager.list gives an empty array for a file, which is copied, and the children of a
     * folder, which is created and walked: www becomes filePath/www and www/index.html is copied
     * into it. An empty asset folder is therefore handled as a file. mkdir creates one level only,
     * which works because the enclosing call has already created the parent.
     */
    private static void copyFileOrDir(String path) {
        AssetManager assetManager = Global.appContext.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyAssetFile(path);
            } else {
                String fullPath = Global.filePath + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists())
                    dir.mkdir();
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    /**
     * Overwrites filePath/filename with the asset's bytes; any failure, including a missing parent
     * folder, is logged with the exception message.
     */
    private static void copyAssetFile(String filename) {
        AssetManager assetManager = Global.appContext.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(filename);
            newFileName = Global.filePath + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // write the output file (You have now copied the file)
            out.flush();
            out.close();

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    /**
     * Copies each top-level asset entry flat into the external files directory, taken from
     * Global.appContext rather than from Global.filePath. A folder entry cannot be opened as a
     * stream, so it fails and is logged while the loop goes on; both streams are closed in finally
     * either way.
     */
    private static void copyAssets() {

        AssetManager assetManager = Global.appContext.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(Global.appContext.getExternalFilesDir(null), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Only switches later downloads to background mode; nothing is requested here.
     */
    public static void checkUpdatesBack() {
        Log.i("general", "checkUpdatesBack");
        Global.dlBackground = true;
    }

    /**
     * Global.initialInstall ends false only when both www/Application.html under filePath and
     * first.txt in the internal files directory exist. The two checks use different directories
     * when external storage is in use; the first sets the flag either way, the second can only set
     * it to true.
     */
    public static void checkInitialInstall() {

        File lFile = new File(Global.filePath + "/www/Application.html");
        if (lFile.exists()) {
            Log.e("initial install", "false 1");
            Global.initialInstall = false;
        } else {
            Log.e("initial install", "true 1");
            Global.initialInstall = true;
        }

        ContextWrapper cw = new ContextWrapper(Global.appActivity);
        lFile = new File(cw.getFilesDir() + "/first.txt");
        if (lFile.exists()) {
            //Will not install
        } else {
            Global.initialInstall = true;
        }
    }

    /**
     * Lays out the panes for the current state on the UI thread. A full-screen core hides every
     * other pane; otherwise core becomes a bar and exactly one of document/video, PDF or
     * navigation is shown, in that priority. The bar is 40 dp, or 60 dp while a document, video or
     * PDF is up: at density 2.75 that is 110 or 165 pixels.
     */
    public static void resize() {
        Log.d("resize", "resize marker " + Global.coreFull);
        Global.barSize = Math.round(40 * Global.screenDensityDpi);
        if ((Global.dvVisible) || (Global.pdfVisible)) {
            Global.barSize = Math.round(60 * Global.screenDensityDpi);
        }

        if (Global.coreFull) {
            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) Global.coreWebView.getLayoutParams();
                    lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.weight = 1;
                    Global.coreWebView.setLayoutParams(lp);
                    Global.coreWebView.requestLayout();
                    hideNavPane();
                    hideDvcPane();
                    hidePdfPane();
                }
            });
        } else {
            Global.appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) Global.coreWebView.getLayoutParams();
                    lp.height = Global.barSize;
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.weight = 1;
                    Global.coreWebView.setLayoutParams(lp);
                    Global.coreWebView.requestLayout();

                    Log.e("RESIZE", String.valueOf(Global.barSize));

                    if (Global.dvVisible) {
                        Log.d("resize", "dvVisible");
                        hideNavPane();
                        showDvcPane();
                        hidePdfPane();

                    } else if (Global.pdfVisible) {
                        Log.d("resize", "pdfVisible");
                        hideNavPane();
                        hideDvcPane();
                        showPdfPane();
                    } else {
                        javascript("coreBarForm()");
                        Log.d("resize", "dvVisible Not");
                        showNavPane();
                        hideDvcPane();
                        hidePdfPane();
                    }
                    Log.d("resize", "running on ui " + Global.navWebView.getVisibility() + " | " + Global.navWebView.getHeight());


                    // While the startup string is pending, checkStartup sends it, and with
                    // Global.doneOnce set the activity is then recreated, passing through
                    // onSaveInstanceState, fullOnRemoval and a new onCreate.
                    if (Global.resizeSendStartup) {
                        Log.d("resize", "MAybe I should do something here resizeSendStartup");
                        checkStartup();
                        if (Global.doneOnce) {
                            Global.appActivity.recreate();
                        }
                    }
                }
            });
        }

        // Runs on the calling thread, so when resize is called off the UI thread this log can show
        // sizes from before the posted layout change.
        Log.d("resize", Global.navWebView.getVisibility() + " | " + Global.navWebView.getHeight());
        updateTime();

        // Every resize also closes any scan window: the rectangle is zeroed and setScanning
        // releases the camera unless a picture is being taken.
        Global.scanWidth = 0;
        Global.scanHeight = 0;
        Global.scanXoffset = 0;
        Global.scanYoffset = 0;
        Global.scanMode = "qr";
        Global.scanUp = false;
        Log.d("setScanning", "from resize");
        setScanning();
    }

    private static void updateTime() {
    }

    /**
     * Sends Global.startupString to the navigation page's startMeUp once per setting of
     * Global.resizeSendStartup. The flag is cleared before doneOnceNav is checked, so with
     * doneOnceNav false the pending startup is dropped, not retried. The string is placed inside
     * double quotes and must already be escaped for that.
     */
    protected static void checkStartup() {
        Log.d("checkStartup", "Checking if we ran startMeUp");
        if (Global.resizeSendStartup) {
            Log.d("checkStartup", "resizeSendStartup set");
            Global.resizeSendStartup = false;
            if (Global.doneOnceNav) {

                Log.d("sendToServer", "send startup to app");
                navJavascript("startMeUp(\"" + Global.startupString + "\")");
            } else {
                Log.d("sendToServer", "send startup to app DONE ONCE HAS BEEN DONE");
            }
        } else {
            Log.d("checkStartup", "resizeSendStartup not set");
        }
    }

    /**
     * These six helpers only switch between VISIBLE and GONE: a pane that is INVISIBLE is left
     * alone by both hide and show. They change views, so callers run them on the UI thread.
     */
    private static void hideNavPane() {
        if (Global.navWebView.getVisibility() == View.VISIBLE) {
            Global.navWebView.setVisibility(View.GONE);
        }
    }

    private static void showNavPane() {
        if (Global.navWebView.getVisibility() == View.GONE) {
            Global.navWebView.setVisibility(View.VISIBLE);
        }
    }

    private static void hideDvcPane() {
        if (Global.dvcWebView.getVisibility() == View.VISIBLE) {
            Global.dvcWebView.setVisibility(View.GONE);
        }
    }

    private static void showDvcPane() {
        if (Global.dvcWebView.getVisibility() == View.GONE) {
            Global.dvcWebView.setVisibility(View.VISIBLE);
        }
    }

    private static void hidePdfPane() {
        if (Global.pdfView.getVisibility() == View.VISIBLE) {
            Global.pdfView.setVisibility(View.GONE);
        }
    }

    private static void showPdfPane() {
        if (Global.pdfView.getVisibility() == View.GONE) {
            Global.pdfView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs data as script in the core page by loading a javascript: URL on the UI thread, where
     * WebView has to be driven. data is source code, so string arguments have to be quoted and
     * escaped by the caller, as in the commsHandler calls.
     */
    public static void javascript(final String data) {
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("javascript", data);
                Global.coreWebView.loadUrl("javascript:" + data);
            }
        });
    }

    /**
     * Same as javascript, for the navigation page; the script runs against whatever page that
     * WebView holds when the posted runnable executes.
     */
    public static void navJavascript(final String data) {
        Global.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("nav javascript", data);
                Global.navWebView.loadUrl("javascript:" + data);
            }
        });
    }

    /**
     * Walks Global.fileArray, keyed by position as a string from 0 up to fileArrayLength
     * inclusive, one download at a time. Position 0 takes a partial wake lock so the CPU keeps
     * running with the screen off, and it is released once the position passes the end. Each step
     * saves the previous file's time, reports progress unless downloading in the background, and
     * starts DownloadTask for ROOT entries; other entries are skipped by recursing with the next
     * position.
     */
    public static void fileLoop() {
        Log.e("fileLoop", Global.fileArrayLength + " > " + Global.currentPosition);
        if (Global.currentPosition == 0) {
            Global.mWakeLock = Global.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            Global.mWakeLock.acquire();
        }
        // The comparison is >=, so fileArrayLength is the last index: with fileArrayLength 2,
        // positions 0, 1 and 2 are handled.
        if (Global.fileArrayLength >= Global.currentPosition) {
            if (!Global.dlBackground) {
                javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"0\\\", \\\"totalLength\\\":\\\"" + Global.fileArray.get(Integer.toString(Global.currentPosition)).get("size") + "\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(Global.currentPosition) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(Global.fileArrayLength) + "\\\", \\\"fileName\\\":\\\"" + Global.currentFileName + "\\\"}\")");
            }
            // nextTime and nextTimeBack hold the time of the file started in the previous step, so
            // each call commits that download's time before the next begins; the foreground time
            // only advances for positive values.
            if (Global.dlBackground) {
                Global.timeBack = Global.nextTimeBack;
            } else {
                if (Global.nextTime > 0) {
                    Global.time = Global.nextTime;
                    Log.d("TIMESET", "2 time: " + Global.time);
                }
            }
            storeVariables();
            String link = "https://backend.example/";
            // The placeholder tokenizer keeps stk non-null if reading the remote field fails, in
            // which case type stays empty and the entry is skipped.
            StringTokenizer stk = new StringTokenizer("|", "|");
            String type = "";
            try {
                stk = new StringTokenizer(Global.fileArray.get(Integer.toString(Global.currentPosition)).get("remote"), "|");
                type = stk.nextToken();
            } catch (Exception e) {
                Log.e("fileLoop", "some generic exception doing tokens");
            }
            // remote is TYPE|path. For ROOT|files/name the link is built from the user ID, the app
            // ID twice and the target name three times; any other ROOT path has each segment
            // URL-encoded with spaces turned into %20, so my file.html becomes my%20file.html.
            if (type.equals("ROOT")) {
                String sub = stk.nextToken();
                StringTokenizer stk2 = new StringTokenizer(sub, "/");
                String subType = stk2.nextToken();
                String targetName = stk2.nextToken();

                if (subType.equals("files")) {
                    link = "https://backend.example/".concat("download/files/DOWNLOAD_KEY_PLACEHOLDER/").concat(Integer.toString(Global.userID)).concat("/").concat(Integer.toString(Global.appID)).concat("/").concat(Integer.toString(Global.appID)).concat("/").concat(targetName).concat("/").concat(targetName).concat("/").concat(targetName);
                } else {
                    StringTokenizer stk3 = new StringTokenizer(sub, "/");
                    while (stk3.hasMoreTokens()) {
                        String genericPath = stk3.nextToken();
                        try {
                            link = link.concat("/");
                            link = link.concat(URLEncoder.encode(genericPath, "utf-8").replaceAll("\\+", "%20"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // currentFileName ends as the last segment of name, for example guide.pdf from
                // docs/guide.pdf.
                StringTokenizer stkName = new StringTokenizer(Global.fileArray.get(Integer.toString(Global.currentPosition)).get("name"), "/");
                while (stkName.hasMoreTokens()) {
                    Global.currentFileName = stkName.nextToken();
                }
                if (Global.dlBackground) {
                    Global.nextTimeBack = Integer.parseInt(Global.fileArray.get(Integer.toString(Global.currentPosition)).get("time"));
                } else {
                    if (Integer.parseInt(Global.fileArray.get(Integer.toString(Global.currentPosition)).get("time")) > 0) {
                        Global.nextTime = Integer.parseInt(Global.fileArray.get(Integer.toString(Global.currentPosition)).get("time"));
                        Log.d("TIMESET", "1 nexttime: " + Global.nextTime);
                    }

                }
                Log.d("fileloop", "Download " + link);
                new DownloadTask().execute(link);
            } else {
                // Non-ROOT entries, and entries whose remote could not be read, are skipped by
                // recursion, one stack frame per skipped entry.
                Log.d("yo", "negative");
                Global.currentPosition += 1;
                fileLoop();
            }
        } else {
            // After the last entry: an initial install validates the files in the foreground and
            // clears the flag; otherwise a foreground run clears keep-screen-on and starts the
            // app, and a background run calls validateBack only the first time.
            Log.i("fileLoop", "Attempt Start");
            try {
                // release throws when the lock was never taken or is already released; the catch
                // absorbs that.
                Global.mWakeLock.release();
            } catch (Exception e) {
                Log.d("Turn off Wake Loack", "My mission has failed");
            }
            if (Global.initialInstall) {
                Log.d("fileLoop", "initial install set");
                if (!Global.dlBackground) {
                    Validate();
                }
                Global.initialInstall = false;
            } else {
                Log.d("fileLoop", "initial install NOT set");
                if (!Global.dlBackground) {
                    Log.d("fileLoop", "not background");
                    try {
                        Global.coreWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception e) {
                        Log.d("Turn off screen", "My mission has failed");
                    }
                    Log.d("fileLoop", "pre Nav");
                    startNav();
                    Log.d("fileLoop", "post Nav");
                } else {
                    Log.d("fileLoop", "background");
                    if (!Global.validateBackOnce) {
                        validateBack();
                        Global.validateBackOnce = true;
                    }
                }
            }
        }
    }

    // Requests the file list used for validation
    public static void Validate() {
        // Switches to foreground mode, shows the validation message on the core page and asks
        // getDir2 for the app's file list, tagged validate.
        Log.i("Validate", "Validate");
        Global.dlBackground = false;
        javascript("waitMode(\"{\\\"message\\\":\\\"Begin file validation.\\\"}\")");
        new sendToServer().execute("https://backend.example/index.php?com=apps&task=getDir2&lang=1", "validate", Integer.toString(Global.appID));
    }

    /**
     * Runs one validationLoop task; valArrayLength is only logged.
     */
    public static void validateLoop() {
        Log.i("Validation Loop", "Validating loop " + Global.valArrayLength);
        new validationLoop().execute();
    }

    /**
     * Only switches to background mode; no validation request is sent here.
     */
    public static void validateBack() {
        Log.i("validateBack", "validateBack");
        Global.dlBackground = true;
    }

    /**
     * Loads the downloaded application or falls back to validation. With forceValidate 1 every
     * call validates and counts an attempt, and from the second attempt on the flag is cleared and
     * saved: attempts 0 to 1 validates, 1 to 2 validates and clears, and the third call loads the
     * app. A present www/Application.html opens in the navigation WebView with coreFull cleared,
     * which the next resize turns into the bar layout; a missing one reloads the core page and
     * validates.
     */
    public static void startNav() {

        if (Global.forceValidate == 1) {
            Global.validateAttempts = Global.validateAttempts + 1;
            if (Global.validateAttempts > 1) {
                Global.forceValidate = 0;
                storeVariables();
            }
            Validate();
        } else {
            Log.i("general", "startNav " + Global.appID);
            javascript("waitMode(\"{\\\"message\\\":\\\"Starting Application\\\"}\")");
            final File lFile = new File(Global.filePath + "/www/Application.html");
            if (lFile.exists()) {
                Log.d("startNav", "exists");
                Global.appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.coreFull = false;
                        Log.d("startNav", "Load the app");
                        Global.navWebView.loadUrl("file:///" + lFile.getAbsolutePath());
                    }
                });
            } else {
                Log.d("startNav", "DNE");
                Global.coreWebView.loadUrl("file:///android_asset/core/core.html");
                Validate();
            }
        }
    }

    /**
     * True when an active network exists and is connected or connecting; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline() {
        NetworkInfo networkInfo = Global.connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

}
