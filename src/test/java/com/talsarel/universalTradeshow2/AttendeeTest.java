/*
 * Drives attendee messages through the page bridge and checks people.db, convert.db and queue.db
 * after each one. Every test signs in and loads event 100 and its lead list first. Offline cases
 * switch the network off with Start.network, and the After hook turns it back on so the next test
 * doesn't start offline. The last test turns the network back on mid-test and sends any comms
 * call, which is enough to empty the queue and swap local negative ids for the server's.
 */
package com.talsarel.universalTradeshow2;

import static com.talsarel.universalTradeshow2.SignInTest.sent;
import static com.talsarel.universalTradeshow2.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attendees and summaries, online and offline, and the queue that sends them later. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeTest {
    /**
     * The JSON for a new attendee. Its sampleCatalog entry is later looked for in the server's
     * personal info, to show that field is sent through.
     */
    static final String FAY = "{\"prefix\":\"Dr\",\"first\":\"Fay\",\"middle\":\"\",\"last\":\"Fox\",\"title\":\"CTO\",\"company\":\"Fabrikam\","
            + "\"email\":\"fay@fabrikam.example\",\"phone1\":\"\",\"phone2\":\"\",\"fax\":\"\",\"add1\":\"\",\"add2\":\"\",\"add3\":\"\","
            + "\"city\":\"\",\"state\":\"\",\"zip\":\"\",\"country\":\"\",\"data\":\"\",\"appData\":{},\"sampleCatalog\":[{\"sku\":\"S-100\"}]}";

    @Before
    public void start() throws Exception {
        SignInTest.launchInstalled();
        // These loads fill people.db with the event's leads, so ids such as 5002 exist before any
        // test runs.
        send("callHandler", "x", "comms_get_new_event_data_request~||~{\"eventID\":100}");
        send("callHandler", "x", "comms_get_whole_lead_list~||~{\"eventID\":\"100\"}");
    }

    @After
    public void networkBack() throws Exception {
        Start.network(true);
    }

    /**
     * A summary message for one attendee. Only the id, title and city vary, so a test can find its
     * values in the stored detail or on the server.
     */
    static String summary(String attendeeID, String title, String city) {
        return "comms_submit_attendee_summary~||~{\"attendeeID\":\"" + attendeeID + "\",\"prefix\":\"\",\"first\":\"Fay\",\"middle\":\"\",\"last\":\"Fox\","
                + "\"title\":\"" + title + "\",\"company\":\"Fabrikam\",\"email\":\"\",\"phone1\":\"\",\"phone2\":\"\",\"fax\":\"\",\"add1\":\"\",\"add2\":\"\","
                + "\"add3\":\"\",\"city\":\"" + city + "\",\"state\":\"\",\"zip\":\"\",\"country\":\"\",\"data\":\"\",\"background\":\"\",\"ap_no_eml\":\"0\","
                + "\"cart\":[],\"appData\":{},\"qmk3\":[]}";
    }

    static Cursor person(int onlineID) {
        Cursor person = Global.mydbPeople.getDataOnlineID(onlineID);
        // The cursor is moved to its first row so a test can read columns at once; on an empty
        // result it stays before the first row, and tests check getCount instead.
        person.moveToFirst();
        return person;
    }

    /** The server's id that convert.db holds for an offline id. */
    static int onlineID(int offlineID) {
        Cursor convert = Global.mydbConvert.getOnlineID(offlineID);
        convert.moveToFirst();
        return convert.getInt(convert.getColumnIndex("onlineID"));
    }

    /**
     * Finds the first line sent to the nav page that carries an attendeeID and returns that
     * number. If there is no such line, orElseThrow fails the test.
     */
    static int attendeeID(List<String> js) {
        String line = js.stream().filter(l -> l.contains("nav> commsHandler") && l.contains("attendeeID")).findFirst().orElseThrow();
        // The regex skips every character after attendeeID that is neither a digit nor a minus
        // sign, then captures the number. For example, \":-1} gives -1, so both local and server
        // ids parse.
        return Integer.parseInt(line.replaceAll(".*?attendeeID[^-\\d]+(-?\\d+).*", "$1"));
    }

    @Test
    public void addAttendeeOnlineKeepsTheServersID() throws Exception {
        int id = attendeeID(send("callHandler", "x", "comms_add_new_attendee_to_event~||~" + FAY));
        // A new attendee's id is above 5002, the highest lead id, which shows the server gave it a
        // fresh id.
        assertTrue(id > 5002);
        Cursor person = person(id);
        // In listData, index 1 holds the first name.
        assertEquals("Fay", new JSONArray(person.getString(person.getColumnIndex("listData"))).getString(1));
        assertEquals(0, Global.mydb.numberOfRows());
        assertTrue(sent(send("callHandler", "x", "comms_get_personal_info~||~{\"event_id\":\"100\",\"attendee_id\":\"" + id + "\"}"),
                "\\\"sampleCatalog\\\":[{\\\"sku\\\":\\\"S-100\\\"}]"));
    }

    @Test
    public void addAttendeeOfflineGetsALocalIDAndIsQueued() throws Exception {
        Start.network(false);
        // The first offline attendee gets local id -1.
        assertEquals(-1, attendeeID(send("callHandler", "x", "comms_add_new_attendee_to_event~||~" + FAY)));
        assertEquals(1, person(-1).getCount());
        // A convert.db row for -1 must exist so the id can be swapped for the server's once the
        // queue is sent.
        assertEquals(1, Global.mydbConvert.getOnlineID(-1).getCount());
        Cursor queued = Global.mydb.getFirstData();
        queued.moveToFirst();
        // The queued row carries the local id in param30 and the first name in param3.
        assertEquals("-1", queued.getString(queued.getColumnIndex("param30")));
        assertEquals("Fay", queued.getString(queued.getColumnIndex("param3")));
    }

    @Test
    public void summaryOnlineUpdatesThePerson() throws Exception {
        int id = attendeeID(send("callHandler", "x", "comms_add_new_attendee_to_event~||~" + FAY));
        send("callHandler", "x", summary(Integer.toString(id), "Head Buyer", ""));
        Cursor person = person(id);
        assertTrue(person.getString(person.getColumnIndex("detailData")).contains("Head Buyer"));
        assertEquals(0, Global.mydb.numberOfRows());
    }

    @Test
    public void summaryOfflineBuildsTheDetailFromTheEventsDemographics() throws Exception {
        int self = attendeeID(send("callHandler", "x", "comms_make_self_attendee~||~{}"));
        // The forceOffline task turns the app offline with the network still on, so the summary is
        // answered from people.db.
        send("coreHandler", "forceOffline", "{\"cTask\":\"forceOffline\"}");
        List<String> js = send("callHandler", "x", summary("5002", "Architect", ""));
        // The offline reply is built on the device, and its personal list starts with the event's
        // contact section header.
        assertTrue(sent(js, "comms_submit_attendee_summary~|~|~{\\\"personal\\\":[[0],[13],[\\\"Contact Information:\\\"],"));
        JSONArray personal = new JSONObject(person(5002).getString(5)).getJSONArray("personal");
        // Each demographic row is ["hblank", label, value, flag, flag]. Index 8 holds the title
        // just sent, index 7 a Suffix left empty, and index 22 the attendee's id.
        assertEquals("[\"hblank\",\"Title\",\"Architect\",1,0]", personal.getJSONArray(8).toString());
        assertEquals("[\"hblank\",\"Suffix\",\"\",0,0]", personal.getJSONArray(7).toString());
        assertEquals(5002, personal.getInt(22));
        assertEquals(1, Global.mydb.numberOfRows());
        // one that people.db doesn't hold answers too
        assertTrue(sent(send("callHandler", "x", summary(Integer.toString(self), "Buyer", "")), "comms_submit_attendee_summary~|~|~{"));
    }

    @Test
    public void queueSendsOldestFirstAndMapsOfflineIDs() throws Exception {
        Start.network(false);
        send("callHandler", "x", "comms_add_new_attendee_to_event~||~" + FAY);
        send("callHandler", "x", summary("-1", "Chief Architect", "Seattle"));
        assertEquals(2, Global.mydb.numberOfRows());

        Start.network(true);
        // Any comms call with the network on sends the queue; the event list call is used only for
        // that.
        send("callHandler", "x", "comms_get_event_list~||~{}");
        assertEquals(0, Global.mydb.numberOfRows());
        int online = onlineID(-1);
        assertTrue(online > 5002);
        // No person is left under -1 once the server's id takes its place.
        assertEquals(0, person(-1).getCount());

        // the summary reached the server under the attendee's new id; its fields that the new
        // attendee's answer holds were taken from that answer
        send("callHandler", "x", "comms_get_new_user_data_request~||~{\"attendee_id\":[" + online + "]}");
        // The server's answer is saved to a file named after the message, so reading that file
        // shows the queued summary reached the new id with its city.
        assertTrue(Core.readFromFile("comms_get_new_user_data_request", Global.appContext).contains("Seattle"));
    }
}
