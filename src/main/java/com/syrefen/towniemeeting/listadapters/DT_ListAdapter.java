/*
 * Base adapter for sectioned lists. Rows come from the caller's List, and a sorted set of indices
 * marks which rows are section headers. getItemViewType reads that set so a subclass's getView can
 * pick an item or header layout. The header indices are list positions, so they stay correct only
 * while elements are appended. clearItems resets the list and the set together, and
 * restoreSectionHeaders rebuilds the set by treating every String element as a header.
 */
package com.syrefen.towniemeeting.listadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.TreeSet;

public class DT_ListAdapter extends ArrayAdapter<Object> {

    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_SEPARATOR = 1;
    protected static final int TYPE_INVALID = 2;

    protected final Context context;
    protected final List<Object> objects;
    protected TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    public DT_ListAdapter(Context context, int itemLayoutResource, List<Object> objects) {
        // The list is not passed to ArrayAdapter, so ArrayAdapter's own storage stays empty;
        // getCount and getItem below read the field instead.
        super(context, itemLayoutResource);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    public void addItem(final Object item) {
        objects.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final Object item) {
        objects.add(item);
        // The appended element sits at size minus one: with three elements already present, the
        // new size is 4 and the header is recorded at index 3.
        insertHeaderItem(objects.size() - 1);
        notifyDataSetChanged();
    }

    public void insertHeaderItem(final int i) {
        sectionHeader.add(i);
    }

    public void restoreSectionHeaders() {

        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof String) {
                insertHeaderItem(i);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Negative positions and positions at or past the list size yield TYPE_INVALID.
        return validPosition(position) ? (sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM) : TYPE_INVALID;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearHeaders() {
        sectionHeader.clear();
    }

    public Boolean isPositionTypeItem(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    public Boolean isPositionTypeSeparator(int position) {
        return getItemViewType(position) == TYPE_SEPARATOR;
    }

    private Boolean validPosition(int position) {
        return position >= 0 && position < objects.size();
    }

    public void clearItems() {
        objects.clear();
        clearHeaders();
        notifyDataSetChanged();
    }
}
