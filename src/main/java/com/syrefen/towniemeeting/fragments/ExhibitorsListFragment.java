/*
 * Lists exhibitors under a Sponsors header and an Exhibitors header. They are taken either from
 * all stored exhibitors or, when the fragment's arguments carry an ExhibitorCategory, from the
 * exhibitors stored for that category. The list is built from the databases when the view is
 * created. If that gives nothing, or on pull-to-refresh, all sponsors are fetched from the API,
 * the exhibitors table is replaced with them, and the list is rebuilt when the request finishes.
 * Tapping an exhibitor opens its link with an ACTION_VIEW intent.
 */
package com.syrefen.towniemeeting.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.towniemeeting.ExhibitorByCategoryActivity;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.database.ExhibitorCategoriesDatabase;
import com.syrefen.towniemeeting.database.ExhibitorsDatabase;
import com.syrefen.towniemeeting.listadapters.ExhibitorListAdapter;
import com.syrefen.towniemeeting.models.Exhibitor;
import com.syrefen.towniemeeting.models.ExhibitorCategory;
import com.syrefen.towniemeeting.models.Section;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class ExhibitorsListFragment extends DT_ListFragment {

    private ExhibitorsDatabase exhibitorsDatabase;
    private ExhibitorCategoriesDatabase exhibitorCategoriesDatabase;

    /**
     * Holds the two sections in fixed order, Sponsors then Exhibitors; created in the constructor
     * so clearSections can iterate it before setupSections has run.
     */
    private ArrayList<Section> sections;

    private ExhibitorListAdapter adapter;
    public ExhibitorCategory exhibitorCategory;

    public ExhibitorsListFragment(){
        sections = new ArrayList<>();
    }

    public static ExhibitorsListFragment newInstance(){
        ExhibitorsListFragment fragment = new ExhibitorsListFragment();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        exhibitorsDatabase = new ExhibitorsDatabase(getActivity());
        exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(getActivity());

        //get arguments if they exist
        Bundle bundle = this.getArguments();
        if(bundle != null){
            // Stays null when no arguments or no category extra is given, which makes
            // setupExhibitors show every exhibitor.
            exhibitorCategory = bundle.getParcelable(ExhibitorByCategoryActivity.EXHIBITOR_CATEGORY);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(adapter == null){
            adapter = new ExhibitorListAdapter(getActivity(), R.layout.list_exhibitor, items );
        }
        setListAdapter(adapter);

        setupExhibitors();

        // Only an empty result from the database starts a network fetch.
        if(items.size() <= 0){
            getExhibitors(true);
        }

        emptyView.setText("No exhibitors currently scheduled for this event...");
    }

    public void getExhibitors(final boolean clearList){
        Log.d("Townie", "Get Exhibitors");
        //get all sponsors from api
        RequestParams params = new RequestParams();
        setRefreshing(true);
        RestClient client = new RestClient(getActivity());
        client.get("jGetAllTMSponsors", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // The reply can arrive after the fragment is detached; getActivity() is then null
                // and nothing is cleared or stored.
                if(getActivity() != null){
                    if(clearList){
                        items.clear();
                        clearSections();
                    }
                    // Dropping the table first makes the reply replace the stored exhibitors. This
                    // fetch asks for all sponsors even when a category is set.
                    exhibitorsDatabase.dropTable(null);
                    JsonArray sponsorsArray = response.getAsJsonArray("Sponsors");
                    exhibitorsDatabase.parseExhibitors(sponsorsArray);
                }
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Exhibitors Failed");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setupExhibitors();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        // Section header rows are skipped; only exhibitor rows open the exhibitor's link.
        if(adapter.isPositionTypeItem(position)){
            Exhibitor item = (Exhibitor)adapter.getItem(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.link));
            startActivity(intent);
        }
    }


    /*RESPONSE METHODS */
    @Override
    public void onRefresh(){
        super.onRefresh();
        getExhibitors(true);
    }

    @Override
    public void loadMore(){
    }

    /**
     * Gives each section a new empty list and clears the adapter's rows, so a rebuild starts from
     * nothing.
     */
    private void clearSections(){
        for(Section section : sections){
            section.items = new ArrayList<>();
        }

        adapter.clearItems();
    }

    private void setupExhibitors(){
        // Items is replaced by the database result rather than filled through the adapter; rows
        // reach the adapter only through addSectionHeaderItem and addItem below.
        if(exhibitorCategory == null){
            items = exhibitorsDatabase.getAllExhibitors();
        }
        else{
            items = exhibitorCategoriesDatabase.getExhibitorsFromCategoryID(exhibitorCategory.categoryId);
        }

        if(items.size() > 0){
            // The first call creates the two sections; later calls empty them and the adapter, so
            // repeated rebuilds do not duplicate rows.
            setupSections();
            //split items into sponsors and exhibitors
            for(Object item : items){
                Exhibitor exh = (Exhibitor) item;
                // Index 0 is Sponsors and 1 is Exhibitors, the order in which setupSections adds
                // them.
                if(exh.isSponsor){
                    sections.get(0).items.add(item);
                }
                else{
                    sections.get(1).items.add(item);
                }
            }

            for(Section section : sections){
                // A section with no exhibitors gets no header.
                if(section.items.size() > 0){
                    // The endsWith check keeps the suffix from being added again on each rebuild:
                    // with category name Food, Sponsors becomes Sponsors - Food once and stays so.
                    if(exhibitorCategory != null && !section.title.endsWith(" - "+ exhibitorCategory.categoryName)){
                        section.title += " - "+ exhibitorCategory.categoryName;
                    }
                    adapter.addSectionHeaderItem(section.title);
                    for (int i=0; i < section.items.size(); i++){
                        Exhibitor item = (Exhibitor)section.items.get(i);
                        adapter.addItem(item);
                    }
                }
            }

        }
        adapter.notifyDataSetChanged();
    }

    private void setupSections(){
        if(sections.size() <= 0){
            Section sec1 = new Section();
            sec1.sectionId = 0;
            sec1.title = "Sponsors";
            sec1.order = 0;
            sec1.items = new ArrayList<>();
            sections.add(sec1);
            Section sec2 = new Section();
            sec2.sectionId = 0;
            sec2.title = "Exhibitors";
            sec2.order = 0;
            sec2.items = new ArrayList<>();
            sections.add(sec2);
        }
        else{
            clearSections();
        }
    }

}
