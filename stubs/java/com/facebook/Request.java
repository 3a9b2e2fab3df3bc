package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3 Graph Request: Facebook's Graph API can't be had here. The "me"
 * request answers on the main looper with the profile of the session it was made with, or with
 * an authentication error when there is no open session.
 */
public final class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    FacebookRequestError error = new FacebookRequestError(
                            FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION,
                            "An open session is needed to read /me");
                    callback.onCompleted(null, new Response(error));
                } else {
                    callback.onCompleted(new GraphUser(session.getProfile()), new Response(null));
                }
            }
        });
    }
}
