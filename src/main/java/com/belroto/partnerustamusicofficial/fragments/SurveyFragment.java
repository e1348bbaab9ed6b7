package com.belroto.partnerustamusicofficial.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.adapters.SurveyAdapter;

/**
 * The poll tab: the question and the options of MainActivity.surveyItems. A vote is stored under
 * "survey_voted_" + the poll id and sent through MainActivity's fetcher, whose answer has
 * MainActivity refresh the poll.
 */
public class SurveyFragment extends Fragment implements SurveyAdapter.Listener {

    TextView txtSurveyQuestion;
    ListView listSurvey;
    SurveyAdapter surveyAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtSurveyQuestion = (TextView) view.findViewById(R.id.txtSurveyQuestion);
        listSurvey = (ListView) view.findViewById(R.id.listSurvey);
        refreshSurvey();
    }

    /**
     * Shows the poll as MainActivity now holds it; before the view exists it shows when the view
     * does.
     */
    public void refreshSurvey() {
        if (listSurvey == null)
            return;
        txtSurveyQuestion.setText(MainActivity.CD.channelDetailsObject.get("poll.question"));
        surveyAdapter = new SurveyAdapter(getActivity(), R.layout.layout_item_survey, MainActivity.surveyItems);
        surveyAdapter.setListener(this);
        listSurvey.setAdapter(surveyAdapter);
    }

    @Override
    public void onClickedSurvey(String id, int position) {
        MainActivity.localStorage.save("survey_voted_" + MainActivity.CD.channelDetailsObject.get("settings.poll.id"), id);
        MainActivity.dataFetcher.voteSurvey(id);
    }
}
