/*
 * Inflates the shared text layout and fills its one TextView with the hotel_information string
 * resource. It reads no stored preferences, so it shows the same text whatever the last event
 * download held.
 */
package com.syrefen.towniemeeting.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;

/**
 * Shows the hotel information, a static text resource; nothing is downloaded for it.
 */
public class HotelFragment extends Fragment {

    public HotelFragment() {
    }

    public static HotelFragment newInstance() {
        return new HotelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment manager to add the view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_text, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.text);
        textView.setText(R.string.hotel_information);

        return rootView;
    }
}
