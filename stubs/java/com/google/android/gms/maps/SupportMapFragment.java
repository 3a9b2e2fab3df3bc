package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services maps' SupportMapFragment: the map renderer can't be had here
 * (and the served versions no longer have getMap()). Its view is a plain FrameLayout; its
 * GoogleMap exists from the start and keeps what the app adds, for runs and tests to read
 * (findFragmentById(R.id.map) in the screen's child fragment manager, then getMap()).
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(232, 229, 220));
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
