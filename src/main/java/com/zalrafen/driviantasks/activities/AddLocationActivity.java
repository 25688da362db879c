/*
 * Lets the user build a new location from a chosen location type, a place picked through Google
 * Places autocomplete, and a typed name, phone and postal code, then posts it to the server. The
 * two picker buttons start child activities for a result, and onActivityResult stores what they
 * return in selectedLocationType and place while filling in the address views. The save menu
 * action checks that both picks and a name are present, builds a Location from the fields, and
 * after a successful post hands the returned location back to the caller under the "addedLocation"
 * extra.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.location.LocationType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddLocationActivity extends AppCompatActivity {
    @BindView(R.id.locationType)
    TextView locationType;
    @BindView(R.id.locationName)
    EditText locationName;
    @BindView(R.id.locationPhone)
    EditText locationPhone;
    @BindView(R.id.locationDoorNumber)
    EditText locationDoorNumber;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.taskLocationRegion)
    TextView taskLocationRegion;
    @BindView(R.id.taskLocationRoad)
    TextView taskLocationRoad;
    @BindView(R.id.taskLocationCountry)
    TextView taskLocationCountry;
    @BindView(R.id.locationPostalCode)
    EditText locationPostalCode;
    /**
     * Holds this activity so lambdas and anonymous callbacks can use it as a Context, or cast it
     * back to AppCompatActivity.
     */
    private Context context;
    /**
     * Stays null until LocationTypesActivity returns a type, and saving is refused while it is
     * null.
     */
    private LocationType selectedLocationType;
    /**
     * Set only by a successful autocomplete result; its coordinates are what gets saved, so saving
     * is refused while it is null.
     */
    private Place place;
    /**
     * Request codes that onActivityResult uses to tell the two child activities apart, so the two
     * values must differ.
     */
    private final int REQUEST_LOCATION_TYPE_CODE = 0;
    private final int REQUEST_LOCATION_ADDRESS_CODE = 1;
    /**
     * Rebuilt on every save attempt that passes validation, and then posted.
     */
    Location location;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        // Binding must come after setContentView so the annotated views exist; initialize reads
        // toolbar, which would still be null otherwise.
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.add_location);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow goes through onBackPressed, so it acts like the system back key.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_location);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                saveLocationAction();
            }
            // Returning true consumes every menu click, not only the save item.
            return true;
        });
    }

    @OnClick(R.id.changeLocationTypeButton)
    void changeLocationTypeButton() {
        startActivityForResult(new Intent(context, LocationTypesActivity.class), REQUEST_LOCATION_TYPE_CODE);
    }

    @OnClick(R.id.changeLocationAddressButton)
    void changeLocationAddressButton() {
        try {
            // Limits suggestions to the default locale's country, for example "PT" for a pt_PT
            // locale, which is also the country saveLocationAction stores.
            AutocompleteFilter filter = new AutocompleteFilter.Builder()
                    .setCountry(Locale.getDefault().getCountry())
                    .build();
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(filter)
                            .build(this);
            startActivityForResult(intent, REQUEST_LOCATION_ADDRESS_CODE);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e("PLACES", "error");
        }

    }

    private void saveLocationAction() {

        // The checks run in the order type, place, name; the first one that is missing shows its
        // dialog and stops, so each tap shows at most one error.
        if (selectedLocationType == null) {
            Utils.showErrorDialog(context, R.string.add_location, R.string.add_location_type_missing);
            return;
        }
        if (place == null) {
            Utils.showErrorDialog(context, R.string.add_location, R.string.add_location_place_missing);
            return;
        }
        if (locationName.getText().length() == 0) {
            Utils.showErrorDialog(context, R.string.add_location, R.string.add_location_name_missing);
            return;
        }
        // The dialog stays up until one of the post callbacks dismisses it.
        MaterialDialog progressDialog = Utils.createProgressDialog(this);

        location = new Location();
        location.setLocationType(selectedLocationType);
        // Region, road and postal code are read from the views, so the values shown on screen at
        // save time are what is sent.
        location.setLocationRegion(taskLocationRegion.getText().toString());
        location.setLocationRoad(taskLocationRoad.getText().toString());
        // The country comes from the device locale, not from taskLocationCountry.
        location.setLocationCountry(Locale.getDefault().getCountry());
        location.setLocationLatitude(place.getLatLng().latitude);
        location.setLocationLongitude(place.getLatLng().longitude);
        location.setPostalCode(locationPostalCode.getText().toString());
        location.setPhone(locationPhone.getText().toString());
        location.setName(locationName.getText().toString());

        // The post runs asynchronously, and exactly one of the two callbacks below finishes the
        // save.
        APIService.getInstance(context).postLocation(location, new Callback<Location>() {
            @Override
            public void success(Location s, Response response) {
                Log.e("LOCATION", "SUCCESS");
                Utils.dismissProgressDialog(progressDialog);
                Intent intent = new Intent();
                // The Location delivered to success, not the local copy, is returned to the
                // caller.
                intent.putExtra("addedLocation", s);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("LOCATION", "ERROR");
                Utils.dismissProgressDialog(progressDialog);
                // The activity stays open with every entered value kept, so the user can tap save
                // again.
                Utils.showNetworkErrorModeDialog(context);
            }
        });

    }

    /**
     * Reads an address of up to three comma-separated parts: road, postal code with region, then
     * country. Missing parts are left empty.
     */
    private void setLocationAddress(Place place) {
        // With no ", " in the address, address[0] is the whole string and region and country stay
        // empty.
        String[] address = place.getAddress().toString().split(", ");
        String region = address.length > 1 ? address[1] : "";
        taskLocationRoad.setText(address[0]);
        // Matches digits, an optional hyphen with more digits, then a space. For "1000-001 Lisboa"
        // the match is "1000-001 ", giving postal code "1000-001" and region "Lisboa".
        Pattern pattern = Pattern.compile("(\\d+-?\\d* )");
        Matcher matcher = pattern.matcher(region);
        if (matcher.find()) {
            String match = matcher.group(0);
            locationPostalCode.setText(match.replace(" ", ""));
            // replace removes every occurrence of the matched text from region, not only the
            // first.
            taskLocationRegion.setText(region.replace(match, ""));
        } else {
            taskLocationRegion.setText(region);
        }
        taskLocationCountry.setText(address.length > 2 ? address[2] : "");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled type pick leaves the previous selection in place, while an OK result without
        // the extra clears both the selection and its label.
        if (requestCode == REQUEST_LOCATION_TYPE_CODE && resultCode == Activity.RESULT_OK) {
            LocationType locationType = (LocationType) data.getSerializableExtra("selectedLocationType");
            selectedLocationType = locationType;
            if (locationType != null) {
                this.locationType.setText(locationType.getName());
            } else {
                this.locationType.setText("");
            }

        } else if (requestCode == REQUEST_LOCATION_ADDRESS_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                place = PlaceAutocomplete.getPlace(this, data);
                setLocationAddress(place);
                // Picking a place overwrites any name and phone the user had already typed.
                locationName.setText(place.getName());
                locationPhone.setText(place.getPhoneNumber());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.e("TAG", status.getStatusMessage());
            }
        }
    }

}
