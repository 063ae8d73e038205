// Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): an AlertDialog whose view is one DatePicker,
// with OK (reports the picked date) and cancel buttons. Written for this app.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /** minDate/maxDate are millis, or null when not limited. */
    DatePickerDialog(Context context, final OnDateSetListener callback, boolean showTitle,
                     Calendar date, Long minDate, Long maxDate) {
        super(context);
        final DatePicker picker = new DatePicker(context);
        if (minDate != null) {
            picker.setMinDate(minDate);
        }
        if (maxDate != null) {
            picker.setMaxDate(maxDate);
        }
        picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        setView(picker);
        if (showTitle) {
            setTitle("选择日期");
        }
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    picker.clearFocus();
                    callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
