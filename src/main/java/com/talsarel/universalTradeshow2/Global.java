/*
 * Holds the app's process-wide state as public static fields that other classes read and write
 * directly. These cover the activity, views and web views, the three database helpers, camera and
 * barcode-scanning objects, login and scan settings, and download bookkeeping. DownloadTask uses
 * the download group: fileArray maps a position written as a decimal string to an entry with a
 * name and size. currentPosition picks the entry, fileArrayLength is the file count and filePath
 * is the destination folder. Only processingBarcode is an atomic type; every other field is a
 * plain static.
 */
package com.talsarel.universalTradeshow2;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The static global properties for app
 */
public class Global {
  public static android.content.Context appContext;

  public static int online = 1;
  public static int appID = -1;
  public static int defaultAppID = -1;
  public static int companyID = -1;
  public static String tempPassword = "";
  public static String token = "";
  public static long lastLogin;

  public static String currentLanguage = "";

  public static boolean resizeSendStartup = false;
  public static boolean startup = false;
  public static boolean resizedOnce = false;

  public static boolean loggedIn = false;
  public static int validateAttempts;
  public static int forceOffline;
  public static int forceValidate;
  public static int noOfflineCheck;
  public static int nextTime;
  public static int nextTimeBack;
  public static int time;
  public static int timeBack;
  public static int defaultCompanyID = -1;
  public static String username = "";
  public static int userID;
  public static float screenDensityDpi;

  public static String ocrMode = "auto";
  public static String ocrOutput = "";
  public static int ocrCount = 0;
  public static int ocrRotation = 0;


  public static boolean scanUp = false;
  public static int scanLayerCount = 0;

  public static android.app.Activity appActivity;
  public static android.view.ViewGroup mainViewGroup;
  public static android.view.ViewGroup outerViewGroup;
  public static android.widget.FrameLayout coreLayout;
  public static android.view.Window coreWindow;
  public static android.os.Handler delayStartHandler;
  public static Core coreReference;
  /**
   * The three database helpers are shared through these fields, so callers using them work with
   * one helper per database file.
   */
  public static DBHelper mydb;
  public static DBHelperPeople mydbPeople;
  public static Integer lastPopulatePeopleTableAID = 0;
  public static DBHelperConvert mydbConvert;
  public static com.google.gson.Gson gson;


  public static int scanXoffset;
  public static int scanYoffset;
  public static int scanWidth;
  public static int scanHeight;
  public static int vlines;
  public static int barSize;
  public static String scanType;
  public static String scanMode;
  public static android.view.Display display;
  public static android.webkit.WebView coreWebView;
  public static android.webkit.WebView dvcWebView;
  public static android.webkit.WebView navWebView;



  public static final int RC_HANDLE_GMS = 9001;
  // permission request codes need to be < 256
  public static final int RC_HANDLE_CAMERA_PERM = 2;

  public static boolean takingPicture = false;
  public static boolean photoRemove = false;

  public static boolean coreFull = true;
  public static boolean initialInstall = true;

  public static boolean dvVisible = false;

  public static boolean pdfVisible = false;
  public static com.github.barteksc.pdfviewer.PDFView pdfView;

  // global scan object variables
  public static com.google.mlkit.vision.barcode.BarcodeScanner barcodeScanner;
  public static androidx.camera.core.Preview preview;
  public static androidx.camera.view.PreviewView previewView;
  public static androidx.camera.lifecycle.ProcessCameraProvider cameraProvider;
  public static com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
  public static CameraSelector cameraSelector;
  public static androidx.camera.core.Camera cam;
  /**
   * AtomicBoolean lets a check-and-set on this flag happen as one step across threads.
   */
  public static AtomicBoolean processingBarcode;
  public static androidx.camera.core.ImageAnalysis imageAnalysis;
  public static androidx.camera.core.ImageCapture imageCapture;
  public static int cameraDirection;
  public static final String AutoFocus = "AutoFocus";
  public static final String UseFlash = "UseFlash";

  public static int fileArrayLength = 0;
  /**
   * Index into fileArray, used as a string key; DownloadTask reads it during the download, and its
   * onPostExecute increments it for non-zip files.
   */
  public static int currentPosition = 0;
  public static long totalSize = 0;

  /**
   * Inner maps carry at least name and size for DownloadTask; size is parsed as an int, so a
   * non-numeric size makes the download fail with a NumberFormatException that is caught and
   * returned as text.
   */
  public static java.util.HashMap<String, java.util.HashMap<String, String>> fileArray;
  public static java.util.HashMap<String, java.util.HashMap<String, String>> valArray;
  public static int valArrayLength = 0;

  public static int dvcMode = 0;

  /**
   * Used by DownloadTask in the progress message and for the .zip suffix test.
   */
  public static String currentFileName = "";
  public static String pictureType = "bcard";

  /**
   * Math.random lies in [0, 1), so rounding gives 0 below 0.5 and 1 otherwise; the value is set
   * once when the class loads.
   */
  public static long randomNumber = Math.round(Math.random());
  public static String tImgFilename = "";
  public static String startupString;

  public static boolean doneOnce = false;
  public static boolean doneOnceNav = false;
  /**
   * When true, download progress goes to the log rather than to progressHandle in the web page.
   */
  public static boolean dlBackground = false;
  public static boolean validateBackOnce = false;
  public static boolean createOnce = false;
  
  public static int installGoal = 0;
  public static int installProgress = 0;
  public static int unsentScans = 0;
  /**
   * Downloads are written under this folder, and DownloadTask refuses names that resolve outside
   * it.
   */
  public static java.io.File filePath;
  public static int traverseInc = 0;
  public static android.os.PowerManager powerManager;
  public static android.os.PowerManager.WakeLock mWakeLock;
  public static android.net.ConnectivityManager connectivityManager;
  public static android.view.WindowManager windowManager;
  public static android.content.res.Configuration theConfiguration;
  public static android.view.View cheekyView;
  public static int currentEventID;
}
