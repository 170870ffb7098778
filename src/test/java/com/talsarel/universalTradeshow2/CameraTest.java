/*
 * Covers the scan window, what happens after a barcode decodes, and pictures, through the page
 * bridge and direct calls into Core and photoHandler. Every test signs in and loads event 100.
 * scanWindow asks for a window and places it, which must come before taking a picture. Barcode
 * decoding is started by calling Core.stringToHex directly, so its JavaScript is collected with
 * settled rather than from send. Offline cases restore the network in the After hook.
 */
package com.talsarel.universalTradeshow2;

import static com.talsarel.universalTradeshow2.SignInTest.sent;
import static com.talsarel.universalTradeshow2.Start.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scan window, what follows a decoded barcode, and pictures. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void start() throws Exception {
        SignInTest.launchInstalled();
        send("callHandler", "x", "comms_get_new_event_data_request~||~{\"eventID\":100}");
    }

    @After
    public void networkBack() throws Exception {
        Start.network(true);
    }

    static List<String> scanWindow(String mode) throws Exception {
        // The requested notice has to come first; the dimensions message then places the preview.
        send("callHandler", "x", "comms_scan_notification~||~{\"state\":\"requested\"}");
        return send("callHandler", "x", "comms_scan_dimensions~||~{\"dims\":[200,100,10,20],\"mode\":\"" + mode + "\",\"type\":\"Any\"}");
    }

    /** The JavaScript sent to the pages once the app is quiet, after a call made outside the bridge. */
    static List<String> settled() {
        Start.settle();
        return Start.sentJavaScript();
    }

    @Test
    public void scanWindowTakesThePagesPlace() throws Exception {
        assertTrue(sent(send("callHandler", "x", "comms_scan_notification~||~{\"state\":\"requested\"}"), "nav> commsHandler(\"comms_scan_dimensions~|~|~"));
        send("callHandler", "x", "comms_scan_dimensions~||~{\"dims\":[200,100,10,20],\"mode\":\"qr\",\"type\":\"QR\"}");
        // The window's size is the page's dims times the screen density. For example, density 2
        // turns width 200 into 400 pixels and height 100 into 200.
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) Global.previewView.getLayoutParams();
        float density = Global.screenDensityDpi;
        assertEquals(View.VISIBLE, Global.previewView.getVisibility());
        assertEquals(Math.round(200 * density), place.width);
        assertEquals(Math.round(100 * density), place.height);
        assertEquals(Math.round(11 * density), place.leftMargin);
        assertEquals(Math.round(41 * density), place.topMargin);
        // A visible window also opens the camera.
        assertTrue(Global.cam != null);

        send("callHandler", "x", "comms_scan_notification~||~{\"state\":\"removed\"}");
        assertEquals(View.GONE, Global.previewView.getVisibility());
    }

    @Test
    public void cameraPermissionIsAskedForThenTheScanAgain() throws Exception {
        // Robolectric is told to refuse the camera, so the window can't open and a permission
        // request is made instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scanWindow("qr");
        assertEquals(View.GONE, Global.previewView.getVisibility());
        assertEquals(Core.MY_PERMISSIONS_REQUEST_CAMERA, shadowOf(Global.appActivity).getLastRequestedPermission().requestCode);

        // Granting the permission through the activity callback makes the next start-data call ask
        // the page for the window's dimensions again.
        Global.appActivity.onRequestPermissionsResult(Core.MY_PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sent(Start.send("getAndroidStartData"), "nav> commsHandler(\"comms_scan_dimensions~|~|~"));
    }

    @Test
    public void decodedBarcodeIsLookedUpByBadge() throws Exception {
        // The decoded text is looked up on the server. The reply gives the person's personal list
        // and removes the scan window.
        Core.stringToHex("A5001");
        List<String> js = settled();
        assertTrue(sent(js, "comms_recieve_scan~|~|~{\\\"personal\\\""));
        assertTrue(sent(js, "\\\"Last Name\\\",\\\"Diaz\\\""));
        assertTrue(sent(js, "comms_scan_window_remove"));

        // A badge the server doesn't know makes the app show its decode error.
        Core.stringToHex("Z0000");
        assertTrue(sent(settled(), "Error decoding barcode via server."));
    }

    @Test
    public void barcodeOfflineIsKeptLocallyAndSentLater() throws Exception {
        Start.network(false);
        Core.stringToHex("A5002");
        // Offline, the personal list is built locally, starting with the contact section and an
        // empty Prefix row.
        assertTrue(sent(settled(), "\\\"personal\\\":[[0],[13],[\\\"Contact Information:\\\"],[\\\"hblank\\\",\\\"Prefix\\\",\\\"\\\",0,0]"));
        assertEquals(1, AttendeeTest.person(-1).getCount());
        assertEquals(1, Global.mydb.numberOfRows());

        Start.network(true);
        send("callHandler", "x", "comms_get_event_list~||~{}");
        assertEquals(0, Global.mydb.numberOfRows());
        // The local -1 maps to 5002, the lead the server already holds for this badge, not to a
        // new attendee.
        assertEquals(5002, AttendeeTest.onlineID(-1));
        assertEquals(0, AttendeeTest.person(-1).getCount());
    }

    @Test
    public void businessCardIsUploadedAndReadOnline() throws Exception {
        scanWindow("bcard");
        List<String> js = send("callHandler", "x", "comms_take_picture~||~{\"type\":\"bcard\"}");
        // A business card shows an upload progress reset, then asks the page to run OCR on the
        // uploaded file number.
        assertTrue(sent(js, "comms_reset_img_upload_progress"));
        assertTrue(sent(js, "comms_ocr_process~|~|~{\\\"filenum\\\":"));
        assertEquals(View.GONE, Global.previewView.getVisibility());
    }

    @Test
    public void turnedBusinessCardIsReadOnTheDeviceAndUploaded() throws Exception {
        // These globals are set directly because no scan window is opened here; auto OCR with the
        // bcard type reads the card on the device.
        Global.ocrMode = "auto";
        Global.pictureType = "bcard";
        File photo = new File(Global.filePath, "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Rotating the JPEG by 90 degrees through EXIF makes the card arrive turned.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        photoHandler.uploadPicture(photo);
        // A count above zero shows the device OCR ran on the turned picture.
        assertTrue(Global.ocrCount > 0);
    }

    @Test
    public void otherPictureIsUploadedAsAFile() throws Exception {
        scanWindow("photo");
        assertTrue(sent(send("callHandler", "x", "comms_take_picture~||~{\"type\":\"booth\"}"),
                "comms_img_upl_new_image_added~|~|~{\\\"path\\\":\\\"https://tradeshow-server.example/uploads/"));
    }

    @Test
    public void pictureOfflineIsQueuedAndUploadedLater() throws Exception {
        scanWindow("bcard");
        Start.network(false);
        send("callHandler", "x", "comms_take_picture~||~{\"type\":\"bcard\"}");
        Cursor queued = Global.mydb.getFirstData();
        queued.moveToFirst();
        assertEquals("multipartUtility", queued.getString(queued.getColumnIndex("method")));
        // The local id the picture was queued under is negative.
        int offlineID = Integer.parseInt(queued.getString(queued.getColumnIndex("param30")));
        assertTrue(offlineID < 0);
        // The bytes of the queued copy are kept so they can be compared with what the server
        // stores.
        byte[] photo = Files.readAllBytes(Paths.get(queued.getString(queued.getColumnIndex("filename"))));

        // a second picture doesn't take the first one's place
        scanWindow("bcard");
        send("callHandler", "x", "comms_take_picture~||~{\"type\":\"bcard\"}");
        // Each offline picture gets its own convert id and so its own copy and queue row.
        assertEquals(2, Global.mydb.numberOfRows());

        Start.network(true);
        send("callHandler", "x", "comms_get_event_list~||~{}");
        assertEquals(0, Global.mydb.numberOfRows());
        int upload = AttendeeTest.onlineID(offlineID);
        // Once the queue is sent, convert.db maps the local id to the upload's number, and the
        // server's file under that number must hold the same bytes.
        assertArrayEquals(photo, new URL("https://tradeshow-server.example/uploads/" + upload + ".jpg").openStream().readAllBytes());
    }
}
