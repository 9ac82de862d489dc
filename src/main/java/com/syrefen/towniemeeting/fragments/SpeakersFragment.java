/*
 * Shows the conference speakers from a local database and refreshes that database from a REST
 * endpoint. The list is first filled from stored speakers. If that leaves it empty, a request
 * fetches speakers and courses, rewrites the databases, and onFinish reloads the list. The list is
 * built only from SpeakersDatabase and never from the response itself, so the network step only
 * writes to storage.
 */
package com.syrefen.towniemeeting.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.SpeakerActivity;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.SpeakersDatabase;
import com.syrefen.towniemeeting.listadapters.SpeakersListAdapter;
import com.syrefen.towniemeeting.models.Speaker;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class SpeakersFragment extends DT_ListFragment {

    private SpeakersDatabase speakersDatabase;
    private CoursesDatabase coursesDatabase;
    public SpeakersListAdapter adapter;

    public SpeakersFragment() {}
    public static SpeakersFragment newInstance() {
        SpeakersFragment fragment = new SpeakersFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Opened in onCreate so both databases exist before onViewCreated reads them.
        speakersDatabase = new SpeakersDatabase(getActivity());
        coursesDatabase = new CoursesDatabase(getActivity());

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SpeakersListAdapter(getActivity(),R.layout.list_speaker,items);
        setListAdapter(adapter);

        // Shows cached speakers at once; the network fetch happens only when the cache is empty.
        setupSpeakers();

        if (items.size() <= 0) {
            getSpeakers();
        }

        emptyView.setText("No speakers currently scheduled....");

    }

    public void getSpeakers() {

        Log.d("Townie","Get Speakers");

        RequestParams params = new RequestParams();

        setRefreshing(true);

        RestClient client = new RestClient(getActivity());
        client.get("jGetAllTMSpeakers", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {

                // When the fragment is detached the response is dropped and nothing is written,
                // but onFinish still reloads from the database.
                if (getActivity() != null) {

                    // Only the speakers table is cleared before parsing; the courses are parsed
                    // into coursesDatabase with no drop here.
                    speakersDatabase.dropTable(null);

                    JsonArray speakersArray = response.getAsJsonArray("Speakers");
                    speakersDatabase.parseSpeakers(speakersArray);

                    JsonArray coursesArray = response.getAsJsonArray("Courses");
                    coursesDatabase.parseCourses(coursesArray);
                }


            }

            @Override
            public void onFailure() {

                Log.d("Townie","Get Speakers Failed");

            }

            @Override
            public void onFinish() {
                super.onFinish();

                setRefreshing(false);

                setupSpeakers();

            }

        });
    }


    public void onListItemClick(ListView l, View v, int position, long id) {

        // Every item is a Speaker because setupSpeakers is the only code here that fills items;
        // putExtra needs Speaker to be Serializable or Parcelable.
        final Speaker speaker = (Speaker)items.get(position);
        if (speaker != null) {
            // Open speaker details
            Intent intent = new Intent(getActivity(),SpeakerActivity.class);
            intent.putExtra(SpeakerActivity.SPEAKER, speaker);
            startActivity(intent);

        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // A manual refresh always fetches, even when speakers are already stored.
        getSpeakers();

    }
    public void loadMore(){

    }


    /**
     * Rebuilds items from the database and notifies the adapter, so the screen matches whatever
     * the last fetch stored.
     */
    private void setupSpeakers() {

        items.clear();

        ArrayList<Object> speakers = speakersDatabase.getAllSpeakers();

        for (Object obj : speakers) {

            Speaker speaker = (Speaker)obj;
            items.add(speaker);

        }

        adapter.notifyDataSetChanged();
    }
}
