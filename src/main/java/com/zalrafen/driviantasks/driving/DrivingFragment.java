/*
 * Shows driving economy and safety scores in two knob (pie) charts and two line charts, or a
 * placeholder panel when the user is not on the job. When the view is created, it binds the views,
 * records whether the fragment is visible, calls initialize, and registers DrivingReceiver for
 * four app broadcasts. initialize builds the chart managers and calls checkWhatToShow, which picks
 * a panel from the stored on-job flag and, when off the job, posts the current user's stored
 * scores to the knobs. A NEW_SAMPLE broadcast reinitializes the charts and then pushes the
 * sample's four values on the main thread. Each of these paths changes nothing while the fragment
 * is marked invisible.
 */
package com.zalrafen.driviantasks.driving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.zalrafen.driviantasks.KnobChartManager;
import com.zalrafen.driviantasks.LineChartManager;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;

import java.util.Locale;
import java.util.Objects;

public class DrivingFragment extends Fragment {
  @BindView(R.id.economyPieChart)
  PieChart economyPieChart;
  @BindView(R.id.safetyPieChart)
  PieChart safetyPieChart;
  @BindView(R.id.chartName)
  TextView chartName;
  @BindView(R.id.noDrivingInfo)
  LinearLayout noDrivingInfo;
  @BindView(R.id.economy_knob_label)
  TextView economy_knob_label;
  @BindView(R.id.economyKnobValue)
  TextView economyKnobValue;
  @BindView(R.id.safetyKnobValue)
  TextView safetyKnobValue;
  @BindView(R.id.economyLineChart)
  LineChart economyLineChart;
  @BindView(R.id.safetyLineChart)
  LineChart safetyLineChart;
  @BindView(R.id.drivingInfo)
  FrameLayout drivingInfo;
  /**
   * Set from setUserVisibleHint, or from the fragment's hint when its view is created; while
   * false, checkWhatToShow and the receiver leave the layout unchanged.
   */
  private boolean isVisible;

  /**
   * New managers are built on each initialize call, so every handled broadcast replaces them with
   * fresh instances bound to the same chart views.
   */
  private LineChartManager economyChartManager;
  private LineChartManager safetyChartManager;

