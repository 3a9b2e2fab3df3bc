package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Response (Facebook's Graph API can't be had here): the outcome
 * of a stand-in Request, with its error when it failed.
 */
public final class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
