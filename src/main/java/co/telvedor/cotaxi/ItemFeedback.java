/*
 * Holds one piece of written feedback: the user who sent it, the user it is about, and its text.
 * It only stores and returns these three values and does no checks.
 */
package co.telvedor.cotaxi;

import com.parse.ParseUser;

public class ItemFeedback {

    private ParseUser sentFrom;
    private ParseUser sentTo;
    private String feedbackText;

    public ParseUser getSentFrom() {
        return sentFrom;
    }

    public void setSentFrom(ParseUser sentFrom) {
        this.sentFrom = sentFrom;
    }

    public ParseUser getSentTo() {
        return sentTo;
    }

    public void setSentTo(ParseUser sentTo) {
        this.sentTo = sentTo;
    }

    public String getFeedbackText() {
        return feedbackText;
    }

    public void setFeedbackText(String feedbackText) {
        this.feedbackText = feedbackText;
    }
}
