/*
 * Shows how many checklist items of the TaskActivity's task have been answered, out of the form's
 * total, with a status image shown when the form has invalid items. initialize takes the task from
 * the activity and fills the view, and becoming visible again refills it. Rows are built in code
 * and the container is cleared before each fill, so refills replace rather than add rows.
 */
package com.zalrafen.driviantasks.tasks;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.Iterator;

public class ChecklistsInfoFragment extends Fragment {

    @BindView(R.id.checklistsLinearLayout)
    LinearLayout checklistsLinearLayout;
    @BindView(R.id.statusImage)
    ImageView statusImage;
    /**
     * Replaced on every fill by a fresh lookup, so it can turn null after initialize set it.
     */
    private Task task;

    public ChecklistsInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_checklists_info, container, false);
        ButterKnife.bind(this, rootView);

        initialize();
        return rootView;
    }

    void initialize(){
        task = ((TaskActivity)getActivity()).getTask();
        fillView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before initialize, while there is no view yet; initialize fills it then.
        if(isVisibleToUser && getView() != null) {
            fillView();
        }
    }

    public void fillView() {
        // The task is re-read by the resource URI of the activity's task so answers saved
        // elsewhere show up. If it is no longer found, task is null and the row shows no count.
        task = Task.getTaskByResourceUri(((TaskActivity) getActivity()).getTask().getResourceUri());
        if (checklistsLinearLayout != null) {
            checklistsLinearLayout.removeAllViews();

            RelativeLayout rowLayout = new RelativeLayout(getActivity());
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rowLayout.addView(createATextView(RelativeLayout.ALIGN_LEFT, "Respostas"));
            String value = "";
            if(task != null) {
                // A task with no form shows "0/0" and hides the status image.
                if (task.getForm() == null) {
                    statusImage.setVisibility(View.GONE);
                    value = "0/0";
                } else {
                    Iterator<Item> iterator = Item.getItemsByTask(task.getResourceUri());
                    int answers = 0;
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        // An item counts as answered when its checked flag or its value is set; a
                        // false checked flag still counts, since only null is tested.
                        if(item.getChecked() != null || item.getValue() != null) {
                            answers++;
                        }
                    }

                    // The total is the form's invalid plus valid items, not the number of items
                    // iterated; e.g. 3 answered items on a form with 1 invalid and 4 valid items
                    // show "3/5".
                    value = answers + "/" + (task.getForm().getInvalidItems() + task.getForm().getValidItems());

                    // The status image appears when the form has at least one invalid item and is
                    // hidden otherwise.
                    if (task.getForm().getInvalidItems() > 0) {
                        statusImage.setVisibility(View.VISIBLE);
                    } else {
                        statusImage.setVisibility(View.GONE);
                    }
                }
            }

            rowLayout.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, value));
            checklistsLinearLayout.addView(rowLayout);
        }
    }

    /**
     * Builds one label: 10 px right and bottom margins, the given RelativeLayout rule, 18 sp
     * Roboto text in the dark task colour.
     */
    private TextView createATextView(int alignment, String text) {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int margin = 10;

        rl.setMargins(0, 0, margin, margin);
        rl.addRule(alignment);
        textView.setLayoutParams(rl);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        textView.setTextSize(18);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));
        return textView;
    }

    private TextView createCheckBox(String text) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setChecked(true);
        checkBox.setClickable(false);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setMargins(0, 0, 10, 10);
        rl.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(rl);

        return checkBox;
    }
}
