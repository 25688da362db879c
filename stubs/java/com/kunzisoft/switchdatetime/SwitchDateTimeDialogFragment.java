// Stand-in for SwitchDateTimePicker's SwitchDateTimeDialogFragment (com.kunzisoft), which no
// registry here serves: an androidx DialogFragment showing a plain AlertDialog, built in code, whose
// top button shows the chosen date and time and switches between a DatePicker and a TimePicker.
// The minimum and maximum bound the days that can be chosen (the time of day is free), and the
// listener gets the choice on either button.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    /** Receives the chosen date when the dialog's positive or negative button is pressed. */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);
        void onNegativeButtonClick(Date date);
    }

    /** Thrown by setSimpleDateMonthAndDayFormat for a pattern with fields other than day and month. */
    public static class SimpleDateMonthAndDayFormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public SimpleDateMonthAndDayFormatException(String message) { super(message); }
    }

    private static final String TITLE = "title", POSITIVE = "positive", NEGATIVE = "negative",
            DEFAULT = "default", MIN = "min", MAX = "max", H24 = "24h", CALENDAR_FIRST = "calendarFirst";

    private OnButtonClickListener listener;
    private SimpleDateFormat monthAndDayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    private final Calendar chosen = Calendar.getInstance();
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button switchButton;
    private boolean adjusting;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment f = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(POSITIVE, positiveButton);
        args.putString(NEGATIVE, negativeButton);
        f.setArguments(args);
        return f;
    }

    // The settings live in the arguments, so they survive the fragment being recreated; the
    // listener does not, and without one the buttons only close the dialog.
    private Bundle args() {
        if (getArguments() == null) setArguments(new Bundle());
        return getArguments();
    }

    /** Open on the date (calendar) page rather than the time page. */
    public void startAtCalendarView() { args().putBoolean(CALENDAR_FIRST, true); }
    public void set24HoursMode(boolean enabled) { args().putBoolean(H24, enabled); }
    public void setDefaultDateTime(Date date) { if (date != null) args().putLong(DEFAULT, date.getTime()); }
    public void setMinimumDateTime(Date date) { if (date != null) args().putLong(MIN, date.getTime()); }
    public void setMaximumDateTime(Date date) { if (date != null) args().putLong(MAX, date.getTime()); }
    public void setOnButtonClickListener(OnButtonClickListener listener) { this.listener = listener; }

    /** Format of the date part shown on the top button; may only use day ('d') and month ('M'). */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
        String pattern = format.toPattern().replaceAll("'[^']*'", "");
        for (char c : pattern.toCharArray()) {
            if (Character.isLetter(c) && c != 'd' && c != 'M') {
                throw new SimpleDateMonthAndDayFormatException("Pattern \"" + format.toPattern() + "\" may only contain day (d) and month (M) fields");
            }
        }
        monthAndDayFormat = format;
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle a = args();
        chosen.setTimeInMillis(a.getLong(DEFAULT, System.currentTimeMillis()));
        if (savedInstanceState != null) chosen.setTimeInMillis(savedInstanceState.getLong(DEFAULT, chosen.getTimeInMillis()));
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        clamp();

        datePicker = new DatePicker(requireContext());
        if (a.containsKey(MIN)) datePicker.setMinDate(a.getLong(MIN));
        if (a.containsKey(MAX)) datePicker.setMaxDate(a.getLong(MAX));
        datePicker.init(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH),
                (view, year, month, day) -> {
                    if (adjusting) return;
                    chosen.set(year, month, day);
                    onChanged();
                });
        timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(a.getBoolean(H24, false));
        timePicker.setCurrentHour(chosen.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(chosen.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener((view, hour, minute) -> {
            if (adjusting) return;
            chosen.set(Calendar.HOUR_OF_DAY, hour);
            chosen.set(Calendar.MINUTE, minute);
            onChanged();
        });

        FrameLayout page = new FrameLayout(requireContext());
        page.addView(datePicker);
        page.addView(timePicker);
        boolean calendarFirst = a.getBoolean(CALENDAR_FIRST, false);
        datePicker.setVisibility(calendarFirst ? android.view.View.VISIBLE : android.view.View.GONE);
        timePicker.setVisibility(calendarFirst ? android.view.View.GONE : android.view.View.VISIBLE);

        switchButton = new Button(requireContext());
        switchButton.setAllCaps(false);
        switchButton.setOnClickListener(v -> {
            boolean showDate = datePicker.getVisibility() != android.view.View.VISIBLE;
            datePicker.setVisibility(showDate ? android.view.View.VISIBLE : android.view.View.GONE);
            timePicker.setVisibility(showDate ? android.view.View.GONE : android.view.View.VISIBLE);
        });
        updateSwitchText();

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(switchButton);
        root.addView(page);
        android.widget.ScrollView scroll = new android.widget.ScrollView(requireContext());
        scroll.addView(root);

        return new AlertDialog.Builder(requireContext())
                .setTitle(a.getString(TITLE))
                .setView(scroll)
                .setPositiveButton(a.getString(POSITIVE), (d, w) -> {
                    if (listener != null) listener.onPositiveButtonClick(chosen.getTime());
                })
                .setNegativeButton(a.getString(NEGATIVE), (d, w) -> {
                    if (listener != null) listener.onNegativeButtonClick(chosen.getTime());
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(DEFAULT, chosen.getTimeInMillis());
    }

    /** Keeps the choice within the days of the minimum and maximum; moves the pickers if it had to change it. */
    @SuppressWarnings("deprecation")
    private void onChanged() {
        if (clamp()) {
            adjusting = true;
            datePicker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
            timePicker.setCurrentHour(chosen.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(chosen.get(Calendar.MINUTE));
            adjusting = false;
        }
        updateSwitchText();
    }

    private boolean clamp() {
        Bundle a = args();
        long t = chosen.getTimeInMillis();
        if (a.containsKey(MIN) && t < dayStart(a.getLong(MIN), 0)) t = a.getLong(MIN);
        if (a.containsKey(MAX) && t >= dayStart(a.getLong(MAX), 1)) t = a.getLong(MAX);
        if (t == chosen.getTimeInMillis()) return false;
        chosen.setTimeInMillis(t);
        return true;
    }

    /** The start of the day of time, or of a day that many days later. */
    private static long dayStart(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + days, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void updateSwitchText() {
        String time = new SimpleDateFormat(args().getBoolean(H24, false) ? "HH:mm" : "h:mm a", Locale.getDefault())
                .format(chosen.getTime());
        switchButton.setText(monthAndDayFormat.format(chosen.getTime()) + "  " + time);
    }
}
