package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 FacebookRequestError (Facebook's Graph API can't be had here):
 * why a stand-in Request failed.
 */
public final class FacebookRequestError {

    public enum Category {
        AUTHENTICATION_RETRY,
        AUTHENTICATION_REOPEN_SESSION
    }

    private final Category category;
    private final String message;

    FacebookRequestError(Category category, String message) {
        this.category = category;
        this.message = message;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: category: " + category + ", message: " + message + "}";
    }
}
