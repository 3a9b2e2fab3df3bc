package co.telvedor.cotaxi;

import android.content.Intent;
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
}
