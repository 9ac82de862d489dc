/*
 * Binds exhibitor lists with two row kinds: exhibitors, showing name, floor location and a logo
 * fetched by Universal Image Loader, and String section headers. The row kind comes from the
 * header positions tracked in DT_ListAdapter. ListView hands back a recycled view only of the same
 * kind, so the holder read from its tag matches the layout.
 */
package com.syrefen.towniemeeting.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.Exhibitor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ExhibitorListAdapter extends DT_ListAdapter {

    public ExhibitorListAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int rowType = getItemViewType(position);
        if (rowView == null) {

            switch (rowType) {
                case TYPE_ITEM:
                    rowView = inflater.inflate(R.layout.list_exhibitor, parent, false);
                    holder.itemTitle = (TextView) rowView.findViewById(R.id.ExhibitorName);
                    holder.itemLocation = (TextView) rowView.findViewById(R.id.ExhibitorLocation);
                    holder.itemImage = (ImageView) rowView.findViewById(R.id.ExhibitorImage);
                    break;
                case TYPE_SEPARATOR:
                    rowView = inflater.inflate(R.layout.list_exhibitor_section_header, parent, false);
                    holder.itemTitle = (TextView) rowView.findViewById(R.id.ExhibitorSectionHeader);
                    break;
            }

            // Stored so the else branch can reuse these lookups when this row is recycled.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        switch (rowType) {
            case TYPE_ITEM:
                // Item positions must hold Exhibitor objects, or the cast fails.
                Exhibitor exhibitor = (Exhibitor) objects.get(position);

                if (exhibitor != null) {
                    holder.itemTitle.setText(exhibitor.name);
                    holder.itemLocation.setText(exhibitor.floorLocation);

                    // clear previous image first to avoid any staleness, and drop a load still
                    // pending for the row's earlier exhibitor
                    ImageLoader.getInstance().cancelDisplayTask(holder.itemImage);
                    holder.itemImage.setImageResource(android.R.color.transparent);
                    // An empty logo leaves the transparent placeholder in place; logo must not be
                    // null, because isEmpty is called on it.
                    if (!exhibitor.logo.isEmpty()) {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.displayImage(exhibitor.logo, holder.itemImage);
                    }

                }
                break;
            case TYPE_SEPARATOR:
                String sectionHeader = (String) objects.get(position);

                if (sectionHeader != null) {
                    // Headers after the first get a leading newline as spacing. A header Hall A at
                    // position 0 shows Hall A, while at position 7 it shows a blank line and then
                    // Hall A.
                    holder.itemTitle.setText((position == 0 ? "" : "\n") + sectionHeader);
                }
                break;
        }
        return rowView;
    }

    /**
     * Holds the child views looked up once at inflation. A header row's holder sets only itemTitle
     * and leaves the other two fields null.
     */
    public static class ViewHolder {
        TextView itemTitle;
        TextView itemLocation;
        ImageView itemImage;
    }
}
