/*
 * Shows videos as list rows and asks for more when the last row is reached. getCount and getItem
 * read the caller's list directly. getView inflates a new row for each non-null video and fills
 * title, duration, date and thumbnail from its string map. When the status flag given at
 * construction is true, it calls the listener each time the last position is bound.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    private Activity activity;
    private List<Object> objects_;
    Typeface tfMedium;
    Typeface tfRegular;
    Listener listener;
    /**
     * When false, binding the last row never reaches the listener, so this flag decides whether
     * end-of-list loading is active.
     */
    boolean status;

    public interface Listener {
        void onAtTheEndOfView();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public VideoListAdapter(Activity activity, ArrayList<Object> objects_, boolean status) {
        this.activity = activity;
        this.objects_ = objects_;
        this.status = status;
        tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return objects_.size();
    }

    @Override
    public Object getItem(int location) {
        return objects_.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        assert objects_ != null;
        // Every element must be an Item.Video or null; the cast throws for anything else.
        Item.Video objectItem = (Item.Video) objects_.get(position);

        ViewHolder viewHolder = new ViewHolder();

        // For a null entry no layout is inflated, and the incoming convertView, which may be null,
        // is returned unchanged.
        if (objectItem != null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_video, parent, false);

            viewHolder.txtVideoTitle = (TextView) convertView.findViewById(R.id.txtVideoTitle);
            viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
            viewHolder.txtViewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
            viewHolder.imgThumbnail = (ImageView) convertView.findViewById(R.id.imgThumbnail);

            viewHolder.txtVideoTitle.setTypeface(tfMedium);
            viewHolder.txtDuration.setTypeface(tfRegular);

            viewHolder.txtVideoTitle.setText(objectItem.videoObjectsString.get("title"));
            viewHolder.txtDuration.setText(objectItem.videoObjectsString.get("duration"));
            viewHolder.txtViewCount.setText(objectItem.videoObjectsString.get("date"));


            // The thumbnail URL is kept as the image view's tag; when the tag differs from the
            // current URL, Picasso loads the image without storing it in the memory cache, and the
            // URL is then recorded as the tag.
            if (viewHolder.imgThumbnail.getTag() != null && viewHolder.imgThumbnail.getTag().equals(objectItem.videoObjectsString.get("thumbnail"))) {
                ((ViewHolder) convertView.getTag()).imgThumbnail.setTag(objectItem.videoObjectsString.get("thumbnail"));
            } else {
                Picasso.with(activity).load(objectItem.videoObjectsString.get("thumbnail")).memoryPolicy(MemoryPolicy.NO_STORE).into(viewHolder.imgThumbnail);
                viewHolder.imgThumbnail.setTag(objectItem.videoObjectsString.get("thumbnail"));
            }


        }

        // Notify the listener when the last row is shown so more items can be loaded
        if (objects_ != null && (position + 1 == objects_.size()) && status) {
            // setListener must be called before the last row is bound while the flag is true. With
            // 20 videos the call happens when position 19 is bound, and again each time that row
            // is bound anew.
            listener.onAtTheEndOfView();
        }


        return convertView;
    }


    static class ViewHolder {
        TextView txtVideoTitle;
        TextView txtViewCount;
        TextView txtDuration;
        ImageView imgThumbnail;
    }
}
