/*
 * Shows the list of exhibitor categories and opens the exhibitors of a tapped category in
 * ExhibitorByCategoryActivity. The list is first filled from the categories stored in
 * ExhibitorCategoriesDatabase. Only when that yields nothing are categories fetched from the API
 * and stored afresh. Each stored category then gets its own request for its sponsors, which are
 * written to the database against that category. Every refill of the list goes through
 * setupExhibitorCategories, which rereads the database, so the list shows what is stored rather
 * than the network reply itself.
 */
package com.syrefen.towniemeeting.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.towniemeeting.ExhibitorByCategoryActivity;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.database.ExhibitorCategoriesDatabase;
import com.syrefen.towniemeeting.listadapters.ExhibitorCategoryListAdapter;
import com.syrefen.towniemeeting.models.ExhibitorCategory;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class ExhibitorCategoriesListFragment extends DT_ListFragment {

    /**
     * Opened in onCreate and read by setupExhibitorCategories; the fetch methods each open their
     * own instance instead.
     */
    private ExhibitorCategoriesDatabase exhibitorCategoriesDatabase;

    private ExhibitorCategoryListAdapter adapter;
    public ExhibitorCategory exhibitorCategory;

    public ExhibitorCategoriesListFragment(){
        //empty constructor
    }

    public static ExhibitorCategoriesListFragment newInstance(){
        ExhibitorCategoriesListFragment fragment = new ExhibitorCategoriesListFragment();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(getActivity());
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is kept across view re-creation and wraps the inherited items list, which
        // setupExhibitorCategories fills through it.
        if(adapter == null){
            adapter = new ExhibitorCategoryListAdapter(getActivity(), R.layout.list_exhibitor_categories, items );
        }
        setListAdapter(adapter);

        setupExhibitorCategories();

        // Only an empty database triggers a network fetch; stored categories are shown without
        // contacting the API.
        if(items.size() <= 0){
            getExhibitorCategories(true);
        }

        emptyView.setText("No exhibitor categories currently available for this event...");
    }

    /**
     * With forceRefresh the visible list is emptied before the request is made, and it is refilled
     * only after a successful reply leads to mapExhibitors.
     */
    private void getExhibitorCategories(boolean forceRefresh){
        if(forceRefresh){
            items.clear();
        }

        final ExhibitorCategoriesDatabase exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(getContext());

        //get categories from api
        RequestParams params = new RequestParams();
        RestClient client = new RestClient(getContext());
        client.get("jGetAllTMSponsorCategories", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // The table is dropped before parsing so the reply replaces, rather than adds to,
                // the stored categories; a failed request leaves the old rows in place.
                exhibitorCategoriesDatabase.dropTable(null);
                JsonArray categoriesArray = response.getAsJsonArray("Categories");
                exhibitorCategoriesDatabase.parseExhibitorCategories(categoriesArray);
                exhibitorCategoriesDatabase.close();

                mapExhibitors();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Exhibitor Categories Failed");
            }
        });
    }

    /**
     * Reads back the just-stored categories, starts one sponsors request per category, then
     * rebuilds the list from the database. With zero categories no request is made and the list is
     * rebuilt empty.
     */
    private void mapExhibitors(){
        final ExhibitorCategoriesDatabase exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(getContext());
        ArrayList<Object> categories = exhibitorCategoriesDatabase.getAllExhibitorCategories();
        int cCount = categories.size();
        if(cCount > 0){
            for(int i=0; i < cCount; i++){
                ExhibitorCategory cat = (ExhibitorCategory)categories.get(i);
                getExhibitorsForCategory(cat);
            }
        }

        setupExhibitorCategories();
    }

    private void getExhibitorsForCategory(final ExhibitorCategory category){
        final ExhibitorCategoriesDatabase exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(getContext());
        //get the sponsors of this category from api
        RequestParams params = new RequestParams();
        // The category's id selects which sponsors the API returns, and the same category object
        // is passed to parseExhibitorsToCategory so the stored rows are linked to it.
        params.add("categoryID", category.categoryId);
        RestClient client = new RestClient(getContext());
        client.get("jGetTMSponsorsByCategoryID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray exhibitorsArray = response.getAsJsonArray("SponsorsByCategory");
                exhibitorCategoriesDatabase.parseExhibitorsToCategory(category, exhibitorsArray);
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Sponsors Failed");
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        ExhibitorCategory item = (ExhibitorCategory) adapter.getItem(position);
        Log.d(" what  is it? ", item.categoryId);
        if(item != null ){
            //open activity
            Intent intent = new Intent(getActivity(), ExhibitorByCategoryActivity.class);
            // The whole category object is passed as the extra, keyed by EXHIBITOR_CATEGORY, for
            // the opened activity to read back.
            intent.putExtra(ExhibitorByCategoryActivity.EXHIBITOR_CATEGORY, item);
            startActivity(intent);
        }
    }

    /*RESPONSE METHODS */
    @Override
    public void onRefresh(){
    }

    @Override
    public void loadMore(){
    }

    private void setupExhibitorCategories(){
        // items, the adapter's list, is emptied, and each stored category is then handed to the
        // adapter one by one.
        ArrayList<Object> stored = exhibitorCategoriesDatabase.getAllExhibitorCategories();
        items.clear();
        int cCount = stored.size();
        if(cCount > 0){
            for(int i=0; i < cCount; i++){
                ExhibitorCategory item = (ExhibitorCategory)stored.get(i);
                adapter.addItem(item);
            }
        }
        Log.d(" got items ", ""+ items.size());
        // Without this notification the ListView keeps drawing the rows it had before the refill.
        adapter.notifyDataSetChanged();
    }

}
