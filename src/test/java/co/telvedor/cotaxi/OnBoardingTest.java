/*
 * Checks the four-slide onboarding screen. Next moves one slide at a time and reads Finish on the
 * last slide. Finish, Skip, or a left swipe past the last slide each start ActivityFirstLogin and
 * finish the screen. Once left, the screen is marked as seen in its shared preferences, so a later
 * start forwards straight to the login. The second test clears those preferences to show the
 * slides again.
 */
package co.telvedor.cotaxi;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnBoardingTest extends AppTestBase {

    @Test
    public void nextMovesOneSlideAndFinishOpensTheLoginOnce() {
        ActivityOnBoarding onBoarding = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        ViewPagerWithOutOfBounds pager = (ViewPagerWithOutOfBounds) onBoarding.findViewById(R.id.pager);
        Button next = (Button) onBoarding.findViewById(R.id.next);
        assertEquals(4, pager.getAdapter().getCount());

        // Three clicks move the pager from slide 0 to slide 3, and the screen must still be open
        // at the end.
        for (int slide = 1; slide < 4; slide++) {
            next.performClick();
            assertEquals(slide, pager.getCurrentItem());
        }
        assertEquals(onBoarding.getString(R.string.finish), next.getText().toString());
        assertFalse(onBoarding.isFinishing());

        next.performClick();
        Intent login = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(ActivityFirstLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(onBoarding.isFinishing());

        // Seen once: the next start goes straight to the login.
        ActivityOnBoarding again = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        assertEquals(ActivityFirstLogin.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipAndASwipePastTheLastSlideOpenTheLogin() {
        ActivityOnBoarding skipped = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        assertOpensTheLogin(skipped);
        // The default is true, so this passes only if skipping wrote false under ONBOARDING_SHOW.
        assertFalse(app.getSharedPreferences(ActivityOnBoarding.ONBOARDING_KEY, 0)
                .getBoolean(ActivityOnBoarding.ONBOARDING_SHOW, true));

        app.getSharedPreferences(ActivityOnBoarding.ONBOARDING_KEY, 0).edit().clear().commit();
        ActivityOnBoarding swiped = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        ViewPagerWithOutOfBounds pager = (ViewPagerWithOutOfBounds) swiped.findViewById(R.id.pager);
        // On the first slide a swipe only turns the page and must not leave the screen.
        swipeLeft(pager);
        assertFalse(swiped.isFinishing());
        while (pager.getCurrentItem() < 3) {
            swiped.findViewById(R.id.next).performClick();
        }
        // On slide 3 the same swipe has no page to go to and opens the login instead.
        swipeLeft(pager);
        assertOpensTheLogin(swiped);
    }

    private static void assertOpensTheLogin(ActivityOnBoarding onBoarding) {
        assertEquals(ActivityFirstLogin.class.getName(),
                shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onBoarding.isFinishing());
    }

    /**
     * Sends down, move, move and up at x 300, 220, 140 and 60 along the middle row, 10 ms apart,
     * which is a 240-pixel leftward drag. Idling the looper for a second lets the pager finish its
     * scroll before the caller checks it.
     */
    private static void swipeLeft(ViewPagerWithOutOfBounds pager) {
        long start = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        int[] xs = {300, 220, 140, 60};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, action, xs[i], y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
