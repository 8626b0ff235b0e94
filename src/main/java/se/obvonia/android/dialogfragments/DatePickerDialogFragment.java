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
import android.widget.DatePicker;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;

public class DatePickerDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener {
    private static final String KEY_LABEL_POSITIVE = "key_label_positive";
    private static final String KEY_LABEL_NEUTRAL = "key_label_neutral";
    private static final String KEY_LABEL_NEGATIVE = "key_label_negative";
    private static final String KEY_YEAR = "key_year";
    private static final String KEY_MONTH = "key_month";
    private static final String KEY_DAY = "key_day";
    private static final String KEY_DEPARTURE = "key_departure";
    public static final String RESULT_DATE = "result_date";
    public static final String RESULT_DATE_INT = "result_date_int";
    public static final String RESULT_EXTRAS = "result_extras";
    public static final String RESULT_DEPARTURE = "result_departure";
    public static final int REQUEST_DATE = 0xffff;

    private DatePicker datePicker;
    /** Extras to be put into the intent */
    private Bundle extras;
    private boolean departure;
    private RadioButton rbDeparture;
    private RadioButton rbArrival;
    /** Callback to report result to */
    private IOnDatePickerResult resultCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            resultCallback = (IOnDatePickerResult) activity;
        } catch (ClassCastException e) {
            try {
                resultCallback = (IOnDatePickerResult) getTargetFragment();
            } catch (ClassCastException ce) {
                LogUtils.d("Debug", "Activity or fragment needs to implement IOnDatePickerResult interface");
            }
        }
    }

    public interface IOnDatePickerResult {
        void onDatePickerResult(int requestCode, int resultCode, Intent data);
    }

    public DatePickerDialogFragment(){

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }

    public DatePickerDialogFragment(String positiveLabel, String neutralLabel, String negativeLabel, boolean departure, Bundle extras){
        this(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), positiveLabel, neutralLabel, negativeLabel, departure, extras);
    }

    public DatePickerDialogFragment(int year, int month, int day, String positiveLabel, String neutralLabel, String negativeLabel, boolean departure){
        this(year, month, day, positiveLabel, neutralLabel, negativeLabel, departure, null);
    }
    public DatePickerDialogFragment(int year, int month, int day, String positiveLabel, String neutralLabel, String negativeLabel, boolean departure, Bundle extras){
        Bundle b = new Bundle();
        b.putInt(KEY_YEAR, year);
        b.putInt(KEY_MONTH, month);
        b.putInt(KEY_DAY, day);
        b.putBoolean(KEY_DEPARTURE, departure);
        b.putString(KEY_LABEL_NEGATIVE, negativeLabel);
        b.putString(KEY_LABEL_NEUTRAL, neutralLabel);
        b.putString(KEY_LABEL_POSITIVE, positiveLabel);
        b.putBundle(RESULT_EXTRAS, extras);
        setArguments(b);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       outState.putInt(KEY_YEAR,datePicker.getYear());
       outState.putInt(KEY_MONTH,datePicker.getMonth());
       outState.putInt(KEY_DAY,datePicker.getDayOfMonth());
       outState.putBoolean(KEY_DEPARTURE,departure);
    }


    private void onDepartureOrArrivalChange(boolean blnDeparture){
        departure = blnDeparture;
        if(departure){
            rbArrival.setChecked(false);
            rbDeparture.setChecked(true);
        }else{
            rbDeparture.setChecked(false);
            rbArrival.setChecked(true);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // use custom theme
        return new Dialog(getActivity(), R.style.Dialog_Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_date, container);

        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        RunSafe.setDebugContentDescription(R.string.runsafe_pickdate, datePicker);
        rbDeparture = (RadioButton) view.findViewById(R.id.radioButton1);
        rbArrival = (RadioButton) view.findViewById(R.id.radioButton2);

        Bundle args = getArguments();
        String labelPositive = args.getString(KEY_LABEL_POSITIVE);
        String labelNeutral = args.getString(KEY_LABEL_NEUTRAL);
        String labelNegative = args.getString(KEY_LABEL_NEGATIVE);
        extras = args.getBundle(RESULT_EXTRAS);

        int year = args.getInt(KEY_YEAR);
        int month = args.getInt(KEY_MONTH);
        int day = args.getInt(KEY_DAY);
        departure = args.getBoolean(KEY_DEPARTURE);

        if (savedInstanceState!=null){
            year=savedInstanceState.getInt(KEY_YEAR);
            month=savedInstanceState.getInt(KEY_MONTH);
            day=savedInstanceState.getInt(KEY_DAY);
            departure=savedInstanceState.getBoolean(KEY_DEPARTURE);
        }

        onDepartureOrArrivalChange(departure);

        rbArrival.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (departure && isChecked)
                    onDepartureOrArrivalChange(false);
            }
        });
        rbDeparture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!departure && isChecked)
                    onDepartureOrArrivalChange(true);
            }
        });

        datePicker.init(year, month, day, this);

        // OK button
        Button btnOk = (Button) view.findViewById(R.id.btnPositive);
        RunSafe.setDebugContentDescription(R.string.runsafe_ok, btnOk);
        if(labelPositive != null) {
            btnOk.setText(labelPositive);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra(RESULT_DATE, DatePickerDialogFragment.this.toString());
                    i.putExtra(RESULT_EXTRAS, extras);
                    i.putExtra(RESULT_DEPARTURE, departure);
                    i.putExtra(RESULT_DATE_INT, getDate());

                    if (resultCallback != null) {
                        resultCallback.onDatePickerResult(REQUEST_DATE, Activity.RESULT_OK, i);
                    } else {
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                        }
                    }
                    DatePickerDialogFragment.this.dismiss();
                }
            });
        } else {
            btnOk.setVisibility(View.GONE);
        }

        // Neutral (Today) button
        if(labelNeutral != null) {
            Button btnToday = (Button) view.findViewById(R.id.btnNeutral);
            btnToday.setVisibility(View.VISIBLE);
            btnToday.setText(labelNeutral);
            btnToday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cal = Calendar.getInstance();
                    datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            });
        }

        // Cancel button
        if(labelNegative != null) {
            Button btnCancel = (Button) view.findViewById(R.id.btnNegative);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(labelNegative);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resultCallback != null) {
                        resultCallback.onDatePickerResult(REQUEST_DATE, Activity.RESULT_CANCELED, null);
                    } else {
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                        }
                    }
                    DatePickerDialogFragment.this.dismiss();

                }
            });
        }

        return view;
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth){
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        datePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    @Override
    public String toString() {
        int y = datePicker.getYear();
        int m = datePicker.getMonth() + 1;
        int d = datePicker.getDayOfMonth();

        StringBuilder b = new StringBuilder();
        b.append(y);
        b.append('-');
        if (m < 10)
            b.append('0');
        b.append(m);
        b.append('-');
        if (d < 10)
            b.append('0');
        b.append(d);

        return b.toString();
    }

    public int[] getDate(){
        return new int[]{datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()};
    }
}
