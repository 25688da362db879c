/*
 * Static helpers used across the app: permission and device-state checks, access to two preference
 * files, a date-keyed cache of today's work plan, server calls for the current user, time
 * formatting, dialog builders and small motion-math routines. "DrivianProPrefs" holds per-session
 * values such as the access token, resource URI, work plan and format choices, and removeUser
 * wipes it. "DrivianProGlobalPrefs" holds the organization code and default login, and removeUser
 * leaves it alone. saveWorkPlan writes the plan and today's date together, and getTodayWorkPlan
 * and getWorkPlanIndex only read it back while that date still matches. Dialog helpers that cast
 * their Context to AppCompatActivity need to be passed an activity.
 */
package com.zalrafen.driviantasks;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.orm.SugarContext;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.preferences.PreferencesUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class Utils {
    /**
     * Log tag used by dialContactPhone.
     */
    static final String TAG = "utils";

    /**
     * Returns false at the first permission not granted. Returns true when context or permissions
     * is null, and when the list is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission: ", "False");
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasLocationPermissions(Context context) {
        // From Android Q on, background location is a separate permission, so both fine and
        // background location must be granted there. Older versions only check fine location.
        return hasPermissions(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION} : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Reports whether the GPS provider is on. A null activity or a missing LocationManager counts
     * as disabled.
     */
    public static boolean checkHasGpsEnabled(Activity myActivity) {
        if (myActivity != null) {
            LocationManager locationManager = (LocationManager) myActivity.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public static boolean isBatteryOptimizationDeactivated(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated as optimization already being ignored, so callers
        // don't prompt the user.
        return manager == null || manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isInternetAvailable(Context context) {
        // Only checks that an active network exists, not that it actually reaches the internet.
        // requireNonNull throws if the service is unavailable.
        return Objects.requireNonNull((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    private static String getTodayWorkPlanDate() {
        // Locale.US keeps the digits ASCII so the string compares reliably with the stored
        // "workPlan_date". It uses the device's local time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Sends the registration token to the app server.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token, Context context) {
        // Sends a single field, "gcm_token", as a partial update of the user record.
        Map<String, String> platformParams = new HashMap<>();
        platformParams.put("gcm_token", token);
        Log.e("Send token", "SendToken");
        // Nothing is sent when no user is logged in. The outcome is only logged, with no retry.
        if (User.getCurrentUser(context) != null) {
            APIService.getInstance(context).patchUser(User.getCurrentUser(context).getServerId(), platformParams, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Log.e("Send token", "success");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Send token", "failure");
                }
            });
        }
    }

    /**
     * Returns null when the cached plan is from another day, or when the stored JSON is the
     * literal "null" that Gson writes for a null list.
     */
    private static List<WorkPlanTask> getTodayWorkPlan(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        List<WorkPlanTask> workPlanTasks = null;
        // saveWorkPlan writes both keys together, so a matching date means "workPlan" is present;
        // requireNonNull throws if it is missing.
        if (prefs.getString("workPlan_date", "").equals(getTodayWorkPlanDate()) && !Objects.requireNonNull(prefs.getString("workPlan", null)).equals("null")) {
            workPlanTasks = stringToArray(prefs.getString("workPlan", null), WorkPlanTask[].class);
        }
        return workPlanTasks;
    }

    /**
     * Formats now as a UTC date, then parses it back, giving 00:00 UTC of today's UTC date in
     * seconds. For example, any moment on 10 Jan 1970 UTC gives 777600. On a parse failure it
     * falls back to the current time in seconds.
     */
    public static long getTodayTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = sdf.parse(sdf.format(new Date()));
            long timestamp = date.getTime();
            return timestamp / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Looks up the task whose resource URI matches and returns the index of the entry before it. A
     * match at position 0 returns 0. For example, with tasks A, B, C, a match on C (i=2) returns
     * 1, and a match on A returns 0. Returns -1 when there is no plan for today or no match.
     * Entries whose task is null are skipped.
     */
    public static int getWorkPlanIndex(String resourceURI, Context context) {
        List<WorkPlanTask> workPlanTasks = getTodayWorkPlan(context);
        if (workPlanTasks != null) {
            for (int i = 0; i < workPlanTasks.size(); i++) {
                WorkPlanTask workPlanTask = workPlanTasks.get(i);
                if (workPlanTask.getTask() != null && workPlanTask.getTask().getResourceUri().equals(resourceURI)) {
                    if (i != 0) {
                        return i - 1;
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    public static void getUser(final Context context) {
        // Takes the stored "resourceUri", keeps the part after "/api/" and fetches that user.
        APIService.getInstance(context).getUser(getPathFromURL(Objects.requireNonNull(getStringFromPreferences(context, "resourceUri"))), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Replaces the locally stored current user with the fetched one, then broadcasts
                // so listeners reload user values. Failures are ignored and the local user stays.
                User.getCurrentUser(context).delete();
                user.save();
                context.sendBroadcast(new Intent("com.zalrafen.drivianproandroid.NEW_USER_VALUES"));
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Stores the plan with today's date so getTodayWorkPlan treats it as stale from tomorrow on.
     */
    public static void saveWorkPlan(List<WorkPlanTask> workPlanTasks, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Only @Expose fields are serialized. stringToArray uses the same setting, so the round
        // trip keeps the same fields.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        String json = gson.toJson(workPlanTasks);
        ed.putString("workPlan", json);
        ed.putString("workPlan_date", getTodayWorkPlanDate());
        ed.apply();
    }

    /**
     * Parses a JSON array into a fixed-size list backed by the array, so add and remove are not
     * supported.
     */
    private static <T> List<T> stringToArray(String json, Class<T[]> clazz) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        T[] arr = gson.fromJson(json, clazz);
        return Arrays.asList(arr);
    }

    /**
     * Elapsed wall-clock milliseconds since previousMillis. It is negative if previousMillis is in
     * the future.
     */
    public static long millisSinceNow(long previousMillis) {
        return System.currentTimeMillis() - previousMillis;
    }

    /**
     * Smallest unsigned angle between two radian angles, in [0, π]. For example, 0.1 and 6.2
     * differ by 6.1, which is more than π, so the result is 2π − 6.1 ≈ 0.183.
     */
    public static float anglesDiff(float angle1, float angle2) {
        float diff = Math.abs(angle1 - angle2) % (float) (Math.PI * 2);
        if (diff > Math.PI) {
            return (float) (Math.PI * 2) - diff;
        }
        return (diff);
    }

    /**
     * Acceleration from two speed samples with millisecond timestamps.
     */
    public static float calcDeltaSpeed(float currSpeed, long currentTimestamp, float prevSpeed, long prevTimestamp) {
        // Integer division truncates to whole seconds. A 1500 ms gap counts as 1 s, and any gap
        // under 1000 ms returns 0.
        long deltaTime = (currentTimestamp - prevTimestamp) / 1000;//seconds
        if (deltaTime == 0) return 0;
        float deltaSpeed = currSpeed - prevSpeed;//(in m/s)
        return (deltaSpeed / deltaTime);//(in m/s^2)
    }

    public static float calcSigmoide(float input, float amplitude, float amplitude2, float translation,
                                     float translation2, float steepness) {

        // Evaluates −amplitude / (amplitude2 + e^(−(input − translation)/steepness)) +
        // translation2. At input == translation the exponential is 1, giving
        // −amplitude/(amplitude2 + 1) + translation2.
        return (float) (-amplitude / (amplitude2 + Math.exp(-(input - translation) / steepness)) + translation2);
    }

    public static String getString(Context context, @StringRes int stringId) {
        return context.getResources().getString(stringId);
    }

    /**
     * Deletes every stored User row and clears all of "DrivianProPrefs", including the token and
     * work plan. The global preferences keep the organization code and default login.
     */
    public static void removeUser(Context context) {
        User.deleteAll(User.class);
        User user = User.getCurrentUser(context);
        if (user != null) {
            user.delete();
        }
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.clear();
        ed.apply();
    }

    /**
     * Reads the whole body as text, appending the platform line separator after every line, the
     * last one included. Returns an empty string on any read error.
     */
    public static String decodeRetrofitBody(TypedInput body) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(body.in()));
            StringBuilder out = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Empty string when no token is stored.
     */
    public static String getAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        return prefs.getString("accessToken", "");
    }

    /**
     * Read from the global preferences, so it survives removeUser.
     */
    public static String getOrganizationCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProGlobalPrefs", Context.MODE_PRIVATE);
        return prefs.getString("organization", "");
    }

    public static String getDefaultLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProGlobalPrefs", Context.MODE_PRIVATE);
        return prefs.getString("currentLogin", "");
    }

    /**
     * Builds a map of query parameters. A repeated key keeps its last value.
     */
    public static Map<String, String> getParamsFromURL(String URL) {
        Map<String, String> params = new HashMap<>();
        // Expects "/api/<path>/?" before the query; without it indexing [1] throws.
        // Pairs missing "=" or with extra "=" are dropped, and values are not URL-decoded.
        String path = URL.split("/api/[^?]+/\\?")[1];
        String[] keys = path.split("&");
        for (String key : keys) {
            String[] pair = key.split("=");
            if (pair.length == 2) {
                params.put(pair[0], pair[1]);
            }
        }
        return params;
    }

    /**
     * Returns the URI-decoded part after the first "/api/", for example "/api/v1/user/7/" becomes
     * "v1/user/7/". If "/api/" is absent, or nothing follows it, split leaves no second element
     * and the result is an empty string.
     */
    public static String getPathFromURL(String url) {
        try {
            return Uri.decode(url.split("/api/")[1]);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }

    //Esconde uma view após um tempo
    public static void hideViewTimer(final View v, final BooleanObject b) {
        // Default delay of 3000 ms.
        hideViewTimer(v, b, 3000);
    }


    private static void hideViewTimer(final View v, final BooleanObject b, int numberInMilliseconds) {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread. The view and flag are then changed on that
        // thread.
        new Handler().postDelayed(() -> {
            v.setVisibility(View.GONE);
            b.setValue(false);
        }, numberInMilliseconds);
    }

    public static String getDateAndTimeForView(Context context, long timestamp, String timezoneToUse) {
        // Always includes the time part.
        return getDateAndTimeForView(context, timestamp, true, true, timezoneToUse);
    }

    public static String getDateAndTime(Context context, long timestamp, String timezoneToUse) {
        // The timestamp is in seconds. An empty or null zone falls back to "Europe/Lisbon".
        Date date = new Date(timestamp * 1000);
        if (timezoneToUse == null || timezoneToUse.length() == 0) {
            timezoneToUse = "Europe/Lisbon";
        }
        DateFormat newFormat = new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());
        newFormat.setTimeZone(TimeZone.getTimeZone(timezoneToUse));
        return newFormat.format(date);
    }


    /**
     * The date pattern comes from the stored "dateFormat" index. When toOther is true, the time
     * pattern from getTimeFormat is appended after a space. The timestamp is in seconds, with the
     * same "Europe/Lisbon" fallback as getDateAndTime.
     */
    public static String getDateAndTimeForView(Context context, long timestamp, boolean toToday, boolean toOther, String timezoneToUse) {
        Date date = new Date(timestamp * 1000);
        if (timezoneToUse == null || timezoneToUse.length() == 0) {
            timezoneToUse = "Europe/Lisbon";
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        DateFormat newFormat;

        if (toOther) {
            newFormat = new SimpleDateFormat(PreferencesUtils.getDateFormat(sharedPreferences.getInt("dateFormat", 0)) + " " + getTimeFormat(context), Locale.getDefault());
        } else {
            newFormat = new SimpleDateFormat(PreferencesUtils.getDateFormat(sharedPreferences.getInt("dateFormat", 0)), Locale.getDefault());
        }
        newFormat.setTimeZone(TimeZone.getTimeZone(timezoneToUse));
        return newFormat.format(date);
    }

    /**
     * A stored "timeFormat" of 0, or none at all, gives 12-hour "hh:mm a". Any other value gives
     * 24-hour "HH:mm".
     */
    private static String getTimeFormat(Context context) {
        String timeFormat = "hh:mm a";
        SharedPreferences sharedPreferences = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        int hourModeFormat = sharedPreferences.getInt("timeFormat", 0);
        if (hourModeFormat == 0) {
            timeFormat = "hh:mm a";
        } else {
            timeFormat = "HH:mm";
        }
        return timeFormat;
    }

    /**
     * Leftover seconds are dropped. For example, 3725 gives "1h 02min". Hours are not capped at
     * 24.
     */
    public static String getTimeFromSeconds(long timeInSeconds) {
        long hours = (timeInSeconds / 3600);
        long minutes = ((timeInSeconds % 3600) / 60);
        return String.format(Locale.getDefault(), "%dh %02dmin", hours, minutes);
    }

    /**
     * A null or empty value shows the "no task field" placeholder text instead.
     */
    public static void setFieldIfExists(Context context, TextView field, String value) {
        if (value != null) {
            if (value.length() > 0) {
                field.setText(value);
            } else {
                field.setText(context.getResources().getText(R.string.no_task_field));
            }
        } else {
            field.setText(context.getResources().getText(R.string.no_task_field));
        }
    }

    /**
     * Shows a non-dismissable-by-touch progress dialog. The dialog_progress layout must contain
     * R.id.message. Returns null if building or showing fails, and dismissProgressDialog accepts
     * that null.
     */
    public static MaterialDialog createProgressDialog(Context context) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .title(R.string.wait)
                    .customView(R.layout.dialog_progress, true);

            MaterialDialog mMaterialDialog = builder.build();
            TextView text = Objects.requireNonNull(mMaterialDialog.getCustomView()).findViewById(R.id.message);
            text.setText(R.string.loading);
            mMaterialDialog.setCanceledOnTouchOutside(false);
            mMaterialDialog.show();
            return mMaterialDialog;
        } catch (Exception e) {
            return null;
        }
    }

    public static void createConfirmationDialog(Context context, String title, MaterialDialog.SingleButtonCallback
            listener, int positiveString, int negativeString) {
        // Button labels are string resource ids. The dialog is shown but not returned.
        new MaterialDialog.Builder(context)
                .content(title)
                .positiveText(positiveString)
                .negativeText(negativeString)
                .onPositive(listener)
                .build()
                .show();
    }

    public static MaterialDialog createConfirmationDialog(Context context, String title, MaterialDialog
            .SingleButtonCallback listener) {
        // Uses fixed yes/no labels and returns the shown dialog so the caller can dismiss it.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .content(title)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(listener)
                .build();
        dialog.show();
        return dialog;
    }

    public static MaterialDialog createDialog(Context context, String title) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .content(title)
                .positiveText(R.string.ok)
                .build();
        dialog.show();
        return dialog;
    }

    public static boolean isValidString(String s) {
        return s != null && !s.isEmpty();
    }

    public static int getColor(Context context, int resId) {
        return context.getResources().getColor(resId);
    }

    public static int getPixels(Context context, int dipValue) {
        Resources r = context.getResources();
        // Converts dp to pixels for the current density and truncates. For example, 16 dp at
        // density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, r.getDisplayMetrics());
    }

    /**
     * Creates a PendingIntent to be fired in context once elapsedDelayInMillis milliseconds have elapsed.
     * It uses the alarmManager to do so.
     *
     * @param context Context of the app
     * @param alarmManager AlarmManager to schedule the PendingIntent
     * @param stringIntent Action of the Intent to be broadcast
     * @param elapsedDelayInMillis Number of milliseconds that will have to pass this Intent to be fired
     * @return PendingIntent created with the given action
     */
    public static PendingIntent scheduleIntent(Context context, AlarmManager alarmManager, String stringIntent, long elapsedDelayInMillis) {
        Intent intent = new Intent();
        intent.setAction(stringIntent);
        // Request code 0 and FLAG_CANCEL_CURRENT mean a new call with the same action cancels the
        // previously created PendingIntent for that action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Elapsed-realtime time is unaffected by wall-clock changes, and the WAKEUP type wakes the
        // device when the alarm fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + elapsedDelayInMillis, pendingIntent);
        return pendingIntent;
    }

    public static String getStringFromPreferences(Context context, String stringName) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        // Returns an empty string when the key is missing.
        return prefs.getString(stringName, "");
    }

    public static void putBooleanOnPreferences(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    /**
     * GZIP-compresses the UTF-8 bytes. Returns null for null or empty input and on an I/O error.
     */
    public static byte[] compress(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(byteStream);
            gzip.write(str.getBytes("UTF-8"));
            // Closing the stream writes the GZIP trailer, so the byte array is only complete after
            // close.
            gzip.close();
            return byteStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }



    }

    public static void showPermissionDialog(final Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.permissions_title)
                .content(R.string.permissions_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT);
        // Only a positive button is set, so this empty negative callback never has a button to
        // answer.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
            }
        });
        // The context must be an AppCompatActivity or the cast throws. Without window focus
        // nothing is shown, and no error is raised.
        if (((AppCompatActivity) context).hasWindowFocus()) {
            builder.show();
        }
    }

    /**
     * Shows an error dialog if the activity has window focus.
     *
     * @param context
     */
    public static void showErrorDialog(final Context context, int title, int content) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT);
        // Same cast and focus rule as showPermissionDialog.
        if (((AppCompatActivity) context).hasWindowFocus()) {
            builder.show();
        }
    }

    public static void showNotOnWorkModeDialog(final Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.no_on_work_title)
                .content(R.string.no_on_work_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT);
        // Same cast and focus rule as showPermissionDialog.
        if (((AppCompatActivity) context).hasWindowFocus()) {
            builder.show();
        }
    }

    public static void showNetworkErrorModeDialog(final Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.unexpected_error)
                .content(R.string.network_error)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT);
        // Same cast and focus rule as showPermissionDialog.
        if (((AppCompatActivity) context).hasWindowFocus()) {
            builder.show();
        }
    }

    public static boolean isValidEmail(String email) {
        // Uses Android's built-in email pattern.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getMimeType(String url) {
        String type = null;
        // The type is taken from the URL's extension. Unknown or missing extensions give null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getYYYY_MM_DD(Date date) {
        // Uses the default locale and local time zone, unlike getTodayWorkPlanDate, which fixes
        // Locale.US.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(date);
    }

    public static void dismissProgressDialog(MaterialDialog pDialog) {
        try {
            // Accepts null and already-dismissed dialogs. Any exception while dismissing is
            // ignored.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception ignored) { }
    }

    public static Date addDays(Date d, int days) {
        // Changes and returns the same Date object, adding whole 24-hour blocks. The 1000L makes
        // the product long, so large day counts don't overflow int.
        d.setTime(d.getTime() + days * 1000L * 60 * 60 * 24);
        return d;
    }

    public static MaterialDialog createSingleButtonDialog(Context context, String title, String buttonTitle, MaterialDialog.SingleButtonCallback
            listener) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .content(title)
                .positiveText(buttonTitle)
                .onPositive(listener)
                .build();
        dialog.show();
        return dialog;
    }

    public static void dialContactPhone(final String phoneNumber, boolean callLoudSpeakerOn, AppCompatActivity activity) {
        // The call starts only with a non-empty number, a non-null activity and CALL_PHONE
        // granted. Otherwise it logs and returns before touching the speaker.
        if (phoneNumber != null && !phoneNumber.isEmpty() && activity != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null)));
        else {
            Log.e(TAG, "ERROR: dialContactPhone() was unable to start the phone call. Conditions were not met.");
            return;
        }
        //Call loudspeaker
        if (callLoudSpeakerOn) {
            // The 1 s sleep runs on its own thread so the caller is not blocked. The call is given
            // a moment to start before the audio mode is set to in-call and the speaker is turned
            // on.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        AudioManager m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        m_amAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        if (!m_amAudioManager.isSpeakerphoneOn()) {
                            m_amAudioManager.setSpeakerphoneOn(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR: Unable to find the system's AudioManager. Loudspeaker will be off during this call.");
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    public static void createDatePickerDialog(FragmentActivity context, String dialogTitle, SwitchDateTimeDialogFragment.OnButtonClickListener buttonListener) {
        // The dialog title also serves as the fragment tag when showing.
        final SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                dialogTitle,
                context.getResources().getString(R.string.ok),
                context.getResources().getString(R.string.cancel)
        );
        // Opens on the calendar page in 24-hour mode, preset to now.
        dateTimeFragment.startAtCalendarView();
        dateTimeFragment.set24HoursMode(true);
        dateTimeFragment.setDefaultDateTime(new Date());
        try {
            dateTimeFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            Log.e("TAG", e.getMessage());
        }
        // Set listener for date
        dateTimeFragment.setOnButtonClickListener(buttonListener);

        try {
            // Failures while showing are printed and swallowed.
            dateTimeFragment.show(context.getSupportFragmentManager(), dialogTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signed difference angle1 − angle2 in radians, folded into [−π, π], assuming each input lies
     * within one turn. For example, 3.0 − (−3.0) = 6.0 > π gives −(2π − 6.0) ≈ −0.283.
     */
    public static float anglesDiffWithSignal(float angle1, float angle2) {
        float diff = angle1 - angle2;
        float result;
        if (diff > Math.PI) {
            result = -((float) (2 * Math.PI) - diff);
        } else if (diff < -Math.PI) {
            result = (float) (2 * Math.PI) + diff;
        } else {
            result = (diff);
        }
        return result;
    }

    public static float degreesToRadians(float degrees) {
        // For example, 180 gives π.
        return (float) (degrees * Math.PI / 180);
    }

    public static String getVersion(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        // Gives "versionName(versionCode)". It returns an empty string if the package can't be
        // found.
        return String.format("%s(%s)", pInfo.versionName, pInfo.versionCode);
    }

    /**
     * Changes the passed calendar and returns 23:59:58 on the given day, or on today when date is
     * null. Milliseconds are kept from the input.
     */
    public static Date getEndOfDay(Date date, Calendar calendar) {
        calendar.setTime(date == null ? new Date() : date);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND) - 1);
        return calendar.getTime();
    }

    public static void initDB(Context context) {
        // Initializes Sugar ORM, which the User save, delete and deleteAll calls rely on.
        SugarContext.init(context);
    }
}
