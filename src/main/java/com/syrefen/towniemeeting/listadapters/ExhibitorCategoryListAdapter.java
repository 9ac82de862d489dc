/*
 * Renders each list element as one text row showing the category name followed by its count in
 * parentheses, and reuses recycled rows through a ViewHolder kept in the view's tag. Every
 * position is cast to ExhibitorCategory, so the list must hold only those objects.
 */
package com.syrefen.towniemeeting.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.ExhibitorCategory;

import java.util.List;

public class ExhibitorCategoryListAdapter extends DT_ListAdapter {

    public ExhibitorCategoryListAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // Replaced by the tagged holder when a recycled row is supplied.
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ExhibitorCategory exhibitorCategory = (ExhibitorCategory) objects.get(position);
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_exhibitor_categories, parent, false);
            holder.categoryDescription = (TextView) rowView.findViewById(R.id.CategoryDescription);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // A category named Food with a count of 12 shows as Food (12).
        holder.categoryDescription.setText(exhibitorCategory.categoryName + " (" + exhibitorCategory.categoryCount + ")");

        return rowView;
    }

    public static class ViewHolder {
        TextView categoryDescription;
    }
}
