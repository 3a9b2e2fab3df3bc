/*
 * Hosts the navigation drawer and swaps one fragment at a time into R.id.container. onCreate fills
 * the nine drawer titles, wires the views and drawer toggle, then selects the start screen.
 * selectItem maps a drawer position either to a fragment or to an outside intent, and sets the
 * toolbar title from the same title array. A launch whose extras carry RequestObjectId, as built
 * by ParsePushReceiver and NotificationsLocalCallTaxi, opens JoinRequest with request code 1.
 * onActivityResult answers that result by switching to the taxi screen or refreshing the tagged
 * request list.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.ParseAnalytics;

public class MainActivity extends ActionBarActivity {

    private DrawerLayout drawerLayout;
    private ListView leftDrawerList;
    /**
     * Nine titles indexed by drawer position 0 to 8, the same numbering selectItem's cases use.
     * The adapter and both transitionToFragment overloads read this array. It is static, so every
     * instance overwrites the one shared array on create.
     */
    private static String[] leftSliderData = new String[9];
    private Toolbar toolbar;
    /**
     * Replaced by a new FragmentCreateRequest on each onCreate. Position 2 puts this one object
     * back into the container each time, so anything it keeps in fields outlives switching to
     * another screen and back.
     */
    private static Fragment createRequest;
    /**
     * Created in initDrawer. onPostCreate and onConfigurationChanged call it, so initDrawer must
     * have run in onCreate before either of them.
     */
    public ActionBarDrawerToggle drawerToggle;
    private String TAG = "MainActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Flushes queued fragment transactions at once, and only on a first launch, not on
        // recreation.
        if (savedInstanceState == null)
            getSupportFragmentManager().executePendingTransactions();

        Utilities.setLocationFromSharedPreferences(this);

        // Must come first, because initView's adapter and the toolbar titles set by selectItem
        // both read leftSliderData.
        populateDrawerTitles();
        initView();

        if (toolbar != null) {
            toolbar.setTitle("Navigation Drawer");
            setSupportActionBar(toolbar);
        }

        createRequest = new FragmentCreateRequest();

        Utilities.saveNotificationRequestID(this, null);

        // Needs the views found by initView and ends by calling selectItem, which replaces the
        // container and sets the toolbar title.
        initDrawer();

        // getExtras() is null when the activity starts without extras. The getString call then
        // throws and the catch below treats that as no join request. A recreated activity
        // (savedInstanceState set) opened it already.
        Bundle bundle = getIntent().getExtras();
        try {
            Log.d(TAG, "Checking requestobjectid from bundle");
            if (savedInstanceState == null && bundle.getString("RequestObjectId") != null) {
                Log.d(TAG, "Starting Join Request from notification");
                final Intent intent = new Intent(MainActivity.this, JoinRequest.class);
                intent.putExtras(bundle);
                // Request code 1 is the only case onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        } catch (NullPointerException e) {
            // The activity was not started with extras, so there is no join request to open
        }
    }

    private void initView() {
        leftDrawerList = (ListView) findViewById(R.id.drawer_listview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Set the list's adapter
        leftDrawerList.setAdapter(new DrawerArrayAdapter(this, leftSliderData));
        // Marks Home as a placeholder; selectItem in initDrawer then checks the row actually
        // shown.
        leftDrawerList.setItemChecked(0, true);
    }

    private void initDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            // Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                ParseAnalytics.trackEvent("action_drawer_opened");
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens. hideSoftInputFromWindow needs a
                // window token, which comes from the focused view, so the call is skipped when
                // nothing has focus.
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                final View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        };
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        leftDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();

        // When the intent's parse_notification boolean is true, the launch opens position 4
        // (my_rides); every other launch starts at Home, position 0. The flag being true implies
        // extras exist, so getExtras below is non-null here.
        if (intent.getBooleanExtra("parse_notification", false)) {

            String parseExtra = intent.getExtras().getString("com.parse.Data");

            Log.e(TAG, "ParseExtra" + parseExtra);

            selectItem(4);
        } else {
            selectItem(0);

        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the JoinRequest activity started in onCreate. Both extras are checked
            // independently, so a result may both switch screens and attempt a refresh.
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    final boolean callTaxi = data.getBooleanExtra("CallTaxi", false);
                    if (callTaxi) {
                        // Position 5 replaces the container with FragmentCallTaxi, exactly as
                        // tapping that drawer row does.
                        selectItem(5);
                    }
                    final boolean refreshList = data.getBooleanExtra("RefreshList", false);
                    if (refreshList) {
                        try {
                            // findFragmentByTag finds only the fragment added under this tag by
                            // position 3 while it is in the container. Otherwise it returns null,
                            // refreshList throws, and the catch skips the refresh.
                            final FragmentRequestList fragmentRequestList = (FragmentRequestList) getSupportFragmentManager()
                                                                                    .findFragmentByTag(getResources().getString(R.string.fragment_request_list));
                            fragmentRequestList.refreshList();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its drawer indicator matches the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Action bar shortcut to the request list: same position 3 as the drawer row, but with its
        // own analytics event.
        if (item.getItemId() == R.id.action_request_list) {
            ParseAnalytics.trackEvent("button_actionBar_request_list");
            selectItem(3);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // List rows come from leftSliderData in index order, so the clicked row position is
            // the selectItem position.
            selectItem(position);
        }
    }

    /**
     * Positions 0 to 6 replace the container fragment and retitle the toolbar. Positions 7 and 8
     * launch share and mail intents and leave the fragment and title as they were. Any other value
     * only reaches the highlight and close steps.
     */
    public void selectItem(final int position) {
        switch (position) {
            case 0: {
                ParseAnalytics.trackEvent("drawer_home");

                transitionToFragment(new FragmentHome(), position);

                break;
            }

            case 1: {
                ParseAnalytics.trackEvent("drawer_profile");
                transitionToFragment(new FragmentProfile(), position);

                break;
            }

            case 2: {
                ParseAnalytics.trackEvent("drawer_create_request");
                // Reuses the shared instance rather than creating a fragment, unlike the other
                // positions.
                transitionToFragment(createRequest, position);
                break;
            }

            case 3: {
                ParseAnalytics.trackEvent("drawer_request_list");

                // The only position added with a tag, and the tag is the one onActivityResult
                // looks up to refresh the list.
                transitionToFragment(new FragmentRequestList(), position, getResources().getString(R.string.fragment_request_list));

                break;
            }

            case 4: {
                ParseAnalytics.trackEvent("drawer_my_rides");

                transitionToFragment(new FragmentMyRides(), position);

                break;
            }

            case 5: {
                ParseAnalytics.trackEvent("drawer_call_taxi");
                transitionToFragment(new FragmentCallTaxi(), position);

                break;
            }

            case 6: {
                ParseAnalytics.trackEvent("drawer_settings");
                transitionToFragment(new FragmentSettings(), position);
                break;
            }

            case 7: {
                ParseAnalytics.trackEvent("drawer_invite_friends");
                showInviteFriendsDialog();
                break;
            }

            case 8: {
                ParseAnalytics.trackEvent("drawer_feedback");
                showFeedbackDialog();
                break;
            }

            default:
                break;
        }

        // Highlight the selected item and close the drawer
        leftDrawerList.setItemChecked(position, true);
        drawerLayout.closeDrawers();
    }

    /**
     * replace removes whatever fragment currently sits in the container. The title then comes from
     * leftSliderData at the same index, so position must be 0 to 8.
     */
    private void transitionToFragment(final Fragment selectedFragment, final int position) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, selectedFragment)
                .commit();

        toolbar.setTitle(leftSliderData[position]);
    }

    /**
     * Same as the overload above but registers the fragment under a tag, so it can be found later
     * with findFragmentByTag.
     */
    private void transitionToFragment(final Fragment selectedFragment, final int position, final String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, selectedFragment, tag)
                .commit();

        toolbar.setTitle(leftSliderData[position]);
    }

    private void showInviteFriendsDialog() {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        final String link_val = getResources().getString(R.string.play_store_link);
        // Wraps the link in an anchor whose text is the link itself. For link value L, body is <a
        // href="L">L</a>, and Html.fromHtml turns it into text reading just L.
        final String body = "<a href=\"" + link_val + "\">" + link_val + "</a>";
        // String concatenation turns the Spanned into plain text, so EXTRA_TEXT holds the share
        // body, a newline and the link text without markup.
        final String extraText = getResources().getString(R.string.body_share_app) + "\n" + Html.fromHtml(body);

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_share_app));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, "CoTaxi title");
        sharingIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getResources().getString(R.string.play_store_link));
        // createChooser always shows an app picker titled Share via, rather than letting a default
        // app take the intent.
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private void showFeedbackDialog() {
        // ACTION_VIEW on a mailto URI lets a mail app open a draft; the subject comes from the
        // URI's query part.
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        final Uri mailto = Uri.parse("mailto:team@feedback.example?subject=Feedback CoTaxi");
        sendIntent.setData(mailto);
        startActivity(sendIntent);
    }


    private void populateDrawerTitles() {
        final Resources resources = getResources();

        leftSliderData[0] = resources.getString(R.string.home);
        leftSliderData[1] = resources.getString(R.string.profile);
        leftSliderData[2] = resources.getString(R.string.create_request);
        leftSliderData[3] = resources.getString(R.string.request_list);
        leftSliderData[4] = resources.getString(R.string.my_rides);
        leftSliderData[5] = resources.getString(R.string.call_taxi);
        leftSliderData[6] = resources.getString(R.string.settings);
        leftSliderData[7] = resources.getString(R.string.invite_friends);
        leftSliderData[8] = resources.getString(R.string.feedback);
    }

    /**
     * Takes a View only so it can serve as a click handler. It opens the manual_taxi_link string
     * resource in whichever app handles that URI.
     */
    public void findTaxiLink(final View view) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.manual_taxi_link)));
        startActivity(browserIntent);
    }

}
