/*
 * Builds a ride request from a start point, a destination, a departure time and a passenger count,
 * then saves it to Parse. The start comes from an autocomplete address field or from the device's
 * last known location. The map shows markers for both points and draws the route once both are
 * complete. Globals.startPlace, Globals.destinationPlace and Globals.lastLocation hold the chosen
 * points, and they drive the markers, the completeness checks and the camera. The calendar popup,
 * the time picker and the time spinner share dateCalendar. Posting follows a fixed order:
 * completeness check, login prompt, description dialog, location lookup for automatic starts,
 * save, success dialog, then a scheduled local notification alarm.
 */
package co.telvedor.cotaxi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept across activity recreation by setRetainInstance, so plain fields such as passengersNumber,
 * dateCalendar and isStartPointAutomaticLocation outlive the view. The views are looked up again
 * in each onCreateView.
 */
public class FragmentCreateRequest extends Fragment {
    /**
     * Only the start field has isStart set, so only it can switch to automatic location.
     */
    ClearableAutoCompleteTextView startAddressACTV, destinationAddressACTV;

    /**
     * Each setMarker call overwrites these with the newest marker. map.clear removes markers from
     * the map without touching these fields.
     */
    Marker startMarker, destinationMarker;
    /**
     * Filled from the saved request's object id after a successful save, and passed into the
     * notification bundle.
     */
    private String request_object_id;
    View view;
    View popupView;
    Spinner timeSpinner;
    Button calendarLogo;
    Button postRequest;
    /**
     * Set to "" for the neutral description button or to the dialog text for the positive one, and
     * reset to null by resetStatus.
     */
    public String postDescription;
    LinearLayout start_adress_layout;
    ImageView passangersImage;

    private String TAG = "FRAGMENT CREATE REQUEST";
    /**
     * Static, and replaced each time setCalendarPopup runs. closePopUp in onNextButtonClick
     * expects it to have been created already.
     */
    public static PopupWindow calendarViewPopUp;
    /**
     * Holds the custom date and time. getFinalDate and getDateJson replace it with now plus N
     * minutes whenever the spinner shows a numeric offset.
     */
    Calendar dateCalendar = Calendar.getInstance();

    /**
     * Index i holds the image for i + 1 passengers, so passengersNumber - 1 selects the image.
     */
    Bitmap[] passangersImages = new Bitmap[4];
    /**
     * Cycles through 1 to 4 and starts at 3.
     */
    int passengersNumber = 3;
    /**
     * Stored as the initial seat count of every new request.
     */
    private final int SEATS_TAKEN = 0;
    private boolean customSelectedFromCode = false;
    private String time_option_chosen_parse;

    Context context;

    private Intent mServiceIntent;

    ParseObject userInputData;
    private static LocationManager locationManager;
    private static GoogleMap map;


    private boolean isStartPointAutomaticLocation; //set during onPause, used in onActivityCreated to restore automatic location
    /**
     * Popup size in pixels, computed by setScreenDimensions from the display size minus bars and
     * margins.
     */
    int width;
    int height;
    /**
     * Y offset used to show the calendar popup below the action bar.
     */
    int actionBarHeight;
    /**
     * The foreground alpha (0 to 255) dims the screen while the calendar popup is open. It is 0 at
     * rest and 120 while the popup shows.
     */
    FrameLayout tintLayout;
    /**
     * Set just before the login activity starts, so onStart can repeat the post click when the
     * user comes back.
     */
    private boolean hasLoginActivitybeenCalled = false;

    private SupportMapFragment fragment;

    ProgressDialog mProgressDialog;

    public FragmentCreateRequest() {
    }


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Keeps this instance across configuration changes. That is why onActivityCreated can read
        // isStartPointAutomaticLocation as saved by onPause.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_request, container, false);
        // This base context is used for toasts and for reading the place string resources.
        context = getActivity().getBaseContext();

        tintLayout = (FrameLayout) view.findViewById(R.id.tint);
        // Starts fully transparent, so nothing is dimmed until a popup sets a level.
        tintLayout.getForeground().setAlpha(0);

        // A placeholder only; postRequest_Step2 builds the object that is actually saved.
        userInputData = new ParseObject("Requests");

        // Static, and read by isGPSEnabled when an automatic start is posted.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // initFields needs the inflated view, and setScreenDimensions needs the activity window.
        // Both must run before any listener can open the calendar popup.
        initFields();
        setScreenDimensions();

        calendarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCalendarPopup();
            }
        });


        // The flow runs completeness (with toasts), then login, then the description dialog. When
        // the user is not logged in, a Yes starts the login activity, and onStart clicks this
        // button again after the return.
        postRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIfRequestComplete(true)) {
                    if (Utilities.isFacebookLoggedIn()) {
                        ParseAnalytics.trackEvent("button_post_request");
                        setDescriptionPopup();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.ask_to_login_title))
                                .setMessage(getResources().getString(R.string.ask_to_login_text_create_request))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getActivity(), ActivityLogin.class);
                                        // The flag is set before the activity starts, so it is
                                        // already true when onStart runs on return.
                                        hasLoginActivitybeenCalled = true;
                                        startActivity(intent);
                                    }

                                })
                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(R.drawable.ic_action_color_cotaxi)
                                .show();
                    }

                }
            }

        });

        // Compares the root view height with this fragment's height after each layout. A gap over
        // 150 px is only logged and changes nothing else.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                if (heightDiff > 150) { // if more than 150 pixels, its probably a keyboard...
                    Log.d(TAG, "Keyboard is now shown");

                }
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "Received start automatic location " + isStartPointAutomaticLocation);

        // Shows the image for the retained passenger count, which is 3 on a fresh instance.
        setPassangersImage(passengersNumber - 1);

        FragmentManager fm = getChildFragmentManager();
        // The map fragment is reused when the child fragment manager still holds it. A new one is
        // added only when none is found, and at once, so that its map exists below.
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, fragment).commitNow();
        }

        // The map is static and shared by every marker, route and camera helper below. This
        // assignment has to happen before resetMap and positionMap.
        map = fragment.getMap();
        map.getUiSettings().setMapToolbarEnabled(false);
        // Restores the mode recorded in onPause. The call zooms to the last location, adds the
        // start marker and may draw the route.
        if (this.isStartPointAutomaticLocation) {
            setAutomaticLocationStatus(true);
        }

        // Markers, and the route once both fields are complete, are rebuilt from Globals before
        // the camera is placed, so returning to this screen keeps the chosen points.
        resetMap();
        positionMap();
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Setting start automatic location " + this.isStartPointAutomaticLocation);
        // Reads the live state from the widget. The log line above therefore prints the value from
        // before this pause.
        this.isStartPointAutomaticLocation = startAddressACTV.isAutomaticLocation();
    }

    private void initFields() {
        // Walks the whole inflated tree once, so that touching any non-text view hides the
        // keyboard.
        setupUI(view);

        timeSpinner = (Spinner) this.view.findViewById(R.id.timeSpinner);
        calendarLogo = (Button) this.view.findViewById(R.id.calendarLogo);
        postRequest = (Button) this.view.findViewById(R.id.postRequestButton);

        // Selects spinner item 1 by default, and resetStatus restores the same default after a
        // post.
        timeSpinner.setSelection(1);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                // The last spinner item is the custom time. onNextButtonClick selects it from code
                // after a valid time is picked, and customSelectedFromCode keeps only that one
                // selection from reopening the calendar. Any selection clears the flag again.
                if ((position == (timeSpinner.getCount() - 1)) && (!customSelectedFromCode)) {
                    setCalendarPopup();
                }
                customSelectedFromCode = false;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        passangersImage = (ImageView) view.findViewById(R.id.passangersImage);
        // Decoded once per view creation. Index 0 to 3 maps to 1 to 4 passengers.
        passangersImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.one_pasanger);
        passangersImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.two_pasangers);
        passangersImages[2] = BitmapFactory.decodeResource(getResources(), R.drawable.three_pasangers);
        passangersImages[3] = BitmapFactory.decodeResource(getResources(), R.drawable.four_passangers);
        // Each tap on the passengers area moves the count one step in handlePassangersClick.
        view.findViewById(R.id.passangersLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePassangersClick();
            }
        });

        initAutocompleteFields();
    }

    /**
     * Recurses depth-first. Each non-EditText view gets a touch listener that hides the keyboard
     * and returns false, so the touch is not consumed and still reaches the view.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utilities.hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    private void initAutocompleteFields() {
        //START
        startAddressACTV = (ClearableAutoCompleteTextView) view.findViewById(R.id.start_address);
        startAddressACTV.setLeftDrawable(getResources().getDrawable(R.drawable.departure));
        // Marks this field as the start field. The long-press listener checks that flag before
        // toggling automatic location.
        startAddressACTV.setIsStart(true);
        // Clearing the start wipes every marker and any drawn route. The destination marker is
        // then re-added when the destination is still complete.
        startAddressACTV.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
            @Override
            public void onClear() {
                Utilities.hideSoftKeyboard(getActivity());
                startAddressACTV.setText("");
                map.clear();
                if(isDestinationComplete())  {
                    setMarker(Globals.destinationPlace.coordonates, true);
                }
            }
        });
        // Suggestions come from the places adapter. Picking one yields a Place whose name and
        // placeId are resolved to coordinates below.
        startAddressACTV.setAdapter(new PlacesAutoCompleteAdapter(getActivity().getBaseContext(), R.layout.list_item));

        startAddressACTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Utilities.hideSoftKeyboard(getActivity());

                Place place = (Place) adapterView.getItemAtPosition(position);
                String placeName = place.name;
                // Geocoder lookup by name is tried first, and the Places details lookup by id
                // second. When neither finds the place, the start is left not set.
                Globals.startPlace.coordonates = getCoordonates(placeName, place.placeId);
                if (Globals.startPlace.coordonates == null) {
                    // On failure the whole start place is replaced by a fresh Place, so the start
                    // counts as not set.
                    Globals.startPlace = new Place();
                    return;
                }

                // The camera moves first, and then a start marker is added without clearing the
                // map. showRoad clears the map and redraws both markers once both points are
                // complete.
                zoomOnLocation(Globals.startPlace.coordonates);
                setMarker(Globals.startPlace.coordonates, false);

                if (checkIfRequestComplete(false)) {
                    showRoad();
                }
            }
        });

        // One listener serves both the field and its layout. It toggles automatic location only
        // when a device location is known; otherwise it shows a toast.
        View.OnLongClickListener automaticLocationListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A latitude of exactly 0.0 is treated throughout as "no location yet".
                if (startAddressACTV.isStart && Globals.lastLocation.latitude != 0.0) {
                    if (!startAddressACTV.automaticLocation) {
                        setAutomaticLocationStatus(true);
                    } else {
                        setAutomaticLocationStatus(false);
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.error_location_not_available), Toast.LENGTH_SHORT).show();
                }

                // Returning true consumes the long press, so the view's default long-press
                // handling does not also run.
                return true;
            }
        };
        this.view.findViewById(R.id.start_address_layout).setOnLongClickListener(automaticLocationListener);
        startAddressACTV.setOnLongClickListener(automaticLocationListener);

        //DESTINATION
        destinationAddressACTV = (ClearableAutoCompleteTextView) view.findViewById(R.id.destination_address);
        destinationAddressACTV.setLeftDrawable(getResources().getDrawable(R.drawable.arrival));
        // Clears only the text; Globals.destinationPlace keeps its coordinates. The empty field
        // alone makes isDestinationComplete false. The map is redrawn with just the start marker
        // only when a departure and destination coordinates exist.
        destinationAddressACTV.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
            @Override
            public void onClear() {
                destinationAddressACTV.setText("");
                if (isDepartureComplete() && Globals.destinationPlace.coordonates.latitude != 0.0) {
                    map.clear();
                    setMarker(Globals.startPlace.coordonates, false);
                }
            }
        });
        destinationAddressACTV.setAdapter(new PlacesAutoCompleteAdapter(getActivity().getBaseContext(), R.layout.list_item));

        destinationAddressACTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Utilities.hideSoftKeyboard(getActivity());

                Place place = (Place) adapterView.getItemAtPosition(position);
                String placeName = place.name;

                // Same resolution as for the start: geocoder by name first, then Places details by
                // id. A failed lookup resets destinationPlace to a fresh Place.
                Globals.destinationPlace.coordonates = getCoordonates(placeName, place.placeId);
                if (Globals.destinationPlace.coordonates == null) {
                    Globals.destinationPlace = new Place();
                    return;
                }

                zoomOnLocation(Globals.destinationPlace.coordonates);
                setMarker(Globals.destinationPlace.coordonates, true);

                if (checkIfRequestComplete(false)) {
                    showRoad();
                }
            }
        });
    }

    /**
     * activate - activate google location of user
     * deactivate - set text fields back to normal
     */
    private void setAutomaticLocationStatus(boolean status) {
        // The widget's public flag is written directly. Enabling also sets
        // isStartPointAutomaticLocation; disabling leaves it as is, and onPause overwrites it from
        // the widget.
        startAddressACTV.automaticLocation = status;

        if (status) {
            isStartPointAutomaticLocation = true;

            startAddressACTV.activateAutomaticLocation();
            // Zooms and places the start marker at the last known location, not at a fresh fix.
            // postRequest asks for a fresh fix only at post time.
            zoomOnLocation(Globals.lastLocation);
            setMarker(Globals.lastLocation, false);

            if (checkIfRequestComplete(false)) {
                showRoad();
            }

            view.findViewById(R.id.automatic_location_hint).setVisibility(View.GONE);
        } else {
            Log.d("DEBUG", "Deactivate automatic");
            startAddressACTV.deactivateAutomaticLocation();

            // Leaving automatic mode drops the start marker and route by clearing the map. Only a
            // complete destination is redrawn.
            map.clear();
            if(isDestinationComplete()) {
                setMarker(Globals.destinationPlace.coordonates, true);
            }
            view.findViewById(R.id.automatic_location_hint).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new popup each time, with dateCalendar reset to now. If the user presses done
     * without touching the calendar, today's date is kept.
     */
    public void setCalendarPopup() {
        try {
            dateCalendar = Calendar.getInstance();

            // Clears the flag, so selecting the custom spinner item after this popup opens the
            // calendar again.
            customSelectedFromCode = false;
            popupView = View.inflate(getActivity().getBaseContext(), R.layout.popup_calendar, null);
            // Focusable, with the size from setScreenDimensions. The background drawable lets
            // touches outside the window dismiss it.
            calendarViewPopUp = new PopupWindow(popupView, width, height, true);
            calendarViewPopUp.setOutsideTouchable(true);
            calendarViewPopUp.setBackgroundDrawable(new ColorDrawable());
            calendarViewPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Every dismissal path, including closePopUp, passes through here, which
                    // clears the tint.
                    setBackgroundTintLevel(0);
                    calendarViewPopUp.dismiss();
                }
            });
            calendarViewPopUp.showAtLocation(popupView, Gravity.CENTER_VERTICAL, 0, actionBarHeight);

            CalendarView calendar = (CalendarView) popupView.findViewById(R.id.calendar);
            calendar.setShowWeekNumber(false);
            // Weeks start on Monday.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    // Only the date fields change here. onNextButtonClick fills in the hour and
                    // minute later.
                    dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    dateCalendar.set(Calendar.MONTH, month);
                    dateCalendar.set(Calendar.YEAR, year);
                }
            });

            popupView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBackgroundTintLevel(0);
                    closePopUp(calendarViewPopUp);
                }
            });
            popupView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done leads to the time picker, which completes dateCalendar.
                    onNextButtonClick();
                    Log.d("Utilities", "Day set " + dateCalendar.get(Calendar.DAY_OF_MONTH) + " month set " + dateCalendar.get(Calendar.MONTH));
                }
            });

            // Dims the screen behind the popup to about half opacity: 120 of 255.
            setBackgroundTintLevel(120);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Neutral posts with an empty description and positive posts with the typed text. Any other
     * button posts nothing.
     */
    private void setDescriptionPopup() {
        final DescriptionDialog newFragment = new DescriptionDialog();
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        postDescription = "";
                        postRequest();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        postDescription = newFragment.getDescription();
                        postRequest();
                        break;
                    default:
                        break;
                }
            }
        };
        newFragment.setListener(onClick);
        newFragment.show(getActivity().getFragmentManager(), "description");
    }

    /**
     * Not cancelable, so the only way out is OK. OK clears all input and shared places and then
     * switches to the home screen.
     */
    private void setSuccessfulPostPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.successful_post_text);
        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resetStatus();
                changeToHome();
            }
        });

        builder.setCancelable(false);

        // Get the AlertDialog from create()
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Closes the calendar, whose dismiss listener clears the tint, and opens a 24-hour time picker
     * preset to the current time. A time in the past shows a toast and leaves the spinner
     * unchanged.
     */
    public void onNextButtonClick() {
        closePopUp(calendarViewPopUp);

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        final TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                setBackgroundTintLevel(0);
                dateCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                dateCalendar.set(Calendar.MINUTE, selectedMinute);
                Log.d("Utilities", "Hour set " + dateCalendar.get(Calendar.HOUR_OF_DAY) + " minute set " + dateCalendar.get(Calendar.MINUTE));
                if(!Utilities.isTimeInThePast(dateCalendar)) {
                    // Selecting the last item marks the custom time. The flag set right after has
                    // to be true when onItemSelected runs, or the calendar would reopen.
                    timeSpinner.setSelection(timeSpinner.getAdapter().getCount() - 1, true);
                    customSelectedFromCode = true;
                } else {
                    showToast(getResources().getString(R.string.error_selected_time_is_in_past));
                }
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle(R.string.select_time);
        mTimePicker.show();
    }

    /**
     * Tries the geocoder first. Only when that yields null does it run the Places details task and
     * wait on it with get(), which blocks the calling thread until the task finishes. A details
     * result with latitude 0 counts as not found. It returns null, after a long toast, when both
     * fail.
     */
    private LatLng getCoordonates(String desiredAddress, String placeId) {
        LatLng coordonates = getGeocoderCoordonates(desiredAddress);

        if (coordonates == null) {
            Place desiredPlace = null;
            try {
                desiredPlace = new RetrieveGooglePlacesDetails().execute(placeId).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if (desiredPlace != null && desiredPlace.coordonates.latitude != 0) {
                coordonates = desiredPlace.coordonates;
            }
        }
        if (coordonates == null) {
            Toast.makeText(getActivity().getBaseContext(),
                    "Coordonates could not be found!", Toast.LENGTH_LONG).show();
        }

        return coordonates;
    }

    /**
     * Asks for at most one match. A longitude of exactly 0 is treated as not found, and the listed
     * exceptions are logged and give null as well.
     */
    public LatLng getGeocoderCoordonates(String inputAdress) {
        LatLng coordinates = null;

        Geocoder gc = new Geocoder(this.getActivity().getBaseContext(), Locale.getDefault());
        List<Address> addresses;
        Address coordonatesEntry;
        double longitude;

        try {
            addresses = gc.getFromLocationName(inputAdress, 1);
            if (!addresses.isEmpty()) {
                coordonatesEntry = addresses.get(0);
                longitude = coordonatesEntry.getLongitude();
                double latitude = coordonatesEntry.getLatitude();
                if (longitude != 0) {
                    coordinates = new LatLng(latitude, longitude);
                }
                Log.d("IGA", "Coordonates" + longitude + " " + latitude);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return coordinates;
    }

    /**
     * Zoom level 14 is a street-level view. A null location leaves the camera unchanged.
     */
    public void zoomOnLocation(LatLng myLocation) {
        if (myLocation != null) {
            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(myLocation.latitude, myLocation.longitude), 14);
            map.animateCamera(yourLocation);
        }
    }

    ///////////////////////////////
    //         REQUEST POST      //
    ///////////////////////////////
    private void postRequest() {
        Utilities.hideSoftKeyboard(getActivity());
        //if the starting point is automatic, get location
        if (startAddressACTV.isAutomaticLocation()) {
            // The automatic start needs the GPS provider enabled. Otherwise a dialog offers the
            // location settings and nothing is posted.
            if (isGPSEnabled()) {
                Utilities utilities = new Utilities();

                mProgressDialog = new ProgressDialog(getActivity());
                showProgressDialog(mProgressDialog);
                // The progress dialog stays up until this callback closes it. That happens on
                // every path that reaches the callback.
                utilities.requestLocation(getActivity(), 100, new LocationSource.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The fix is reverse-geocoded to a text address. Only a non-empty address
                        // continues to the save.
                        LatLng coords = new LatLng(location.getLatitude(), location.getLongitude());
                        String address = Utilities.getAddress(context, coords);

                        if(address != null && address.isEmpty()) { //retry once on an empty address
                            address = Utilities.getAddress(context, coords);
                        }

                        // A null address ends the post with no toast. An address still empty after
                        // the retry shows "not found".
                        if (address != null) {
                            if(address.isEmpty()) {
                                showToast(getResources().getString(R.string.error_location_not_found));
                            } else {
                                postRequest_Step2(coords, address);
                            }
                        }
                        closeProgressDialog(mProgressDialog);
                    }
                });
            } else {
                buildAlertMessageNoGps();
            }
        } else { //My starting point is not automatic, so I use it and post request
            // A manual start uses the coordinates resolved when the suggestion was picked, and the
            // text currently in the field.
            postRequest_Step2(Globals.startPlace.coordonates, startAddressACTV.getText().toString());
        }
    }


    public void postRequest_Step2(LatLng startCoordonates, String startAddress) {
        // Logs a Parse analytics event with the passenger count, for example "Wanting 3
        // passengers".
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("Passengers Number", "Wanting " + passengersNumber + " passengers");
        ParseAnalytics.trackEvent("passengers_wanted", dimensions);

        // A new object for each post, so a post retried after a failed save appends no second
        // entries.
        userInputData = new ParseObject("Requests");
        // ParseObject.add appends to an array field. Departure, the coordinate strings, Arrival
        // and Description are therefore saved as one-element arrays, while the put fields are
        // plain values.
        userInputData.add("Departure", startAddress);
        // Saved as a "lat,lng" string, for example "44.5,26.1" for a point at latitude 44.5 and
        // longitude 26.1.
        userInputData.add("Departure_Coordonates", startCoordonates.latitude + "," + startCoordonates.longitude);
        userInputData.add("Arrival", destinationAddressACTV.getText().toString());
        userInputData.add("Arrival_Coordonates", Globals.destinationPlace.coordonates.latitude + "," + Globals.destinationPlace.coordonates.longitude);
        userInputData.put("CreatedBy", ParseUser.getCurrentUser());
        userInputData.put("Passengers_Needed", passengersNumber);
        userInputData.put("Seats_Taken", SEATS_TAKEN);
        // Uses the Parse date JSON form. For offset options this also moves dateCalendar to now
        // plus the offset.
        userInputData.put("Time_of_Departure", getDateJson());
        userInputData.add("Description", postDescription);

        // The spinner label is stored as shown, so the saved option is the display text.
        time_option_chosen_parse = timeSpinner.getSelectedItem().toString();
        userInputData.put("Time_Option_Chosen", time_option_chosen_parse);

        // Saves asynchronously. Only on success does it link the request to the current user in
        // MyRides, show the success dialog and schedule the notification. A failure only logs and
        // shows a toast.
        userInputData.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                try {
                    if (e == null) {
                        ParseObject myRides = new ParseObject("MyRides");
                        myRides.put("Request", userInputData);
                        myRides.put("Joined", ParseUser.getCurrentUser());
                        myRides.put("CreatedBy", ParseUser.getCurrentUser());
                        myRides.put("Got_Feedback", false);
                        // The MyRides save is not awaited, and its result is not checked.
                        myRides.saveInBackground();

                        // The object id is available here because the save succeeded.
                        request_object_id = userInputData.getObjectId();
                        setSuccessfulPostPopup();

                        Log.d(TAG, "time until local notification " + Utilities.milisecondsFromCurrentTime(getFinalDate())
                                + " getFinalDate " + String.valueOf(getFinalDate()));
                        // getFinalDate recomputes an offset time from the current time, so the
                        // alarm fires N minutes after this callback runs.
                        local_push_notifications(Utilities.milisecondsFromCurrentTime(getFinalDate()), startAddress);
                    } else {
                        Log.e(TAG, "create request save error: " + e.toString());
                        Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    public void handlePassangersClick() {
        // Cycles 1 to 2 to 3 to 4 and back to 1. From 4, the count goes to 5, wraps to 1 and shows
        // image index 0.
        passengersNumber++;
        if (passengersNumber > 4) {
            passengersNumber = 1;
        }
        setPassangersImage(passengersNumber - 1);
    }

    private void setPassangersImage(int position) {
        passangersImage.setImageBitmap(passangersImages[position]);
    }

    private void showToast(String string) {
        try {
             Toast.makeText(getActivity().getBaseContext(), string, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: for a display of 1080x1920 with a 63 px status bar and a 168 px action bar, height
     * = 1920 - (168 + 63 + 216) = 1473 and width = 1080 - 108 = 972.
     */
    private void setScreenDimensions() {
        Context mContext = getActivity().getBaseContext();

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        Rect rectgle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible frame is taken as the status bar height.
        int statusBarHeight = rectgle.top;
        TypedValue tv = new TypedValue();
        actionBarHeight = 0;
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        // Subtracts the bars and one fifth of the original width from the height. This runs before
        // the width shrinks by a tenth.
        height -= actionBarHeight + statusBarHeight + (width / 5);
        width -= width / 10;
    }

    /**
     * Reads a minute offset from the start of the spinner label: two characters first, then one.
     * For "5 min", "5 " fails to parse and gives 0, and then "5" gives 5. A label that starts with
     * no digits stays 0 and selects the custom dateCalendar.
     */
    private Calendar getFinalDate() {
        String spinnerDate = timeSpinner.getSelectedItem().toString();
        int spinnerDateINT = 0;

        try {
            spinnerDateINT = Integer.parseInt(spinnerDate.substring(0, 2));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (spinnerDateINT == 0) {
            try {
                spinnerDateINT = Integer.parseInt(spinnerDate.substring(0, 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Calendar finalDate;
        if (spinnerDateINT == 0) {
            // Returns the same Calendar object as dateCalendar, not a copy.
            finalDate = dateCalendar;
        } else {
            // An offset replaces dateCalendar with now plus N minutes, so any custom date picked
            // earlier is discarded.
            dateCalendar = Calendar.getInstance();
            dateCalendar.add(Calendar.MINUTE, spinnerDateINT);

            finalDate = dateCalendar;
        }


        return finalDate;
    }

    /**
     * Uses the same label parsing as getFinalDate. The chosen instant is printed in the
     * formatter's time zone, and 'Z' is written as a literal character.
     */
    private JSONObject getDateJson() {
        String spinnerDate = timeSpinner.getSelectedItem().toString();
        JSONObject dateJson = new JSONObject();
        final SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("EEST"));


        int spinnerDateINT = 0;

        try {
            spinnerDateINT = Integer.parseInt(spinnerDate.substring(0, 2));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (spinnerDateINT == 0) {
            try {
                spinnerDateINT = Integer.parseInt(spinnerDate.substring(0, 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        if (spinnerDateINT == 0) {

            String sendTimeInEEST = formatter.format(dateCalendar.getTime());
            try {
                // Builds {"__type":"Date","iso":"..."}, which Parse stores as a date.
                dateJson.put("__type", "Date");
                dateJson.put("iso", sendTimeInEEST);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // As in getFinalDate, an offset option rebases dateCalendar on the current time.
            dateCalendar = Calendar.getInstance();

            dateCalendar.add(Calendar.MINUTE, spinnerDateINT);
            String sendTimeInUTC = formatter.format(dateCalendar.getTime());
            try {
                dateJson.put("__type", "Date");
                dateJson.put("iso", sendTimeInUTC);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dateJson;
    }


    /**
     * Replaces the activity's main container with a new home fragment through the support manager.
     * The commit is asynchronous.
     */
    private void changeToHome() {
        Fragment selectedFragment = new FragmentHome();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, selectedFragment).commit();
    }


    /**
     * Dismissing only a showing popup avoids a second dismissal. Each dismissal still runs the
     * popup's dismiss listener.
     */
    private void closePopUp(PopupWindow popupWindow) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void setBackgroundTintLevel(int level) {
        tintLayout.getForeground().setAlpha(level);
    }


    /**
     * The anchor (0.45, 1) puts the bottom edge, just left of centre, on the coordinates. The
     * start and destination use separate icons.
     */
    private void setMarker(LatLng coordinates, boolean isDestination) {
        if (isDestination) {
            destinationMarker = map.addMarker(new MarkerOptions().position(coordinates).title("Destination")
                .anchor(0.45f,1).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_arrival)));
        } else {
            startMarker = map.addMarker(new MarkerOptions().position(coordinates).title("Start")
                .anchor(0.45f,1).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_departure)));
        }
    }

    /**
     * Resets shared places, fields, time option, description, automatic flag and passenger count.
     * Markers already on the map are left alone.
     */
    private void resetStatus() {
        Globals.startPlace = new Place();
        Globals.destinationPlace = new Place();
        // Setting null text leaves the field empty, which makes both completeness checks fail.
        startAddressACTV.setText(null);
        destinationAddressACTV.setText(null);
        timeSpinner.setSelection(1);
        postDescription = null;

        this.isStartPointAutomaticLocation = false;

        passengersNumber = 3;
        setPassangersImage(passengersNumber - 1);
    }

    /**
     * Camera priority: destination, then start, then last device location, then a country-wide
     * default view.
     */
    private void positionMap() {
        if (arePointsCompleted() == 2) {
            zoomOnLocation(Globals.destinationPlace.coordonates);
        } else if (arePointsCompleted() == 1) {
            zoomOnLocation(Globals.startPlace.coordonates);
        } else if (Globals.lastLocation.latitude != 0.0) {
            zoomOnLocation(Globals.lastLocation);
        } else {//POSITION MAP ON ROMANIA
            centerMapOnRomania();
        }
    }

    private void centerMapOnRomania() {
        // Zoom 7 shows a whole region, against 14 for a chosen point.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(46.093055, 24.877594), 7));
    }


    //////////////////////////////////////
    //            HELPER FUNCTIONS      //
    //////////////////////////////////////

    //Checks if start and destination points are complete.
    //Used to draw the road between start and destination
    private int arePointsCompleted() {
        // A set destination gives 2 whether or not the start is set.
        int result = 0; //0=none of them are set; 1=start is completed; 2=destination is completed
        if (Globals.destinationPlace.coordonates.latitude != 0.0) {
            result = 2;
        } else if (Globals.startPlace.coordonates.latitude != 0.0) {
            result = 1;
        }
        return result;
    }

    private void showRoad() {
        // Copies the last known location into the shared start place. The route and later reads
        // then use that point.
        if (startAddressACTV.isAutomaticLocation()) {
            Globals.startPlace.coordonates = Globals.lastLocation;
        }
        // Both latitudes must be non-zero. The map is cleared and both markers re-added before the
        // async task draws the route from the built URL.
        if (Globals.startPlace.coordonates.latitude != 0.0 && Globals.destinationPlace.coordonates.latitude != 0.0) {
            LatLng start = Globals.startPlace.coordonates;
            LatLng end = Globals.destinationPlace.coordonates;
            String urlTopass = Utilities.makeURL(start.latitude, start.longitude, end.latitude, end.longitude);

            map.clear();
            setMarker(Globals.startPlace.coordonates, false);
            setMarker(Globals.destinationPlace.coordonates, true);

            new ShowRoadRequest(urlTopass, map).execute();
        }
    }

    /**
     * Checks if both departure and arriving points are completed
     */
    private boolean checkIfRequestComplete(boolean showToast) {
        boolean complete = false;

        if (!isDepartureComplete()) {
            if(showToast) {
                showToast("Departure not complete");
            }
        } else if (!isDestinationComplete()) {
            if(showToast) {
                showToast("Destination not complete");
            }
        } else {
            complete = true;
        }
        return complete;
    }

    private boolean isDepartureComplete() {
        // Automatic mode counts as complete without coordinates. A manual start needs a non-zero
        // latitude and non-empty text.
        return startAddressACTV.isAutomaticLocation() || (Globals.startPlace.coordonates.latitude != 0
                && !(startAddressACTV.getText().toString().isEmpty()));
    }

    private boolean isDestinationComplete() {
        // Needs both resolved coordinates and text in the field. Clearing the field alone makes it
        // incomplete.
        return Globals.destinationPlace.coordonates.latitude != 0
                && !(destinationAddressACTV.getText().toString().isEmpty());
    }

    private void showProgressDialog(ProgressDialog progressDialog) {
        progressDialog.setTitle(getResources().getString(R.string.receiving_location));
        progressDialog.setMessage(getResources().getString(R.string.currently_loading));
        progressDialog.setIndeterminate(false);
        // Not cancelable, so only closeProgressDialog from the location callback removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    private void closeProgressDialog(ProgressDialog progressDialog) {
        progressDialog.dismiss();
    }

    /**
     * Checks only the GPS provider. A toast explains a false result before the settings dialog
     * appears.
     */
    private boolean isGPSEnabled() {
        boolean enabled = false;

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getActivity().getBaseContext(), "GPS NOT enabled in your device", Toast.LENGTH_SHORT).show();
        } else {
            enabled = true;
        }

        return enabled;
    }

    /**
     * Yes opens the system location settings as a new task. No just closes the dialog, and the
     * post is dropped.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.error_no_gps_signal))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        Intent intent = new Intent();
                        
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        );
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Redraws the markers for every point whose latitude is set. showRoad then clears the map and
     * draws both markers plus the route when the request is complete.
     */
    private void resetMap() {
        if (Globals.startPlace.coordonates.latitude != 0) {
            setMarker(Globals.startPlace.coordonates, false);

        }
        if (Globals.destinationPlace.coordonates.latitude != 0) {
            setMarker(Globals.destinationPlace.coordonates, true);
        }
        if (checkIfRequestComplete(false)) {
            showRoad();
        }
    }

    /**
     * Packs the request details into a bundle and schedules a broadcast at the departure time. The
     * PendingIntent always uses request code 0 with FLAG_UPDATE_CURRENT, so a newer post replaces
     * the extras and the alarm of an earlier one.
     */
    private void local_push_notifications(long milliseconds, String startAddress) {
        Bundle mBundle = new Bundle();
        mBundle.putString("RequestObjectId", request_object_id);
        mBundle.putString("name", ParseUser.getCurrentUser().getString("first_name") + " " +
                ParseUser.getCurrentUser().getString("last_name"));
        mBundle.putString("departure", startAddress);
        mBundle.putString("arrival", destinationAddressACTV.getText().toString());
        mBundle.putInt("passengers_needed", passengersNumber);
        mBundle.putString("facebookID", ParseUser.getCurrentUser().getString("facebookID"));
        mBundle.putString("description", postDescription);

        Intent intent = new Intent(getActivity(), NotificationsLocalCallTaxi.class);
        intent.putExtra("NotificationBundle", mBundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // The alarm uses wall-clock time and wakes the device. A negative offset, meaning a time
        // already passed, makes it fire immediately.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pendingIntent);

        Log.d(TAG, "Starting timer for local push notifications. Remainging millis: " + milliseconds);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catch the Back key press and go back to the first menu item
        getView().setFocusableInTouchMode(true);
        // The fragment's root view needs focus in touch mode to receive the key events.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key acts on key release. The cast requires the host to be MainActivity,
                // and selecting item 0 returns to the first menu entry.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) getActivity()).selectItem(0);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart Fragment call create request called");

        // Runs once after returning from the login activity. A successful login repeats the post
        // click, with its completeness check and description dialog. The flag is cleared either
        // way.
        if(hasLoginActivitybeenCalled) {
            if(Utilities.isFacebookLoggedIn()) {
                postRequest.performClick();
            }

            hasLoginActivitybeenCalled = false;
        }
    }
}
