/*
 * Shows the materials of one task and lets the user add or edit them, working in one of two modes
 * chosen by the "taskID" extra. With a non-zero id the list is fetched from the server through
 * APIService, and after each add or edit it is fetched again. With id 0 the list comes from the
 * "materials" intent extra and is kept in memory: items returned by AddTaskMaterial are merged
 * into it by name, and the whole list is handed back to the caller as this screen's result. Each
 * load or merge ends in createListView, which rebuilds the adapter over materialsList and toggles
 * the empty view.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;
import com.zalrafen.driviantasks.api.user.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskMaterialsList extends AppCompatActivity {

    /**
     * The list behind the adapter. Network mode replaces it with a new list on every fetch;
     * in-memory mode takes it from the intent. It is also sent to AddTaskMaterial and returned to
     * the caller.
     */
    private ArrayList<Material> materialsList;
    private Context context;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Holds the last successful server response; the failure path only checks whether it is null.
     */
    private MaterialListResponse currentResponse;
    /**
     * Adding and editing share this one request code, so onActivityResult handles both the same
     * way.
     */
    private final int REQUEST_ADD_EDIT_MATERIAL_CODE = 0;
    private int taskId; // if 0, then it's being called from adding/editing Task


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_material_list);

        // Views must be bound before initialize, which sets up the toolbar, swipe container and
        // list.
        ButterKnife.bind(this);

        initialize();

    }


    void initialize() {
        toolbar.setTitle(R.string.task_materials);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // In the in-memory mode the toolbar back arrow returns the list. After an edit the
        // system back button returns it too, as onActivityResult sets it as the result.
        toolbar.setNavigationOnClickListener(v -> {
            // In network mode the server holds the data, so this is a plain back. In in-memory
            // mode the current list is returned under "materials" before finishing.
            if (taskId != 0)
                ((AppCompatActivity)context).onBackPressed();
            else {
                Intent data = new Intent();
                data.putExtra("materials", materialsList);
                setResult(RESULT_OK, data);
                finish();
            }

        });

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, or requireNonNull throws. A missing "taskID"
        // falls back to 0 and selects the in-memory mode.
        taskId = Objects.requireNonNull(bundle).getInt("taskID", 0);

        // The menu is reused from another list screen. Only actionAdd is acted on, and every item
        // reports itself as handled.
        toolbar.inflateMenu(R.menu.menu_expense_list);

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                // The same permission check guards tapping a row to edit it; without the
                // permission only a dialog is shown.
                if (Permission.hasWriteMaterialsPermission()) {
                    Intent intent = new Intent(this, AddTaskMaterial.class);
                    intent.putExtra("taskID", taskId);
                    // The child gets the current list along with the task id.
                    intent.putExtra("materials", materialsList);
                    startActivityForResult(intent, REQUEST_ADD_EDIT_MATERIAL_CODE);
                }
                else
                    Utils.showPermissionDialog(context);
            }
            return true;
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);

        // The first load runs last because it needs taskId, which is read above.
        getTaskMaterials();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than this request or results other than RESULT_OK are ignored, so a
        // cancelled child leaves the list unchanged.
        if ((requestCode == REQUEST_ADD_EDIT_MATERIAL_CODE) && (resultCode == RESULT_OK)) {
            if (taskId != 0)
                getTaskMaterials();
            else { // only used when adding/editing Task
                // The child returns the new or edited item under the "material" key.
                Material m = (Material) data.getExtras().getSerializable("material");
                // taskHasMaterial already replaces an entry with the same name, so the item is
                // appended only when there is no such entry.
                if (taskHasMaterial(m) == null)
                    materialsList.add(m);
                // The result is set again after every merge, so leaving with the system back
                // button still hands back the updated list.
                setResult(RESULT_OK, new Intent().putExtra("materials", materialsList));
                createListView();
            }
        }
    }


    /**
     * Finds an entry whose name matches the given one, ignoring case. It overwrites that entry in
     * place with the given material and returns the old one, or returns null when the list is null
     * or nothing matches. For example, with a list holding "Cement" at index 2 and an edited
     * "cement", index 2 gets the new object and the old "Cement" is returned, so the caller does
     * not add a duplicate.
     */
    private Material taskHasMaterial(Material material) {
        if (materialsList == null)
            return null;
        for (int i = 0; i < materialsList.size(); i++) {
            Material m = materialsList.get(i);
            if (m.getName().equalsIgnoreCase(material.getName())) {
                materialsList.set(i, material);
                return m;
            }
        }
        return null;
    }


    /**
     * Builds a new adapter over materialsList on every call and registers the refresh listener
     * again, so materialsList must not be null here.
     */
    private void createListView() {
        MaterialArrayAdapter adapter = new MaterialArrayAdapter(this, materialsList);

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(this::getTaskMaterials);

        if (materialsList.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        listView.setAdapter(adapter);
        // Positions index straight into materialsList because that same list backs the adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (Permission.hasWriteMaterialsPermission()) {
                Material selectedMaterial = materialsList.get(position);
                Intent intent = new Intent(this, AddTaskMaterial.class);
                intent.putExtra("taskID", taskId);
                // "materialToEdit" tells the child that this is an edit of an existing row and not
                // a new item.
                intent.putExtra("materialToEdit", selectedMaterial);
                intent.putExtra("materials", materialsList);
                startActivityForResult(intent, REQUEST_ADD_EDIT_MATERIAL_CODE);
            }
            else
                Utils.showPermissionDialog(context);
        });
    }


    /**
     * Loads the list for the current mode. Both branches end in createListView and stop the
     * pull-to-refresh spinner.
     */
    private void getTaskMaterials() {
        if (taskId != 0) {
            // The list is emptied before the request, so a failed request shows an empty list, the
            // empty view and a network error dialog.
            materialsList = new ArrayList<>();
            // The dialog is created before the request and dismissed in both callbacks.
            MaterialDialog progressDialog = Utils.createProgressDialog(context);
            APIService.getInstance(context).getTaskMaterials(taskId, new Callback<MaterialListResponse>() {
                @Override
                public void success(MaterialListResponse materialsListResponse, Response response) {
                    currentResponse = materialsListResponse;
                    materialsList.addAll(materialsListResponse.getResults());
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (currentResponse == null)
                        emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });

        } else { // when adding / editing Task
            // In the in-memory mode the list comes from the intent extras. Pull-to-refresh lands
            // here too and reads that extra again: the same list, which edits change in place.
            materialsList = (ArrayList<Material>) getIntent().getSerializableExtra("materials");
            createListView();
            swipeContainer.setRefreshing(false);
        }
    }


    /**
     * Inner class so getView can read the outer taskId and pick the quantity format.
     */
    class MaterialArrayAdapter extends ArrayAdapter<Material> {
        private final Context context;

        MaterialArrayAdapter(Context context, List<Material> values) {
            super(context, R.layout.adapter_material_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Material material = getItem(position);

            ViewHolder holder;
            // A row is inflated only when there is no recycled view; a recycled row reuses the
            // holder stored in its tag.
            if (view == null) {
                // ViewHolder pattern
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = Objects.requireNonNull(inflater).inflate(R.layout.adapter_material_list, parent, false);
                holder.materialName = (TextView) view.findViewById(R.id.materialName);
                holder.materialQuantity= (TextView) view.findViewById(R.id.materialQuantity);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // set DATA to adapter
            holder.materialName.setText(material.getName());

            String quantity;
            if (taskId != 0) {
                // In network mode the row shows used over estimated. For example, used 5 and
                // estimated 3 gives "5/3" in the primary color, because more was used than
                // estimated. In-memory mode shows only the estimate, such as "3".
                quantity = material.getUsed_amount() + "/" + material.getEstimated_amount();
                if (material.getUsed_amount() > material.getEstimated_amount())
                    holder.materialQuantity.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else
                quantity = material.getEstimated_amount() + "";

            holder.materialQuantity.setText(quantity);

            return view;
        }
    }


    /**
     * Caches a row's two text views so they are not looked up again on every bind.
     */
    static class ViewHolder {
        private TextView materialName;
        private TextView materialQuantity;
    }
}
