/*
 * Binds live chat messages into a list for landscape display, where earlier rows fade out. Each
 * getView call inflates a new row from the layout given to the constructor. It fills the row's
 * avatar, username and message from the LiveChatItem at that position. It then sets the row's
 * alpha from its position and the current list size, so the fade for a given position changes as
 * the list grows.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.models.LiveChatItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class LiveListViewLandscapeMessageAdapter extends ArrayAdapter {

    Context context;

    int layoutResourceId;
    private ArrayList<LiveChatItem> data = new ArrayList<LiveChatItem>();
    PrefsManager localStorage;

    public LiveListViewLandscapeMessageAdapter(Context context, int layoutResourceId, ArrayList<LiveChatItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        localStorage = new PrefsManager(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;

        // The context must be an Activity, because it is cast to one to reach its inflater; any
        // other Context throws a ClassCastException here. convertView is not reused, so every call
        // builds a new row.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);

        holder = new ViewHolder();

        holder.imgPicture = (ImageView) row.findViewById(R.id.imgPicture);
        holder.listViewItemLayout = (RelativeLayout) row.findViewById(R.id.listViewItemLayout);
        holder.txtListViewMessage = (TextView) row.findViewById(R.id.txtListViewMessage);
        holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);

        LiveChatItem item = data.get(position);


        // Loads the avatar URL into the row's image view, scaled and centre-cropped to 768 by 768
        // and given a 50-pixel corner radius with no margin; both callback methods are empty, so
        // success or failure triggers nothing further.
        Picasso.with(context).load(item.getAvatar()).resize(768, 768).centerCrop().transform(new RoundedCornersTransformation(50, 0)).into(holder.imgPicture, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });

        holder.txtListViewMessage.setText(item.getMessage());

        // Appends a colon to the sender name, so user1 is shown as "user1:".
        String txt = item.getUsername() + ":";

        holder.txtViewTitle.setText(txt);

        // Older messages (lower positions) are drawn more transparent
        if (data.size() == 2) {
            // With two to five messages, each row is 0.2 more transparent than the row after it,
            // and the last row keeps the layout's own alpha; with four messages, positions 0 to 3
            // get 0.4, 0.6, 0.8 and the layout default. A single message matches no branch and is
            // left as inflated.
            switch (position) {
                case 0:
                    holder.listViewItemLayout.setAlpha(0.8f);
                    break;
                case 1:
                    break;
            }
        }

        if (data.size() == 3) {
            switch (position) {
                case 0:
                    holder.listViewItemLayout.setAlpha(0.6f);
                    break;
                case 1:
                    holder.listViewItemLayout.setAlpha(0.8f);
                    break;
                case 2:
                    break;
            }
        }

        if (data.size() == 4) {
            switch (position) {
                case 0:
                    holder.listViewItemLayout.setAlpha(0.4f);
                    break;
                case 1:
                    holder.listViewItemLayout.setAlpha(0.6f);
                    break;
                case 2:
                    holder.listViewItemLayout.setAlpha(0.8f);
                    break;
                case 3:
                    break;
            }
        }

        if (data.size() == 5) {
            switch (position) {
                case 0:
                    holder.listViewItemLayout.setAlpha(0.2f);
                    break;
                case 1:
                    holder.listViewItemLayout.setAlpha(0.4f);
                    break;
                case 2:
                    holder.listViewItemLayout.setAlpha(0.6f);
                    break;
                case 3:
                    holder.listViewItemLayout.setAlpha(0.8f);
                    break;
                case 4:
                    break;
            }
        }

        // Beyond five messages, only positions 0 to 4 are faded, stepping 0.1, 0.3, 0.5, 0.7, 0.9;
        // every later position keeps the layout's alpha, so with eight messages the last three
        // look alike.
        if (data.size() > 5) {
            switch (position) {
                case 0:
                    holder.listViewItemLayout.setAlpha(0.1f);
                    break;
                case 1:
                    holder.listViewItemLayout.setAlpha(0.3f);
                    break;
                case 2:
                    holder.listViewItemLayout.setAlpha(0.5f);
                    break;
                case 3:
                    holder.listViewItemLayout.setAlpha(0.7f);
                    break;
                case 4:
                    holder.listViewItemLayout.setAlpha(0.9f);
                    break;
            }
        }


        return row;

    }

    /**
     * Groups the views looked up in getView; a new holder is built on every call and is not
     * attached to the row as a tag.
     */
    static class ViewHolder {

        ImageView imgPicture;
        TextView txtViewTitle;
        TextView txtListViewMessage;

        RelativeLayout listViewItemLayout;

    }


}
