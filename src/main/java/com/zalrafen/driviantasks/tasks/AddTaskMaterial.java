/*
 * Screen for adding a material, with a quantity, to a task or editing one already on it. onCreate
 * builds a two-row list and then calls initialize, which reads the intent extras to choose edit or
 * add mode. In add mode on a task with a non-zero id, initialize also fetches the task's current
 * materials from the server. Tapping the first row opens MaterialsList for a result, and the
 * chosen material comes back through onActivityResult. On save, a non-zero task id sends a PATCH
 * or POST and finishes on success, while a zero id hands the material back to the caller in the
 * result intent. The quantity lives as a string in one field shared by the adapter's row views and
 * saveButton.
 */
package com.zalrafen.driviantasks.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MaterialsList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskMaterial extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;

    /**
     * Typed quantity as text, starting at "0"; saveButton and both stepper buttons read it with
     * Integer.parseInt, so it is expected to hold a whole number.
     */
    private String quantity;
    /**
     * Material picked in MaterialsList or passed in for editing; it stays null until then, and
     * saveButton only shows an error dialog while it is null.
     */
    private Material selectedMaterial;
    private MyCustomAdapter mAdapter;

    /**
     * Set when a material to edit is passed in. It hides the change link, stops the picker from
     * opening, and makes a save replace the amount instead of adding to an existing one.
     */
    private boolean editFlag = false;
    private Context context;
    /**
     * Zero means the task is not on the server: the material is returned to the caller instead of
     * being sent to the API.
     */
    private int taskId;
    /**
     * Materials already on the task, used to spot a repeat pick by name; filled from the server or
     * from the "materials" extra, and it may be null.
     */
    private List<Material> taskMaterials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;

        // creates a blank list of 2 rows, corresponding to the material and quantity fields
        mAdapter = new MyCustomAdapter();
        // The strings are placeholders that only set the row count; getView builds each row from
        // its position, not from these items.
        for (int i = 0; i < 2; i++) {
            mAdapter.addItem("item " + i);
        }
        quantity = "0";

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.add_used_material);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.onBackPressed();
        });

        // Toolbar menu
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                saveButton();
            }
            return true;
        });

        // Task id and, if present, the material to edit
        Bundle extras = getIntent().getExtras();
        // requireNonNull makes a launch without extras fail here, and a missing "taskID" reads as
        // 0, the local-task case.
        taskId = Objects.requireNonNull(extras).getInt("taskID", 0);
        if (extras.getSerializable("materialToEdit") != null) {
            toolbar.setTitle(R.string.edit_used_material);
            selectedMaterial = (Material) extras.getSerializable("materialToEdit");

            // Quantity to be edited
            if (taskId != 0) {
                // A server task keeps the used amount and a local one (id 0) the estimated amount,
                // matching the field saveButton later writes.
                quantity = "" + selectedMaterial.getUsed_amount();
            } else {
                quantity = "" + selectedMaterial.getEstimated_amount();
            }

            // Edit mode is on. Cannot change material
            editFlag = true;
        } else {
            // Existing task: load its materials from the server, otherwise use the ones passed in
            if (taskId != 0) {
                // Asynchronous: taskMaterials stays null until the response arrives, and until
                // then taskHasMaterial finds no match.
                getTaskMaterials();
            } else {
                // For a task not yet on the server, the caller passes its current materials in the
                // "materials" extra.
                taskMaterials = (ArrayList<Material>) getIntent().getSerializableExtra("materials");
            }
        }

        createListView();
    }

    /**
     * Routes a save by task id and mode. Example with taskId 7, add mode, the task already holding
     * 3 of a same-named material and quantity "2": used_amount becomes 3 + 2 = 5 and a PATCH is
     * sent. In edit mode the amount is simply replaced by the parsed quantity.
     */
    private void saveButton() {

        if (selectedMaterial == null) {
            setErrorMessage();
        } else {

            if (taskId != 0) {
                if (editFlag || taskHasMaterial(selectedMaterial) != null) {
                    // Updates (PATCH) if it is editing, or is adding a new material but it already exists in the task (and so is an update)
                    if (!editFlag) {
                        selectedMaterial.setUsed_amount(taskHasMaterial(selectedMaterial).getUsed_amount() + Integer.parseInt(quantity));
                    } else {
                        selectedMaterial.setUsed_amount(Integer.parseInt(quantity));
                    }
                    patchTaskMaterial(selectedMaterial);
                } else {
                    // Posts (POST) if it is adding a new material to the task
                    selectedMaterial.setUsed_amount(Integer.parseInt(quantity));
                    postTaskMaterial(selectedMaterial);
                }
            } else {
                // Same merge rule for a local task, applied to the estimated amount: picking a
                // material already in the list adds to its amount instead of replacing it.
                if (!editFlag && taskHasMaterial(selectedMaterial) != null) {
                    selectedMaterial.setEstimated_amount(taskHasMaterial(selectedMaterial).getEstimated_amount() + Integer.parseInt(quantity));
                } else {
                    selectedMaterial.setEstimated_amount(Integer.parseInt(quantity));
                }

                // Nothing is sent to the server on this path; the caller receives the material in
                // the "material" extra.
                Intent intent = new Intent();
                intent.putExtra("material", selectedMaterial);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    // Error message if a material was not selected
    private void setErrorMessage() {
        new MaterialDialog.Builder(context)
                .title(R.string.add_used_material)
                .content(R.string.material_required)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Sets taskMaterials when the response arrives; the failure callback does nothing, so the list
     * keeps its previous value.
     */
    private void getTaskMaterials() {
        APIService.getInstance(context).getTaskMaterials(taskId, new Callback<MaterialListResponse>() {
            @Override
            public void success(MaterialListResponse materialsListResponse, Response response) {
                taskMaterials = materialsListResponse.getResults();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Linear search for the first task material whose name matches m's, ignoring case; returns
     * null when the list is null or nothing matches. Names decide the match, not ids, so "Cement"
     * and "cement" count as the same material.
     */
    private Material taskHasMaterial(Material m) {
        if (taskMaterials == null) {
            return null;
        } else {
            for (int i = 0; i < taskMaterials.size(); i++) {
                Material materialOnTask = taskMaterials.get(i);
                if (materialOnTask.getName().equalsIgnoreCase(m.getName())) {
                    return materialOnTask;
                }
            }
        }
        return null;
    }

    // Edits a task material
    private void patchTaskMaterial(Material m) {
        Map<String, String> params = new HashMap<>();
        // Only used_amount is sent. The row is addressed by the server id of the task's material:
        // the one being edited, or the one of the same name when a catalog material was picked.
        params.put("used_amount", String.format(Locale.US, "%d", m.getUsed_amount()));
        // The progress dialog is dismissed in both callbacks, so it closes whether the request
        // succeeds or fails.
        MaterialDialog dialog = Utils.createProgressDialog(context);

        APIService.getInstance(context).patchTaskMaterials(taskId, editFlag ? m.getServerId() : taskHasMaterial(m).getServerId(), params, new Callback<Object>() {
            @Override
            public void success(Object m, Response response) {
                Utils.dismissProgressDialog(dialog);
                // Success finishes with RESULT_OK but no intent data, unlike the local-task path,
                // which returns the material.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                // Failure does not finish, so the screen stays open with its selection and
                // quantity and the user can save again.
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    // Adds a task material
    private void postTaskMaterial(Material m) {
        // Sends the whole material object, with used_amount already set by saveButton.
        MaterialDialog dialog = Utils.createProgressDialog(context);

        APIService.getInstance(context).postTaskMaterials(taskId, m, new Callback<Object>() {
            @Override
            public void success(Object m, Response response) {
                Utils.dismissProgressDialog(dialog);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void createListView() {
        // Setting the adapter again makes the list redraw its rows, which is how a newly picked
        // material appears after onActivityResult.
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {

            // Only the first row reacts to clicks; the quantity row is handled by its own field
            // and buttons.
            switch (position) {
                case 0:
                    hideSoftKeyBoard();

                    // Can only change the material if adding a new one. Otherwise, only quantity should be changed
                    if (!editFlag) {
                        Intent myIntent = new Intent(context, MaterialsList.class);
                        // Request code 0 is the value onActivityResult matches on.
                        startActivityForResult(myIntent, 0);
                    }
                    break;
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when the input method is currently accepting text;
        // requireNonNull fails fast if the service is missing.
        if (Objects.requireNonNull(imm).isAcceptingText()) {
            // The window's own token, as getCurrentFocus() can be null when no view has focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns its choice in the "selectedMaterial" extra; a cancelled
                    // pick leaves the previous selection in place.
                    selectedMaterial = (Material) data.getSerializableExtra("selectedMaterial");
                    createListView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Backs the two fixed rows: position 0 shows the material name and its change link, position 1
     * the quantity editor. Each row reads and writes the activity's fields directly rather than
     * the strings in mData.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;
        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder and a freshly inflated view on every call; convertView is not used,
            // so each redraw also attaches new listeners to the new views.
            ViewHolder holder = new ViewHolder();
            View v;
            v = mInflater.inflate(R.layout.item1, parent, false);

            switch (position) {
                case 0: // material selection
                    v = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = v.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.material);

                    holder.textView = v.findViewById(R.id.rightLabelText);
                    if (selectedMaterial != null) {
                        holder.textView.setText(selectedMaterial.getName());
                    }
                    // The hint shows while no material has been chosen and the text is empty.
                    holder.textView.setHint(R.string.select_material);

                    holder.textView = v.findViewById(R.id.change);
                    // Cannot change the material in edit mode
                    if (editFlag) {
                        holder.textView.setVisibility(View.GONE);
                    } else {
                        holder.textView.setText(getResources().getString(R.string.change));
                    }

                    break;
                case 1: // quantity
                    v = mInflater.inflate(R.layout.item3, parent, false);
                    holder.textView = v.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.quantity);

                    // Text field for inserting the quantity
                    holder.editText = v.findViewById(R.id.editText);
                    // Set again on every redraw, which is how stepper changes reach the field
                    // after notifyDataSetChanged.
                    holder.editText.setText(quantity);
                    holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // An emptied field keeps quantity at its last non-empty value;
                            // clearing "5" and saving still uses 5.
                            if (s.toString().length() > 0) {
                                quantity = s.toString();
                            }
                        }
                    });

                    // Button to decrease quantity by 1
                    holder.minusButton = v.findViewById(R.id.minusButton);
                    holder.minusButton.setOnClickListener(v1 -> {
                        hideSoftKeyBoard();

                        // Stops at zero: from "1" a tap gives "0", and a tap at "0" changes
                        // nothing.
                        if (Integer.parseInt(quantity) != 0) {
                            quantity = "" + (Integer.parseInt(quantity) - 1);
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    // Button to increase quantity by 1
                    holder.plusButton = v.findViewById(R.id.plusButton);
                    holder.plusButton.setOnClickListener(v1 -> {
                        hideSoftKeyBoard();

                        // No upper limit here; "0" becomes "1", then "2", and the list redraws to
                        // show it.
                        quantity = "" + (Integer.parseInt(quantity) + 1);
                        mAdapter.notifyDataSetChanged();
                    });
                    break;
            }

            return v;
        }
    }

    /**
     * Holds the views looked up in one row; it is not attached to the view, so it lasts only for a
     * single getView call.
     */
    static class ViewHolder {
        TextView textView;
        Button minusButton;
        Button plusButton;
        EditText editText;
    }
}
