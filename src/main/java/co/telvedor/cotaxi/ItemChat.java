package co.telvedor.cotaxi;

/**
 * One chat message as stored in Firebase. Firebase maps it through the getters and builds it back
 * with the empty constructor.
 */
public class ItemChat {

    private String message;
    private String author;
    private String userId;

    @SuppressWarnings("unused")
    private ItemChat() {
    }

    public ItemChat(String message, String author, String userId) {
        this.message = message;
        this.author = author;
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    public String getUserId() {
        return userId;
    }
}
