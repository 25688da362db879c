/*
 * Shows the caller's skills as a list and lets the user toggle each one, then hands the toggled
 * flags back when the save menu item is pressed. The caller passes a Skill list under "skills" and
 * a boolean array under "checkedSkills", where each index is a row position. Tapping a row and
 * tapping its radio button both flip the same array entry and redraw the list. On save the
 * unchanged skill list goes back as "selectedSkills" together with the updated flag array.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.task.Skill;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class SkillsActivity extends AppCompatActivity {

    private Context context;
    private SkillsAdapter adapter;
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Flag per row, matched to skillList by position; it must be at least as long as skillList, or
     * drawing or toggling a row fails with an index error.
     */
    private boolean[] checkedSkills;
    private ArrayList<Skill> skillList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.skills);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The cast holds because context is this activity, set in onCreate.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        // Every menu click is consumed by returning true, but only saveAction produces a result
        // and closes the screen.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                Intent intent = new Intent();
                // The list is sent back as received; the user's choices travel only in
                // checkedSkills.
                intent.putExtra("selectedSkills", skillList);
                intent.putExtra("checkedSkills", checkedSkills);
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        });
        // Both extras must be read before createListView, because the adapter and the click
        // handlers use these fields.
        checkedSkills = getIntent().getBooleanArrayExtra("checkedSkills");
        skillList = (ArrayList<Skill>) getIntent().getSerializableExtra("skills");
        createListView();
    }


    private void createListView() {
        adapter = new SkillsAdapter(this, skillList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // For example, a tap on row 2 while checkedSkills[2] is false sets it to true, and
            // notifyDataSetChanged redraws row 2 with its radio button checked.
            checkedSkills[position] = !checkedSkills[position];
            adapter.notifyDataSetChanged();
        });
    }


    /**
     * Cached in each row's tag, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView textView;

        RadioButton radioButton;

    }

    private class SkillsAdapter extends ArrayAdapter<Skill> {
        private final Context context;

        SkillsAdapter(Context context, List<Skill> values) {
            super(context, R.layout.adapter_task_type_list, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against the parent for layout params but not attached, since the
                // ListView attaches the rows it gets back.
                rowView = inflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                viewHolder.textView = rowView.findViewById(R.id.expenseTypeName);
                viewHolder.radioButton = rowView.findViewById(R.id.radioButton);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // Rebound on every call so recycled rows toggle their current position
            viewHolder.radioButton.setOnClickListener(v -> {
                checkedSkills[position] = !checkedSkills[position];
                adapter.notifyDataSetChanged();
            });
            Skill skill = getItem(position);
            viewHolder.textView.setText(skill.getName());
            // Set in both branches because a recycled row may still show the checked state of the
            // position it held before.
            if (checkedSkills[position])
                viewHolder.radioButton.setChecked(true);
            else
                viewHolder.radioButton.setChecked(false);
            return rowView;
        }
    }
}
