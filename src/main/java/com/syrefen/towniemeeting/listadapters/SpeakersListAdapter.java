/*
 * Binds each Speaker in the adapter's list to a row showing the speaker's name and a round
 * portrait fetched by the shared ImageLoader. A row is inflated once, and its child views are kept
 * in a ViewHolder stored as the row's tag, so a recycled row skips the findViewById lookups.
 */
package com.syrefen.towniemeeting.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.Speaker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class SpeakersListAdapter extends DT_ListAdapter {

    public SpeakersListAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // A fresh holder is made on every call, but it is replaced by the row's own holder from
        // getTag whenever a recycled row is passed in.
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every entry is a Speaker, so there are no header rows to tell apart.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_speaker, parent, false);
            holder.speakerImage = (CircleImageView) rowView.findViewById(R.id.SpeakerImage);
            holder.speakerName = (TextView) rowView.findViewById(R.id.SpeakerName);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Entries are cast straight to Speaker, so the list given to this adapter must hold only
        // Speaker objects.
        Speaker speaker = (Speaker) objects.get(position);

        if (speaker != null) {
            holder.speakerName.setText(speaker.name);

            // The placeholder shows until the loader replaces it with the speaker image, and keeps
            // a recycled row from showing the previous speaker.
            holder.speakerImage.setImageResource(R.drawable.ic_person_black_48dp);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // displayImage loads asynchronously and uses the memory and disk caches set up in
            // MainApplication, so a speaker seen before shows without a new download.
            imageLoader.displayImage(speaker.image, holder.speakerImage);
        }

        return rowView;
    }

    /**
     * Holds the two child views looked up when the row was inflated; it is saved as the row's tag
     * and read back when the row is recycled.
     */
    public static class ViewHolder {
        CircleImageView speakerImage;
        TextView speakerName;
    }
}
