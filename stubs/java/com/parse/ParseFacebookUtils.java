package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Parse's Facebook utilities (ParseFacebookUtils, built on the Facebook SDK that
 * can't be had here). logIn signs in to the stand-in Facebook account (com.facebook.Session,
 * whose profile a run chooses) and then signs a real Parse user in on the backend with that
 * account's `facebook` auth data, {"id", "access_token"}, through the Parse SDK.
 */
public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    private static Session session;

    private ParseFacebookUtils() {
    }

    /** The callback is called on the main thread with the user, or with the ParseException. */
    public static void logIn(List<String> permissions, Activity activity, LogInCallback callback) {
        Session opened = Session.open(permissions);
        synchronized (ParseFacebookUtils.class) {
            session = opened;
        }
        Map<String, String> authData = new HashMap<>();
        authData.put("id", opened.getProfile().optString("id"));
        authData.put("access_token", opened.getAccessToken());
        ParseTaskUtils.callbackOnMainThreadAsync(
                ParseUser.logInWithInBackground(AUTH_TYPE, authData), callback);
    }

    /**
     * Nothing is left to do here: the stand-in opens no Facebook activity, so no result comes
     * back to hand over; logIn's callback is called without it.
     */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    /** The session opened by the last logIn in this process, or null. */
    public static synchronized Session getSession() {
        return session;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }
}
