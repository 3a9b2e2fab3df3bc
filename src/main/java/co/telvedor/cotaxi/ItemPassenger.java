/*
 * Holds one passenger's facebookID and user object id together with the id of the request they
 * belong to. Each field has a plain getter and setter with no checks, so unset fields stay null.
 */
package co.telvedor.cotaxi;

public class ItemPassenger {

    private String facebookID;
    private String userObjectId;
    private String requestId;

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(final String facebookID) {
        this.facebookID = facebookID;
    }

    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(final String userObjectId) {
        this.userObjectId = userObjectId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }
}
