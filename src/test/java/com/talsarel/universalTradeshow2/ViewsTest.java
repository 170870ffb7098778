/*
 * Drives the app through Start's bridge in Robolectric and checks which views show, what the web
 * views load, which activities start and what JavaScript reaches the pages. Each test begins from
 * SignInTest.launchInstalled. Start.send plays one call, waits until the main looper and the
 * AsyncTask pool are quiet, and returns only the JavaScript logged since the previous read, so
 * each assertion sees the output of its own step alone. Views and flags are read through Global's
 * static fields.
 */
package com.talsarel.universalTradeshow2;

import static com.talsarel.universalTradeshow2.SignInTest.sent;
import static com.talsarel.universalTradeshow2.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Documents, videos, links, Back, and the views through pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Before
    public void start() throws Exception {
        SignInTest.launchInstalled();
    }

    @Test
    public void localDocumentShowsInThePdfViewUntilBack() throws Exception {
        // A document found locally goes to pdfView, named by its content description, while
        // navWebView is hidden.
        List<String> js = send("callHandler", "x", "comms_show_document~||~{\"media_id\":\"brochure\"}");
        assertTrue(sent(js, "core> coreDVCform(1, '')"));
        assertEquals(View.VISIBLE, Global.pdfView.getVisibility());
        assertEquals(View.GONE, Global.navWebView.getVisibility());
        assertEquals("brochure.pdf", Global.pdfView.getContentDescription());

        // Back is taken by the open document: it hides pdfView again and sends no nm_go_back,
        // unlike Back with nothing open in backGoesBackInTheEventAppAndCancelsAScan.
        assertFalse(sent(send("back"), "nm_go_back"));
        assertEquals(View.GONE, Global.pdfView.getVisibility());
        assertEquals(View.VISIBLE, Global.navWebView.getVisibility());
    }

    @Test
    public void otherDocumentsOpenInTheWebViewerButNothingOutsideTheDocsFolder() throws Exception {
        // This one loads in dvcWebView through the Google Docs viewer, with the server's document
        // URL as the url parameter, while the JavaScript carries the 'Loading...' text.
        assertTrue(sent(send("callHandler", "x", "comms_show_document~||~{\"media_id\":\"flyer\"}"), "coreDVCform(2, 'Loading...')"));
        assertEquals("https://docs.google.com/viewer?url=http://backend.example/trans/dflyer/doc.pdf", shadowOf(Global.dvcWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, Global.dvcWebView.getVisibility());

        // Closing the viewer first means the final flag check shows that the ../ ids opened
        // nothing themselves.
        send("back");
        // Media ids that climb out with ../ send no JavaScript at all, and neither view flag turns
        // on.
        assertTrue(send("callHandler", "x", "comms_show_document~||~{\"media_id\":\"../../www/Application\"}").isEmpty());
        assertTrue(send("callHandler", "x", "comms_show_move~||~{\"media_id\":\"../../../video\"}").isEmpty());
        assertFalse(Global.pdfVisible || Global.dvVisible);
    }

    @Test
    public void videoPlaysLocallyElseFromTheServer() throws Exception {
        send("callHandler", "x", "comms_show_move~||~{\"media_id\":\"demo\"}");
        // A video with a local file loads as a file URL under Global.filePath/resources/docs.
        assertEquals("file:///" + Global.filePath + "/resources/docs/demo.mp4", shadowOf(Global.dvcWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, Global.dvcWebView.getVisibility());

        send("callHandler", "x", "comms_show_move~||~{\"media_id\":\"intro\"}");
        // Without one, the view gets HTML through loadDataWithBaseURL, whose video src is the
        // server's trans/d<id>/video.mp4.
        assertTrue(shadowOf(Global.dvcWebView).getLastLoadDataWithBaseURL().data.contains("src=\"https://backend.example/trans/dintro/video.mp4\""));
    }

    @Test
    public void linksDialMailOrLoadInPlace() throws Exception {
        // Start.call hands the URL straight to the nav web view's client without settling, so the
        // started intent can be read at once.
        Start.call("link", "tel:5550101");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        // Escapes are decoded: Q%26A gives the subject Q&A and a%3Db%26c the body a=b&c, while cc
        // lands in the EXTRA_CC array.
        Start.call("link", "mailto:dana@northwind.example?subject=Q%26A&body=a%3Db%26c&cc=sam@northwind.example");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("dana@northwind.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("a=b&c", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Q&A", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("sam@northwind.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);

        // Other URLs load in navWebView itself.
        Start.call("link", "https://northwind.example/booth");
        assertEquals("https://northwind.example/booth", shadowOf(Global.navWebView).getLastLoadedUrl());

        // a device with no dialer or mail app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws when no activity resolves an intent; the
        // handler still returns true for both links.
        assertEquals(true, Start.call("link", "tel:5550101"));
        assertEquals(true, Start.call("link", "mailto:dana@northwind.example"));
    }

    @Test
    public void backGoesBackInTheEventAppAndCancelsAScan() throws Exception {
        // With nothing open, Back goes to the event app as nav> nm_go_back().
        assertTrue(sent(send("back"), "nav> nm_go_back()"));

        CameraTest.scanWindow("qr");
        assertEquals(View.VISIBLE, Global.previewView.getVisibility());
        // The escaped quotes are how the message appears inside the logged JavaScript.
        assertTrue(sent(send("back"), "comms_scan_window_remove~|~|~{\\\"msg\\\":1}"));
        assertEquals(View.GONE, Global.previewView.getVisibility());
        assertFalse(Global.scanUp);
    }

    @Test
    public void viewsLeaveOnStateSaveAndComeBackOnResume() throws Exception {
        // Settling runs the queued main-looper work so the views have been detached before the
        // checks.
        Start.controller.pause().saveInstanceState(new Bundle());
        Start.settle();
        assertNull(Global.coreWebView.getParent());
        assertNull(Global.navWebView.getParent());
        assertNull(Global.previewView.getParent());

        Start.controller.resume();
        Start.settle();
        // assertSame proves the very same view objects are re-attached on resume, the web views to
        // mainViewGroup and the preview to outerViewGroup.
        assertSame(Global.mainViewGroup, Global.coreWebView.getParent());
        assertSame(Global.mainViewGroup, Global.navWebView.getParent());
        assertSame(Global.outerViewGroup, Global.previewView.getParent());
    }
}
