/*
 * Fills a panel on the task screen with a one-row attendance summary of the task's team. The task
 * comes from the host TaskActivity, and fillView rebuilds the row every time the fragment's view
 * is created or the fragment is shown. The row holds a "users" label and a present/total count, or
 * a single "-" when the team is empty.
 */
package com.zalrafen.driviantasks.tasks;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskUser;

import java.util.List;

public class TeamInfoFragment extends Fragment {

    private Task task;
    @BindView(R.id.teamLinearLayout)
    LinearLayout teamLinearLayout;
    private List<TaskUser> team;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TeamInfoFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_task_team_info, container, false);
        ButterKnife.bind(this, view);

        initialize();

        return view;
    }


    void initialize() {
        // The host activity must be a TaskActivity, or this cast throws.
        task = ((TaskActivity)getActivity()).getTask();
        fillView();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebuilds the summary whenever the fragment is shown again, so attendance marked
        // elsewhere appears.
        if (isVisibleToUser)
            fillView();
    }

    @SuppressLint("SetTextI18n")
    public void fillView() {
        // The visibility hint can arrive before onCreateView has bound the layout; until then
        // nothing is drawn.
        if (teamLinearLayout != null) {
            // Clearing first keeps repeated calls from stacking rows.
            teamLinearLayout.removeAllViews();

            team = TaskUser.getUsersByTask(task.getResourceUri());

            if (team != null && team.size() !=0 ) {

                RelativeLayout teamLayout = new RelativeLayout(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                teamLayout.setLayoutParams(params);

                TextView teamTextView = createATextView(RelativeLayout.ALIGN_LEFT, getResources().getString(R.string.users));
                teamLayout.addView(teamTextView);

                // Counts the members marked present. For example, two of three present gives "2/3"
                // in the primary color, and "3/3" uses the dark text color.
                int present = 0;
                for (TaskUser taskUser: team) {
                    if (taskUser.isWasPresent())
                        present++;
                }

                TextView presentTextView = createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, present + "/" + team.size());
                if (present < team.size())
                    presentTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                else
                    presentTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
                teamLayout.addView(presentTextView);

                teamLinearLayout.addView(teamLayout);

            } else {
                // A null or empty team shows only "-".
                RelativeLayout teamLayout = new RelativeLayout(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                teamLayout.setLayoutParams(params);

                TextView teamTextView = createATextView(RelativeLayout.ALIGN_LEFT, "-");
                teamLayout.addView(teamTextView);

                teamLinearLayout.addView(teamLayout);
            }
        }
    }


    /**
     * Builds one wrap-content label aligned by the given RelativeLayout rule, with 10 px right and
     * bottom margins, 18 sp text and the dark text color.
     */
    private TextView createATextView(int alignParent, String txt) {
        TextView textView = new TextView(getActivity());

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(0, 0, 10, 10);
        lp.addRule(alignParent);

        textView.setLayoutParams(lp);
        textView.setText(txt);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        textView.setTextSize(18);
        // The font is loaded from the app's assets on every call.
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));

        return textView;
    }
}
