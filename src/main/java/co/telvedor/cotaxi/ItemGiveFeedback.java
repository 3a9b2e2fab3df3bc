package co.telvedor.cotaxi;

/**
 * Holds one rider the user can give feedback to: the name, the Facebook id for the picture and the
 * MyRides row that is marked once the feedback is sent.
 */
public class ItemGiveFeedback {

    private String name;
    private String facebookId;
    private String myRidesObjectId;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(final String facebookId) {
        this.facebookId = facebookId;
    }

    public String getMyRidesObjectId() {
        return myRidesObjectId;
    }

    public void setMyRidesObjectId(final String myRidesObjectId) {
        this.myRidesObjectId = myRidesObjectId;
    }
}
