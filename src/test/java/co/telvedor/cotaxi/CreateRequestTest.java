/*
 * Drives FragmentCreateRequest inside MainActivity the way a rider would: picking addresses from
 * suggestions, cycling the passenger count, choosing a time option or a calendar day and time, and
 * answering the description dialog. It then checks the saved Requests and MyRides rows, the
 * reminder alarm and the dialogs that follow. openCreateRequest must run first, because it sets
 * the main, create and map fields that pick, pickCustomTime and the assertions use. Geocoder is
 * replaced by DeviceGeocoder: positions resolve to the nearest known place and names to nothing,
 * so address lookups go through the Places details service.
 */
package co.telvedor.cotaxi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Without this shadow, a geocoder lookup would wait for a service that never answers.
 */
@Config(shadows = DeviceGeocoder.class)
public class CreateRequestTest extends AppTestBase {

    MainActivity main;
    FragmentCreateRequest create;
    GoogleMap map;

    /**
     * Globals keeps the chosen start and destination in static fields, so each test starts from
     * empty places rather than an earlier test's picks.
     */
    @Before
    public void freshProcess() {
        Globals.startPlace = new Place();
        Globals.destinationPlace = new Place();
    }

    private void openCreateRequest() {
        // Window focus is reported as it would be for a shown activity before the fragment is
        // opened.
        openCreateRequest(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));
    }

    private void openCreateRequest(ActivityController<MainActivity> controller) {
        main = controller.get();
        main.selectItem(2);
        // Running the main looper commits the fragment transaction started by selectItem, so
        // findFragmentById can return the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        create = (FragmentCreateRequest) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The markers and route polylines that the tests count are read from this map.
        map = ((SupportMapFragment) create.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Types into an address field and taps the first suggestion. Robolectric's windows stay GONE,
     * so the suggestion list that would open by itself is opened here.
     */
    private static void pick(AutoCompleteTextView field, String typed) {
        field.requestFocus();
        field.setText(typed);
        // Suggestions are filtered off the main thread, so the adapter fills only after a while.
        waitUntil("suggestions for " + typed, () -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // Clicking position 0 selects the first suggestion, as a tap on it would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Work posted by the selection, such as resolving the place and moving the map, runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog answerDescription(int button, String text) {
        // The description dialog is posted by the post button's click, so the looper must run
        // before it can be found.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog description = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) description.findViewById(R.id.descriptionField)).setText(text);
        description.getButton(button).performClick();
        // The dialog is returned so callers can wait until a newer dialog, such as the progress or
        // success dialog, replaces it.
        return description;
    }

    /** The calendar button, a tap on the day so many days from today, Next, then the time picker's OK. */
    private void pickCustomTime(int daysFromToday, int hour, int minute) {
        create.calendarLogo.performClick();
        View popup = FragmentCreateRequest.calendarViewPopUp.getContentView();
        CalendarView calendar = (CalendarView) popup.findViewById(R.id.calendar);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        // The date change listener is read from the CalendarView's delegate and called directly in
        // place of a tap on a day.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Done opens a TimePickerDialog, which then becomes the latest dialog.
        popup.findViewById(R.id.done_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postingSavesTheRequestAndItsMyRidesRowAndSetsTheReminder() throws Exception {
        // The logged-in rider is later used to filter Requests and MyRides by CreatedBy.
        ParseUser rider = logIn(profile("Ana", "Popa"));
        openCreateRequest();

        pick(create.startAddressACTV, "Piata Uni");
        pick(create.destinationAddressACTV, "Gara de");
        assertEquals("Piata Unirii, Bucuresti, Romania", create.startAddressACTV.getText().toString());
        // One marker for the start and one for the destination.
        assertEquals(2, map.getMarkers().size());
        // The route polyline is drawn only after an asynchronous directions answer.
        waitUntil("the route", () -> map.getPolylines().size() == 1);

        // One tap moves the count to 4, which is the Passengers_Needed value checked below; the
        // other test shows the cycle 4, 1, 2, 3.
        create.view.findViewById(R.id.passangersLayout).performClick();
        // Position 2 is the "30 minutes" option, so the departure should be the post time plus 30
        // × 60000 = 1,800,000 ms.
        create.timeSpinner.setSelection(2);

        create.postRequest.performClick();
        // The negative button discards the dialog; the single row found below shows that nothing
        // was saved by it.
        answerDescription(DialogInterface.BUTTON_NEGATIVE, "never posted");
        create.postRequest.performClick();
        // nanoTime makes the description unique to this run.
        String description = "Ride to the station " + System.nanoTime();
        AlertDialog done = answerDescription(DialogInterface.BUTTON_POSITIVE, description);
        // Taken just after the positive click, so the saved departure must lie within 5 s of
        // posted + 1,800,000.
        long posted = System.currentTimeMillis();
        // The save is asynchronous; a different latest dialog means the flow has moved past the
        // description dialog.
        waitUntil("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != done);

        List<ParseObject> requests = ParseQuery.getQuery("Requests").whereEqualTo("CreatedBy", rider).find();
        assertEquals(1, requests.size());
        ParseObject request = requests.get(0);
        assertEquals("[\"Piata Unirii, Bucuresti, Romania\"]", request.getJSONArray("Departure").toString());
        // Coordinates are stored as "lat,lng" strings with four decimals inside a one-element JSON
        // array.
        assertEquals("[\"44.4268,26.1025\"]", request.getJSONArray("Departure_Coordonates").toString());
        assertEquals("[\"44.4467,26.0743\"]", request.getJSONArray("Arrival_Coordonates").toString());
        assertEquals(description, request.getJSONArray("Description").getString(0));
        assertEquals(4, request.getInt("Passengers_Needed"));
        assertEquals(0, request.getInt("Seats_Taken"));
        assertEquals("30 minutes", request.getString("Time_Option_Chosen"));
        long departure = request.getDate("Time_of_Departure").getTime();
        assertTrue(Math.abs(departure - (posted + 30 * 60000)) < 5000);
        // The MyRides row, linking the request to its creator as a joined rider, is saved
        // separately and may arrive after the success dialog.
        waitUntil("the MyRides row", () -> ParseQuery.getQuery("MyRides").whereEqualTo("Request", request)
                .whereEqualTo("Joined", rider).whereEqualTo("CreatedBy", rider).count() == 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // The reminder fires at the departure time, within the same 5 s tolerance.
        assertTrue(Math.abs(reminder.triggerAtTime - departure) < 5000);
        Intent fired = shadowOf(reminder.operation).getSavedIntent();
        assertEquals(NotificationsLocalCallTaxi.class.getName(), fired.getComponent().getClassName());
        // The alarm's PendingIntent targets NotificationsLocalCallTaxi and carries the request's
        // objectId inside the NotificationBundle extra.
        assertEquals(request.getObjectId(), fired.getBundleExtra("NotificationBundle").getString("RequestObjectId"));

        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.successful_post_text), shadowOf(success).getMessage());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the success dialog returns the container to FragmentHome.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentHome);

        openCreateRequest();
        pick(create.startAddressACTV, "Piata Vic");
        pick(create.destinationAddressACTV, "Parcul");
        create.postRequest.performClick();
        // The neutral button posts without a description; the third test shows that even typed
        // text is then dropped.
        AlertDialog second = answerDescription(DialogInterface.BUTTON_NEUTRAL, "");
        // ProgressDialog is itself an AlertDialog, so while the save runs it is the latest dialog
        // and must be skipped.
        waitUntil("the second success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != second
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ParseObject later = ParseQuery.getQuery("Requests").whereEqualTo("CreatedBy", rider).orderByDescending("createdAt").getFirst();
        // After the second post, the next scheduled alarm carries the newer request's id.
        assertEquals(later.getObjectId(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getBundleExtra("NotificationBundle").getString("RequestObjectId"));
    }

    @Test
    public void incompleteFieldsAndALoggedOutRiderAreStoppedBeforePosting() throws Exception {
        ParseUser.logOut();
        // The controller is kept so MainActivity can be paused, stopped and restarted around the
        // login activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        openCreateRequest(controller);

        create.view.findViewById(R.id.start_address_layout).performLongClick();
        // No device location is set in this test, so asking for the automatic start only shows
        // this toast.
        assertEquals(main.getString(R.string.error_location_not_available), ShadowToast.getTextOfLatestToast());
        for (int passengers : new int[] {4, 1, 2, 3}) {
            create.view.findViewById(R.id.passangersLayout).performClick();
            assertEquals(passengers, create.passengersNumber);
            // Each count shows the bitmap at index count - 1; for example, 4 maps to
            // passangersImages[3].
            assertSame(create.passangersImages[passengers - 1], ((BitmapDrawable) create.passangersImage.getDrawable()).getBitmap());
        }

        PopupWindow earlier = FragmentCreateRequest.calendarViewPopUp;
        create.timeSpinner.setSelection(create.timeSpinner.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the last spinner item, the custom time, builds a new calendar popup and shows
        // it; comparing against the earlier one proves it is new.
        assertTrue(FragmentCreateRequest.calendarViewPopUp != earlier && FragmentCreateRequest.calendarViewPopUp.isShowing());
        FragmentCreateRequest.calendarViewPopUp.getContentView().findViewById(R.id.close_button).performClick();
        assertFalse(FragmentCreateRequest.calendarViewPopUp.isShowing());

        create.postRequest.performClick();
        // Departure is checked before destination, so with both empty this message comes first.
        assertEquals("Departure not complete", ShadowToast.getTextOfLatestToast());
        pick(create.startAddressACTV, "Piata Vic");
        create.postRequest.performClick();
        assertEquals("Destination not complete", ShadowToast.getTextOfLatestToast());
        pick(create.destinationAddressACTV, "Parcul");
        // A suggestion that no lookup can place leaves the start not set.
        create.startAddressACTV.setAdapter(new ArrayAdapter<>(main, R.layout.list_item, new Place[] {new Place("Nowhere", "standin_nowhere")}));
        pick(create.startAddressACTV, "Now");
        assertEquals("Coordonates could not be found!", ShadowToast.getTextOfLatestToast());
        create.postRequest.performClick();
        assertEquals("Departure not complete", ShadowToast.getTextOfLatestToast());
        // The real suggestions adapter is restored so the next pick can resolve a place again.
        create.startAddressACTV.setAdapter(new PlacesAutoCompleteAdapter(main, R.layout.list_item));
        pick(create.startAddressACTV, "Piata Vic");
        // Calling the clear listener empties the destination as the field's clear action would, so
        // the next post reports it again.
        ReflectionHelpers.<ClearableAutoCompleteTextView.OnClearListener>getField(create.destinationAddressACTV, "onClearListener").onClear();
        create.postRequest.performClick();
        assertEquals("Destination not complete", ShadowToast.getTextOfLatestToast());
        pick(create.destinationAddressACTV, "Parcul");
        create.postRequest.performClick();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // With both addresses set but no user logged in, posting asks the rider to log in.
        assertEquals(main.getString(R.string.ask_to_login_text_create_request), shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), asked.getComponent().getClassName());
        // The login screen covers MainActivity, so it is paused and stopped as a device would do.
        controller.pause().stop();
        JSONObject eva = profile("Eva", "Stan");
        // The Facebook Session is given Eva's profile before the login activity is built from the
        // intent MainActivity started.
        Session.setStandInProfile(eva);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, asked).setup().get();
        login.onLoginClick(null);
        waitUntil("the login to return", login::isFinishing);
        // The test waits until Eva's user row has been saved.
        waitUntilSaved(eva);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on MainActivity, the interrupted post continues with the description dialog.
        assertEquals(main.getString(R.string.set_description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void automaticStartAndACustomTimePostTheFixAndItsAddress() throws Exception {
        ParseUser rider = logIn(profile("Dan", "Ilie"));
        setDeviceLocation(44.4356, 26.1017);
        Robolectric.buildActivity(ActivityOnBoarding.class).setup();
        // The onboarding activity stores the first fix in Globals.lastLocation before the create
        // screen opens.
        waitUntil("the first fix", () -> Globals.lastLocation != null && Globals.lastLocation.latitude != 0);
        openCreateRequest();
        Utilities twice = new Utilities();
        List<Location> fixes = new ArrayList<>();
        twice.requestLocation(main, 100, fixes::add);
        twice.requestLocation(main, 100, fixes::add);
        // Two requests are made back to back on one Utilities object; the wait passes only while
        // exactly one fix has arrived.
        waitUntil("one fix", () -> fixes.size() == 1);

        // A long press uses the device's fix as the start, so the field shows the automatic label
        // and the first marker sits at 44.4356.
        create.view.findViewById(R.id.start_address_layout).performLongClick();
        assertEquals(main.getString(R.string.automatic_location), create.startAddressACTV.getText().toString());
        assertEquals(View.GONE, create.view.findViewById(R.id.automatic_location_hint).getVisibility());
        assertEquals(44.4356, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        pick(create.destinationAddressACTV, "Arcul");
        waitUntil("the route", () -> map.getPolylines().size() == 1);

        pickCustomTime(-1, 10, 30);
        assertEquals(main.getString(R.string.error_selected_time_is_in_past), ShadowToast.getTextOfLatestToast());
        // A past day is refused with a toast, and the spinner goes back to position 1.
        assertEquals(1, create.timeSpinner.getSelectedItemPosition());
        pickCustomTime(1, 10, 30);
        // A future day and time keep the spinner on the custom time item.
        assertEquals(create.timeSpinner.getCount() - 1, create.timeSpinner.getSelectedItemPosition());
        PopupWindow picked = FragmentCreateRequest.calendarViewPopUp;
        create.timeSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        create.timeSpinner.setSelection(create.timeSpinner.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the custom time and choosing it again opens a fresh popup.
        assertTrue(FragmentCreateRequest.calendarViewPopUp != picked && FragmentCreateRequest.calendarViewPopUp.isShowing());
        FragmentCreateRequest.calendarViewPopUp.getContentView().findViewById(R.id.close_button).performClick();
        // The popup was closed, so tomorrow at 10:30 is picked again before posting.
        pickCustomTime(1, 10, 30);

        // At sea the fix has no address: nothing is posted.
        setDeviceLocation(43.5, 30.5);
        create.postRequest.performClick();
        answerDescription(DialogInterface.BUTTON_NEUTRAL, "");
        // The automatic start is resolved at post time; DeviceGeocoder finds no place this far
        // away, and the progress dialog closes without a success dialog.
        waitUntil("the fix at sea", () -> !create.mProgressDialog.isShowing());
        setDeviceLocation(44.4356, 26.1017);
        create.postRequest.performClick();
        // Text typed before the neutral button is ignored, which the empty Description below
        // confirms.
        AlertDialog skipped = answerDescription(DialogInterface.BUTTON_NEUTRAL, "ignored");
        waitUntil("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != skipped
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        ParseObject request = ParseQuery.getQuery("Requests").whereEqualTo("CreatedBy", rider).getFirst();
        // The departure is the geocoded address of the device's fix, the nearest known place, with
        // its coordinates.
        assertEquals("[\"Piata Universitatii, Bucuresti\"]", request.getJSONArray("Departure").toString());
        assertEquals("[\"44.4356,26.1017\"]", request.getJSONArray("Departure_Coordonates").toString());
        assertEquals("", request.getJSONArray("Description").getString(0));
        assertEquals("Custom time", request.getString("Time_Option_Chosen"));
        Calendar departure = Calendar.getInstance();
        departure.setTime(request.getDate("Time_of_Departure"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The custom time is saved as tomorrow's date at 10:30, and the reminder alarm below
        // matches it within 5 s.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), departure.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, departure.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, departure.get(Calendar.MINUTE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - departure.getTimeInMillis()) < 5000);
    }

}
