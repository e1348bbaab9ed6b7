/*
 * Binds live chat messages into a list, one plain row per LiveChatItem, with no styling based on
 * position. getView inflates a new row from the constructor's layout on every call and looks up
 * its views. It then fills the avatar, the message and the sender name followed by a colon from
 * the item at that position.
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

public class LiveListViewMessageAdapter extends ArrayAdapter {

    Context context;

    int layoutResourceId;
    private ArrayList<LiveChatItem> data = new ArrayList<LiveChatItem>();
    PrefsManager localStorage;

    public LiveListViewMessageAdapter(Context context, int layoutResourceId, ArrayList<LiveChatItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new PrefsManager is built from the context on every bind and stored in the field,
        // replacing the one from the previous call.
        localStorage = new PrefsManager(context);

        View row;
        ViewHolder holder;

        // The context must be an Activity for this cast to succeed; convertView is ignored, so no
        // row is recycled.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);

        holder = new ViewHolder();
        holder.imgPicture = (ImageView) row.findViewById(R.id.imgPicture);
        holder.listViewItemLayout = (RelativeLayout) row.findViewById(R.id.listViewItemLayout);
        holder.txtListViewMessage = (TextView) row.findViewById(R.id.txtListViewMessage);
        holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);

        LiveChatItem item = data.get(position);


        // Fetches the avatar scaled and centre-cropped to a 768-pixel square with 50-pixel rounded
        // corners; the callbacks are empty, so neither success nor failure does anything else.
        Picasso.with(context).load(item.getAvatar()).resize(768, 768).centerCrop().transform(new RoundedCornersTransformation(50, 0)).into(holder.imgPicture, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });

        holder.txtListViewMessage.setText(item.getMessage());

        String txt = item.getUsername() + ":";

        holder.txtViewTitle.setText(txt);

        return row;

    }

    static class ViewHolder {

        ImageView imgPicture;
        TextView txtViewTitle;
        TextView txtListViewMessage;

        RelativeLayout listViewItemLayout;

    }


}
