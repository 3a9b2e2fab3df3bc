/*
 * Drives MainActivity through its navigation drawer, home-screen buttons, back key and toolbar
 * menu, and after each step checks which fragment is in the container and what the toolbar title
 * says. The field main is set by the test's first line, and assertScreen, settle and pressBack all
 * read it. settle runs before every screen check, so a screen still showing its loading
 * ProgressDialog is not inspected too early. pressBack drains the main looper, so the back-stack
 * pop has already happened when the next assertion runs.
 */
package co.telvedor.cotaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {

    /**
     * Null until the test's first line builds the activity; every helper reads it.
     */
    private MainActivity main;

    @Test
    public void drawerHomeButtonsActionBarAndBackKey() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_listview);
        // The drawer has nine rows in adapter order, but only the first seven open a fragment.
        // That is why screens is shorter than titles and the loop checks a screen only for
        // positions 0 to 6.
        int[] titles = {R.string.home, R.string.profile, R.string.create_request, R.string.request_list,
                R.string.my_rides, R.string.call_taxi, R.string.settings, R.string.invite_friends, R.string.feedback};
        Class<?>[] screens = {FragmentHome.class, FragmentProfile.class, FragmentCreateRequest.class,
                FragmentRequestList.class, FragmentMyRides.class, FragmentCallTaxi.class, FragmentSettings.class};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        assertScreen(FragmentHome.class, R.string.home);

        // Each click must mark its row checked, including the last two rows, which start outside
        // apps instead of swapping the fragment.
        for (int position = 0; position < titles.length; position++) {
            assertEquals(main.getString(titles[position]), drawer.getAdapter().getItem(position));
            drawer.performItemClick(null, position, position);
            assertEquals(position, drawer.getCheckedItemPosition());
            if (position < screens.length) {
                assertScreen(screens[position], titles[position]);
            }
        }
        // Invite friends and feedback leave the settings screen in place and start outside apps.
        assertScreen(FragmentSettings.class, R.string.settings);
        // Two starts are queued by the last two rows: one intent with a mailto data URI, and one
        // chooser wrapping an ACTION_SEND whose text is the share body and the store link joined
        // by a newline.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.body_share_app) + "\n" + main.getString(R.string.play_store_link),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Each of screens 1 to 6 is opened directly with selectItem, and one back press must
        // return to home. So every screen is pushed over home rather than replacing it, and back
        // never finishes the activity.
        for (int screen = 1; screen < screens.length; screen++) {
            main.selectItem(screen);
            settle();
            pressBack();
            assertScreen(FragmentHome.class, R.string.home);
        }
        assertFalse(main.isFinishing());

        // buttons, opened and openedTitles line up by index. Each button is clicked from home and
        // then backed out of, so the next click also starts from home.
        int[] buttons = {R.id.create_request_button, R.id.request_list_button, R.id.call_taxi_button};
        Class<?>[] opened = {FragmentCreateRequest.class, FragmentRequestList.class, FragmentCallTaxi.class};
        int[] openedTitles = {R.string.create_request, R.string.request_list, R.string.call_taxi};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertScreen(opened[i], openedTitles[i]);
            pressBack();
        }

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar's request-list action must report that it was handled, and it must also move
        // the drawer's checked row to 3, the request list's drawer position.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_request_list, 0));
        assertScreen(FragmentRequestList.class, R.string.request_list);
        assertEquals(3, drawer.getCheckedItemPosition());
    }

    /**
     * Compares the exact class of the fragment in R.id.container, so a subclass would fail. Also
     * compares the toolbar's title text with the given string resource.
     */
    private void assertScreen(Class<?> screen, int title) {
        settle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(screen, shown.getClass());
        assertEquals(main.getString(title), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /** Lets the screen finish loading (its progress dialog closes) before the next step. */
    private void settle() {
        waitUntil("the screen loaded", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
    }

    /**
     * Sends a full down and up pair. Idling the main looper then runs the posted back-stack pop
     * before the caller checks the screen.
     */
    private void pressBack() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
