package com.zalrafen.driviantasks.driving;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zalrafen.driviancore.DrivianSDK;
import com.zalrafen.driviancore.DrivianSDKEvent;
import com.zalrafen.driviancore.DrivianSDKObserver;
import com.zalrafen.driviantasks.DrivingConstants;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.PositionHistory;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.location.LocationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Foreground service that runs while on job: started by the dashboard when the on-job mode is
 * set, stopped when it is cleared and on sign-out. Every location is stored as a PositionHistory
 * row and uploaded. When the Drivian SDK accepts the key, it is also fed the locations and the
 * sensor data, and its trips and samples are stored and shown through NEW_SAMPLE broadcasts.
 * While it runs, activity recognition results go to ActivityRecognizedService, and each
 * NEW_FENCES broadcast registers a geofence around each of the day's task locations.
 */
public class TripService extends Service implements LocationHandler, SensorEventListener {

    private static final String TAG = "TripService";
    private static final String CHANNEL_ID = "trip_service_channel";
    /**
     * Push messages use id 1, so the service notification keeps its own id.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * In milliseconds: a location about every 10 s, and never faster than every 5 s when other
     * requests produce fixes sooner.
     */
    private static final long LOCATION_INTERVAL = 10000;
    private static final long LOCATION_FASTEST_INTERVAL = 5000;
    /**
     * Milliseconds between activity recognition results.
     */
    private static final long ACTIVITY_INTERVAL = 10000;
    /**
     * Radius in meters around each task location.
     */
    private static final float GEOFENCE_RADIUS = 100;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private ActivityRecognitionClient activityRecognitionClient;
    private PendingIntent activityPendingIntent;
    private GeofencingClient geofencingClient;
    private PendingIntent geofencePendingIntent;

