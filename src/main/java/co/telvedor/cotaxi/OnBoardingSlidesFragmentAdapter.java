package co.telvedor.cotaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The onboarding slides: four pages, each a title and a text from the string arrays. The device's
 * language is kept for the slides; Android already picks the strings in that language.
 */
public class OnBoardingSlidesFragmentAdapter extends FragmentPagerAdapter {

    private static final int SLIDES = 4;
    private String language;

    public OnBoardingSlidesFragmentAdapter(FragmentManager fm, String language) {
        super(fm);
        this.language = language;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt(SlideFragment.POSITION, position);
        Fragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public int getCount() {
        return SLIDES;
    }

    public static class SlideFragment extends Fragment {

        static final String POSITION = "position";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.onboarding_slide, container, false);
            int position = getArguments().getInt(POSITION);
            ((TextView) view.findViewById(R.id.slide_title)).setText(getResources().getStringArray(R.array.onboarding_titles)[position]);
            ((TextView) view.findViewById(R.id.slide_text)).setText(getResources().getStringArray(R.array.onboarding_texts)[position]);
            return view;
        }
    }
}
