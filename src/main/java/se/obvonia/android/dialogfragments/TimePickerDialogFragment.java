/*
 * Dialog fragment that lets the user pick a time and choose departure or arrival, then reports the
 * choice to its host. The constructor arguments carry the start time, the 24-hour flag, the button
 * labels and the departure flag. onCreateView reads them and lets saved state override the hour,
 * minute and departure, so a recreated dialog keeps the user's edits. The departure field and the
 * two radio buttons are kept in step through onDepartureOrArrivalChanged. OK sends the time text,
 * an hour and minute array and the departure flag with RESULT_OK, negative sends RESULT_CANCELED
 * with no data, and neutral only moves the picker to the current time.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;

/**
 * This fragment returns a string with selected time or null if user dismiss dialog.
 * The boolean flag if it was for departure or not is returned together with
 * the time string.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePicker.OnTimeChangedListener {

    public static final String KEY_RESULT_TIME = "key_result";
    public static final String KEY_RESULT_TIME_INTS = "key_result_time_ints";
    public static final String KEY_RESULT_DEPARTURE = "key_result_departure";

    private static final String KEY_NEGATIVELABEL = "key_negative";
    private static final String KEY_POSITIVELABEL = "key_positive";
    private static final String KEY_NEUTRALLABEL = "key_neutral";
    private static final String KEY_HOURVIEW = "key_hourview";
    private static final String KEY_HOUR = "key_hour";
    private static final String KEY_MIN = "key_min";
    private static final String KEY_DEPARTURE = "key_departure";

    /**
     * Request code given to the IOnTimePickerResult callback; a target fragment receives its own
     * getTargetRequestCode instead.
     */
    public static final int REQUEST_TIME = 0xFFFE;

    /**
     * True for departure and false for arrival; the radio buttons mirror it, and it is saved and
     * returned.
     */
    private boolean departure;
    private TimePicker timePicker;
    private RadioButton rbDeparture;
    private RadioButton rbArrival;

    private IOnTimePickerResult resultCallback;

    public interface IOnTimePickerResult {
        void onTimePickerResult(int requestCode, int resultCode, Intent data);
    }

    public TimePickerDialogFragment() {
        // empty constructor is needed for screen rotation
    }

    /**
     * Showing after the manager has saved its state would commit a transaction that throws, so the
     * dialog is simply not shown.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        if (fm.isStateSaved()) {
            return;
        }
        super.show(fm, tag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads from the live picker, so recreation restores the time the user has set rather than
        // the constructor's start time.
        final int[] time = getTimeAsInts();

        outState.putInt(KEY_HOUR, time[0]);
        outState.putInt(KEY_MIN, time[1]);
        outState.putBoolean(KEY_DEPARTURE, departure);
    }

    /**
     * Attach variable to an activity that implements the OnIOnTimePickerResult interface for callback when user makes a selection.
     *
     * @param activity must implement IOnTimePickerResult
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is tried first, then the target fragment set with setTargetFragment. A null
        // target casts without error and leaves the callback null.
        try {
            resultCallback = (IOnTimePickerResult) activity;
        } catch (ClassCastException e) {
            try {
                resultCallback = (IOnTimePickerResult) getTargetFragment();
            } catch (ClassCastException ee) {
                LogUtils.d("Debug", "Activity or Fragment needs to implement IOnTimePickerResult interface");
            }
        }
    }

    /**
     * Creates a time picker dialog with the given start time, button labels and departure flag.
     */
    public TimePickerDialogFragment(int hour, int minute, boolean is24HourView, String positiveLabel, String neutralLabel, String negativeLabel,
                                    boolean departure) {
        // The values go in the arguments bundle rather than in fields so they survive recreation
        // through the empty constructor.
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hour);
        args.putInt(KEY_MIN, minute);
        args.putBoolean(KEY_DEPARTURE, departure);
        args.putBoolean(KEY_HOURVIEW, is24HourView);
        args.putString(KEY_NEGATIVELABEL, negativeLabel);
        args.putString(KEY_NEUTRALLABEL, neutralLabel);
        args.putString(KEY_POSITIVELABEL, positiveLabel);

        setArguments(args);
    }

    /**
     * The field is set before the buttons change, so the checked-change listeners, which compare
     * against it, see the new state and do not call back again.
     */
    private void onDepartureOrArrivalChanged(boolean departure) {
        this.departure = departure;
        if (departure) {
            rbArrival.setChecked(false);
            rbDeparture.setChecked(true);
        } else {
            rbDeparture.setChecked(false);
            rbArrival.setChecked(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new Dialog(getActivity(), R.style.Dialog_Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.alert_time, container);
        timePicker = (TimePicker) mView.findViewById(R.id.timePicker);
        rbDeparture = (RadioButton) mView.findViewById(R.id.radioButton1);
        rbArrival = (RadioButton) mView.findViewById(R.id.radioButton2);

        Bundle args = getArguments();

        boolean is24HourView = args.getBoolean(KEY_HOURVIEW);

        String negativeLabel = args.getString(KEY_NEGATIVELABEL);
        String neutralLabel = args.getString(KEY_NEUTRALLABEL);
        String positiveLabel = args.getString(KEY_POSITIVELABEL);

        int hour = args.getInt(KEY_HOUR);
        int minute = args.getInt(KEY_MIN);

        departure = args.getBoolean(KEY_DEPARTURE);

        // Saved state wins over the arguments: with arguments of 08:00 and a saved 09:15, the
        // picker opens at 09:15.
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt(KEY_HOUR);
            minute = savedInstanceState.getInt(KEY_MIN);
            departure = savedInstanceState.getBoolean(KEY_DEPARTURE);
        }

        timePicker.setIs24HourView(is24HourView);

        timePicker.setHour(hour);
        timePicker.setMinute(minute);

        timePicker.setOnTimeChangedListener(this);

        // Syncs the radio buttons before their listeners are attached, so this first setup does
        // not fire them.
        onDepartureOrArrivalChanged(departure);

        rbArrival.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the other option acts. For example, departure is true and the user
                // taps arrival, so this calls onDepartureOrArrivalChanged(false). That unchecks
                // departure, whose listener then gets isChecked false and does nothing.
                if (departure && isChecked) {
                    onDepartureOrArrivalChanged(false);
                }
            }
        });

        rbDeparture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!departure && isChecked) {
                    onDepartureOrArrivalChanged(true);
                }
            }
        });

        Button btnOk = (Button) mView.findViewById(R.id.btnPositive);
        RunSafe.setDebugContentDescription(R.string.runsafe_ok, btnOk);
        if (positiveLabel != null) {
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setText(positiveLabel);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();

                    // toString gives the zero-padded hh:mm text built by getTitleText.
                    intent.putExtra(TimePickerDialogFragment.KEY_RESULT_TIME, TimePickerDialogFragment.this.toString());
                    intent.putExtra(TimePickerDialogFragment.KEY_RESULT_TIME_INTS, TimePickerDialogFragment.this.getTimeAsInts());
                    intent.putExtra(TimePickerDialogFragment.KEY_RESULT_DEPARTURE, TimePickerDialogFragment.this.departure);

                    // The activity or fragment callback comes first; the target fragment's
                    // onActivityResult is used only when no callback was found.
                    if (resultCallback != null) {
                        resultCallback.onTimePickerResult(REQUEST_TIME, Activity.RESULT_OK, intent);
                    } else {
                        Fragment fragment = getTargetFragment();
                        if (fragment != null) {
                            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }

                    dismiss();
                }
            });
        } else {
            btnOk.setVisibility(View.GONE);
        }

        if (neutralLabel != null) {
            Button btnNeutral = (Button) mView.findViewById(R.id.btnNeutral);
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setText(neutralLabel);
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the device's default time zone. The dialog stays open and nothing is
                    // reported.
                    final Calendar c = Calendar.getInstance();
                    final int hour = c.get(Calendar.HOUR_OF_DAY);
                    final int minute = c.get(Calendar.MINUTE);

                    timePicker.setHour(hour);
                    timePicker.setMinute(minute);
                }
            });
        }

        if (negativeLabel != null) {
            Button btnNegative = (Button) mView.findViewById(R.id.btnNegative);
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(negativeLabel);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike OK, the cancel goes to the callback and also to the target fragment
                    // when both are set.
                    if (resultCallback != null) {
                        resultCallback.onTimePickerResult(REQUEST_TIME, Activity.RESULT_CANCELED, null);
                    }
                    Fragment fragment = getTargetFragment();
                    if (fragment != null) {
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                    dismiss();
                }
            });
        }

        return mView;
    }

    /**
     * Returns the result from the time picker with index 0 = hour and index 1 = minute.
     *
     * @return int[] index 0 = hour and index 1 = minute
     */
    private int[] getTimeAsInts() {
        // Needs timePicker, so it may only be called after onCreateView has run. getHour is 0 to
        // 23 even when the picker shows 12-hour time.
        return new int[]{timePicker.getHour(), timePicker.getMinute()};
    }

    private String getTitleText() {
        int[] time = getTimeAsInts();

        int hour = time[0];
        int minute = time[1];

        final StringBuilder sb = new StringBuilder();

        // Pads single digits: hour 9 and minute 5 give "09:05", and hour 14 and minute 30 give
        // "14:30".
        if (hour < 10) {
            sb.append('0').append(hour);
        } else {
            sb.append(hour);
        }

        sb.append(':');

        if (minute < 10) {
            sb.append('0').append(minute);
        } else {
            sb.append(minute);
        }

        return sb.toString();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

    }

    /**
     * Returns the time as hh:MM. If hour value is <10 then it will be prepended with '0' as will MM if it's less than 10
     */
    @Override
    public String toString() {
        return getTitleText();
    }
}
