/*
 * Shows the videos of one playlist as list rows and marks the one that is playing. The playlist
 * and the playing index are fixed at construction, and getCount and getItem read playlist.objects
 * directly. getView recycles rows through a ViewHolder kept in each row's tag. It fills title,
 * duration, date and thumbnail from each video's string map and shows the indicator only on the
 * row whose position equals that index.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroto.core.models.Item;
import com.belroto.partnerustamusicofficial.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class PlaylistModeAdapter extends BaseAdapter {

    private Activity activity;
    private Item.Playlist playlist;

    Typeface tfMedium;
    Typeface tfRegular;
    /**
     * Position of the row that gets the playing indicator; within this class only the constructor
     * assigns it.
     */
    int currentIndex;


    public PlaylistModeAdapter(Activity activity, Item.Playlist plist, int currentIndex) {

        this.activity = activity;
        playlist = plist;
        this.currentIndex = currentIndex;
        tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return playlist.objects.size();
    }

    @Override
    public Object getItem(int location) {
        return playlist.objects.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id stays tied to an entry only while the playlist's
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder as a tag, so the view lookups run only
        // when a new row is inflated.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_playlist_item_vertical, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            viewHolder.txtViewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
            viewHolder.imgThumbnail = (ImageView) convertView.findViewById(R.id.imgThumbnail);
            viewHolder.imgIndicator = (ImageView) convertView.findViewById(R.id.imgPlayingVideo);
            viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every entry must be an Item.Video or null; a null entry skips all binding, so a recycled
        // row keeps whatever it showed before.
        Item.Video objectItem = (Item.Video) playlist.objects.get(position);

        if (objectItem != null) {

            Typeface tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
            Typeface tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");

            viewHolder.txtTitle.setTypeface(tfMedium);
            viewHolder.txtDuration.setTypeface(tfRegular);
            viewHolder.txtDuration.setTypeface(tfRegular);

            viewHolder.txtTitle.setText(objectItem.videoObjectsString.get("title"));
            viewHolder.txtDuration.setText(objectItem.videoObjectsString.get("duration"));
            viewHolder.txtViewCount.setText(objectItem.videoObjectsString.get("date"));

            // NO_STORE keeps the decoded thumbnail out of Picasso's memory cache, so binding the
            // row again fetches it anew instead of taking it from memory.
            Picasso.with(activity).load(objectItem.videoObjectsString.get("thumbnail")).memoryPolicy(MemoryPolicy.NO_STORE).into(viewHolder.imgThumbnail);
            viewHolder.txtViewCount.setTextColor(Color.WHITE);
            viewHolder.txtViewCount.setAlpha(0.7f);


            // The indicator is set in both branches because a recycled row may still show it from
            // an earlier position.
            if (currentIndex == position) {
                viewHolder.imgIndicator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgIndicator.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    static class ViewHolder {

        TextView txtTitle;
        TextView txtViewCount;
        TextView txtDuration;
        ImageView imgThumbnail;
        ImageView imgIndicator;
    }
}
