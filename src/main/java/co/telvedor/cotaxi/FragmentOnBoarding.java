/*
 * Shows onboarding slides in a pager with a dot indicator and a button labelled next on every
 * slide but the last, where it reads finish. Three actions call closeOnBoarding: the skip button,
 * the button on the last slide, and a swipe past the end of the last slide. closeOnBoarding starts
 * ActivityFirstLogin, stores false under onboarding_show in preferences, and finishes the host
 * activity. The adapter is built with the device's language code.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Locale;

public class FragmentOnBoarding extends Fragment {

    public static final String TAG = "detailsFragment";


    /**
     * Button labels read from resources in onCreateView; onPageSelected swaps between them.
     */
    String next,finish;

    /**
     * Preferences file name and the boolean key inside it; closeOnBoarding writes false to that
     * key.
     */
    public static final String ONBOARDING_KEY = "onboarding_status";
    public static final String ONBOARDING_SHOW = "onboarding_show";

    OnBoardingSlidesFragmentAdapter mAdapter;
    ViewPagerWithOutOfBounds mPager;
    PageIndicator mIndicator;
    Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        finish = getResources().getString(R.string.finish);
        next = getResources().getString(R.string.next);


        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        mAdapter = new OnBoardingSlidesFragmentAdapter(
                getActivity().getSupportFragmentManager(), Locale.getDefault().getLanguage());

        mPager = (ViewPagerWithOutOfBounds) view.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        ( (CirclePageIndicator) mIndicator)
                .setSnap(true);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The current item is compared with the last index: with four slides, item 3 shows
                // finish and items 0 to 2 show next.
                if (mPager.getAdapter().getCount() - 1 == mPager.getCurrentItem()){
                    nextButton.setText(finish);
                }else{
                    nextButton.setText(next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mPager.setOnSwipeOutListener(new ViewPagerWithOutOfBounds.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtStart() {

            }

            @Override
            public void onSwipeOutAtEnd() {
                // Only a swipe past the last slide closes onboarding; a swipe before the first
                // slide does nothing.
                if (mPager.getAdapter().getCount() - 1 == mPager.getCurrentItem()){
                    closeOnBoarding();
                }
            }
        });

        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOnBoarding();
            }
        });

        nextButton = (Button)view.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last slide this button closes onboarding; on any other slide it moves
                // forward one page.
                if (mPager.getAdapter().getCount() - 1 == mPager.getCurrentItem()){
                    closeOnBoarding();
                }else{
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }


            }
        });

        return view;
    }

    private void closeOnBoarding() {
        // The login screen is started first. apply then queues the write without blocking, and
        // finish takes this activity off the back stack so back does not return here.
        Intent intent = new Intent(getActivity(),ActivityFirstLogin.class);
        startActivity(intent);
        // The file name is ONBOARDING_KEY.
        SharedPreferences adPrefs = getActivity().getSharedPreferences(ONBOARDING_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = adPrefs.edit();
        mEditor.putBoolean(ONBOARDING_SHOW, false);
        mEditor.apply();
        getActivity().finish();
    }
}
