/*
 * Binds poll options as rows that can be voted on and that show the result after a vote. The
 * constructor loads typefaces and reads the stored theme colour into the static
 * Theme.DARK_VIBRANT_BACKGROUND. getView inflates a new row on every call and adds a tap handler
 * to options not yet marked. It then picks one of three looks: not voted, voted with votes shown,
 * or voted with votes hidden.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.core.animcblib.AnimCheckBox;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.valuebarlib.ValueBar;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.Theme;

import java.util.ArrayList;

public class SurveyAdapter extends ArrayAdapter {

    Context context;


    int layoutResourceId;
    public ArrayList<SurveyItem> data = new ArrayList<SurveyItem>();
    GradientDrawable shape;
    Typeface tfMedium;
    Typeface tfRegular;
    Listener listener;
    PrefsManager localStorage;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SurveyAdapter(Context context, int layoutResourceId, ArrayList<SurveyItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        tfMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        localStorage = new PrefsManager(context);

        // Overwrites the shared static theme colour with the saved value, keeping the current
        // value as the default when nothing is saved; other code that reads
        // Theme.DARK_VIBRANT_BACKGROUND sees the change.
        Theme.DARK_VIBRANT_BACKGROUND = localStorage.getInt("Theme.DARK_VIBRANT_BACKGROUND", Theme.DARK_VIBRANT_BACKGROUND);

        shape = new GradientDrawable();
        shape.setCornerRadius(8);
        shape.setColor(Theme.DARK_VIBRANT_BACKGROUND);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        ViewHolder holder;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);


        holder = new ViewHolder();

        final SurveyItem surveyItem = data.get(position);

        holder.mainLayout = (RelativeLayout) row.findViewById(R.id.mainLayout);
        holder.valueBar = (ValueBar) row.findViewById(R.id.valueBar);
        holder.animCheckBox = (AnimCheckBox) row.findViewById(R.id.animCheckBox);
        holder.txtSurveyItem = (TextView) row.findViewById(R.id.txtSurveyItem);
        holder.txtPercentage = (TextView) row.findViewById(R.id.txtPercentage);

        holder.txtSurveyItem.setTypeface(tfMedium);
        holder.txtPercentage.setTypeface(tfMedium);

        holder.txtSurveyItem.setText(surveyItem.getLabel());

        // Only options whose status is false get a tap handler; a tap passes the option id and row
        // position to the listener and checks the box. setListener must have been called first,
        // because the handler calls the listener directly.
        if (!surveyItem.isStatus()) {
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onClickedSurvey(surveyItem.getId(), position);
                    holder.animCheckBox.setChecked(true);
                }
            });
        }


        // The vote record is keyed by "survey_voted_" followed by the settings.poll.id value; when
        // nothing is saved under that key, the row counts as not voted and hides the bar and the
        // percentage.
        if (localStorage.getString("survey_voted_" + MainActivity.CD.channelDetailsObject.get("settings.poll.id"), "").equals("")) {
            holder.valueBar.setVisibility(View.INVISIBLE);
            holder.txtPercentage.setVisibility(View.INVISIBLE);
            holder.animCheckBox.setClickable(false);
            holder.animCheckBox.setChecked(false, false);
        } else {
            // After a vote, settings.poll.showVotes must be present, since its value is compared
            // directly; only the exact string "true" shows the results.
            if (MainActivity.CD.channelDetailsObject.get("settings.poll.showVotes").equals("true")) {
                valueBarInitialize(holder.valueBar, surveyItem.getPercentage());
                holder.animCheckBox.setClickable(false);
                holder.valueBar.setValue(surveyItem.getPercentage());
                // The percentage is prefixed with a percent sign, so 42 is shown as "%42".
                holder.txtPercentage.setText("%" + surveyItem.getPercentage());
                if (surveyItem.isStatus()) {
                    holder.animCheckBox.setChecked(true, true);
                } else {
                    holder.animCheckBox.setChecked(false, false);
                }
            } else {
                holder.valueBar.setVisibility(View.INVISIBLE);
                holder.txtPercentage.setVisibility(View.INVISIBLE);
                holder.animCheckBox.setClickable(false);

                // With votes hidden, the chosen option stays checked and every other option is
                // dimmed to half opacity.
                if (surveyItem.isStatus()) {
                    holder.animCheckBox.setChecked(true, true);
                } else {
                    holder.animCheckBox.setChecked(false, false);
                    holder.mainLayout.setAlpha(0.5f);
                }
            }
        }


        return row;
    }


    /**
     * Sets the bar up as a grey, display-only gauge from 0 to 100 in steps of 1, with no labels,
     * border or touch. It then animates the bar from 0 to the value with a duration argument of
     * 1000; getView calls setValue with the same number right after.
     */
    public void valueBarInitialize(ValueBar valueBar, int value) {
        valueBar.setDrawMinMaxText(false);
        valueBar.setDrawValueText(false);
        valueBar.setClickable(false);
        valueBar.setTouchEnabled(false);
        valueBar.setDrawBorder(false);
        valueBar.setInterval(1);
        valueBar.setMinMax(0, 100);
        valueBar.setOverlayColor(Color.parseColor("#A9A9A9"));
        valueBar.setColor(Color.parseColor("#A9A9A9"));
        valueBar.animate(0, value, 1000);
    }


    static class ViewHolder {
        RelativeLayout mainLayout;
        ValueBar valueBar;
        AnimCheckBox animCheckBox;
        TextView txtSurveyItem;
        TextView txtPercentage;
    }

    /**
     * Receives the id and row position of a tapped option that was not yet marked.
     */
    public interface Listener {

        void onClickedSurvey(String id, int position);
    }

}
