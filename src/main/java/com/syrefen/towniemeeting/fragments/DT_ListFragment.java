/*
 * Base list screen that subclasses customise through protected fields and overridable hooks.
 * onCreateView inflates a layout with two swipe-to-refresh containers, one around the list and one
 * around the empty view, and both report to onRefresh. When footerViewResId is set, onViewCreated
 * inflates footer content with up to five buttons found by id name through reflection and wired to
 * button1Pressed to button5Pressed. It then installs a scroll listener that pages through loadMore
 * and, with autoHideListFooter, slides the footer in and out. currentPage is shared between the
 * scroll listener, which advances it, and onRefresh, which sets it back to 1.
 */
package com.syrefen.towniemeeting.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.layouts.DT_SwipeRefreshLayout;
import com.syrefen.towniemeeting.listadapters.DT_ScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DT_ListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String LOG_TAG = DT_ListFragment.class.getSimpleName();


    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";

    private DT_ScrollListener scrollListener;

    /**
     * Wraps the list. emptySwipeLayout is registered as the list's empty view, so the ListView
     * shows that container instead of its rows when the adapter is empty.
     */
    protected DT_SwipeRefreshLayout swipeLayout;
    protected SwipeRefreshLayout emptySwipeLayout;
    protected TextView emptyView;
    private Animation mSlideInBottom;
    private Animation mSlideOutBottom;

    protected Button button1;
    protected Button button2;
    protected Button button3;
    protected Button button4;
    protected Button button5;

    protected ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Layout resource for the footer content; -1 means no footer, and every footer check compares
     * against it. It must be set before onViewCreated runs to have any effect.
     */
    protected int footerViewResId = -1;
    protected View footerView;
    /**
     * Read in onViewCreated and in the scroll callbacks. When true, the footer starts hidden and
     * then follows the scroll direction.
     */
    protected boolean autoHideListFooter = false;
    /**
     * Copied into the scroll listener once, in setupScrollListener, so a later change does not
     * reach the existing listener.
     */
    protected boolean loadMoreOnScroll = true;
    /**
     * Page last requested by the scroll listener; onRefresh sets it back to 1.
     */
    public int currentPage = 1;

    private ActionMode mActionMode;

    private int displayOptions = 10;

    protected Menu menu;

    public DT_ListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.list_layout, container, false);

        footerView = rootView.findViewById(R.id.footer);

        mSlideInBottom = AnimationUtils.loadAnimation(getActivity(),R.anim.list_footer_in);
        mSlideOutBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.list_footer_out);

        swipeLayout = (DT_SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Both swipe layouts use this fragment as their refresh listener, so a pull on either one
        // reaches onRefresh.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The custom swipe layout runs these when a pull is cancelled or starts, and
        // togglePullToRefreshTitleText receives false or true respectively.
        swipeLayout.setOnActionCancel(new Runnable() {
            @Override
            public void run() {
                togglePullToRefreshTitleText(false);
            }
        });
        swipeLayout.setOnActionStart(new Runnable() {
            @Override
            public void run() {
                togglePullToRefreshTitleText(true);
            }
        });

        emptySwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptySwipeLayout.setOnRefreshListener(this);
        emptySwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        emptyView = (TextView)emptySwipeLayout.findViewById(R.id.emptyView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();

        if(footerViewResId > -1){

            // Add footer to list view
            View v = getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
            // A list_footer row is appended as a ListView footer. The subclass content goes into
            // the separate footer container from the root layout, which is the view the scroll
            // callbacks animate.
            listView.addFooterView(v);

            // Add custom footer content subclass provided
            ViewGroup footer = (ViewGroup)footerView;
            View footerContentView = getActivity().getLayoutInflater().inflate(footerViewResId, null);
            footer.addView(footerContentView);

            // Each button is looked up by the id name button1 to button5. getResId returns 0 for a
            // name R.id lacks, and any button that is not found stays null and gets no listener,
            // so a footer may hold any subset.
            button1 = (Button)footerContentView.findViewById(getResId("button1", R.id.class));
            if(button1 != null){
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button1Pressed();
                    }
                });
            }

            button2 = (Button)footerContentView.findViewById(getResId("button2", R.id.class));
            if(button2 != null){
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button2Pressed();
                    }
                });
            }

            button3 = (Button)footerContentView.findViewById(getResId("button3", R.id.class));
            if(button3 != null){
                button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button3Pressed();
                    }
                });
            }

            button4 = (Button)footerContentView.findViewById(getResId("button4", R.id.class));
            if(button4 != null){
                button4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button4Pressed();
                    }
                });
            }

            button5 = (Button)footerContentView.findViewById(getResId("button5", R.id.class));
            if(button5 != null){
                button5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button5Pressed();
                    }
                });
            }

            // With autoHideListFooter the footer starts hidden and the first upward scroll reveals
            // it; without it the footer stays shown.
            footerView.setVisibility(autoHideListFooter ? View.INVISIBLE : View.VISIBLE);
        }

        // The empty container keeps pull-to-refresh available when the list has no rows.
        listView.setEmptyView(emptySwipeLayout);

        // Needs swipeLayout from onCreateView and the created list view, so it runs last.
        setupScrollListener();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * The default handlers only log and show a toast. Each footer button calls its matching
     * method, so a subclass overrides the ones its layout contains.
     */
    public void button1Pressed(){
        Log.d(LOG_TAG, "button 1 pressed");

        // Display a toast
        Toast toast = Toast.makeText(getActivity(), "button 1 pressed", Toast.LENGTH_SHORT);
        toast.show();
    }

    public void button2Pressed(){
        Log.d(LOG_TAG, "button 2 pressed");
        Toast toast = Toast.makeText(getActivity(), "button 2 pressed", Toast.LENGTH_SHORT);
        toast.show();
    }

    public void button3Pressed(){
        Log.d(LOG_TAG, "button 3 pressed");
        Toast toast = Toast.makeText(getActivity(), "button 3 pressed", Toast.LENGTH_SHORT);
        toast.show();
    }

    public void button4Pressed(){
        Log.d(LOG_TAG, "button 4 pressed");
        Toast toast = Toast.makeText(getActivity(), "button 4 pressed", Toast.LENGTH_SHORT);
        toast.show();
    }

    public void button5Pressed(){
        Log.d(LOG_TAG, "button 5 pressed");
        Toast toast = Toast.makeText(getActivity(), "button 5 pressed", Toast.LENGTH_SHORT);
        toast.show();
    }

    // Helper method to retrieve resource ID based on string value and class type
    public static int getResId(String variableName, Class<?> c) {
        Field f;
        int resId = 0;
        try {
            f = c.getField(variableName);
            try {
                resId = f.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    @Override
    public void onRefresh() {
        // currentPage returns to 1 and the scroll listener is reset with it. scrollListener exists
        // only after setupScrollListener, which onViewCreated calls.
        currentPage = 1;
        scrollListener.reset();
        togglePullToRefreshTitleText(false);
    }

    private void togglePullToRefreshTitleText(boolean show) {
    }

    /**
     * Hook that the scroll listener calls after storing the requested page in currentPage. This
     * version only logs.
     */
    public void loadMore(){
        Log.d("Townie", "DT_ListFragment: loadMore: "+currentPage);
    }

    public void setupScrollListener(){

        ListView listView = getListView();

        // Add scroll listener for loading more and displaying footer
        swipeLayout.setMyScrollableView(listView);
        scrollListener = new DT_ScrollListener(){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's page becomes the shared currentPage before loadMore runs, so
                // loadMore reads the page to fetch from the field.
                currentPage = page;
                loadMore();
            }

            public void onUpScrolling() {
                // Display footer in when scrolling up
                if(footerViewResId > -1 && autoHideListFooter && footerView.getVisibility() == View.INVISIBLE){
                    footerView.startAnimation(mSlideInBottom);
                    footerView.setVisibility(View.VISIBLE);
                }
            }

            public void onDownScrolling() {
                // Display footer out when scrolling down
                if(footerViewResId > -1 && autoHideListFooter && footerView.getVisibility() == View.VISIBLE){
                    footerView.startAnimation(mSlideOutBottom);
                    footerView.setVisibility(View.INVISIBLE);
                }
            }

        };
        scrollListener.loadMoreOnScroll = this.loadMoreOnScroll;
        listView.setOnScrollListener(scrollListener);

        // Set up touch listener on list view to fix nested listview drag issue
        listView.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                int action = event.getAction();
                // ACTION_DOWN stops the parent from intercepting touches so the list can scroll
                // inside a scrolling parent, and ACTION_UP hands interception back. Other actions
                // leave the request unchanged.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ListView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Returning true means the view's own dispatch will not call onTouchEvent, so it
                // is called here by hand to keep normal list scrolling and clicks.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    public void scrollToTop(){
        // Posted so the selection applies after any pending layout pass; scrollToPosition does the
        // same for any index.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(0);
            }
        });
    }

    public void scrollToPosition(final int position){
        getListView().post(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(position);
            }
        });
    }

    public void onTabSelected(boolean forceUpdate){

    }

    public void onTabReselected(){
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Detaches the adapter from the list view that is being destroyed.
        setListAdapter(null);
    }

    public void setRefreshing(final boolean refreshing){
        // The empty text hides as soon as refreshing starts. The spinners follow 10 ms later when
        // starting and 1000 ms later when stopping, so setRefreshing(false) leaves them spinning
        // about one more second. Both layouts always receive the same state.
        emptyView.setVisibility(refreshing ? View.GONE : View.VISIBLE);
       new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                emptySwipeLayout.setRefreshing(refreshing);
                swipeLayout.setRefreshing(refreshing);
            }
        }, refreshing ? 10 : 1000);

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }
}
