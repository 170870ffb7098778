/*
 * Starts Core once and checks its view tree: the three web views and the PDF view sit in the main
 * group, the hidden preview sits in the outer group, the core page loads from assets, and the page
 * bridge and barcode scanner exist.
 */
package com.talsarel.universalTradeshow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void coreCreatesItsViewsAndLoadsTheCorePage() throws Exception {
        Start.launch();

        assertSame(Global.mainViewGroup, Global.coreWebView.getParent());
        assertSame(Global.mainViewGroup, Global.navWebView.getParent());
        assertSame(Global.mainViewGroup, Global.dvcWebView.getParent());
        assertSame(Global.mainViewGroup, Global.pdfView.getParent());
        assertSame(Global.outerViewGroup, Global.previewView.getParent());
        assertEquals(View.GONE, Global.previewView.getVisibility());
        assertEquals("file:///android_asset/core/core.html", Global.coreWebView.getOriginalUrl());
        // Robolectric's shadow keeps each object passed to addJavascriptInterface under its name,
        // so a non-null result means the pages can reach Android.
        assertNotNull(shadowOf(Global.coreWebView).getJavascriptInterface("Android"));
        assertNotNull(Global.barcodeScanner);
    }
}
