/*
 * Holds ScheduleListFragment pages for a ViewPager in a map keyed by page index, with a parallel
 * map of Section values that supply the tab titles. add appends to both maps at the same key, and
 * remove shifts later entries down. Because getItemPosition returns POSITION_NONE, the pager
 * rebuilds every page when notifyDataSetChanged runs.
 */
package com.syrefen.towniemeeting.pageradapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syrefen.towniemeeting.fragments.ScheduleListFragment;
import com.syrefen.towniemeeting.models.Section;

import java.util.HashMap;
import java.util.Map;

public class SchedulePagerAdapter extends FragmentStatePagerAdapter {

    private Map<Integer, Object> mPageReferenceMap = new HashMap<>();
    private Map<Integer, Object> mPageTitleReferenceMap = new HashMap<>();

    public SchedulePagerAdapter(FragmentManager mgr) {
        super(mgr);
    }

    @Override
    public int getCount() {
        return mPageReferenceMap.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (ScheduleListFragment) mPageReferenceMap.get(position);
    }

    @Override
    public String getPageTitle(int position) {
        // The title comes from the Section at the same key. A null Section falls back to a
        // one-based day label; for example, position 2 gives "Day 3".
        Section s = (Section) mPageTitleReferenceMap.get(position);
        return s != null ? s.title : "Day " + (position + 1);
    }

    /**
     * This appends at key size() in both maps, so a fragment and its Section share an index. A
     * null Section is accepted and leads getPageTitle to the day label. Callers must call
     * notifyDataSetChanged afterwards.
     */
    public void add(ScheduleListFragment f, Section s) {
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
