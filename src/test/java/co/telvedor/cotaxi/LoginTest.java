/*
 * Covers the login screens with Facebook login and a Parse user. One test logs in and checks that
 * the Facebook profile was copied to the _User object and the installation linked. Another shows
 * that with no network the button only toasts, and that a user who is already logged in skips the
 * screen. The third continues without login, opens the profile from the drawer, follows the login
 * prompt to ActivityLogin and returns to MainActivity, which must then show the new profile.
 */
package co.telvedor.cotaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.Session;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void facebookLoginCopiesTheProfileLinksTheInstallationAndOpensMain() throws Exception {
        JSONObject profile = profile("Ioana", "Marin");
        // The profile is handed to the Facebook Session before the button is pressed.
        Session.setStandInProfile(profile);
        ActivityFirstLogin login = Robolectric.buildActivity(ActivityFirstLogin.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        waitUntil("the login to finish", login::isFinishing);
        // A successful first login finishes the screen and opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        ParseUser user = ParseUser.getCurrentUser();
        // Waits for the profile to be saved to the user before reading the _User object back.
        waitUntilSaved(profile);
        ParseObject saved = ParseQuery.getQuery("_User").get(user.getObjectId());
        assertEquals("Ioana", saved.getString("first_name"));
        assertEquals("Marin", saved.getString("last_name"));
        assertEquals(profile.getString("email"), saved.getString("email"));
        assertEquals("female", saved.getString("gender"));
        // The Facebook_JSON array keeps the profile as its first element, with the Facebook id.
        assertEquals(profile.getString("id"), saved.getJSONArray("Facebook_JSON").getJSONObject(0).getString("id"));
        waitUntilLinked(user);
    }

    @Test
    public void offlineOnlyToastsAndALoggedInUserSkipsTheScreen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ParseTestHelper.startEventuallyQueue();
        // A null active network is how the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityFirstLogin offline = Robolectric.buildActivity(ActivityFirstLogin.class).setup().get();
        offline.findViewById(R.id.login_button).performClick();
        // Offline, the button must only toast: no dialog, no logged-in user, and the screen stays
        // open.
        assertEquals(offline.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(offline.isFinishing());

        // Puts the original network back for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        logIn(profile("Radu", "Stan"));
        ActivityFirstLogin again = Robolectric.buildActivity(ActivityFirstLogin.class).setup().get();
        // With a user already logged in, the screen finishes on its own and opens MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continueWithoutLoginThenTheProfileAsksForTheLoginAndGetsItBack() throws Exception {
        ActivityFirstLogin first = Robolectric.buildActivity(ActivityFirstLogin.class).setup().get();
        // Continuing without login finishes the first screen and opens MainActivity with no user.
        first.findViewById(R.id.continue_without_login_button).performClick();
        assertTrue(first.isFinishing());
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        MainActivity main = controller.get();
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ask_to_login_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posts, so the started login activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), loginIntent.getComponent().getClassName());

        // Main is paused and stopped, as if covered by the login screen, so restarting it later
        // runs its return path.
        controller.pause().stop();
        JSONObject dana = profile("Dana", "Pop");
        Session.setStandInProfile(dana);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent).setup().get();
        login.findViewById(R.id.login_button).performClick();
        waitUntil("the login to return", login::isFinishing);
        // This login screen returns to its caller and starts nothing new.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(Utilities.isFacebookLoggedIn());
        waitUntilSaved(dana);
        // Bringing main back must load the freshly logged-in profile into the profile view.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the profile shown", () -> main.findViewById(R.id.profile_name) != null
                && text(main, R.id.profile_name).equals("Dana Pop"));
    }
}
