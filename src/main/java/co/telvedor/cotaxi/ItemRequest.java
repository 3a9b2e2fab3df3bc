package co.telvedor.cotaxi;

import com.google.android.gms.maps.model.LatLng;

/**
 * One ride request row, filled from a Requests object by the request list, my rides and the
 * history screens. FragmentRequestMap reads departureCoordonates directly.
 */
public class ItemRequest {

    private String request_parse_id;
    private String name;
    private String facebookID;
    private String departure;
    private String arrival;
    private int passengersNeeded;
    private int seatsTaken;
    private String description;
    private String time;
    private int day;
    private int hour;
    private int minute;
    private int month;
    private String monthString;
    private int year;
    private String nr_likes;
    private String nr_dislikes;
    LatLng departureCoordonates;
    private LatLng arrivalCoordonates;

    public String getRequest_parse_id() {
        return request_parse_id;
    }

    public void setRequest_parse_id(final String request_parse_id) {
        this.request_parse_id = request_parse_id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(final String facebookID) {
        this.facebookID = facebookID;
    }

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(final String departure) {
        this.departure = departure;
    }

    public String getArrival() {
        return arrival;
    }

    public void setArrival(final String arrival) {
        this.arrival = arrival;
    }

    public int getPassengersNeeded() {
        return passengersNeeded;
    }

    public void setPassengersNeeded(final int passengersNeeded) {
        this.passengersNeeded = passengersNeeded;
    }

    public int getSeatsTaken() {
        return seatsTaken;
    }

    public void setSeatsTaken(final int seatsTaken) {
        this.seatsTaken = seatsTaken;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(final String time) {
        this.time = time;
    }

    public void setDay(final int day) {
        this.day = day;
    }

    public void setHour(final int hour) {
        this.hour = hour;
    }

    public void setMinute(final int minute) {
        this.minute = minute;
    }

    public void setMonth(final int month) {
        this.month = month;
    }

    public void setMonthString(final String monthString) {
        this.monthString = monthString;
    }

    public void setYear(final int year) {
        this.year = year;
    }

    public void setNr_likes(final String nr_likes) {
        this.nr_likes = nr_likes;
    }

    public void setNr_dislikes(final String nr_dislikes) {
        this.nr_dislikes = nr_dislikes;
    }

    public LatLng getDepartureCoordonates() {
        return departureCoordonates;
    }

    public void setDepartureCoordonates(final LatLng departureCoordonates) {
        this.departureCoordonates = departureCoordonates;
    }

    public LatLng getArrivalCoordonates() {
        return arrivalCoordonates;
    }

    public void setArrivalCoordonates(final LatLng arrivalCoordonates) {
        this.arrivalCoordonates = arrivalCoordonates;
    }
}