    /**
     * TasksFragment sends NEW_FENCES once the day's work plan is loaded.
     */
    private final BroadcastReceiver fencesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addTaskGeofences();
        }
    };

    /**
     * Null when the SDK refused the key; positions are then recorded without scores.
     */
    private DrivianSDK drivianSDK;
    private SensorManager sensorManager;

    /**
     * Trip opened by the SDK's handleStartTrip, null while not on a trip.
     */
    private PublicTripDataModel currentTrip;
    /**
     * Set only while the SDK exists. It gives the trip distance and time between fixes and the
     * position of each sample.
     */
    private Location lastLocation;
    /**
     * The latest raw readings, kept so a stored sample can include them. They stay zero until the
     * first event arrives.
     */
    private float[] lastAccelerometer = new float[3];
    private float[] lastGravity = new float[3];
    private float[] lastOrientation = new float[3];

    /**
     * Runs once per service start; the dashboard starts the service again each time it opens
     * while on job, which only reaches onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before location updates are requested, so the first fix already finds drivianSDK
        // set or null.
        createDrivianSDK();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    // Every location of a batch is handled, oldest first.
                    handleNewLocation(location, false);
                }
            }
        };

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(LOCATION_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The location permission is checked before the on-job mode can be set.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

        activityRecognitionClient = ActivityRecognition.getClient(this);
        // onDestroy removes the activity updates with this same PendingIntent, so keep it in the
        // field.
        activityPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognizedService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        activityRecognitionClient.requestActivityUpdates(ACTIVITY_INTERVAL, activityPendingIntent);

        geofencingClient = LocationServices.getGeofencingClient(this);
        // Transitions arrive as broadcasts. addGeofences and removeGeofences both use this
        // PendingIntent.
        geofencePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // No fences are added when the service starts; they are added only on a NEW_FENCES
        // broadcast.
        ContextCompat.registerReceiver(this, fencesReceiver, new IntentFilter("com.zalrafen.drivianproandroid.NEW_FENCES"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each start from the dashboard may be a startForegroundService, so the service goes to the
     * foreground on every call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same id on every call updates one notification instead of adding another.
        startForeground(NOTIFICATION_ID, createNotification());
        // After the system kills the service it is recreated with a null intent, which this method
        // never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
        activityRecognitionClient.removeActivityUpdates(activityPendingIntent);
        unregisterReceiver(fencesReceiver);
        geofencingClient.removeGeofences(geofencePendingIntent);
        // sensorManager is only set once the SDK exists, so it needs the same check.
        if (drivianSDK != null) {
            sensorManager.unregisterListener(this);
            drivianSDK.stopCurrentTrip();
            drivianSDK.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id only updates its name, so this can run on
            // every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.trip_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            Objects.requireNonNull((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.trip_service_notification_text));
        builder.setSmallIcon(R.drawable.ic_notification);
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * One fence per remaining task of the day that has a location, named by the task's server id;
     * its transitions reach GeofenceTransitionsJobIntentService through GeofenceBroadcastReceiver.
     */
    private void addTaskGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        // A null list is treated as no tasks.
        List<Task> tasks = Task.getTodayRemainingTasks(this);
        if (tasks != null) {
            for (Task task : tasks) {
                if (task.getLocation() != null) {
                    geofences.add(new Geofence.Builder()
                            .setRequestId(String.valueOf(task.getServerId()))
                            .setCircularRegion(task.getLocation().getLocationLatitude(), task.getLocation().getLocationLongitude(), GEOFENCE_RADIUS)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }
            }
        }
        Log.e(TAG, "Geofences: " + geofences.size());
        // A request without geofences is refused by its builder.
        if (!geofences.isEmpty()) {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build();
            // A fence with an already registered request id replaces the old one, so repeated
            // NEW_FENCES broadcasts add no duplicates. Fences of tasks that are no longer
            // remaining stay until onDestroy.
            geofencingClient.addGeofences(request, geofencePendingIntent);
        }
    }

    /**
     * The engine's key check refuses a key with IllegalArgumentException("Invalid key"); the
     * service then goes on without the SDK, recording positions only.
     */
    private void createDrivianSDK() {
        try {
            drivianSDK = new DrivianSDK(new TripObserver(), this, DrivingConstants.DRIVIAN_SDK_KEY);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Drivian SDK: " + e.getMessage() + ", recording positions without scores");
            drivianSDK = null;
            return;
        }

        // Sensors are registered only after a key is accepted, so onSensorChanged can use
        // drivianSDK without a null check.
        drivianSDK.start();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without that sensor. registerListener then
        // returns false and no events arrive for it.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Stores the position for the current user and vehicle and starts an upload of every stored
     * position. A position counts as stopped when its speed is 0, and as on trip while the SDK
     * has a trip open.
     */
    @Override
    public void handleNewLocation(Location location, boolean recentOnly) {
        User currentUser = User.getCurrentUser(this);
        // On sign-out the user is removed right after the service is asked to stop.
        if (currentUser != null) {
            Vehicle vehicle = Vehicle.getVehicleByResourceURI(DrivingUtils.getVehicle(this));
            // 0 when no vehicle is set or the vehicle is not stored locally.
            long vehicleId = vehicle != null ? vehicle.getServerId() : 0;

            // The arguments are user, vehicle, on trip, stopped and location. getSpeed is also 0
            // on a fix without a speed, so such a fix counts as stopped.
            PositionHistory positionHistory = new PositionHistory(currentUser.getServerId(), vehicleId, currentTrip != null, location.getSpeed() == 0, location);
            positionHistory.save();
            // Called on every fix. The uploader ignores the call while its previous pass is still
            // running.
            PositionHistory.uploadLocationHistories(this);
        }

        if (drivianSDK != null) {
            drivianSDK.prepareGPSData(location);

            if (currentTrip != null && lastLocation != null) {
                // Distance is in meters and time in seconds. For example, fixes 4500 ms and 60 m
                // apart add 60 m and 4.5 s.
                currentTrip.addDistance(lastLocation.distanceTo(location));
                currentTrip.addTime((location.getTime() - lastLocation.getTime()) / 1000f);
                // The end time moves with every fix, so a trip that never gets handleStopTrip
                // still has an end.
                currentTrip.setEndTimestamp(System.currentTimeMillis());
                currentTrip.save();
            }
            // Kept outside trips too, so a new trip's first fix measures from the last fix before
            // the trip started.
            lastLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(TAG, "Provider disabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(TAG, "Provider enabled: " + provider);
    }

    /**
     * Only registered once the SDK exists.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first three values of each sensor are passed on.
        float[] values = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied because the event's values array can be reused for later events.
                System.arraycopy(values, 0, lastAccelerometer, 0, 3);
                drivianSDK.prepareAccelerometerData(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                drivianSDK.prepareLinearAccelerometerData(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_GRAVITY:
                System.arraycopy(values, 0, lastGravity, 0, 3);
                drivianSDK.prepareGravityData(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                drivianSDK.prepareMagneticFieldData(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR: {
                drivianSDK.prepareRotationVectorData(values[0], values[1], values[2]);
                // Orientation (azimuth, pitch, roll in radians) comes from the rotation vector
                float[] rotationMatrix = new float[9];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                // getOrientation fills lastOrientation in place. The stored samples read the same
                // array.
                SensorManager.getOrientation(rotationMatrix, lastOrientation);
                drivianSDK.prepareOrientationData(lastOrientation[0], lastOrientation[1], lastOrientation[2]);
                break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called on the main thread by DrivianSDK. The safety, economy and event values also come
     * with each sample, so only the sample and the trip start and stop are handled.
     */
    private class TripObserver extends DrivianSDKObserver {

        @Override
        public void handleSafetyValue(double score, double averageScore) {
        }

        @Override
        public void handleEconomyValue(double score, double averageScore) {
        }

        @Override
        public void handleEvent(DrivianSDKEvent event, double x, double y, double z) {
        }

        /**
         * Broadcasts the sample as DrivingFragment reads it: trip economy and safety for the
         * knobs, instant economy and safety for the lines. While a trip is open the sample is
         * stored with it and the trip takes the trip scores.
         */
        @Override
        public void handleSample(double instantSafety, double instantEconomy, double trip_safety, double trip_economy, DrivianSDKEvent event, double eventRating, double x, double y, double z, int idle_seconds) {
            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_SAMPLE");
            // DrivingFragment reads the array by index: 0 trip economy, 1 trip safety, 2 instant
            // economy, 3 instant safety. Keep this order.
            intent.putExtra("sample", new double[]{trip_economy, trip_safety, instantEconomy, instantSafety});
            // Sent with or without an open trip, so the screen keeps updating between trips.
            sendBroadcast(intent);

            if (currentTrip != null) {
                currentTrip.setSafety(trip_safety);
                currentTrip.setEconomy(trip_economy);
                currentTrip.save();

                SampleDataModel sample = new SampleDataModel();
                // Links the sample to the trip's local row id. handleStopTrip deletes samples by
                // this column when a trip is invalid.
                sample.setTripDataModelId(currentTrip.getId());
                sample.setTimestamp(System.currentTimeMillis());
                sample.setSafety((float) instantSafety);
                sample.setEconomy((float) instantEconomy);
                sample.setCumulativeSpanSafety((float) trip_safety);
                sample.setCumulativeSpanEconomy((float) trip_economy);
                // Each flag is 1 only for its own event type. Any other event sets all three to 0.
                sample.setHardBraking(event == DrivianSDKEvent.BRAKE ? 1 : 0);
                sample.setHardAccel(event == DrivianSDKEvent.ACCEL ? 1 : 0);
                sample.setSharpTurning(event == DrivianSDKEvent.TURN ? 1 : 0);
                sample.setFinalAccX((float) x);
                sample.setFinalAccY((float) y);
                sample.setFinalAccZ((float) z);
                // The latest raw readings, or zero if no sensor event has arrived yet.
                sample.setRawAccX(lastAccelerometer[0]);
                sample.setRawAccY(lastAccelerometer[1]);
                sample.setRawAccZ(lastAccelerometer[2]);
                sample.setGravX(lastGravity[0]);
                sample.setGravY(lastGravity[1]);
                sample.setGravZ(lastGravity[2]);
                sample.setAzimuth(lastOrientation[0]);
                sample.setPitch(lastOrientation[1]);
                sample.setRoll(lastOrientation[2]);
                // Until the first fix, the position fields keep their defaults.
                if (lastLocation != null) {
                    sample.setLatitude(lastLocation.getLatitude());
                    sample.setLongitude(lastLocation.getLongitude());
                    sample.setAltitude(lastLocation.getAltitude());
                    sample.setBearing(lastLocation.getBearing());
                    sample.setInstantSpeed(lastLocation.getSpeed());
                }
                sample.save();
            }
        }

        /**
         * A trip left open (for instance by a service that was killed) is closed first, so only
         * one trip is open at a time.
         */
        @Override
        public void handleStartTrip() {
            Log.e(TAG, "Start trip");
            PublicTripDataModel.stopOpenTrip(TripService.this);

            currentTrip = new PublicTripDataModel(TripService.this);
            // The trip keeps the vehicle and the task that was in progress when it started.
            currentTrip.setVehicle(DrivingUtils.getVehicle(TripService.this));
            Task task = Task.getCurrentTaskInProgress();
            if (task != null) {
                currentTrip.setTask(task.getResourceUri());
            }
            currentTrip.save();
        }

        /**
         * A valid trip is closed and uploaded; an invalid one is dropped with its samples.
         */
        @Override
        public void handleStopTrip(boolean isValidTrip) {
            Log.e(TAG, "Stop trip: " + isValidTrip);
            if (currentTrip != null) {
                // Saved before the branch, so a valid trip is closed with this final end time.
                currentTrip.setEndTimestamp(System.currentTimeMillis());
                currentTrip.save();
                if (isValidTrip) {
                    PublicTripDataModel.stopOpenTrip(TripService.this);
                } else {
                    // The samples are deleted by the trip's id before the trip row itself is
                    // deleted.
                    SampleDataModel.deleteAll(SampleDataModel.class, "trip_data_model_id = ?", String.valueOf(currentTrip.getId()));
                    currentTrip.delete();
                }
                // Cleared so later fixes and samples no longer update this trip.
                currentTrip = null;
            }
            // Sent even when no trip was open, so the screen always leaves the driving state.
            sendBroadcast(new Intent("com.zalrafen.drivianproandroid.IS_NOT_DRIVING"));
        }
    }
}