  private KnobChartManager economyKnob;
  private KnobChartManager safetyKnob;
  private DrivingReceiver receiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_driving, container, false);
    ButterKnife.bind(this, v);
    // Shown over the main pages, not in a pager, it gets no setUserVisibleHint call: its hint is
    // still the default, visible.
    isVisible = getUserVisibleHint();
    initialize();
    // The receiver is registered on every view creation and unregistered when the view goes.
    receiver = new DrivingReceiver();
    // All four actions are handled in DrivingReceiver, and each one reruns initialize.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.zalrafen.drivianproandroid.SWITCHED_ONJOB_MODE");
    filter.addAction("com.zalrafen.drivianproandroid.NEW_USER_VALUES");
    filter.addAction("com.zalrafen.drivianproandroid.IS_NOT_DRIVING");
    filter.addAction("com.zalrafen.drivianproandroid.NEW_SAMPLE");
    getContext().registerReceiver(receiver, filter);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    getContext().unregisterReceiver(receiver);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    isVisible = isVisibleToUser;
    checkWhatToShow();
  }

  /**
   * Does nothing when there is no current user. Otherwise the stored integer scores go to the
   * knobs through a runnable posted to the main looper, so the update runs after the current UI
   * work finishes.
   */
  private void addGlobalValuesToChart(){
    User user = User.getCurrentUser(getContext());

    if(user != null){
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
          Log.e("UI thread", "I am the UI thread");
          pushValueToCharts(user.getEconomy(), user.getSafety());
        }
      };
      mainHandler.post(myRunnable);

    }
  }

  /**
   * The permission dialog appears only when the fragment is visible, lacks the vehicles permission
   * and is attached to an activity. Managers are created only while the fragment is added, but the
   * knob click listeners are set on every call.
   */
  private void initialize() {
    if (isVisible && !Permission.hasVehiclesPermission()) {
      if (getActivity() != null)
        Utils.showPermissionDialog(getActivity());
    }
    Log.e("New trip", "Driving fragment");
    // The economy line chart is the default. Tapping a knob shows its own line chart and hides the
    // other one.
    safetyLineChart.setVisibility(View.INVISIBLE);
    if (isAdded()) {
      economyChartManager = new LineChartManager(getContext(), economyLineChart);
      safetyChartManager = new LineChartManager(getContext(), safetyLineChart);
      economyKnob = new KnobChartManager(getContext(), economyPieChart);
      safetyKnob = new KnobChartManager(getContext(), safetyPieChart);
      checkWhatToShow();
    }
    economyPieChart.setOnClickListener(v -> {
      economyLineChart.setVisibility(View.VISIBLE);
      safetyLineChart.setVisibility(View.INVISIBLE);
      chartName.setText(R.string.economy);
    });
    safetyPieChart.setOnClickListener(v -> {
      safetyLineChart.setVisibility(View.VISIBLE);
      economyLineChart.setVisibility(View.INVISIBLE);
      chartName.setText(R.string.safety);
    });
  }

  /**
   * The sample layout is [0] economy knob, [1] safety knob, [2] economy line point, [3] safety
   * line point; null or shorter arrays are ignored. Example: {82.6, 64.2, 80.1, 60.0} sets the
   * knobs to 82.6 and 64.2. The labels read "82%" and "64%" because the int cast truncates.
   */
  void pushValueToCharts(double[] sample){
    if (sample == null || sample.length < 4) {
      return;
    }
    economyChartManager.pushValue((float)sample[2]);
    safetyChartManager.pushValue((float)sample[3]);
    // Set Data to the Knob charts
    economyKnob.setValue((float)sample[0]);
    safetyKnob.setValue((float)sample[1]);
    // Set the Knob charts values to the labels too
    if (safetyKnobValue != null && economyKnobValue != null){
      safetyKnobValue.setText(String.format(Locale.getDefault(),"%d%%", (int)sample[1]));
      economyKnobValue.setText(String.format(Locale.getDefault(), "%d%%", (int)sample[0]));
    }
  }

  /**
   * Used for the user's stored scores. It updates only the knobs and labels and adds no point to
   * the line charts.
   */
  void pushValueToCharts(int economy, int safety){
    // Set Data to the Knob charts
    economyKnob.setValue(economy);
    safetyKnob.setValue(safety);
    // Set the Knob charts values to the labels too
    if (safetyKnobValue != null && economyKnobValue != null){
      safetyKnobValue.setText(String.format(Locale.getDefault(), "%d%%", safety));
      economyKnobValue.setText(String.format(Locale.getDefault(), "%d%%", economy));
    }
  }

  /**
   * Shows a centered toast with a custom layout, built on the application context. It throws if
   * the fragment has no activity.
   */
  private void showToast(View layout) {
    Toast toast = new Toast(Objects.requireNonNull(getActivity()).getApplicationContext());
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.setView(layout);
    toast.show();
  }

  /**
   * When visible and on the job, the driving panel is shown; when visible and off the job, the
   * placeholder is shown and the stored scores are loaded. When the fragment is not visible, the
   * layout is left unchanged.
   */
  private void checkWhatToShow() {
    if (isVisible) {
      if (DrivingUtils.getOnJobMode(getContext())) {
        drivingInfo.setVisibility(View.VISIBLE);
        noDrivingInfo.setVisibility(View.GONE);
      } else {
        noDrivingInfo.setVisibility(View.VISIBLE);
        drivingInfo.setVisibility(View.GONE);
        addGlobalValuesToChart();
      }
    }
  }

  /**
   * Registered with no handler, so onReceive runs on the main thread.
   */
  private class DrivingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every registered action sets one, so the null check never fails for intents matched by the
      // filter.
      switch (Objects.requireNonNull(intent.getAction())) {
        case "com.zalrafen.drivianproandroid.NEW_SAMPLE":
          Log.e("New Sample", "New Sample");
          if(isVisible){
            // Posting defers the work until after onReceive returns. Because initialize runs
            // before the push, the managers exist when the sample arrives.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
              @Override
              public void run() {
                Log.e("UI thread", "I am the UI thread");
                initialize();
                // A missing "sample" extra yields null, which pushValueToCharts ignores.
                pushValueToCharts(intent.getDoubleArrayExtra("sample"));
              }
            };
            mainHandler.post(myRunnable);
          }
          break;
        case "com.zalrafen.drivianproandroid.NEW_USER_VALUES":
          if (isVisible) {
            initialize();
          }
          break;
        case "com.zalrafen.drivianproandroid.SWITCHED_ONJOB_MODE": {
          if (isVisible) {
            initialize();
          }
          break;
        }
        case "com.zalrafen.drivianproandroid.IS_NOT_DRIVING":
          if (isVisible) {
            initialize();
          }
          break;
      }
    }
  }

}
