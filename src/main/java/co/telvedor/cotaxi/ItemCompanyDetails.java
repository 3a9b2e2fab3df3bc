package co.telvedor.cotaxi;

/**
 * Holds one taxi company from the CallTaxi class: its name, city, day and night prices and the
 * phone number the call button dials.
 */
public class ItemCompanyDetails {

    private String name;
    private String city;
    private String price_day;
    private String price_night;
    private String phone_number;

    public ItemCompanyDetails(String name, String city, String price_day, String price_night, String phone_number) {
        this.name = name;
        this.city = city;
        this.price_day = price_day;
        this.price_night = price_night;
        this.phone_number = phone_number;
    }

    public String getName() {
        return name;
    }

    public String getPrice_day() {
        return price_day;
    }

    public String getPrice_night() {
        return price_night;
    }

    public String getPhone_number() {
        return phone_number;
    }
}
