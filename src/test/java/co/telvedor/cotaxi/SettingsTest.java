/*
 * Walks through the settings screen with the onboarding marked as seen. It opens drawer entry 6,
 * starts the tutorial from its button, and checks that backing out finishes the tutorial and
 * leaves settings in the container. It then opens About and leaves it through the home button.
 */
package co.telvedor.cotaxi;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void tutorialAgainThenBackAndTheAboutScreen() {
        // The onboarding flag is stored as false before MainActivity is built, so the tutorial
        // checked below is the one the settings button launches.
        app.getSharedPreferences(ActivityOnBoarding.ONBOARDING_KEY, 0).edit()
                .putBoolean(ActivityOnBoarding.ONBOARDING_SHOW, false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.tutorial_button).performClick();
        Intent tutorialIntent = shadowOf(main).getNextStartedActivity();
        // MainActivity is paused and stopped while the tutorial covers it, then restarted once the
        // tutorial finishes; the settings fragment must still be in the container.
        controller.pause().stop();
        ActivityOnBoarding tutorial = Robolectric.buildActivity(ActivityOnBoarding.class, tutorialIntent).setup().get();
        assertFalse(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        // The tutorial pager must have four pages.
        assertEquals(4, ((ViewPagerWithOutOfBounds) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        controller.restart().start().resume();
        assertEquals(FragmentSettings.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());

        main.findViewById(R.id.about_button).performClick();
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), aboutIntent.getComponent().getClassName());
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, aboutIntent).setup().get();
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }
}
