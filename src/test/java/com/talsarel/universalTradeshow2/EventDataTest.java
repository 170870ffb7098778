/*
 * Exercises the replies about event data, the lead list, cart links, OCR alignment and small
 * controls, all through the page bridge after a signed-in start. Replies come back as nav
 * commsHandler calls with the message name, ~|~|~, and escaped JSON, so the checks match
 * substrings of those lines. Some replies also leave cached files or stored variables, which the
 * tests read back.
 */
package com.talsarel.universalTradeshow2;

import static com.talsarel.universalTradeshow2.SignInTest.sent;
import static com.talsarel.universalTradeshow2.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Event data, the lead list, cart links, OCR alignment, small replies. */
@RunWith(RobolectricTestRunner.class)
public class EventDataTest {

    @Before
    public void start() throws Exception {
        SignInTest.launchInstalled();
    }

    /**
     * Sends a comms message through callHandler; the middle argument is a placeholder the other
     * tests also pass.
     */
    static List<String> comms(String params) throws Exception {
        return send("callHandler", "x", params);
    }

    @Test
    public void eventDataReachesTheNavPageAndIsCached() throws Exception {
        assertTrue(sent(comms("comms_get_event_list~||~{}"), "nav> commsHandler(\"comms_get_event_list~|~|~[{\\\"id\\\":102,"));
        // The event list is also cached in a file named after the message, so it can be answered
        // later without the server.
        assertTrue(Core.readFromFile("comms_get_event_list", Global.appContext).contains("Spring Expo 2026"));

        assertTrue(sent(comms("comms_get_new_event_data_request~||~{\"eventID\":[101]}"), "comms_get_new_event_data_request~|~|~{\\\"id\\\":101,"));
        assertEquals(101, Global.currentEventID);
        // Loading event 101 stores its id and its offline-check flag, which is 1 for this event.
        assertEquals(1, Global.noOfflineCheck);
        Global.ocrMode = "";
        // ocrMode is cleared and reloaded from storage, so seeing auto again shows the event data
        // saved it.
        Core.readVariables();
        assertEquals("auto", Global.ocrMode);

        assertTrue(sent(comms("comms_get_personal_info~||~{\"event_id\":\"100\",\"attendee_id\":\"5001\"}"), "\\\"First Name\\\",\\\"Dana\\\""));
        assertTrue(sent(comms("comms_get_new_language_data~||~{\"languageID\":\"2\"}"), "\\\"home\\\":\\\"Accueil\\\""));
        comms("comms_get_new_event_data_request~||~{\"eventID\":100}");
        assertTrue(sent(comms("comms_make_self_attendee~||~{}"), "comms_make_self_attendee~|~|~{\\\"attendeeID\\\":"));
        assertTrue(sent(comms("comms_generic_ajax~||~{\"com\":\"survey\",\"task\":\"saveAnswer\"}~||~{\"q\":1}"),
                "comms_generic_ajax~|~|~{\\\"com\\\":\\\"survey\\\",\\\"task\\\":\\\"saveAnswer\\\",\\\"data\\\":\\\"{\\\\\\\"q\\\\\\\":1}\\\""));
    }

    @Test
    public void leadListFillsThePeopleCacheOneAtATime() throws Exception {
        comms("comms_get_new_event_data_request~||~{\"eventID\":100}");
        // The lead list reply holds rows such as [3,"Evan","Ellis",5002,...].
        assertTrue(sent(comms("comms_get_whole_lead_list~||~{\"eventID\":\"100\"}"), "[3,\\\"Evan\\\",\\\"Ellis\\\",5002,"));
        assertEquals(1, AttendeeTest.person(5001).getCount());
        Cursor blank = Global.mydbPeople.getBlankData();
        // No blank rows are left, which shows each listed person's details were fetched and filled
        // in.
        assertEquals(0, blank.getCount());
        Cursor person = AttendeeTest.person(5002);
        assertTrue(person.getString(person.getColumnIndex("detailData")).contains("\"Last Name\",\"Ellis\""));

        // The stored detail is replaced with old so the next request must fetch and store the real
        // detail again.
        Global.mydbPeople.updatePeople(person.getInt(0), 100, 5002, 0L, person.getString(4), "old");
        assertTrue(sent(comms("comms_get_new_user_data_request~||~{\"attendee_id\":[5002]}"), "comms_get_new_user_data_request~|~|~{\\\"personal\\\""));
        assertTrue(AttendeeTest.person(5002).getString(5).contains("Ellis"));
    }

