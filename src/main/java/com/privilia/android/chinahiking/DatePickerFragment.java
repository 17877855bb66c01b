package com.privilia.android.chinahiking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    private EditText dateField;
    private int year;
    private int month;
    private int day;

    /**
     * fragment is not allowed to take advantage of the argument constructor,
     * to do that, use a static helper method to initialize the arguments
     */
    static DatePickerFragment newInstance(String dateStr) {
        DatePickerFragment fragment = new DatePickerFragment();

        //Expected date format:
        //1979-01-06
        //or you can pass empty string here
        int year = 0, month = 0, day = 0;
        boolean dateParsed = false;
        if(!"".equals(dateStr)){
            String[] seg = dateStr.split("-");
            if (seg.length == 3) {
                try {
                    year = Integer.parseInt(seg[0]);
                    month = Integer.parseInt(seg[1]) - 1; //between 0 and 11
                    day = Integer.parseInt(seg[2]);
                    dateParsed = true;
                } catch(Exception e) { }
            }
        }

        if (!dateParsed) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

        }

        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //allow access to the Bundle pass by the newInstance method earlier
        Bundle args = this.getArguments();
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setDateField(EditText editText) {
        dateField = editText;
        Bundle args = getArguments();
        if (args != null && editText != null) {
            args.putInt("fieldId", editText.getId());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        String str = String.format(Locale.US, "%d-%02d-%02d", year, month+1, day);
        if (dateField == null && getActivity() != null && getArguments() != null
                && getArguments().containsKey("fieldId")) {
            dateField = (EditText) getActivity().findViewById(getArguments().getInt("fieldId"));
        }
        if (dateField != null) {
            dateField.setText(str);
        }
    }
}
