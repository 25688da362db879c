/*
 * Lists the capacities of the task held by TaskActivity, each with its product and volume.
 * initialize takes the task, titles the section by whether the task is a delivery, and requests
 * the capacities from the server behind a progress dialog; becoming visible again repeats the
 * request. Every response, success or failure, rebuilds the layout from the capacities field, so a
 * failed refresh redraws the last successful list. getCapacities exposes that list to other code.
 */
package com.zalrafen.driviantasks.tasks;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskCapacitiesListResponse;
import com.zalrafen.driviantasks.api.task.TaskCapacity;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CapacitiesInfoFragment extends Fragment {

    @BindView(R.id.capacitiesLinearLayout)
    LinearLayout capacitiesLinearLayout;
    @BindView(R.id.capacitiesTitleTextView)
    TextView capacitiesTitleTextView;
    /**
     * Null until the first successful response; fillView treats null the same as an empty list.
     */
    private List<TaskCapacity> capacities;
    private Task task;

    public CapacitiesInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_capacities_info, container, false);
        ButterKnife.bind(this, rootView);

        initialize();
        return rootView;
    }

    void initialize(){
        task = ((TaskActivity)getActivity()).getTask();
        // Only the suffix after the localized capacities title differs between delivery and
        // non-delivery tasks.
        if(!task.isDelivery()) {
            capacitiesTitleTextView.setText(getResources().getString(R.string.capacities) + " - Produtos a carregar");
        } else {
            capacitiesTitleTextView.setText(getResources().getString(R.string.capacities) + " - Produtos a descarregar");
        }

        getTaskCapacities(task);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView, while task is still null; initialize loads them then.
        // Each visible call also opens a new progress dialog.
        if(isVisibleToUser && getView() != null) {
            getTaskCapacities(task);
        }
    }

    /**
     * Returns the last successful result, or null before any has arrived; the fragment's own list
     * is handed out, not a copy made here.
     */
    public List<TaskCapacity> getCapacities() {
        return capacities;
    }

    /**
     * Each call opens its own progress dialog and dismisses only that one when the request ends.
     */
    public void getTaskCapacities(Task task) {

        MaterialDialog dialog = Utils.createProgressDialog(getActivity());

        APIService.getInstance(getActivity()).getTaskCapacities(task.getServerId(), new Callback<TaskCapacitiesListResponse>() {
            @Override
            public void success(TaskCapacitiesListResponse taskCapacitiesListResponse, Response response) {
                capacities = taskCapacitiesListResponse.getResults();
                fillView();
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // capacities keeps its earlier value on failure, so the view shows the previous
                // list, or "-" if none ever arrived.
                fillView();
                Utils.dismissProgressDialog(dialog);
            }
        });
    }

    private void fillView() {
        // Drawing is skipped if the view or activity is gone by the time the response arrives.
        if (capacitiesLinearLayout != null && getActivity() != null) {
            capacitiesLinearLayout.removeAllViews();
            if (capacities == null || capacities.size() == 0) {
                RelativeLayout rowLayout = new RelativeLayout(getActivity());
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                rowLayout.addView(createATextView(RelativeLayout.ALIGN_LEFT, "-", 18));
                capacitiesLinearLayout.addView(rowLayout);
            } else {
                for (int i = 0; i < capacities.size(); i++) {
                    TaskCapacity capacity = capacities.get(i);
                    // Capacities without a product name get no rows; if every entry is skipped the
                    // layout stays empty instead of showing "-".
                    if(capacity.getProductName() != null) {
                        RelativeLayout rowLayout = new RelativeLayout(getActivity());
                        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        rowLayout.addView(createATextView(RelativeLayout.ALIGN_LEFT, capacity.getCapacityName(), 18));
                        // Each capacity takes two rows: its name at 18 sp, then the product on the
                        // left and volume with unit on the right at 16 sp, e.g. volume 1200 and
                        // unit "kg" give "1200 kg".
                        RelativeLayout rowLayout2 = new RelativeLayout(getActivity());
                        rowLayout2.addView(createATextView(RelativeLayout.ALIGN_LEFT, capacity.getProductName(), 16));
                        rowLayout2.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, capacity.getVolume() + " " + capacity.getUnit(), 16));

                        capacitiesLinearLayout.addView(rowLayout);
                        capacitiesLinearLayout.addView(rowLayout2);
                    }
                }
            }
        }
    }

    /**
     * Same label builder as in AttachmentsFragment but with the text size passed in: 10 px right
     * and bottom margins, Roboto from assets.
     */
    private TextView createATextView(int alignment, String text, int textSize) {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int margin = 10;

        rl.setMargins(0, 0, margin, margin);
        rl.addRule(alignment);
        textView.setLayoutParams(rl);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        textView.setTextSize(textSize);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));
        return textView;
    }
}
