/*
 * Lists the materials of a task, fetched from the server by the task's server id, as rows with the
 * name on the left and used over estimated amount on the right. A fetch starts when the view is
 * created, and again each time the fragment later becomes visible to the user, each under its own
 * progress dialog. Both callbacks redraw: success replaces the stored list, while failure redraws
 * the last loaded list, or a single dash when there is none. initialize takes the task from the
 * host TaskActivity, and setUserVisibleHint relies on it having run.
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
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MaterialInfoFragment extends Fragment {

    @BindView(R.id.materialsLinearLayout)
    LinearLayout materialsLinearLayout;

    private Task task;
    /**
     * Null until the first successful fetch; a failed fetch leaves it untouched.
     */
    private List<Material> materials;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_material_info, container, false);
        ButterKnife.bind(this, view);
        initialize();
        return view;
    }


    void initialize() {
        task = ((TaskActivity) getActivity()).getTask();

        // Fetches straight away, because the view and task are now both set.
        getTaskMaterials(task);
    }

    /**
     * This can run before onCreateView, when task is still null; initialize loads the materials
     * then.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView is non-null only after onCreateView, which also sets task through initialize.
        if (isVisibleToUser && getView() != null) {
            getTaskMaterials(task);
        }
    }

    //-----------------//
    // LOCAL FUNCTIONS //
    //-----------------//

    public void getTaskMaterials(Task task) {
        // Each call opens its own dialog, and each callback dismisses only the dialog from its own
        // call.
        final MaterialDialog progressDialog = Utils.createProgressDialog(getActivity());

        APIService.getInstance(getActivity()).getTaskMaterials(task.getServerId(), new Callback<MaterialListResponse>() {
            @Override
            public void success(MaterialListResponse materialsListResponse, Response response) {
                materials = materialsListResponse.getResults();
                fillView();
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // Redraws with the previous list, so an earlier result stays on screen, or the
                // dash shows if nothing was ever loaded.
                fillView();
                Utils.dismissProgressDialog(progressDialog);
            }
        });
    }

    private void fillView() {
        // Callbacks arrive asynchronously and may run when the layout is not bound or the fragment
        // has no activity; then nothing is drawn.
        if (materialsLinearLayout != null && getActivity() != null) {

            // Clears earlier rows so each fetch replaces the list rather than appending to it.
            materialsLinearLayout.removeAllViews();

            if (materials != null && materials.size() != 0) {

                for(int i=0 ; i<materials.size() ; i++){
                    Material material = materials.get(i);
                    RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    relativeLayout.setLayoutParams(layoutParams);

                    TextView left = createATextView(RelativeLayout.ALIGN_LEFT, material.getName());
                    relativeLayout.addView(left);

                    // Used and estimated amounts are joined with a slash. With 5 used against 3
                    // estimated, the text turns colorPrimary because 5 is greater than 3; 3
                    // against 3 stays in the dark colour.
                    TextView right = createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, material.getUsed_amount()+ "/" + material.getEstimated_amount());
                    if(material.getUsed_amount() > material.getEstimated_amount()) {
                        right.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    }
                    relativeLayout.addView(right);

                    materialsLinearLayout.addView(relativeLayout);
                }

            } else {
                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                relativeLayout.setLayoutParams(layoutParams);

                TextView textView = createATextView(RelativeLayout.ALIGN_LEFT,"-");

                relativeLayout.addView(textView);
                materialsLinearLayout.addView(relativeLayout);
            }
        }
    }

    /**
     * position is the RelativeLayout rule that places the text: left-aligned for names, against
     * the parent's right edge for amounts.
     */
    private TextView createATextView(int position, String text) {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // left, top, right, bottom
        relativeParams.setMargins(0, 0, 10, 10);
        relativeParams.addRule(position);

        textView.setLayoutParams(relativeParams);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        textView.setTextSize(18);
        // Loads the font from assets again for every text view created.
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));
        return textView;
    }

}
