/*
 * Binds each point-table item to a row showing its title and its points as "+" followed by the
 * points and the R.string.points text. A recycled row is reused when the list passes one, and the
 * given layout is inflated otherwise. Binding the last row calls the listener, if one is set.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;

import java.util.ArrayList;

/**
 * The leaderboard's point table: each action with the points it earns.
 */
public class LeaderboardPointTableAdapter extends ArrayAdapter<LeaderboardPointTableItem> {

    Context context;
    int layoutResourceId;
    Listener listener;

    public interface Listener {
        void onAtTheEndOfView();
    }

    public LeaderboardPointTableAdapter(Context context, int layoutResourceId, ArrayList<LeaderboardPointTableItem> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row needs inflating, and that goes through the Activity's inflater, so the
        // context given must be an Activity.
        View row = convertView != null ? convertView : ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        LeaderboardPointTableItem item = getItem(position);
        ((TextView) row.findViewById(R.id.txtViewTitle)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.txtPoints)).setText("+" + item.getPoints() + " " + context.getString(R.string.points));
        // With 5 items this fires at position 4, and again each time that row is bound, so the
        // listener has to bear repeated calls.
        if (position + 1 == getCount() && listener != null)
            listener.onAtTheEndOfView();
        return row;
    }
}
