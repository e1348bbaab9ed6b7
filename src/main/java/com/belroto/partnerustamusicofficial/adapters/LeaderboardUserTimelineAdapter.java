/*
 * Binds each LeaderboardUser to a row: the position as a number, the name, the points passed
 * through Functions.formatNumber with the points text, and the avatar loaded by Picasso with
 * rounded corners. A recycled row is refilled rather than inflated again.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * One period's ranking: each user's position, avatar, name and points. The end of the list asks
 * the listener for the next page.
 */
public class LeaderboardUserTimelineAdapter extends ArrayAdapter<LeaderboardUser> {

    Context context;
    int layoutResourceId;
    Listener listener;

    public interface Listener {
        void onAtTheEndOfView();
    }

    public LeaderboardUserTimelineAdapter(Context context, int layoutResourceId, ArrayList<LeaderboardUser> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows come from the Activity's inflater, so the context must be an Activity; a
        // recycled row keeps its views and has each field below overwritten.
        View row = convertView != null ? convertView : ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        LeaderboardUser user = getItem(position);
        ((TextView) row.findViewById(R.id.txtPosition)).setText(String.valueOf(user.getPosition()));
        ((TextView) row.findViewById(R.id.txtViewTitle)).setText(user.getName());
        ((TextView) row.findViewById(R.id.txtPoints)).setText(Functions.formatNumber(user.getPoints()) + " " + context.getString(R.string.points));
        // The rounded-corner transformation uses radius 50 and margin 0; Picasso fills the
        // ImageView once the image has loaded.
        Picasso.with(context).load(user.getAvatar()).transform(new RoundedCornersTransformation(50, 0)).into((ImageView) row.findViewById(R.id.imgAvatar));
        // Position getCount() - 1 is the last row; this fires on each bind of that row, so the
        // listener must guard against repeats.
        if (position + 1 == getCount() && listener != null)
            listener.onAtTheEndOfView();
        return row;
    }
}
