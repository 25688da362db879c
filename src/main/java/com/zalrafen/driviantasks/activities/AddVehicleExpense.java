/*
 * Lets the user create or edit a vehicle expense through a four-row list: vehicle, task, expense
 * type and cost. Rows 0 to 2 open picker screens with startActivityForResult. onActivityResult
 * stores the returned object in a field and rebuilds the list so the row shows it, while the cost
 * row writes into the cost field as the user types. The toolbar save action checks these fields,
 * then posts a new expense or patches the one passed in as JSON, depending on whether an expense
 * was received. A failed post is stored locally and a failed patch shows a network error and keeps
 * the screen open.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;
import com.zalrafen.driviantasks.driving.DrivingUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddVehicleExpense extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;
    /**
     * Holds the activity itself, which is why listeners can cast it to AppCompatActivity.
     */
    private Context context;
    /**
     * Optional: null means no task, and the expense is then sent without one.
     */
    private Task selectedTask;
    /**
     * Written by the cost row's text watcher on every edit and read by the save check; it stays 0
     * until a cost is typed or an edited expense is loaded.
     */
    private double cost;
    private Vehicle selectedVehicle;
    private ExpenseType selectedExpenseType;
    private MyCustomAdapter mAdapter;
    /**
     * Set only when the screen opens with an "Expense" extra; its presence makes saving a patch
     * instead of a post and picks the edit title.
     */
    private Expense expense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;
        // The adapter must exist before initialize, because createListView attaches it to the
        // list.
        mAdapter = new MyCustomAdapter();

        // The four strings only make getCount return 4; getView builds each row from its position
        // and the selection fields, never from these strings.
        for (int i = 1; i < 5; i++)
            mAdapter.addItem("item " + i);

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation for this activity through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction)
                checkAddVehicleExpenseFields();
            return true;
        });

        Bundle extras = getIntent().getExtras();

        // With extras the screen edits the expense they carry; without them it starts a new one
        // from the current driving state.
        if (extras != null) {
            // Only fields marked with @Expose are read from the JSON.
            GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            expense = gson.fromJson(extras.getString("Expense"), Expense.class);
            if (expense.getTask() != null) {
                // The expense carries its task as an id string, which is parsed to an int and
                // looked up among locally stored tasks.
                selectedTask = Task.getTaskByID(Integer.parseInt(expense.getTask()));
            }
            selectedVehicle = Vehicle.getVehicleByResourceURI(expense.getVehicle());
            selectedExpenseType = expense.getExpense_type();
            cost = expense.getCost();
        } else {
            // A new expense defaults to the task currently in progress and to the vehicle that
            // DrivingUtils reports.
            selectedTask = Task.getCurrentTaskInProgress();
            selectedVehicle = Vehicle.getVehicleByResourceURI(DrivingUtils.getVehicle(this));
        }
        if (extras == null)
            toolbar.setTitle(R.string.title_activity_add_vehicle_expense);
        else
            toolbar.setTitle(R.string.edit_expense);

        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);
        // Click positions match the row positions built in getView: 0 vehicle, 1 task, 2 expense
        // type, 3 cost.
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    Intent vehiclesListItent = new Intent(context, VehiclesList.class);
                    vehiclesListItent.putExtra("requestVehicleAddExpense", 1);
                    // Request codes are 1 for vehicle, 3 for task and 2 for expense type, and
                    // onActivityResult matches on these.
                    startActivityForResult(vehiclesListItent, 1);
                    break;
                case 1: //task
                    Intent tasksListItent = new Intent(context, TasksList.class);
                    tasksListItent.putExtra("requestTaskAddExpense", TasksList.SELECT);
                    startActivityForResult(tasksListItent, 3);
                    break;
                case 2: //Expense Type
                    Intent expenseTypesListItent = new Intent(context, ExpenseTypesList.class);
                    expenseTypesListItent.putExtra("requestExpenseTypeAddExpense", 2);
                    expenseTypesListItent.putExtra("selectedExpenseType", selectedExpenseType);
                    startActivityForResult(expenseTypesListItent, 2);
                    break;
                case 3: //Cost
                    // Rebuilding the rows reformats the cost field from the cost value, so typed
                    // text such as "7,5" shows again as "7.50".
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each accepted result replaces one selection and rebuilds the adapter so that row
        // redraws. A cancelled result or another code leaves every selection as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            selectedVehicle = (Vehicle) data.getSerializableExtra("Vehicle");
            createListView();
        }
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            selectedTask = (Task) data.getSerializableExtra("Task");
            createListView();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            selectedExpenseType = (ExpenseType) data.getSerializableExtra("ExpenseType");
            createListView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in this order and stop at the first missing value, so at most one error dialog
     * shows. The task is not checked because it is optional.
     */
    private void checkAddVehicleExpenseFields() {
        if (selectedVehicle == null) {
            setErrorMessage(R.string.vehicle_required);
        } else if (selectedExpenseType == null) {
            setErrorMessage(R.string.expense_type_required);
        } else if (cost == 0) {
            setErrorMessage(R.string.cost_zero);
        } else {
            actionSaveVehicleExpense();
        }
    }

    private void setErrorMessage(int msg) {
        new MaterialDialog.Builder(context)
                .title(R.string.add_expense_error)
                .content(msg)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * expense is non-null only when editing, so a received expense is patched and otherwise a new
     * one is posted.
     */
    private void actionSaveVehicleExpense() {
        if (expense == null)
            postExpense();
        else
            patchExpense();
    }

    private void postExpense() {
        // The task goes out as its server id in text, for example 42 becomes "42", or as null when
        // none is picked.
        String taskId = selectedTask != null ? selectedTask.getServerId() + "" : null;
        VehicleExpense expense = new VehicleExpense(User.getCurrentUser(context),
                selectedVehicle.getResourceUri(),
                taskId,
                selectedExpenseType,
                cost,
                "",
                context);

        MaterialDialog progressDialog = Utils.createProgressDialog(this);
        APIService.getInstance(context).postVehicleExpense(expense, new Callback<VehicleExpense>() {
            @Override
            public void success(VehicleExpense vehicleExpense, Response response) {
                Utils.dismissProgressDialog(progressDialog);
                // On success the screen just closes; the caller sees no result data.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(progressDialog);
                // Kept with its own copy of its expense type for the offline queue, which posts it
                // and deletes both when the connection returns (ConnectionChangeReceiver). The
                // stored type picked stays.
                expense.getExpense_type().setId(null);
                expense.getExpense_type().save();
                expense.save();
                finish();
            }
        });
    }

    private void patchExpense() {
        // Without a task picked, the edited expense keeps its own.
        String taskId = selectedTask != null ? selectedTask.getServerId() + "" : this.expense.getTask();
        VehicleExpense expense = new VehicleExpense(User.getCurrentUser(context),
                selectedVehicle.getResourceUri(),
                taskId,
                selectedExpenseType,
                cost,
                "",
                context);

        MaterialDialog progressDialog = Utils.createProgressDialog(this);
        // Inside this method, expense is the new request body, and this.expense is the expense
        // being edited, whose server id chooses the record to patch.
        APIService.getInstance(context).patchExpense(this.expense.getServerId(), expense, new Callback<Expense>() {
            @Override
            public void success(Expense vehicleExpense, Response response) {
                Utils.dismissProgressDialog(progressDialog);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(progressDialog);
                // Unlike a failed post, nothing is stored and the screen stays open with the
                // entered values.
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Three fixed type names get localized labels, for example "FUEL" shows the R.string.fuel
     * text. Any other name is shown unchanged.
     */
    private String getExpenseTypeName(String expenseTypeName) {
        switch (expenseTypeName) {
            case "MAINTENANCE":
                return getString(R.string.maintenance);
            case "FUEL":
                return getString(R.string.fuel);
            case "ROAD_TOLLS":
                return getString(R.string.road_tolls);
            default:
                return expenseTypeName;
        }
    }

    /**
     * Fixed four-row form: rows 0 to 2 use the item1 layout and show the current selection or a
     * hint, and row 3 uses item2 with an editable cost.
     */
    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        private final ArrayList mData = new ArrayList();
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
            return (String) mData.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view is inflated on every call and convertView is ignored, so each redraw
            // reads the current selection fields and the cost row gets a fresh field with a fresh
            // watcher.
            ViewHolder holder = new ViewHolder();

            switch (position) {
                case 0: //Vehicle
                    convertView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.vehicle);
                    // The same holder.textView is reused in turn for the label, the value and the
                    // "change" view of the row.
                    holder.textView = convertView.findViewById(R.id.rightLabelText);
                    if (selectedVehicle != null)
                        holder.textView.setText(selectedVehicle.getLicencePlate());
                    holder.textView.setHint(R.string.select_vehicle);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));
                    break;
                case 1: //TASK
                    convertView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.task);
                    holder.textView = convertView.findViewById(R.id.rightLabelText);
                    if (selectedTask != null)
                        holder.textView.setText(selectedTask.getServerId() + "");
                    else if (expense != null && expense.getTask() != null)
                        // An edited expense's task that is not stored locally shows by its id.
                        holder.textView.setText(expense.getTask());
                    holder.textView.setHint(R.string.select_task);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));
                    break;
                case 2: //Expense Type
                    convertView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.expense_type);
                    holder.textView = convertView.findViewById(R.id.rightLabelText);
                    if (selectedExpenseType != null)
                        holder.textView.setText(getExpenseTypeName(selectedExpenseType.getName()));
                    holder.textView.setHint(R.string.select_expense_type);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));
                    break;
                case 3: //Cost
                    convertView = mInflater.inflate(R.layout.item2, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.cost);
                    holder.editText = convertView.findViewById(R.id.rightLabelText);
                    // Two decimals in the device locale, then any comma becomes a point: 12.5 in a
                    // decimal-comma locale formats as "12,50" and shows as "12.50".
                    holder.editText.setText(String.format(Locale.getDefault(), "%.2f", cost).replace(",", "."));
                    // Added after setText, so filling in the formatted cost does not fire the
                    // watcher.
                    holder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            Log.e("EXPENSE:", holder.editText.getText().toString());
                            // An empty field or a lone "." counts as a cost of 0, so the save
                            // check reports a zero cost instead of parsing failing. Other text
                            // goes to parseDouble, a decimal comma read as a point; text that is
                            // still no number, such as a lone ",", also counts as 0.
                            if (holder.editText.getText().toString().length() > 0) {
                                if (holder.editText.getText().toString().equals(".")) {
                                    cost = 0.0;
                                } else {
                                    try {
                                        cost = Double.parseDouble(holder.editText.getText().toString().replace(",", "."));
                                    } catch (NumberFormatException e) {
                                        cost = 0.0;
                                    }
                                }
                            } else {
                                cost = 0.0;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));
                    break;
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

    }

    /**
     * Holds one row's views only during a single getView call; it is never stored as a row tag.
     */
    static class ViewHolder {
        TextView textView;
        EditText editText;
    }
}
