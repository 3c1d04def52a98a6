/*
 * Drives MainActivity under Robolectric and checks the main repeater list: its empty texts, the
 * prompt when no location provider is on, search, the open-request filter, ordering by a typed or
 * a live position, and the quick check-in that stores a QSO. Each test starts from
 * TestApp.reset(), adds rows with TestApp.storeRepeaters() where it needs them, builds the
 * activity and reads rows back through TestApp.rows with view ids. The position is shared through
 * SG.getLocation and SG.setLocation, so the order of storing data, setting a position and building
 * the activity decides what the list shows. Dialog clicks post their work, so the main looper is
 * idled before results are checked.
 */
package com.calteto.reps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calteto.reps.data.QSOs;
import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RequestList;
import com.calteto.reps.data.RequestListItem;
import com.calteto.reps.data.UserDB;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        // Runs before every test; the first test expects an empty list, so nothing stored by an
        // earlier test may survive this call.
        TestApp.reset();
    }

    @Test
    public void startShowsTheEmptyTextAndAsksForLocationWithNoProvider() {
        // Both providers are switched off before the activity exists, because it checks for an
        // enabled provider while it starts.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // setup() takes the activity through create, start and resume, so the list fill and the
        // provider check have both run when it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView empty = activity.findViewById(R.id.tvEmptyMainMenu);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no repeaters stored, the empty view shows the fill text, not the text used when a
        // search matches nothing (checked in the search test).
        assertEquals(activity.getString(R.string.MainActivity_fillRepeaters_emptyText), empty.getText().toString());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.MainActivity_checkLocationProviderEnabled_message),
                shadowOf(dialog).getMessage().toString());
        // The positive button leads to the system location settings; its work is posted, so the
        // looper is idled before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void screenViewReachesTheTrackerLog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The screen-view hit is waited for with TestApp.until rather than checked once, and it
        // must name both the screen and the hit type.
        TestApp.until(() -> ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("screen=MainActivity") && log.msg.contains("screenview")));
    }

    /**
     * Only the callsign view is read per row; the later checks show that its text also carries the
     * distance, as in "DB0BLN, 2.0 km".
     */
    private static final int[] CALLSIGN = {R.id.tvRepeaterCallsign_repeater_item};

    private List<String> callsigns(MainActivity activity) {
        return TestApp.rows(activity.findViewById(R.id.lvView), CALLSIGN);
    }

    @Test
    public void searchNarrowsTheListByCallsignOrFrequency() {
        TestApp.storeRepeaters();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.main_action_search).getActionView();

        // setQuery with submit false filters as the text changes: "DB0" keeps the two DB0
        // callsigns, "1448" matches OE1XAA by frequency, the empty query brings back all three,
        // and "ZZ9" matches none.
        search.setQuery("DB0", false);
        assertEquals(Arrays.asList("DB0BLN", "DB0HH"), callsigns(activity));
        search.setQuery("1448", false);
        assertEquals(Arrays.asList("OE1XAA"), callsigns(activity));
        search.setQuery("", false);
        assertEquals(3, callsigns(activity).size());
        search.setQuery("ZZ9", false);
        assertEquals(0, callsigns(activity).size());
        TextView empty = activity.findViewById(R.id.tvEmptyMainMenu);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // A search with no match swaps in the filter empty text instead of the fill text.
        assertEquals(activity.getString(R.string.MainActivity_filterData_emptyText_text), empty.getText().toString());
    }

    @Test
    public void requestItemListsMyRepeatersWithOpenRequests() {
        TestApp.storeRepeaters();
        // A saved user alone does not show the request item, since no requests are stored yet.
        new UserDB(RuntimeEnvironment.getApplication()).save("DL1ABC", "1234", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.main_action_request).isVisible());

        RequestList requestList = new RequestList(RuntimeEnvironment.getApplication());
        requestList.open();
        // Two requests from different callsigns on different repeaters; once filtered, the list
        // shows DB0HH alone.
        requestList.insert(new RequestListItem(1, "2", "OE3XYZ", "2024-04-02 09:15:00", "Wrong data", "Tone", "", "0"));
        requestList.insert(new RequestListItem(2, "4", "DL1ABC", "2024-04-03 09:15:00", "Wrong data", "Tone", "", "0"));
        requestList.close();
        // A fresh menu is built because the item's visibility is only set inside
        // onCreateOptionsMenu.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        RoboMenuItem item = (RoboMenuItem) menu.findItem(R.id.main_action_request);
        assertTrue(item.isVisible());

        // The first click filters the list and swaps the icon to the cancel one; the second click
        // restores all three rows and the plain icon.
        item.click();
        assertEquals(Arrays.asList("DB0HH"), callsigns(activity));
        assertEquals(R.drawable.ic_action_request_cancel, shadowOf(item.getIcon()).getCreatedFromResId());
        item.click();
        assertEquals(3, callsigns(activity).size());
        assertEquals(R.drawable.ic_action_request, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    /**
     * Opens the QTH dialog from the menu and fills latitude, longitude and locator; the caller
     * presses the button, so an empty string leaves that field blank.
     */
    private AlertDialog qthDialog(MainActivity activity, String lat, String lng, String locator) {
        shadowOf(activity).clickMenuItem(R.id.main_action_qth);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etLatitude_qth)).setText(lat);
        ((EditText) dialog.findViewById(R.id.etLongitude_qth)).setText(lng);
        ((EditText) dialog.findViewById(R.id.etQTH_qth)).setText(locator);
        return dialog;
    }

    @Test
    public void positionByHandResortsTheListWithDistanceBearingAndLocator() {
        TestApp.storeRepeaters();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // A typed position near OE1XAA sets SG's location and stops live updates, shown by the
        // empty listener list.
        qthDialog(activity, "48.200", "16.370", "").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.2, SG.getLocation().getLatitude(), 1e-9);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        List<String> rows = TestApp.rows(activity.findViewById(R.id.lvView),
                R.id.tvRepeaterCallsign_repeater_item, R.id.tvLocation_repeater_item);
        // Under a kilometre the distance is printed in metres; the locator has upper-case field
        // letters and lower-case subsquare letters, followed by a bearing in whole degrees.
        assertTrue(rows.get(0), rows.get(0).matches("OE1XAA, \\d+ m \\| QTH: JN88ee\\s+bearing \\d+°"));
        // DB0HH, last of three, lies to the north-west, so its bearing falls between 300 and 399.
        assertTrue(rows.get(2), rows.get(2).matches("DB0HH, \\d+ km \\| QTH: JO43xn\\s+bearing 3[0-9][0-9]°"));

        // With the longitude left empty, the locator alone must give the position, which puts
        // DB0BLN first at 2.0 km.
        qthDialog(activity, "52.500", "", "JO62QM").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DB0BLN, 2.0 km", "DB0HH, 254 km", "OE1XAA, 524 km"), callsigns(activity));

        // "JO6" is too short to be a locator, so no position is taken, a toast is shown and the
        // activity listens for live fixes again.
        qthDialog(activity, "52.5", "13.4", "JO6").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.MainActivity_qthAlertDialog_alertDialog_setPositiveButton_Toast_Message_notsetcoordinates),
                ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Under a metre apart still sorts nearest first; a recycled row keeps no old place or arrow.
        Repeaters repeaters = new Repeaters(RuntimeEnvironment.getApplication());
        // 0.001 degrees of latitude is about 111 m and 0.000995 about 110 m, so these two differ
        // by under a metre; DB0NOQ has no coordinates and ends last.
        repeaters.save(TestApp.repeater(5, "DB0FAR", 144000, "52.501", "13.4", "DL1ABC"));
        repeaters.save(TestApp.repeater(6, "DB0NEA", 144100, "52.500995", "13.4", "DL1ABC"));
        repeaters.save(TestApp.repeater(7, "DB0NOQ", 144200, "", "", "DL1ABC"));
        qthDialog(activity, "52.500", "13.400", "").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = callsigns(activity);
        assertEquals(Arrays.asList("DB0NEA, 110 m", "DB0FAR, 111 m"), shown.subList(0, 2));
        ListView list = activity.findViewById(R.id.lvView);
        // A row built without a convertView for a placed repeater gets a direction arrow.
        View row = list.getAdapter().getView(1, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.ivDirection_repeater_item)).getDrawable());
        // Reusing that row for the last repeater, which has no coordinates, must clear both the
        // location text and the arrow.
        row = list.getAdapter().getView(shown.size() - 1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.tvLocation_repeater_item)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.ivDirection_repeater_item)).getDrawable());
    }

    @Test
    public void liveFixOver300MetresResortsTheList() {
        TestApp.storeRepeaters();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A first fix near OE1XAA puts it at the top.
        shadowOf(lm).simulateLocation(TestApp.at(48.2, 16.37));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OE1XAA", callsigns(activity).get(0).split(",")[0]);

        // 0.002 degrees of latitude is about 222 m, under 300 m, so the stored location stays at
        // 48.2.
        shadowOf(lm).simulateLocation(TestApp.at(48.202, 16.37));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.2, SG.getLocation().getLatitude(), 1e-9);

        // A fix hundreds of kilometres away replaces the location, and DB0HH moves to the top.
        shadowOf(lm).simulateLocation(TestApp.at(53.5, 10.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(53.5, SG.getLocation().getLatitude(), 1e-9);
        assertEquals("DB0HH", callsigns(activity).get(0).split(",")[0]);
    }

    @Test
    public void quickCheckInStoresAQsoForTheRow() {
        TestApp.storeRepeaters();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvView);
        // With no user saved and no position set, the check-in button stays INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.btnCheckin_repetear_item).getVisibility());

        new UserDB(RuntimeEnvironment.getApplication()).save("DL1ABC", "1234", "");
        SG.setLocation(TestApp.at(52.5, 13.4));
        // getView is called again with a null convertView so that the row reads the new user and
        // position.
        View button = list.getAdapter().getView(0, null, list).findViewById(R.id.btnCheckin_repetear_item);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar_qso_quick)).setRating(4);
        // The quick dialog's rating bar was set to 4 just above; the positive button stores the
        // QSO.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        QSOs qsos = new QSOs(RuntimeEnvironment.getApplication());
        qsos.open();
        Cursor c = qsos.getAll();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Columns 1, 2, 4, 5, 6, 8 and 9 hold repeater id 4, the own callsign, the two flags, the
        // rating 4 and the position set above.
        assertEquals("4|DL1ABC|true|false|4|52.5|13.4", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4) + "|"
                + c.getString(5) + "|" + c.getString(6) + "|" + c.getString(8) + "|" + c.getString(9));
        // The time has two-digit day, month and year fields, and an hour that may be padded with a
        // space instead of a zero.
        assertTrue(c.getString(3), c.getString(3).matches("\\d\\d-\\d\\d-\\d\\d [ \\d]\\d:\\d\\d:\\d\\d"));
        c.close();
        qsos.close();
    }
}
