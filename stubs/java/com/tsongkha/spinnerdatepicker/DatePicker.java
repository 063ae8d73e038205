// Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): hands the work on to Android's DatePicker.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context);
    }
}
