package co.telvedor.cotaxi;

/**
 * The login asked for by a screen that needs it. It is the first login, but it goes back to the
 * screen that opened it instead of on to MainActivity; that screen checks the login in onStart.
 */
public class ActivityLogin extends ActivityFirstLogin {

    @Override
    public void continueToMainActivity() {
        finish();
    }
}
