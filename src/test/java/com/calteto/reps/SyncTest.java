/*
 * Robolectric tests that press MainActivity's refresh item and check the whole sync chain against
 * a Backend server. A fresh server is started for each test on a loopback port, and SG.sDomain
 * points the app at it. Each test resets the app's static SG state and builds a new MainActivity;
 * most then run firstRunChoosingGermany so that later refreshes have a chosen country. Assertions
 * compare the server's tables (through backend.table), the local tables (through data classes
 * built on the application context) and what the activity's list, dialogs and notifications show.
 */
package com.calteto.reps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import backend.Backend;

import com.calteto.reps.data.Countries;
import com.calteto.reps.data.JSONParser;
import com.calteto.reps.data.QSOLists;
import com.calteto.reps.data.QSOs;
import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RequestList;
import com.calteto.reps.data.Requests;
import com.calteto.reps.data.UserDB;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A new server for each test, loaded from its data file. Records added or pushed in one test
     * therefore never reach another, and tearDown stops it to free its port.
     */
    private Backend backend;
    private MainActivity activity;
    /**
     * The application the activity runs in, so data classes built on it see the tables the
     * activity wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // SG keeps its state in static fields, which outlive a test in the same JVM. Resetting
        // them, and setting SG.sDomain before the activity is built, keeps an earlier test's
        // location, filters or server address out of this one.
        TestApp.reset();
        backend = Backend.start();
        SG.sDomain = backend.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void refresh() throws InterruptedException {
        // The click starts the chain. until() then runs the main looper until the progress dialog
        // is hidden on two checks in a row, or fails after 20 s, so every step has settled before
        // the caller asserts.
        shadowOf(activity).clickMenuItem(R.id.main_action_refresh);
        TestApp.until(() -> !activity.progressDialog.isShowing());
    }

    /** First Refresh, then Germany chosen on the countries tab that it opens. */
    private void firstRunChoosingGermany() throws Exception {
        refresh();
        // Robolectric records the started intent rather than opening the screen, so the test
        // builds PresetsActivity from that intent itself. The extra SelectedTab 1 and the current
        // tab both mean the countries tab.
        Intent presets = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresetsActivity.class.getName(), presets.getComponent().getClassName());
        assertEquals(1, presets.getIntExtra("SelectedTab", -1));
        PresetsActivity screen = Robolectric.buildActivity(PresetsActivity.class, presets).setup().get();
        assertEquals(1, ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTab());
        ListView countries = screen.findViewById(R.id.lvViewCountries);
        assertEquals(2, countries.getAdapter().getCount());
        // The server sorts country names (Austria comes first, as the last test checks), so the
        // two rows always come in the same order.
        countries.getAdapter().getView(1, null, countries).performClick();
        screen.onClickSave(null);
        // Hands the presets screen's result back to MainActivity as if the screen had returned.
        shadowOf(activity).receiveResult(presets, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private List<String> shownRepeaters() {
        // Gives each row as "callsign | QSO count text", for example "DB0BLN | 1 (01-04-2024)".
        return TestApp.rows(activity.findViewById(R.id.lvView), R.id.tvRepeaterCallsign_repeater_item, R.id.tvsQSOCnt_repeater_item);
    }

    /**
     * Linear search that gives the first record whose key equals value, or null. A record lacking
     * the key makes getString throw instead of being skipped.
     */
    private static JSONObject find(JSONArray table, String key, String value) throws Exception {
        for (int i = 0; i < table.length(); i++) {
            if (table.getJSONObject(i).getString(key).equals(value)) return table.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void syncLoadsCountriesThenRepeatersAndPushesLocalChanges() throws Exception {
        firstRunChoosingGermany();
        assertEquals(2, new Countries(context).getCount());
        // Pushes need an account. The server answers every script except its three readers with an
        // error unless user and PIN match a user in its data file; this pair matches, and "0000"
        // in the next test does not.
        new UserDB(context).save("DL1ABC", "1234", "dl1abc@example.org");
        // This refresh has a country, so it loads repeaters. Each row shows the server's QSO count
        // and newest QSO date, day first.
        refresh();
        List<String> shown = shownRepeaters();
        assertEquals(3, shown.size());
        assertTrue(shown.toString(), shown.contains("DB0BLN | 1 (01-04-2024)"));

        ListView list = activity.findViewById(R.id.lvView);
        // Checking in on the first row and confirming the rating dialog queues a QSO locally,
        // which the next refresh pushes.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnCheckin_repetear_item).performClick();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app writes dates as dd-MM-yy with a space-padded hour, hence the two spaces. The
        // server turns this into "2026-12-12 09:05:00", as checked below.
        new Requests(context).insert("4", "DL1ABC", "12-12-26  9:05:00", "Wrong data", "Now on 145.650 MHz", "dl1abc@example.org");
        // Marks request 1 as processed locally so that the refresh pushes the flag.
        new RequestList(context).setIsProcessedByID(1, 1);
        refresh();

        // The server started with one QSO, so the check-in is the second.
        assertEquals(2, backend.table("qsos").length());
        assertEquals("DL1ABC", backend.table("qsos").getJSONObject(1).getString("callsign"));
        JSONObject request = find(backend.table("requests"), "repeaterid", "4");
        assertEquals("Now on 145.650 MHz", request.getString("additional"));
        assertEquals("2026-12-12 09:05:00", request.getString("dateinsert"));
        // The flag is stored as the form's text, hence "1" rather than a number.
        assertEquals("1", find(backend.table("requests"), "requestid", "1").getString("isProcessed"));
        // Pushed QSOs and requests leave the local queues once the server has them. The request
        // list, by contrast, is read back from the server with its new flag.
        QSOs qsos = new QSOs(context);
        qsos.open();
        assertEquals(0, qsos.getAll().getCount());
        qsos.close();
        Requests requests = new Requests(context);
        requests.open();
        assertEquals(0, requests.getAll().getCount());
        requests.close();
        assertEquals("1", new RequestList(context).getByID(1).sIsProcessed);
        assertTrue(shownRepeaters().toString(), shownRepeaters().contains("DB0MUC | 1 (01-01-1970)"));
        assertTrue(activity.itemReload.isEnabled());

        // The server lists only those requests whose repeater exists and was submitted by the
        // user. Once repeater 1 is deleted, request 1 therefore drops out of the local list on the
        // next refresh.
        RepeaterEditActivity edit = Robolectric.buildActivity(RepeaterEditActivity.class,
                new Intent(context, RepeaterEditActivity.class).putExtra("RepID", 1)).setup().get();
        edit.onClickDelete(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the local row to disappear, not just for the click, before refreshing.
        TestApp.until(() -> new Repeaters(context).getByID(1) == null);
        refresh();
        assertNull(new RequestList(context).getByID(1));
    }

    @Test
    public void wrongPinStopsTheChainWithTheServersMessage() throws Exception {
        firstRunChoosingGermany();
        // PIN 0000 matches no account, so the QSO push gets "Wrong callsign or PIN" and the chain
        // ends there. The dialog joins the QSO step's message with that text, no repeaters are
        // loaded, the server keeps its one QSO, and reload is enabled again.
        new UserDB(context).save("DL1ABC", "0000", "");
        new QSOs(context).insert("1", "DL1ABC", "12-12-26 10:00:00", "true", "false", "4.0", "0", "52.5", "13.4", "", "");
        refresh();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.MainActivity_qsos_setHandlerListener_onHandlePushDATA_AlertDialog_Message)
                + "Error : Wrong callsign or PIN", shadowOf(error).getMessage().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvView)).getCount());
        assertEquals(1, backend.table("qsos").length());
        assertTrue(activity.itemReload.isEnabled());
    }

    /**
     * Checks that the latest dialog names the given step and carries an error, and that reload can
     * be pressed again. The server's text after "Error : " is not compared.
     */
    private void refreshFailsWith(int message) throws InterruptedException {
        refresh();
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.startsWith(activity.getString(message) + "Error : "));
        assertTrue(activity.itemReload.isEnabled());
    }

    @Test
    public void aFailedStepShowsItsErrorAndKeepsWhatWasStored() throws Exception {
        // The server answers only under /apis/, so under this path every request fails. On a fresh
        // install the countries step is the one that reports it.
        SG.sDomain = backend.url().replace("/apis/", "/gone/");
        refreshFailsWith(R.string.MainActivity_countries_setHandlerListener_onHandleGetDATA_AlertDialog_Message);
        SG.sDomain = backend.url();
        firstRunChoosingGermany();
        refresh();

        // A QSO record missing most fields, which the server passes on as nulls, makes the
        // QSO-list step fail. The list stored by the previous refresh stays.
        backend.add("qsos", new JSONObject("{repeaterid: 2, callsign: 'OE3XYZ', dateinsert: '2026-12-02 10:00:00'}"));
        refreshFailsWith(R.string.MainActivity_qsolist_setHandlerListener_onHandleGetDATA_AlertDialog_Message);
        assertEquals("OE3XYZ", new QSOLists(context).getByID(1).sCallsign);

        new UserDB(context).save("DL1ABC", "1234", "");
        // With a QSO waiting and the server unreachable, the reported step is the push, and the
        // QSO stays queued.
        new QSOs(context).insert("1", "DL1ABC", "12-12-26 10:00:00", "true", "false", "4.0", "0", "52.5", "13.4", "", "");
        SG.sDomain = backend.url().replace("/apis/", "/gone/");
        refreshFailsWith(R.string.MainActivity_qsos_setHandlerListener_onHandlePushDATA_AlertDialog_Message);
        QSOs qsos = new QSOs(context);
        qsos.open();
        assertEquals(1, qsos.getAll().getCount());
        qsos.close();
        SG.sDomain = backend.url();

        // An incomplete request record likewise breaks the request-list step.
        backend.add("requests", new JSONObject("{repeaterid: 1, callsign: 'OE3XYZ', reason: 'Wrong data'}"));
        refreshFailsWith(R.string.MainActivity_requestlist_setHandlerListener_onHandleGetDATA_AlertDialog_Message);

        // An incomplete repeater record breaks the repeaters step, and the three repeaters stored
        // before it stay.
        backend.add("repeaters", new JSONObject("{RepID: 8, Repeater_Callsign: 'DB0NOF', Country: 'Germany', isActive: 1}"));
        refreshFailsWith(R.string.MainActivity_repeaters_setHandlerListener_onHandleGetDATA_AlertDialog_Message);
        assertEquals(3, new Repeaters(context).getCount());
    }

    @Test
    public void newRepeaterAndQsoSinceTheLastSyncAreNotified() throws Exception {
        firstRunChoosingGermany();
        // Two refreshes after the first run leave a finished sync behind, so only the records
        // added next should be notified.
        refresh();
        refresh();
        backend.add("repeaters", new JSONObject("{RepID: 7, DateInsert: '2026-12-01 10:00:00', Submitter_Callsign: 'OE3XYZ',"
                + " Repeater_Callsign: 'DB0NEW', Freq_KHz: 145775, Latitude: 51.0, Longitude: 13.7, Country: 'Germany',"
                + " Range_km: 10, isActive: 1, isduplex: 0, isdstar: 0, isecholink: 0, isdigi: 0, isaprs: 0, isbeacon: 0, isfusion: 0}"));
        backend.add("qsos", new JSONObject("{qsooid: 2, repeaterid: 2, callsign: 'OE3XYZ', dateinsert: '2026-12-02 10:00:00',"
                + " isheard: 1, istransmit: 0, readability: 4, audibility: 0, latitude: 53.5, longitude: 10.0, callsignto: '', note: ''}"));
        refresh();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // One notification is for repeater 7 and one for the new QSO on repeater 2.
        assertEquals(2, posted.size());
        Intent repeater = null, qso = null;
        for (Notification n : posted) {
            String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // The repeater notification opens its screen through its first action, while the QSO
            // notification opens its screen through its content intent.
            if (text.contains("DB0NEW")) repeater = shadowOf(n.actions[0].actionIntent).getSavedIntent();
            if (text.contains("OE3XYZ")) qso = shadowOf(n.contentIntent).getSavedIntent();
        }
        assertEquals(7, repeater.getIntExtra("RepID", 0));
        RepeaterViewActivity view = Robolectric.buildActivity(RepeaterViewActivity.class, repeater).setup().get();
        assertEquals("DB0NEW", ((TextView) view.findViewById(R.id.tvName)).getText().toString());
        view = Robolectric.buildActivity(RepeaterViewActivity.class, qso).setup().get();
        assertEquals("DB0HH", ((TextView) view.findViewById(R.id.tvName)).getText().toString());
        // The QSO notification opens repeater 2 on tab 1, its QSO list.
        assertEquals(1, ((TabHost) view.findViewById(android.R.id.tabhost)).getCurrentTab());
        // JO53am is the locator for 53.5, 10.0. Longitude 190 from -180 gives field J (190/20) and
        // square 5, with 0 left over, giving subsquare a. Latitude 143.5 from -90 gives field O
        // and square 3, with 0.5 left over × 24 = 12, giving subsquare m.
        assertEquals(Arrays.asList("Distance: 5.5 km (JO53am) "), TestApp.rows(view.findViewById(R.id.lvViewQSOs), R.id.tvDistance_qsoitem));
    }

    @Test
    public void formEncodingReachesTheServerAsTheCallerGaveIt() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        // The server keeps the last value of a repeated key, so the account check sees DL1ABC and
        // 1234 from the pairs below.
        params.add(new BasicNameValuePair("user", "OE3XYZ"));
        params.add(new BasicNameValuePair("pin", "wrong"));
        params.add(new BasicNameValuePair("user", URLEncoder.encode("DL1ABC", "UTF-8")));
        params.add(new BasicNameValuePair("pin", URLEncoder.encode("1234", "UTF-8")));
        params.add(new BasicNameValuePair("repeaterid", "5"));
        params.add(new BasicNameValuePair("callsign", "DL1ABC"));
        // The server form-decodes the body and then decodes reason, additional and contact once
        // more. It gets back the text given to URLEncoder only if JSONParser sends each value
        // exactly as given, escaped once for the form. For "Straße 7%" the caller passes
        // "Stra%C3%9Fe+7%25"; sent unescaped, the form decode would already leave a bare "%",
        // which the second decode rejects.
        params.add(new BasicNameValuePair("reason", URLEncoder.encode("Tone & offset = wrong", "UTF-8")));
        params.add(new BasicNameValuePair("additional", URLEncoder.encode("Straße 7%", "UTF-8")));
        // The server stores contact as JSON null only when its lookup of that field yields null,
        // so a null value must reach it as no value.
        params.add(new BasicNameValuePair("contact", null));
        JSONObject reply = new JSONParser().makeHttpRequest(SG.sDomain + "push_all_requests.php", "POST", params);
        assertEquals(1, reply.getInt("success"));
        JSONObject stored = find(backend.table("requests"), "repeaterid", "5");
        assertEquals("Tone & offset = wrong", stored.getString("reason"));
        assertEquals("Straße 7%", stored.getString("additional"));
        assertTrue(stored.isNull("contact"));

        // Reading countries needs no account, so this request sends an empty parameter list.
        reply = new JSONParser().makeHttpRequest(SG.sDomain + "get_all_countries.php", "GET", new ArrayList<>());
        assertEquals("Austria", reply.getJSONArray("countries").getJSONObject(0).getString("Country"));
    }
}
