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
import com.syrefen.towniemeeting.utils.URLImageParser;

/**
 * Shows the event's long description stored by MainActivity as HTML, with its images loaded by
 * URLImageParser. MainActivity navigates here again after a download, so the new text is read.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.text);
        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        String description = settings.getString("event_long_description", "");

        // The parser redraws the TextView as each image arrives.
        textView.setText(Html.fromHtml(description, new URLImageParser(textView, getActivity()), null));

        return rootView;
    }
}
