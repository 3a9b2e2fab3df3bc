package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 Session: Facebook's sign-in can't be had here. The device's
 * Facebook account is a profile that a run or test chooses with setStandInProfile (a JSON object
 * with id, first_name, last_name, email, gender); ParseFacebookUtils.logIn opens a session on it,
 * and the Graph "me" request of that session answers with it. Choose another profile, log out of
 * Parse and log in again to act as another user.
 */
public final class Session {

    private static JSONObject standInProfile;

    private final JSONObject profile;
    private final String accessToken;
    private final List<String> permissions;

    private Session(JSONObject profile, Collection<String> permissions) {
        this.profile = profile;
        this.accessToken = "standin-token-" + profile.optString("id");
        this.permissions = Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    /** Chooses the Facebook account the next logIn signs in with; null goes back to the default. */
    public static synchronized void setStandInProfile(JSONObject profile) {
        standInProfile = profile == null ? null : copy(profile);
    }

    /** The profile the next logIn signs in with: the chosen one, or a default one. */
    public static synchronized JSONObject getStandInProfile() {
        if (standInProfile != null) {
            return copy(standInProfile);
        }
        try {
            return new JSONObject()
                    .put("id", "100000000000001")
                    .put("first_name", "Andrei")
                    .put("last_name", "Popescu")
                    .put("email", "andrei.popescu@example.com")
                    .put("gender", "male");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in to the chosen account, granting the permissions asked for. */
    public static Session open(Collection<String> permissions) {
        JSONObject profile = getStandInProfile();
        if (profile.optString("id").isEmpty()) {
            throw new IllegalStateException("the stand-in profile has no id");
        }
        return new Session(profile, permissions);
    }

    public boolean isOpened() {
        return true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /** The signed-in account's profile (a copy). */
    public JSONObject getProfile() {
        return copy(profile);
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
