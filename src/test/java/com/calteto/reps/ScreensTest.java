/*
 * Walks the app's secondary screens under Robolectric, reaching each one as a user would, from
 * MainActivity or RepeaterViewActivity, and checks what it stores locally or pushes to a server.
 * Every test starts from TestApp.reset() and TestApp.storeRepeaters(). The helper open() checks
 * that the intent captured from the previous screen targets the expected class and builds that
 * class from it, so the navigation is tested too. Results travel back when the child's result
 * intent is handed to receiveResult on the parent. The two pushing tests start a Backend, point
 * SG.sDomain at it, wait with TestApp.until and stop the backend in finally.
 */
package com.calteto.reps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import backend.Backend;

import com.calteto.reps.data.Countries;
import com.calteto.reps.data.QSOLists;
import com.calteto.reps.data.QSOListsItem;
import com.calteto.reps.data.QSOs;
import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RequestList;
import com.calteto.reps.data.RequestListItem;
import com.calteto.reps.data.Requests;
import com.calteto.reps.data.SettingsDB;
import com.calteto.reps.data.UserDB;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The application context, so UserDB, Repeaters and the other helpers built here read the same
     * data as the activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.storeRepeaters();
    }

    /**
     * Fails if the intent targets another class, then builds and resumes the screen from that same
     * intent so its extras reach it.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Appends one character at a time, so typing adds to what is already in the field: "SP5" then
     * "X" gives "SP5X".
     */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // Idles first, because dialogs raised by a click may be posted rather than shown at once.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The repeater's screen as a tap on its row in the main list opens it. */
    private RepeaterViewActivity details(String callsign) {
        // A fresh MainActivity on every call, so its rows reflect whatever the test stored
        // beforehand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvView);
        // Rows are scanned until one begins with the callsign, since the row text also carries the
        // distance; a callsign with no row runs past the last one and get throws.
        int row = 0;
        while (!TestApp.rows(list, R.id.tvRepeaterCallsign_repeater_item).get(row).startsWith(callsign)) row++;
        // The row index serves as both position and id, as the list would pass them on a tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return open(RepeaterViewActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        EditText callsign = screen.findViewById(R.id.etCallsign_auth_activity);
        EditText pin = screen.findViewById(R.id.etPin_auth_activity);
        // "SP5" with no PIN is refused with the first message, and no callsign is stored.
        type(callsign, "SP5");
        screen.onSaveClick(null);
        assertEquals(screen.getString(R.string.authentification_activity_onSaveClick_AlertDialog_Message),
                shadowOf(latestDialog()).getMessage().toString());
        assertNull(new UserDB(context).getCallsign());

        // Appending "X" makes "SP5X"; together with a PIN and an email this save is accepted and
        // the screen finishes.
        type(callsign, "X");
        pin.setText("1234");
        ((EditText) screen.findViewById(R.id.etEmail_auth_activity)).setText("dl1abc@example.org");
        // Each press toggles the PIN between shown as plain text and masked.
        screen.findViewById(R.id.btnVisiblePassword_auth_activity).performClick();
        assertTrue(pin.getTransformationMethod() instanceof SingleLineTransformationMethod);
        screen.findViewById(R.id.btnVisiblePassword_auth_activity).performClick();
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        screen.onSaveClick(null);
        assertTrue(screen.isFinishing());

        // A new instance must load the three values saved above.
        screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertEquals("SP5X|1234|dl1abc@example.org", text(screen, R.id.etCallsign_auth_activity) + "|"
                + text(screen, R.id.etPin_auth_activity) + "|" + text(screen, R.id.etEmail_auth_activity));

        // Appending to the loaded "SP5X" gives "SP5XYZQ"; a changed callsign raises a second
        // question, and even its negative button lets the save go through, as the stored value
        // shows.
        type(screen.findViewById(R.id.etCallsign_auth_activity), "YZQ");
        screen.onSaveClick(null);
        AlertDialog ask = latestDialog();
        assertEquals(screen.getString(R.string.authentification_activity_onSaveClick_AlertDialog_Message1),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SP5XYZQ", new UserDB(context).getCallsign());
    }

    @Test
    public void presetsAreSavedAndFilterTheList() {
        // Insert order fixes the list rows: Austria at 0 and Germany at 1.
        Countries countries = new Countries(context);
        countries.open();
        countries.insert("Austria");
        countries.insert("Germany");
        countries.close();
        Repeaters repeaters = new Repeaters(context);
        // Repeater 2 becomes an Echolink one and repeater 1 a Fusion one, so the preset flags used
        // later can pick between them.
        com.calteto.reps.data.RepeatersItem echolink70cm = repeaters.getByID(2), fusion2m = repeaters.getByID(1);
        echolink70cm.sISEcholink = "1";
        fusion2m.sISFusion = "1";
        repeaters.save(echolink70cm);
        repeaters.save(fusion2m);
        // The position is set before MainActivity is built, so distances and the radius can be
        // applied.
        SG.setLocation(TestApp.at(52.5, 13.4));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_presets);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PresetsActivity screen = open(PresetsActivity.class, intent);
        ((EditText) screen.findViewById(R.id.etRadius_presets)).setText("300");
        // Radius 300, active, 2m ticked, the Germany row ticked and 70cm ticked, then saved.
        screen.findViewById(R.id.cbIsActive).performClick();
        screen.findViewById(R.id.ctv2m).performClick();
        ListView list = screen.findViewById(R.id.lvViewCountries);
        list.getAdapter().getView(1, null, list).performClick();
        screen.findViewById(R.id.ctv70cm).performClick();
        screen.onClickSave(null);
        // The preset result is handed back by hand; the refiltered list keeps DB0BLN and DB0HH and
        // drops OE1XAA.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList("DB0BLN, 2.2 km", "DB0HH, 256 km"), TestApp.rows(main.findViewById(R.id.lvView),
                R.id.tvRepeaterCallsign_repeater_item));
        // Chosen countries are stored as a quoted list of names.
        assertEquals("'Germany'", new SettingsDB(context).getCountries());

        screen = Robolectric.buildActivity(PresetsActivity.class).setup().get();
        // The radius comes back as "300.0", so it is stored as a number, not as the typed text.
        assertEquals("300.0", text(screen, R.id.etRadius_presets));
        assertTrue(((CheckedTextView) screen.findViewById(R.id.cbIsActive)).isChecked());
        assertTrue(((CheckedTextView) screen.findViewById(R.id.ctv2m)).isChecked());
        assertFalse(((CheckedTextView) screen.findViewById(R.id.ctv6m)).isChecked());
        list = screen.findViewById(R.id.lvViewCountries);
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());

        ((EditText) screen.findViewById(R.id.etRadius_presets)).setText("12,5");
        // The radius "12,5" uses a comma and is saved as 0; with Echolink and Fusion ticked and
        // 70cm unticked, only DB0BLN, the 2m Fusion repeater, is left.
        screen.findViewById(R.id.ctvIsEcholink).performClick();
        screen.findViewById(R.id.ctvIsFusion).performClick();
        screen.findViewById(R.id.ctv70cm).performClick();
        screen.onClickSave(null);
        assertEquals(0.0, new SettingsDB(context).getRadius(), 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("DB0BLN, 2.2 km"), TestApp.rows(main.findViewById(R.id.lvView), R.id.tvRepeaterCallsign_repeater_item));
    }

    @Test
    public void detailsShowTheRepeaterAndItsQsos() {
        Repeaters repeaters = new Repeaters(context);
        // Repeater 3 is owned by OE3XYZ, not the saved user, so its screen offers Request instead
        // of Edit.
        repeaters.save(TestApp.repeater(3, "DB0MUC", 29620, "48.137", "11.575", "OE3XYZ"));
        com.calteto.reps.data.RepeatersItem item = repeaters.getByID(3);
        // These fields feed the type line, the check-in count, the last check-in date and the
        // place.
        item.sISEcholink = "1";
        item.sEcholink_Num = "123456";
        item.sLocation = "Munich";
        item.sQSOCnt = "1";
        item.sLastdatechk = "2024-04-01 18:30:00";
        repeaters.save(item);
        QSOLists qsoLists = new QSOLists(context);
        qsoLists.open();
        // A QSO on repeater 3 from OE3XYZ to DL1ABC, both heard and transmitted, made at 48.2,
        // 11.6.
        qsoLists.insert(new QSOListsItem(9, "3", "OE3XYZ", "2024-04-01 18:30:00", "1", "1", "5", "0", "48.2", "11.6", "DL1ABC", "Loud"));
        qsoLists.close();
        new UserDB(context).save("DL1ABC", "1234", "");
        // User and position are set before the details open, so distance and bearing can be shown.
        SG.setLocation(TestApp.at(52.5, 13.4));

        RepeaterViewActivity screen = details("DB0MUC");
        // The screen opens on its first tab.
        assertEquals(0, ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTab());
        // The JVM's DecimalFormat prints the significant-digit pattern's '@' that Android's ICU reads.
        assertEquals("DB0MUC|@OE3XYZ|29620 kHz|(-600) duplex|CTCSS 67.00 Hz|Range: 40 km|1|(01-04-2024)|Munich (Germany)"
                        + "|Echolink: DB0MUC, node 123456",
                String.join("|", text(screen, R.id.tvName), text(screen, R.id.tvAddedBy), text(screen, R.id.tvFreq).replace("@", ""),
                        text(screen, R.id.tvOffset), text(screen, R.id.tvTone), text(screen, R.id.tvDistance),
                        text(screen, R.id.tvCheckins), text(screen, R.id.tvLastCheckin), text(screen, R.id.tvPlace),
                        text(screen, R.id.tvTypeOfRepeater)));
        // The locator matches RepsLocation.toMaidenhead: longitude + 180 = 191.575 gives J, 5 and
        // s (1.575 × 12 = 18.9), and latitude + 90 = 138.137 gives N, 8 and d (0.137 × 24 =
        // 3.288).
        assertEquals("Lat: 48.137 Long: 11.575\nQTH: JN58sd \nBearing: 196\u00B0", text(screen, R.id.tvLocation));
        assertEquals("Request", text(screen, R.id.btnEditRequest));
        assertEquals(View.GONE, screen.findViewById(R.id.btnInfo).getVisibility());
        ListView qsos = screen.findViewById(R.id.lvViewQSOs);
        // The QSO's locator JN58te follows the same steps: 191.6 gives J, 5 and t (1.6 × 12 =
        // 19.2), and 138.2 gives N, 8 and e (0.2 × 24 = 4.8).
        assertEquals(Arrays.asList("OE3XYZ |  =>DL1ABC | Heard and transmitted | Distance: 7.2 km (JN58te) "),
                TestApp.rows(qsos, R.id.tvCallsign_qsoitem, R.id.tvCallsignTo_qsoitem, R.id.tvIsHeardTransmit_qsoitem,
                        R.id.tvDistance_qsoitem));

        // DB0BLN belongs to the saved user, so the button reads Edit and the requests button is
        // shown.
        screen = details("DB0BLN");
        assertEquals("Edit", text(screen, R.id.btnEditRequest));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnInfo).getVisibility());
    }

    @Test
    public void checkStoresAQsoAndRefusesAnIncompleteOne() {
        new UserDB(context).save("DL1ABC", "1234", "");
        RepeaterViewActivity details = details("OE1XAA");
        // The check button opens the QSO form for this repeater.
        details.onClickCheck(null);
        QSOActivity screen = open(QSOActivity.class, shadowOf(details).getNextStartedActivity());
        screen.findViewById(R.id.ctvQ4).performClick();
        // Only quality 4 is ticked, with neither heard nor transmitted, so the first message is
        // shown and the form stays open.
        screen.onClickSubmit(null);
        assertEquals(screen.getString(R.string.QSOActivity_onClickSubmit_AlertDialog_Message),
                shadowOf(latestDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.cbIsHeard).performClick();
        EditText callsignTo = screen.findViewById(R.id.etCallsignTo_qso_activity);
        // The seven-character "SP5XYZQ" is refused with the second message, while "SP5X" below is
        // accepted.
        type(callsignTo, "SP5XYZQ");
        screen.onClickSubmit(null);
        assertEquals(screen.getString(R.string.QSOActivity_onClickSubmit_AlertDialog_Message1),
                shadowOf(latestDialog()).getMessage().toString());
        // The field is cleared first, because type only appends.
        callsignTo.setText("");
        type(callsignTo, "SP5X");
        ((EditText) screen.findViewById(R.id.etNote_qso_activity)).setText("Weak");
        screen.onClickSubmit(null);
        assertTrue(screen.isFinishing());
        QSOs qsos = new QSOs(context);
        qsos.open();
        Cursor c = qsos.getAll();
        c.moveToFirst();
        // Columns 10 and 11 hold the callsign worked and the note.
        assertEquals("4|DL1ABC|true|false|4|SP5X|Weak", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4)
                + "|" + c.getString(5) + "|" + c.getString(6) + "|" + c.getString(10) + "|" + c.getString(11));
        c.close();
        qsos.close();
    }

    @Test
    public void changeRequestIsStoredOnlyWithEnoughDetails() {
        new UserDB(context).save("DL1ABC", "1234", "dl1abc@example.org");
        RepeaterViewActivity details = details("OE1XAA");
        details.onClickEditRequest(null);
        RequestActivity screen = open(RequestActivity.class, shadowOf(details).getNextStartedActivity());
        EditText additional = screen.findViewById(R.id.etAdditional);
        additional.setText("Tone");
        // With the reason spinner at its first entry, submit is refused and the extra-details
        // field is painted red.
        screen.onClickSubmit(null);
        assertEquals(Color.RED, ((ColorDrawable) additional.getBackground()).getColor());
        assertFalse(screen.isFinishing());

        ((Spinner) screen.findViewById(R.id.spReason)).setSelection(1);
        // Entry 1 of the spinner is stored as "Repeater is off the air", as the check below shows.
        additional.setText("Silent since May");
        screen.onClickSubmit(null);
        assertTrue(screen.isFinishing());
        Requests requests = new Requests(context);
        requests.open();
        Cursor c = requests.getAll();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored row carries the repeater id, the user's callsign, the reason, the details and
        // the email saved with the user.
        assertEquals("4|DL1ABC|Repeater is off the air|Silent since May|dl1abc@example.org", c.getString(1) + "|"
                + c.getString(2) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6));
        c.close();
        requests.close();
    }

    @Test
    public void requestsOnMyRepeaterAreTickedAndReportedBack() {
        new UserDB(context).save("DL1ABC", "1234", "");
        RequestList requestList = new RequestList(context);
        requestList.open();
        // Requests on repeaters 1 and 2; DB0BLN's list below shows only the one on repeater 1.
        requestList.insert(new RequestListItem(1, "1", "OE3XYZ", "2024-04-02 09:15:00", "Wrong data", "Tone is 71.9", "oe3xyz@example.org", "0"));
        requestList.insert(new RequestListItem(2, "2", "OE3XYZ", "2024-04-03 09:15:00", "Wrong data", "Other one", "", "0"));
        requestList.close();
        RepeaterViewActivity details = details("DB0BLN");
        details.onClickInfo(null);
        Intent intent = shadowOf(details).getNextStartedActivity();
        RequestListActivity screen = open(RequestListActivity.class, intent);
        ListView list = screen.findViewById(R.id.lvViewRequestList);
        assertEquals(Arrays.asList("OE3XYZ | Wrong data | Tone is 71.9"), TestApp.rows(list,
                R.id.tvCallsign_request_item, R.id.tvReason_request_item, R.id.tvAdditional_request_item));
        // Ticking writes through at once: request 1 reads "1" before the screen is left, and
        // request 2 stays "0".
        list.getAdapter().getView(0, null, list).findViewById(R.id.ctvIsProcessed_request_item).performClick();
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ctvIsProcessed_request_item)).isChecked());
        assertEquals("1", new RequestList(context).getByID(1).sIsProcessed);
        assertEquals("0", new RequestList(context).getByID(2).sIsProcessed);

        screen.onBackPressed();
        // The list's result is handed back to the details screen, which then reports
        // isChangedRequests on its own back press.
        shadowOf(details).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        details.onBackPressed();
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("isChangedRequests", false));
    }

    private void waitForPush(RepeaterEditActivity screen) throws InterruptedException {
        // A push ends either with the screen finishing on success or with the progress dialog
        // closed and an error dialog shown.
        TestApp.until(() -> screen.isFinishing() || !screen.progressDialog.isShowing());
    }

    @Test
    public void addRepeaterChecksTheFormAndPushesIt() throws Exception {
        Backend backend = Backend.start();
        SG.sDomain = backend.url();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Without a saved user, adding a repeater is refused with a message.
            shadowOf(main).clickMenuItem(R.id.main_action_add_repeater);
            assertEquals(main.getString(R.string.MainActivity_lonOptionsItemSelected_AlertDialog_Message),
                    shadowOf(latestDialog()).getMessage().toString());
            new UserDB(context).save("DL1ABC", "1234", "dl1abc@example.org");
            shadowOf(main).clickMenuItem(R.id.main_action_add_repeater);
            RepeaterEditActivity screen = open(RepeaterEditActivity.class, shadowOf(main).getNextStartedActivity());
            assertEquals("DL1ABC", text(screen, R.id.etSubmitterCallsign));
            ((EditText) screen.findViewById(R.id.etRepeaterCallsign)).setText("DB0NEW");
            ((EditText) screen.findViewById(R.id.etFreq_KHz)).setText("145775");
            // Callsign and frequency alone are not enough to save.
            screen.onClickSave(null);
            assertEquals(screen.getString(R.string.RepeaterEditActivity_onClickSave_AlertDialog_Message),
                    shadowOf(latestDialog()).getMessage().toString());

            ((EditText) screen.findViewById(R.id.etQTH)).setText("JO61uc");
            // The locator fills in its subsquare centre, as RepsLocation(String) computes:
            // longitude 180 + 12 + 20 × 2/24 + 1/24 − 180 = 13.708333, latitude 140 + 1 + 2/24 +
            // 0.5/24 − 90 = 51.104168.
            assertEquals("51.104168|13.708333", text(screen, R.id.etLatitude) + "|" + text(screen, R.id.etLongitude));
            ((EditText) screen.findViewById(R.id.etLatitude)).setText("51.05");
            // Typing a latitude recomputes the locator: 51.05 + 90 = 141.05 keeps O and 1, and
            // 0.05 × 24 = 1.2 gives b.
            assertEquals("JO61ub", text(screen, R.id.etQTH));
            Spinner tone = screen.findViewById(R.id.spTone);
            // The DCS option fills the tone list with codes; switching back to CTCSS shows tones
            // again, and entry 3 is the one pushed as 74.40.
            screen.findViewById(R.id.ctvRadioDCTS).performClick();
            assertEquals("D023N", tone.getAdapter().getItem(0));
            screen.findViewById(R.id.ctvRadioCTCS).performClick();
            assertEquals(View.VISIBLE, tone.getVisibility());
            tone.setSelection(3);
            // Rewriting the path so it misses the backend's API makes this push fail: the error
            // dialog starts with "Error : " and the screen stays open.
            SG.sDomain = backend.url().replace("/apis/", "/gone/");
            screen.onClickSave(null);
            waitForPush(screen);
            assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(
                    screen.getString(R.string.RepeaterEditActivity_repeaters_setHandlerListener_onHandlePushDATA_AlertDailog_Message) + "Error : "));
            assertFalse(screen.isFinishing());
            // The right url is restored, so the second save succeeds and the screen finishes.
            SG.sDomain = backend.url();
            screen.onClickSave(null);
            waitForPush(screen);
            assertTrue(screen.isFinishing());

            JSONArray repeaters = backend.table("repeaters");
            // The new repeater is the last of seven rows, with the latitude typed by hand and the
            // locator derived from it.
            assertEquals(7, repeaters.length());
            assertEquals("DB0NEW|145775.0|51.05|74.40|DL1ABC|JO61ub", String.join("|",
                    repeaters.getJSONObject(6).getString("Repeater_Callsign"), repeaters.getJSONObject(6).getString("Freq_KHz"),
                    repeaters.getJSONObject(6).getString("Latitude"), repeaters.getJSONObject(6).getString("PL_Tone"),
                    repeaters.getJSONObject(6).getString("Submitter_Callsign"), repeaters.getJSONObject(6).getString("QTH")));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void editAndDeleteMyRepeaterReachTheServer() throws Exception {
        Backend backend = Backend.start();
        SG.sDomain = backend.url();
        try {
            new UserDB(context).save("DL1ABC", "1234", "");
            RepeaterViewActivity details = details("DB0BLN");
            details.onClickEditRequest(null);
            RepeaterEditActivity screen = open(RepeaterEditActivity.class, shadowOf(details).getNextStartedActivity());
            // The stored repeater has no locator, so that field is empty, and its tone selects
            // 67.00 with CTCSS ticked.
            assertEquals("DB0BLN|145600.0|52.52|13.405||67.00", String.join("|", text(screen, R.id.etRepeaterCallsign),
                    text(screen, R.id.etFreq_KHz), text(screen, R.id.etLatitude), text(screen, R.id.etLongitude),
                    text(screen, R.id.etQTH), String.valueOf(((Spinner) screen.findViewById(R.id.spTone)).getSelectedItem())));
            assertTrue(((CheckedTextView) screen.findViewById(R.id.ctvRadioCTCS)).isChecked());
            ((EditText) screen.findViewById(R.id.etNote_repeater_edit)).setText("New antenna");
            screen.onClickSave(null);
            waitForPush(screen);
            // A successful edit returns isChanged, and the new note reaches the server's first
            // row.
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isChanged", false));
            assertEquals("New antenna", backend.table("repeaters").getJSONObject(0).getString("Note"));

            Repeaters local = new Repeaters(context);
            com.calteto.reps.data.RepeatersItem noOffset = local.getByID(2);
            // Repeater 2 gets no offset and a tone of 1750, which is not in the list; the editor
            // still opens with 67.00 selected.
            noOffset.sOffset_Hz = "";
            noOffset.sPL_Tone = "1750";
            local.save(noOffset);
            details = details("DB0HH");
            details.onClickEditRequest(null);
            screen = open(RepeaterEditActivity.class, shadowOf(details).getNextStartedActivity());
            assertEquals("67.00", ((Spinner) screen.findViewById(R.id.spTone)).getSelectedItem());
            screen.onClickDelete(null);
            // Confirming the delete removes the row locally, which is waited for, and on the
            // server, which drops to five rows with no RepID 2.
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.until(() -> new Repeaters(context).getByID(2) == null);
            JSONArray repeaters = backend.table("repeaters");
            assertEquals(5, repeaters.length());
            for (int i = 0; i < repeaters.length(); i++) assertFalse(repeaters.getJSONObject(i).getInt("RepID") == 2);
        } finally {
            backend.stop();
        }
    }
}
