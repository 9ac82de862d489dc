/*
 * Holds the fragments for a ViewPager of exhibitor pages in a map keyed by page index, with a
 * second map of Section values kept at the same keys. Callers fill it through add, and the pager
 * reads getCount and getItem. Because getItemPosition always answers POSITION_NONE, each
 * notifyDataSetChanged makes the pager drop and rebuild every page.
 */
package com.syrefen.towniemeeting.pageradapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syrefen.towniemeeting.models.Section;

import java.util.HashMap;
import java.util.Map;

public class ExhibitorsPagerAdapter extends FragmentStatePagerAdapter {

    private Map<Integer, Object> mPageReferenceMap = new HashMap<>();
    private Map<Integer, Object> mPageTitleReferenceMap = new HashMap<>();

    public ExhibitorsPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }

    @Override
    public int getCount() {
        // add and remove keep the keys dense from 0, so the map size is also the bound on valid
        // positions.
        return mPageReferenceMap.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) mPageReferenceMap.get(position);
    }

    @Override
    public String getPageTitle(int position) {
        // Titles depend only on position: 0 gives "All" and every other page gives "Categories".
        return position == 0 ? "All" : "Categories";
    }

    /**
     * Each add appends at key size(); for example, the third add lands at key 2. It does not call
     * notifyDataSetChanged, so the caller must do so afterwards.
     */
    public void add(Fragment f, Section s) {
        mPageReferenceMap.put(mPageReferenceMap.size(), f);
        mPageTitleReferenceMap.put(mPageTitleReferenceMap.size(), s);
    }

    public void remove(int position) {
        mPageReferenceMap.remove(position);
        mPageTitleReferenceMap.remove(position);
        // Later pages move down one key, so the keys stay 0 to getCount() - 1.
        for (int i = position; mPageReferenceMap.containsKey(i + 1); i++) {
            mPageReferenceMap.put(i, mPageReferenceMap.remove(i + 1));
            mPageTitleReferenceMap.put(i, mPageTitleReferenceMap.remove(i + 1));
        }
    }

    public void removeAll() {
        mPageReferenceMap.clear();
        mPageTitleReferenceMap.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
