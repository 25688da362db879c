/*
 * Stores one driving trip as a Sugar ORM row, along with its totals, scores, start and end places
 * and the user, organization, vehicle and task it belongs to; its samples are SampleDataModel rows
 * linked by trip id. A trip is created open, and stopOpenTrip closes it, trims it with
 * cutPublicTrip and then starts uploadOfflinePublicTrips. That upload runs a single static
 * AsyncTask, which passes each closed trip of the current organization to uploadOfflinePublicTrip.
 * There the samples are gzipped into a cache file and posted with toMap(), or the trip is dropped
 * locally when it is too small. The order matters: a trip must be closed and saved before the
 * upload query (is_open = 0) can see it.
 */
package com.zalrafen.driviantasks.driving;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class PublicTripDataModel extends SugarRecord {
    private String organization;
    private String user;
    private String vehicle;
    private String task;
    /**
     * Epoch milliseconds; toMap divides them by 1000 before sending.
     */
    private long startTimestamp, endTimestamp;
    private double startLocationLatitude, startLocationLongitude;
    private double endLocationLatitude, endLocationLongitude;
    private boolean isOpen; // open trips are not compressed and sent to the cloud
    private String startLocationCountry,startLocationRegion,startLocationRoad;
    private String endLocationCountry,endLocationRegion,endLocationRoad;
    /**
     * distanceKm grows through addDistance and travelTime through addTime; cutPublicTrip replaces
     * travelTime with the difference between the first and last sample timestamps.
     */
    private float distanceKm, maxSpeed, avgSpeed, travelTime;
    private int hard_cornering_events, hard_braking_events, abrupt_acceleration_events;
    /**
     * Scores start at 100 in the Context constructor and are sent unchanged by toMap.
     */
    private double safety, economy;
    /**
     * Id of the last sample that belongs to the trip, or -1 for no cut point; while set,
     * getSamples stops at it and cutPublicTrip deletes every sample with a larger id.
     */
    long lastValidSampleId;
    /**
     * Static and shared by every trip, so uploadOfflinePublicTrips can tell whether an upload task
     * is still running.
     */
    private static  PublicTripOperation operation;

    /**
     * Sugar ORM needs a no-argument constructor to build instances from stored rows.
     */
    public PublicTripDataModel() {
    }

    /**
     * Starts a new open trip stamped with the current time, with zero totals, both scores at 100
     * and no cut point; the user comes from the "resourceUri" preference and the organization from
     * the current user. Nothing is saved here.
     */
    public PublicTripDataModel(Context context) {
        startTimestamp = System.currentTimeMillis();
        this.distanceKm = 0;
        this.safety = 100;
        this.economy = 100;
        this.maxSpeed = 0;
        this.avgSpeed = 0;
        this.travelTime= 0;
        this.hard_cornering_events = 0;
        this.hard_braking_events = 0;
        this.abrupt_acceleration_events = 0;
        this.isOpen =  true;
        lastValidSampleId = -1;

        String resourceUri = Utils.getStringFromPreferences(context, "resourceUri");
        String organization = User.getCurrentUser(context).getOrganization();

        this.user = resourceUri;
        this.organization = organization;
    }

    /**
     * Closes at most one open trip, fills its coordinates from its samples, then trims and saves
     * or deletes it through cutPublicTrip, and only after that starts an upload of all closed
     * trips. setOpen(false) must come before cutPublicTrip, because that method's save is what
     * stores the closed state.
     */
    public static void stopOpenTrip(Context context) {
        // Sugar ORM maps isOpen to the column is_open and stores the boolean as 1 or 0, so "1"
        // matches open trips.
        List<PublicTripDataModel> tripModelData =  Select.from(PublicTripDataModel.class).where(Condition.prop("is_open").eq("1")).limit("1").list();

        if (tripModelData.size() > 0) {
            PublicTripDataModel trip = tripModelData.get(0);
            trip.setOpen(false);
            trip.setStartAndEndLocationCoordinates();
            trip.cutPublicTrip(context);

            Log.e("Trips", "Stop open trip");

            uploadOfflinePublicTrips(context);
        }
    }

    /**
     * Returns the first open trip found, or null when none is stored.
     */
    public static PublicTripDataModel getOpenTrip() {
        List<PublicTripDataModel> tripModelData =  Select.from(PublicTripDataModel.class).where(Condition.prop("is_open").eq("1")).limit("1").list();

        if (tripModelData.size() > 0) {
            Log.e("New trip","open");

            return tripModelData.get(0);
        }

        return null;
    }

    /**
     * A new AsyncTask is created when none exists or the previous one is PENDING or FINISHED; a
     * call made while one is RUNNING does nothing. A trip closed after that task ran its query
     * therefore waits for the next call.
     */
    public static void uploadOfflinePublicTrips(Context context) {
        if (operation == null) {
            operation = (PublicTripOperation) new PublicTripOperation().execute(context);
        } else {
            if (operation.getStatus() != AsyncTask.Status.RUNNING) {
                operation = (PublicTripOperation) new PublicTripOperation().execute(context);
            }
        }
    }

    /**
     * Runs on the upload task's thread. A trip with more than 5 samples and at least 0.2 km is
     * posted with its samples. Otherwise the trip and its samples are deleted: for example 5
     * samples at any distance, or 40 samples over 0.15 km.
     */
    private static void uploadOfflinePublicTrip(final Context context, final PublicTripDataModel trip) {
        // Only fields marked @Expose are written, so SampleDataModel's tripDataModelId,
        // maxFinalAccelX and avgDeltaAltitude are left out of the JSON.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        List<SampleDataModel> samplesList = Select.
                from(SampleDataModel.class).
                where(Condition.prop("trip_data_model_id").eq(trip.getId())).
                orderBy("id").
                list();

        if (samplesList.size() > 5 && !(trip.getDistanceKm() < 0.2)) {
            Log.e("Trips", "Continue");
            String json = gson.toJson(samplesList);
            Log.e("Trips", json);
            // Each trip writes its own cache file, which its request reads after the batch has
            // moved on to the next trip.
            File file = new File(new File(context.getCacheDir(), "trip" + trip.getId()), "samples");
            // Creates the per-trip directory "trip<id>" under the cache dir before the file is
            // opened.
            file.getParentFile().mkdirs();

            try {
                FileOutputStream fSamplesOutput = new FileOutputStream(file);
                byte[] compress = Utils.compress(json);
                fSamplesOutput.write(compress);
                fSamplesOutput.close();
            } catch (IOException e) {
                // On a write error the trip and its samples stay in the database, so a later
                // upload run tries again.
                return;
            }
            // The compressed bytes are sent as a multipart file labelled application/x-gzip.
            TypedFile typedFile = new TypedFile("application/x-gzip", file);


            // postTrip reports back asynchronously, so this method and the batch loop return
            // before the response arrives.
            APIService.getInstance(context).postTrip(trip.toMap(), typedFile, new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    // On success only Utils.getUser(context) is called; the trip and its samples
                    // stay in the database.
                    Log.e("Trips", "Success");
                    Utils.getUser(context);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Trips", "Failure");

                    String json;

                    // Errors without an HTTP response, such as network failures, delete nothing.
                    if (error.getResponse() != null) {

                        json = Utils.decodeRetrofitBody(error.getResponse().getBody());
                        // the server already has this trip, so the local copy can be dropped
                        if (json.contains("TRIP_EXISTS")) {
                            Log.e("Trips", "Exists");
                            for (int p = 0; p < samplesList.size(); p++)
                                samplesList.get(p).delete();
                            trip.delete();
                        }
                    }
                }
            });
        } else {
            // Too-small trips never reach the server; their samples are deleted before the trip
            // row.
            for (int p = 0; p < samplesList.size(); p++) {
                samplesList.get(p).delete();
            }
            Log.e("Trips", "Return");

            trip.delete();
        }
    }



    public int getHard_braking_events() {
        return hard_braking_events;
    }

    public void setHard_braking_events(int hard_braking_events) {
        this.hard_braking_events = hard_braking_events;
    }

    public int getAbrupt_acceleration_events() {
        return abrupt_acceleration_events;
    }

    public void setAbrupt_acceleration_events(int abrupt_acceleration_events) {
        this.abrupt_acceleration_events = abrupt_acceleration_events;
    }

    public int getHard_cornering_events() {
        return hard_cornering_events;
    }

    public void setHard_cornering_events(int hard_cornering_events) {
        this.hard_cornering_events = hard_cornering_events;
    }

    /**
     * Fills the coordinates first, because both geocoder lookups read them; names are looked up in
     * the device's default locale.
     */
    private void setStartAndEndLocation(Context context) {
        setStartAndEndLocationCoordinates();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        setStartLocationName(geocoder);
        setEndLocationName(geocoder);
    }

    /**
     * Takes the first reverse-geocoded address: road is its first address line, and region falls
     * back from locality to sub-locality, admin area and then sub-admin area, keeping the first
     * non-null value. If no address is found or an IOException occurs, the names keep their
     * previous values.
     */
    private void setStartLocationName(Geocoder geocoder) {
        try {
            List<Address> addresses = geocoder.getFromLocation(startLocationLatitude, startLocationLongitude, 1);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                startLocationRoad = address.getAddressLine(0);
                startLocationRegion = address.getLocality();

                if (null == startLocationRegion)
                    startLocationRegion = address.getSubLocality();

                if (null == startLocationRegion)
                    startLocationRegion = address.getAdminArea();

                if (null == startLocationRegion)
                    startLocationRegion = address.getSubAdminArea();

                startLocationCountry = address.getCountryName();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Same lookup and fallback order as setStartLocationName, applied to the end coordinates and
     * end fields.
     */
    private void setEndLocationName(Geocoder geocoder) {
        try {
            List<Address> addresses = geocoder.getFromLocation(endLocationLatitude, endLocationLongitude, 1);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                endLocationRoad = address.getAddressLine(0);
                endLocationRegion = address.getLocality();

                if (null == endLocationRegion)
                    endLocationRegion = address.getSubLocality();

                if (null == endLocationRegion)
                    endLocationRegion = address.getAdminArea();

                if (null == endLocationRegion)
                    endLocationRegion = address.getSubAdminArea();

                endLocationCountry = address.getCountryName();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Start comes from the sample with the lowest id and end from the one with the highest; with
     * no samples the coordinates are left unchanged, which is 0 for a new trip.
     */
    public void setStartAndEndLocationCoordinates() {
        if( getFirstSample() != null ) {
            startLocationLatitude = getFirstSample().getLatitude();
            startLocationLongitude = getFirstSample().getLongitude();
            endLocationLatitude = getLastSample().getLatitude();
            endLocationLongitude = getLastSample().getLongitude();
        }
    }

    /**
     * Builds the upload form fields. Timestamps become whole seconds by integer division
     * (1500000123456 becomes 1500000123), and vehicle, user and task are only included when
     * Utils.isValidString accepts them.
     */
    private Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("start_timestamp", startTimestamp / 1000);
        map.put("end_timestamp", endTimestamp / 1000);
        map.put("distance", distanceKm);
        map.put("time", travelTime);
        map.put("start_location_latitude", startLocationLatitude);
        map.put("start_location_longitude", startLocationLongitude);
        map.put("end_location_latitude", endLocationLatitude);
        map.put("end_location_longitude", endLocationLongitude);
        map.put("start_location_country", startLocationCountry);
        map.put("start_location_region", startLocationRegion);
        map.put("start_location_road", startLocationRoad);
        map.put("end_location_country", endLocationCountry);
        map.put("end_location_region", endLocationRegion);
        map.put("end_location_road", endLocationRoad);
        map.put("safety",safety);
        map.put("economy",economy);

        if (Utils.isValidString(vehicle))
            map.put("vehicle", this.vehicle);

        if (Utils.isValidString(user))
            map.put("user", this.user);

        if (Utils.isValidString(task))
            map.put("task", this.task);

        return map;
    }

    public void addDistance(float distance){
        // Converts meters to kilometers: 250 adds 0.25.
        this.distanceKm+=distance/1000;
    }

    public void addTime(float timeInSeconds){
        this.travelTime+=timeInSeconds;
    }

    public void setEndTimestamp(long timestamp){
        this.endTimestamp = timestamp;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public double getEconomy() {
        return economy;
    }

    public void setEconomy(double economy) {
        this.economy = economy;
    }

    public double getSafety() {
        return safety;
    }

    public void setSafety(double safety) {
        this.safety = safety;
    }

    @Override
    public String toString() {

        String isOpenString = (isOpen) ? "OPEN" : "CLOSED";
        return String.format(Locale.getDefault(),"%d   %s   %d - %d  Distance: %.2f   Duration: %.2f  Safety: %.2f  Economy: %.2f",this.getId(),isOpenString,startTimestamp, endTimestamp,distanceKm, travelTime, safety, economy);
    }

    public float getTravelTime() {
        return travelTime;
    }

    private void setTravelTime(float travelTime) {
        this.travelTime = travelTime;
    }

    /**
     * Returns samples in id order, stopping at lastValidSampleId inclusive when a cut point is
     * set; ids are formatted with Locale.US so the query always gets ASCII digits.
     */
    public Iterator<SampleDataModel> getSamples() {
        if (lastValidSampleId != -1) {
            return Select.from(SampleDataModel.class).where("trip_data_model_id = ? and id <= ?", new String[]{String.format(Locale.US,"%d",this.getId()),String.format(Locale.US,"%d",lastValidSampleId)}).orderBy("id").iterator();
        }

        return Select.from(SampleDataModel.class).where("trip_data_model_id = ?", new String[]{String.format(Locale.US,"%d",this.getId())}).orderBy("id").iterator();
    }

    /**
     * Without a cut point the trip is just saved. With one, samples past it are deleted and the
     * cut point is cleared. If fewer than 5 samples remain, the trip is deleted; otherwise travel
     * time, average speed and place names are recomputed. The trip is then deleted when it is
     * under 0.2 km or a start coordinate is exactly 0, and saved otherwise. A trip kept with
     * exactly 5 samples is still dropped by uploadOfflinePublicTrip, which needs more than 5.
     */
    public void cutPublicTrip(Context context) {
        if (lastValidSampleId != -1) {
            Iterator<SampleDataModel> outOfTripSamples = Select.
                    from(SampleDataModel.class).
                    where("trip_data_model_id = ? and id > ?", new String[]{String.format(Locale.US,"%d",this.getId()),String.format(Locale.US,"%d",lastValidSampleId)}).
                    orderBy("id").
                    iterator();
            while (outOfTripSamples.hasNext()) {
                SampleDataModel sample = outOfTripSamples.next();
                sample.delete();
            }
            // Cleared before any save so the stored row no longer limits getSamples.
            lastValidSampleId = -1;
            long samplesInsideTrip = Select.from(SampleDataModel.class).where("trip_data_model_id = ?", new String[]{String.format(Locale.US,"%d",this.getId())}).count();

            if (samplesInsideTrip < 5) {
                delete();
            } else {
                SampleDataModel firstSample = getFirstSample();
                SampleDataModel lastSample = getLastSample();

                if (lastSample == null || firstSample == null) {
                    return;
                }

                setTravelTime(lastSample.getTimestamp() - firstSample.getTimestamp());
                // Same formula as the no-argument setAvgSpeed: distanceKm divided by travelTime,
                // then by 1000.
                setAvgSpeed(getDistanceKm() / getTravelTime() / 1000);

                // Geocoder.getFromLocation blocks while it looks up addresses, and it runs on the
                // thread that called cutPublicTrip.
                setStartAndEndLocation(context);

                // A start coordinate of exactly 0 counts as having no fix, since
                // setStartAndEndLocationCoordinates leaves 0 when there are no samples.
                if (distanceKm < 0.2 || startLocationLatitude == 0 || startLocationLongitude == 0) {
                    delete();
                } else {
                    save();
                }
            }
        } else {
            save();
        }
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    /**
     * Lowest-id sample of this trip, or null when it has none.
     */
    private SampleDataModel getFirstSample() {
        return Select.from(SampleDataModel.class).where("trip_data_model_id = ?", new String[]{String.format(Locale.US,"%d",this.getId())}).orderBy("id").limit("1").first();
    }

    /**
     * Highest-id sample of this trip, or null when it has none.
     */
    private SampleDataModel getLastSample() {
        return Select.from(SampleDataModel.class).where("trip_data_model_id = ?", new String[]{String.format(Locale.US,"%d",this.getId())}).orderBy("id DESC").limit("1").first();
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setAvgSpeed() {
        this.avgSpeed = distanceKm / travelTime / 1000;
    }

    public float getDistanceKm() {
        return distanceKm;
    }

    /**
     * Background task that selects every closed trip of the current user's organization and passes
     * each one to uploadOfflinePublicTrip in list order; with no current user it does nothing.
     */
    private static class PublicTripOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... contexts) {
            Context context = contexts[0];

            User currentUser =  User.getCurrentUser(context);

            if (currentUser != null) {
                String organization = currentUser.getOrganization();

                List<PublicTripDataModel> tripModelsData =  Select.from(PublicTripDataModel.class).where(Condition.prop("organization").eq(organization)).
                        and(Condition.prop("is_open").eq("0")).list();

                Log.e("Trips", String.valueOf(tripModelsData.size()));
                for (int i = 0; i < tripModelsData.size(); i++) {
                    uploadOfflinePublicTrip(context, tripModelsData.get(i));
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

}
