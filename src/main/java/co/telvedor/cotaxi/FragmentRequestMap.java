/*
 * Shows one departure pin for each request in Globals.itemRequests on a child Google map. Tapping
 * a pin clears the map, draws that request's departure and arrival markers, starts a route
 * download and opens a details panel. The details button passes the chosen request's fields to
 * JoinRequest. Tapping the map restores all pins. onActivityCreated must attach the map fragment
 * before onResume reads the map from it.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class FragmentRequestMap extends Fragment {

    private final static String TAG = "RequestMap";

    View view;
    /**
     * Static, so one reference is shared by all instances of this class; it is taken again from
     * the child map fragment on every onResume.
     */
    private static GoogleMap map;

    Context context;

    ParseObject userInputData;

    /**
     * Rebuilt by populateDepartureMarkers so that position i holds the pin for
     * Globals.itemRequests entry i; showRequest relies on this to find a request from a tapped
     * marker.
     */
    List<Marker> markersList;

    Button showDetails;
    LinearLayout detailsLayout;
    TextView timeOfDeparture;

    private SupportMapFragment fragment;

    // Holds the position of the selected marker in the itemRequests static ArrayList
    private int lastSelectedMarkerPosition = -1;

    /**
     * True while a single request is drawn; pin taps are ignored until a map click rebuilds the
     * pins and resets it.
     */
    private boolean areDetailsShown = false;

    // The route being downloaded for the shown request, if any
    private ShowRoadRequest roadRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_request_map, container, false);
        context = getActivity().getBaseContext();
        userInputData = new ParseObject("Requests");

        detailsLayout = (LinearLayout) view.findViewById(R.id.details_layout);
        showDetails = (Button) view.findViewById(R.id.showDetails);
        timeOfDeparture = (TextView) view.findViewById(R.id.time_of_departure);

        showDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            Intent intent = new Intent(getActivity(), JoinRequest.class);
            Bundle mBundle = new Bundle();
            // Reads the request at the index showRequest recorded when a pin was tapped.
            ItemRequest itemRequest = Globals.itemRequests.get(lastSelectedMarkerPosition);
            mBundle.putString("RequestObjectId", itemRequest.getRequest_parse_id());
            mBundle.putString("name", itemRequest.getName());
            mBundle.putString("departure", itemRequest.getDeparture());
            mBundle.putString("arrival", itemRequest.getArrival());
            mBundle.putInt("passengers_needed", itemRequest.getPassengersNeeded());
            mBundle.putInt("seats_taken", itemRequest.getSeatsTaken());
            mBundle.putString("time", itemRequest.getTime());
            mBundle.putString("facebookID", itemRequest.getFacebookID());
            mBundle.putString("description", itemRequest.getDescription());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(mBundle);
            getActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Reuses a map fragment already held by the child manager, so a recreated screen does not
        // add a second one.
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityCreated has set fragment; the camera is positioned and listeners
        // are set before the pins are added.
        map = fragment.getMap();

        //Hides the Turn By Turn Google Navigation button
        map.getUiSettings().setMapToolbarEnabled(false);
        positionMap();
        initializeMap();
        populateDepartureMarkers();
    }

    public void zoomOnLocation(LatLng myLocation) {
        if (myLocation != null) {
            LatLng coordinates = new LatLng(myLocation.latitude, myLocation.longitude);
            // Zoom level 14 centred on the point; a null location leaves the camera as it was.
            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(
                            coordinates, 14);
            map.animateCamera(yourLocation);
        }
    }

    private void setMarker(LatLng coordinates, String title) {

        // Only this overload records its marker in markersList; the anchor puts the bottom of the
        // pin icon on the coordinate.
        markersList.add(map.addMarker(new MarkerOptions()
                .position(coordinates)
                .title(title)
                .anchor(.45f, 1)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))));
    }


    /**
     * The markers added here are not put in markersList, so showRequest never matches them.
     */
    private void setMarker(LatLng coordinates, boolean isDestination, String title) {

        if (isDestination) {
            map.addMarker(new MarkerOptions()
                    .position(coordinates)
                    .title(title)
                    .anchor(.45f, 1)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.marker_arrival)));
        } else {
            map.addMarker(new MarkerOptions().position(coordinates)
                    .title(title).anchor(.45f, 1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_departure)));
        }

    }

    private void centerMapOnRomania() {
        // Fallback view at zoom 7, used when no location has been recorded.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.093055, 24.877594), 7));
    }

    private void positionMap() {
        // A latitude of exactly 0 counts as no location known.
        if (Globals.lastLocation.latitude != 0) {
            zoomOnLocation(Globals.lastLocation);
        } else {
            centerMapOnRomania();
        }
    }

    private void populateDepartureMarkers() {
        // Clears the route and all pins, then rebuilds markersList in Globals.itemRequests order,
        // so marker i belongs to request i. A route still downloading is not drawn.
        if (roadRequest != null) {
            roadRequest.cancel(false);
        }
        map.clear();
        markersList = new ArrayList<>();
        for (ItemRequest request : Globals.itemRequests) {
            setMarker(request.departureCoordonates, "Departing here");
        }
        // Lets the next pin tap open details again.
        areDetailsShown = false;
    }

    private void showRequestOnMap(ItemRequest markerDetails) {
        timeOfDeparture.setText(markerDetails.getTime());
        // This removes every departure pin, so markersList refers to removed markers until
        // populateDepartureMarkers rebuilds it.
        map.clear();
        LatLng start = markerDetails.getDepartureCoordonates();
        LatLng finish = markerDetails.getArrivalCoordonates();
        setMarker(start, false, markerDetails.getDeparture());
        setMarker(finish, true, markerDetails.getArrival());

        String url = Utilities.makeURL(start.latitude, start.longitude,
                finish.latitude, finish.longitude);

        // Kept in a field so populateDepartureMarkers can cancel the download when the pins are
        // restored.
        roadRequest = new ShowRoadRequest(url, map);
        roadRequest.execute();
    }

    private void initializeMap() {

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!areDetailsShown) {
                    showRequest(marker);
                    detailsLayout.setVisibility(View.VISIBLE);
                }
                // Returning false keeps the map's default behaviour of centring on the marker and
                // opening its info window.
                return false;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                populateDepartureMarkers();
                detailsLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showRequest(Marker marker) {
        // Walks markersList alongside Globals.itemRequests; for example, tapping the third pin
        // stops at markerNumber 2, so request 2 is drawn and remembered. If no saved marker
        // matches, nothing is drawn, but areDetailsShown is still set.
        int markerNumber = 0;
        for (Marker savedMarker : markersList) {
            if (marker.equals(savedMarker)) {
                lastSelectedMarkerPosition = markerNumber;
                showRequestOnMap(Globals.itemRequests.get(markerNumber));
                break;
            }
            markerNumber++;
        }
        areDetailsShown = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Hides the panel when leaving; the next onResume redraws all pins and resets
        // areDetailsShown.
        detailsLayout.setVisibility(View.GONE);
    }


}
