/*
 * Fills the location card of a task from the Task held by the host TaskActivity and offers a
 * navigate button. Tapping the button logs a map_navigation analytics event. If the task has a
 * location, the tap also opens a maps URL with the destination coordinates through an ACTION_VIEW
 * intent.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.events.AnalyticsEvents;

import java.util.Locale;

public class LocationInfoFragment extends Fragment {

    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.telephone)
    TextView telephone;
    @BindView(R.id.city)
    TextView city;
    @BindView(R.id.country)
    TextView country;
    @BindView(R.id.street)
    TextView street;
    @BindView(R.id.navigateButton)
    ImageButton navigateButton;

    private Task task;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_location_info, container, false);
        ButterKnife.bind(this, view);
        initialize();
        return view;
    }


    void initialize() {
        // Must run before fillView and before any tap, since both read task.
        task = ((TaskActivity) getActivity()).getTask();
        fillView();

        navigateButton.setOnClickListener(view -> {
            // Logged on every tap, even when there is no location and nothing opens.
            AnalyticsEvents.getInstance(getActivity()).logEvent(
                    "map_navigation", null);
            if (task.getLocation() != null) {
                // Locale.US keeps a dot as the decimal separator; under a comma locale, 52.5 would
                // print as 52,500000 and break the coordinate pair.
                String destination = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f",
                        task.getLocation().getLocationLatitude(),
                        task.getLocation().getLocationLongitude());
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(destination));
                startActivity(intent);
            }

        });
    }

    private void fillView() {
        // Without a location, the text views keep whatever the layout gives them.
        if (task.getLocation() != null) {

            // The city view shows the location's region value.
            Utils.setFieldIfExists(getActivity(), city, task.getLocation().getLocationRegion());
            Utils.setFieldIfExists(getActivity(), country, task.getLocation().getLocationCountry());
            Utils.setFieldIfExists(getActivity(), street, task.getLocation().getLocationRoad());
            Utils.setFieldIfExists(getActivity(), name, task.getLocation().getName());
            Utils.setFieldIfExists(getActivity(), telephone, task.getLocation().getPhone());

        }
    }

}