    @Test
    public void cartLinkAndOcrAlignmentComeBackFromTheServer() throws Exception {
        // The cart url request is sent under its own handler name; the two cart rows give an items
        // count of 2 in the reply.
        List<String> js = send("callHandler", "comms_module_generate_cart_url", "{\"first\":\"Dana\",\"last\":\"Diaz\",\"title\":\"\",\"company\":\"\","
                + "\"email\":\"\",\"phone1\":\"\",\"fax\":\"\",\"add1\":\"\",\"city\":\"\",\"state\":\"\",\"zip\":\"\",\"country\":\"\",\"eventID\":\"100\","
                + "\"cart\":[[\"a\",\"b\",\"c\",\"d\",\"SKU-1\"],[\"a\",\"b\",\"c\",\"d\",\"SKU-2\"]],\"fullCatalog\":[]}");
        assertTrue(sent(js, "comms_module_generate_cart_url~|~|~{\\\"link\\\":\\\"https://backend.example/cart/"));
        assertTrue(sent(js, "\\\"items\\\":2}"));

        // OCR alignment takes the fields read from a card and the event id, and answers like a
        // scan whose entry type is Business Card.
        js = comms("comms_send_ocr_align~||~{\"first\":\"Gil\",\"last\":\"Grant\"}~||~100");
        assertTrue(sent(js, "comms_recieve_scan~|~|~{\\\"personal\\\""));
        assertTrue(sent(js, "\\\"Last Name\\\",\\\"Grant\\\""));
        assertTrue(sent(js, "\\\"entry_type\\\":\\\"Business Card\\\""));
    }

    @Test
    public void smallRepliesAndControls() throws Exception {
        assertTrue(sent(comms("comms_get_event_id"), "comms_get_event_id~|~|~{\\\"eventID\\\":102}"));
        assertTrue(sent(comms("comms_get_application_id"), "\\\"appID\\\":12}"));
        // Start.call returns the bridge method's own value, which here is the startup string held
        // in Global.
        assertEquals(Global.startupString, Start.call("getAndroidStartData"));
        Start.call("showToast", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        assertTrue(sent(comms("comms_reload"), "core> waitMode(\"{\\\"message\\\":\\\"Reloading...\\\"}\")"));
        // Reloading points the nav web view back at the installed Application.html.
        assertEquals("file:///" + Global.filePath + "/www/Application.html", shadowOf(Global.navWebView).getLastLoadedUrl());
        assertTrue(sent(comms("comms_refresh_app"), "core> waitMode(\"{\\\"message\\\":\\\"Checking Credentials\\\"}\")"));
        // A refresh clears doneOnceNav, so the nav page's start-up runs again.
        assertFalse(Global.doneOnceNav);

        // each update starts its file list from the first file
        File brochure = new File(Global.filePath, "resources/docs/brochure.pdf");
        for (int update = 0; update < 2; update++) {
            brochure.delete();
            // Zeroing the stored time makes each comms_update call check the server again.
            Global.time = 0;
            Core.storeVariables();
            assertTrue(sent(comms("comms_update"), "Checking for updates"));
            assertTrue(brochure.exists());
        }

        send("callHandler", "confirmStartUp", "");
        // Confirming start-up puts the nav web view into the view tree.
        assertTrue(Global.navWebView.getParent() != null);
    }
}
