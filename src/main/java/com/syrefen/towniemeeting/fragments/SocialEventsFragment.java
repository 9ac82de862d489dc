/*
 * Reads the HTML stored under event_social_events_description in the private UserPreferences file
 * and renders it into the shared text layout's TextView. The text is read only in onCreateView, so
 * a newer download appears only once this view is created again.
 */
package com.syrefen.towniemeeting.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;

/**
 * Shows the event's social events description stored by MainActivity, as HTML.
 */
public class SocialEventsFragment extends Fragment {

    public SocialEventsFragment() {
    }

    public static SocialEventsFragment newInstance() {
        return new SocialEventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.text);
        // Must be the same file name and key that MainActivity writes to, or the page stays empty.
        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        String description = settings.getString("event_social_events_description", "");

        // No image getter is passed, as AboutFragment passes one, so img tags in this text are not
        // loaded from the network.
        textView.setText(Html.fromHtml(description));

        return rootView;
    }
}
