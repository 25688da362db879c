/*
 * Keeps the user on this screen until Utils.hasLocationPermissions and Utils.checkHasGpsEnabled
 * both report true, then starts MainActivity. There are two buttons, one per requirement, and each
 * is enabled only while its requirement is unmet. init re-checks both requirements and is called
 * from onCreate, on every window focus change, after a settings resolution result, after a
 * permission result and after a fully granted Dexter report. Permissions are requested through
 * Dexter, with a settings dialog on denial, and location is turned on through the Play services
 * settings client.
 */
package com.zalrafen.driviantasks.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;

import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * The request code passed to startResolutionForResult. onActivityResult does not compare it
     * and re-runs init for any result.
     */
    public static final int ENALBLE_GPS_REQUEST_CODE = 9876;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.locationBtn)
    Button locationBtn;

    @BindView(R.id.gpsBtn)
    Button gpsBtn;

    /**
     * Filled in onCreate according to the platform version and read by requestLocationPermission.
     */
    String[] PERMISSIONS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_acticvity);
        ButterKnife.bind(this);
        // From API 29 (Q) background location is a separate permission, so it is requested
        // together with fine location. Older versions ask only for fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            this.PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("On resume", "On Resume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus comes back when system permission and settings screens close, so re-checking here
        // picks up changes made outside the app. hasFocus is not checked, so init also runs when
        // focus is lost.
        init();
        super.onWindowFocusChanged(hasFocus);
    }

    private void init() {
        // Each button is disabled once its requirement holds. For example, with permission granted
        // but location off, only gpsBtn stays clickable.
        this.locationBtn.setEnabled(!Utils.hasLocationPermissions(this));
        this.gpsBtn.setEnabled(!Utils.checkHasGpsEnabled(this));

        // Each init call replaces the previous click listeners, so repeated calls do not stack
        // them.
        this.gpsBtn.setOnClickListener(v -> {
            enableGPS();
        });
        this.locationBtn.setOnClickListener(v -> {
            requestLocationPermission();
        });

        // When both checks pass, MainActivity is started. This activity does not call finish()
        // here.
        if (Utils.hasLocationPermissions(this) && Utils.checkHasGpsEnabled(this)) {
            finishActivity();
        }
    }

    private void finishActivity() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it, this
        // one included, before the intent reaches it.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainActivity);
    }

    private void requestLocationPermission() {
        Dexter.withContext(this)
                .withPermissions(this.PERMISSIONS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        Log.e("Permissions", "onPermissionsChecked");
                        // Permanent denial is tested first, because in that case the system dialog
                        // no longer appears and the settings screen is the only route left. A
                        // partial grant also reaches the settings dialog through the final else,
                        // for example fine location allowed but background location refused.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Log.e("Permissions", "isAnyPermissionPermanentlyDenied");
                            sendToLocationsPermissions();
                        }
                        else if (report.areAllPermissionsGranted()) {
                            Log.e("Permissions", "areAllPermissionsGranted");
                            init();
                        }
                        else
                            sendToLocationsPermissions();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        Log.e("Permissions", "onPermissionRationaleShouldBeShown");
                        // The rationale step is skipped, and the request goes straight on to the
                        // system dialog.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(error -> {
                    Log.e("Permissions", "onError");
                    sendToLocationsPermissions();
                })
                .check();
    }

    /**
     * The dialog cannot be dismissed by an outside touch or by back. Its positive button opens
     * this app's details page in system settings. If starting that throws, it opens the location
     * source settings instead, but only when some activity resolves that intent.
     */
    private void sendToLocationsPermissions() {
        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title("Permissão Localização");
        dialog.content("Para que a aplicação funcione corretamente tem que dar a permissão de Localização permanente à aplicação. Obrigado.");
        dialog.positiveText("Definições");
        dialog.negativeText(R.string.cancel);
        dialog.onPositive((_dialog, _which) -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The "package" URI carrying this package name points the settings intent at this
                // app's own details page.
                intent.setData(Uri.fromParts("package", this.getPackageName(), null));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("Permissions", e.getMessage());
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                if(intent.resolveActivity(getApplicationContext().getPackageManager()) != null)
                    startActivity(intent, null);
            }
        });
        dialog.canceledOnTouchOutside(false);
        dialog.cancelable(false);
        dialog.theme(Theme.LIGHT);
        dialog.show();
    }

    private void enableGPS() {
        SettingsClient client = LocationServices.getSettingsClient(this);
        LocationRequest locationRequest = LocationRequest.create();
        // High accuracy is requested. setAlwaysShow asks Play services to show its location dialog
        // without a "never" option.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsRequest);

        // Current settings already satisfy the request, so init runs and, if permission is also
        // granted, moves on to MainActivity.
        task.addOnSuccessListener(this, locationSettingsResponse -> {
            init();
        });

        task.addOnFailureListener(this, e -> {
            // The failure is read as an ApiException to get its status code. Codes other than the
            // two cases below are ignored.
            int statusCode = ((ApiException) e).getStatusCode();
            switch (statusCode) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // Shows the system dialog that turns location on. The user's answer comes
                        // back through onActivityResult, which re-runs init.
                        resolvable.startResolutionForResult(this, ENALBLE_GPS_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Log.i("TAG", "PendingIntent unable to execute request.");
                        init();
                    }
                    break;
                // Settings cannot be changed from here, so the user is asked to turn location on
                // by hand. The dialog has only an OK button and cannot be cancelled.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    final MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
                    dialog.title(R.string.job_mode);
                    dialog.content("Para que a aplicação funcione corretamente deve ativar o GPS no seu dispositivo. Obrigado.");
                    dialog.positiveText(R.string.ok);
                    dialog.canceledOnTouchOutside(false);
                    dialog.cancelable(false);
                    dialog.theme(Theme.LIGHT);
                    dialog.show();
                    break;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Re-checks both requirements for any request code, whatever the grant results are.
        init();
    }

    /**
     * Back does nothing, so this screen is left only when init starts MainActivity or when one of
     * the settings screens opens.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

}
