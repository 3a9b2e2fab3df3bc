package co.telvedor.cotaxi;

import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Plain holder for one join request: who sent it, who receives it, which request it points at, and
 * its status. Setters do no checks, so any field may be null.
 */
public class ItemJoinRequest {

    /**
     * Id of the stored object this item mirrors. It is null until setObjectId is called.
     */
    private String objectId;
    /** The {@link com.parse.ParseUser} who sent the {@link JoinRequest} item. */
    private ParseUser sentFrom;
    /** The {@link com.parse.ParseUser} to whom the {@link JoinRequest} item is sent. */
    private ParseUser sentTo;
    /** The request this {@link JoinRequest} item refers to. */
    private ParseObject requestPointer;
    /** The status of a {@link JoinRequest}. */
    private String status;


    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public ParseUser getSentFrom() {
        return sentFrom;
    }

    public void setSentFrom(final ParseUser sentFrom) {
        this.sentFrom = sentFrom;
    }

    public ParseUser getSentTo() {
        return sentTo;
    }

    public void setSentTo(final ParseUser sentTo) {
        this.sentTo = sentTo;
    }

    public ParseObject getRequestPointer() {
        return requestPointer;
    }

    public void setRequestPointer(final ParseObject requestPointer) {
        this.requestPointer = requestPointer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }
}
