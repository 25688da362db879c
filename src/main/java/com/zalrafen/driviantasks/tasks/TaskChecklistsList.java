/*
 * Shows a task's checklist items from the local database and lets each be answered, either by a
 * yes/no pair or by a number field. Every answer is written straight into the Item objects held in
 * checklistsList. The save menu action sends all items to the server as one FormBody. On success
 * the items are saved locally and the local form takes its valid and invalid item sets from the
 * server's reply; on failure the items are still saved, a FormRequest for the task is stored, and
 * the local form derives those sets from the items. Both outcomes close the screen.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.FormBody;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.task.FormRequest;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskChecklistsList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Rebuilt on each load; saveAction reads the items to send through it.
     */
    ChecklistsArrayAdapter adapter;
    private Context context;
    /**
     * Identifies the task both in the item query and in every Task lookup during saving.
     */
    private String taskResourceUri;
    /**
     * Items loaded from the database; rows change these objects in place, so saving needs no
     * separate gathering step.
     */
    private List<Item> checklistsList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklists_list);
        ButterKnife.bind(this);
        // Set before initialize, which uses it for the title colour and the back handler.
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_checklists);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        // Throws when the activity was started without extras.
        taskResourceUri = Objects.requireNonNull(getIntent().getExtras()).getString("taskResourceUri");

        toolbar.inflateMenu(R.menu.menu_form);
        // Only the save item acts; any other menu item is consumed without effect.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.saveAction:
                    // With no items there is nothing to send, so the screen just closes.
                    if (checklistsList.size() > 0) {
                        saveAction();
                    } else {
                        finish();
                    }
                    return true;

                default:
                    return true;
            }
        });

        getTaskChecklists();
    }

    /**
     * Shows a progress dialog, PATCHes the form whose id is the local task form's server id, and
     * dismisses the dialog before finishing in both callbacks. The items are saved locally however
     * the request ends, so answers are kept even when it fails.
     */
    private void saveAction() {
        final MaterialDialog dialog = Utils.createProgressDialog(context);

        FormBody formBody = new FormBody(adapter.getItems());

        APIService.getInstanceNulls(context).patchForm(Task.getTaskByResourceUri(taskResourceUri).getForm().getServerId() + "", formBody, new Callback<Form>() {
            public void success(Form form, Response response) {

                //Local save
                for (Item item : adapter.getItems()) {
                    item.save();
                }

                // The task is looked up again by its resource URI to get the form record to
                // update.
                Form localForm = Task.getTaskByResourceUri(taskResourceUri).getForm();
                localForm.setInvalidItems(form.getInvalidItems());
                localForm.setValidItems(form.getValidItems());
                localForm.save();

                Utils.dismissProgressDialog(dialog);
                finish();
            }

            public void failure(RetrofitError error) {
                for (Item item : adapter.getItems()) {
                    item.save();
                }
                // The FormRequest stored here is built from the task's server id, so the unsent
                // form is recorded in the database.
                new FormRequest(Task.getTaskByResourceUri(taskResourceUri).getServerId()).save();
                // With no server reply, the local form's valid and invalid items are set from the
                // edited items themselves.
                Task.getTaskByResourceUri(taskResourceUri).getForm().setValidInvalidItems(adapter.getItems());

                Utils.dismissProgressDialog(dialog);
                finish();
            }
        });
    }

    private void createListView() {

        adapter = new ChecklistsArrayAdapter(TaskChecklistsList.this, checklistsList);

        // The empty view appears when the task has no items.
        if (checklistsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
    }

    private void getTaskChecklists() {
        // Reads every Item whose task_resource_uri column equals this task's URI; the result is
        // what the adapter shows and saveAction sends.
        checklistsList = Select.from(Item.class)
                .where(Condition.prop("task_resource_uri").eq(taskResourceUri))
                .list();

        createListView();
    }

    /**
     * Row adapter that binds each Item either as a number question or as a yes/no question, and
     * writes answers back into the item.
     */
    class ChecklistsArrayAdapter extends ArrayAdapter<Item> {
        private final Context context;

        ChecklistsArrayAdapter(Context context, List<Item> values) {
            super(context, R.layout.adapter_checklists_list, values);
            this.context = context;
        }

        /**
         * Returns the activity's checklistsList, the same list the rows edit, so the items saved
         * are the ones on screen.
         */
        public List<Item> getItems() {
            return checklistsList;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are inflated once and their views kept in the tag. A recycled row may have
            // shown either kind of question, so both layouts get their visibility set below.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)
                        Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.adapter_checklists_list, parent, false);
                viewHolder.checklistName = convertView.findViewById(R.id.checklistName);
                viewHolder.yes = convertView.findViewById(R.id.yes);
                viewHolder.no = convertView.findViewById(R.id.no);
                viewHolder.yesNoLayout = convertView.findViewById(R.id.yesNoLayout);
                viewHolder.valueLayout = convertView.findViewById(R.id.valueLayout);
                viewHolder.valueEditText = convertView.findViewById(R.id.valueEditText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.checklistName.setText(checklistsList.get(position).getQuestion());

            Item item = checklistsList.get(position);
            // "NumberQuestion" items get the number field; every other resource type is treated as
            // a yes/no question.
            if (item.getResourcetype().equals("NumberQuestion")) {
                viewHolder.yesNoLayout.setVisibility(View.GONE);
                viewHolder.valueLayout.setVisibility(View.VISIBLE);
                // The watcher of the item this row showed before goes first, so the text set
                // below and later edits reach only this row's item.
                viewHolder.valueEditText.removeTextChangedListener(viewHolder.valueWatcher);
                if (item.getValue() != null) {
                    // The value is shown with one decimal place, and any comma from the device
                    // locale becomes a dot so the text parses back with Float.parseFloat. For
                    // example, 2.5 in a locale using commas formats to "2,5" and is shown as
                    // "2.5".
                    viewHolder.valueEditText.setText(String.format(Locale.getDefault(),"%.1f", item.getValue()).replace(",", "."));
                } else {
                    viewHolder.valueEditText.setText("");
                }

                // One watcher per row, kept in the holder and replaced each time the row is bound.
                viewHolder.valueWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Empty text or a lone "." both store 0 and put "0" into the field; that
                        // setText fires this watcher again, which then parses "0" and stops. Any
                        // other text is parsed as a float, so "4.5" stores 4.5.
                        if (viewHolder.valueEditText.getText().toString().length() > 0) {

                            if (viewHolder.valueEditText.getText().toString().equals(".")) {
                                item.setValue(0F);
                                viewHolder.valueEditText.setText("0");
                            } else {
                                item.setValue(Float.parseFloat(viewHolder.valueEditText.getText().toString()));
                            }

                        } else {
                            item.setValue(0F);
                            viewHolder.valueEditText.setText("0");
                        }
                    }
                };
                // Attached only after the text above is set, so binding a row never writes to its
                // item.
                viewHolder.valueEditText.addTextChangedListener(viewHolder.valueWatcher);

            } else {
                // Yes/no rows show the stored answer: true checks yes, false checks no, and null
                // leaves both clear.
                viewHolder.yesNoLayout.setVisibility(View.VISIBLE);
                viewHolder.valueLayout.setVisibility(View.GONE);

                if (checklistsList.get(position).getChecked() != null) {

                    if (checklistsList.get(position).getChecked()) {
                        viewHolder.yes.setChecked(true);
                        viewHolder.no.setChecked(false);
                    } else {
                        viewHolder.yes.setChecked(false);
                        viewHolder.no.setChecked(true);
                    }
                } else {
                    viewHolder.yes.setChecked(false);
                    viewHolder.no.setChecked(false);
                }
            }

            // Set on every bind, so a recycled row's handlers act on the item at its current
            // position. With an answer stored and no still checked, the answer becomes true and no
            // is cleared. With an answer stored and no unchecked, the tap clears the answer to
            // null and unchecks yes, so a second tap undoes the first. With nothing stored, the
            // answer becomes true. Example: stored false, one tap on yes gives true, and another
            // tap gives null.
            viewHolder.yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.yes.isChecked()) {//If the user has clicked the button

                        if (checklistsList.get(position).getChecked() != null) {//If an answer was already stored

                            if (viewHolder.no.isChecked()) {
                                checklistsList.get(position).setChecked(true);
                                viewHolder.no.setChecked(false);
                            } else {
                                checklistsList.get(position).setChecked(null);
                                viewHolder.yes.setChecked(false);
                            }
                        } else {
                            checklistsList.get(position).setChecked(true);
                            viewHolder.no.setChecked(false);
                        }
                    } else { //Else the user wants to uncheck the button
                        // The answer is cleared only when neither button is left checked.
                        if (!viewHolder.no.isChecked()) {
                            checklistsList.get(position).setChecked(null);
                        }
                    }
                }
            });

            // Mirrors the yes handler for the answer false: a tap on no selects it, replaces a
            // stored true, or clears a stored false back to null.
            viewHolder.no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.no.isChecked()) {

                        if (checklistsList.get(position).getChecked() != null) {

                            if (viewHolder.yes.isChecked()) {
                                checklistsList.get(position).setChecked(false);
                                viewHolder.yes.setChecked(false);
                            } else {
                                checklistsList.get(position).setChecked(null);
                                viewHolder.no.setChecked(false);
                            }
                        } else {
                            checklistsList.get(position).setChecked(false);
                            viewHolder.yes.setChecked(false);
                        }
                    } else {
                        if (!viewHolder.yes.isChecked()) {
                            checklistsList.get(position).setChecked(null);
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's views. valueLayout holds the numeric-entry layout (R.id.valueLayout).
     */
    static class ViewHolder {
        /**
         * Question text, shown for both kinds of item.
         */
        private TextView checklistName;
        private RadioButton yes;
        private RadioButton no;
        private LinearLayout yesNoLayout;
        private LinearLayout valueLayout;
        private EditText valueEditText;
        private TextWatcher valueWatcher;
    }

}
