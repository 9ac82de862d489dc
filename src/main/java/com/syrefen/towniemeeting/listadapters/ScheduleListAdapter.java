/*
 * Binds schedule rows and String section headers on top of DT_ListAdapter's header tracking. An
 * item row shows a time line, with the location appended when one is set, and the title. It also
 * has an extras container that is rebuilt on every bind: a sponsor line when a sponsor is named,
 * then, for item type 2 with a speaker, a line with the speaker's name and photo. The container is
 * emptied first because rows are recycled, and it is hidden when nothing was added.
 */
package com.syrefen.towniemeeting.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.ScheduleItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ScheduleListAdapter extends DT_ListAdapter {

    public ScheduleListAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Chooses the layout; ListView recycles views per type, so a reused row's tagged holder
        // matches this type.
        int rowType = getItemViewType(position);
        if (rowView == null) {

            switch (rowType) {
                case TYPE_ITEM:
                    rowView = inflater.inflate(R.layout.list_schedule, parent, false);
                    holder.itemTime = (TextView) rowView.findViewById(R.id.ScheduleItemTimeAndLocation);
                    holder.itemTitle = (TextView) rowView.findViewById(R.id.ScheduleItemTitle);
                    // Only item rows have this container; it is null in a header row's holder.
                    holder.itemExtrasContainer = (ViewGroup) rowView.findViewById(R.id.ScheduleExtraItemsContainer);
                    break;
                case TYPE_SEPARATOR:
                    rowView = inflater.inflate(R.layout.list_schedule_section_header, parent, false);
                    holder.itemTitle = (TextView) rowView.findViewById(R.id.ScheduleSectionHeader);
                    break;
            }

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        switch (rowType) {
            case TYPE_ITEM:
                // recycling cells so always clear additional inner views
                holder.itemExtrasContainer.removeAllViewsInLayout();
                // removeAllViewsInLayout removes the children without requesting a layout pass, so
                // a redraw is requested here.
                holder.itemExtrasContainer.invalidate();

                // Item positions must hold ScheduleItem objects, or the cast fails.
                ScheduleItem scheduleItem = (ScheduleItem) objects.get(position);

                if (scheduleItem != null) {
                    if (!scheduleItem.itemLocation.isEmpty()) {
                        // A time of 10:00 and a location of Room 4 give 10:00 in Room 4.
                        String timeAndLocation = scheduleItem.itemTime + " in " + scheduleItem.itemLocation;
                        holder.itemTime.setText(timeAndLocation);
                    } else {
                        holder.itemTime.setText(scheduleItem.itemTime);
                    }
                    holder.itemTitle.setText(scheduleItem.itemName);


                    // Added before the speaker line, so the sponsor appears first in the
                    // container; sponsor must not be null.
                    if(!scheduleItem.sponsor.isEmpty()) {
                        // add sponsor text without an image
                        View sponsorView = inflater.inflate(R.layout.list_schedule_extra_item, null);

                        // The view was inflated with no parent, so it is attached only by the
                        // addView call below.
                        CircleImageView scheduleExtraItemImage = (CircleImageView) sponsorView.findViewById(R.id.ScheduleExtraItemImage);
                        // The sponsor line uses the shared extra-item layout but shows text only.
                        scheduleExtraItemImage.setVisibility(View.GONE);

                        TextView scheduleExtraItemText = (TextView) sponsorView.findViewById(R.id.ScheduleExtraItemText);
                        scheduleExtraItemText.setText("Sponsored by " + scheduleItem.sponsor);

                        holder.itemExtrasContainer.addView(sponsorView);
                    }

                    // itemType is a numeric string, and a non-numeric value makes parseInt throw
                    // NumberFormatException. Only type 2 adds anything here.
                    switch (Integer.parseInt(scheduleItem.itemType)) {
                        case 2:
                            if (!scheduleItem.speaker.isEmpty()) {
                                // add speaker image and name in a view at the bottom of the row
                                View speakerView = inflater.inflate(R.layout.list_schedule_extra_item, null);

                                CircleImageView scheduleExtraItemImage = (CircleImageView) speakerView.findViewById(R.id.ScheduleExtraItemImage);
                                scheduleExtraItemImage.setVisibility(View.VISIBLE);
                                // A generic person icon is shown until the loader replaces it with
                                // the speaker's photo.
                                scheduleExtraItemImage.setImageResource(R.drawable.ic_person_black_48dp);
                                ImageLoader imageLoader = ImageLoader.getInstance();
                                // The photo loads asynchronously, so the name text and the row are
                                // set up before the image arrives.
                                imageLoader.displayImage(scheduleItem.speakerImage, scheduleExtraItemImage);

                                TextView scheduleExtraItemText = (TextView) speakerView.findViewById(R.id.ScheduleExtraItemText);
                                scheduleExtraItemText.setText(scheduleItem.speaker);

                                holder.itemExtrasContainer.addView(speakerView);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // some container views might be blank so show container only if it has data
                holder.itemExtrasContainer.setVisibility(holder.itemExtrasContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

                break;
            case TYPE_SEPARATOR:
                String sectionHeader = (String) objects.get(position);

                if (sectionHeader != null) {
                    // Headers after the first get a leading newline as extra spacing above them.
                    holder.itemTitle.setText((position == 0 ? "" : "\n") + sectionHeader);
                }
                break;
        }
        return rowView;
    }

    /**
     * Header rows fill only itemTitle; itemTime and itemExtrasContainer stay null in their holder.
     */
    public static class ViewHolder {
        TextView itemTitle;
        TextView itemTime;
        ViewGroup itemExtrasContainer;
    }
}
