// Stand-in for SlideDateTimePicker's SlideDateTimeListener: told the chosen date and time, or the cancel.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
